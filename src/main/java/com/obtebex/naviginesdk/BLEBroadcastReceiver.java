package com.obtebex.naviginesdk;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Receives the results of the BLE scan that MeasureThread starts with a PendingIntent and hands
 * them to the navigation.
 */
public class BLEBroadcastReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    NavigationThread navigation = ObtebexSDK.getNavigation();
    List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
    if (navigation == null || results == null) return;
    for (ScanResult result : results)
    {
      ScanRecord record = result.getScanRecord();
      // The advertised name, since the device's own name needs the BLUETOOTH_CONNECT permission
      navigation.provideBluetoothMeasurement(result.getDevice().getAddress(),
                                             (record == null)? null : record.getDeviceName(),
                                             result.getRssi(),
                                             (record == null)? null : record.getBytes());
    }
  }
}

/*
 * Collects radio measurements on a background thread: Wi-Fi scan results, Wi-Fi RTT ranges, BLE
 * advertisements and synthetic beacons all go into one time-ordered buffer, mScanResults. The
 * constructor starts the thread. run() then creates the system service handles and receivers and
 * loops until interrupted. Each pass trims results older than 10 s, starts or restarts Wi-Fi and
 * Bluetooth scans on timers, polls GPS, emits generated beacons and posts averaged beacon
 * readings. Broadcast receivers, scan callbacks and the provide* methods append results under this
 * object's monitor, which also guards the beacon maps and the recent-signal store. That store is
 * bounded by the 300 newest distinct timestamps and written to SharedPreferences.
 */
package com.obtebex.naviginesdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeasureThread extends Thread
{
  /**
   * Degrees per radian, about 57.3. It is used only in the GPS debug log.
   */
  public static final float RADIAN = 180 / (float)Math.PI;
  /**
   * Wait between the last Wi-Fi results and the next scan request, and (next line) how long a
   * started scan may go without results before it is requested again. Both are longer from Android
   * P on.
   */
  public static final int WIFI_SLEEP_TIMEOUT      = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P? 1000 : 30000);
  public static final int WIFI_SCAN_TIMEOUT       = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P? 10000 : 30000);
  /**
   * After a Bluetooth scan stops, the run loop waits 500 ms before starting a new one. A running
   * scan is stopped and restarted after 300000 ms, which is five minutes.
   */
  public static final int BLUETOOTH_SLEEP_TIMEOUT = 500;
  public static final int BLUETOOTH_SCAN_TIMEOUT  = 300000;
  public static final int DEFAULT_BEACON_POWER = -72; // Default calibration RSSI level at 1m distance
  public static final int RECENT_BEACONS_LIMIT = 300;
  public static final int RECENT_SIGNALS_LIMIT = 300; // Maximum number of signals in persistent storage
  /**
   * Minimum interval between writes of the recent-signal store to SharedPreferences, checked in
   * addRecentSignal.
   */
  public static final int STORAGE_TIMEOUT      = 10000;
  
  public static final String TAG = "OBTEBEX_SDK.MeasureThread";
  private Context             mContext         = null;
  private LocationManager     mLocationManager = null;
  private LocationListener    mLocationListener= null;
  private android.location.Location mLocation  = null;
  private boolean             mGpsScanEnabled  = false;
  private WifiManager         mWifiManager = null;
  private BroadcastReceiver   mWifiBroadcastReceiver = null;
  private BroadcastReceiver   mRttBroadcastReceiver  = null;
  /**
   * Last ScanResult accepted per upper-case BSSID. Its timestamp lets updateWifi drop an access
   * point that a later broadcast reports again without a newer timestamp.
   */
  private Map<String,ScanResult> mWifiScanMap = new TreeMap<String,ScanResult>();
  private boolean             mWifiScanEnabled = false;
  /**
   * mWifiScanning is true from a successful startScan until updateWifi receives results. mWifiTime
   * marks whichever of the two happened last, and the run loop times both states from it.
   */
  private boolean             mWifiScanning    = false;
  private long                mWifiTime        = 0;
  private BluetoothAdapter.LeScanCallback mLeScanCallBack = null;
  private BluetoothLeScanner mBluetoothLeScanner = null;
  private BluetoothAdapter   mBluetoothAdapter = null;
  private ScanSettings       mScanSettings = null;
  private PendingIntent      mPendingIntent= null;
  private boolean            mBluetoothScanEnabled = false;
  /**
   * Same scheme for Bluetooth: every start and every stop stamps mBluetoothTime.
   */
  private boolean            mBluetoothScanning = false;
  private long               mBluetoothTime = 0;
  private boolean             mScanFiltersEnabled = false;
  /**
   * Device-name filters. They are filled only on API 26 and later and applied only while
   * mScanFiltersEnabled is set.
   */
  private ArrayList<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
  /**
   * Shared buffer for every kind of measurement. Entries are appended with the current time, so
   * the buffer stays in time order, and the run loop trims expired entries from its head. Guarded
   * by this object's monitor.
   */
  private ArrayList<WScanResult> mScanResults = new ArrayList<WScanResult>();
  /**
   * Maps a device address to its resolved beacon, so a later packet from the same address with no
   * parsable beacon data still reports as that beacon.
   */
  private Map<String,Beacon>  mBeaconAddrMap   = new HashMap<String,Beacon>();
  /**
   * Beacons of the loaded location, indexed by name and by getBSSID(). updateBluetooth uses them
   * to complete partial advertisements.
   */
  private Map<String,Beacon>  mBeaconNameMap   = new HashMap<String,Beacon>();
  private Map<String,Beacon>  mBeaconBssidMap  = new HashMap<String,Beacon>();
  /**
   * Synthetic beacons keyed by Beacon.buildBSSID(major, minor, uuid), so adding the same triple
   * twice replaces the first generator.
   */
  private Map<String,BeaconGenerator> mBeaconGeneratorMap = new TreeMap<String,BeaconGenerator>();
  /**
   * Extracts major (group 1), minor (group 2) and the dashed hex UUID (group 3) from a BSSID
   * containing "(major,minor,uuid)". postBeacons skips beacon BSSIDs without this form.
   */
  private Pattern mBeaconPattern = Pattern.compile("\\(([0-9]+),([0-9]+),([0-9A-Fa-f]{8}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{12})\\)");
  /**
   * Lower time bound for the next postBeacons batch. It also gates posting to once per second.
   */
  private long mPostBeaconsTime = 0;
  /**
   * Maps a Base64 address to "address:signal:instant" and holds the latest signal per address.
   * mSignalTimes holds the distinct 13-digit instants, capped at RECENT_SIGNALS_LIMIT by dropping
   * the oldest.
   */
  private TreeMap<String,String> mSignalMap = new TreeMap<String,String>();
  private TreeSet<String>        mSignalTimes = new TreeSet<String>();
  /**
   * Time of the last write of the recent-signal store.
   */
  private long mSignalSyncTime = 0;
  private Random              mRandom = new Random();
  
  /**
   * Synthetic beacon. generateBeacons emits one reading for it every timeout plus jitter, with an
   * RSSI drawn from [rssiMin, rssiMax].
   */
  public static class BeaconGenerator
  {
    public String uuid;
    public int major;
    public int minor;
    public int power;
    public int timeout;
    public int rssiMin;
    public int rssiMax;
    public String hash;
    public String address;
    public long nextTime;
    
    BeaconGenerator()
    {
      uuid = "";
      major = 0;
      minor = 0;
      power = 0;
      timeout = 0;
      rssiMin = 0;
      rssiMax = 0;
      hash = "";
      address = "";
      nextTime = 0;
    }
    
    BeaconGenerator(String uuid, int major, int minor, int power, int timeout, int rssiMin, int rssiMax)
    {
      this.hash  = "";
      this.address = "";
      this.nextTime = 0;
      this.uuid = uuid;
      this.major = major;
      this.minor = minor;
      this.power = power;
      this.timeout = timeout;
      this.rssiMin = rssiMin;
      this.rssiMax = rssiMax;
      // The first emission is due only one full timeout after creation.
      this.nextTime = ObtebexSDK.currentTimeMillis() + this.timeout;
      this.hash = Beacon.buildBSSID(this.major, this.minor, this.uuid);
      try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(this.hash.getBytes());
        byte[] digest = md.digest();
        // address gets the first 17 characters of the ':'-separated hex of the MD5 digest of hash.
        // If hashing throws, the error is logged and address stays empty.
        this.address = Parser.byteArrayToHex(digest, ':').substring(0, 17);
      }
      catch (Throwable e) {
        Logger.d(TAG, 1, Log.getStackTraceString(e));
      }
    }
  };
  
  /**
   * The thread starts itself here, so run() begins at once and creates the manager, receiver and
   * adapter handles on this thread. Until it has done so, the setters below find null handles and
   * only record their flags.
   */
  public MeasureThread(Context context)
  {
    setName("MeasureThread");
    mContext = context;
    super.start();
  }
  
  /**
   * Copies every non-null beacon of each sublocation into the name and BSSID maps. Entries from
   * earlier locations stay until onLocationCancelled, and a repeated name or BSSID keeps the last
   * copy.
   */
  synchronized void onLocationLoaded(Location location)
  {
    for (int s = 0; s < location.subLocations.size(); s++)
    {
      SubLocation subLocation = location.subLocations.get(s);
      for (int i = 0; i < subLocation.beacons.size(); i++)
      {
        Beacon beacon = subLocation.beacons.get(i);
        if (beacon != null)
        {
          Beacon newBeacon = new Beacon(beacon);
          mBeaconNameMap.put(newBeacon.name, newBeacon);
          mBeaconBssidMap.put(newBeacon.getBSSID(), newBeacon);
        }
      }
    }
  }
  
  /**
   * Clears the address resolutions made against the old location along with the location's own
   * beacons.
   */
  synchronized void onLocationCancelled()
  {
    mBeaconAddrMap.clear();
    mBeaconBssidMap.clear();
    mBeaconNameMap.clear();
  }
  
  /**
   * Reads the global WIFI_ON setting. Any value other than 1, or any failure, counts as off.
   */
  public boolean isWifiEnabled()
  {
    try {
      return (Settings.Global.getInt(mContext.getContentResolver(),
            Settings.Global.WIFI_ON, 0) == 1);
    } catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return false;
    }
  }
  
  /**
   * Calls ConnectivityManager's hidden getMobileDataEnabled by reflection. If the method is
   * missing or the call is refused, the exception is logged and false is returned.
   */
  public boolean isMobileNetworkEnabled()
  {
    try {
      ConnectivityManager connManager = (ConnectivityManager)
          mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      Method getMobileDataEnabledMethod = Class.forName(connManager.getClass().getName())
          .getDeclaredMethod("getMobileDataEnabled");
      getMobileDataEnabledMethod.setAccessible(true);
      return ((Boolean)getMobileDataEnabledMethod.invoke(connManager));
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return false;
    }
  }
  
  public boolean isBluetoothEnabled()
  {
    try {
      return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    } catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return false;
    }
  }
  
  public boolean isGpsProviderEnabled()
  {
    try {
      return (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    } catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return false;
    }
  }
  
  /**
   * Toggles the radio through WifiManager. Exceptions are logged, not thrown.
   */
  public void setWifiEnabled(boolean flag)
  {
    try {
      if (mWifiManager == null) return;
      if (flag) {
        Logger.d(TAG, 2, "Enabling WIFI");
        mWifiManager.setWifiEnabled(true);
      }
      else {
        Logger.d(TAG, 2, "Disabling WIFI");
        mWifiManager.setWifiEnabled(false);
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Calls enable or disable only when the adapter isn't already in the requested state.
   */
  public void setBluetoothEnabled(boolean flag)
  {
    try {
      if (mBluetoothAdapter == null) return;
      if (flag) {
        if (mBluetoothAdapter.isEnabled()) return;
        Logger.d(TAG, 2, "Enabling BLUETOOTH");
        mBluetoothAdapter.enable();
      }
      else {
        if (!mBluetoothAdapter.isEnabled()) return;
        Logger.d(TAG, 2, "Disabling BLUETOOTH");
        mBluetoothAdapter.disable();
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Only the RTT receiver is re-registered here, and it is unregistered first so it is never
   * registered twice. The plain scan receiver stays registered from run() to shutdown, and
   * mWifiScanEnabled alone decides whether the run loop requests scans.
   */
  public void setWifiScanEnabled(boolean flag)
  {
    try {
      synchronized (this) {
        mWifiScanEnabled = flag;
        if (mWifiManager == null) return;
        if (mRttBroadcastReceiver != null) {
          try {
            mContext.unregisterReceiver(mRttBroadcastReceiver);
          } catch (Throwable ee) {}
        }
        if (mWifiScanEnabled && mRttBroadcastReceiver != null) {
          mContext.registerReceiver(mRttBroadcastReceiver,
                                   new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Any running scan is stopped whatever the flag. With the flag set, the run loop starts a new
   * scan 500 ms later.
   */
  public void setBluetoothScanEnabled(boolean flag)
  {
    try {
      synchronized (this) {
        mBluetoothScanEnabled = flag;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
          Logger.d(TAG, 3, "Stop bluetooth scanning!");
          stopBluetoothScan();
        }
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Does nothing until run() has created the manager and listener, or when the state already
   * matches. The request keeps GPS fixes coming once per second, and updateGeoLocation reads them
   * through getLastKnownLocation. The flag changes only if the request or removal succeeded.
   */
  public void setGpsScanEnabled(boolean gpsEnabled)
  {
    synchronized (this) {
      if (mLocationManager != null && mLocationListener != null) {
        if (mGpsScanEnabled == gpsEnabled) return;
        Logger.d(TAG, 2, "GPS scan enabled: " + gpsEnabled);
        try {
          if (gpsEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
            mGpsScanEnabled = true;
          }
          else {
            mLocationManager.removeUpdates(mLocationListener);
            mGpsScanEnabled = false;
          }
        }
        catch (Throwable e) {
          Logger.d(TAG, 1, "setGpsScanEnabled: FAILED");
        }
      }
    }
  }
  
  /**
   * Builds a new WScanResult from each buffered result with time at or after fromTime, in time
   * order, so callers can use the list outside the lock. fromTime 0 returns the whole buffer,
   * which holds about the last 10 s.
   */
  public List<WScanResult> getScanResults(long fromTime)
  {
    List<WScanResult> output = new ArrayList<WScanResult>();
    synchronized (this) {
      for (int i = 0; i < mScanResults.size(); i++) {
        WScanResult res = mScanResults.get(i);
        if (res.time >= fromTime) {
          output.add(new WScanResult(res));
        }
      }
    }
    return output;
  }
  
  public int getScanResultsNumber()
  {
    synchronized (this) {
      return mScanResults.size();
    }
  }
  
  /**
   * Returns null when the manager doesn't exist yet or the call throws, for example a
   * SecurityException without location permission.
   */
  public android.location.Location getLastLocation()
  {
    try {
      return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
    catch (Throwable e) {
      return null;
    }
  }
  
  /**
   * Registers or replaces a synthetic beacon. An empty uuid or a major or minor outside 0..65535
   * is ignored; the other values are clamped rather than rejected.
   */
  public void addBeaconGenerator(String uuid, int major, int minor, int power, int timeout, int rssiMin, int rssiMax)
  {
    // Check for correct input values
    if (uuid == null || uuid.length() == 0 ||
        major < 0 || major > 65535 ||
        minor < 0 || minor > 65535) return;
    // Example: timeout 50, power 0, rssiMin -200 and rssiMax -150 become 100, -1, -127 and -127.
    // rssiMax is raised to rssiMin before being capped at -1.
    timeout = Math.max(timeout, 100);
    power = Math.min(Math.max(power, -127), -1);
    rssiMin = Math.min(Math.max(rssiMin, -127), -1);
    rssiMax = Math.min(Math.max(rssiMax, rssiMin), -1);
    
    String hash = Beacon.buildBSSID(major, minor, uuid);
    BeaconGenerator gen = new BeaconGenerator(uuid, major, minor, power, timeout, rssiMin, rssiMax);
    synchronized (this) {
      mBeaconGeneratorMap.put(hash, gen);
    }
  }
  
  /**
   * Uses the same key as addBeaconGenerator, so removal matches by uuid, major and minor only.
   */
  public void removeBeaconGenerator(String uuid, int major, int minor)
  {
    String hash = Beacon.buildBSSID(major, minor, uuid);
    synchronized (this) {
      mBeaconGeneratorMap.remove(hash);
    }
  }
  
  public void removeBeaconGenerators()
  {
    synchronized (this) {
      mBeaconGeneratorMap.clear();
    }
  }
  
  /**
   * Keeps a copy of the last known GPS fix only when its timestamp is newer than the stored one,
   * so repeated polls of an unchanged fix log nothing.
   */
  private void updateGeoLocation()
  {
    try {
      android.location.Location oldLocation = mLocation;
      android.location.Location newLocation = getLastLocation();
      if (newLocation == null) return;
      if (oldLocation != null && oldLocation.getTime() >= newLocation.getTime()) return;
      mLocation = new android.location.Location(newLocation);
      Logger.d(TAG, 3,
               "Update GPS: latitude=" + (newLocation.getLatitude()/RADIAN)  +
               ", longitude=" + (newLocation.getLongitude()/RADIAN) +
               ", accuracy=" + newLocation.getAccuracy());
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Entry point for scan results obtained outside this class. They go through the same filtering
   * as broadcast results.
   */
  void provideWifiMeasurement(List<ScanResult> apList)
  {
    updateWifi(apList);
  }
  
  /**
   * Handles one batch of scan results. It marks the scan finished, then keeps each access point
   * only if its level is within [-127, -1], FilterAP accepts it, and its timestamp is newer than
   * the last accepted one for that BSSID.
   */
  private void updateWifi(List<ScanResult> apList)
  {
    try {
      synchronized (this) {
        long currentTime = ObtebexSDK.currentTimeMillis();
        android.location.Location location = getLastLocation();
        // Clearing the flag and stamping mWifiTime make the run loop wait WIFI_SLEEP_TIMEOUT
        // before the next scan request.
        mWifiScanning = false;
        mWifiTime = currentTime;
        for (int i = 0; i < apList.size(); i++) {
          ScanResult ap = apList.get(i);
          String bssid = ap.BSSID.toUpperCase();
          if (ap.level >= 0 || ap.level < -127) continue;
          if (!FilterAP.filter(ap.SSID.toUpperCase(), bssid)) {
            Logger.d(TAG, 3, "FILTERED OUT: SSID: " + ap.SSID + "; BSSID: " + ap.BSSID);
            continue;
          }
          
          // Check for a duplicating measurement
          ScanResult ap0 = mWifiScanMap.get(bssid);
          // The same cached result can arrive in several broadcasts. An equal or older timestamp
          // means nothing new was measured.
          if (ap0 != null && ap0.timestamp >= ap.timestamp) {
            Logger.d(TAG, 3, "DUPLICATING MEASUREMENT: SSID: " + ap.SSID + "; BSSID: " + ap.BSSID);
            continue;
          }
          
          mWifiScanMap.put(bssid, ap);
          // Every result accepted from this batch carries the same currentTime rather than the
          // access point's own timestamp, which keeps the buffer in arrival order.
          WScanResult res = new WScanResult(ap.SSID, bssid, WScanResult.TYPE_WIFI, ap.level, 0, 0, ap.frequency, 0.0f, currentTime);
          mScanResults.add(res);
          // The recent-signal key is "WIFI:" plus the BSSID without colons. The value holds the
          // hex SSID, latitude, longitude, altitude, accuracy and time in seconds, with zeros when
          // there is no fix.
          Logger.d(TAG, 3, "WIFI: bssid=" + bssid + "; ssid=" + ap.SSID + "; rssi=" + ap.level + "; time=" + ObtebexSDK.timeToString(currentTime));
          
          // Add WIFI signal to a recent list
          addRecentSignal("WIFI:" + bssid.replace(":", ""),
                String.format(Locale.ENGLISH, "%s:%.8f:%.8f:%.2f:%.2f:%d",
                  Parser.stringToHex(ap.SSID, '\0'), (location == null? 0 : location.getLatitude()),
                  (location == null? 0 : location.getLongitude()), (location == null? 0 : location.getAltitude()),
                  (location == null? 0.0f : location.getAccuracy()), currentTime / 1000));
        }        
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Same entry point as provideWifiMeasurement, for BLE advertisements.
   */
  void provideBluetoothMeasurement(String name, String bssid, int rssi, byte[] scanRecord)
  {
    updateBluetooth(name, bssid, rssi, scanRecord);
  }
  
  /**
   * Drops packets without data or with an RSSI outside [-127, -1]. It then resolves what
   * parseBeaconData found to a beacon of the loaded location where possible and records a
   * TYPE_BEACON or TYPE_BLE result.
   */
  private void updateBluetooth(String name, String bssid, int rssi, byte[] data)
  {
    try {
      if (data == null || data.length == 0) return;
      if (rssi >= 0 || rssi < -127) return;
      
      if (name == null) name = "";
      bssid = bssid.toUpperCase();
      long currentTime = ObtebexSDK.currentTimeMillis();
      Beacon beacon = parseBeaconData(data);
      
      synchronized (this) {
        // Update beacon name, uuid and power if neccessary
        if (beacon != null) {
          Beacon newBeacon = beacon;
          
          // Fill in uuid and power from the cache of location beacons
          if (newBeacon.uuid.length() == 0 && newBeacon.name.length() > 0) newBeacon = mBeaconNameMap.get(newBeacon.name);
          // A name-only advertisement was already swapped above for the location beacon of that
          // name, or for null if there is none. A UUID-only advertisement is swapped for the
          // location beacon with the same BSSID when one exists, and is otherwise kept as parsed.
          if (beacon.name.length() == 0 && beacon.uuid.length() > 0) {
            Beacon newerBeacon = mBeaconBssidMap.get(beacon.getBSSID());
            if (newerBeacon != null) newBeacon = newerBeacon;
          }
          // Nonzero power and battery from the packet overwrite the resolved beacon's values. That
          // beacon can be the object shared with the location maps, so those maps then show the
          // latest advertisement.
          if (beacon.power != 0 && newBeacon != null) newBeacon.power = beacon.power;
          if (beacon.battery != 0 && newBeacon != null) newBeacon.battery = beacon.battery;
          beacon = newBeacon;
        }
        
        // Example: a device sends a UUID packet, which is resolved and stored under its address.
        // Its later packets without beacon data make the parser return null, yet this lookup still
        // reports them as that beacon.
        if (beacon == null) {
          beacon = mBeaconAddrMap.get(bssid);
        }
        else {
          mBeaconAddrMap.put(bssid, beacon);
        }
        WScanResult res = createWScanResult(bssid, name, beacon, rssi, currentTime);
        if (res.type == WScanResult.TYPE_BEACON) {
          Logger.d(TAG, 3, "BEACON: bssid=" + res.BSSID + "; ssid=" + res.SSID + "; rssi=" + rssi + "; dist=" + res.distance + "; batt=" + res.battery + "; time=" + ObtebexSDK.timeToString(res.time));
        }
        else {
          Logger.d(TAG, 3, "BLE: bssid=" + bssid + "; rssi=" + rssi + "; time=" + ObtebexSDK.timeToString(res.time));
        }
        mScanResults.add(res);
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Walks the advertisement as length-prefixed elements. Byte i gives the length of the type byte
   * plus payload, byte i+1 is the type, and the next element starts at i + len + 1. A zero length
   * ends the walk, and an element running past the end rejects the whole packet. Returns null if
   * neither a UUID nor a name was found, or on any exception.
   */
  private static Beacon parseBeaconData(byte[] data)
  {
    try {
      if (data == null || data.length == 0) return null;
      String uuid = "";
      int major = 0, minor = 0;
      String beaconName = "";
      int beaconPower = 0;
      int beaconBattery = 0;
      
      for (int i = 0; i < data.length;)
      {
        int len = data[i] & 0xFF;
        if (len == 0) break;
        if (i + len >= data.length) return null;
        int tag = data[i + 1] & 0xFF;
        switch (tag)
        {
          case 0x16:
            if (len < 10) break;
            int v1 = data[i + 2] & 0xFF, v2 = data[i + 3] & 0xFF;
            // The two bytes after a type 0x16 tag form a 16-bit identifier, read high byte first.
            // Each accepted identifier has its own layout for name and battery.
            switch (v1 * 0x100 + v2)
            {
              case 0xD0D0:
                if (len >= 12)
                {
                  int adc = (data[i + 11] & 0xFF) + (data[i + 12] & 0xFF) * 0x100;
                  // Battery comes from a little-endian reading and is clamped to 0..100. For
                  // example, adc 0x017F (383) gives (383 - 255) * 100 / 256 = 50, and 0x01FF (511)
                  // gives 100.
                  beaconBattery = Math.max(Math.min((adc - 0xFF) * 100 / 0x100, 100), 0);
                }
                break;
              case 0x6AFE:
                if (len >= 13)
                {
                  // The name runs from i+10 to the element's last byte, i+len, which is len-9
                  // bytes. Battery values above 100 are treated as absent.
                  beaconName = new String(data, i + 10, len-9);
                  beaconBattery = data[i + 8] & 0xFF;
                  if (beaconBattery > 100) beaconBattery = 0;
                }
                break;
              case 0x0DD0:
                if (len >= 10)
                {
                  // Four name bytes follow the identifier. Battery comes from byte i+10, and again
                  // values above 100 are read as 0.
                  beaconName = new String(data, i + 4, 4);
                  beaconBattery = data[i + 10] & 0xFF;
                  if (beaconBattery > 100) beaconBattery = 0;
                }
                break;
            }
            break;
          case 0xFF:
            if (len < 26) break;
            // A type 0xFF element of at least 26 bytes with one of the two accepted little-endian
            // identifiers holds several fields. A 16-byte UUID starts at i+6 and is formatted as
            // hex groups of 4, 2, 2, 2 and 6 bytes, followed by big-endian major and minor and a
            // signed power byte.
            int companyId = (data[i + 2] & 0xFF) + (data[i + 3] & 0xFF) * 0x100;
            if (companyId != 0x004C && companyId != 0x0059) break;
            
            uuid += Parser.byteArrayToHex(data, i + 6, 4, '\0');
            uuid += "-";
            uuid += Parser.byteArrayToHex(data, i + 10, 2, '\0');
            uuid += "-";
            uuid += Parser.byteArrayToHex(data, i + 12, 2, '\0');
            uuid += "-";
            uuid += Parser.byteArrayToHex(data, i + 14, 2, '\0');
            uuid += "-";
            uuid += Parser.byteArrayToHex(data, i + 16, 6, '\0');
            major = (data[i + 22] & 0xFF) * 0x100 + (data[i + 23] & 0xFF);
            minor = (data[i + 24] & 0xFF) * 0x100 + (data[i + 25] & 0xFF);
            // The power byte is read as signed: 0xB5 (181) gives 181 - 256 = -75. The range check
            // below keeps only values in [-127, -1] and stores 0 otherwise.
            beaconPower = (data[i + 26] & 0xFF) - 0x100;
            break;
        }
        i += len + 1;
      }
      
      if (uuid.length() == 0 && beaconName.length() == 0) return null;
      Beacon beacon = new Beacon();
      beacon.major = major;
      beacon.minor = minor;
      beacon.uuid = uuid;
      beacon.name = beaconName;
      beacon.power = (beaconPower < 0 && beaconPower >= -127)? beaconPower : 0;
      beacon.battery = beaconBattery;
      return beacon;
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
      return null;
    }
  }
  
  /**
   * Log-distance model with path-loss exponent 2. Power -72 and RSSI -92 give 10^((-72 + 92) / 20)
   * = 10 m, and an RSSI equal to the power gives 1 m. Power 0 falls back to DEFAULT_BEACON_POWER.
   */
  private static float calculateBeaconDistance(int rssi, int power)
  {
    if (power == 0) power = DEFAULT_BEACON_POWER;
    return (float)Math.pow(10.0, (power - rssi) / 20.0);
  }

  /**
   * A resolved beacon reports its own name and BSSID with an estimated distance. Otherwise the
   * device name and address go out as a plain BLE result with zero distance.
   */
  private static WScanResult createWScanResult(String bssid, String name, Beacon beacon, int rssi, long currentTime)
  {
    return (beacon != null)? new WScanResult(beacon.name, beacon.getBSSID(), WScanResult.TYPE_BEACON, rssi, beacon.power, beacon.battery, 0, calculateBeaconDistance(rssi, beacon.power), currentTime) :
      new WScanResult(name, bssid, WScanResult.TYPE_BLE, rssi, 0, 0, 0, 0.0f, currentTime);
  }
  
  /**
   * Runs only on this thread, at most once per second. It takes beacon results since the previous
   * batch, real and generated, groups them by BSSID and reports one averaged reading per beacon.
   */
  private void postBeacons()
  {
    long currentTime = ObtebexSDK.currentTimeMillis();
    if (currentTime < mPostBeaconsTime + 1000) return;
    List<WScanResult> wifiList = getScanResults(mPostBeaconsTime);
    // The +1 keeps results stamped exactly currentTime, which are already in this batch, out of
    // the next one. The next batch then comes no sooner than 1001 ms later.
    mPostBeaconsTime = currentTime + 1;
    
    TreeMap<String,List<WScanResult> > beaconMap = new TreeMap<String,List<WScanResult> >();
    for (int i = 0; i < wifiList.size(); i++) {
      WScanResult res = wifiList.get(i);
      if (res.type != WScanResult.TYPE_BEACON) continue;
      if (!beaconMap.containsKey(res.BSSID)) {
        beaconMap.put(res.BSSID, new ArrayList<WScanResult>());
      }
      beaconMap.get(res.BSSID).add(res);
    }
    
    for (Map.Entry<String, List<WScanResult> > entry : beaconMap.entrySet()) {
      String bssid = entry.getKey();
      List<WScanResult> list = entry.getValue();
      Matcher matcher = mBeaconPattern.matcher(bssid);
      if (!matcher.find()) continue;
      try {
        String uuid = matcher.group(3);
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        float meanDistance = 0.0f;
        float meanRssi = 0.0f;
        int power = 0, battery = 0;
        // Example: distances 2.0 and 4.0 with RSSI -70 and -80 average to 3.0 m and -75. Power and
        // battery come from the last result in the list.
        for (int i = 0; i < list.size(); i++) {
          meanDistance += list.get(i).distance;
          meanRssi  += list.get(i).level;
          power = list.get(i).power;
          battery = list.get(i).battery;
        }
        // Average distance and RSSI over the collected measurements
        meanDistance = meanDistance / Math.max(list.size(), 1);
        meanRssi = meanRssi / Math.max(list.size(), 1);
        Logger.d(TAG, 3, "Post BEACON: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + meanRssi + "; dist=" + meanDistance + "; power=" + power + "; battery=" + battery);
        android.location.Location location = getLastLocation();
        // Each posted beacon is stored under "BEACON:major:minor:uuid" with power, battery, fix
        // and time in seconds, and is then reported to NavigationHelper.
        addRecentSignal(String.format("BEACON:%d:%d:%s", major, minor, uuid),
                  String.format(Locale.ENGLISH, "%d:%d:%.8f:%.8f:%.2f:%.2f:%d", power, battery,
                    (location == null? 0 : location.getLatitude()), (location == null? 0 : location.getLongitude()),
                    (location == null? 0 : location.getAltitude()), (location == null? 0.0f : location.getAccuracy()),
                     currentTime / 1000));
        NavigationHelper.onBeaconDetected(uuid, major, minor, meanRssi, meanDistance);
      }
      catch (Throwable e) {}
    }
  }
  
  /**
   * Stores the newest signal per address. Both strings are Base64-encoded, and that alphabet has
   * no ':', so the stored "address:signal:instant" splits into exactly three parts even though the
   * raw strings contain colons.
   */
  private void addRecentSignal(String rawAddress, String rawSignal)
  {
    try {
      long currentTime = ObtebexSDK.currentTimeMillis();
      // Zero-padding to 13 digits makes string order equal to numeric order. The TreeSet and the
      // compareTo cut-offs depend on this.
      String instant = String.format(Locale.ENGLISH, "%013d", currentTime);
      String address = Base64.encodeToString(rawAddress.getBytes(), Base64.NO_WRAP);
      String signal  = Base64.encodeToString(rawSignal.getBytes(), Base64.NO_WRAP);
      synchronized (this) {
        mSignalMap.put(address, address + ":" + signal + ":" + instant);
        mSignalTimes.add(instant);
        // Equal instants collapse in the set, so the cap counts distinct milliseconds, and the
        // oldest is dropped first.
        if (mSignalTimes.size() > RECENT_SIGNALS_LIMIT) mSignalTimes.pollFirst();
        // abs() also forces a write when the clock moves backwards by more than the timeout.
        // syncRecentSignals runs with the lock still held, which Java's reentrant monitors allow.
        if (Math.abs(currentTime - mSignalSyncTime) > STORAGE_TIMEOUT) {
          mSignalSyncTime = currentTime;
          syncRecentSignals();
        }
      }
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
  }
  
  /**
   * Restores the store written by syncRecentSignals before any scanning starts. Entries that don't
   * split into three parts are skipped.
   */
  private void initRecentSignals()
  {
    SharedPreferences preferences = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage.recentSignals", Context.MODE_PRIVATE);
    Set<String> signalSet = preferences.getStringSet("recent_signals", null);
    if (signalSet == null) return;
    synchronized (this) {
      Iterator<String> iter = signalSet.iterator();
      while (iter.hasNext()) {
        String signal = iter.next();
        String[] parts = signal.split(":");
        if (parts.length != 3) continue;
        mSignalMap.put(parts[0], signal);
        mSignalTimes.add(parts[2]);
        if (mSignalTimes.size() > RECENT_SIGNALS_LIMIT) mSignalTimes.pollFirst();
      }
    }
  }
  
  /**
   * Removes map entries older than the oldest instant still in mSignalTimes, then writes the
   * remaining values as a fresh set. first() needs a non-empty set, which holds because
   * addRecentSignal adds an instant before calling this.
   */
  private void syncRecentSignals()
  {
    Set<String> signalSet = new TreeSet<String>();
    synchronized (this) {
      String minInstant = mSignalTimes.first();
      Iterator<Map.Entry<String, String> > iter = mSignalMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> pair = iter.next();
        try {
          String[] parts = pair.getValue().split(":");
          if (parts.length != 3 || parts[2].compareTo(minInstant) < 0)
            iter.remove();
          else
            signalSet.add(pair.getValue());
        } catch (Throwable e) {}
      }
    }
    
    SharedPreferences preferences = mContext.getSharedPreferences("ObtebexSDK.PersistentStorage.recentSignals", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putStringSet("recent_signals", signalSet);
    ObtebexSDK.commit(editor);
  }
  
  public Map<String, String> getRecentSignals()
  {
    return getRecentSignals(0);
  }
  
  /**
   * range is in seconds. A value of 0 or less uses the lowest 13-digit instant, so every entry
   * passes. Example: range 60 at time 100000 ms gives the cut-off "0000000040000". Keys and values
   * come back decoded.
   */
  public Map<String, String> getRecentSignals(int range)
  {
    String minInstant = (range > 0? String.format(Locale.ENGLISH, "%013d", ObtebexSDK.currentTimeMillis() - range*1000L) : "0000000000000");
    Map<String, String> res = new TreeMap<String, String>();
    synchronized (this) {
      Iterator<Map.Entry<String, String> > iter = mSignalMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> pair = iter.next();
        String[] parts = pair.getValue().split(":");
        if (parts.length != 3 || parts[2].compareTo(minInstant) < 0) continue;
        res.put(new String(Base64.decode(parts[0], Base64.NO_WRAP)),
                new String(Base64.decode(parts[1], Base64.NO_WRAP)));
      }
    }
    return res;
  }
  
  /**
   * Emits one TYPE_BEACON result marked real = false for each due generator. The RSSI is uniform
   * in [rssiMin, rssiMax], e.g. -90 + nextInt(11) for [-90, -80]. The next emission follows after
   * timeout plus 0..99 ms of jitter.
   */
  private void generateBeacons()
  {
    long currentTime = ObtebexSDK.currentTimeMillis();
    synchronized (this) {
      for (Map.Entry<String, BeaconGenerator> entry : mBeaconGeneratorMap.entrySet()) {
        BeaconGenerator gen = entry.getValue();
        if (currentTime < gen.nextTime) continue;
        int power = gen.rssiMin + mRandom.nextInt(gen.rssiMax - gen.rssiMin + 1);
        gen.nextTime = currentTime + gen.timeout + mRandom.nextInt(100);
        
        WScanResult res = new WScanResult();
        res.type = WScanResult.TYPE_BEACON;
        res.BSSID = Beacon.buildBSSID(gen.major, gen.minor, gen.uuid);
        res.level = power;
        res.power = (gen.power < 0 && gen.power >= -127)? gen.power : 0;
        res.battery = 0;
        // Distance uses the drawn RSSI with the generator's power, as for a real beacon.
        res.distance = calculateBeaconDistance(power, gen.power);
        res.time = currentTime;
        res.real = false;
        mScanResults.add(res);
      }
    }
  }
  
  /**
   * Restarts a running scan so the new filter setting takes effect. Filters affect only the
   * pending-intent scan used from API 26.
   */
  void setBluetoothFiltersEnabled(boolean status)
  {
    mScanFiltersEnabled = status;
    if (mBluetoothScanning) {
      stopBluetoothScan();
      startBluetoothScan();
    }
  }
  
  /**
   * From API 26 with a pending intent, matches are delivered as broadcasts to
   * BLEBroadcastReceiver. On earlier versions, mLeScanCallBack receives them directly. The time
   * stamp and flag set at the end feed the run loop's timers.
   */
  private void startBluetoothScan()
  {
    if (mBluetoothAdapter == null || !isBluetoothEnabled()) {
      Logger.d(TAG, 2, "Bluetooth is not enabled or adapter is null!");
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mPendingIntent != null) {
      mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
      if (mScanFiltersEnabled) {
        mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, mPendingIntent);
      }
      else {
        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, mScanSettings, mPendingIntent);
      }
    }
    else if (mLeScanCallBack != null){
      mBluetoothAdapter.startLeScan(mLeScanCallBack);
    }
    mBluetoothTime = ObtebexSDK.currentTimeMillis();
    mBluetoothScanning = true;
  }
  
  /**
   * Stops whichever mechanism startBluetoothScan would have used and stamps the stop time, which
   * starts the 500 ms pause.
   */
  private void stopBluetoothScan()
  {
    if (mBluetoothAdapter == null || !isBluetoothEnabled()) {
      Logger.d(TAG, 2, "Bluetooth is not enabled or adapter is null!");
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mPendingIntent != null) {
      mBluetoothAdapter.getBluetoothLeScanner().stopScan(mPendingIntent);
    }
    else if (mLeScanCallBack != null) {
      mBluetoothAdapter.stopLeScan(mLeScanCallBack);
    }
    mBluetoothTime = ObtebexSDK.currentTimeMillis();
    mBluetoothScanning = false;
  }
  
  private void prepareBluetoothScanning()
  {
    // Callback scanning for API < 26, pending intent scanning otherwise
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      try {
        // The callback hands each advertisement to updateBluetooth on the thread that delivers it.
        // updateBluetooth takes the lock itself.
        mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
          @Override
          public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            try {
              updateBluetooth(device.getName(), device.getAddress(), rssi, scanRecord);
            }
            catch (Throwable e) {
              Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
          }
        };
      }
      catch (Throwable e) {
        mLeScanCallBack = null;
        Logger.d(TAG, 1, Log.getStackTraceString(e));
      }
    }
    else {
      mScanFilters.add(new ScanFilter.Builder().setDeviceName("Kontakt").build());
      mScanFilters.add(new ScanFilter.Builder().setDeviceName("EST").build());
      mScanFilters.add(new ScanFilter.Builder().setDeviceName("KT Beacon Pro").build());
      
      Intent intent = new Intent(mContext, BLEBroadcastReceiver.class);
      intent.putExtra("o-scan", true);
      // This same mPendingIntent object is later passed to stopScan, which uses it to identify the
      // scan to stop.
      mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }
  
  /**
   * Creates the system handles on this thread, then loops until interrupted. Each pass trims the
   * buffer and drives the Wi-Fi and Bluetooth timers under the lock, then polls GPS, emits
   * synthetic beacons, posts beacon averages and sleeps. On exit it releases the location
   * listener, the receivers and the BLE scan.
   */
  public void run()
  {
    int sleepTimeout = 1000;
    
    // Gives this thread a Looper, which is quit at the end of run().
    Looper.prepare();
    initRecentSignals();
    
    // Prepare listeners for various location events
    try {
      mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
      if (mLocationManager != null) {
        try {
          // Empty callbacks, because positions are read by polling getLastKnownLocation.
          mLocationListener = new LocationListener() {
            public void onLocationChanged(android.location.Location location) {}
            public void onProviderDisabled(String provider) {}
            public void onProviderEnabled(String provider) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}
          };
        }
        catch (Throwable e) {
          Logger.d(TAG, 1, Log.getStackTraceString(e));
          mLocationManager = null;
          mLocationListener = null;
        }
      }
      
      mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
      if (mWifiManager != null) {
        // Registered without a handler, so onReceive runs on the main thread. updateWifi takes
        // this object's lock itself.
        mWifiBroadcastReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            try {
              updateWifi(mWifiManager.getScanResults());
            }
            catch (Throwable e) {
              Logger.d(TAG, 1, Log.getStackTraceString(e));
            }
          }
        };
        mContext.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      }
      
      /** Initialize RTT broadcast receiver **/
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
          mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)) {
        // Created but not registered here. setWifiScanEnabled registers it while Wi-Fi scanning is
        // enabled. Each scan broadcast then starts one ranging request per 802.11mc responder.
        mRttBroadcastReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            try {
              for (android.net.wifi.ScanResult ap : mWifiManager.getScanResults()) {
                if (ap.is80211mcResponder()) {
                  android.net.wifi.rtt.RangingRequest.Builder builder = new android.net.wifi.rtt.RangingRequest.Builder();
                  builder.addAccessPoint(ap);
                  WifiRttManager rttManager = (WifiRttManager)mContext.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
                  android.net.wifi.rtt.RangingResultCallback callback = new android.net.wifi.rtt.RangingResultCallback() {
                    @Override
                    public void onRangingFailure(int code) {}
                    @Override
                    public void onRangingResults(List<android.net.wifi.rtt.RangingResult> resultList) {
                      for (android.net.wifi.rtt.RangingResult res : resultList) {
                        // Ranging callbacks run on the main executor, so the buffer is locked here
                        // as in the rest of the class.
                        synchronized (MeasureThread.this) {
                          try {
                            WScanResult wres = new WScanResult();
                            wres.type  = WScanResult.TYPE_WIFI_RTT;
                            wres.BSSID = res.getMacAddress().toString().toUpperCase();
                            // Distances arrive in millimetres, so 2500 mm becomes 2.5 m.
                            wres.distance = res.getDistanceMm() / 1000.0f;
                            wres.level = res.getRssi();
                            wres.stddev = res.getDistanceStdDevMm() / 1000.0f;
                            Logger.d(TAG, 3,
                               String.format(Locale.ENGLISH,
                                             "Rtt: mac=%s, dist=%f, level=%d, stddev=%f, attempts=%d/%d",
                                 wres.BSSID, wres.distance, wres.level, wres.stddev,
                                 res.getNumSuccessfulMeasurements(), res.getNumAttemptedMeasurements()));
                            wres.time = ObtebexSDK.currentTimeMillis();
                            mScanResults.add(wres);
                          } catch (Throwable ee) {}
                        }
                      }
                    }
                  };
                  rttManager.startRanging(builder.build(), mContext.getMainExecutor(), callback);
                }
              }
            }
            catch (Throwable e) { }
          }
        };
      }
      
      // Without a default adapter, prepareBluetoothScanning is skipped and both scan mechanisms
      // stay null.
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (mBluetoothAdapter != null) prepareBluetoothScanning();
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
    
    for (;;) {
      // interrupted() also clears the flag it reads.
      if (interrupted()) break;
      
      long currentTime = ObtebexSDK.currentTimeMillis();
      // Without location permission nothing below runs, so no scan is started and no buffered
      // result is trimmed.
      if (!ObtebexSDK.checkLocationPermission()) continue;
      synchronized (this) {
        try {
          // Removing old scan results (keep for last 10 seconds not respecting to active or not)
          int index = 0;
          // Results are in time order, so counting from the head up to the first entry younger
          // than 10 s finds all expired ones. For example, at 25000 ms, entries stamped before
          // 15000 are removed.
          for (; index < mScanResults.size(); index++) {
            if (currentTime < mScanResults.get(index).time + 10*1000) break;
          }
          if (index > 0) mScanResults.subList(0, index).clear();
          
          // Starting WIFI scanning
          if (isWifiEnabled() && mWifiScanEnabled && mWifiManager != null) {
            // A scan is requested after WIFI_SLEEP_TIMEOUT without a running scan, or after
            // WIFI_SCAN_TIMEOUT if the running scan never delivered results. If startScan returns
            // false, the state is kept and the request is retried on the next pass.
            if ((!mWifiScanning && currentTime > mWifiTime + WIFI_SLEEP_TIMEOUT) ||
                ( mWifiScanning && currentTime > mWifiTime + WIFI_SCAN_TIMEOUT)) {
              Logger.d(TAG, 3, "Start scanning WIFI");
              boolean result = mWifiManager.startScan();
              if (result) {
                mWifiScanning = true;
                mWifiTime = currentTime;
              }
            }
          }
          
          // Starting BLUETOOTH scanning
          boolean bluetoothEnabled = isBluetoothEnabled();
          Logger.d(TAG, 3, "Bluetooth state: enabled=" + bluetoothEnabled +
                                   "; scanning=" + mBluetoothScanning + ", time=" + currentTime);
          if (!bluetoothEnabled && mBluetoothScanning) {
            Logger.d(TAG, 3, "Stop bluetooth scanning because bluetooth is disabled!");
            stopBluetoothScan();
          }
          
          if (bluetoothEnabled && mBluetoothScanEnabled) {
            // Sessions alternate: scan for up to BLUETOOTH_SCAN_TIMEOUT, stop, wait
            // BLUETOOTH_SLEEP_TIMEOUT, and start again.
            if (!mBluetoothScanning && currentTime > mBluetoothTime + BLUETOOTH_SLEEP_TIMEOUT) {
              Logger.d(TAG, 3, "Start bluetooth scanning!");
              startBluetoothScan();
            }
            else if (mBluetoothScanning && currentTime > mBluetoothTime + BLUETOOTH_SCAN_TIMEOUT) {
              Logger.d(TAG, 2, "Stop bluetooth scanning");
              stopBluetoothScan();
            }
          }
        }
        catch (Throwable e) {
          Logger.d(TAG, 1, Log.getStackTraceString(e));
        }
      }
      
      // Runs outside the lock. mLocation is read and written only on this thread.
      if (mGpsScanEnabled && mLocationManager != null) {
        updateGeoLocation();
      }
      
      // Both run on every pass and check their own timing, so the short sleep only bounds how late
      // they fire.
      generateBeacons();
      postBeacons();
      
      // Sleep for 1000 milliseconds if no scanning required
      sleepTimeout = (mBluetoothScanEnabled || mWifiScanEnabled || mBeaconGeneratorMap.size() > 0)? 50 : 1000;
      if (sleepTimeout > 0) {
        try {
          Thread.sleep(sleepTimeout);
        } catch (InterruptedException e) {
          // Catching the exception clears the interrupt status. Setting it again lets the next
          // interrupted() check end the loop.
          interrupt();
          Logger.d(TAG, 2, "MeasureThread: INTERRUPTED");
        }
      }
    }
    
    // Unregister location listener
    try {
      // Errors from unregistering a receiver that was never registered, such as the RTT receiver
      // when Wi-Fi scanning was off, are ignored.
      if (mLocationManager != null && mGpsScanEnabled)
        mLocationManager.removeUpdates(mLocationListener);
      
      /** Unregister WIFI broadcast receiver **/
      if (mWifiManager != null) {
        try {
          mContext.unregisterReceiver(mWifiBroadcastReceiver);
        } catch (Throwable ee) {}
      }
      
      if (mRttBroadcastReceiver != null) {
        try {
          mContext.unregisterReceiver(mRttBroadcastReceiver);
        } catch (Throwable ee) {}
      }
      
      /** Stop Bluetooth scanning **/
      if (mBluetoothAdapter != null)
        stopBluetoothScan();
    }
    catch (Throwable e) {
      Logger.d(TAG, 1, Log.getStackTraceString(e));
    }
    
    Looper.myLooper().quit();
    Logger.d(TAG, 2, "Stopped");
  }
}

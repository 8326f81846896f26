/*
 * Exercises a running NavigationThread against a sample location that is installed before each
 * test. It covers loading and refusing location archives, positioning from simulated beacons and
 * BLE scan broadcasts, economic mode, zone enter and leave events, graph routing with tags,
 * targets, coordinate conversion, and collection of WiFi, accelerometer and beacon signals. Each
 * test starts from loadSample, which starts the SDK, installs the sample archive under two names
 * and records every DeviceInfo the thread reports. Positioning tests then poll those records
 * through waitForInfo until a matching fix appears or ten seconds pass.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends SdkTestBase
{
  /**
   * Thread returned by the base class start helper. The signal test replaces it, because it
   * restarts the SDK after adding a sensor.
   */
  private NavigationThread navigation;
  /**
   * Holds every DeviceInfo delivered to the listener set in loadSample. It is synchronized because
   * the listener appends to it while the test thread reads it, and waitForInfo iterates only over
   * a snapshot copy.
   */
  private final List<DeviceInfo> infos = Collections.synchronizedList(new ArrayList<DeviceInfo>());

  @Before
  public void loadSample() throws Exception
  {
    navigation = start("");
    // The same sample archive is installed under the id-style name and under its display name, so
    // loadLocation works both by number and by name.
    installLocation(SAMPLE, "#1");
    installLocation(SAMPLE, "Sample Office");
    navigation.setDeviceListener(new DeviceInfo.Listener() {
      @Override public void onUpdate(DeviceInfo info) { infos.add(info); }
    });
  }

  /**
   * Polls the recorded infos for up to 10 s and returns the last one that has no error, is on the
   * given sublocation and lies within 3 m of (x, y). For example, a fix at (9.5, 8) for target (8,
   * 7) is 1.8 m away and matches, while one at (12, 7) is 4 m away and does not. waitFor fails the
   * test if no info matches.
   */
  private DeviceInfo waitForInfo(String what, final float x, final float y, final int subLocation) throws Exception
  {
    // A one-element array, so the lambda, which can only capture effectively final locals, can
    // hand the match back.
    final DeviceInfo[] found = new DeviceInfo[1];
    waitFor(what, 10000, () -> {
      // Copying first keeps the loop off the live list, which the listener may extend during
      // iteration.
      for (DeviceInfo info : new ArrayList<DeviceInfo>(infos))
        if (info.errorCode == 0 && info.subLocation == subLocation && Math.hypot(info.x - x, info.y - y) < 3)
          found[0] = info;
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  public void loadsTheSampleLocationByIdAndByName()
  {
    // lookupLocation reads the archive's id and version without making it current, so hasLocation
    // stays false until loadLocation is called.
    Location looked = navigation.lookupLocation("Sample Office");
    assertEquals(1, looked.getId());
    assertEquals(1, looked.getVersion());
    assertFalse(navigation.hasLocation());

    assertTrue(navigation.loadLocation(1));
    Location location = navigation.getLocation();
    assertEquals("Sample Office", location.getName());
    assertEquals(1, location.getVersion());
    assertEquals(2, location.getSubLocations().size());
    SubLocation ground = location.getSubLocation(1);
    assertEquals(40f, ground.getWidth(), 0);
    assertEquals(3, ground.getBeacons().size());
    assertEquals(2, location.getSubLocation(2).getBeacons().size());
    assertEquals(35f, location.getBeacon(2).x, 0.01);
    // A copy made through the Location constructor keeps the beacon coordinates.
    assertEquals(35f, new Location(location).getBeacon(2).x, 0.01);
    assertEquals("Services", location.getVenue(1).getCategory().getName());
    assertEquals(1, location.getSubLocation(2).getVenues().size());
    assertEquals("Hall", location.getZone(2).getName());
    assertEquals(4, location.getZone(1).getPoints().size());

    assertEquals(0, ground.getMeasureList().size());
    // Measurement points are attached only after this explicit call; loading the location alone
    // leaves the list empty.
    navigation.loadMeasurements();
    // beacons.xml's three beacons and measure.xml's point
    assertEquals(4, ground.getMeasureList().size());
    // The measure point comes after the three beacon entries, at index 3.
    assertEquals("P1", ground.getMeasureList().get(3).name);

    assertTrue(navigation.loadLocation("Sample Office"));
    assertEquals(1, navigation.getLocationId());
    // Loading by name also stores the name in the persistent location parameter, and
    // cancelLocation clears it again.
    assertEquals("Sample Office", ObtebexSDK.getParameter(app, "location", null));
    navigation.cancelLocation();
    assertFalse(navigation.hasLocation());
    assertNull(ObtebexSDK.getParameter(app, "location", null));
  }

  @Test
  public void missingOrCorruptArchivesAreRefused() throws Exception
  {
    // An archive that was never installed fails at its first read, config.xml, and the reason is
    // kept in getLastError.
    assertFalse(navigation.loadLocation("Nowhere"));
    assertTrue(navigation.getLastError().contains("unable to read 'config.xml'"));

    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ObtebexSDK.getLocationFile("Broken"))))
    {
      zip.putNextEntry(new ZipEntry("config.xml"));
      // Writes a truncated XML document. The zip itself is valid but config.xml does not parse,
      // which yields a different error than a missing file.
      zip.write("<Location id=\"1\"><Sublocation".getBytes());
    }
    assertFalse(navigation.loadLocation("Broken"));
    assertEquals("Invalid or corrupted 'config.xml'!", navigation.getLastError());
    // lookupLocation also returns null for an archive whose config it cannot parse.
    assertNull(navigation.lookupLocation("Broken"));

    try (FileOutputStream output = new FileOutputStream(ObtebexSDK.getLocationFile("Garbage")))
    {
      // A file that is not a zip archive at all must be refused, and it must not leave a location
      // loaded.
      output.write("not a zip archive".getBytes());
    }
    assertFalse(navigation.loadLocation("Garbage"));
    assertFalse(navigation.hasLocation());
  }

  @Test
  public void virtualBeaconsPositionTheDeviceAndUnknownOnesDoNot() throws Exception
  {
    assertTrue(navigation.loadLocation(1));
    // Positioning only runs after the thread is switched into normal mode.
    navigation.setMode(NavigationThread.MODE_NORMAL);
    // Feeds simulated signals that the test then expects to resolve to (8, 7) on sublocation 1.
    hearBeaconsAt(navigation, 1, 8, 7);
    DeviceInfo info = waitForInfo("a position near (8, 7)", 8, 7, 1);
    assertEquals(1, info.location);
    // The latitude and longitude in the info must equal the sublocation's own conversion of the
    // reported x and y, within 1e-9 degrees.
    GlobalPoint expected = navigation.getLocation().getSubLocation(1).getGlobalCoordinates(new LocationPoint(1, 1, info.x, info.y));
    assertEquals(expected.latitude, info.latitude, 1e-9);
    assertEquals(expected.longitude, info.longitude, 1e-9);
    // At (8, 7) the device lies inside exactly one zone.
    assertEquals(1, navigation.getDeviceInfo().zones.size());

    // With the known generators removed and only a beacon absent from the location heard, no fix
    // can be made, so the error code becomes nonzero.
    navigation.removeBeaconGenerators();
    navigation.addBeaconGenerator("00000000-0000-0000-0000-000000000000", 9, 9, -70, 200, -80, -80);
    waitFor("an error code", 10000, () -> navigation.getErrorCode() != 0);
  }

  /**
   * Builds a BLE advertisement as one manufacturer-specific AD structure. The length byte 26
   * covers the 0xFF type byte plus 25 data bytes: company id 0x004C in little-endian order (bytes
   * 2 and 3), subtype 0x02, payload length 0x15 (21), a 16-byte UUID, big-endian major and minor,
   * and the signed measured power. For example, major 1 becomes the bytes 0x00 0x01, and power -59
   * is stored as 0xC5.
   */
  private static byte[] iBeaconRecord(Beacon beacon, int power)
  {
    byte[] data = new byte[30];
    data[0] = 26;
    data[1] = (byte)0xFF;
    data[2] = 0x4C;
    data[4] = 0x02;
    data[5] = 0x15;
    // After the dashes are removed, the UUID must be 32 hex digits; each pair of digits parses
    // into one byte.
    String hex = beacon.uuid.replace("-", "");
    for (int i = 0; i < 16; i++)
      data[6 + i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    // Only the low 16 bits of major and minor are written, high byte first.
    data[22] = (byte)(beacon.major >> 8);
    data[23] = (byte)beacon.major;
    data[24] = (byte)(beacon.minor >> 8);
    data[25] = (byte)beacon.minor;
    data[26] = (byte)power;
    return data;
  }

  @Test
  public void bleScanBroadcastPositionsTheDevice() throws Exception
  {
    assertTrue(navigation.loadLocation(1));
    navigation.setMode(NavigationThread.MODE_NORMAL);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final ArrayList<ScanResult> results = new ArrayList<ScanResult>();
    // Distinct last address bytes (…:01, …:02, …) make each beacon a separate remote device.
    int address = 1;
    for (Beacon beacon : navigation.getLocation().getSubLocation(2).getBeacons())
    {
      // Expected RSSI follows power minus 20·log10 of the distance to (12, 10). A beacon 10 m away
      // reads 20 dB below its power, and one 1 m away reads exactly its power.
      int rssi = (int)Math.round(beacon.power - 20 * Math.log10(Math.hypot(beacon.x - 12, beacon.y - 10)));
      results.add(new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", address++)),
                                 ScanRecord.parseFromBytes(iBeaconRecord(beacon, beacon.power)), rssi, 0));
    }
    // The scan results travel in the Intent extra that the platform uses for PendingIntent-based
    // BLE scans.
    final Intent intent = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
    final BLEBroadcastReceiver receiver = new BLEBroadcastReceiver();
    // The broadcast is redelivered on every poll, so the thread keeps hearing the beacons until
    // its fix lands within 3 m of (12, 10) on sublocation 2.
    waitFor("a position near (12, 10)", 10000, () -> {
      receiver.onReceive(app, intent);
      DeviceInfo info = navigation.getDeviceInfo();
      return info.errorCode == 0 && info.subLocation == 2 && Math.hypot(info.x - 12, info.y - 10) < 3;
    });
  }

  @Test
  public void economicModeNavigatesInItsActivePhase() throws Exception
  {
    // The economic parameter is set and the beacons are heard before the mode switch, so a fix
    // must still arrive once economic mode is active.
    ObtebexSDK.setParameter(app, "economic__navigation_enabled", true);
    assertTrue(navigation.loadLocation(1));
    hearBeaconsAt(navigation, 1, 32, 7);
    navigation.setMode(NavigationThread.MODE_ECONOMIC);
    waitForInfo("a position near (32, 7)", 32, 7, 1);
  }

  @Test
  public void walkingFromLobbyToHallLeavesOneZoneAndEntersTheOther() throws Exception
  {
    // Synchronized because the zone callbacks append to it while the test polls.
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    navigation.setZoneListener(new Zone.Listener() {
      @Override public void onEnterZone(Zone zone) { events.add("enter " + zone.getName()); }
      @Override public void onLeaveZone(Zone zone) { events.add("leave " + zone.getName()); }
    });
    assertTrue(navigation.loadLocation(1));
    navigation.setMode(NavigationThread.MODE_NORMAL);
    hearBeaconsAt(navigation, 1, 8, 7);
    DeviceInfo info = waitForInfo("the lobby", 8, 7, 1);
    assertEquals("Lobby", info.zones.get(0).getName());
    // The enter callback can arrive after the info itself, so it is awaited separately.
    waitFor("entering the lobby", 5000, () -> events.contains("enter Lobby"));

    hearBeaconsAt(navigation, 1, 32, 7);
    waitForInfo("the hall", 32, 7, 1);
    // Three events are expected: the first enter, then a leave and a new enter. The assertion
    // below fixes that the leave is reported before the new enter.
    waitFor("moving to the hall", 5000, () -> events.size() == 3);
    assertEquals("[enter Lobby, leave Lobby, enter Hall]", events.toString());
  }

  @Test
  public void enteringTwoZonesAtOnceReportsBoth() throws Exception
  {
    // The sample is copied so that its zones.xml can be edited without touching the shared sample
    // directory.
    File dir = java.nio.file.Files.createTempDirectory("overlap").toFile();
    for (File file : SAMPLE.listFiles())
      java.nio.file.Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
    File zones = new File(dir, "zones.xml");
    // The hall spans the whole floor, so the lobby lies inside it
    java.nio.file.Files.write(zones.toPath(), new String(java.nio.file.Files.readAllBytes(zones.toPath()))
        .replace("<Vertex kx=\"0.5\" ky=\"0\"/><Vertex kx=\"1\" ky=\"0\"/><Vertex kx=\"1\" ky=\"1\"/><Vertex kx=\"0.5\" ky=\"1\"/>",
                 "<Vertex kx=\"0\" ky=\"0\"/><Vertex kx=\"1\" ky=\"0\"/><Vertex kx=\"1\" ky=\"1\"/><Vertex kx=\"0\" ky=\"1\"/>").getBytes());
    // Reinstalling under "#1" replaces the archive installed by loadSample, so loadLocation(1)
    // picks up the edited zones.
    installLocation(dir, "#1");
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    navigation.setZoneListener(new Zone.Listener() {
      @Override public void onEnterZone(Zone zone) { events.add("enter " + zone.getName()); }
    });
    assertTrue(navigation.loadLocation(1));
    navigation.setMode(NavigationThread.MODE_NORMAL);
    hearBeaconsAt(navigation, 1, 8, 7);
    // Both enters come from a single fix, with Lobby reported before Hall.
    waitFor("entering both zones", 10000, () -> events.size() == 2);
    assertEquals("[enter Lobby, enter Hall]", events.toString());
  }

  @Test
  public void routesFollowTheGraphWithTurnsAndTransitions()
  {
    assertTrue(navigation.loadLocation(1));
    // Crosses from sublocation 1 to sublocation 2 using the default graph.
    RoutePath route = navigation.makeRoute(new LocationPoint(1, 1, 5, 10), new LocationPoint(1, 2, 35, 5));
    assertEquals(51f, route.length, 0.1);
    assertEquals(8, route.points.size());
    assertEquals(2, route.points.get(7).subLocation);
    assertEquals(35f, route.points.get(7).x, 0.01);
    assertEquals(3, route.events.size());
    // Each row is {type, value, distance along the route} for one of the three events; distances
    // are compared with a 0.1 m tolerance.
    int[][] expected = { {1, 90, 15}, {3, 2, 23}, {2, 90, 38} };
    for (int i = 0; i < 3; i++)
    {
      assertEquals(expected[i][0], route.events.get(i).type);
      assertEquals(expected[i][1], route.events.get(i).value);
      assertEquals(expected[i][2], route.events.get(i).distance, 0.1);
    }

    assertArrayEquals(new String[] {"default", "ground"}, navigation.getGraphTags());
    assertEquals("default", navigation.getGraphTag());
    assertEquals("Ground floor only", navigation.getGraphDescription("ground"));
    assertNull(navigation.getGraphDescription("roof"));
    // An unknown tag is ignored: after asking for "roof", the tag stays "ground".
    navigation.setGraphTag("ground");
    navigation.setGraphTag("roof");
    assertEquals("ground", navigation.getGraphTag());
    // The ground graph offers no way to sublocation 2, so the cross-floor route is null. A
    // same-floor route from x 5 to x 20 at y 10 is a straight 15 m.
    assertNull(navigation.makeRoute(new LocationPoint(1, 1, 5, 10), new LocationPoint(1, 2, 35, 5)));
    assertEquals(15f, navigation.makeRoute(new LocationPoint(1, 1, 5, 10), new LocationPoint(1, 1, 20, 10)).length, 0.1);
  }

  @Test
  public void targetsAreKeptAndRoutedFromEachPosition() throws Exception
  {
    assertTrue(navigation.loadLocation(1));
    // addTarget appends in order. setTarget then replaces the whole list with a single target.
    navigation.addTarget(new LocationPoint(1, 1, 20, 10));
    navigation.addTarget(new LocationPoint(1, 2, 35, 5));
    assertEquals(2, navigation.countTargets());
    assertEquals(2, navigation.getTargets().get(1).subLocation);
    navigation.setTarget(new LocationPoint(1, 2, 35, 5));
    assertEquals(1, navigation.getTargets().size());

    navigation.setMode(NavigationThread.MODE_NORMAL);
    hearBeaconsAt(navigation, 1, 8, 7);
    DeviceInfo info = waitForInfo("a position with a path", 8, 7, 1);
    // Each position comes with one route per target, and this route ends at the target's x of 35.
    RoutePath path = info.paths.get(0);
    assertEquals(1, info.paths.size());
    assertEquals(35f, path.points.get(path.points.size() - 1).x, 0.01);
    boolean transition = false;
    for (RouteEvent event : path.events)
      transition |= event.type == 3 && event.value == 2;
    assertTrue(transition);

    // Routes asked for on this thread while the navigation thread parses its results
    int count = infos.size();
    // For 3 s the test thread requests routes back to back, and each request must succeed.
    // Afterwards at least three more infos must arrive, showing that the navigation thread kept
    // producing positions alongside.
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; )
      assertNotNull(navigation.makeRoute(new LocationPoint(1, 1, 5, 10), new LocationPoint(1, 2, 35, 5)));
    waitFor("more positions", 5000, () -> infos.size() > count + 2);

    navigation.cancelTargets();
    assertFalse(navigation.hasTarget());
  }

  @Test
  public void globalAndLocalCoordinatesUndoEachOther()
  {
    assertTrue(navigation.loadLocation(1));
    SubLocation ground = navigation.getLocation().getSubLocation(1);
    // The sublocation's origin maps to its configured anchor, 55.75 and 37.62 in the sample.
    GlobalPoint origin = ground.getGlobalCoordinates(new LocationPoint(1, 1, 0, 0));
    assertEquals(55.75, origin.latitude, 1e-9);
    assertEquals(37.62, origin.longitude, 1e-9);
    // 10 m along x with the sublocation turned 30 degrees from north: 8.66 m east, 5 m south
    GlobalPoint point = ground.getGlobalCoordinates(new LocationPoint(1, 1, 10, 0));
    // Five metres south expressed as degrees of latitude: 5 / R radians times 180/π, where R is
    // the class's equator radius.
    assertEquals(55.75 - 5 / GlobalPoint.EQUATOR_RADIUS * 180 / Math.PI, point.latitude, 1e-9);
    assertTrue(point.longitude > 37.62);
    // Round trip: the 10 m distance is preserved, and converting back yields the original (10, 0)
    // within a millimetre.
    assertEquals(10, point.distanceTo(origin), 0.01);
    LocationPoint back = ground.getLocationCoordinates(point);
    assertEquals(10f, back.x, 0.001);
    assertEquals(0f, back.y, 0.001);
    // Sublocation 7 does not exist in the sample, so the conversion yields an invalid point.
    assertFalse(ground.getGlobalCoordinates(new LocationPoint(1, 7, 0, 0)).isValid());
  }

  @Test
  public void wifiSensorAndBeaconMeasurementsAreCollected() throws Exception
  {
    // The SDK is stopped and restarted so that the accelerometer is already registered with the
    // shadow sensor manager when the SDK starts.
    ObtebexSDK.finish();
    final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(accelerometer);
    navigation = start("");
    assertTrue(navigation.loadLocation(1));
    navigation.setMode(NavigationThread.MODE_NORMAL);

    android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
    ap.SSID = "OfficeNet";
    ap.BSSID = "aa:bb:cc:dd:ee:ff";
    ap.level = -60;
    ap.frequency = 2412;
    ap.timestamp = 1;
    // The shadow WifiManager returns this single access point, and the broadcast below tells the
    // SDK to read it.
    shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(ap));
    waitFor("the wifi scan", 5000, () -> {
      // The broadcast is resent on each poll until the result appears with its BSSID in upper
      // case, so delivery timing does not matter.
      app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      for (WScanResult result : navigation.getScanResults(0))
        if (result.type == WScanResult.TYPE_WIFI && result.BSSID.equals("AA:BB:CC:DD:EE:FF")) return true;
      return false;
    });

    waitFor("the sensor listener", 5000, () -> sensors.getListeners().size() > 0);
    // Three rises of vertical acceleration from 9 to 12; the test later waits for a step count of
    // exactly 3.
    for (int step = 0; step < 3; step++)
    {
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.0f}).build());
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 12.0f}).build());
    }
    // The accelerometer vector holds the last reading, z = 12.
    assertEquals(12.0f, navigation.getAccelVector()[2], 0);
    assertEquals(101, navigation.getSensorResults(0).get(0).type);

    hearBeaconsAt(navigation, 1, 8, 7);
    waitFor("three steps", 10000, () -> navigation.getDeviceInfo().stepCount == 3);
    // Recent signal keys join the signal type and its identifiers with colons. The WiFi key drops
    // the BSSID's colons and uses upper case.
    waitFor("recent signals", 5000, () ->
      navigation.getRecentSignals().containsKey("BEACON:1:1:F7826DA6-4FA2-4E98-8024-BC5B71E0893E") &&
      navigation.getRecentSignals().containsKey("WIFI:AABBCCDDEEFF"));
  }
}

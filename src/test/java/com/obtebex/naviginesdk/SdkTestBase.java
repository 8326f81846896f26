package com.obtebex.naviginesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts each test with the location permission granted and finishes the SDK after it. */
public abstract class SdkTestBase
{
  static final String USER_HASH = "sample-user-hash";
  static final File SAMPLE = new File("stubs/locations/1");

  protected Application app;

  @Before
  public void grantLocationPermission()
  {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void finishSdk()
  {
    ObtebexSDK.finish();
  }

  NavigationThread start(String serverUrl)
  {
    assertTrue(ObtebexSDK.initialize(app, USER_HASH, serverUrl));
    return ObtebexSDK.getNavigation();
  }

  /** Zips the files of a location folder (as the server does) into the archive of the given name. */
  static void installLocation(File dir, String name) throws Exception
  {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ObtebexSDK.getLocationFile(name))))
    {
      for (File file : dir.listFiles())
      {
        if (file.getName().equals("actions.xml")) continue;
        zip.putNextEntry(new ZipEntry(file.getName()));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
      }
    }
  }

  /** Runs the main looper (listeners, broadcasts) until the condition holds, failing after timeout ms. */
  static void waitFor(String what, long timeout, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + timeout;
    while (true)
    {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return;
      assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /** Virtual beacons of the sublocation with the signal strengths heard at (x, y). */
  static void hearBeaconsAt(NavigationThread navigation, int subLocation, float x, float y)
  {
    navigation.removeBeaconGenerators();
    for (Beacon beacon : navigation.getLocation().getSubLocation(subLocation).getBeacons())
    {
      double distance = Math.hypot(beacon.x - x, beacon.y - y);
      int rssi = (int)Math.round(beacon.power - 20 * Math.log10(distance));
      navigation.addBeaconGenerator(beacon.uuid, beacon.major, beacon.minor, beacon.power, 200, rssi, rssi);
    }
  }
}

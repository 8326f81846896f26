/*
 * Checks the SDK's lifecycle and persistence: starting and finishing the navigation thread with
 * its WiFi receiver, settings and time stamps kept across a restart, UTC time string conversion,
 * scheduling the background job from parameters, starting the SDK from that job, log files, and
 * the size-limited PersistentStorage.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObtebexSDKTest extends SdkTestBase
{
  @Test
  public void initializeRunsNavigationUntilFinishAndSettingsSurviveARestart() throws Exception
  {
    final NavigationThread navigation = start("http://127.0.0.1:1");
    assertTrue(navigation.isAlive());
    final Intent scanResults = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    waitFor("the WiFi receiver", 5000, () -> shadowOf(app).hasReceiverForIntent(scanResults));
    // A second start while the SDK is running returns the same thread.
    assertSame(navigation, start("http://127.0.0.1:2"));
    ObtebexSDK.setParameter(app, "post_beacons_url", "/custom");
    ObtebexSDK.setParameter(app, "debug_level", 3);
    ObtebexSDK.setParameter(app, "notifications_enabled", true);
    ObtebexSDK.setTimeStamp("test.stamp", 12345L);

    // finish stops the thread, clears the navigation reference and unregisters the WiFi receiver.
    ObtebexSDK.finish();
    assertFalse(navigation.isAlive());
    assertNull(ObtebexSDK.getNavigation());
    assertFalse(shadowOf(app).hasReceiverForIntent(scanResults));

    assertTrue(start("http://127.0.0.1:1").isAlive());
    assertEquals("/custom", ObtebexSDK.getParameter(app, "post_beacons_url", ""));
    assertEquals(3, ObtebexSDK.getParameter(app, "debug_level", 0));
    assertTrue(ObtebexSDK.getParameter(app, "notifications_enabled", false));
    assertEquals(12345L, ObtebexSDK.getTimeStamp("test.stamp"));
    // A time stamp that was never set reads as 0.
    assertEquals(0L, ObtebexSDK.getTimeStamp("never set"));
    assertEquals(USER_HASH, ObtebexSDK.getUserHash());
    // Setting a string parameter to null removes it, so the given default comes back.
    ObtebexSDK.setParameter(app, "post_beacons_url", (String)null);
    assertEquals("/default", ObtebexSDK.getParameter(app, "post_beacons_url", "/default"));
  }

  @Test
  public void timeStringsRoundTripInUtc() throws Exception
  {
    // The format is year-month-day hours:minutes:seconds.milliseconds in UTC, and parsing restores
    // the exact millisecond value.
    assertEquals("2009-02-13 23:31:30.123", ObtebexSDK.timeToString(1234567890123L));
    assertEquals(1234567890123L, ObtebexSDK.timeFromString(ObtebexSDK.timeToString(1234567890123L)));
  }

  @Test
  public void serviceParameterSchedulesAndCancelsTheJob() throws Exception
  {
    final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    ObtebexSDK.setParameter(app, "obtebex_service_enabled", true);
    // The wakeup interval is in seconds: 1200 becomes a periodic job of 1,200,000 ms.
    ObtebexSDK.setParameter(app, "obtebex_service_wakeup_interval", 1200);
    start("");
    waitFor("the job", 5000, () -> scheduler.getPendingJob(ObtebexJobService.JOB_ID) != null);
    JobInfo job = scheduler.getPendingJob(ObtebexJobService.JOB_ID);
    assertEquals(1200000L, job.getIntervalMillis());
    assertEquals(ObtebexJobService.class.getName(), job.getService().getClassName());

    // Turning the parameter off cancels the pending job.
    ObtebexSDK.setParameter(app, "obtebex_service_enabled", false);
    waitFor("the job to be cancelled", 5000, () -> scheduler.getPendingJob(ObtebexJobService.JOB_ID) == null);
  }

  @Test
  public void jobStartsTheSdkFromTheStoredSettings()
  {
    start("http://127.0.0.1:7");
    // After finish only the stored settings remain, and onStartJob must rebuild the SDK from them
    // with the same url and user hash.
    ObtebexSDK.finish();

    ObtebexJobService service = Robolectric.buildService(ObtebexJobService.class).create().get();
    assertTrue(service.onStartJob(null));
    assertNotNull(ObtebexSDK.getNavigation());
    assertEquals("http://127.0.0.1:7", ObtebexSDK.getServerUrl());
    assertEquals(USER_HASH, ObtebexSDK.getUserHash());
  }

  @Test
  public void logLinesAndNavigationMessagesLandInTheirFiles() throws Exception
  {
    final File log = new File(app.getFilesDir(), "sdk.log");
    final File messages = new File(app.getFilesDir(), "messages.log");
    ObtebexSDK.setParameter(app, "debug_level", 2);
    // Logger is static: its level and file are set here, and the file is reset in the finally
    // block.
    Logger.setLogLevel(2);
    Logger.setLogFile(log.getPath());
    try
    {
      NavigationThread navigation = start("");
      installLocation(SAMPLE, "#1");
      navigation.setLogFile(messages.getPath());
      assertTrue(navigation.loadLocation(1));
      navigation.setMode(NavigationThread.MODE_NORMAL);
      // The navigation thread writes its request messages to the file set with setLogFile.
      waitFor("a navigation message", 5000, () -> messages.exists() &&
              new String(Files.readAllBytes(messages.toPath())).contains("<message request=\"navigate\""));
      String text = new String(Files.readAllBytes(log.toPath()));
      assertTrue(text, text.contains("OBTEBEX_SDK.Navigation]: Loaded location: #1: Sample Office (ver. 1)"));
    }
    finally
    {
      Logger.setLogFile(null);
    }
  }

  @Test
  public void persistentStorageKeepsTheNewestMessagesWithinItsLimit() throws Exception
  {
    PersistentStorage storage = new PersistentStorage(app, "test", 3);
    // With a limit of 3, adding a fourth message drops the oldest one, m1.
    for (String message : new String[] {"m1", "m2", "m3", "m4"})
    {
      storage.addMessage(message);
      Thread.sleep(2);
    }
    long now = ObtebexSDK.currentTimeMillis();
    assertEquals(Arrays.asList("m2", "m3", "m4"), storage.getMessages(0, now));
    // sync writes the messages out, so a new storage with the same name reads them back.
    storage.sync();

    PersistentStorage reopened = new PersistentStorage(app, "test", 3);
    List<String> kept = reopened.getMessages(0, now);
    assertEquals(Arrays.asList("m2", "m3", "m4"), kept);
    // A window ending 1000 ms after the epoch holds none of the messages.
    assertEquals(0, reopened.getMessages(0, 1000).size());
    // Removing the whole time range empties the storage.
    reopened.removeMessages(0, now);
    assertEquals(0, reopened.size());
  }
}

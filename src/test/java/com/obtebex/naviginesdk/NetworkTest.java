/*
 * Runs NetworkUtils loaders and SDK network features against a map server process. The server is
 * started once for the class on a free local port and serves a temporary copy of the sample as
 * location 1. Each loader is polled through finalState, which returns 100 on success or a negative
 * code on failure. The tests cover downloads, uploads, plain and multipart requests, stopping a
 * loader, app config and notifications, the location-updated broadcast, and posting of stored
 * signals. Server-side effects are checked by searching the server's redirected output log.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the server stand-in, started as the README says, on a copy of its locations. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends SdkTestBase
{
  /**
   * The server process, its base url, its location directory and the file it logs to. All tests
   * share them, and the process is destroyed after the class.
   */
  private static Process server;
  private static String url;
  private static Path locations;
  private static File output;

  @BeforeClass
  public static void startServer() throws Exception
  {
    int port;
    // Binding port 0 lets the OS pick a free port, which is read and then released for the server
    // process to use.
    try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    locations = Files.createTempDirectory("locations");
    Files.createDirectories(locations.resolve("1"));
    try (Stream<Path> files = Files.list(SAMPLE.toPath()))
    {
      // The sample's files are copied into directory 1, so the server offers them as location id 1
      // and tests can edit them.
      for (Path file : (Iterable<Path>)files::iterator)
        Files.copy(file, locations.resolve("1").resolve(file.getFileName()));
    }
    output = File.createTempFile("server", ".log");
    // Launches the server source file directly with the current JDK's java binary, passing the
    // port and the location directory; stdout and stderr both go to the log file.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MapServer.java",
                                String.valueOf(port), locations.toString())
               .redirectErrorStream(true).redirectOutput(output).start();
    url = "http://127.0.0.1:" + port;
    long end = System.currentTimeMillis() + 30000;
    // Retries a connection every 100 ms until the server accepts one, failing the setup after 30
    // s.
    while (true)
    {
      try (Socket socket = new Socket("127.0.0.1", port)) { break; }
      catch (Exception e) { assertTrue("server did not start", System.currentTimeMillis() < end); Thread.sleep(100); }
    }
  }

  @AfterClass
  public static void stopServer()
  {
    server.destroy();
  }

  private static String serverOutput() throws Exception
  {
    return new String(Files.readAllBytes(output.toPath()));
  }

  /** Waits for the loader's end, checking that its progress only climbs, and keeps its result. */
  private static int finalState(int loader) throws Exception
  {
    int progress = 0;
    long end = System.currentTimeMillis() + 20000;
    int state;
    // Loader states 0 to 99 are progress, 100 is success, and negative values end the loader with
    // an error, so the loop exits on either. For example, states 10, 40, -404 return -404, while
    // 40 followed by 30 fails the check that progress only climbs.
    while ((state = NetworkUtils.getLoaderState(loader)) >= 0 && state < 100)
    {
      assertTrue(state >= progress);
      progress = state;
      assertTrue("loader timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    return state;
  }

  @Test
  public void downloadsLocationsByIdAndByName() throws Exception
  {
    NavigationThread navigation = start(url);
    // A download by id is stored under the "#1" file name. After the download by name,
    // loadLocation with that name succeeds.
    assertEquals(100, finalState(NetworkUtils.startLocationDownload(1)));
    assertTrue(new File(ObtebexSDK.getLocationFile("#1")).exists());
    assertEquals(100, finalState(NetworkUtils.startLocationDownload("Sample Office")));
    assertTrue(navigation.loadLocation("Sample Office"));
    assertEquals(2, navigation.getLocation().getSubLocations().size());

    assertEquals(NetworkUtils.ERROR_UNKNOWN_LOCATION, finalState(NetworkUtils.startLocationDownload("Nowhere")));
    // With a user hash the server rejects, the same download ends in -403.
    ObtebexSDK.setParameter(app, "user_hash", "wrong-hash");
    assertEquals(-403, finalState(NetworkUtils.startLocationDownload(1)));
  }

  @Test
  public void uploadsPendingChangesAndGetsTheRaisedVersion() throws Exception
  {
    start(url);
    assertEquals(100, finalState(NetworkUtils.startLocationDownload(1)));
    int version = ObtebexSDK.getLocationVersion("#1");
    // Pending changes are zipped into the location's update file. A successful upload deletes that
    // file, raises the local version by one, and brings back an archive whose measure.xml holds
    // the uploaded point P2.
    File update = new File(ObtebexSDK.getUpdateFile("#1"));
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(update)))
    {
      zip.putNextEntry(new ZipEntry("measure.xml"));
      zip.write("<Location><Sublocation id=\"1\"><point id=\"2\" name=\"P2\"/></Sublocation></Location>".getBytes());
    }
    assertEquals(100, finalState(NetworkUtils.startLocationUpload(1)));
    assertFalse(update.exists());
    assertEquals(version + 1, ObtebexSDK.getLocationVersion("#1"));
    String measure = new String(NativeUtils.jniZipReadFile(ObtebexSDK.getLocationFile("#1"), "measure.xml"));
    assertTrue(measure.contains("P2"));
  }

  @Test
  public void requestsDeliverToAFileOrTheResponseAndStopEndsThem() throws Exception
  {
    start(url);
    File actions = new File(app.getFilesDir(), "actions.xml");
    // Given a file path, the response body is written to that file and getLoaderResponse stays
    // null.
    int loader = NetworkUtils.startGetRequest(url + "/actions?locationId=1&format=xml&userHash=" + USER_HASH, actions.getPath());
    assertEquals(100, finalState(loader));
    assertNull(NetworkUtils.getLoaderResponse(loader));
    assertTrue(new String(Files.readAllBytes(actions.toPath())).contains("<title>Welcome</title>"));

    // Without a file path, the body is kept as the loader response.
    loader = NetworkUtils.startPostRequest(url + "/v0/apps/config", "text/plain", "hello".getBytes(), null);
    assertEquals(100, finalState(loader));
    assertTrue(new String(NetworkUtils.getLoaderResponse(loader)).contains("\"notifications_timeout\": 5"));

    TreeMap<String, String> fields = new TreeMap<String, String>();
    fields.put("xml", "<H test=\"multipart\"/>");
    // Multipart fields appear in the server log as name=value lines.
    assertEquals(100, finalState(NetworkUtils.startPostMultipartRequest(url + "/xmlParserInsert", fields, null)));
    assertTrue(serverOutput().contains("xml=<H test=\"multipart\"/>"));

    // Non-success HTTP statuses come back negated: 404 becomes -404.
    assertEquals(-404, finalState(NetworkUtils.startGetRequest(url + "/missing?userHash=" + USER_HASH, null)));
    // A throwaway JDK HTTP server replies 204 with no body; the loader reports this as -204 rather
    // than 100.
    HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    noContent.createContext("/", exchange -> { exchange.sendResponseHeaders(204, -1); exchange.close(); });
    noContent.start();
    try
    {
      assertEquals(-204, finalState(NetworkUtils.startGetRequest("http://127.0.0.1:" + noContent.getAddress().getPort() + "/", null)));
    }
    finally
    {
      noContent.stop(0);
    }

    loader = NetworkUtils.startGetRequest(url + "/locations?format=json&userHash=" + USER_HASH, null);
    // Stopping right after starting sets the state to -1 and leaves no response.
    NetworkUtils.stopLoader(loader);
    assertEquals(-1, NetworkUtils.getLoaderState(loader));
    assertNull(NetworkUtils.getLoaderResponse(loader));
  }

  @Test
  public void appConfigAndActionsRaiseNotificationsWhileNavigating() throws Exception
  {
    final List<ObtebexNotification> notifications = Collections.synchronizedList(new ArrayList<ObtebexNotification>());
    // The notification listener is static, so the finally block clears it for later tests.
    NavigationHelper.setNotificationListener(new ObtebexNotification.Listener() {
      @Override public void onNotificationReceived(Context context, ObtebexNotification notification) { notifications.add(notification); }
    });
    try
    {
      NavigationThread navigation = start(url);
      installLocation(SAMPLE, "#1");
      assertTrue(navigation.loadLocation(1));
      navigation.setMode(NavigationThread.MODE_NORMAL);
      hearBeaconsAt(navigation, 1, 6, 5);
      // The app config fetched from the server sets notifications_timeout to 5 and enables
      // notifications.
      waitFor("the app config", 10000, () -> ObtebexSDK.getParameter(app, "notifications_timeout", 0) == 5);
      assertTrue(ObtebexSDK.getParameter(app, "notifications_enabled", false));
      waitFor("a notification", 20000, () -> !notifications.isEmpty());
      assertTrue(new File(ObtebexSDK.getActionsFile("#1")).exists());
      // The first notification comes from the server's actions for location 1, which are fetched
      // into the actions file.
      assertEquals(7, notifications.get(0).id);
      assertEquals("Welcome", notifications.get(0).title);
    }
    finally
    {
      NavigationHelper.setNotificationListener(null);
    }
  }

  @Test
  public void newerServerVersionSendsTheLocationUpdatedBroadcast() throws Exception
  {
    // Raises the version in the server's copy by one, so the server reports a newer version than
    // the installed sample's version 1.
    Path version = locations.resolve("1").resolve("version.txt");
    int serverVersion = Integer.parseInt(new String(Files.readAllBytes(version))) + 1;
    Files.write(version, String.valueOf(serverVersion).getBytes());
    final List<Intent> intents = new ArrayList<Intent>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { intents.add(intent); }
    }, new IntentFilter("com.obtebex.naviginesdk.LOCATION_UPDATED"));

    NavigationThread navigation = start(url);
    installLocation(SAMPLE, "#1");
    assertTrue(navigation.loadLocation(1));
    waitFor("the broadcast", 15000, () -> !intents.isEmpty());
    // The extras name the location file and carry both the new and the old version.
    assertEquals("#1", intents.get(0).getStringExtra("location"));
    assertEquals(serverVersion, intents.get(0).getIntExtra("location_new_version", 0));
    assertEquals(1, intents.get(0).getIntExtra("location_old_version", 0));
  }

  @Test
  public void signalsHeatmapsAndZoneEventsArePostedAndRemovedFromStorage() throws Exception
  {
    // Short posting intervals make signals and zone events get posted within the waits below.
    ObtebexSDK.setParameter(app, "post_beacons_timeout", 1);
    ObtebexSDK.setParameter(app, "post_zones_timeout", 1);
    android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.8501);
    fix.setLongitude(2.3503);
    fix.setAltitude(35);
    fix.setAccuracy(12);
    fix.setTime(System.currentTimeMillis());
    // A last known GPS fix whose values must appear in posted beacon records, with 8 decimals for
    // the coordinates and 2 for altitude and accuracy.
    shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    final NavigationThread navigation = start(url);
    installLocation(SAMPLE, "#1");
    assertTrue(navigation.loadLocation(1));
    navigation.setZoneListenerByUrl(url + "/zone-listener", USER_HASH, "user-7");
    navigation.setMode(NavigationThread.MODE_NORMAL);
    hearBeaconsAt(navigation, 1, 8, 7);

    waitFor("posted signals", 20000, () -> serverOutput().contains("<bluetooth UUID=\"F7826DA6-4FA2-4E98-8024-BC5B71E0893E\" major=\"1\" minor=\"1\""));
    // (?s) lets .* cross newlines in the log, while [^\n]* keeps the fix attributes on the same
    // line as the bluetooth element.
    waitFor("the fix in a posted signal", 20000, () -> serverOutput().matches("(?s).*<bluetooth [^\n]*latitude=\"48\\.85010000\" longitude=\"2\\.35030000\" altitude=\"35\\.00\" accuracy=\"12\\.00\" deviceTime=.*"));
    waitFor("a posted heat-map message", 20000, () -> serverOutput().contains("POST /xmlParserInsert\n  appName=") &&
                                                     serverOutput().contains("<H a="));
    waitFor("a posted zone event", 20000, () -> serverOutput().contains("zone=\"1\" action=\"0\""));
    // The zone listener set by url posts the Lobby entry together with the user id passed to
    // setZoneListenerByUrl.
    waitFor("the zone listener's upload", 20000, () -> serverOutput().contains("POST /zone-listener\n  type=enterZone\n  data=Lobby\n  appUserId=user-7"));
    // Once posted, messages are removed from both storages.
    waitFor("the storages to empty", 10000, () -> navigation.getHeatmapsStorage().size() == 0 &&
                                                  navigation.getZonesStorage().size() == 0);

    // Switched off, zone posting leaves stored events where they are
    ObtebexSDK.setParameter(app, "post_zones_enabled", false);
    // This message is added after posting is switched off; three seconds later it is neither in
    // the log nor removed from storage.
    navigation.getZonesStorage().addMessage("<H zone=\"99\"/>");
    Thread.sleep(3000);
    assertFalse(serverOutput().contains("zone=\"99\""));
    assertEquals(1, navigation.getZonesStorage().size());
  }
}

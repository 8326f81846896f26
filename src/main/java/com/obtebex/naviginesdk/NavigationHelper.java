/*
 * Runs the SDK's periodic network work on the navigation thread: it fetches app configuration,
 * per-location actions and location data, and posts beacon and WiFi signals, heat-map messages and
 * zone events. Each network task keeps one loader id in a static field, where 0 means idle. When
 * idle, a task starts a request if its enable flag, stored time stamps and inputs allow it. When
 * busy, it polls the loader; on finish, failure or timeout it stops the loader, usually stores the
 * next allowed time, and resets the id. update() drives one step of every task, and onStop aborts
 * whatever is running. Parsed actions feed onBeaconDetected, which picks the best matching action
 * and hands a notification to the registered listener.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * All state is static. Every method that starts or polls a loader first checks that it runs on the
 * navigation thread, and otherwise logs and returns.
 */
public class NavigationHelper
{
    public static final String TAG = "OBTEBEX_SDK.NavigationHelper";
    
    /**
     * Receives notifications built in onBeaconDetected; while null, a chosen action is still
     * stamped as fired but nobody is told.
     */
    private static ObtebexNotification.Listener mNotificationListener = null;
    
    /**
     * Loader ids, one per task: 0 means no request is running, and a positive value is an id from
     * NetworkUtils that the owning method polls on later calls.
     */
    private static int mActionsLoader = 0;
    private static int mConfigLoader = 0;
    private static int mLocationLoader = 0;
    private static int mBeaconsLoader = 0;
    private static int mMessagesLoader = 0;
    private static int mZonesLoader =0;

    /**
     * Version of the location before its download started, compared with the version afterwards to
     * decide whether to broadcast LOCATION_UPDATED.
     */
    private static int mLocationLoaderVer = 0;
    /**
     * Name of the location being downloaded, kept so the poll branch uses the same name even if
     * the location parameter changes meanwhile.
     */
    private static String mLocationLoaderLoc = null;
    /**
     * Upper time bound of the messages read for the running post; on success the same range is
     * removed from storage.
     */
    private static long mMessagesTime = 0;
    /**
     * Same bound for the running zone-event post.
     */
    private static long mZonesTime = 0;
    
    
    /**
     * Actions parsed for the current location; null means not loaded yet, and onBeaconDetected
     * does nothing while it is null.
     */
    private static List<Action> mActions = null;

    // Load application configuration from server
    private static void updateConfig()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        // Loader fields are plain statics with no locking, so every loader step is kept on the
        // navigation thread.
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateConfig: invalid caller thread!");
            return;
        }

        // The loader timeout parameter is read, but a fixed 30 s timeout is applied
        ObtebexSDK.getParameter(context, "config_loader_timeout", 30);
        // Parameters are in seconds and converted to milliseconds: the defaults give 3,600,000 ms
        // between successful updates and 300,000 ms before a retry.
        final long   updatePeriod   = ObtebexSDK.getParameter(context, "config_update_timeout", 3600) * 1000;
        final long   retryPeriod    = ObtebexSDK.getParameter(context, "config_retry_timeout", 300) * 1000;
        // The stored value is the earliest time the next config request may start; success moves
        // it one update period ahead, and failure or timeout one retry period ahead.
        final long   timeStamp      = ObtebexSDK.getTimeStamp("NavigationHelper.UPDATE_CONFIG");
        final long   sysTime        = ObtebexSDK.currentTimeMillis();
        
        // A zero id means idle, and a request starts only once sysTime passes the stored time,
        // e.g. a success at 10,000 ms lets the next request start after 3,610,000 ms with
        // defaults.
        if (mConfigLoader == 0)
        {
            // Loader does not exist!
            if (updatePeriod <= 0 || sysTime <= timeStamp)
            {
                // Do NOT need update now
                return;
            }
            
            final String serverURL = ObtebexSDK.getServerUrl();
            final String userHash = ObtebexSDK.getUserHash();
            
            // Both values go into the request, so without either one nothing is sent; the time
            // stamp stays unchanged and the check repeats on the next update.
            if (serverURL == null || serverURL.length() == 0 || userHash == null || userHash.length() == 0)
            {
                // Do not have server url or user hash!
                return;
            }
            
            final String androidID = ObtebexSDK.getAndroidID();
            final String appApiKey = ObtebexSDK.getUserHash();
            final String appId = ObtebexSDK.getPackageName();
            final String appVersion = ObtebexSDK.getVersionName();
            final String appBuildDate = "2020-03-06";
            final String appBuildVersion = "b02e3ff";
            final String deviceId = ObtebexSDK.getDeviceId();
            final String deviceHash = ObtebexSDK.getDeviceHash();
            final String deviceModel = ObtebexSDK.getDeviceModel().replace(" ", "%20"); // replace spaces in model name
            // Build.SERIAL may be null, so a fixed placeholder is sent instead.
            final String serialNumber = ((android.os.Build.SERIAL == null) ? "UNKNOWN" : android.os.Build.SERIAL);
            final String osVersion = "Android-" + android.os.Build.VERSION.SDK_INT;
            final String permissions = navigation.getPermissions();

            // The body is XML elements, one per line, with no enclosing root; all device times are
            // sent in seconds, and the location element is added only when a last known location
            // exists.
            StringBuilder xml = new StringBuilder();
            
            // Fill <device> XML entry
            xml.append(String.format(Locale.ENGLISH,
                "<device androidID=\"%s\" apiKey=\"%s\" appId=\"%s\" appVersion=\"%s\" buildDate=\"%s\" buildVersion=\"%s\" " +
                "deviceId=\"%s\" deviceHash=\"%s\" deviceModel=\"%s\" deviceTime=\"%d\" osVersion=\"%s\" perm=\"%s\" serialNumber=\"%s\" userHash=\"%s\" wifiAddress=\"%s\"/>\n",
                 androidID, appApiKey, appId, appVersion, appBuildDate, appBuildVersion, deviceId, deviceHash, deviceModel, sysTime / 1000,
                osVersion, permissions, serialNumber, userHash, ObtebexSDK.getWifiAddress()));
            
            // Fill <location> XML entry
            android.location.Location location = ObtebexSDK.getLastKnownLocation();
            if (location != null)
            {
                xml.append(String.format(Locale.ENGLISH,
                    "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
                    location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(),
                    location.getTime() / 1000));
            }
            
            // Send POST request to server
            String url = String.format("%s/v0/apps/config", serverURL);
            // The XML goes as one multipart field named data; the returned id is then polled by
            // the branch below on later calls.
            TreeMap<String,String> data = new TreeMap<>();
            data.put("data", xml.toString());
            mConfigLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
            Logger.d(TAG, 2, "Loading config: STARTED");
        }
        else if (mConfigLoader > 0)
        {
            // States 0 to 99 mean running, 100 means finished, and any other value is an error
            // code that is logged as is.
            final int state = NetworkUtils.getLoaderState(mConfigLoader);
            final int time  = NetworkUtils.getLoaderTime(mConfigLoader);
            Logger.d(TAG, 3, "Loading config: state=" + state);

            // A running loader that has not timed out is left alone, so its id stays set and is
            // polled again on the next update.
            if (state >= 0 && state <= 99)
            {
                // Loading in progress
                if (time > NavigationThread.LOADER_TIMEOUT)
                {
                    // Timeout
                    Logger.d(TAG, 2, "Loading config: TIMEOUT");
                    ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", sysTime + retryPeriod);
                    NetworkUtils.stopLoader(mConfigLoader);
                    mConfigLoader = 0;
                }
            }
            else if (state == 100)
            {
                // Loading finished
                Logger.d(TAG, 2, String.format(Locale.ENGLISH, "Loading config: FINISHED"));
                // A null response skips parsing but still counts as success, so the next attempt
                // waits a full update period.
                byte[] response = NetworkUtils.getLoaderResponse(mConfigLoader);
                if (response != null) Parser.parseAppConfig(response);
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", sysTime + updatePeriod);
                // Every end branch stops the loader before clearing the id, and only a zero id
                // lets a new request start.
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
            else
            {
                // Loading failed
                Logger.d(TAG, 2, "Loading config: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.UPDATE_CONFIG", sysTime + retryPeriod);
                NetworkUtils.stopLoader(mConfigLoader);
                mConfigLoader = 0;
            }
        }
    }

    // Download actions.xml for current location
    private static void updateActions()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateActions: invalid caller thread!");
            return;
        }
        
        // Loads from the file already on disk when nothing is in memory, e.g. at start or after
        // onLocationChanged cleared the list.
        if (mActions == null)
            loadActions();
        
        final long sysTime = ObtebexSDK.currentTimeMillis();
        // The loader timeout parameter is read, but a fixed 30 s timeout is applied
        ObtebexSDK.getParameter(context, "actions_loader_timeout", 30);
        final long   updatePeriod  = ObtebexSDK.getParameter(context, "actions_update_timeout", 3600) * 1000;
        final long   retryPeriod   = ObtebexSDK.getParameter(context, "actions_retry_timeout", 300) * 1000;
        // Disabling updates or setting a non-positive period stops new downloads but still lets a
        // running loader be polled to its end.
        final boolean updatesEnabled = ObtebexSDK.getParameter(context, "actions_updates_enabled", true);
        
        if (mActionsLoader == 0)
        {
            // Loader does not exist!
            if (!updatesEnabled || updatePeriod <= 0)
            {
                // Do NOT need any updates now
                return;
            }
            
            final String serverURL = ObtebexSDK.getServerUrl();
            final String userHash = ObtebexSDK.getUserHash();
            if (serverURL == null || serverURL.length() == 0 || userHash == null || userHash.length() == 0)
            {
                // Do not have server url or user hash!
                return;
            }
            
            // The location parameter names the current location; without it there is neither an
            // actions file nor a server id.
            String locationName = ObtebexSDK.getParameter(context, "location", null);
            if (locationName == null) return;
            
            int locationID = 0;
            // A name like "#42" is used as id 42 directly, and any other name is resolved through
            // the navigation thread's lookup. A digit string too long for int fails to parse and
            // becomes 0, which stops here just like an unknown name.
            if (locationName.matches("#[0-9]+"))
            {
                try { locationID = Integer.parseInt(locationName.substring(1)); }
                catch (Throwable e) { locationID = 0; }
            }
            else
            {
                Location location = navigation.lookupLocation(locationName);
                if (location != null)
                    locationID = location.id;
            }
            if (locationID <= 0) return;
            
            // The actions time stamp is keyed by the local file path, so each location keeps its
            // own schedule.
            String localFile = ObtebexSDK.getActionsFile(locationName);
            String url = String.format(Locale.ENGLISH, "%s/actions?locationId=%d&format=xml&userHash=%s", serverURL, locationID, userHash);
            long timeStamp = ObtebexSDK.getTimeStamp(localFile);
            
            // Counts only signals from the last 300 seconds whose key starts with BEACON; a
            // download starts only when at least one such signal exists and the file's stored time
            // has passed.
            int beaconSignals = 0;
            Map<String, String> signals = navigation.getRecentSignals(300);
            for (Map.Entry<String, String> entry : signals.entrySet())
            {
                String[] key = entry.getKey().split(":");
                if (key.length > 0 && key[0].equals("BEACON"))
                    beaconSignals++;
            }
            
            // Send GET request to server
            if (sysTime > timeStamp && beaconSignals > 0)
            {
                Logger.d(TAG, 2, "Loading actions: STARTED");
                mActionsLoader = NetworkUtils.startGetRequest(url, localFile);
            }
        }
        else if (mActionsLoader > 0)
        {
            final int    state   = NetworkUtils.getLoaderState(mActionsLoader);
            final int    time    = NetworkUtils.getLoaderTime(mActionsLoader);
            // The end branches write the time stamp under the file name the loader reports, not
            // under localFile.
            final String fileURL = NetworkUtils.getLoaderFile(mActionsLoader);
            Logger.d(TAG, 3, "Loading actions: state=" + state);

            if (state >= 0 && state <= 99)
            {
                // Loading in progress
                if (time > NavigationThread.LOADER_TIMEOUT)
                {
                    // Timeout
                    Logger.d(TAG, 2, "Loading actions: TIMEOUT");
                    ObtebexSDK.setTimeStamp(fileURL, sysTime + retryPeriod);
                    NetworkUtils.stopLoader(mActionsLoader);
                    mActionsLoader = 0;
                }
            }
            else if (state == 100)
            {
                // Loading finished
                Logger.d(TAG, 2, "Loading actions: FINISHED");
                // On success the next download is scheduled a full update period ahead, and
                // loadActions then re-reads the downloaded file and replaces the list in mActions.
                ObtebexSDK.setTimeStamp(fileURL, sysTime + updatePeriod);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
                
                // Now load actions from the downloaded file
                loadActions();
            }
            else
            {
                // Loading failed
                Logger.d(TAG, 2, "Loading actions: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(fileURL, sysTime + retryPeriod);
                NetworkUtils.stopLoader(mActionsLoader);
                mActionsLoader = 0;
            }
        }
    }

    // Load actions from actions.xml file
    private static void loadActions()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "loadActions: invalid caller thread!");
            return;
        }
        
        // Reads the same location parameter as the download, so it parses the file that
        // updateActions writes for that location.
        String locationName = ObtebexSDK.getParameter(context, "location", null);
        if (locationName == null) return;
        
        String localFile = ObtebexSDK.getActionsFile(locationName);
        // With no file yet, a time stamp is recorded under the file's key and mActions keeps its
        // value, so updateActions tries again on its next call while the list is null.
        if (!new File(localFile).exists())
        {
            ObtebexSDK.setTimeStamp(localFile);
            return;
        }
        
        Logger.d(TAG, 2, "Parsing actions.xml for location " + locationName);
        // The list is filled before it is assigned, so mActions only ever points at a list that
        // has been fully parsed.
        ArrayList<Action> actions = new ArrayList<>();
        Parser.parseActionsXml(localFile, actions);
        mActions = actions;
    }

    // Download compiled location from server
    private static void updateLocation()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateLocation: invalid caller thread!");
            return;
        }
        
        final long sysTime = ObtebexSDK.currentTimeMillis();
        // Unlike the other tasks, the running-loader timeout here comes from a parameter: the
        // default 90 becomes 90,000 and is compared with the loader time.
        final long   loaderTimeout = ObtebexSDK.getParameter(context, "location_loader_timeout", 90) * 1000;
        final long   updatePeriod  = ObtebexSDK.getParameter(context, "location_update_timeout", 3600) * 1000;
        final long   retryPeriod   = ObtebexSDK.getParameter(context, "location_retry_timeout", 300) * 1000;
        final boolean updatesEnabled = ObtebexSDK.getParameter(context, "location_updates_enabled", true);
        
        if (mLocationLoader == 0)
        {
            // Loader does not exist!
            if (!updatesEnabled || updatePeriod <= 0)
            {
                // Do NOT need any updates now
                return;
            }

            final String serverURL = ObtebexSDK.getServerUrl();
            final String userHash = ObtebexSDK.getUserHash();
            if (serverURL == null || serverURL.length() == 0 || userHash == null || userHash.length() == 0)
            {
                // Do not have server url or user hash!
                return;
            }
            
            String locationName = ObtebexSDK.getParameter(context, "location", null);
            if (locationName == null) return;
            
            String localFile = ObtebexSDK.getLocationFile(locationName);
            long timeStamp = ObtebexSDK.getTimeStamp(localFile);
            
            // A stored time in the future means a recent attempt, e.g. after a failure at time t
            // the next download waits until t + 300,000 ms with defaults.
            if (sysTime < timeStamp) return;
            
            // Sending request to server
            Logger.d(TAG, 2, "Loading location " + locationName + ": STARTED");
            // The name and old version are saved before the download, so the poll branch can
            // compare versions and stamp the right file.
            mLocationLoaderLoc = locationName;
            mLocationLoaderVer = ObtebexSDK.getLocationVersion(locationName);
            mLocationLoader = NetworkUtils.startLocationDownload(locationName);
        }
        else if (mLocationLoader > 0)
        {
            final int state = NetworkUtils.getLoaderState(mLocationLoader);
            final int time  = NetworkUtils.getLoaderTime(mLocationLoader);
            final String locationName = mLocationLoaderLoc;
            Logger.d(TAG, 2, "Loading location " + locationName + ": state=" + state + ", time=" + time);

            if (state >= 0 && state <= 99)
            {
                // Loading in progress
                if (time > loaderTimeout)
                {
                    // Timeout
                    Logger.d(TAG, 2, "Loading location " + locationName + ": TIMEOUT");
                    ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(locationName), sysTime + retryPeriod);
                    NetworkUtils.stopLoader(mLocationLoader);
                    mLocationLoaderLoc = null;
                    mLocationLoaderVer = 0;
                    mLocationLoader = 0;
                }
            }
            else if (state == 100)
            {
                // Loading finished
                Logger.d(TAG, 2, "Loading location " + locationName + ": FINISHED");
                // The stamp uses the saved name, not the current location parameter.
                ObtebexSDK.setTimeStamp(ObtebexSDK.getLocationFile(locationName), sysTime + updatePeriod);
                NetworkUtils.stopLoader(mLocationLoader);
                
                // Now send broadcast to all connected contexts
                int newLocationVer = ObtebexSDK.getLocationVersion(locationName);
                // A broadcast goes out only when the version read after the download is greater
                // than the one saved at start, e.g. 7 to 8; an equal version sends nothing.
                if (newLocationVer > mLocationLoaderVer)
                {
                    Logger.d(TAG, 2, "Location " + locationName + ": version " + newLocationVer + " is now available!");
                    Intent intent = new Intent("com.obtebex.naviginesdk.LOCATION_UPDATED");
                    intent.putExtra("location", locationName);
                    intent.putExtra("location_new_version", newLocationVer);
                    intent.putExtra("location_old_version", mLocationLoaderVer);
                    context.sendBroadcast(intent);
                }
                // All three fields are reset together in every end branch and in onStop, so a
                // non-zero id always comes with a saved name and version.
                mLocationLoaderLoc = null;
                mLocationLoaderVer = 0;
                mLocationLoader = 0;
            }
            else
            {
                // Loading failed
                final String locationFile = ObtebexSDK.getLocationFile(mLocationLoaderLoc);
                Logger.d(TAG, 2, "Loading location " + locationName + ": FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp(locationFile, sysTime + retryPeriod);
                NetworkUtils.stopLoader(mLocationLoader);
                mLocationLoaderLoc = null;
                mLocationLoaderVer = 0;
                mLocationLoader = 0;
            }
        }
    }
    
    // Post recent beacon and wifi signals to server
    private static void postBeacons()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postBeacons: invalid caller thread!");
            return;
        }
        
        final boolean postEnabled   = ObtebexSDK.getParameter(context, "post_beacons_enabled", true);
        final long postTimeout = ObtebexSDK.getParameter(context, "post_beacons_timeout", 300) * 1000;
        final long retryPeriod = ObtebexSDK.getParameter(context, "post_beacons_retry_timeout", 300) * 1000;
        // POST_BEACONS holds the earliest next post time; POST_BEACONS_SUCCESS holds when the last
        // post succeeded and sets how far back signals are gathered.
        final long timeStamp       = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS");
        final long successTimeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS");
        final long sysTime = ObtebexSDK.currentTimeMillis();
        
        if (mBeaconsLoader == 0)
        {
            // Loader does not exist!
            if (!postEnabled || postTimeout <= 0 || sysTime < timeStamp)
            {
                // Do NOT need to post signals now
                return;
            }
            
            String url = ObtebexSDK.getParameter(context, "post_beacons_url", "/v0/locations/byBeacon");
            // A URL that begins with / is relative and gets the server URL prefixed; a full URL is
            // used as given.
            if (url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;
            
            // The signal window reaches back to the last success, e.g. a success 600,000 ms ago
            // gives a 600-second window, so signals from a failed post are sent again with the
            // next one.
            int interval = (int)((sysTime - successTimeStamp) / 1000);
            Map<String, String> signals = navigation.getRecentSignals(interval);
            String xml = toByBeaconFormat(signals);

            TreeMap<String,String> data = new TreeMap<>();
            data.put("data", xml);
            mBeaconsLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
        }
        else
        {
            // Loader already exists!
            final int state = NetworkUtils.getLoaderState(mBeaconsLoader);
            final int time  = NetworkUtils.getLoaderTime(mBeaconsLoader);
            
            if (state >= 0 && state <= 99)
            {
                // Loading in progress
                if (time < NavigationThread.LOADER_TIMEOUT) return;
                
                // Timeout
                Logger.d(TAG, 2, "Loading beacons: TIMEOUT");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", sysTime + retryPeriod);
            }
            else if (state == 100)
            {
                // Loading finished
                Logger.d(TAG, 2, "Loading beacons: FINISHED");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS_SUCCESS", sysTime);
                // Success waits the post period (300,000 ms by default) before the next post;
                // failure and timeout wait the retry period instead.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", sysTime + postTimeout);
            }
            else
            {
                // Loading failed
                Logger.d(TAG, 2, "Loading beacons: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", sysTime + retryPeriod);
            }
            
            NetworkUtils.stopLoader(mBeaconsLoader);
            mBeaconsLoader = 0;
        }
    }
    
    /**
     * Builds the XML body for a signal post from the device line, an optional last-location line
     * and one line per well-formed signal. Entries whose key or value lacks the expected number of
     * colon-separated parts are skipped silently.
     */
    private static String toByBeaconFormat(Map<String, String> signals)
    {
        final long sysTime = ObtebexSDK.currentTimeMillis();
        final String deviceId = ObtebexSDK.getDeviceId();
        final String userHash = ObtebexSDK.getUserHash();
        final String ssid = ObtebexSDK.getWifiNetworkSSID();
        // The network attribute joins the current BSSID and the hex-encoded SSID with a colon, or
        // is empty when no SSID is known.
        final String network = (ssid != null) ? ObtebexSDK.getWifiNetworkBSSID() + ":" + Parser.stringToHex(ssid, '\0') : "";

        StringBuilder xml = new StringBuilder();
        // The user hash fills both apiKey and userHash, and device time is sent in seconds.
        xml.append(String.format(Locale.ENGLISH,
            "<device apiKey=\"%s\" deviceId=\"%s\" deviceTime=\"%d\" userHash=\"%s\" wifi_network=\"%s\"/>\n",
             userHash, deviceId, sysTime / 1000, userHash, network));

        // Fill <location> XML entry
        android.location.Location location = ObtebexSDK.getLastKnownLocation();
        if (location != null)
        {
            xml.append(String.format(Locale.ENGLISH,
                "<location latitude=\"%.8f\" longitude=\"%.8f\" altitude=\"%.2f\" accuracy=\"%.2f\" deviceTime=\"%d\"/>\n",
                location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(),
                location.getTime() / 1000));
        }
            
        for (Map.Entry<String,String> entry: signals.entrySet())
        {
            String[] key = entry.getKey().split(":");
            String value = entry.getValue();
            // String.split drops trailing empty fields, so a value whose last field is empty has
            // fewer parts than expected and its entry is skipped.
            String[] val = value.split(":");
            if (key.length == 0) continue;
            
            if (key[0].equals("BEACON") && key.length == 4)
            {
                // Fill <bluetooth> XML entry
                // key[0] = "BEACON"
                // key[1] = major
                // key[2] = minor
                // key[3] = UUID
                // val[0] = power
                // val[1] = battery
                // val[2] = latitude
                // val[3] = longitude
                // val[4] = altitude
                // val[5] = accuracy
                // val[6] = device time
                if (val.length == 7)
                {
                    // Coordinates are written only when the signal has them. The zero test is on
                    // the text prefix "0.0", so a value such as "0.05" also counts as zero.
                    boolean hasCoordinate = !(val[2].startsWith("0.0") && val[3].startsWith("0.0"));
                    // Fields are inserted as the stored text without reformatting, in UUID, major,
                    // minor order taken from key positions 3, 1 and 2.
                    xml.append(String.format(Locale.ENGLISH, "<bluetooth UUID=\"%s\" major=\"%s\" minor=\"%s\" power=\"%s\" battery=\"%s\" ", 
                        key[3], key[1], key[2], val[0], val[1]));
                    if (hasCoordinate)
                        xml.append(String.format(Locale.ENGLISH, "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
                                                 val[2], val[3], val[4], val[5]));
                    
                    xml.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", val[6]));
                }
            }
            else if (key[0].equals("WIFI") && key.length == 2)
            {
                // key[0] = "WIFI"
                // key[1] = BSSID
                // val[0] = name
                // val[1] = latitude
                // val[2] = longitude
                // val[3] = altitude
                // val[4] = accuracy
                // val[5] = device time
                if (val.length == 6)
                {
                    // Uses the same prefix test as for beacons, applied to the WiFi value's
                    // latitude and longitude at positions 1 and 2.
                    boolean hasCoordinate = !(val[1].startsWith("0.0") && val[2].startsWith("0.0"));
                    xml.append(String.format(Locale.ENGLISH, "<wifi bssid=\"%s\" ssid=\"%s\" ", key[1], val[0]));
                    if (hasCoordinate)
                        xml.append(String.format(Locale.ENGLISH, "latitude=\"%s\" longitude=\"%s\" altitude=\"%s\" accuracy=\"%s\" ",
                                                 val[1], val[2], val[3], val[4]));
                    xml.append(String.format(Locale.ENGLISH, "deviceTime=\"%s\"/>\n", val[5]));
                }
            }
        }
        
        // Keys that are neither BEACON nor WIFI add nothing, so an empty map yields only the
        // device line and the optional location line.
        return xml.toString();
    }

    // Post stored heatmap messages to server
    private static void postMessages()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postMessage: invalid caller thread!");
            return;
        }
        
        // Without a heat-map storage there is nothing to post.
        final PersistentStorage storage = navigation.getHeatmapsStorage();
        if (storage == null) return;
        
        final boolean postEnabled = ObtebexSDK.getParameter(context, "post_messages_enabled", true);
        final long    sysTime = ObtebexSDK.currentTimeMillis();
        
        if (mMessagesLoader == 0)
        {
            // Loader does not exist!
            if (!postEnabled) return;
            // Reads every message stored before now; the upper bound sysTime - 1 is saved in
            // mMessagesTime, so the removal after success covers the same range.
            List<String> messages = storage.getMessages(0, sysTime - 1);
            if (messages.size() == 0) return;
            
            StringBuilder xml = new StringBuilder();
            // Messages are joined one per line into the xml field.
            for (int i = 0; i < messages.size(); i++)
                xml.append(messages.get(i) + "\n");
            
            // Send POST request to server
            String url = ObtebexSDK.getParameter(context, "post_messages_url", "/xmlParserInsert");
            if (url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;
            
            TreeMap<String,String> data = new TreeMap<>();
            data.put("appName", ObtebexSDK.getPackageName());
            data.put("appVersion", ObtebexSDK.getVersionName());
            data.put("buildDate", "2020-03-06");
            data.put("buildVersion", "b02e3ff");
            data.put("deviceId", ObtebexSDK.getDeviceId());
            data.put("deviceModel", ObtebexSDK.getDeviceModel());
            data.put("localTime", ObtebexSDK.timeToString(sysTime));
            data.put("userHash", ObtebexSDK.getUserHash());
            data.put("xml", xml.toString());
            mMessagesLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
            mMessagesTime = sysTime - 1;
        }
        else
        {
            // Loader already exists!
            final int state = NetworkUtils.getLoaderState(mMessagesLoader);
            final int time  = NetworkUtils.getLoaderTime(mMessagesLoader);
            Logger.d(TAG, 3, "Loading messages: state=" + state);
            
            // Messages keep no time stamp: after a timeout or failure nothing is removed, so the
            // same messages are read and posted again on the next update.
            if (state >= 0 && state <= 99)
            {
                // Loading in progress
                if (time < NavigationThread.LOADER_TIMEOUT) return;
                
                // Timeout
                Logger.d(TAG, 3, "Loading messages: TIMEOUT");
            }
            else if (state == 100)
            {
                // Loading finished
                Logger.d(TAG, 3, "Loading messages: FINISHED");
                // The sent messages are removed and the storage synced only on success.
                storage.removeMessages(0, mMessagesTime);
                storage.sync();
            }
            else
            {
                // Loading failed
                Logger.d(TAG, 3, "Loading messages: FAILED (error=" + state + ")");
            }
            
            NetworkUtils.stopLoader(mMessagesLoader);
            mMessagesLoader = 0;
            mMessagesTime = 0;
        }
    }
    // Post stored zone events to server
    private static void postZones()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;

        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "postZones: invalid caller thread!");
            return;
        }

        final PersistentStorage storage = navigation.getZonesStorage();
        if (storage == null) return;

        final boolean postEnabled   = ObtebexSDK.getParameter(context, "post_zones_enabled", true);
        // Zone posting is paced like signal posting: at most one post per post period, with a
        // retry after the retry period.
        final long postTimeout = ObtebexSDK.getParameter(context, "post_zones_timeout", 300) * 1000;
        final long retryPeriod = ObtebexSDK.getParameter(context, "post_zones_retry_timeout", 300) * 1000;
        final long timeStamp       = ObtebexSDK.getTimeStamp("NavigationHelper.POST_ZONES");
        final long sysTime = ObtebexSDK.currentTimeMillis();

        if (mZonesLoader == 0)
        {
            // Loader does not exist!
            if (!postEnabled || postTimeout <= 0 || sysTime < timeStamp)
            {
                // Do NOT need to post zone events now
                return;
            }

            // Same read range as for messages, with the bound kept in mZonesTime for removal after
            // success.
            List<String> messages = storage.getMessages(0, sysTime - 1);
            if (messages.size() == 0) return;

            StringBuilder xml = new StringBuilder();
            for (String msg : messages)
                xml.append(msg).append("\n");

            String url = ObtebexSDK.getParameter(context, "post_zones_url", "/zone-events/add");
            if (url.startsWith("/")) url = ObtebexSDK.getServerUrl() + url;

            TreeMap<String,String> data = new TreeMap<>();
            // Here localTime is the raw millisecond value, while the messages post sends it
            // through timeToString.
            data.put("localTime", String.valueOf(sysTime));
            data.put("xml", xml.toString());
            data.put("userHash", ObtebexSDK.getUserHash());

            mZonesLoader = NetworkUtils.startPostMultipartRequest(url, data, null);
            mZonesTime = sysTime - 1;
        }
        else
        {
            // Loader already exists!
            final int state = NetworkUtils.getLoaderState(mZonesLoader);
            final int time  = NetworkUtils.getLoaderTime(mZonesLoader);
            Logger.d(TAG, 3, "Loading zone events: state=" + state);

            if (state >= 0 && state <= 99)
            {
                // Loading in progress
                if (time < NavigationThread.LOADER_TIMEOUT) return;

                // Timeout
                Logger.d(TAG, 3, "Loading zone events: TIMEOUT");
                // A timeout waits the post period, not the retry period, before the next attempt.
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", sysTime + postTimeout);
            }
            else if (state == 100)
            {
                // Loading finished
                Logger.d(TAG, 3, "Loading zone events: FINISHED");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES_SUCCESS", sysTime);
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", sysTime + postTimeout);
                // Sent events are removed only after success, using the saved bound; failed or
                // timed-out posts leave them for the next attempt.
                storage.removeMessages(0, mZonesTime);
                storage.sync();
            }
            else
            {
                // Loading failed
                Logger.d(TAG, 3, "Loading zone events: FAILED (error=" + state + ")");
                ObtebexSDK.setTimeStamp("NavigationHelper.POST_ZONES", sysTime + retryPeriod);
            }

            NetworkUtils.stopLoader(mZonesLoader);
            mZonesLoader = 0;
            mZonesTime = 0;
        }
    }

    /**
     * Keeps the background service in step with the obtebex_service_enabled parameter: it starts
     * the service when enabled and not running, and stops it when disabled and running. On API
     * level 26 (O) and later the job-based service is used; on older releases the plain service is
     * used.
     */
    private static void updateObtebexService()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "updateObtebexService: invalid caller thread!");
            return;
        }
        
        if (ObtebexSDK.getParameter(context, "obtebex_service_enabled", false))
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                if (!ObtebexJobService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Starting ObtebexJobService");
                    ObtebexJobService.startService(context);
                }
            }
            else
            {
                if (!ObtebexService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Starting ObtebexService");
                    ObtebexService.startService(context);
                }
            }
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                if (ObtebexJobService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Stopping ObtebexJobService");
                    ObtebexJobService.stopService(context);
                }
            }
            else
            {
                if (ObtebexService.isStarted(context))
                {
                    Logger.d(TAG, 2, "Stopping ObtebexService");
                    ObtebexService.stopService(context);
                }
            }
        }
    }
    
    /**
     * Only logs a call from the wrong thread and changes no state.
     */
    static void onStart()
    {
        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "onStart: invalid caller thread!");
        }
    }
    
    /**
     * Aborts every running loader and resets its id, so the next update starts from idle. Stored
     * time stamps are left as they are, so each task still waits for its scheduled time.
     */
    static void onStop()
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;

        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "onStop: invalid caller thread!");
            return;
        }
        
        if (mConfigLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting config loader");
            NetworkUtils.stopLoader(mConfigLoader);
            mConfigLoader = 0;
        }
        
        if (mActionsLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting actions loader");
            NetworkUtils.stopLoader(mActionsLoader);
            mActionsLoader = 0;
        }
        
        if (mLocationLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting location loader");
            NetworkUtils.stopLoader(mLocationLoader);
            mLocationLoaderLoc = null;
            mLocationLoaderVer = 0;
            mLocationLoader = 0;
        }
        
        if (mBeaconsLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting beacons loader");
            NetworkUtils.stopLoader(mBeaconsLoader);
            mBeaconsLoader = 0;
        }
        
        if (mMessagesLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting messages loader");
            NetworkUtils.stopLoader(mMessagesLoader);
            mMessagesLoader = 0;
        }
        
        if (mZonesLoader > 0)
        {
            Logger.d(TAG, 2, "Aborting zones loader");
            NetworkUtils.stopLoader(mZonesLoader);
            mZonesLoader = 0;
            mZonesTime = 0;
        }
    }

    /**
     * Runs one step of each task in a fixed order. Each task starts at most one request or
     * advances its running one, so repeated calls drive every loader from start to end.
     */
    static void update()
    {
        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (Thread.currentThread() != navigation)
        {
            Logger.d(TAG, 1, "update: invalid caller thread!");
            return;
        }

        updateConfig();
        updateActions();
        updateLocation();
        updateObtebexService();
        postBeacons();
        postMessages();
        postZones();
        NetworkUtils.clearTasks();
    }

    /**
     * Clears the parsed actions so that the next updateActions reloads them for the new location;
     * until then onBeaconDetected finds no actions and returns.
     */
    static void onLocationChanged(Location location)
    {
        final NavigationThread navigation = ObtebexSDK.getNavigation();
        if (navigation == null) return;
        
        mActions = null;
    }
    
    /**
     * Replaces any earlier listener; passing null stops delivery, but chosen actions are still
     * stamped.
     */
    public static void setNotificationListener(ObtebexNotification.Listener listener)
    {
        mNotificationListener = listener;
    }
    
    /**
     * Runs without a thread check and reads mActions once into a local, so a list swapped in
     * meanwhile does not affect the loop.
     */
    static void onBeaconDetected(String uuid, int major, int minor, float rssi, float dist)
    {
        final Context context = ObtebexSDK.getContext();
        if (context == null) return;
        
        Logger.d(TAG, 3, "onBeaconDetected: major=" + major + "; minor=" + minor + "; uuid=" + uuid + "; rssi=" + rssi + "; dist=" + dist);
        
        // notifications_timeout is a global cooldown in seconds: with the default 30, no
        // notification is built within 30,000 ms of the last one, and Math.abs makes a stored time
        // in the future block as well.
        final boolean notificationEnabled = ObtebexSDK.getParameter(context, "notifications_enabled", false);
        final long notificationTimeout = ObtebexSDK.getParameter(context, "notifications_timeout", 30) * 1000;
        final long timeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        final long sysTime = ObtebexSDK.currentTimeMillis();
        
        if (!notificationEnabled || Math.abs(sysTime - timeStamp) < notificationTimeout) return;
        
        final List<Action> actions = mActions;
        if (actions == null) return;
        
        Action currentAction = null;
        
        // An action is a candidate when it is active, lists a beacon that matches major, minor and
        // UUID exactly, and its own cooldown has passed.
        for (int i = 0; i < actions.size(); i++)
        {
            Action action = actions.get(i);
            if (!action.active) continue;
            
            boolean isBeaconFound = false;
            for (int j = 0; j < action.beacons.size(); j++)
            {
                Beacon beacon = action.beacons.get(j);
                if (beacon.major == major && beacon.minor == minor && beacon.uuid.equals(uuid))
                {
                    isBeaconFound = true;
                    break;
                }
            }
            
            if (!isBeaconFound) continue;
            
            long actionTimeStamp = ObtebexSDK.getTimeStamp("NavigationHelper.ACTION_" + action.id);
            // frequency is in seconds: with 60, the action is skipped for 60,000 ms after it last
            // fired.
            if (Math.abs(actionTimeStamp - sysTime) < action.frequency * 1000) continue;
            
            // Only strictly higher priority replaces the current pick, so on equal priority the
            // earlier action in the list wins.
            if (currentAction == null || currentAction.priority < action.priority)
                currentAction = action;
        }
        
        if (currentAction != null)
        {
            // The image path uses the user directory and the action id in uppercase hex, e.g. id
            // 255 gives IMGFF.png.
            String currentActionImage = String.format(Locale.ENGLISH, "%s/IMG%X.png", ObtebexSDK.getUserDir(), currentAction.id);
            Logger.d(TAG, 2, "Notification created (id=" + currentAction.id + ", title=" + currentAction.title + ", image="
                + currentAction.image + ", path=" + currentActionImage + ")");
            ObtebexNotification.Listener listener = mNotificationListener;
            if (listener != null) {
                listener.onNotificationReceived(context,
                        new ObtebexNotification(currentAction.id, currentAction.title, currentAction.content, currentAction.image, currentActionImage));
            }
            // Both the action's cooldown and the global cooldown restart whether or not a listener
            // was set.
            ObtebexSDK.setTimeStamp("NavigationHelper.ACTION_" + currentAction.id);
            ObtebexSDK.setTimeStamp("NavigationHelper.NOTIFICATION_CREATED");
        }
    }
}

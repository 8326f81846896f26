package com.obtebex.naviginesdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
  * Thread for Navigation configuring and running.
  * {@link NavigationThread} performs many important function, some of which are:
  * <ul>
  * <li>{@link #loadLocation(int)} and {@link #loadLocation(String)} allow to load location for navigation.
  * Without a loaded {@link Location} navigation is not performed. This information can be 
  * retrieved by the functions {@link #getLocation()}, {@link #getLocationId()}, {@link #getLocationName()}, {@link #getLocationVersion()}.
  * {@link #loadLocation(int, String)} and {@link #loadLocation(String, String)} also allow to pass optional
  * navigation algorithm parameters.
  * <li>{@link #setMode(int)} allows to set the operating mode of navigation algorithm. 
  * Supported modes are: {@link #MODE_IDLE}, {@link #MODE_SCAN}, {@link #MODE_NORMAL} and {@link #MODE_ECONOMIC}.
  * Initially the mode is {@link #MODE_IDLE}.
  * Current operating mode can be retrieved by the function {@link #getMode()}.
  * <li>{@link #getDeviceInfo()}, {@link #getErrorCode()}, {@link #getLastError()} allow to retrive {@link DeviceInfo} for 
  * current device which has useful information about current position: location, subLocation, x, y, r, azimuth, stepCount, stepLength
  * <li>{@link #getTotalTime()} and {@link #getTotalMessages()} return information about how much messages were processed for a certain period.
  * <li>{@link #getScanResults(long)} and {@link #getSensorResults(long)} allow to retrieve scan results obtained asynchronously
  * since given timestamp. They are quite useful for various self-made research.
  * <li>{@link #addBeaconGenerator(String, int, int, int, int, int, int)} allows to create virtual beacons associated with the location.
  * <li>{@link #setBluetoothEnabled(boolean)}, {@link #setWifiEnabled(boolean)} and {@link #setGpsScanEnabled(boolean)} allow 
  * to enable or disable predetermined kinds of measurement.
  * <li>{@link #setSensorsEnabled(boolean)} allows to enable or disable sensors.
  * </ul>
  */
public class NavigationThread extends Thread
{
	public static final int DEVICE_STORAGE_TIMEOUT = 3000;
	public static final int LOADER_TIMEOUT         = 30000;

	public static final String TAG          = "OBTEBEX_SDK.Navigation";

	public static final int ERROR_CODE_JNI_NOT_LOADED  = 101;
	public static final int ERROR_CODE_NO_LOCATION      = 102;
	public static final int ERROR_CODE_PARSE_ERROR      = 103;

    /**
     * Idle mode
     */
	public static final int MODE_IDLE    = 1;

    /**
     * Scan mode<br>
     * One should use this mode in order to perform measurements only, without any advanced processing.
     * @see #getScanResults(long)
     * @see #getSensorResults(long)
     */
	public static final int MODE_SCAN    = 2;

    /**
     * Normal mode<br>
     * General mode for normal navigation
     */
	public static final int MODE_NORMAL  = 3;

    /**
     * Economic mode<br>
     * Mode aimed at economy of power consumption
     */
	public static final int MODE_ECONOMIC = 4;

	// Main measurement thread
	private MeasureThread     mMeasureThread = null;

	// Main sensor thread
	private SensorThread      mSensorThread  = null;

	// Context
	private Context           mContext = null;

	// Current location
	private Location          mLocation      = null;

	// Current mode
	private int               mMode          = MODE_IDLE;

	// Current packet number
	private int               mPacketNumber    = 0;

	// Total number of processed messages
	private int               mTotalMessages = 0;

	// Last scan timestamps
	private long              mScanTime      = 0;

	// Last sensor measurement timestamp
	private long              mSensorTime    = 0;

	// Time since which the statistics are counted
	private long              mFromTime      = 0;

	// Start time of the active phase in economic mode
	private long              mActivePhaseTime      = 0;

	// Current state
	private DeviceInfo        mDeviceInfo    = new DeviceInfo();

	// Current error string
	private String            mError         = "";

	// Log file
	private String            mLogFile       = "";

	// Current list of device messages
	private List<DeviceInfo>  mDeviceInfoList = new ArrayList<DeviceInfo>();

	// Document builder (to parse XML)
	private DocumentBuilder   mBuilder       = null;

	// Document builder factory
	private DocumentBuilderFactory  mFactory = null;

	// Heatmaps storage
	private PersistentStorage mHeatmapsStorage = null;

	// Zones storage
	private PersistentStorage mZonesStorage = null;

	// Zone listener
	private Zone.Listener mZoneListener = null;

	// Device listener
	private DeviceInfo.Listener mDeviceListener = null;

	// UI handler
	private Handler mUIHandler = null;

	// Zones for UI
	private final Queue<Zone> mEnterZone = new ConcurrentLinkedQueue<Zone>();
	/**
	 * Handed to the UI thread through the runnables below. Each post queues its zone, and each run
	 * takes the oldest one, so several events of the same kind in one result all arrive.
	 */
	private final Queue<Zone> mLeaveZone = new ConcurrentLinkedQueue<Zone>();

	/**
	 * The NavigationThread constructor.
	 * @param context - current Context being run.
     */
	public NavigationThread(Context context)
	{
		setName("NavigationThread");
		mContext       = context;
		mMeasureThread = new MeasureThread(mContext);
		mSensorThread  = new SensorThread(mContext);
		mUIHandler     = new Handler(Looper.getMainLooper());
		// The thread starts as soon as it is constructed. run() may already be polling mMode,
		// mLocation and the parameters before the caller's next statement.
		super.start();
	}

    /**
      * Method sets navigation mode.
      * Possible modes are:
      * - Idle
      * - Scan
      * - Normal
      * - Economic
      * @param mode - navigation mode
      */
	public void setMode(int mode)
	{
		long curTime = 0;
		String modeName = null;
		boolean bluetoothScan = false;
		boolean wifiScan = false;
		boolean sensors = false;
		boolean gps = false;

		// The same class lock guards loadLocation, loadMeasurements and loadNavigationParameters.
		synchronized(ObtebexSDK.class)
		{
			curTime = ObtebexSDK.currentTimeMillis();
			// IDLE and ECONOMIC leave all four scan flags false, so scanning is switched off here;
			// in ECONOMIC the run loop turns it back on during active phases. Any other value is
			// still stored in mMode, with all scans off.
			if(mode == MODE_IDLE)
			{
				modeName = "IDLE";

				mMeasureThread.setBluetoothFiltersEnabled(true);
			}
			else if(mode == MODE_SCAN)
			{
				modeName = "SCAN";

				mMeasureThread.setBluetoothFiltersEnabled(false);

				// Each kind of measurement is on unless its stored parameter says otherwise
				// (default true).
				bluetoothScan  = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
				wifiScan       = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled",      true);
				sensors        = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled",        true);
				gps            = ObtebexSDK.getParameter(mContext, "scan__gps_enabled",            true);
			}
			else if(mode == MODE_ECONOMIC)
			{
				modeName = "ECONOMIC";

				mMeasureThread.setBluetoothFiltersEnabled(true);
			}
			else if(mode == MODE_NORMAL)
			{
				modeName = "NORMAL";

				mMeasureThread.setBluetoothFiltersEnabled(false);

				bluetoothScan  = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
				wifiScan       = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled",      true);
				sensors        = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled",        true);
				gps            = ObtebexSDK.getParameter(mContext, "normal__gps_enabled",            true);
			}

			Logger.d(TAG, 2, "Set mode " + modeName);
			mMode       = mode;
			// Statistics restart now: getTotalTime counts from mFromTime, and the run loop fetches
			// no results older than curTime.
			mFromTime   = curTime;
			mScanTime   = curTime;
			mSensorTime = curTime;
			mTotalMessages = 0;
			mActivePhaseTime = 0;
			// Fresh objects rather than clearing, so a list that the run loop or navigate still
			// holds from the previous mode is not emptied under it. mPacketNumber is not reset and
			// keeps counting across modes.
			mDeviceInfo = new DeviceInfo();
			mDeviceInfoList = new ArrayList<DeviceInfo>();
		}

		// Scan switches are applied after the lock is released.
		mMeasureThread.setBluetoothScanEnabled(bluetoothScan);
		mMeasureThread.setWifiScanEnabled(wifiScan);
		mMeasureThread.setGpsScanEnabled(gps);
		mSensorThread.setSensorsEnabled(sensors);
	}

	/**
	 * Invokes when bluetooth measurement is ready.
	 * @param macAddr - hardware address of scanned service.
	 * @param name - name of scanned service.
	 * @param rssi - received signal strength indication.
	 * @param scanRecord - portion of byte array.
     */
	public void provideBluetoothMeasurement(String macAddr, String name, int rssi, byte[] scanRecord) {
		mMeasureThread.provideBluetoothMeasurement(name, macAddr, rssi, scanRecord);
	}

    /**
      * Method gets current navigation mode.
      * Possible modes are:
      * - Idle
      * - Scan
      * - Normal
      * - Economic
      * @return current navigation mode.
      */
	public int getMode()
	{
		return mMode;
	}

    /**
      * Method allows to load location to the positioning algorithm
      * @param id - location identifier.
      */
	public boolean loadLocation(int id)
	{
		// Unlike loadLocation(int, String), a non-positive id here is rejected with false instead
		// of cancelling the location.
		if(id <= 0)
		{
			Logger.d(TAG, 1, "Invalid location id");
			return false;
		}
		return loadLocation(id, null);
	}

    /**
      * Method allows to load location to the positioning algorithm
      * @param name - location name.
      */
	public boolean loadLocation(String name)
	{
		return loadLocation(name, null);
	}

    /**
      * Method allows to load location to the positioning algorithm
      * with additional optional configuration parameters
      * @param id - location identifier;
      * @param params - navigation algorithm configuration.
      */
	public boolean loadLocation(int id, String params)
	{
		// A non-positive id cancels the current location and counts as success.
		if(id <= 0) {
			cancelLocation();
			return true;
		}
		// Numeric ids are passed on as names of the form "#id", e.g. 42 becomes "#42".
		String name = "#" + id;
		return loadLocation(name, params);
	}

    /**
      * Method allows to load location to the positioning algorithm
      * with additional optional configuration parameters.
      * @param name - location name;
      * @param params - navigation algorithm configuration.
      */
	public boolean loadLocation(String name, String params)
	{
		// A null name cancels the current location and counts as success.
		if(name == null)
		{
			cancelLocation();
			return true;
		}
		// The measure thread drops the current location before anything is parsed, so this happens
		// even when the load below fails. mLocation itself is replaced only on success.
		mMeasureThread.onLocationCancelled();

		// Deprecated feature: possibility to load zip file directly from given location file path
		if(name.startsWith("/") && name.endsWith(".zip"))
		{
			Log.e(TAG, "*** Loading the location by file path is DEPRECATED !!! You should rather specify the location name or identifier. For more details, please, consult wiki: https://docs.example/Android-SDK/wiki/Class-NavigationThread#function-loadlocation");
			return false;
		}

		if(params == null)
		{
			Logger.d(TAG, 2, "Loading location " + name);
		}
		else
		{
			Logger.d(TAG, 2, "Loading location " + name + " with params: " + params);
		}

		Location location = new Location();
		location.mapFile     = ObtebexSDK.getLocationFile(name);
		location.updateFile  = ObtebexSDK.getUpdateFile(name);
		location.actionsFile = ObtebexSDK.getActionsFile(name);

		synchronized(ObtebexSDK.class)
		{
		try
		{
			// mError is cleared first. After a thrown error below, getLastError returns an empty
			// string and only the log holds the cause.
			mError = "";
			mFromTime = ObtebexSDK.currentTimeMillis();
			mTotalMessages = 0;

			Logger.d(TAG, 2, "Parsing config.xml");
			byte[] configXml = NativeUtils.jniZipReadFile(location.mapFile, "config.xml");
			// config.xml is the only mandatory entry. location.id, compared with the current
			// location below, is read after parseConfigXml has run.
			if(configXml == null || configXml.length == 0)
			{
				mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
				Logger.d(TAG, 1, "Invalid or corrupted location file (unable to read 'config.xml')!");
				Logger.d(TAG, 1, location.mapFile);
				return false;
			}

			if(!Parser.parseConfigXml(configXml, location))
			{
				mError = "Invalid or corrupted 'config.xml'!";
				Logger.d(TAG, 1, "Invalid or corrupted 'config.xml'!");
				return false;
			}

			String tag = null;
			List<LocationPoint> targets = null;
			// Only when the same location id is reloaded, the graph tag and targets are read from
			// the native side before jniLoadArchive. They are reapplied after the new session is
			// created, so the reload keeps them.
			if (mLocation != null && mLocation.id == location.id) {
				tag     = getGraphTag();
				targets = getTargets();
			}

			Logger.d(TAG, 2, "Parsing beacons.xml");
			// The remaining entries are optional: a missing or empty file is skipped.
			byte[] entryXml = NativeUtils.jniZipReadFile(location.mapFile, "beacons.xml");
			if(entryXml != null && entryXml.length > 0)
				Parser.parseBeaconsXml(entryXml, location);

			Logger.d(TAG, 2, "Parsing categories.xml");
			entryXml = NativeUtils.jniZipReadFile(location.mapFile, "categories.xml");
			if(entryXml != null && entryXml.length > 0)
				Parser.parseCategoriesXml(entryXml, location);

			Logger.d(TAG, 2, "Parsing venues.xml");
			entryXml = NativeUtils.jniZipReadFile(location.mapFile, "venues.xml");
			if (entryXml != null && entryXml.length > 0)
				Parser.parseVenuesXml(entryXml, location);

			Logger.d(TAG, 2, "Parsing zones.xml");
			entryXml = NativeUtils.jniZipReadFile(location.mapFile, "zones.xml");
			if (entryXml != null && entryXml.length > 0)
				Parser.parseZonesXml(entryXml, location);

			Logger.d(TAG, 2, "Parsing version.txt");
			byte[] versionTxt = NativeUtils.jniZipReadFile(location.mapFile, "version.txt");
			if(versionTxt != null && versionTxt.length > 0)
				Parser.parseVersion(versionTxt, location);

			Logger.d(TAG, 2, "Loading location to the JNI");
			// Any non-zero code aborts and leaves mLocation, the stored 'location' parameter and
			// NavigationHelper unchanged.
			int code = NativeUtils.jniLoadArchive(location.mapFile,
								ObtebexSDK.getDeviceId(), // device id
								ObtebexSDK.getDeviceModel(), // device model
								getNavigationParams(params)); // optional navigation parameters
			if(code != 0)
			{
				mError = "Invalid or corrupted location file (unable to create navigation client)!";
				Logger.d(TAG, 1, "Invalid or corrupted location file (unable to create navigation client)!");
				return false;
			}
			mLocation = location;

			// Stores the name as given, e.g. "#42", as the 'location' parameter; cancelLocation
			// stores null.
			ObtebexSDK.setParameter(mContext, "location", name);
			NavigationHelper.onLocationChanged(mLocation);

			Logger.d(TAG, 2, "Loaded location: #" + mLocation.id + ": " + mLocation.name + " (ver. " + mLocation.version + ")");

			// Applied only after jniLoadArchive, since the saved tag and targets came from the
			// previous native session.
			if (tag != null)
				setGraphTag(tag);

			for (int k = 0; (targets != null) && (k < targets.size()); k++)
				addTarget(targets.get(k));
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
			return false;
		}
		}

		// Called outside the class lock, and only after a successful load.
		mMeasureThread.onLocationLoaded(mLocation);

		return true;
	}

	/**
	 * Parses measurement data into mLocation in a fixed order: beacons.xml from the map file, then
	 * from the update file, then measure.xml from each. Every read has its own try, so one bad
	 * entry does not stop the rest. Only the last call passes true. Does nothing without a
	 * location.
	 */
	public void loadMeasurements()
	{
		synchronized(ObtebexSDK.class)
		{
		if(mLocation == null)
		    return;

		Logger.d(TAG, 2, "Parsing beacons.xml for location #" + mLocation.id);
		try
		{
			byte[] beaconsXml = NativeUtils.jniZipReadFile(mLocation.mapFile, "beacons.xml");
			if(beaconsXml != null && beaconsXml.length > 0)
				Parser.parseMeasurements(beaconsXml, mLocation, false);
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
		}

		try
		{
			byte[] beaconsXml = NativeUtils.jniZipReadFile(mLocation.updateFile, "beacons.xml");
			if(beaconsXml != null && beaconsXml.length > 0)
				Parser.parseMeasurements(beaconsXml, mLocation, false);
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
		}

		Logger.d(TAG, 2, "Parsing measure.xml for location #" + mLocation.id);
		try
		{
			byte[] measureXml = NativeUtils.jniZipReadFile(mLocation.mapFile, "measure.xml");
			if(measureXml != null && measureXml.length > 0)
				Parser.parseMeasurements(measureXml, mLocation, false);
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
		}

		try
		{
			byte[] measureXml = NativeUtils.jniZipReadFile(mLocation.updateFile, "measure.xml");
			if(measureXml != null && measureXml.length > 0)
				Parser.parseMeasurements(measureXml, mLocation, true);
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
		}
		}
	}

	/**
	 * Rebuilds the native session of the current location with new parameters, keeping the graph
	 * tag and targets. Returns false without a location or on a non-zero code; mLocation stays as
	 * it is either way.
	 */
	public boolean loadNavigationParameters(String params)
	{
		synchronized(ObtebexSDK.class)
		{
			if(mLocation == null)
			    return false;

			String tag = getGraphTag();
			List<LocationPoint> targets = getTargets();

			int code = NativeUtils.jniLoadArchive(mLocation.mapFile, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel(), getNavigationParams(params));
			if(code != 0)
			{
				mError = "Invalid or corrupted location file (unable to create navigation client)!";
				Logger.d(TAG, 1, "Invalid or corrupted location file (unable to create navigation client)!");
				return false;
			}

			setGraphTag(tag);

			for (int k = 0; (targets != null) && (k < targets.size()); k++)
				addTarget(targets.get(k));

			return true;
		}
	}

	/**
	 * Sensor flags are appended straight after params with no separator, so params should end with
	 * "; ". For example, "a=1; " on a device with only an accelerometer gives "a=1;
	 * hasAccelerometer=1; hasMagnetometer=0; hasGyroscope=0; hasBarometer=0;", with the trailing
	 * space trimmed.
	 */
	private String getNavigationParams(String params) {
		if (params == null)
			params = "";

		StringBuilder result = new StringBuilder(params);
		result.append(mSensorThread.hasAccelerometer() ? "hasAccelerometer=1; " : "hasAccelerometer=0; ")
		      .append(mSensorThread.hasMagnetometer()  ? "hasMagnetometer=1; "  : "hasMagnetometer=0; ")
		      .append(mSensorThread.hasGyroscope()     ? "hasGyroscope=1; "     : "hasGyroscope=0; ")
		      .append(mSensorThread.hasBarometer()     ? "hasBarometer=1; "     : "hasBarometer=0; ");

		return result.toString().trim();
	}

    /** Look up location data
      * @param id - location identifier. Returns a newly created {@link Location} instance for this identifier.
      * @see Location
      */
	public Location lookupLocation(int id)
	{
		// A non-positive id gives null; other ids are looked up by the name "#id".
		if(id <= 0)
		{
			Logger.d(TAG, 1, "Invalid location id");
			return null;
		}
		String name = "#" + id;
		return lookupLocation(name);
	}

	/**
	 * Looking up location data.
	 * @param name - name of the location.
	 * @return newly created Location instance for this identifier.
	 */
	public Location lookupLocation(String name)
	{
		// Reads only config.xml and version.txt, without the class lock and without touching
		// mLocation or the native session. Returns null when config.xml is missing, empty or
		// unparsable.
		if(name == null)
		{
			Logger.d(TAG, 1, "Invalid location");
			return null;
		}

		Logger.d(TAG, 2, "Lookup location " + name);
		Location location = new Location();
		location.mapFile     = ObtebexSDK.getLocationFile(name);
		location.updateFile  = ObtebexSDK.getUpdateFile(name);
		location.actionsFile = ObtebexSDK.getActionsFile(name);

		try
		{
			// Parsing config.xml
			byte[] configXml = NativeUtils.jniZipReadFile(location.mapFile, "config.xml");
			if(configXml == null || configXml.length == 0) return null;
			if(!Parser.parseConfigXml(configXml, location)) return null;

			// Parsing version.txt
			byte[] versionTxt = NativeUtils.jniZipReadFile(location.mapFile, "version.txt");
			if(versionTxt != null && versionTxt.length > 0)
				Parser.parseVersion(versionTxt, location);

			return location;
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
		}
		return null;
	}

    /** Release all allocated resources and cancel current location
     */
	public void cancelLocation()
	{
		// Not guarded by the class lock. The measure thread is detached first, and mLocation is
		// cleared before the native archive is released, so the run loop's next snapshot stops
		// navigating.
		mMeasureThread.onLocationCancelled();
		mLocation = null;
		NativeUtils.jniCancelArchive();
		ObtebexSDK.setParameter(mContext, "location", null);
		NavigationHelper.onLocationChanged(null);
	}

    /**
     * Method checks if the location was specified
     * @return if NavigationThread has been associated with some Location object.
     */
	public boolean hasLocation(){
		return mLocation != null;
	}

    /**
      * Method returns the current Location object of the navigation thread.
      *
      * @return if NavigationThread has been associated with some Location object,
      * the function will return the current location, otherwise the function will return null.
      */
	public Location getLocation()
	{
		return mLocation;
	}

    /**
     * Method returns id for current location. Note, that this information
     * might be also retrieved via function {@link #getLocation()}.
     * @return location id
     */
	public int getLocationId()
	{
		return (mLocation != null)? mLocation.id : 0;
	}

    /**
     * Method returns current location name. Note, that this information
     * might be also retrieved via function {@link #getLocation()}.
     * @return location name
     */
	public String getLocationName()
	{
		return (mLocation != null)? mLocation.name : null;
	}

    /**
     * Method returns current location version. Note, that this information
     * might be also retrieved via function {@link #getLocation()}.
     * @return location version
     */
	public int getLocationVersion()
	{
		return (mLocation != null)? mLocation.version : 0;
	}

    /**
     * Method specifies messages log file
     * @param fileName - log file name.
     */
	public void setLogFile(String fileName)
	{
		Logger.d(TAG, 2, "Set log file: " + fileName);
		mLogFile = fileName;
	}

    /**
     * Method returns current log file
     * @return log file
     */
	public String getLogFile()
	{
		return mLogFile;
	}

 	/* Method sets graph tag for route graph switching
     * @param tag - graph tag
     */
	public void setGraphTag(String tag)
	{
		Logger.d(TAG, 2, "Set graph tag: " + tag);
		NativeUtils.jniSetGraphTag(tag);
	}

    /**
	 * Method returns graph tag
	 * @return graph tag
     */
	public String getGraphTag()
	{
		return NativeUtils.jniGetGraphTag();
	}

    /**
     * Method returns graph description
     * @param tag - graph tag
     * @return graph description
     */
	public String getGraphDescription(String tag)
	{
		return NativeUtils.jniGetGraphDescription(tag);
	}

    /**
      * Method retrieves all tags of route graph switching
      * interface for route graph switching
      * @return list of graph tags
      */
	public String[] getGraphTags()
	{
		return NativeUtils.jniGetGraphTags();
	}

/********************************************** TARGETS (INDOOR NAVIGATION) *******************************************************/

    /**
     * Method adds new target point
     * @param point - target location point
     * @see LocationPoint
     */
	public void addTarget(LocationPoint point)
	{
		Logger.d(TAG, 2, "Add target: [" + point.subLocation + ", " + point.x + ", " + point.y + "]");
		NativeUtils.jniAddTarget(point.subLocation, point.x, point.y);
	}

    /**
     * Method sets new target point
     * @param point - target location point
     * @see LocationPoint
     */
	public void setTarget(LocationPoint point)
	{
		Logger.d(TAG, 2, "Set target: [" + point.subLocation + ", " + point.x + ", " + point.y + "]");
		NativeUtils.jniSetTarget(point.subLocation, point.x, point.y);
	}

    /** Remove all targets
     */
	public void cancelTargets()
	{
		Logger.d(TAG, 2,  "Cancel targets");
		NativeUtils.jniCancelTargets();
	}

    /** Remove all targets */
	public void cancelTarget()
	{
		Logger.d(TAG, 2,  "Cancel targets");
		NativeUtils.jniCancelTargets();
	}

    /**
     * Method checks if targets are set or not
     * @return true in case of any target is set
     */
	public boolean hasTarget()
	{
		return (NativeUtils.jniCountTargets() > 0);
	}

    /**
     * Method retrieves number of targets
     * @return number of targets
     */
	public int countTargets()
	{
		return NativeUtils.jniCountTargets();
	}

    /**
     * Method returns current targets
     * @return current targets
     */
	public synchronized List<LocationPoint> getTargets()
	{
		// Returns null, not an empty list, when the native side gives no XML or it fails to parse.
		// The expected form is a <targets> root with <point location sublocation x y> children.
		String xml = NativeUtils.jniGetTargets();
		if(xml == null)
		    return null;

		List<LocationPoint> targets = new ArrayList<LocationPoint>();
		try
		{
			// The factory and builder are created on first use and shared with makeRoute and
			// parseMessage. A builder parses one document at a time, so the three are
			// synchronized: makeRoute and getTargets run on the caller's thread.
			if(mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
				return null;
			if(mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
				return null;

			InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document dom = mBuilder.parse(inputStream);
			Element root = dom.getDocumentElement();

			if (!root.getTagName().equals("targets"))
				throw new AndroidException("Invalid tag name!");

			NodeList pointNodes = root.getElementsByTagName("point");

			for (int k = 0; k < pointNodes.getLength(); k++) {
				Element pointElement = (Element) pointNodes.item(k);
				LocationPoint point  = new LocationPoint();

				point.location    = Integer.parseInt(pointElement.getAttribute("location"));
				point.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
				point.x           = Float.parseFloat(pointElement.getAttribute("x"));
				point.y           = Float.parseFloat(pointElement.getAttribute("y"));

				targets.add(point);
			}

			inputStream.close();
			return targets;
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
			Logger.d(TAG, 1, "Invalid getTargets xml: " + xml);
			return null;
		}
	}

    /**
     * Method builds a {@link RoutePath} on the route graph with the current graph tag.
     * @param start - starting point
     * @param target - finishing point
     * @return path between two points
     */
	public RoutePath makeRoute(LocationPoint start, LocationPoint target){
		return makeRoute(start, target, getGraphTag());
	}

    /**
     * Method builds a {@link RoutePath} on the route graph.
     * @param start - starting point
     * @param target - finishing point
     * @param graphTag - graph tag
     * @return path between two points
     */
	public synchronized RoutePath makeRoute(LocationPoint start, LocationPoint target, String graphTag)
	{
		// start and target must be non-null. Only their subLocation, x and y are passed; their
		// location field is not used.
		String xml = NativeUtils.jniMakeRoute(start.subLocation, start.x, start.y,
				target.subLocation, target.x,target.y, graphTag);
		if(xml == null)
		    return null;

		Logger.d(TAG, 3,  "MakeRoute: " + xml);
		RoutePath route = new RoutePath();

		try
		{
			if(mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
				return null;
			if(mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
				return null;

			InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document dom = mBuilder.parse(inputStream);
			Element root = dom.getDocumentElement();

			if (!root.getTagName().equals("path"))
				throw new AndroidException("Invalid tag name!");

			route.length = Float.parseFloat(root.getAttribute("length"));

			NodeList pointNodes = root.getElementsByTagName("point");
			NodeList eventNodes = root.getElementsByTagName("event");

			for (int k = 0; k < pointNodes.getLength(); k++) {
				Element pointElement = (Element) pointNodes.item(k);
				LocationPoint point  = new LocationPoint();

				point.location    = Integer.parseInt(pointElement.getAttribute("location"));
				point.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
				point.x           = Float.parseFloat(pointElement.getAttribute("x"));
				point.y           = Float.parseFloat(pointElement.getAttribute("y"));
				route.points.add(point);
			}

			for (int k = 0; k < eventNodes.getLength(); k++) {
				Element eventElement = (Element) eventNodes.item(k);
				RouteEvent event = new RouteEvent();

				String s = eventElement.getAttribute("type");
				// Event names map to the codes 1, 2 and 3, the range parseMessage accepts. Any
				// other name makes the whole route null rather than being skipped.
				if (s.equals("TurnLeft"))
					event.type = 1;
				else if (s.equals("TurnRight"))
					event.type = 2;
				else if (s.equals("Transition"))
					event.type = 3;
				else
					throw new AndroidException("Invalid event type!");

				event.value    = Integer.parseInt(eventElement.getAttribute("value"));
				event.distance = Float.parseFloat(eventElement.getAttribute("distance"));

				route.events.add(event);
			}

			return route;
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
			Logger.d(TAG, 1, "Invalid makeRoute xml: " + xml);
			return null;
		}
	}

/****************************************** GETTERS/SETTERS: STATE/ERROR/TIME **************************************************/

    /**
      * Method returns info about current device status.
      * @return current device info
      * @see DeviceInfo
      */
	public DeviceInfo getDeviceInfo()
	{
		return mDeviceInfo;
	}

    /**
     * Method returns current error code.
     * @return current error code
     */
	public int getErrorCode()
	{
		return mDeviceInfo.errorCode;
	}

    /**
      * Method returns error message.
      * @return latest error message
      */
	public String getLastError()
	{
		return mError;
	}

    /**
      * Method returns time in seconds since the last mode change or location load.
      * @return total time
      */
	public int getTotalTime()
	{
		// Whole seconds, truncated: 2500 ms since mFromTime gives 2.
		return (int) ((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000);
	}

    /**
      * Method returns total number of messages processed by navigation algorithm (for time period from {@link #getTotalTime()}).
      * @return total message
      */
	public int getTotalMessages()
	{
		return mTotalMessages;
	}

    /**
      * Set device listener
      * @param listener - listener
      */
	public void setDeviceListener(DeviceInfo.Listener listener)
	{
		mDeviceListener = listener;
	}

	/**
	 * Set zone listener.
	 * @param listener - listener.
     */
	public void setZoneListener(Zone.Listener listener){
		mZoneListener = listener;
	}

	/** Set zone listener via url.
      * @param uploadLink - address for uploading events.
      * @param authorization - secret authorization code.
      * @param appUserId - user id.
      */
	public void setZoneListenerByUrl(String uploadLink, String authorization, String appUserId) {
		ObtebexSDK.setParameter(mContext, "zone_listener_upload_link", uploadLink);
		ObtebexSDK.setParameter(mContext, "zone_listener_app_user_id", appUserId);
		ObtebexSDK.setParameter(mContext, "zone_listener_authorization", authorization);
	}

	/** Cancel zone listener via url. */
	public void cancelZoneListenerByUrl() {
		ObtebexSDK.setParameter(mContext, "zone_listener_upload_link", "");
		ObtebexSDK.setParameter(mContext, "zone_listener_app_user_id", "");
		ObtebexSDK.setParameter(mContext, "zone_listener_authorization", "");
	}

/************************************************ GETTERS: MEASUREMENTS *****************************************************/

    /**
      * Access radio measurements since a timestamp. Might be useful for development and research.
      *
      * @param timestamp - timestamp since which scan results should be obtained.
      *
     * @return scan results obtained starting from the timestamp value
     *
      */
	public List<WScanResult> getScanResults(long timestamp)
	{
		return mMeasureThread.getScanResults(timestamp);
	}

	/**
	 * Access sensor data since a timestamp. For example, one might obtain all sensor data from the
     * last measurement using the invocation: {@code getSensorResults(lastMeasuringTime)}.
     * Might be useful for development and research.
     *
     * @param timestamp - timestamp since which we are interested in sensor results.
	 * 
	 * @return sensor results obtained starting from the timestamp value.
	 */
	public List<SensorResult> getSensorResults(long timestamp)
	{
		return mSensorThread.getSensorResults(timestamp);
	}

	/**
	 * Read status of wifi.
	 * 
	 * @return true if wifi is enabled; false if wifi is disabled or not available.
	 */
	public boolean isWifiEnabled()
	{
		return mMeasureThread.isWifiEnabled();
	}

	/**
	 * Read status of bluetooth.
	 * 
	 * @return true if bluetooth is enabled; false if bluetooth is disabled or not available.
	 */
	public boolean isBluetoothEnabled()
	{
		return mMeasureThread.isBluetoothEnabled();
	}

	/**
      * Read status of mobile network.
	  *
	  * @return true if mobile network is enabled; false if mobile network is disabled or not available.
      *
	  */
	public boolean isMobileNetworkEnabled()
	{
		return mMeasureThread.isMobileNetworkEnabled();
	}

	/**
	 * Read status of GPS provider.
	 * 
	 * @return true if GPS provider is enabled; false if GPS provider is disabled or not available.
	 */
	public boolean isGpsProviderEnabled()
	{
		return mMeasureThread.isGpsProviderEnabled();
	}

/******************************************** GETTERS: SENSOR VECTORS *********************************************************/
    /**
      * Read the values of a device's accelerometer
      *
      * @return vector of accelerometer values.
      *
      */
	public float[] getAccelVector()
	{
		return mSensorThread.getAccelVector();
	}
    /**
      * Read the values of a device's magnetometer
      *
      * @return vector of magnetometer values.
      *
      */
	public float[] getMagnetVector()
	{
		return mSensorThread.getMagnetVector();
	}

	/**
	 * Read the values of a device's gyroscope.
	 * 
	 * @return vector of gyroscope values.
	 */
	public float[] getGyroVector()
	{
		return mSensorThread.getGyroVector();
	}

	/**
	 * Read the values of barometer.
	 * 
	 * @return vector of barometer values.
	 */
	public float[] getBaroVector()
	{
		return mSensorThread.getBaroVector();
	}

    /**
     * Read the values of a device's orientations
     *
     * @return vector representing device's orientation
     *
     */
	public float[] getOrientVector() { return mSensorThread.getOrientVector(); }

/******************************************** SETTERS: DISABLE/ENABLE MEASUREMENTS ********************************************/
    /**
      * Disable/Enable bluetooth.
      *
      * @param enabled - a flag that determines current state of bluetooth
     *                -- true - enable, false - disable.
      *
      */
	public void setBluetoothEnabled(boolean enabled)
	{
		mMeasureThread.setBluetoothEnabled(enabled);
	}

    /**
     * Setting BLE measurements
     *
     * @param enabled - BLE enabled flag
     */
	public void setBluetoothScanEnabled(boolean enabled)
	{
		mMeasureThread.setBluetoothScanEnabled(enabled);
	}

    /**
     * Switching on/off wifi
     *
     * @param enabled - WIFI enabled flag
     */
    public void setWifiEnabled(boolean enabled)
	{
		mMeasureThread.setWifiEnabled(enabled);
	}

	/**
	 * Enables/Disables WIFI scan
	 * @param enabled - WIFI scan enabled flag
	 */
	public void setWifiScanEnabled(boolean enabled)
	{
		mMeasureThread.setWifiScanEnabled(enabled);
	}

	/**
	 * Enables/disables GPS scan
	 * @param enabled - GPS scan enabled flag
	 */
	public void setGpsScanEnabled(boolean enabled)
	{
		mMeasureThread.setGpsScanEnabled(enabled);
	}

    /**
      * Enables/disables sensors.
      *
      * @param enabled - sensors enabled flag.
      *
      */
	public void setSensorsEnabled(boolean enabled)
	{
		mSensorThread.setSensorsEnabled(enabled);
	}

    /**************************** RECENT SIGNALS ****************************************************/
    /**
     * Method gets recent signals associated with their coordinates
     *
     * @return recent signals in location associated with their coordinates
     */
    public Map<String, String> getRecentSignals() {
        return mMeasureThread.getRecentSignals();
    }

    /**
     * Method gets recent signals associated with their coordinates with specified signal limit
     *
     * @param maxSignalNum - signal limit for every point in location
     * @return recent signals after filtering associated with their coordinates
     */
    public Map<String, String> getRecentSignals(int maxSignalNum) {
        return mMeasureThread.getRecentSignals(maxSignalNum);
    }

    /***************************** LOCAL STORAGES ****************************************************/

	/**
	 * Method returns heatmap storage as {@link PersistentStorage} instance.
	 * @return heatmap storage instance
     */
	PersistentStorage getHeatmapsStorage()
	{
		return mHeatmapsStorage;
	}

	/**
	 * Method returns zones storage as {@link PersistentStorage} instance.
	 * @return zones storage instance
     */
	PersistentStorage getZonesStorage()
	{
		return mZonesStorage;
	}

/****************************************** VIRTUAL BEACONS SIMULATION **********************************************************/
    /**
      * Method adds a generator of virtual beacon signals.
      *
      * @param BSSID - MAC-address of the virtual beacon.
      * @param subLocationId - subLocation identifier.
      * @param x - x coordinate.
      * @param y - y coordinate.
      * @param amplitude - beacon's signal strength.
      * @param period - generation period.
      * @param duty - duty cycle.
      *
      */
	public void addBeaconGenerator(
		String  BSSID,
		int     subLocationId,
		int     x,
		int     y,
		int     amplitude,
		int     period,
		int     duty)
	{
		mMeasureThread.addBeaconGenerator(
			BSSID, subLocationId, x, y, amplitude, period, duty);
	}

	/**
	 * Remove a generator of virtual beacon with given BSSID.
	 * 
	 * @param BSSID - MAC-address of the beacon.
     *
	 */
	public void removeBeaconGenerator(
		String BSSID,
		int subLocationId,
		int ms)
	{
		mMeasureThread.removeBeaconGenerator(BSSID, subLocationId, ms);
	}

	/**
      * Method remove all virtual beacons.
      *
      */
	public void removeBeaconGenerators()
	{
		mMeasureThread.removeBeaconGenerators();
	}

/***************************************** INTERNAL METHODS *********************************************************************/
	public String buildMessage(
		long time,
		int packetNumber,
		List<WScanResult> scanResults,
		List<SensorResult> sensorResults,
		android.location.Location geoLocation,
		String checkPoint)
	{
		// Taken first, on the elapsed-realtime clock, so the GPS fix age below is measured against
		// the start of this message.
		long nanoTime = SystemClock.elapsedRealtimeNanos();

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));

		// mLocation must be set. Its id and version form the location attribute, e.g. id 42 and
		// version 7 give "42:7".
		String locationVersion = String.format(Locale.ENGLISH, "%d:%d", mLocation.id, mLocation.version);
		String cpAttribute     = (checkPoint == null)? "" : "checkPoint=\"" + checkPoint + "\"";
		long   serverTime      = ObtebexSDK.getTimeOffset();

		// Long.MAX_VALUE from getTimeOffset means no offset is known, so serverTime becomes 0 and
		// the attribute is written empty. Otherwise time 1000000 with offset 250 gives 1000250.
		serverTime = (serverTime == Long.MAX_VALUE)? 0 : (time + serverTime);

		sb.append(String.format(Locale.ENGLISH, "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
			ObtebexSDK.getDeviceModel(),
			ObtebexSDK.getDeviceId(),
			"b02e3ff",
			ObtebexSDK.getBatteryLevel(),
			locationVersion,
			cpAttribute,
			ObtebexSDK.timeToString(time),
			(serverTime == 0)? "" : ObtebexSDK.timeToString(serverTime)));
		sb.append(String.format(Locale.ENGLISH, "  <signals>\n"));

		// Radio signals
		if(scanResults != null)
		for(int i = 0; i < scanResults.size(); i++)
		{
			WScanResult scanResult = scanResults.get(i);
			// Results stamped after the message time are skipped, to be sent with the next
			// message. Each offset is the age in ms: time minus the result's time.
			if(scanResult.time > time) continue;
			switch(scanResult.type)
			{
				case WScanResult.TYPE_WIFI:
					sb.append(String.format(Locale.ENGLISH, "    <signal type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\" real=\"%s\"/>\n",
						scanResult.BSSID, scanResult.level, scanResult.frequency, time - scanResult.time,
						(scanResult.real)? "true" : "false"));
					break;
				case WScanResult.TYPE_BLE:
					sb.append(String.format(Locale.ENGLISH, "    <signal type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\" real=\"%s\"/>\n",
						scanResult.BSSID, scanResult.level, time - scanResult.time,
						(scanResult.real)? "true" : "false"));
					break;
				case WScanResult.TYPE_BEACON:
					sb.append(String.format(Locale.ENGLISH, "    <signal type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\" real=\"%s\"/>\n",
						scanResult.BSSID, scanResult.level, scanResult.power, scanResult.battery,
						scanResult.distance, (time - scanResult.time), (scanResult.real)? "true" : "false"));
					break;
				case WScanResult.TYPE_WIFI_RTT:
					sb.append(String.format(Locale.ENGLISH, "    <signal type=\"WIFI_RTT\" bssid=\"%s\" rssi=\"%d\" distance=\"%f\" stddev=\"%f\" offset=\"%d\"/>\n",
						scanResult.BSSID, scanResult.level, scanResult.distance, scanResult.stddev, time - scanResult.time));
					continue;
				default:
					continue;
			}
		}
		sb.append(String.format(Locale.ENGLISH, "  </signals>\n"));
		sb.append(String.format(Locale.ENGLISH, "  <sensors>\n"));

		// Sensor measurements
		if(sensorResults != null)
		for(int i = 0; i < sensorResults.size(); i++)
		{
			SensorResult sensorResult = sensorResults.get(i);
			if(sensorResult.time > time) continue;
			switch(sensorResult.type)
			{
				case 101: // ACCELEROMETER
					// Every sensor result needs at least four values; the fourth is printed with
					// no decimals.
					sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"ACCELEROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
						sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3],
						(time - sensorResult.time)));
					break;
				case 102: // MAGNETOMETER
					sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"MAGNETOMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
						sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3],
						(time - sensorResult.time)));
					break;
				case 103: // GYROSCOPE
					sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"GYROSCOPE\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
						sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3],
						(time - sensorResult.time)));
					break;
				case 104: // BAROMETER
					sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"BAROMETER\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
						sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3],
						(time - sensorResult.time)));
					break;
				case 105: // ORIENTATION
					sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"ORIENTATION\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
						sensorResult.values[0], sensorResult.values[1], sensorResult.values[2], sensorResult.values[3],
						(time - sensorResult.time)));
					break;
				default:
					continue;
			}
		}

		// Only fixes from the GPS provider count. A fix 2.5 s old gives offset 2500; fixes 10 s or
		// older, or stamped after nanoTime, are left out.
		if (geoLocation != null && geoLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
		{
			long locTime = (nanoTime - geoLocation.getElapsedRealtimeNanos()) / 1000000;
			if (locTime >= 0 && locTime < 10000)
				sb.append(String.format(Locale.ENGLISH, "    <sensor type=\"LOCATION\" value=\"(%.8f, %.8f, %.8f, %.2f)\" offset=\"%d\"/>\n",
					geoLocation.getLatitude(),
					geoLocation.getLongitude(),
					geoLocation.getAltitude(),
					geoLocation.getAccuracy(),
					locTime));
		}

		sb.append(String.format(Locale.ENGLISH, "  </sensors>\n"));
		sb.append("</message>\n");

		return sb.toString();
	}

    /**
     * Parsing XML-message (received from NativeUtils)
     * Results are stored in deviceInfoList structure
     * @param xml - received message
     * @param deviceInfoList - parsing result
     */
	private synchronized boolean parseMessage(String xml, List<DeviceInfo> deviceInfoList)
	{
		try
		{
			if(mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
				return false;
			if(mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
				return false;

			InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document dom = mBuilder.parse(inputStream);
			Element root = dom.getDocumentElement();

			List<RoutePath> paths = new ArrayList<RoutePath>();
			List<Zone> zones = new ArrayList<Zone>();
			List<ZoneEvent> zoneEvents = new ArrayList<ZoneEvent>();

			// Values used when an element or attribute is absent; result 0 counts as success
			// below.
			int    result = 0;
			String device = null;
			int    messagePacketNumber = 0;
			long   time   = 0;

			// Unparsable attributes below keep their previous values
			if(root.getNodeName().equals("message"))
			{
				try { time = ObtebexSDK.timeFromString(root.getAttribute("time")); }
				catch(Throwable error) { }

				// Unlike time, a bad packetNumber falls back to 0.
				try { messagePacketNumber = Integer.parseInt(root.getAttribute("packetNumber")); }
				catch(Throwable error) { messagePacketNumber = 0; }
			}

			int   location    = 0;
			int   subLocation = 0;
			float x           = 0.0f;
			float y           = 0.0f;
			float r           = 0.0f;
			float azimuth     = 0.0f;
			float stepLength  = 0.0f;
			int   stepCount   = 0;

			NodeList nodes = root.getChildNodes();
			for(int i = 0; i < nodes.getLength(); i++)
			{
				try
				{
					if(nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;

					Element node = (Element) nodes.item(i);
					if(node.getNodeName().equals("device"))
					{
						try { device = node.getAttribute("id"); }
						catch(Throwable error) { }
						continue;
					}

					if(node.getNodeName().equals("result"))
					{
						try { result = Integer.parseInt(node.getAttribute("code")); }
						catch(Throwable error) { }
						continue;
					}

					// Each attribute is parsed on its own, so a bad value leaves only that field
					// at its earlier value. A later position element overrides an earlier one.
					if(node.getNodeName().equals("position"))
					{
						try { location = Integer.parseInt(node.getAttribute("location")); }
						catch(Throwable error) { }

						try { subLocation = Integer.parseInt(node.getAttribute("sublocation")); }
						catch(Throwable error) { }

						try { x = Float.parseFloat(node.getAttribute("x")); }
						catch(Throwable error) { }

						try { y = Float.parseFloat(node.getAttribute("y")); }
						catch(Throwable error) { }

						try { r = Float.parseFloat(node.getAttribute("r")); }
						catch(Throwable error) { }

						try { azimuth = Float.parseFloat(node.getAttribute("orientation")); }
						catch(Throwable error) { }
						continue;
					}

					if(node.getNodeName().equals("motion"))
					{
						try { stepLength = Float.parseFloat(node.getAttribute("stepLength")); }
						catch(Throwable error) { }

						try { stepCount = Integer.parseInt(node.getAttribute("stepCount")); }
						catch(Throwable error) { }
						continue;
					}

					if(node.getNodeName().equals("paths"))
					{
						NodeList pathNodes = node.getChildNodes();
						for(int j = 0; j < pathNodes.getLength(); j++)
						{
							if(pathNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

							Element pathElement = (Element) pathNodes.item(j);
							if(!pathElement.getNodeName().equals("path")) continue;

							RoutePath path = null;
							try
							{
								path = new RoutePath();

								NodeList pointNodes = pathElement.getElementsByTagName("point");
								NodeList eventNodes = pathElement.getElementsByTagName("event");

								path.length = Float.parseFloat(pathElement.getAttribute("length"));

								for(int k = 0; k < pointNodes.getLength(); k++)
								{
									Element pointElement = (Element) pointNodes.item(k);
									LocationPoint point  = new LocationPoint();

									// Points take the location id parsed so far in this message. A
									// path gets the real id only when the position element comes
									// before paths; otherwise its points carry 0.
									point.location    = location;
									point.subLocation = Integer.parseInt(pointElement.getAttribute("sublocation"));
									point.x           = Float.parseFloat(pointElement.getAttribute("x"));
									point.y           = Float.parseFloat(pointElement.getAttribute("y"));
									path.points.add(point);
								}

								for(int k = 0; k < eventNodes.getLength(); k++)
								{
									Element eventElement = (Element) eventNodes.item(k);
									RouteEvent event = new RouteEvent();

									event.type = Integer.parseInt(eventElement.getAttribute("type"));
									if(event.type < 1 || event.type > 3)
										throw new AndroidException("Invalid event type!");

									event.value    = Integer.parseInt(eventElement.getAttribute("value"));
									event.distance = Float.parseFloat(eventElement.getAttribute("distance"));
									path.events.add(event);
								}
							}
							catch(Throwable error)
							{
								Logger.d(TAG, 1, Log.getStackTraceString(error));
								Logger.d(TAG, 1, "Invalid route path");
								Logger.d(TAG, 1, xml);
								// A failed path is added as null, so the list keeps one entry per
								// path element, in order.
								path = null;
							}
							paths.add(path);
						}
						continue;
					} // End of PATHS

					if(node.getNodeName().equals("zones"))
					{
						Zone zone;
						NodeList zoneNodes = node.getChildNodes();
						for(int j = 0; j < zoneNodes.getLength(); j++)
						{
							if(zoneNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

							Element zoneElement = (Element) zoneNodes.item(j);
							if(!zoneElement.getNodeName().equals("zone")) continue;

							try
							{
								int id = Integer.parseInt(zoneElement.getAttribute("id"));
								// Zero, negative and unknown ids are dropped. mLocation must be
								// loaded; a failure here is only logged for that zone.
								if(id > 0 && (zone = mLocation.getZone(id)) != null)
									zones.add(zone);
							}
							catch(Throwable error)
							{
								Logger.d(TAG, 1, Log.getStackTraceString(error));
								Logger.d(TAG, 1, "Invalid zone");
								Logger.d(TAG, 1, xml);
							}
						}
					} // End of ZONES

					if(node.getNodeName().equals("zoneEvents"))
					{
						NodeList zoneEventNodes = node.getChildNodes();
						for(int j = 0; j < zoneEventNodes.getLength(); j++)
						{
							if(zoneEventNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

							Element zoneEventElement = (Element) zoneEventNodes.item(j);
							if(!zoneEventElement.getNodeName().equals("zoneEvent")) continue;

							try
							{
								int zoneId = Integer.parseInt(zoneEventElement.getAttribute("zoneId"));
								int eventType = Integer.parseInt(zoneEventElement.getAttribute("eventType"));
								// Events with a non-positive zoneId or unparsable attributes are
								// dropped without logging.
								if (zoneId > 0) {
									ZoneEvent zoneEvent = new ZoneEvent(zoneId, eventType);
									zoneEvents.add(zoneEvent);
								}
							}
							catch(Throwable error)
							{
							}
						}
					} // End of ZONE EVENTS
				} // End of nodes processing
				catch(Throwable error)
				{
					// Anything escaping the per-element handlers discards the whole message, and
					// nothing is added to the list.
					Logger.d(TAG, 1, Log.getStackTraceString(error));
					Logger.d(TAG, 1, xml);
					return false;
				}
			}

			// A missing or empty device id is replaced by this fixed placeholder.
			if(device == null || device.length() == 0)
				device = "00:00:00:00:00:00";

			DeviceInfo value = new DeviceInfo();
			value.id              = device;
			value.time            = time;
			value.errorCode       = result;
			value.zoneEvents_     = zoneEvents;
			value.packetNumber_   = messagePacketNumber;

			// Position, motion, paths, zones and coordinates are copied only for result code 0.
			// Zone events, time and packet number are always kept.
			if(value.errorCode == 0)
			{
				value.location     = location;
				value.subLocation  = subLocation;
				value.x            = x;
				value.y            = y;
				value.r            = r;
				value.azimuth      = azimuth;
				value.stepLength   = stepLength;
				value.stepCount    = stepCount;
				value.paths        = paths;
				value.zones        = zones;

				// Element 0 is latitude and element 1 longitude, for the local point on the given
				// sublocation.
				double[] coordinates = NativeUtils.jniGlobalCoordinates(subLocation, x, y);
				value.latitude = coordinates[0];
				value.longitude = coordinates[1];
			}

			deviceInfoList.add(value);
			return true;
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
			Logger.d(TAG, 1, xml);
			return false;
		}
	}

	/**
	 * Returns permissions string.
	 * @return the string of permissions.
    */
	public String getPermissions()
	{
		String msg = "";
		// Letters always come in the order b, w, m, g; e.g. everything but mobile network gives
		// "bwg", and nothing enabled gives "".
		if(isBluetoothEnabled())  msg += "b";
		if(isWifiEnabled())       msg += "w";
		if(isMobileNetworkEnabled())   msg += "m";
		if(isGpsProviderEnabled()) msg += "g";   // GPS provider status
		return msg;
	}

	/**
	 * Private method, that returns next message read from log file.
	 * @param in - input stream.
	 * @return read message
     */
	private String readNextMessage(FileInputStream in)
	{
		// Log messages are separated by a blank line, the framing navigate writes. The returned
		// text keeps the first newline of the pair, so "A\n\nB" yields "A\n". Each byte becomes
		// one char. At end of file, a trailing message without the separator is dropped and null
		// is returned.
		if(in == null) return null;
		try
		{
			char prev  = 0;
			char last  = 0;
			StringBuilder message = new StringBuilder();
			while(true)
			{
				int data = in.read();
				if(data < 0) break;
				last = (char)data;

				if(last == '\n' && prev == '\n')
					return message.toString();
				prev = last;
				message.append(last);
			}
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
			Logger.d(TAG, 1, "Unable to read log file!");
		}
		return null;
	}

	/**
	 * Private method that navigates location with given message.
	 * @param message - message for navigation
     */
	private boolean navigate(String message)
	{
		if(mLocation == null)
		{
			Logger.d(TAG, 1, "Error: location is not specified!");
			return false;
		}

		// Appended with a blank-line separator, the framing readNextMessage splits on.
		if(mLogFile != null)
			ObtebexSDK.logMessage(mLogFile, message + "\n\n", true);

		String outputXml = NativeUtils.jniNavigate(message);
		if(outputXml == null)
		{
			Logger.d(TAG, 1, "Error: output XML-messages are NULL!");
			return false;
		}
		
		// Captured once, so parsed infos go to the list that was current on entry even if setMode
		// replaces it meanwhile.
		List<DeviceInfo> deviceInfoList = mDeviceInfoList;
		// jniNavigate may return several results separated by two blank lines.
		List<String> output = Arrays.asList(outputXml.split("\n\n\n"));
		Logger.d(TAG, 3,  String.format(Locale.ENGLISH, "Output XML-messages count:\n%s\n", output.size()));

		// In economic mode only the first output message is parsed and published at once
		if (mMode == MODE_ECONOMIC) 
		{	
			String xml = output.get(0).replace("\n\n\n","");
			if(!parseMessage(xml, deviceInfoList))
			{
				Logger.d(TAG, 1, "Error: output XML-message is not valid");
				return false;
			}
			
			// The only processed message is already in the "deviceInfoList"
			publishDeviceInfo(deviceInfoList.get(0));
			deviceInfoList.clear();
		}
		else 
			for(int i = 0; i < output.size(); i++)
			{
				String xml = output.get(i).replace("\n\n\n","");
				if(!parseMessage(xml, deviceInfoList))
				{
					Logger.d(TAG, 1, "Error: output XML-message is not valid " + i);
					return false;
				}
			}

		return true;
	}

	/**
	 * Makes deviceInfo current, writes heatmap and zone records, and posts the listener callbacks
	 * to the UI thread. Fields are read into locals once, so a concurrent change affects only the
	 * next call. Does nothing without a location.
	 */
	private void publishDeviceInfo(DeviceInfo deviceInfo)
	{
		Location location = mLocation;
		DeviceInfo.Listener listener = mDeviceListener;
		PersistentStorage heatStorage = mHeatmapsStorage;
		Handler handler = mUIHandler;

		if(location == null) return;
		if(deviceInfo.errorCode == 0)
		{
			Logger.d(TAG, 3,  String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
				deviceInfo.id,
				deviceInfo.location, deviceInfo.subLocation,
				deviceInfo.x, deviceInfo.y, deviceInfo.azimuth));

			boolean postHeatmaps = ObtebexSDK.getParameter(mContext, "post_messages_enabled", true);
			// The timeout is in seconds: the default 10 gives 10000 ms between heatmap records.
			long postInterval = 1000 * ObtebexSDK.getParameter(mContext, "post_messages_timeout", 10);
			long prevPostTime = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");
			if(heatStorage != null && postHeatmaps && prevPostTime + postInterval < deviceInfo.time)
			{
				SubLocation subLocation = location.getSubLocation(deviceInfo.subLocation);
				if(subLocation != null)
				{
					String time = ObtebexSDK.timeToString(deviceInfo.time);
					ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
					// Coordinates are divided by the sublocation size, e.g. x 25 on a width of 100
					// gives kx 0.250000.
					String message = String.format(Locale.ENGLISH, "<H a=\"%s\" u=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
						ObtebexSDK.getWifiAddress(),
						deviceInfo.id, deviceInfo.subLocation,
						deviceInfo.x / subLocation.width,
						deviceInfo.y / subLocation.height,
						time);
					heatStorage.addMessage(message);
					heatStorage.sync();
					Logger.d(TAG, 2, "POST MESSAGE #" + heatStorage.size() + ": " + message);
				}
			}
		}
		else
		{
			Logger.d(TAG, 3,  "Device " + deviceInfo.id + ": errorCode=" + deviceInfo.errorCode);
		}
 
		// Set before posting. mUpdateDeviceRunnable reads mDeviceInfo when it runs, so it may
		// deliver a newer info than this one.
		mDeviceInfo = deviceInfo;
		if(listener != null && handler != null)
			handler.post(mUpdateDeviceRunnable);

		Zone.Listener zoneListener = mZoneListener;
		PersistentStorage zoneStorage = mZonesStorage;
		// Zone records carry the wall-clock time of publishing, not deviceInfo.time.
		long zonesTime = ObtebexSDK.currentTimeMillis();
		boolean postZones = ObtebexSDK.getParameter(mContext, "post_zones_enabled", true);
		String uploadUrl = ObtebexSDK.getParameter(mContext, "zone_listener_upload_link", "");

		for (ZoneEvent zoneEvent : deviceInfo.zoneEvents_) {
			if (zoneStorage != null && postZones) {
				String message = String.format(Locale.ENGLISH,
						"<H device_id=\"%s\" subloc=\"%d\" zone=\"%d\" action=\"%d\" datetime=\"%d\" />",
						deviceInfo.getId(), deviceInfo.getSubLocationId(), zoneEvent.zoneId, zoneEvent.eventType, zonesTime);
				zoneStorage.addMessage(message);
				zoneStorage.sync();
			}
			// Callbacks are posted when there is a listener or an upload link; the runnables check
			// each one separately.
			if ((zoneListener != null || !"".equals(uploadUrl)) && handler != null) {
				switch (zoneEvent.eventType) {
					case ZoneEvent.ENTER:
						// mLocation must still be loaded. A new Zone is built from the location's
						// zone and queued in mEnterZone for the runnable.
						mEnterZone.add(new Zone(mLocation.getZone(zoneEvent.zoneId)));
						handler.post(mEnterZoneRunnable);
						break;
					case ZoneEvent.LEAVE:
					case ZoneEvent.LEAVE_BY_TIMEOUT:
						mLeaveZone.add(new Zone(mLocation.getZone(zoneEvent.zoneId)));
						handler.post(mLeaveZoneRunnable);
						break;
					default:
						break;
				}
			}
		}
	}

	final Runnable mEnterZoneRunnable = new Runnable() {
		@Override
		public void run() {
			Zone zone = mEnterZone.poll();
			Zone.Listener zoneListener = mZoneListener;

			if (zoneListener != null && zone != null) {
				zoneListener.onEnterZone(zone);
			}
			String uploadUrl = ObtebexSDK.getParameter(mContext, "zone_listener_upload_link", "");
			String authCode = ObtebexSDK.getParameter(mContext, "zone_listener_authorization", "");
			String appUserId = ObtebexSDK.getParameter(mContext, "zone_listener_app_user_id", "");
			if (!"".equals(uploadUrl)) {
				// The upload is sent whether or not a listener is set, using the parameters
				// current when the runnable runs.
				NetworkUtils.doPostZoneListenerEventsBy(uploadUrl, authCode, appUserId, "enterZone", zone.getName());
			}
		}
	};

	final Runnable mLeaveZoneRunnable = new Runnable() {
		@Override
		public void run() {
			Zone zone = mLeaveZone.poll();
			Zone.Listener zoneListener = mZoneListener;

			if (zoneListener != null && zone != null) {
				zoneListener.onLeaveZone(zone);
			}
			String uploadUrl = ObtebexSDK.getParameter(mContext, "zone_listener_upload_link", "");
			String authCode = ObtebexSDK.getParameter(mContext, "zone_listener_authorization", "");
			String appUserId = ObtebexSDK.getParameter(mContext, "zone_listener_app_user_id", "");
			if (!"".equals(uploadUrl)) {
				NetworkUtils.doPostZoneListenerEventsBy(uploadUrl, authCode, appUserId, "exitZone", zone.getName());
			}
		}
	};

	final Runnable mUpdateDeviceRunnable = new Runnable() {
		@Override
		public void run() {
			DeviceInfo deviceInfo = mDeviceInfo;
			DeviceInfo.Listener listener = mDeviceListener;

			if (listener != null && deviceInfo != null) {
				listener.onUpdate(deviceInfo);
			}
		}
	};

	/**
	 * Main loop: builds messages from the measured data and passes them
	 * to the navigation algorithm according to the current mode.
     */
	@Override
	public void run()
	{
		long  moveTime        = 1000;
		long  curTime         = 0;
		long  lastMessageTime = 0;

		long  activePhaseTimeout = 10000;
		long  sleepPhaseTimeout  = 30000;
		boolean navigationEnabled = false;

		final long messageInterval = 1000;

		Location location = null;
		List<DeviceInfo> deviceInfoList = null;

		android.location.Location geoLocation = null;
		// Seeded with the last known fix, so a fix already present at start is not sent as new.
		android.location.Location lastGeoLocation = ObtebexSDK.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Prepares a Looper for this thread. Both storages are created only here, so
		// getHeatmapsStorage and getZonesStorage return null until run() has started.
		Looper.prepare();
		mHeatmapsStorage = new PersistentStorage(mContext, "heatmaps", 1000);
		mZonesStorage = new PersistentStorage(mContext, "zonemaps", 1000);
		Map<String,String> msgMap = new TreeMap<String, String>();

		while(!Thread.interrupted())
		{
		try
		{
			// The debug level is re-read on every pass, so changes take effect without a restart.
			Logger.setLogLevel(ObtebexSDK.getParameter(mContext, "debug_level", 0));
			curTime          = ObtebexSDK.currentTimeMillis();
			location         = mLocation;
			deviceInfoList   = mDeviceInfoList;
			geoLocation      = ObtebexSDK.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// Only a GPS fix newer than the previous one is passed to the message
			if (geoLocation != null) {
				// Compared by fix time, so the same fix returned again on later passes is not
				// resent.
				if (lastGeoLocation == null || geoLocation.getTime() > lastGeoLocation.getTime()) {
					lastGeoLocation = geoLocation;
				} else {
					geoLocation = null;
				}
			}

			NavigationHelper.update();

			int mode = mMode;
			// continue still runs the finally block, so idle and scan modes poll once per second
			// and build no messages.
			if(mode == MODE_IDLE || mode == MODE_SCAN) {
				msgMap.clear();
				moveTime = 1000;
				continue;
			}

			else if(mode == MODE_NORMAL)
			{
				if(location == null) continue;
				if(curTime >= lastMessageTime)
				{
					deviceInfoList.clear();

					List<WScanResult>  scanResults   = mMeasureThread.getScanResults(mScanTime);
					List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
					long sleepTime = ObtebexSDK.currentTimeMillis();
					// The pre-increment makes the first packet number 1.
					String message = buildMessage(curTime, ++mPacketNumber, scanResults, sensorResults, geoLocation, null);

					// The next fetch starts just after curTime. Results stamped later than curTime
					// were skipped by buildMessage and fall into the next window, so nothing is
					// sent twice or dropped.
					mScanTime = mSensorTime = curTime + 1;
					mTotalMessages++;
					Logger.d(TAG, 3,  "Processing XML-message:\n" + message + "\n");
					Logger.d(TAG, 3,  "Location file: " + location.mapFile);

					navigate(message);
					Logger.d(TAG, 3,  "Time for navigate is: " + (ObtebexSDK.currentTimeMillis() - sleepTime));
					// One navigation message per messageInterval (1000 ms). moveTime 0 makes the
					// next pass start publishing the returned infos without sleeping.
					lastMessageTime = curTime + messageInterval;
					moveTime        = 0;
				}
				else if(!deviceInfoList.isEmpty())
				{
					// Skipping device infos superseded by newer ones that are already due
					while(deviceInfoList.size() > 1 && deviceInfoList.get(1).getTime() <= curTime)
						deviceInfoList.remove(0);

					DeviceInfo deviceInfo = deviceInfoList.get(0);
					if(deviceInfo.getTime() <= curTime)
					{
						publishDeviceInfo(deviceInfo);
						deviceInfoList.remove(0);
					}

					// Sleep until the next message or the next queued info, whichever is sooner.
					// For example, lastMessageTime 5000, curTime 4200 and next info time 4500 give
					// min(800, 300) = 300 ms.
					moveTime = lastMessageTime - curTime;
					if(!deviceInfoList.isEmpty())
					{
						long t = deviceInfoList.get(0).getTime();
						moveTime = Math.min(moveTime, t - curTime);
					}
					moveTime = Math.max(moveTime, 0);
				}
				// Caps the sleep at 1 s, so changes of mode, location and parameters are picked up
				// at least once per second.
				moveTime = Math.min(moveTime, 1000);
			}
			else if(mode == MODE_ECONOMIC)
			{
				// All economic parameters are re-read on every pass, so changes apply without
				// calling setMode again.
				navigationEnabled = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled", false);
				boolean bluetoothScan = ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
				boolean wifiScan      = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled",      false);
				boolean sensors       = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled",        false);
				boolean   gps = ObtebexSDK.getParameter(mContext, "economic__gps_enabled",            false);

				// Phases' length in ms
				activePhaseTimeout      = 1000 * ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout",   10);
				sleepPhaseTimeout       = 1000 * ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout",    30);

				// Holds the end of the last sleep phase. setMode does not reset it, so re-entering
				// economic mode still waits for a sleep phase that has not finished.
				long sleepPhaseEnd      = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");
				moveTime = 1000;

				// Set True measurements in active phase
				if (mActivePhaseTime == 0) {
					if (curTime >= sleepPhaseEnd && activePhaseTimeout > 0) {
						Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + (activePhaseTimeout / 1000) + " sec)");

						mMeasureThread.setBluetoothScanEnabled(bluetoothScan);
						mMeasureThread.setWifiScanEnabled(wifiScan);
						mMeasureThread.setGpsScanEnabled(gps);
						mSensorThread.setSensorsEnabled(sensors);

						mActivePhaseTime = curTime;
					}
				}
				// Set Empty measurements in sleep phase
				else if (curTime - mActivePhaseTime >= activePhaseTimeout && sleepPhaseTimeout > 0) {
					Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");

					mMeasureThread.setBluetoothScanEnabled(false);
					mMeasureThread.setWifiScanEnabled(false);
					mMeasureThread.setGpsScanEnabled(false);
					mSensorThread.setSensorsEnabled(false);

					// Add sleep phase interval to the end of active phase
					ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE",  curTime + sleepPhaseTimeout);
					mActivePhaseTime = 0;
				}
				// Navigation only when enabled
				else if (location != null && navigationEnabled) {
					List<WScanResult>  scanResults = mMeasureThread.getScanResults(mScanTime);
					List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
					mScanTime = mSensorTime = curTime + 1;
					String message = buildMessage(curTime, ++mPacketNumber, scanResults, sensorResults, geoLocation, null);

					mTotalMessages++;
					Logger.d(TAG, 3,  "Processing XML-message:\n" + message + "\n");
					Logger.d(TAG, 3,  "Location file: " + location.mapFile);

					if(navigate(message))
					{
						Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => navigate done!");
					}
				}
			}
		} // End of try block
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
		}
		finally
		{
			if(moveTime > 0)
			{
				try
				{
					Thread.sleep(moveTime);
				}
				catch(InterruptedException error)
				{
					// The caught exception clears the interrupt flag, and so does
					// Thread.interrupted() in the loop condition. Setting it again here lets the
					// loop condition see it and end the loop.
					interrupt();
					Logger.d(TAG, 2,  "NavigationThread: INTERRUPTED");
					continue;
				}
			}
		}
		} // End of "while" loop

		// Pending heatmap and zone messages are synced before the references are dropped.
		if(mHeatmapsStorage != null)
		{
			mHeatmapsStorage.sync();
			mHeatmapsStorage = null;
		}

		if(mZonesStorage != null)
		{
			mZonesStorage.sync();
			mZonesStorage = null;
		}

		try
		{
			NavigationHelper.onStop();
			Logger.d(TAG, 2,  "Joining with Measure thread");
			// Each child thread is interrupted and then joined in turn. An exception from the
			// first join skips stopping the sensor thread.
			mMeasureThread.interrupt();
			mMeasureThread.join();

			Logger.d(TAG, 2,  "Joining with Sensor thread");
			mSensorThread.interrupt();
			mSensorThread.join();
		}
		catch(Throwable error)
		{
			Logger.d(TAG, 1, Log.getStackTraceString(error));
			Logger.d(TAG, 1, "Joining error!");
		}
		Logger.d(TAG, 2, "Stopped");
	}
}

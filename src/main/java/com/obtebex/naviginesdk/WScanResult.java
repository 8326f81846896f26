package com.obtebex.naviginesdk;

/**
 * One radio measurement. The natural order sorts by time, then type, then BSSID.
 */
public class WScanResult implements Comparable<WScanResult>
{
	// Result types:
	public static final int TYPE_WIFI = 1;          ///< ordinary wifi
	public static final int TYPE_BLE = 2;           ///< bluetooth low energy
	public static final int TYPE_BEACON = 3;        ///< iBeacon or Eddystone
	public static final int TYPE_WIFI_RTT = 4;      ///< wifi with round-trip time measurement

	// Location measurement input:
	public String SSID = "";                        ///< both: ssid for wifi, universal beacon uuid (or namespace+beacon) for beacon
	public String BSSID = "";                       ///< both: bssid for wifi, mac address for ble and wifi-rtt, major.minor for beacon
	public int type = 0;                            ///< both: one of TYPE_* constants, see above
	public int level = 0;                           ///< both: received signal strength (measured in dBm)
	public int power = 0;                           ///< beacon: transmitted signal strength at 1 meter (measured in dBm)
	public int battery = 0;                         ///< beacon: battery voltage (measured in mV)
	public int frequency = 0;                       ///< wifi: frequency in MHz
	public float distance = 0.0f;                   ///< wifi-rtt: distance in meters
	public float stddev = 0.0f;                     ///< wifi-rtt: standard deviation of distance measurement (in meters)
	public long time = 0;                           ///< Scan time in milliseconds since epoch, e.g. System.currentTimeMillis();

	// Additional fields:
	boolean real = true;                    ///< true if scan result is real (got from user device), false if fake

	public WScanResult()
	{
	}

	public WScanResult(WScanResult other)
	{
		SSID      = other.SSID;
		BSSID     = other.BSSID;
		type      = other.type;
		level     = other.level;
		power     = other.power;
		battery   = other.battery;
		frequency = other.frequency;
		distance  = other.distance;
		stddev    = other.stddev;
		time      = other.time;
		real      = other.real;
	}

	/**
	 * A null ssid or bssid becomes "", so compareTo does not meet a null BSSID for results built
	 * here. stddev is not a parameter and stays 0.
	 */
	public WScanResult(String ssid, String bssid, int _type, int _level, int _power, int _battery,
			   int _frequency, float _distance, long _time)
	{
		SSID      = (ssid != null)? ssid: "";
		BSSID     = (bssid != null)? bssid: "";
		type      = _type;
		level     = _level;
		power     = _power;
		battery   = _battery;
		frequency = _frequency;
		distance  = _distance;
		time      = _time;
	}

	/**
	 * Results with equal time, type and BSSID compare as 0 whatever their level, so a sorted set
	 * keeps only one of them.
	 */
	public int compareTo(WScanResult other)
	{
		if (this.time < other.time) return -1;
		if (this.time > other.time) return 1;
		if (this.type < other.type) return -1;
		if (this.type > other.type) return 1;
		return this.BSSID.compareTo(other.BSSID);
	}
}

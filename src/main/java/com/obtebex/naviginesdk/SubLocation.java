package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.obtebex.naviginesdk.svg.SVG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Object which describes sub-location entity.
 * 
 * <p>
 * A location can have several levels, which are referred to as "sub-locations".
 * Each floor of a building, for instance, would be represented by one sub-location.
 */
public class SubLocation {
	/**
	 * Defines maximal bitmap size in pixels.
	 * 
	 * Bitmaps with size which is higher than BITMAP_MAX_SIZE
	 * will be scaled down to fit into BITMAP_MAX_SIZE pixels.
	 * Default value is set to 4192 * 4192.
	 */
	public static int BITMAP_MAX_SIZE = 4192 * 4192;

	@Deprecated
	public int           id;
	@Deprecated
	public int           location;
	@Deprecated
	public String        name;
	@Deprecated
	public float         width;
	@Deprecated
	public float         height;
	@Deprecated
	public float         azimuth;
	@Deprecated
	public double        latitude;
	@Deprecated
	public double        longitude;
	@Deprecated
	public List<MeasureObject> measureList;
	@Deprecated
	public List<Beacon>  beacons;
	@Deprecated
	public List<Venue>   venues;
	@Deprecated
	public List<Zone>    zones;

	String        mapFile;       // Map file
	@Deprecated
	public String svgFile;       // .svg image file pathname in map file
	@Deprecated
	public String pngFile;       // .png image file pathname in map file
	@Deprecated
	public String jpgFile;       // .jpg image file pathname in map file
	String        updateFile;    // .zip file for location update
	String        actionsFile;   // .bin file for user actions
	
	SubLocationImage image;

	@Deprecated
    public SubLocation()
    {
        this.id        = 0;
        this.location  = 0;
        this.name      = "";
        this.width     = 0.0f;
        this.height    = 0.0f;
        this.azimuth   = 0.0f;
        this.latitude  = 0.0f;
        this.longitude = 0.0f;
        measureList    = new ArrayList<MeasureObject>();
        beacons        = new ArrayList<Beacon>();
        venues         = new ArrayList<Venue>();
        zones          = new ArrayList<Zone>();

        mapFile        = "";
        updateFile     = "";
        actionsFile    = "";
        svgFile        = "";
        pngFile        = "";
        jpgFile        = "";
    }
    
	/**
	 * Fields are first reset to their defaults and then overwritten from loc. Measure objects,
	 * beacons, venues and zones are copied element by element through their copy constructors.
	 */
	@Deprecated
    public SubLocation(SubLocation loc)
    {
        this.id        = 0;
        this.location  = 0;
        this.name      = "";
        this.width     = 0.0f;
        this.height    = 0.0f;
        this.azimuth   = 0.0f;
        this.latitude  = 0.0f;
        this.longitude = 0.0f;
        measureList    = new ArrayList<MeasureObject>();
        beacons        = new ArrayList<Beacon>();
        venues         = new ArrayList<Venue>();
        zones          = new ArrayList<Zone>();

        mapFile        = "";
        updateFile     = "";
        actionsFile    = "";
        svgFile        = "";
        pngFile        = "";
        jpgFile        = "";
        
        this.id        = loc.id;
        this.location  = loc.location;
        this.name      = loc.name;
        this.svgFile   = loc.svgFile;
        this.pngFile   = loc.pngFile;
        this.jpgFile   = loc.jpgFile;
        this.width     = loc.width;
        this.height    = loc.height;
        this.azimuth   = loc.azimuth;
        this.latitude  = loc.latitude;
        this.longitude = loc.longitude;
        // getImage() returns the field, so both objects refer to the same SubLocationImage.
        this.image     = loc.getImage();
        
        for(int i = 0; i < loc.measureList.size(); i++) {
            this.measureList.add(new MeasureObject(loc.measureList.get(i)));
        }

        for(int i = 0; i < loc.beacons.size(); i++) {
            this.beacons.add(new Beacon(loc.beacons.get(i)));
        }

        for(int i = 0; i < loc.venues.size(); i++) {
            this.venues.add(new Venue(loc.venues.get(i)));
        }

        for(int i = 0; i < loc.zones.size(); i++) {
            this.zones.add(new Zone(loc.zones.get(i)));
        }

        this.mapFile     = loc.mapFile;
        this.updateFile  = loc.updateFile;
        this.actionsFile = loc.actionsFile;
    }

	/**
	 * Returns sub-location identifier.
	 */
	public int getId() {
		return id;
	}
	/**
	 * Returns the location in which the sub-location belongs to.
	 */
	public int getLocationId() {
		return location;
	}
	/**
	 * Returns the name of the sub-location.
	 */
	public String getName() {
		return name;
	}
	/**
	 * Returns the width of the sub-location.
	 */
	public float getWidth() {
		return width;
	}
	/**
	 * Returns the height of the sub-location.
	 */
	public float getHeight() {
		return height;
	}
	/**
	 * Returns the azimuth of the sub-location.
	 */
	public float getAzimuth() {
		return azimuth;
	}
	/**
	 * Returns starting point latitude.
	 */
	public double getLatitude() {
		return latitude;
	}
	/**
	 * Returns starting point longitude.
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Returns the list of measurement objects for this sub-location.
	 */
	public List<MeasureObject> getMeasureList() {
	    // This is the live list, so changes by the caller affect this object. The beacon, venue
	    // and zone getters return read-only views instead.
	    return measureList;
	}
	/**
	 * Returns the list of beacons for this sub-location.
	 */
	public List<Beacon> getBeacons() {
		// The view cannot be modified through it, but later changes to the backing list are still
		// visible.
		return Collections.unmodifiableList(beacons);
	}
	/**
	 * Returns the list of venues for this sub-location.
	 */
	public List<Venue> getVenues() {
		return Collections.unmodifiableList(venues);
	}
	/**
	 * Returns the list of zones for this sub-location.
	 */
	public List<Zone> getZones() {
		return Collections.unmodifiableList(zones);
	}
	
	/**
	 * Returns true if this sub-location is valid
	 * (both its id and its location id are positive).
	 */
	public boolean isValid() {
	    return (id > 0 && location > 0);
	}
	
	/**
	 * Returns the image of the sub-location.
	 */
	public SubLocationImage getImage() {
	    return image;
	}

	/**
	 * Returns the map in svg format for this sub-location.
	 * 
     * Map is returned as byte[] and can be converted to the following class:
     * @see com.obtebex.naviginesdk.svg.SVG
	 * 
	 * @deprecated Use {@link #getImage()} instead.
	 */
	@Deprecated
	public byte[] getSvgImage()
	{
	    try
	    {
    	    // An empty entry, a missing entry and any thrown error all yield null.
    	    byte[] fileData = NativeUtils.jniZipReadFile(mapFile, svgFile);
            if (fileData == null || fileData.length == 0) return null;
            return fileData;
	    }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            return null;
        }
	}
	
    /**
    * Returns the map in png format for this sub-location.
    * @deprecated Use {@link #getImage()} instead.
    */
	@Deprecated
	public byte[] getPngImage()
	{
	    try
	    {
	        byte[] fileData = NativeUtils.jniZipReadFile(mapFile, pngFile);
	        if (fileData == null || fileData.length == 0) return null;
	        return fileData;
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            return null;
        }
	}
	
    /**
     * Returns the map in jpg format for this sub-location.
     * @deprecated Use {@link #getImage()} instead.
     */
	@Deprecated
	public byte[] getJpgImage()
    {
        try
        {
            byte[] fileData = NativeUtils.jniZipReadFile(mapFile, jpgFile);
            if (fileData == null || fileData.length == 0) return null;
            return fileData;
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            return null;
        }
    }
    /**
    * Returns the map picture in svg format for this sub-location.
    * @deprecated Use {@link #getImage()} instead.
    */
	@Deprecated
	public Picture getPicture()
    {
        try
        {
            // Accessing the vector map
            if (svgFile == null || svgFile.length() == 0) return null;
            byte[] fileData = NativeUtils.jniZipReadFile(mapFile, svgFile);
            if (fileData == null || fileData.length == 0)
                return null;
            // The bytes are decoded with the platform default charset.
            return SVG.getFromString(new String(fileData)).getPicture();
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            return null;
        }
    }
    /**
    * Returns the map picture in bitmap format for this sub-location.
    * @deprecated Use {@link #getImage()} instead.
    */
    @Deprecated
    public Bitmap getBitmap() {
        return getBitmap(BITMAP_MAX_SIZE);
    }
    /**
    * Returns the map picture in bitmap format for this sub-location.
    * @deprecated Use {@link #getImage()} instead.
    */
	@Deprecated
	public Bitmap getBitmap(int maxImageSize)
	{
		// Looking for a bitmap image (first try PNG, then JPG)
		String imageFile = null;
		// PNG takes precedence when both a PNG and a JPG entry are named. With neither, the result
		// is null and the archive is not read.
		if (pngFile != null && pngFile.length() > 0) imageFile = pngFile;
		else if (jpgFile != null && jpgFile.length() > 0) imageFile = jpgFile;
		
		if (imageFile == null) return null;
        byte[] fileData = NativeUtils.jniZipReadFile(mapFile, imageFile);
        if (fileData == null || fileData.length == 0)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, "Unable to read file " + imageFile);
            return null;
        }
        
	    try
	    {
	        BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the header to get outWidth and outHeight, and allocates no
			// pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
			int width  = options.outWidth;
			int height = options.outHeight;
			int sampleSize = 1;
			// The limit is a pixel count, not a side length. With the default 17,572,864 (4192 *
			// 4192), an 8000x6000 image (48,000,000) needs sampleSize 2, giving 4000x3000 =
			// 12,000,000.
			while(width * height > maxImageSize)
			{
			    sampleSize++;
			    width  = options.outWidth  / sampleSize;
			    height = options.outHeight / sampleSize;
			}
			
			while(true) try
            {
                Logger.d("OBTEBEX_SDK.Navigation", 2, "Decoding image '"+imageFile+"' to size "+width+"x"+height+", sampleSize="+sampleSize);
                options.inPreferQualityOverSpeed = true;
                options.inJustDecodeBounds = false;
                // BitmapFactory rounds inSampleSize down to a power of two, so a computed 3
                // decodes like 2. The logged size can then differ from the decoded bitmap.
                options.inSampleSize = sampleSize;
                options.inMutable = false;
                return BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
            }
            catch(OutOfMemoryError error)
            {
                Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(error));
                // After OutOfMemoryError the sample size is doubled and decoding is retried. The
                // loop ends only by returning a bitmap (or null from the decoder) or by a non-OOM
                // throwable reaching the outer catch.
                sampleSize *= 2;
                width  /= 2;
                height /= 2;
            }
        }
        catch(Throwable e)
        {
            Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
            Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid or corrupted image file: " + imageFile);
            return null;
        }
	}

    /**
     * Transforms local coordinates to global ones.
     *
     * @hide
     */
    public GlobalPoint getGlobalCoordinates(LocationPoint lp)
    {
        // A point from another location or sub-location yields a default GlobalPoint, as does a
        // NaN result from the native transform.
        if (lp.location != location || lp.subLocation != id) return new GlobalPoint();
        double[] coords = NativeUtils.jniGlobalCoordinates(id, lp.x, lp.y);
        if (Double.isNaN(coords[0]) || Double.isNaN(coords[1])) return new GlobalPoint();
        return new GlobalPoint(coords[0], coords[1]);
    }

	/**
	 * Transforms global coordinates to local ones.
	 *
	 * @hide
	 */
	public LocationPoint getLocationCoordinates(GlobalPoint gp)
	{
	    // The point is not checked against this sub-location. The results are narrowed to float.
	    double[] coords = NativeUtils.jniLocalCoordinates(id, gp.latitude, gp.longitude);
	    if (Double.isNaN(coords[0]) || Double.isNaN(coords[1])) return new LocationPoint();
	    return new LocationPoint(location, id, (float)coords[0], (float)coords[1]);
	}

    /**
    * Returns the beacon with given id.
     *
     * @hide
    */
	public Beacon getBeacon(int beaconId)
	{
	    // Linear scan that returns the first beacon with a matching id, or null if none matches.
	    // The venue and zone lookups below work the same way.
	    Beacon result = null;
		for(int i = 0; i < beacons.size(); i++) {
			Beacon beacon = beacons.get(i);
			if (beacon.id == beaconId) {
				result = beacon;
				break;
			}
		}
		return result;
	}

    /**
     * Returns the venue with given id.
     *
     * @hide
     */
    public Venue getVenue(int venueId)
    {
        Venue result = null;
        for(int i = 0; i < venues.size(); i++) {
            Venue venue = venues.get(i);
            if (venue.id == venueId) {
                result = venue;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the zone with given id.
     *
     * @hide
     */
    public Zone getZone(int zoneId)
    {
        Zone result = null;
        for(int i = 0; i < zones.size(); i++) {
            Zone zone = zones.get(i);
            if (zone.id == zoneId) {
                result = zone;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the zone with given alias.
     *
     * @hide
     */
    public Zone getZone(String alias)
    {
        Zone result = null;
        for(int i = 0; i < zones.size(); i++) {
            Zone zone = zones.get(i);
            // The match is an exact, case-sensitive string comparison.
            if (zone.alias.equals(alias)) {
                result = zone;
                break;
            }
        }
        return result;
    }
}

package com.obtebex.naviginesdk;

/** The class represents a particular global point on the surface of the Earth.
  * 
  * Parameters latitude and longitude represent coordinates of the global point in degrees.
  * 
  * Latitude and longitude values define the location of the global point on the surface of the globe.
  * 
  * Latitude and longitude are the numbers that, together, can be used to uniquely determine any location on the surface of the globe.
  * Values of latitude parameter are from -90 to +90 degrees.
  * Values up to 90 degrees represent the position somewhere on the northern hemisphere of the Earth,
  * and values down to -90 degrees represent the position of some point on the south hemisphere.
  * The longitude of a location is an angle that points east or west of the north-south line from the Prime Meridian to the pole (on the other side of the globe).
  * Valid value of longitude is from -180 to +180 degrees.
  */

public class GlobalPoint
{
  /** Default constructor of GlobalPoint class. Creates GlobalPoint object with latitude and longitude parameters equal to NaN.
    */
  public GlobalPoint()
  {
    // NaN marks an unset point. isValid rejects it, so distanceTo on a default point returns NaN.
    latitude  = Double.NaN;
    longitude = Double.NaN;
  }
  
  /** The constructor of GlobalPoint class with one argument.
    * @param point Another GlobalPoint object.
    */
  public GlobalPoint(GlobalPoint point)
  {
    // point must not be null. Both coordinates are taken as they are, including NaN or
    // out-of-range values.
    latitude  = Double.NaN;
    longitude = Double.NaN;
    latitude  = point.latitude;
    longitude = point.longitude;
  }
  
  /** The constructor of GlobalPoint class with latitude and longitude arguments.
    * @param latitude Latitude (value from -90.0 to 90.0 degrees).
    * @param longitude Longitude (value from -180.0 to 180.0 degrees).
    */
  public GlobalPoint(double latitude, double longitude)
  {
    this.latitude  = latitude;
    this.longitude = longitude;
  }
  
  /** Returns latitude value in degrees.
    * @return latitude of current GlobalPoint.
    */
  public double getLatitude()
  {
    return latitude;
  }

  /** Returns longitude value in degrees.
    * @return longitude of current GlobalPoint.
    */
  public double getLongitude()
  {
    return longitude;
  }

  /** Method indicates validity of current GlobalPoint object.
    * @return true if latitude and longitude are not NaN, |latitude| is at most 89 and |longitude| is at most 180 degrees.
    */
  public boolean isValid()
  {
    // The constructor accepts latitudes up to ±90, but this check rejects points within one degree
    // of either pole.
    return !Double.isNaN(latitude) &&
           !Double.isNaN(longitude) &&
           Math.abs(latitude) <= 89.0 &&
           Math.abs(longitude) <= 180.0;
  }

  /** Method finds a distance between current GlobalPoint and other GlobalPoint object.
    * @param gpt Another GlobalPoint object.
    * @return Distance value in meters, or NaN if either point is invalid.
    */
  public double distanceTo(GlobalPoint gpt)
  {
    // gpt must not be null.
    if (!this.isValid() || !gpt.isValid()) return Double.NaN;
    double lat1 = this.latitude;
    double lat2 = gpt.latitude;
    double lon1 = this.longitude;
    double lon2 = gpt.longitude;
    double R = EQUATOR_RADIUS;
    double PI = Math.PI;
    // Haversine formula on a sphere with the equatorial radius. Example: two points one degree of
    // latitude apart on the same meridian give c ≈ 0.0174533 rad and d ≈ 111,319 m. The signs of
    // dLat and dLon do not matter because each is squared.
    double dLat = (lat1 - lat2) * PI / 180.0;
    double dLon = (lon1 - lon2) * PI / 180.0;
    double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1 * PI / 180.0) * Math.cos(lat2 * PI / 180.0);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    double d = R * c;
    return d;
  }
  
  public static final double EQUATOR_RADIUS = 6378137.0;
  public double latitude;
  public double longitude;
}

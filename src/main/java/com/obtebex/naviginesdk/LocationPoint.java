package com.obtebex.naviginesdk;

import android.graphics.PointF;

/** The class represents a particular point referred to some SubLocation of current Location.
  * 
  * Parameters "x" and "y" represent coordinates of current point on the SubLocation.
  * 
  * Coordinates which represented by these parameters are local, i.e. global coordinates have unique values for whole world,
  * however, if we want to, for example, draw a point object on a canvas of current sublocation, we can paste immediately these
  * coordinates without any transmutations of this values to uniquely determine the position of the point object on the canvas of current sublocation.
  */

public class LocationPoint
{
  /** Default constructor of LocationPoint class. Creates LocationPoint object with zero values of all parameters.
    */
  public LocationPoint()
  {
    // Zero ids make the default point invalid, so distanceTo on it returns NaN.
    location = 0;
    subLocation = 0;
    x = 0;
    y = 0;
  }
  
  /** The constructor of LocationPoint class with one argument.
    * @param point Another LocationPoint object.
    */
  public LocationPoint(LocationPoint point)
  {
    // point must not be null. All four fields are copied as they are.
    location = 0;
    subLocation = 0;
    x = 0;
    y = 0;
    location = point.location;
    subLocation = point.subLocation;
    x = point.x;
    y = point.y;
  }
  
  /** The constructor of LocationPoint class with several arguments.
    * @param location Current location id.
    * @param subLocation Current sublocation id.
    * @param x X coordinate of point (float value).
    * @param y Y coordinate of point (float value).
    */
  public LocationPoint(int location, int subLocation, float x, float y)
  {
    // No range checks are made, so an invalid point can be built here.
    this.location = location;
    this.subLocation = subLocation;
    this.x = x;
    this.y = y;
  }
  
  /** Method returns current location id.
    * @return current location id.
    */
  public int getLocationId()
  {
    return this.location;
  }

  /** Method returns current sublocation id.
    * @return current sublocation id.
    */
  public int getSubLocationId()
  {
    return this.subLocation;
  }

  /** Method returns current point's x coordinate.
    * @return x coordinate of current point (float value).
    */
  public float getX()
  {
    return this.x;
  }

  /** Method returns current point's y coordinate.
    * @return y coordinate of current point (float value).
    */
  public float getY()
  {
    return this.y;
  }

  /** Method indicates validity of current LocationPoint object.
    * @return true if LocationPoint object has positive location and sublocation id values.
    */
  public boolean isValid()
  {
    // Zero or negative ids count as unset.
    return (this.location > 0) && (this.subLocation > 0);
  }

  /** Method finds a distance between current LocationPoint and other LocationPoint.
    * @param point Another LocationPoint object.
    * @return Distance value, or NaN if the points are invalid or lie on different sublocations.
    */
  public float distanceTo(LocationPoint point)
  {
    // Only this point's validity is checked. The other point must carry the same ids, so it is
    // then valid too. point must not be null. Points on different locations or sublocations give
    // NaN rather than a distance.
    if (!isValid() || location != point.location || subLocation != point.subLocation) return Float.NaN;
    // Euclidean distance in the sublocation's own coordinate units. Example: (0, 0) to (3, 4)
    // gives 5.
    return PointF.length(x - point.x, y - point.y);
  }
  
  /** This variable represents id of a location on which current point located.
    * */
  public int location;

  /** This variable represents id of a sublocation on which current point located.
    * */
  public int subLocation;

  /** This variable represents x coordinate of the point.
    * You can use this value to draw a point object on a canvas of the current sublocation of the current location as it is.
    * No additional transmutations needed to uniquely determine the position of the current point object on the canvas of the current sublocation of the current location.
    * */
  public float x;

  /** This variable represents y coordinate of the point.
    * You can use this value to draw a point object on a canvas of the current sublocation of the current location as it is.
    * No additional transmutations needed to uniquely determine the position of the current point object on the canvas of the current sublocation of the current location.
    * */
  public float y;
}

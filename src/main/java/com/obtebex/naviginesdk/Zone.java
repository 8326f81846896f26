package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named polygon on one sub-location. It answers point-in-polygon tests and gives a center point.
 */
public class Zone
{
	/**
	 * Methods of this class are called by Obtebex SDK.
	 * You need to inherit this class and override methods.
	 */
	public static class Listener
	{
		/**
		 * This method is called when the user enters zone.
		 * By default it does nothing.
		 */
		public void onEnterZone(Zone zone)
		{
		}

		/**
		 * This method is called when the user leaves zone.
		 * By default it does nothing.
		 */
		public void onLeaveZone(Zone zone)
		{
		}
	}

	@Deprecated
	public Zone()
	{
		id = 0;
		location = 0;
		subLocation = 0;
		name = "";
		color = "";
		alias = "";
		points = new ArrayList<LocationPoint>();
	}

	@Deprecated
	public Zone(Zone other)
	{
		id = other.id;
		location = other.location;
		subLocation = other.subLocation;
		name = other.name;
		color = other.color;
		alias = other.alias;
		points = new ArrayList<LocationPoint>();

		// Each point is copied, so later edits to either zone's points do not affect the other.
		for (int i = 0; i < other.points.size(); i++)
			points.add(new LocationPoint(other.points.get(i)));
	}

	/**
	 * Zone id
	 */
	@Deprecated
	public int id;

	/**
	 * Parent location id
	 */
	@Deprecated
	public int location;

	/**
	 * Parent sub-location id
	 */
	@Deprecated
	public int subLocation;

	/**
	 * Zone name
	 */
	@Deprecated
	public String name;

	/**
	 * Color (e.g. "#FF0000")
	 */
	@Deprecated
	public String color;

	/**
	 * Zone alias
	 */
	@Deprecated
	public String alias;

	/**
	 * Zone polygon
	 */
	@Deprecated
	public List<LocationPoint> points;

	/**
	 * Get zone id
	 *
	 * @return id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Get parent location id
	 *
	 * @return parent location id
	 */
	public int getLocationId()
	{
		return location;
	}

	/**
	 * Get parent sub-location id
	 *
	 * @return parent sub-location id
	 */
	public int getSubLocationId()
	{
		return subLocation;
	}

	/**
	 * Get zone name
	 *
	 * @return zone name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get zone color
	 *
	 * @return color (e.g. "#FF0000")
	 */
	public String getColor()
	{
		return color;
	}

	/**
	 * Get zone alias
	 *
	 * @return zone alias
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * Get zone polygon
	 *
	 * @return polygon of zone points
	 */
	public List<LocationPoint> getPoints()
	{
		// This is a read-only view. Changes made through the public points field still show
		// through it.
		return Collections.unmodifiableList(points);
	}

	/**
	 * Check if zone is valid
	 * @return true if zone is valid, otherwise false.
	 */
	public boolean isValid()
	{
		// A polygon needs at least three vertices to enclose an area.
		return id > 0 && points.size() > 2;
	}

	/**
	 * Check if zone contains given point
	 *
	 * @param point Given location point
	 * @return true if zone contains given point, otherwise false
	 */
	public boolean contains(LocationPoint point)
	{
		// A point on another location or sub-location is never inside, whatever its coordinates.
		if (location != point.location || subLocation != point.subLocation) return false;
		if (points.size() < 3) return false;

		// Ray casting: the number of edges crossed by a ray from the point toward +X is odd only
		// when the point lies inside.
		int count = 0;
		final int N = points.size();

		for (int i = 0; i < N; i++)
		{
			LocationPoint curr = points.get(i);
			// The modulo joins the last vertex back to the first, which closes the polygon.
			LocationPoint next = points.get((i + 1) % N);

			// Check if point lies on the border
			if (pointOnLine(point.x, point.y, curr.x, curr.y, next.x, next.y))
				return true;

			// If X-axis intersects a segment, increase count
			if (xRayIntersectsLine(point.x, point.y, curr.x, curr.y, next.x, next.y))
				count++;
		}

		// Return true based on parity of the count
		return count % 2 == 1;
	}

	public LocationPoint center()
	{
		// An invalid zone returns a default LocationPoint rather than throwing.
		if (!isValid()) return new LocationPoint();

		// Find the center of the figure, weighting edge midpoints by edge length
		float centerX = 0;
		float centerY = 0;
		float perimeter = 0;
		for (int i = 0; i < points.size(); i++)
		{
			LocationPoint p0 = points.get(i);
			LocationPoint p1 = points.get((i + 1) % points.size());
			// For the square (0,0),(2,0),(2,2),(0,2), each edge length is 2 and the perimeter is
			// 8, so x=(2*1+2*2+2*1+2*0)/8=1, and y is likewise 1.
			float length = p0.distanceTo(p1);
			perimeter += length;
			centerX += length * (p0.x + p1.x)/2;
			centerY += length * (p0.y + p1.y)/2;
		}
		// A zero perimeter means every vertex coincides, and dividing by it would give NaN.
		if (perimeter > EPSILON)
			return new LocationPoint(location, subLocation, centerX / perimeter, centerY / perimeter);
		else
			return new LocationPoint(points.get(0)); // all the zone points coincide
	}

	/**
	 * Check if a point (cx, cy) lies on a finite line segment,
	 * specified by coordinates (ax, ay) and (bx, by)
	 *
	 * @param cx X coordinate of a point
	 * @param cy Y coordinate of a point
	 * @param ax X coordinate of 1st edge of the line segment
	 * @param ay Y coordinate of 1st edge of the line segment
	 * @param bx X coordinate of 2nd edge of the line segment
	 * @param by Y coordinate of 2nd edge of the line segment
	 * @return true if the point lies on the line segment, otherwise false
	 */
	private static boolean pointOnLine(double cx, double cy, double ax, double ay, double bx, double by)
	{
		// handle points on the same line: c = a+u*(b-a), 0 < u < 1
		double ux = ax - cx;
		double uy = ay - cy;
		double vx = bx - cx;
		double vy = by - cy;
		// A near-zero cross product means c is collinear with a and b. A dot product of a-c and
		// b-c at or below about zero means they point in opposite directions, so c lies between
		// the ends, endpoints included.
		return Math.abs(ux * vy - uy * vx) < EPSILON && ux * vx + uy * vy < EPSILON;
	}

	/**
	 * Check if the positive X-axis ray from a point (cx, cy) has any intersections
	 * with a finite line segment, specified by coordinates
	 * (ax, ay) and (bx, by)
	 *
	 * @param cx X coordinate of a point
	 * @param cy Y coordinate of a point
	 * @param ax X coordinate of 1st edge of the line segment
	 * @param ay Y coordinate of 1st edge of the line segment
	 * @param bx X coordinate of 2nd edge of the line segment
	 * @param by Y coordinate of 2nd edge of the line segment
	 * @return true if the line segment and the ray have intersections, otherwise false
	 */
	private static boolean xRayIntersectsLine(double cx, double cy, double ax, double ay, double bx, double by)
	{
		// make sure that precision of segment's ends
		if (Math.abs(cy - ay) < EPSILON) ay += DELTA;
		// A ray passing exactly through a vertex would hit both adjacent edges or neither. Moving
		// that end up by DELTA puts it strictly on one side, so only one edge counts.
		if (Math.abs(cy - by) < EPSILON) by += DELTA;

		// Strict bounds mean a horizontal edge never counts. The sum is positive when the edge's
		// crossing x lies right of cx, and EPSILON lets a crossing at cx itself count.
		if (ay < cy && cy < by)
			return (bx * (cy - ay) + ax * (by - cy) + cx * (ay - by) + EPSILON > 0.0);
		if (by < cy && cy < ay)
			return (bx * (ay - cy) + ax * (cy - by) + cx * (by - ay) + EPSILON > 0.0);
		return false;
	}

	/**
	 * DELTA must exceed EPSILON so that a shifted endpoint leaves the tolerance band.
	 */
	private static final double EPSILON = 1e-8;
	private static final double DELTA = 1e-4;
}

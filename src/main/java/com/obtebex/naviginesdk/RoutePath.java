package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A route on the location graph: its length in metres, its points and its events.
 */
public class RoutePath
{
  public float length = 0;
  public List<LocationPoint> points = new ArrayList<LocationPoint>();
  public List<RouteEvent> events = new ArrayList<RouteEvent>();
}

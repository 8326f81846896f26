package com.obtebex.naviginesdk;

/**
 * An event on a route: type 1 turn left, 2 turn right (value in degrees), 3 transition (value the
 * new sublocation id); distance from the start of the route in metres.
 */
public class RouteEvent
{
  public int type = 0;
  public int value = 0;
  public float distance = 0;
}

package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's state computed by the navigation: position, orientation, motion, routes to the
 * targets and the zones it is in. errorCode 0 means the position is valid.
 */
public class DeviceInfo
{
  /** Listener for device updates; its callback runs on the UI thread. */
  public static class Listener
  {
    public void onUpdate(DeviceInfo info)
    {
    }
  }

  public String getId()
  {
    return id;
  }

  public int getSubLocationId()
  {
    return subLocation;
  }

  public long getTime()
  {
    return time;
  }

  public String id = "";
  public long time = 0;
  public int errorCode = -1;
  public int location = 0;
  public int subLocation = 0;
  public float x = 0;
  public float y = 0;
  public float r = 0;
  public float azimuth = 0;
  public double latitude = 0;
  public double longitude = 0;
  public float stepLength = 0;
  public int stepCount = 0;
  public List<RoutePath> paths = new ArrayList<RoutePath>();
  public List<Zone> zones = new ArrayList<Zone>();

  List<ZoneEvent> zoneEvents_ = new ArrayList<ZoneEvent>();
  int packetNumber_ = 0;
}

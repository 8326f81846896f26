package com.obtebex.naviginesdk;

import java.util.Locale;

/**
 * The class represents a beacon of a location (read from beacons.xml or actions.xml) or one
 * heard on air.
 */
public class Beacon
{
  public Beacon() {}

  public Beacon(Beacon other)
  {
    id          = other.id;
    location    = other.location;
    subLocation = other.subLocation;
    name        = other.name;
    uuid        = other.uuid;
    major       = other.major;
    minor       = other.minor;
    power       = other.power;
    battery     = other.battery;
    x           = other.x;
    y           = other.y;
  }

  /** Returns the beacon's key in the form "(major,minor,UUID)". */
  public String getBSSID()
  {
    return buildBSSID(major, minor, uuid);
  }

  /** Builds "(major,minor,UUID)" with the uuid in upper case, e.g. "(1,2,0A1B...)". */
  public static String buildBSSID(int major, int minor, String uuid)
  {
    return String.format(Locale.ENGLISH, "(%d,%d,%s)", major, minor, uuid.toUpperCase(Locale.ENGLISH));
  }

  public int id = 0;
  public int location = 0;
  public int subLocation = 0;
  public String name = "";
  public String uuid = "";
  public int major = 0;
  public int minor = 0;
  public int power = 0;
  public int battery = 0;
  public float x = 0;
  public float y = 0;
}

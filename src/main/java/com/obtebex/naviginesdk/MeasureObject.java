/*
 * Holds a mutable record of one measured object: its identity and beacon values, type and status
 * codes, its position on a sublocation, and a duration, time label and list of string entries. A
 * new object starts with zero numbers, empty strings and an empty list. The copy constructor
 * copies every field.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

public class MeasureObject
{
  public static final int POINT   = 0x01;
  public static final int BEACON  = 0x02;

  /**
   * Status codes start at 1, so the default status of 0 matches none of them.
   */
  public static final int STATUS_NEW = 0x01;
  public static final int STATUS_MOD = 0x02;
  public static final int STATUS_DEL = 0x03;
  
  public MeasureObject()
  {
    id = 0;
    name = "";
    uuid = "";
    type = 0;
    status = 0;
    quality = 0;
    major = 0;
    minor = 0;
    power = 0;
    
    location = 0;
    subLocation = 0;
    kx = 0;
    ky = 0;
    
    duration = 0;
    timeLabel = "";
    entries = new ArrayList<String>();
  }
  
  public MeasureObject(MeasureObject p)
  {
    id = 0;
    name = "";
    uuid = "";
    type = 0;
    status = 0;
    quality = 0;
    major = 0;
    minor = 0;
    power = 0;
    
    location = 0;
    subLocation = 0;
    kx = 0;
    ky = 0;
    
    duration = 0;
    timeLabel = "";
    entries = new ArrayList<String>();
    
    // A null p throws NullPointerException here, after the defaults above are already set.
    id = p.id;
    name = p.name;
    uuid = p.uuid;
    type = p.type;
    status = p.status;
    quality = p.quality;
    major = p.major;
    minor = p.minor;
    power = p.power;
    
    location = p.location;
    subLocation = p.subLocation;
    kx = p.kx;
    ky = p.ky;
    
    duration = p.duration;
    timeLabel = p.timeLabel;
    // Copying each string into a new list means adding or removing entries on the copy leaves the
    // source's list unchanged; the String elements themselves are shared.
    for (int i = 0; i < p.entries.size(); i++)
      entries.add(p.entries.get(i));
  }
  
  public int id;
  public String name;
  public String uuid;
  public int type;
  public int status;
  public int quality;
  public int major;
  public int minor;
  public int power;
  
  public int location;
  public int subLocation;
  public float kx;
  public float ky;
  
  public long duration;
  public String timeLabel;
  public List<String> entries;
}

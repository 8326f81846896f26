package com.obtebex.naviginesdk;

/**
 * Short information about a location on the server: id, version, name and description.
 */
public class LocationInfo
{
  public LocationInfo(int id, int version, String name, String description)
  {
    this.id = id;
    this.version = version;
    this.name = name;
    this.description = description;
  }

  public int getId()
  {
    return id;
  }

  public int getVersion()
  {
    return version;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  private int id;
  private int version;
  private String name;
  private String description;
}

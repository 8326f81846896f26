package com.obtebex.naviginesdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The class represents a particular Location. Methods from the class provide interface for accessing location structure and parameters.
  * 
  * Class provides access to a SubLocation objects, which located on the current Location.
  * 
  * Class provides access for getting beacons or zones which located on the current Location by their identifiers.
  * 
  * Class provides access to location name, description and version of current location.
  */

public class Location
{
  /**
   * The public fields are deprecated, and the getters below give read access. A new Location has
   * id 0, so it stays invalid until an id above zero is assigned.
   */
  @Deprecated public int                id;
  @Deprecated public int                version;
  @Deprecated public String             name;
  @Deprecated public String             description;
  @Deprecated public List<SubLocation> subLocations;
  @Deprecated public List<Venue.Category>   categories;
  /**
   * These paths feed the version and modification checks below. They are empty until set.
   */
  String                                mapFile;
  String                                updateFile;
  String                                actionsFile;

  @Deprecated public Location()
  {
    id = 0;
    version = 0;
    name = "";
    description = "";
    subLocations = new ArrayList<SubLocation>();
    categories = new ArrayList<Venue.Category>();
    mapFile = "";
    updateFile = "";
    actionsFile = "";
  }

  /**
   * Deep copy: each sublocation and category is duplicated through its own copy constructor, so
   * editing the copy's lists or their elements leaves loc untouched. Strings are shared, which is
   * harmless because they are immutable. loc must not be null.
   */
  @Deprecated public Location(Location loc)
  {
    id = 0;
    version = 0;
    name = "";
    description = "";
    subLocations = new ArrayList<SubLocation>();
    categories = new ArrayList<Venue.Category>();
    mapFile = "";
    updateFile = "";
    actionsFile = "";
    
    id = loc.id;
    version = loc.version;
    name = loc.name;
    description = loc.description;
    mapFile = loc.mapFile;
    updateFile = loc.updateFile;
    actionsFile = loc.actionsFile;
    for (int i = 0; i < loc.subLocations.size(); i++)
      subLocations.add(new SubLocation(loc.subLocations.get(i)));
    for (int i = 0; i < loc.categories.size(); i++)
      categories.add(new Venue.Category(loc.categories.get(i)));
  }

  /** Method returns current location ID.
    * @return Location id.
    */
  public int getId()
  {
    return id;
  }
  
  /** Method returns current location version.
    * @return Location version.
    */
  public int getVersion()
  {
    return version;
  }

  /** Method returns current location name.
    * @return Location name.
    */
  public String getName()
  {
    return name;
  }
  
  /** Method returns current location description.
    * @return Location description.
    */
  public String getDescription()
  {
    return description;
  }
  
  /** Method returns the current sublocation list.
    * @return Unmodifiable sublocation list.
    */
  public List<SubLocation> getSubLocations()
  {
    // The returned view is read-only but live, so later changes to subLocations show through it.
    return Collections.<SubLocation>unmodifiableList(subLocations);
  }

  /** Method returns the current categories list.
    * @return Unmodifiable category list.
    */
  public List<Venue.Category> getCategories()
  {
    return Collections.<Venue.Category>unmodifiableList(categories);
  }

  /** Method indicates validity of current Location object.
    * @return true if Location object contains a valid id number.
    */
  public boolean isValid()
  {
    return id > 0;
  }

  /** Method returns current location info.
    * @return LocationInfo object.
    */
  public LocationInfo getLocationInfo()
  {
    return new LocationInfo(id, version, name, description);
  }

  /** Method returns SubLocation object by its id.
    * @param id SubLocation id.
    * @return SubLocation object.
    */
  public SubLocation getSubLocation(int id)
  {
    // Linear search that returns the first sublocation with this id, or null if there is none.
    for (int i = 0; i < subLocations.size(); i++)
    {
      SubLocation sub = subLocations.get(i);
      if (sub.id == id)
        return sub;
    }
    return null;
  }

  /** Method returns Beacon object by its id.
    * @param id Beacon id.
    * @return Beacon object.
    */
  public Beacon getBeacon(int id)
  {
    // Sublocations are searched in list order and the first hit wins, so an id present on two
    // sublocations resolves to the earlier one. Returns null when nothing matches. The venue and
    // zone lookups follow the same rule.
    for (int i = 0; i < subLocations.size(); i++)
    {
      Beacon b = subLocations.get(i).getBeacon(id);
      if (b != null)
        return b;
    }
    return null;
  }
  
  /**
   * Returns the Venue with this id from the first sublocation that has one, or null.
   */
  public Venue getVenue(int id)
  {
    for (int i = 0; i < subLocations.size(); i++)
    {
      Venue v = subLocations.get(i).getVenue(id);
      if (v != null)
        return v;
    }
    return null;
  }

  /** Method returns Venue.Category object by its id.
    * @param id Venue.Category id.
    * @return Venue.Category object.
    */
  public Venue.Category getVenueCategory(int id)
  {
    for (int i = 0; i < categories.size(); i++)
    {
      Venue.Category c = categories.get(i);
      if (c.id == id)
        return c;
    }
    return null;
  }

  /** Method returns Zone object by its id.
    * @param id Zone id.
    * @return Zone object.
    */
  public Zone getZone(int id)
  {
    for (int i = 0; i < subLocations.size(); i++)
    {
      Zone z = subLocations.get(i).getZone(id);
      if (z != null)
        return z;
    }
    return null;
  }

  /** Method returns Zone object by its name.
    * @param name Zone name.
    * @return Zone object.
    */
  public Zone getZone(String name)
  {
    for (int i = 0; i < subLocations.size(); i++)
    {
      Zone z = subLocations.get(i).getZone(name);
      if (z != null)
        return z;
    }
    return null;
  }
  
  /** Method returns the list of Zone objects that contain specified LocationPoint.
    * @param point LocationPoint object
    * @return List of Zone objects.
    */
  public List<Zone> getZones(LocationPoint point)
  {
    List<Zone> res = new ArrayList<Zone>();
    // An unknown sublocation id yields an empty list, not null. point must not be null. Only zones
    // on the point's own sublocation are checked, and a point inside several zones gets all of
    // them, in list order.
    SubLocation sub = getSubLocation(point.subLocation);
    if (sub == null) return res;
    for (int i = 0; i < sub.zones.size(); i++)
    {
      Zone z = sub.zones.get(i);
      if (z.contains(point))
        res.add(z);
    }
    return res;
  }

  /** Method returns true if current location version equals the version of the cached map archive.
    * @return true if current location version is the latest one.
    */
  public boolean isLatestVersion()
  {
    return version == ObtebexSDK.getArchiveVersion(mapFile);
  }

  /** Method returns latest available location version (based on the cached map archive only).
    * @return Latest version value.
    */
  public int getLatestVersion()
  {
    return ObtebexSDK.getArchiveVersion(mapFile);
  }

  /** Method indicates whether current location has local modifications.
    * @return true if the update file of current location exists.
    */
  public boolean isModified()
  {
    // Only the existence of the update file matters, not its contents.
    return new File(updateFile).exists();
  }

  /** Listener for location loading callbacks. */
  public static class LoadListener
  {
    /**
     * The default bodies are empty, so a subclass overrides only the callbacks it needs.
     */
    public void onUpdate(int percent) { }
    public void onFailed(int error)   { }
    public void onFinished() { }
  }
}

/*
 * Turns the files of a downloaded map package and the app config JSON into SDK model objects and
 * stored settings. Each XML parser builds a DOM with a resolver that blanks external entities,
 * checks the root element and walks its children. It writes results into the passed Location or
 * list, and on any Throwable logs the stack trace and returns false. The beacons, venues, zones
 * and measurement parsers look up sublocations by id and scale fractions by their width and
 * height, so config.xml has to be parsed into the Location first. Small helpers escape XML and
 * format bytes as hex.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class provides methods for parsing data files
 */
class Parser {
    /**
     * Tag passed to every Logger.d call in this class, with a level of 1 for failures and 2 for
     * detail traces.
     */
    public static final String TAG = "OBTEBEX_SDK.Parser";
    /**
     * Matches the 8-4-4-4-12 hex digit grouping, in either letter case, with literal hyphens
     * between the groups.
     */
    public static final String BEACON_UUID_PATTERN = "[0-9A-Fa-f]{8}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{4}\\-[0-9A-Fa-f]{12}";

    // Resolves every external entity to empty content, so parsed files can't pull in external resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
    {
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new StringReader(""));
        }
    };
    
    /**
     * Parse location config.xml file
     */
    static boolean parseConfigXml(byte[] mapData, Location location)
    {
        // A null Location returns false before any parsing; a null mapData instead throws inside
        // the try and also ends in false.
        if (location == null) return false;
        
        try
        {
            // Parsing config.xml file
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // The whole byte array is parsed in memory, and malformed XML throws here and is
            // caught at the end.
            Document doc = docBuilder.parse(new ByteArrayInputStream(mapData));
            Element docElem = doc.getDocumentElement();
            // A wrong root returns false before the Location is touched, so its earlier id and
            // lists stay as they were.
            if (!docElem.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in config.xml)!");
                return false;
            }
            try
            {
                // A missing or non-numeric id is swallowed, so location.id keeps whatever value it
                // had before this call, and the check below decides.
                location.id = Integer.parseInt(docElem.getAttribute("id"));
            }
            catch (Throwable e) {}
            // Thrown only to reach the outer catch and return false; sublocations already appended
            // by earlier loop passes stay in location.subLocations.
            if (location.id <= 0) throw new AndroidException("Invalid location identifier (config.xml)");
            location.name = docElem.getAttribute("name");
            NodeList nodeList = docElem.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                // Skips whitespace text and comment nodes that sit between elements, so the cast
                // below can't fail on them.
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)nodeList.item(i);
                if (elem.getNodeName().equals("Description"))
                {
                    // getTextContent joins all descendant text, so nested markup inside
                    // Description is flattened to plain text.
                    location.description = elem.getTextContent();
                }
                else if (elem.getNodeName().equals("Sublocation"))
                {
                    SubLocation subLoc = new SubLocation();
                    try
                    {
                        subLoc.id = Integer.parseInt(elem.getAttribute("id"));
                    }
                    catch (Throwable e) {}
                    // One bad Sublocation id aborts the whole file, not just this sublocation.
                    if (subLoc.id <= 0) throw new AndroidException("Invalid sublocation identifier (config.xml)");
                    subLoc.name = elem.getAttribute("name");
                    subLoc.location = location.id;
                    // These three values are copied from the Location at this moment, so they must
                    // be set on it before this method runs.
                    subLoc.mapFile = location.mapFile;
                    subLoc.updateFile = location.updateFile;
                    subLoc.actionsFile = location.actionsFile;
                    NodeList nodeList_sl = elem.getChildNodes();
                    for (int j = 0; j < nodeList_sl.getLength(); ++j)
                    {
                        if (nodeList_sl.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element elem_sl = (Element)nodeList_sl.item(j);
                        if (elem_sl.getNodeName().equals("Files"))
                        {
                            NodeList nodeList_f = elem_sl.getChildNodes();
                            for (int k = 0; k < nodeList_f.getLength(); ++k)
                            {
                                // No node type check is needed here, because text nodes are named
                                // "#text" and never match "File".
                                if (nodeList_f.item(k).getNodeName().equals("File"))
                                {
                                    Element elem_f = (Element)nodeList_f.item(k);
                                    
                                    String file = elem_f.getAttribute("name");
                                    
                                    // The type checks are independent ifs, so each recognized File
                                    // sets its own field, and image ends up as the last recognized
                                    // one in document order. For example, an SVG file followed by
                                    // a PNG file leaves both svgFile and pngFile set, with image
                                    // built for the PNG.
                                    if (elem_f.getAttribute("type").equals("SVG"))
                                    {
                                        subLoc.svgFile = file;
                                        subLoc.image = new SubLocationImage( SubLocationImage.ImageType.SVG, file, location.mapFile );
                                    }
                                    
                                    if (elem_f.getAttribute("type").equals("PNG"))
                                    {
                                        subLoc.pngFile = file;
                                        subLoc.image = new SubLocationImage( SubLocationImage.ImageType.PNG, file, location.mapFile );
                                    }

                                    // Both spellings map to the same JPG image type and the same
                                    // jpgFile field.
                                    if (elem_f.getAttribute("type").equals("JPG") || elem_f.getAttribute("type").equals("JPEG"))
                                    {
                                        subLoc.jpgFile = file;
                                        subLoc.image = new SubLocationImage( SubLocationImage.ImageType.JPG, file, location.mapFile );
                                    }
                                }
                            }
                        }
                        if (elem_sl.getNodeName().equals("Metrics"))
                        {
                            // The attribute is read only when present, and a non-numeric value is
                            // swallowed, so width keeps its earlier value either way.
                            if (elem_sl.hasAttribute("width_meters"))
                                try { subLoc.width = Float.parseFloat(elem_sl.getAttribute("width_meters")); } catch (Throwable e) {}
                            if (elem_sl.hasAttribute("height_meters"))
                                try { subLoc.height = Float.parseFloat(elem_sl.getAttribute("height_meters")); } catch (Throwable e) {}
                        }
                        if (elem_sl.getNodeName().equals("GPS"))
                        {
                            if (elem_sl.hasAttribute("latitude_deg"))
                                try { subLoc.latitude = Float.parseFloat(elem_sl.getAttribute("latitude_deg")); } catch (Throwable e) {}
                            if (elem_sl.hasAttribute("longitude_deg"))
                                try { subLoc.longitude = Float.parseFloat(elem_sl.getAttribute("longitude_deg")); } catch (Throwable e) {}
                            if (elem_sl.hasAttribute("azimuth_deg"))
                                try { subLoc.azimuth = Float.parseFloat(elem_sl.getAttribute("azimuth_deg")); } catch (Throwable e) {}
                        }
                    }
                    // Checked after all child elements, so a negative value from any Metrics
                    // element rejects the file; zero passes.
                    if (subLoc.width < 0 || subLoc.height < 0) throw new AndroidException("Invalid sublocation size (config.xml)");
                    Logger.d(TAG, 2, "Sub-location #" + subLoc.id + " (" + subLoc.name + "): " +
                                     "svg='" + subLoc.svgFile + "', png='" + subLoc.pngFile + "', jpg='" + subLoc.jpgFile + "', " +
                                     "width=" + subLoc.width + ", height=" + subLoc.height + ", azimuth=" + subLoc.azimuth);
                    // Sublocations are appended in document order, and later parsers find them by
                    // id.
                    location.subLocations.add(subLoc);
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            // Parser, cast and AndroidException failures all end here; the Location may already
            // hold some of the parsed data.
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    /**
     * Parse location beacons.xml file
     */
    static boolean parseBeaconsXml(byte[] mapData, Location location)
    {
        if (location == null) return false;
        
        try
        {
            // Parsing beacons.xml file
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // Same DOM setup as config.xml, with the blanking resolver, parsing from memory.
            Document doc = docBuilder.parse(new ByteArrayInputStream(mapData));
            Element docElem = doc.getDocumentElement();
            if (!docElem.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in beacons.xml)!");
                return false;
            }
            NodeList nodeList = docElem.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)nodeList.item(i);
                if (!elem.getNodeName().equals("Sublocation")) continue;
                // A missing or bad id stays 0, and the lookup below then decides whether the block
                // is used.
                int subLocId = 0;
                try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                SubLocation subLoc = location.getSubLocation(subLocId);
                // Sublocation blocks whose id config.xml did not define are skipped silently
                // rather than failing the file.
                if (subLoc == null) continue;
                NodeList nodeList_sl = elem.getChildNodes();
                for (int j = 0; j < nodeList_sl.getLength(); ++j)
                {
                    // The name test uses lowercase "beacon" and also filters out text nodes, which
                    // makes the cast safe.
                    if (!nodeList_sl.item(j).getNodeName().equals("beacon")) continue;
                    Element elem_b = (Element)nodeList_sl.item(j);
                    Beacon beacon = new Beacon();
                    beacon.location    = location.id;
                    beacon.subLocation = subLoc.id;
                    beacon.name = elem_b.getAttribute("name");
                    beacon.uuid = elem_b.getAttribute("uuid");
                    // A missing or bad numeric attribute leaves that Beacon field at its initial
                    // value; only id is checked afterwards.
                    try {beacon.id = Integer.parseInt(elem_b.getAttribute("id"));} catch (Throwable e) {}
                    try {beacon.major = Integer.parseInt(elem_b.getAttribute("major"));} catch (Throwable e) {}
                    try {beacon.minor = Integer.parseInt(elem_b.getAttribute("minor"));} catch (Throwable e) {}
                    try {beacon.power = Integer.parseInt(elem_b.getAttribute("power"));} catch (Throwable e) {}
                    // kx and ky are fractions of the sublocation size, so x comes out in the same
                    // units as width. For example, kx=0.25 with width 40 gives x=10.
                    try {beacon.x = Float.parseFloat(elem_b.getAttribute("kx")) * subLoc.width;} catch (Throwable e) {}
                    try {beacon.y = Float.parseFloat(elem_b.getAttribute("ky")) * subLoc.height;} catch (Throwable e) {}
                    // Beacons without a positive id are dropped without a log line, while the rest
                    // of the file goes on.
                    if (beacon.id > 0)
                    {
                        subLoc.beacons.add(beacon);
                        Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding beacon '" + beacon.name + "': " + 
                              "uuid=" + beacon.uuid + ", major=" + beacon.major + ", minor=" + beacon.minor + 
                              ", power=" + beacon.power + ", x=" + beacon.x + ", y=" + beacon.y);
                    }
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    /**
     * Parse location categories.xml file
     */
    static boolean parseCategoriesXml(byte[] categoriesData, Location location)
    {
        if (location == null) return false;
        
        try
        {
            // Parsing categories.xml file
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // The categories file is parsed the same way, but its root element must be Categories.
            Document doc = docBuilder.parse(new ByteArrayInputStream(categoriesData));
            Element docElem = doc.getDocumentElement();
            if (!docElem.getNodeName().equals("Categories"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in categories.xml)!");
                return false;
            }
            NodeList nodeList = docElem.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)nodeList.item(i);
                if (!elem.getNodeName().equals("Category")) continue;
                Venue.Category category = new Venue.Category();
                try {category.id = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                // An invalid category is logged and skipped, while in config.xml a bad id fails
                // the whole file.
                if (category.id <= 0)
                {
                    Logger.d(TAG, 2, "Invalid category identifier (categories.xml)!");
                    continue;
                }
                NodeList nodeChildList = elem.getChildNodes();
                for (int j = 0; j < nodeChildList.getLength(); ++j)
                {
                    if (nodeChildList.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element elem_child = (Element)nodeChildList.item(j);
                    // Only the "name" child is read, and if it repeats, the last one wins.
                    if (elem_child.getTagName().equals("name")) category.name = elem_child.getTextContent();
                }
                Logger.d(TAG, 2, "Adding category '" + category.name + "'");
                // Categories are appended to the Location in document order, with no dedupe by id.
                location.categories.add(category);
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    
    /**
     * Parse location venues.xml file
     */
    static boolean parseVenuesXml(byte[] venuesData, Location location)
    {
        if (location == null) return false;
        
        try
        {
            // Parsing venues.xml file
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // The venues file uses the same Location/Sublocation layout as beacons.xml and is
            // resolved against the same sublocations.
            Document doc = docBuilder.parse(new ByteArrayInputStream(venuesData));
            Element docElem = doc.getDocumentElement();
            if (!docElem.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in venues.xml)!");
                return false;
            }
            NodeList nodeList = docElem.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)nodeList.item(i);
                if (!elem.getNodeName().equals("Sublocation")) continue;
                int subLocId = 0;
                try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                // As with beacons, only sublocations already defined by config.xml receive venues.
                SubLocation subLoc = location.getSubLocation(subLocId);
                if (subLoc == null) continue;
                NodeList nodeList_sl = elem.getChildNodes();
                for (int j = 0; j < nodeList_sl.getLength(); ++j)
                {
                    if (!nodeList_sl.item(j).getNodeName().equals("Venue")) continue;
                    Element elem_v = (Element)nodeList_sl.item(j);
                    Venue venue = new Venue();
                    venue.location    = location.id;
                    venue.subLocation = subLoc.id;
                    venue.alias = elem_v.getAttribute("alias");
                    try {venue.id = Integer.parseInt(elem_v.getAttribute("id"));} catch (Throwable e) {}
                    // Scaled the same way as beacon positions: a fraction of the sublocation size
                    // times its width or height.
                    try {venue.x = Float.parseFloat(elem_v.getAttribute("kx")) * subLoc.width;} catch (Throwable e) {}
                    try {venue.y = Float.parseFloat(elem_v.getAttribute("ky")) * subLoc.height;} catch (Throwable e) {}
                    // The numeric categoryId is resolved through the Location. A missing or bad
                    // value, or any throwable from the lookup, leaves category unset without
                    // rejecting the venue.
                    try {venue.category = location.getVenueCategory(Integer.parseInt(elem_v.getAttribute("categoryId")));} catch (Throwable e) {}
                    // The id is checked only after the attributes are read; a venue without a
                    // positive id is logged and skipped.
                    if (venue.id <= 0)
                    {
                        Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": invalid venue identifier");
                        continue;
                    }
                    NodeList nodeChildList = elem_v.getChildNodes();
                    for (int k = 0; k < nodeChildList.getLength(); ++k)
                    {
                        if (nodeChildList.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element elem_child = (Element)nodeChildList.item(k);
                        // The child element tag picks the field, and repeated tags overwrite
                        // earlier ones, so the last occurrence wins.
                        if      (elem_child.getTagName().equals("name"))        venue.name = elem_child.getTextContent();
                        else if (elem_child.getTagName().equals("phone"))       venue.phone = elem_child.getTextContent();
                        else if (elem_child.getTagName().equals("image"))       venue.image = elem_child.getTextContent();
                        else if (elem_child.getTagName().equals("description")) venue.description = elem_child.getTextContent();
                    }
                    Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding venue '" + venue.name + "'");
                    // Only venues that passed the id check reach the sublocation list.
                    subLoc.venues.add(venue);
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    /**
     * Parse location zones data
     */
    static boolean parseZonesXml(byte[] zonesData, Location location)
    {
        if (location == null) return false;
        
        try
        {
            // Parsing zones.xml file
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // The zones file follows the same Location/Sublocation layout, and zones attach to
            // sublocations known from config.xml.
            Document doc = docBuilder.parse(new ByteArrayInputStream(zonesData));
            Element docElem = doc.getDocumentElement();
            if (!docElem.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in zones.xml)!");
                return false;
            }
            NodeList nodeList = docElem.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)nodeList.item(i);
                if (!elem.getNodeName().equals("Sublocation")) continue;
                int subLocId = 0;
                try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                SubLocation subLoc = location.getSubLocation(subLocId);
                if (subLoc == null) continue;
                NodeList nodeList_sl = elem.getChildNodes();
                for (int j = 0; j < nodeList_sl.getLength(); ++j)
                {
                    if (!nodeList_sl.item(j).getNodeName().equals("Zone")) continue;
                    Element elem_z = (Element)nodeList_sl.item(j);
                    Zone zone = new Zone();
                    zone.location    = location.id;
                    zone.subLocation = subLoc.id;
                    zone.name  = elem_z.getAttribute("name");
                    zone.color = elem_z.getAttribute("color");
                    zone.alias = elem_z.getAttribute("alias");
                    try {zone.id = Integer.parseInt(elem_z.getAttribute("id"));} catch (Throwable e) {}
                    // Zones without a positive id are logged and skipped before any vertex is
                    // read.
                    if (zone.id <= 0)
                    {
                        Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": invalid zone identifier");
                        continue;
                    }
                    // getElementsByTagName searches all descendants in document order, so Vertex
                    // elements count even when nested deeper than direct children.
                    NodeList vertices = elem_z.getElementsByTagName("Vertex");
                    for (int k = 0; k < vertices.getLength(); k++)
                    {
                        Element elem_v = (Element)vertices.item(k);
                        // Both default to 0, so a vertex with a missing coordinate lands on that
                        // edge of the sublocation.
                        float kx = 0, ky = 0;
                        try {kx = Float.parseFloat(elem_v.getAttribute("kx"));} catch (Throwable e) {}
                        try {ky = Float.parseFloat(elem_v.getAttribute("ky"));} catch (Throwable e) {}
                        // Vertices are scaled to sublocation units. For example, kx=0.5 and ky=0.1
                        // on a 40 by 20 sublocation give the point (20, 2).
                        zone.points.add(new LocationPoint(location.id, subLoc.id, kx*subLoc.width, ky*subLoc.height));
                    }
                    Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding zone " + zone.id + " [name=" + zone.name + ", points=" + zone.points.size() + "]");
                    subLoc.zones.add(zone);
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    /**
     * Parse location version data
     */
    static boolean parseVersion(byte[] versionData, Location location)
    {
        if (location == null) return false;
        
        try
        {
            // Reset first, so a failed parse leaves version at 0 rather than at an older value.
            location.version = 0;
            // Integer.parseInt doesn't trim, so text with a trailing newline such as "12\n"
            // throws, which logs the error and returns false with version 0.
            location.version = Integer.parseInt(new String(versionData, 0, versionData.length));
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    /**
     * Parse location actions.xml file
     */
    static boolean parseActionsXml(String filename, List<Action> actionList)
    {
        // Cleared before the file check, so a missing file leaves an empty list. A failure partway
        // through keeps the actions added up to that point.
        actionList.clear();
        if (!(new File(filename)).exists())
        {
            Logger.d(TAG, 1, "Actions file doesn't exist!"); return false;
        }
        try
        {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // Unlike the other parsers, this one reads straight from a file path instead of a byte
            // array.
            Document doc = docBuilder.parse(new File(filename));
            Element docElem = doc.getDocumentElement();
            if (!docElem.getNodeName().equals("data"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted actions file (no root 'data' element)!");
                return false;
            }
            // getElementsByTagName searches below the root, not the root itself, so this expects
            // data > data > location > sublocations. If any lookup finds nothing, the null result
            // makes the next call throw and the method returns false.
            Element data = (Element)docElem.getElementsByTagName("data").item(0);
            Element location = (Element)data.getElementsByTagName("location").item(0);
            Element sublocations = (Element)location.getElementsByTagName("sublocations").item(0);
            NodeList nodeList = sublocations.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                // Each sublocation item is entered only for its beacons children; other children
                // are ignored.
                if (!nodeList.item(i).getNodeName().equals("item")) continue;
                Element item = (Element)nodeList.item(i);
                NodeList sublocationItems = item.getChildNodes();
                for (int j = 0; j < sublocationItems.getLength(); ++j)
                {
                    if (!sublocationItems.item(j).getNodeName().equals("beacons")) continue;
                    Element beaconsItem = (Element)sublocationItems.item(j);
                    NodeList beaconsList = beaconsItem.getChildNodes();
                    for (int k = 0; k < beaconsList.getLength(); ++k)
                    {
                        if (!beaconsList.item(k).getNodeName().equals("item")) continue;
                        Element beaconItem = (Element)beaconsList.item(k);
                        // One Beacon per beacon item, filled only with id, major, minor and uuid;
                        // its location and position fields are not set here.
                        Beacon beacon = new Beacon();
                        NodeList beaconItems = beaconItem.getChildNodes();
                        for (int m = 0; m < beaconItems.getLength(); ++m)
                        {
                            if (beaconItems.item(m).getNodeType() != Node.ELEMENT_NODE) continue;
                            Element elem = (Element)beaconItems.item(m);
                            // A non-numeric value is swallowed and leaves that Beacon field at its
                            // initial value.
                            if      (elem.getNodeName().equals("id"))    try {beacon.id      = Integer.parseInt(elem.getTextContent());} catch (Throwable e) {}
                            else if (elem.getNodeName().equals("major")) try {beacon.major   = Integer.parseInt(elem.getTextContent());} catch (Throwable e) {}
                            else if (elem.getNodeName().equals("minor")) try {beacon.minor   = Integer.parseInt(elem.getTextContent());} catch (Throwable e) {}
                            else if (elem.getNodeName().equals("uuid"))  beacon.uuid  = elem.getTextContent();
                            else if (elem.getNodeName().equals("actions")) {
                                NodeList actions = elem.getChildNodes();
                                for (int n = 0; n < actions.getLength(); ++n) {
                                    // Each item under actions becomes an Action candidate, which
                                    // is merged by id below.
                                    if (!actions.item(n).getNodeName().equals("item")) continue;
                                    Element actionItem = (Element)actions.item(n);
                                    Action action = new Action();
                                    NodeList actionItems = actionItem.getChildNodes();
                                    for (int p = 0; p < actionItems.getLength(); ++p) {
                                        if (actionItems.item(p).getNodeType() != Node.ELEMENT_NODE) continue;
                                        Element elem_ = (Element)actionItems.item(p);
                                        if      (elem_.getNodeName().equals("id"))         try {action.id        = Integer.parseInt(elem_.getTextContent());} catch (Throwable e) {}
                                        else if (elem_.getNodeName().equals("frequency"))  try {action.frequency = Integer.parseInt(elem_.getTextContent());} catch (Throwable e) {}
                                        else if (elem_.getNodeName().equals("priority"))   try {action.priority  = Integer.parseInt(elem_.getTextContent());} catch (Throwable e) {}
                                        else if (elem_.getNodeName().equals("active"))     action.active    = elem_.getTextContent().equals("1");
                                        else if (elem_.getNodeName().equals("image"))      action.image     = elem_.getTextContent();
                                        else if (elem_.getNodeName().equals("title"))      action.title     = elem_.getTextContent();
                                        else if (elem_.getNodeName().equals("content"))    action.content   = elem_.getTextContent();
                                    }
                                    // An action with id 0, or with no id child, is dropped, and
                                    // its beacon is not linked to anything.
                                    if (action.id != 0)
                                    {
                                        int n1 = 0;
                                        // Linear search for an action already in the list with the
                                        // same id; n1 ends at size() when there is none.
                                        for (; n1 < actionList.size() && actionList.get(n1).id != action.id; ++n1);
                                        // For a duplicate id, the first action's fields are kept
                                        // and only this beacon is added to it. The same Beacon
                                        // instance is added, so fields parsed after the actions
                                        // element still show up through that reference.
                                        if (n1 < actionList.size()) {
                                            actionList.get(n1).beacons.add(beacon);
                                        } else {
                                            action.beacons.add(beacon); actionList.add(action);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    
            // Runs only after the whole tree is walked, logging each merged action with its final
            // beacon count.
            for (int i = 0; i < actionList.size(); ++i)
            {
                Action action = actionList.get(i);
                Logger.d(TAG, 2, "Add Action " + action.id + ": title='" + action.title + "' (" + action.beacons.size() + " beacons)");
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    
    /*
     * ======================================
     *           MEASUREMENT OBJECTS
     * ======================================
     */
    static boolean parseMeasurements(byte[] mapData, Location location, boolean detailed)
    {
        // Measurement objects are parsed from the same Location/Sublocation layout, with point and
        // beacon children.
        if (location == null) return false;
        
        try
        {
            // Parsing measure.xml file
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Document doc = docBuilder.parse(new ByteArrayInputStream(mapData));
            Element docElem = doc.getDocumentElement();
            if (!docElem.getNodeName().equals("Location"))
            {
                Logger.d(TAG, 1, "Invalid or corrupted map file (no 'Location' element in measure.xml)!");
                return false;
            }
            NodeList nodeList = docElem.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i)
            {
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element)nodeList.item(i);
                if (!elem.getNodeName().equals("Sublocation")) continue;
                int subLocId = 0;
                try {subLocId = Integer.parseInt(elem.getAttribute("id"));} catch (Throwable e) {}
                SubLocation subLoc = location.getSubLocation(subLocId);
                // Sublocations unknown to the Location are skipped, as in the other
                // sublocation-based parsers.
                if (subLoc == null) continue;
                NodeList nodeList_sl = elem.getChildNodes();
                for (int j = 0; j < nodeList_sl.getLength(); ++j)
                {
                    if (nodeList_sl.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element elem_o = (Element)nodeList_sl.item(j);
                    MeasureObject object = new MeasureObject();
                    // The element name sets the type; any other element is skipped before a
                    // MeasureObject is filled or stored.
                    if      (elem_o.getNodeName().equals("point"))  object.type = MeasureObject.POINT;
                    else if (elem_o.getNodeName().equals("beacon")) object.type = MeasureObject.BEACON;
                    else continue;
                    object.location    = location.id;
                    object.subLocation = subLoc.id;
                    object.name = elem_o.getAttribute("name");
                    object.uuid = elem_o.getAttribute("uuid");
                    object.timeLabel = elem_o.getAttribute("timeLabel");
                    // kx and ky are stored as raw fractions here, not scaled by the sublocation
                    // size as beacon and venue positions are.
                    try {object.kx = Float.parseFloat(elem_o.getAttribute("kx"));} catch (Throwable e) {}
                    try {object.ky = Float.parseFloat(elem_o.getAttribute("ky"));} catch (Throwable e) {}
                    try {object.id = Integer.parseInt(elem_o.getAttribute("id"));} catch (Throwable e) {}
                    try {object.major = Integer.parseInt(elem_o.getAttribute("major"));} catch (Throwable e) {}
                    try {object.minor = Integer.parseInt(elem_o.getAttribute("minor"));} catch (Throwable e) {}
                    try {object.power = Integer.parseInt(elem_o.getAttribute("power"));} catch (Throwable e) {}
                    try {object.quality = Integer.parseInt(elem_o.getAttribute("quality"));} catch (Throwable e) {}
                    try {object.duration = Integer.parseInt(elem_o.getAttribute("duration"));} catch (Throwable e) {}
                    // A missing or unrecognized status leaves the object's initial status value.
                    if      (elem_o.getAttribute("status").equals("new")) object.status = MeasureObject.STATUS_NEW;
                    else if (elem_o.getAttribute("status").equals("mod")) object.status = MeasureObject.STATUS_MOD;
                    else if (elem_o.getAttribute("status").equals("del")) object.status = MeasureObject.STATUS_DEL;
                    // Entry capture is optional, so a non-detailed parse keeps only the attribute
                    // fields and leaves entries empty.
                    if (detailed)
                    {
                        NodeList nodeList_o = elem_o.getChildNodes();
                        for (int k = 0; k < nodeList_o.getLength(); ++k)
                        {
                            Node item = nodeList_o.item(k);
                            // Matching by name alone also filters out text nodes, since they are
                            // named "#text".
                            if (!item.getNodeName().equals("entry")) continue;
                            NamedNodeMap entryAttributes = item.getAttributes();
                            StringBuilder sb = new StringBuilder();
                            sb.append("<entry");
                            // Each entry is rebuilt as a self-closing XML string from its
                            // attributes, with values HTML-encoded. For example, attributes a=1
                            // and b=x<y give <entry a="1" b="x&lt;y"/>.
                            for (int n = 0; n < entryAttributes.getLength(); ++n)
                            {
                                Attr attr = (Attr)entryAttributes.item(n); 
                                sb.append(" " + attr.getName() + "=\"" + TextUtils.htmlEncode(attr.getValue()) + "\"");
                            }
                            // Child elements and text inside an entry are not carried into the
                            // rebuilt string.
                            sb.append("/>");
                            object.entries.add(sb.toString());
                        }
                    }
                    // Every point or beacon object is added, with no check on its id, and the log
                    // line shows its entry count.
                    subLoc.measureList.add(object);
                    Logger.d(TAG, 2, "Sub-location #" + subLoc.id + ": adding measure object '" + object.name + 
                                     "' (" + object.entries.size() + " entries)");
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return false;
        }
    }
    
    /**
     * Parse maps.json file
     */
    static List<LocationInfo> parseMapsJson(byte[] data)
    {
        try
        {
            List<LocationInfo> infoList = new ArrayList<>();
            final String mapsTag = "maps";
            // new String(data) decodes with the platform default charset.
            JSONObject js = new JSONObject(new String(data));
            // getJSONArray throws when "maps" is missing or is not an array, which returns null
            // through the catch.
            JSONArray ja = js.getJSONArray(mapsTag);
            if (ja == null)
            {
                Logger.d(TAG, 1, "Invalid or corrupted maps.json!"); return null;
            }
            for (int i = 0; i < ja.length(); ++i)
            {
                JSONObject jsonObject = ja.getJSONObject(i);
                // A missing or wrongly typed field in any entry throws, so the whole call returns
                // null rather than a partial list.
                int id      = jsonObject.getInt("id");
                int version = jsonObject.getInt("version");
                String title = jsonObject.getString("title");
                String desc  = jsonObject.getString("description");
                // Entries are returned in array order, with one LocationInfo per element.
                LocationInfo info = new LocationInfo(id, version, title, desc);
                infoList.add(info);
            }
            return infoList;
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e)); return null;
        }
    }

    /*
     * ======================================
     *        OBTEBEX SDK APPLICATION CONFIG
     * ======================================
     */
    //NOTE: New parameter must look like [b|i|l|s]:[KEY] where
    //  b - for boolean type
    //  i - for integer type
    //  l - for long type
    //  s - for string type
    //     [KEY] - parameter name key in the app config JSON
    static private final String[] mAppConfigKeys =
    {
        "b:actions_updates_enabled",         // 0
        "i:actions_update_timeout",          // 1
        "i:actions_retry_timeout",           // 2
        "i:config_update_timeout",           // 3
        "i:config_retry_timeout",            // 4
        "b:crash_messages_enabled",          // 5
        "i:debug_level",                     // 6
        "b:location_updates_enabled",        // 7
        "i:location_update_timeout",         // 8
        "i:location_retry_timeout",          // 9
        "b:notifications_enabled",           //10
        "i:notifications_timeout",           //11
        "s:post_beacons_url",                //12
        "b:post_beacons_enabled",            //13
        "i:post_beacons_timeout",            //14
        "i:post_beacons_delay",              //15
        "s:post_messages_url",               //16
        "b:post_messages_enabled",           //17
        "i:post_messages_timeout",           //18
        "b:normal__bluetooth_scan_enabled",  //19
        "b:normal__wifi_scan_enabled",       //20
        "b:normal__sensors_enabled",         //21
        "b:normal__gps_enabled",             //22
        "b:scan__bluetooth_scan_enabled",    //23
        "b:scan__wifi_scan_enabled",         //24
        "b:scan__sensors_enabled",           //25
        "b:scan__gps_enabled",               //26
        "b:economic__bluetooth_scan_enabled",//27
        "b:economic__wifi_scan_enabled",     //28
        "b:economic__sensors_enabled",       //29
        "b:economic__gps_enabled",           //30
        "b:obtebex_service_enabled",        //31
        "i:obtebex_service_wakeup_interval",//32
        "i:obtebex_service_wakeup_timeout", //33
        "s:obtebex_service_timetable",      //34
        "i:advertising__detect_location_timeout",//35
        "s:advertising__working_timetable"   //36
    };

    /**
     * Parse application config JSON buffer
     */
    static boolean parseAppConfig(byte[] buffer)
    {
        // Parameters are written through the SDK context, so without one the buffer is not even
        // parsed.
        Context context = ObtebexSDK.getContext();
        if (context == null) return false;

        String json = new String(buffer);
        // The full JSON text is logged at detail level before parsing.
        Logger.d(TAG, 2, "New app config: " + json);

        try
        {
            JSONObject js = new JSONObject(json);
            for (int i = 0; i < mAppConfigKeys.length; ++i)
            {
                // Splits off the two-character type prefix. For example, "i:debug_level" gives the
                // prefix "i:" and the key "debug_level".
                String prefix = mAppConfigKeys[i].substring(0, 2);
                String key = mAppConfigKeys[i].substring(2);
                // Keys absent from the JSON leave their stored parameter unchanged.
                if (!js.has(key)) continue;

                if (prefix.equals("i:")) {
                    // A value of the wrong type is swallowed for that key only, so the remaining
                    // keys are still applied.
                    try { ObtebexSDK.setParameter(context, key, js.getInt(key)); } catch (Throwable e) {}
                }
                if (prefix.equals("l:")) {
                    try { ObtebexSDK.setParameter(context, key, js.getLong(key)); } catch (Throwable e) {}
                }
                if (prefix.equals("s:")) {
                    try { ObtebexSDK.setParameter(context, key, js.getString(key)); } catch (Throwable e) {}
                }
                if (prefix.equals("b:")) {
                    try { ObtebexSDK.setParameter(context, key, js.getBoolean(key)); } catch (Throwable e) {}
                }
            }
            // Returns true once the JSON parses, even if no key matched or every typed read
            // failed.
            return true;
        }
        catch (Throwable e)
        {
            // Only an unreadable JSON document reaches here; single bad values were already
            // swallowed per key.
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Escape XML special characters
     */
    public static String escapeXml(String str)
    {
        // The ampersand is replaced first so the entities added by the later steps are not escaped
        // again. For example, "<" becomes "&lt;" and stays that way, instead of becoming
        // "&amp;lt;".
        String out = str.replaceAll("&" , "&amp;" );
        // replaceAll takes a regex, but none of these characters are regex metacharacters, so each
        // one matches literally.
        out = out.replaceAll("<" , "&lt;"  );
        out = out.replaceAll(">" , "&gt;"  );
        out = out.replaceAll("'" , "&apos;");
        out = out.replaceAll("\"", "&quot;");
        return out;
    }

    /**
     * Unescape XML special characters
     */
    public static String unescapeXml(String str)
    {
        // These four entities are decoded before &amp; so a literal "&amp;quot;" comes out as
        // "&quot;" and is not decoded twice.
        String out = str.replaceAll("&quot;", "\"");
        out = out.replaceAll("&apos;", "'");
        out = out.replaceAll("&gt;"  , ">");
        out = out.replaceAll("&lt;"  , "<");
        // The ampersand is restored last so that an escaped entity decodes only one level. For
        // example, "&amp;lt;" becomes "&lt;", not "<".
        out = out.replaceAll("&amp;" , "&");
        return out;
    }

    /**
     * Formats count bytes from offset as uppercase two-digit hex, putting ch between bytes, or no
     * separator when ch is '\0'.
     */
    public static String byteArrayToHex(byte[] buf, int offset, int count, char ch)
    {
        StringBuilder sb = new StringBuilder(count*2);
        // The NUL character means no separator, so bytes are written back to back, e.g. {0x1A,
        // 0xFF} gives "1AFF".
        if (ch == '\0') // No separator
        {
            // The loop also stops at buf.length, so a count running past the end of the array is
            // cut short instead of throwing.
            for(int i = offset; i < offset+count && i < buf.length; ++i)
                sb.append(String.format("%02X", buf[i] & 0xFF));
        }
        else
        {
            for(int i = offset; i < offset+count && i < buf.length; ++i)
                sb.append(String.format("%02X%c", buf[i] & 0xFF, ch));
            // Removes the separator after the last byte, so {0x1A, 0xFF} with ':' gives "1A:FF";
            // an empty range stays "".
            if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * Formats the whole array.
     */
    public static String byteArrayToHex(byte[] buf, char ch)
        { return byteArrayToHex(buf, 0, buf.length, ch); }

    /**
     * String.getBytes uses the platform default charset, so non-ASCII text can give different
     * bytes on different devices.
     */
    public static String stringToHex(String str, char ch)
        { return byteArrayToHex(str.getBytes(), ch); }
}

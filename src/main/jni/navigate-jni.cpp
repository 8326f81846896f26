// libnavigate-jni: the native navigation library behind NativeUtils.
// It reads location archives (zip), keeps the loaded location (sublocations, beacons, zones,
// route graphs and targets), positions the device from beacon signals, counts steps, tracks zones
// and builds routes. One archive is loaded at a time, guarded by one mutex.

#include <jni.h>
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <zip.h>

#include <algorithm>
#include <cmath>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <limits>
#include <map>
#include <mutex>
#include <queue>
#include <set>
#include <string>
#include <vector>

namespace {

const double EARTH_RADIUS = 6378137.0;
const double TURN_THRESHOLD = 30.0;     // degrees
const double STEP_LOW = 9.5;            // m/s^2, a step is armed below this
const double STEP_HIGH = 11.0;          // m/s^2, an armed step counts at this
const double STEP_LENGTH = 0.7;         // metres, reported with the step count
const double MIN_DISTANCE = 0.1;        // metres, the least signal distance for weights

struct SubLocation { int id; double width, height, latitude, longitude, azimuth; };
struct Beacon      { int sub; double x, y; std::string bssid; };
struct Point       { double x, y; };
struct Zone        { int id, sub; std::vector<Point> polygon; };
struct Vertex      { int id, sub; double x, y; };
struct Target      { int sub; double x, y; };

struct Graph
{
  std::string tag, description;
  std::vector<Vertex> vertices;
  std::vector<std::vector<std::pair<size_t, double> > > edges;   // neighbour index, weight
};

struct RoutePoint { int sub; double x, y; };

struct State
{
  bool loaded = false;
  int locationId = 0;
  std::vector<SubLocation> subLocations;
  std::vector<Beacon> beacons;
  std::vector<Zone> zones;
  std::vector<Graph> graphs;
  std::string tag;
  std::vector<Target> targets;
  std::set<int> currentZones;
  int stepCount = 0;
  bool stepArmed = false;
};

std::mutex g_mutex;
State g_state;

// ---------------------------------------------------------------- helpers

std::string toString(JNIEnv* env, jstring str)
{
  if (str == nullptr) return "";
  const char* chars = env->GetStringUTFChars(str, nullptr);
  std::string result = chars ? chars : "";
  if (chars) env->ReleaseStringUTFChars(str, chars);
  return result;
}

std::string format(const char* fmt, ...) __attribute__((format(printf, 1, 2)));
std::string format(const char* fmt, ...)
{
  char buffer[512];
  va_list args;
  va_start(args, fmt);
  vsnprintf(buffer, sizeof(buffer), fmt, args);
  va_end(args);
  return buffer;
}

std::string upper(std::string text)
{
  for (char& c : text) c = (char)toupper((unsigned char)c);
  return text;
}

// The form of Beacon.buildBSSID: "(major,minor,UUID)"
std::string buildBSSID(int major, int minor, const std::string& uuid)
{
  return format("(%d,%d,%s)", major, minor, upper(uuid).c_str());
}

bool readZipEntry(const std::string& archive, const std::string& entry, std::vector<char>& data)
{
  int error = 0;
  zip_t* zip = zip_open(archive.c_str(), ZIP_RDONLY, &error);
  if (zip == nullptr) return false;
  bool ok = false;
  zip_stat_t stat;
  if (zip_stat(zip, entry.c_str(), 0, &stat) == 0 && (stat.valid & ZIP_STAT_SIZE))
  {
    zip_file_t* file = zip_fopen(zip, entry.c_str(), 0);
    if (file != nullptr)
    {
      data.resize(stat.size);
      ok = stat.size == 0 || zip_fread(file, data.data(), stat.size) == (zip_int64_t)stat.size;
      zip_fclose(file);
    }
  }
  zip_close(zip);
  return ok;
}

xmlDocPtr readXml(const std::vector<char>& data)
{
  if (data.empty()) return nullptr;
  return xmlReadMemory(data.data(), (int)data.size(), nullptr, nullptr, XML_PARSE_NONET | XML_PARSE_NOWARNING | XML_PARSE_NOERROR);
}

bool isElement(xmlNodePtr node, const char* name)
{
  return node->type == XML_ELEMENT_NODE && xmlStrcmp(node->name, (const xmlChar*)name) == 0;
}

bool hasAttr(xmlNodePtr node, const char* name)
{
  return xmlHasProp(node, (const xmlChar*)name) != nullptr;
}

std::string attr(xmlNodePtr node, const char* name)
{
  xmlChar* value = xmlGetProp(node, (const xmlChar*)name);
  std::string result = value ? (const char*)value : "";
  xmlFree(value);
  return result;
}

double attrDouble(xmlNodePtr node, const char* name, double def = 0)
{
  std::string value = attr(node, name);
  if (value.empty()) return def;
  char* end = nullptr;
  double result = strtod(value.c_str(), &end);
  return (end && *end == '\0') ? result : def;
}

int attrInt(xmlNodePtr node, const char* name, int def = 0)
{
  std::string value = attr(node, name);
  if (value.empty()) return def;
  char* end = nullptr;
  long result = strtol(value.c_str(), &end, 10);
  return (end && *end == '\0') ? (int)result : def;
}

void findElements(xmlNodePtr node, const char* name, std::vector<xmlNodePtr>& result)
{
  for (xmlNodePtr child = node->children; child; child = child->next)
  {
    if (isElement(child, name)) result.push_back(child);
    if (child->type == XML_ELEMENT_NODE) findElements(child, name, result);
  }
}

const SubLocation* findSubLocation(const State& state, int id)
{
  for (const SubLocation& sub : state.subLocations)
    if (sub.id == id) return &sub;
  return nullptr;
}

const Graph* findGraph(const State& state, const std::string& tag)
{
  for (const Graph& graph : state.graphs)
    if (graph.tag == tag) return &graph;
  return nullptr;
}

// ---------------------------------------------------------------- archive

bool parseConfig(State& state, xmlDocPtr doc)
{
  xmlNodePtr root = xmlDocGetRootElement(doc);
  if (root == nullptr || !isElement(root, "Location")) return false;
  state.locationId = attrInt(root, "id");
  if (state.locationId <= 0) return false;
  for (xmlNodePtr node = root->children; node; node = node->next)
  {
    if (!isElement(node, "Sublocation")) continue;
    SubLocation sub = { attrInt(node, "id"), 0, 0, 0, 0, 0 };
    if (sub.id <= 0) return false;
    for (xmlNodePtr child = node->children; child; child = child->next)
    {
      if (isElement(child, "Metrics"))
      {
        sub.width  = attrDouble(child, "width_meters");
        sub.height = attrDouble(child, "height_meters");
      }
      else if (isElement(child, "GPS"))
      {
        sub.latitude  = attrDouble(child, "latitude_deg");
        sub.longitude = attrDouble(child, "longitude_deg");
        sub.azimuth   = attrDouble(child, "azimuth_deg");
      }
    }
    state.subLocations.push_back(sub);
  }
  return true;
}

// Calls handler(sublocation, element) for each child element of each known <Sublocation>
template <class Handler>
void forEachInSubLocations(const State& state, xmlDocPtr doc, Handler handler)
{
  xmlNodePtr root = doc ? xmlDocGetRootElement(doc) : nullptr;
  if (root == nullptr || !isElement(root, "Location")) return;
  for (xmlNodePtr node = root->children; node; node = node->next)
  {
    if (!isElement(node, "Sublocation")) continue;
    const SubLocation* sub = findSubLocation(state, attrInt(node, "id"));
    if (sub == nullptr) continue;
    for (xmlNodePtr child = node->children; child; child = child->next)
      if (child->type == XML_ELEMENT_NODE) handler(*sub, child);
  }
}

void parseBeacons(State& state, xmlDocPtr doc)
{
  forEachInSubLocations(state, doc, [&](const SubLocation& sub, xmlNodePtr node) {
    if (!isElement(node, "beacon") || attrInt(node, "id") <= 0) return;
    state.beacons.push_back({ sub.id, attrDouble(node, "kx") * sub.width, attrDouble(node, "ky") * sub.height,
                              buildBSSID(attrInt(node, "major"), attrInt(node, "minor"), attr(node, "uuid")) });
  });
}

void parseZones(State& state, xmlDocPtr doc)
{
  forEachInSubLocations(state, doc, [&](const SubLocation& sub, xmlNodePtr node) {
    if (!isElement(node, "Zone") || attrInt(node, "id") <= 0) return;
    Zone zone = { attrInt(node, "id"), sub.id, {} };
    std::vector<xmlNodePtr> vertices;
    findElements(node, "Vertex", vertices);
    for (xmlNodePtr vertex : vertices)
      zone.polygon.push_back({ attrDouble(vertex, "kx") * sub.width, attrDouble(vertex, "ky") * sub.height });
    state.zones.push_back(zone);
  });
}

void parseGraphs(State& state, xmlDocPtr doc)
{
  xmlNodePtr root = doc ? xmlDocGetRootElement(doc) : nullptr;
  if (root == nullptr) return;
  for (xmlNodePtr node = root->children; node; node = node->next)
  {
    if (!isElement(node, "Graph")) continue;
    Graph graph;
    graph.tag = attr(node, "tag");
    graph.description = attr(node, "description");
    std::map<int, size_t> index;
    for (xmlNodePtr child = node->children; child; child = child->next)
    {
      if (!isElement(child, "Vertex")) continue;
      const SubLocation* sub = findSubLocation(state, attrInt(child, "sublocation"));
      if (sub == nullptr) continue;
      index[attrInt(child, "id")] = graph.vertices.size();
      graph.vertices.push_back({ attrInt(child, "id"), sub->id, attrDouble(child, "kx") * sub->width, attrDouble(child, "ky") * sub->height });
    }
    graph.edges.resize(graph.vertices.size());
    for (xmlNodePtr child = node->children; child; child = child->next)
    {
      if (!isElement(child, "Edge")) continue;
      auto src = index.find(attrInt(child, "src"));
      auto dst = index.find(attrInt(child, "dst"));
      if (src == index.end() || dst == index.end()) continue;
      const Vertex& a = graph.vertices[src->second];
      const Vertex& b = graph.vertices[dst->second];
      // A transition between sublocations costs nothing
      double weight = (a.sub == b.sub) ? std::hypot(a.x - b.x, a.y - b.y) : 0.0;
      graph.edges[src->second].push_back({ dst->second, weight });
      graph.edges[dst->second].push_back({ src->second, weight });
    }
    state.graphs.push_back(graph);
  }
}

int loadArchive(const std::string& mapFile)
{
  State state;
  std::vector<char> data;
  if (!readZipEntry(mapFile, "config.xml", data)) return 1;
  xmlDocPtr config = readXml(data);
  bool ok = config != nullptr && parseConfig(state, config);
  xmlFreeDoc(config);
  if (!ok) return 2;

  const char* entries[] = { "beacons.xml", "zones.xml", "graph.xml" };
  void (*parsers[])(State&, xmlDocPtr) = { parseBeacons, parseZones, parseGraphs };
  for (int i = 0; i < 3; i++)
  {
    data.clear();
    if (!readZipEntry(mapFile, entries[i], data)) continue;
    xmlDocPtr doc = readXml(data);
    parsers[i](state, doc);
    xmlFreeDoc(doc);
  }
  state.loaded = true;
  if (!state.graphs.empty()) state.tag = state.graphs[0].tag;

  std::lock_guard<std::mutex> lock(g_mutex);
  g_state = state;
  return 0;
}

// ---------------------------------------------------------------- routes

size_t nearestVertex(const Graph& graph, int sub, double x, double y)
{
  size_t best = graph.vertices.size();
  double bestDistance = std::numeric_limits<double>::max();
  for (size_t i = 0; i < graph.vertices.size(); i++)
  {
    const Vertex& v = graph.vertices[i];
    double d = std::hypot(v.x - x, v.y - y);
    if (v.sub == sub && d < bestDistance)
    {
      best = i;
      bestDistance = d;
    }
  }
  return best;
}

// Dijkstra from the start's nearest vertex to the end's; false when there is no route
bool findRoute(const State& state, const std::string& tag, const RoutePoint& start, const RoutePoint& end, std::vector<RoutePoint>& route)
{
  const Graph* graph = findGraph(state, tag);
  if (graph == nullptr) return false;
  size_t n = graph->vertices.size();
  size_t from = nearestVertex(*graph, start.sub, start.x, start.y);
  size_t to = nearestVertex(*graph, end.sub, end.x, end.y);
  if (from >= n || to >= n) return false;

  std::vector<double> distance(n, std::numeric_limits<double>::infinity());
  std::vector<size_t> previous(n, n);
  typedef std::pair<double, size_t> Item;
  std::priority_queue<Item, std::vector<Item>, std::greater<Item> > queue;
  distance[from] = 0;
  queue.push({ 0, from });
  while (!queue.empty())
  {
    Item item = queue.top();
    queue.pop();
    if (item.first > distance[item.second]) continue;
    for (const auto& edge : graph->edges[item.second])
    {
      double d = item.first + edge.second;
      if (d < distance[edge.first])
      {
        distance[edge.first] = d;
        previous[edge.first] = item.second;
        queue.push({ d, edge.first });
      }
    }
  }
  if (std::isinf(distance[to])) return false;

  std::vector<RoutePoint> vertices;
  for (size_t v = to; v != n; v = previous[v])
    vertices.push_back({ graph->vertices[v].sub, graph->vertices[v].x, graph->vertices[v].y });
  route.clear();
  route.push_back(start);
  route.insert(route.end(), vertices.rbegin(), vertices.rend());
  route.push_back(end);
  return true;
}

// The <path> element of a route; events named (TurnLeft, ...) or numbered (1, 2, 3)
std::string routeXml(const State& state, const std::vector<RoutePoint>& route, bool namedEvents)
{
  std::string points, events;
  double length = 0;
  bool hasDirection = false;
  double dx0 = 0, dy0 = 0;
  for (size_t i = 0; i < route.size(); i++)
  {
    const RoutePoint& p = route[i];
    points += format("<point location=\"%d\" sublocation=\"%d\" x=\"%.2f\" y=\"%.2f\"/>", state.locationId, p.sub, p.x, p.y);
    if (i + 1 == route.size()) break;
    const RoutePoint& q = route[i + 1];
    if (q.sub != p.sub)
    {
      events += format("<event type=\"%s\" value=\"%d\" distance=\"%.2f\"/>", namedEvents ? "Transition" : "3", q.sub, length);
      hasDirection = false;
      continue;
    }
    double dx = q.x - p.x, dy = q.y - p.y;
    double segment = std::hypot(dx, dy);
    if (segment < 1e-6) continue;
    if (hasDirection)
    {
      // y grows up, so a positive cross product turns left
      double angle = std::atan2(dx0 * dy - dy0 * dx, dx0 * dx + dy0 * dy) * 180.0 / M_PI;
      if (std::fabs(angle) > TURN_THRESHOLD)
      {
        const char* type = (angle > 0) ? (namedEvents ? "TurnLeft" : "1") : (namedEvents ? "TurnRight" : "2");
        events += format("<event type=\"%s\" value=\"%d\" distance=\"%.2f\"/>", type, (int)std::lround(std::fabs(angle)), length);
      }
    }
    hasDirection = true;
    dx0 = dx;
    dy0 = dy;
    length += segment;
  }
  return format("<path length=\"%.2f\">", length) + points + events + "</path>";
}

// ---------------------------------------------------------------- coordinates

bool globalCoordinates(const State& state, int subId, double x, double y, double& latitude, double& longitude)
{
  const SubLocation* sub = findSubLocation(state, subId);
  if (sub == nullptr) return false;
  double a = sub->azimuth * M_PI / 180.0;
  double east  =  x * std::cos(a) + y * std::sin(a);
  double north = -x * std::sin(a) + y * std::cos(a);
  latitude  = sub->latitude + north / EARTH_RADIUS * 180.0 / M_PI;
  longitude = sub->longitude + east / (EARTH_RADIUS * std::cos(sub->latitude * M_PI / 180.0)) * 180.0 / M_PI;
  return true;
}

bool localCoordinates(const State& state, int subId, double latitude, double longitude, double& x, double& y)
{
  const SubLocation* sub = findSubLocation(state, subId);
  if (sub == nullptr) return false;
  double a = sub->azimuth * M_PI / 180.0;
  double north = (latitude - sub->latitude) * M_PI / 180.0 * EARTH_RADIUS;
  double east  = (longitude - sub->longitude) * M_PI / 180.0 * EARTH_RADIUS * std::cos(sub->latitude * M_PI / 180.0);
  x = east * std::cos(a) - north * std::sin(a);
  y = east * std::sin(a) + north * std::cos(a);
  return true;
}

// ---------------------------------------------------------------- navigation

bool zoneContains(const Zone& zone, double x, double y)
{
  bool inside = false;
  size_t n = zone.polygon.size();
  if (n < 3) return false;
  for (size_t i = 0, j = n - 1; i < n; j = i++)
  {
    const Point& a = zone.polygon[i];
    const Point& b = zone.polygon[j];
    if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
      inside = !inside;
  }
  return inside;
}

// Parses "(a, b, c, d)" into values
bool parseValues(const std::string& text, double values[4])
{
  return sscanf(text.c_str(), "(%lf, %lf, %lf, %lf)", &values[0], &values[1], &values[2], &values[3]) == 4;
}

std::string navigate(State& state, xmlDocPtr doc)
{
  xmlNodePtr root = xmlDocGetRootElement(doc);
  if (root == nullptr || !isElement(root, "message")) return "";

  std::string deviceId, deviceTime;
  std::map<std::string, std::pair<double, int> > distances;   // bssid: sum of distances, count
  bool hasOrientation = false;
  double orientation = 0;
  for (xmlNodePtr node = root->children; node; node = node->next)
  {
    if (isElement(node, "device"))
    {
      deviceId = attr(node, "id");
      deviceTime = attr(node, "time");
    }
    for (xmlNodePtr child = node->children; child && node->type == XML_ELEMENT_NODE; child = child->next)
    {
      if (isElement(child, "signal") && attr(child, "type") == "BEACON")
      {
        auto& entry = distances[attr(child, "bssid")];
        entry.first += attrDouble(child, "distance");
        entry.second++;
      }
      double values[4];
      if (!isElement(child, "sensor") || !parseValues(attr(child, "value"), values)) continue;
      std::string type = attr(child, "type");
      if (type == "ORIENTATION")
      {
        hasOrientation = true;
        orientation = values[0] * 180.0 / M_PI;
      }
      else if (type == "ACCELEROMETER")
      {
        double magnitude = std::sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        if (magnitude < STEP_LOW)
          state.stepArmed = true;
        else if (state.stepArmed && magnitude >= STEP_HIGH)
        {
          state.stepCount++;
          state.stepArmed = false;
        }
      }
    }
  }

  // The heard beacons of the location, with their mean distances
  std::vector<std::pair<const Beacon*, double> > matched;
  std::map<int, int> counts;
  for (const Beacon& beacon : state.beacons)
  {
    auto it = distances.find(beacon.bssid);
    if (it == distances.end()) continue;
    matched.push_back({ &beacon, it->second.first / it->second.second });
    counts[beacon.sub]++;
  }

  std::string reply = format("<message time=\"%s\" packetNumber=\"%s\">", deviceTime.c_str(), attr(root, "packetNumber").c_str());
  reply += "<device id=\"" + deviceId + "\"/>";
  if (matched.empty())
    return reply + "<result code=\"1\"/></message>";

  int subId = 0, best = 0;
  for (const auto& count : counts)
    if (count.second > best)
    {
      subId = count.first;
      best = count.second;
    }
  const SubLocation* sub = findSubLocation(state, subId);

  double sumWeight = 0, x = 0, y = 0;
  for (const auto& m : matched)
  {
    if (m.first->sub != subId) continue;
    double d = std::max(m.second, MIN_DISTANCE);
    double weight = 1.0 / (d * d);
    sumWeight += weight;
    x += weight * m.first->x;
    y += weight * m.first->y;
  }
  x = std::min(std::max(x / sumWeight, 0.0), sub->width);
  y = std::min(std::max(y / sumWeight, 0.0), sub->height);

  double r = 0;
  for (const auto& m : matched)
  {
    if (m.first->sub != subId) continue;
    double d = std::max(m.second, MIN_DISTANCE);
    r += (1.0 / (d * d)) * std::fabs(std::hypot(m.first->x - x, m.first->y - y) - d);
  }
  r /= sumWeight;

  double azimuth = hasOrientation ? std::fmod(std::fmod(orientation - sub->azimuth, 360.0) + 360.0, 360.0) : 0;
  reply += "<result code=\"0\"/>";
  reply += format("<position location=\"%d\" sublocation=\"%d\" x=\"%.2f\" y=\"%.2f\" r=\"%.2f\" orientation=\"%.1f\"/>",
                  state.locationId, subId, x, y, r, azimuth);
  reply += format("<motion stepLength=\"%.2f\" stepCount=\"%d\"/>", STEP_LENGTH, state.stepCount);

  reply += "<paths>";
  std::vector<RoutePoint> route;
  for (const Target& target : state.targets)
    if (findRoute(state, state.tag, { subId, x, y }, { target.sub, target.x, target.y }, route))
      reply += routeXml(state, route, false);
  reply += "</paths>";

  std::set<int> zones;
  reply += "<zones>";
  for (const Zone& zone : state.zones)
    if (zone.sub == subId && zoneContains(zone, x, y))
    {
      zones.insert(zone.id);
      reply += format("<zone id=\"%d\"/>", zone.id);
    }
  reply += "</zones><zoneEvents>";
  // Leaving comes before entering
  for (int id : state.currentZones)
    if (!zones.count(id)) reply += format("<zoneEvent zoneId=\"%d\" eventType=\"1\"/>", id);
  for (int id : zones)
    if (!state.currentZones.count(id)) reply += format("<zoneEvent zoneId=\"%d\" eventType=\"0\"/>", id);
  reply += "</zoneEvents></message>";
  state.currentZones = zones;
  return reply;
}

jdoubleArray makePair(JNIEnv* env, bool ok, double a, double b)
{
  jdouble values[2] = { ok ? a : NAN, ok ? b : NAN };
  jdoubleArray result = env->NewDoubleArray(2);
  env->SetDoubleArrayRegion(result, 0, 2, values);
  return result;
}

}  // namespace

// ---------------------------------------------------------------- JNI

#define JNI_METHOD(type, name) extern "C" JNIEXPORT type JNICALL Java_com_obtebex_naviginesdk_NativeUtils_##name

JNI_METHOD(void, jniInitialize)(JNIEnv*, jclass)
{
  xmlInitParser();
}

JNI_METHOD(jstring, jniLibraryVersion)(JNIEnv* env, jclass)
{
  return env->NewStringUTF("1.0.0");
}

JNI_METHOD(jbyteArray, jniZipReadFile)(JNIEnv* env, jclass, jstring archive, jstring entry)
{
  std::vector<char> data;
  if (archive == nullptr || entry == nullptr || !readZipEntry(toString(env, archive), toString(env, entry), data)) return nullptr;
  jbyteArray result = env->NewByteArray((jsize)data.size());
  env->SetByteArrayRegion(result, 0, (jsize)data.size(), (const jbyte*)data.data());
  return result;
}

JNI_METHOD(jint, jniLoadArchive)(JNIEnv* env, jclass, jstring mapFile, jstring, jstring, jstring)
{
  return loadArchive(toString(env, mapFile));
}

JNI_METHOD(void, jniCancelArchive)(JNIEnv*, jclass)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  g_state = State();
}

JNI_METHOD(jobjectArray, jniGetGraphTags)(JNIEnv* env, jclass)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  jobjectArray result = env->NewObjectArray((jsize)g_state.graphs.size(), env->FindClass("java/lang/String"), nullptr);
  for (size_t i = 0; i < g_state.graphs.size(); i++)
    env->SetObjectArrayElement(result, (jsize)i, env->NewStringUTF(g_state.graphs[i].tag.c_str()));
  return result;
}

JNI_METHOD(jstring, jniGetGraphTag)(JNIEnv* env, jclass)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  return g_state.loaded ? env->NewStringUTF(g_state.tag.c_str()) : nullptr;
}

JNI_METHOD(jstring, jniGetGraphDescription)(JNIEnv* env, jclass, jstring tag)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  const Graph* graph = findGraph(g_state, toString(env, tag));
  return graph ? env->NewStringUTF(graph->description.c_str()) : nullptr;
}

JNI_METHOD(void, jniSetGraphTag)(JNIEnv* env, jclass, jstring tag)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  if (findGraph(g_state, toString(env, tag)) != nullptr) g_state.tag = toString(env, tag);
}

JNI_METHOD(jdoubleArray, jniGlobalCoordinates)(JNIEnv* env, jclass, jint sub, jdouble x, jdouble y)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  double latitude = 0, longitude = 0;
  bool ok = globalCoordinates(g_state, sub, x, y, latitude, longitude);
  return makePair(env, ok, latitude, longitude);
}

JNI_METHOD(jdoubleArray, jniLocalCoordinates)(JNIEnv* env, jclass, jint sub, jdouble latitude, jdouble longitude)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  double x = 0, y = 0;
  bool ok = localCoordinates(g_state, sub, latitude, longitude, x, y);
  return makePair(env, ok, x, y);
}

JNI_METHOD(void, jniAddTarget)(JNIEnv*, jclass, jint sub, jfloat x, jfloat y)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  g_state.targets.push_back({ sub, x, y });
}

JNI_METHOD(void, jniSetTarget)(JNIEnv*, jclass, jint sub, jfloat x, jfloat y)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  g_state.targets.assign(1, { sub, x, y });
}

JNI_METHOD(void, jniCancelTargets)(JNIEnv*, jclass)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  g_state.targets.clear();
}

JNI_METHOD(jint, jniCountTargets)(JNIEnv*, jclass)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  return (jint)g_state.targets.size();
}

JNI_METHOD(jstring, jniGetTargets)(JNIEnv* env, jclass)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  std::string xml = "<targets>";
  for (const Target& t : g_state.targets)
    xml += format("<point location=\"%d\" sublocation=\"%d\" x=\"%.2f\" y=\"%.2f\"/>", g_state.locationId, t.sub, t.x, t.y);
  xml += "</targets>";
  return env->NewStringUTF(xml.c_str());
}

JNI_METHOD(jstring, jniMakeRoute)(JNIEnv* env, jclass, jint sub1, jfloat x1, jfloat y1, jint sub2, jfloat x2, jfloat y2, jstring tag)
{
  std::lock_guard<std::mutex> lock(g_mutex);
  std::vector<RoutePoint> route;
  if (!findRoute(g_state, toString(env, tag), { sub1, x1, y1 }, { sub2, x2, y2 }, route)) return nullptr;
  return env->NewStringUTF(routeXml(g_state, route, true).c_str());
}

JNI_METHOD(jstring, jniNavigate)(JNIEnv* env, jclass, jstring message)
{
  std::string text = toString(env, message);
  std::vector<char> data(text.begin(), text.end());
  std::lock_guard<std::mutex> lock(g_mutex);
  if (!g_state.loaded) return nullptr;
  xmlDocPtr doc = readXml(data);
  if (doc == nullptr) return nullptr;
  std::string reply = navigate(g_state, doc);
  xmlFreeDoc(doc);
  return reply.empty() ? nullptr : env->NewStringUTF(reply.c_str());
}

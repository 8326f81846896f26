// Stand-in for the map server that the SDK talks to, which can't be had here. It serves the
// locations in stubs/locations/<id>/ (zipped per request), the app config in stubs/config.json and
// the locations' actions.xml, takes uploaded location changes, and writes the fields of every other
// posted request to stdout. Requests must carry the one accepted user hash (USER_HASH below) as the
// userHash parameter, the Obtebex-User-Hash header or the Authorization header; others get 403.
//
//   java stubs/MapServer.java PORT [LOCATIONS_DIR]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class MapServer
{
  static final String USER_HASH = "sample-user-hash";

  private final Path mLocations;
  private final Path mConfig;

  MapServer(Path locations, Path config)
  {
    mLocations = locations;
    mConfig = config;
  }

  public static void main(String[] args) throws IOException
  {
    Path locations = Paths.get(args.length > 1 ? args[1] : "stubs/locations");
    MapServer server = new MapServer(locations, Paths.get("stubs/config.json"));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("MapServer listening on port " + args[0]);
  }

  void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      String hash = query.get("userHash");
      if (hash == null) hash = exchange.getRequestHeaders().getFirst("Obtebex-User-Hash");
      if (hash == null) hash = exchange.getRequestHeaders().getFirst("Authorization");
      if (!USER_HASH.equals(hash))
      {
        reply(exchange, 403, "Access denied".getBytes(StandardCharsets.UTF_8));
        return;
      }

      String path = exchange.getRequestURI().getPath();
      boolean post = exchange.getRequestMethod().equals("POST");
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (path.equals("/locations") && !post && "json".equals(query.get("format")))
        reply(exchange, 200, locationList().getBytes(StandardCharsets.UTF_8));
      else if (path.equals("/locations") && query.containsKey("locationId"))
      {
        Path dir = mLocations.resolve(query.get("locationId"));
        if (!query.get("locationId").matches("[0-9]+") || !Files.isDirectory(dir))
          reply(exchange, 404, "Unknown location".getBytes(StandardCharsets.UTF_8));
        else if (post)
        {
          storeUpdate(dir, parseMultipart(exchange, body).get("file"));
          reply(exchange, 200, new byte[0]);
        }
        else
          reply(exchange, 200, zipLocation(dir));
      }
      else if (path.equals("/v0/apps/config") && post)
      {
        printFields(path, parseMultipart(exchange, body));
        reply(exchange, 200, Files.readAllBytes(mConfig));
      }
      else if (path.equals("/actions") && !post)
      {
        Path actions = mLocations.resolve(String.valueOf(query.get("locationId"))).resolve("actions.xml");
        if (Files.isRegularFile(actions))
          reply(exchange, 200, Files.readAllBytes(actions));
        else
          reply(exchange, 404, "Unknown location".getBytes(StandardCharsets.UTF_8));
      }
      else if (post)
      {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        printFields(path, (type != null && type.startsWith("multipart/")) ? parseMultipart(exchange, body) :
                          parseFormBytes(body));
        reply(exchange, 200, new byte[0]);
      }
      else
        reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
  {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody())
    {
      output.write(body);
    }
  }

  static synchronized void printFields(String path, Map<String, byte[]> fields)
  {
    System.out.println("POST " + path);
    for (Map.Entry<String, byte[]> field : fields.entrySet())
      System.out.println("  " + field.getKey() + "=" + new String(field.getValue(), StandardCharsets.UTF_8));
    System.out.flush();
  }

  // {"maps":[{"id","version","title","description"}]} from each location's config.xml and version.txt
  String locationList() throws Exception
  {
    StringBuilder json = new StringBuilder("{\"maps\":[");
    try (Stream<Path> dirs = Files.list(mLocations))
    {
      for (Path dir : (Iterable<Path>)dirs.sorted()::iterator)
      {
        if (!Files.isRegularFile(dir.resolve("config.xml"))) continue;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                         .parse(dir.resolve("config.xml").toFile()).getDocumentElement();
        if (json.charAt(json.length() - 1) == '}') json.append(',');
        json.append(String.format("{\"id\":%s,\"version\":%d,\"title\":\"%s\",\"description\":\"%s\"}",
            root.getAttribute("id"), version(dir), escape(root.getAttribute("name")),
            escape(root.getElementsByTagName("Description").getLength() > 0 ?
                   root.getElementsByTagName("Description").item(0).getTextContent() : "")));
      }
    }
    return json.append("]}").toString();
  }

  static String escape(String text)
  {
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  static int version(Path dir) throws IOException
  {
    Path file = dir.resolve("version.txt");
    return Files.exists(file) ? Integer.parseInt(Files.readString(file).trim()) : 0;
  }

  // The location's files as an archive; actions.xml is served apart
  static synchronized byte[] zipLocation(Path dir) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(dir))
    {
      for (Path file : (Iterable<Path>)files.sorted()::iterator)
      {
        if (file.getFileName().toString().equals("actions.xml")) continue;
        zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
        zip.write(Files.readAllBytes(file));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  // Stores the uploaded archive's entries into the location and raises its version by one
  static synchronized void storeUpdate(Path dir, byte[] archive) throws IOException
  {
    if (archive == null) throw new IOException("No file uploaded");
    try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(archive)))
    {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
      {
        Path target = dir.resolve(Paths.get(entry.getName()).getFileName().toString());
        if (!entry.isDirectory()) Files.write(target, zip.readAllBytes());
      }
    }
    Files.writeString(dir.resolve("version.txt"), String.valueOf(version(dir) + 1));
  }

  static Map<String, String> parseForm(String text)
  {
    Map<String, String> fields = new LinkedHashMap<>();
    if (text == null || text.isEmpty()) return fields;
    for (String pair : text.split("&"))
    {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return fields;
  }

  static Map<String, byte[]> parseFormBytes(byte[] body)
  {
    Map<String, byte[]> fields = new LinkedHashMap<>();
    parseForm(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> fields.put(k, v.getBytes(StandardCharsets.UTF_8)));
    return fields;
  }

  // multipart/form-data: each part's name and bytes
  static Map<String, byte[]> parseMultipart(HttpExchange exchange, byte[] body)
  {
    Map<String, byte[]> fields = new LinkedHashMap<>();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    int at = (type == null) ? -1 : type.indexOf("boundary=");
    if (at < 0) return fields;
    byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
    int start = indexOf(body, delimiter, 0);
    while (start >= 0)
    {
      int headersStart = start + delimiter.length + 2;
      int next = indexOf(body, delimiter, headersStart);
      if (next < 0) break;
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
      if (headersEnd < 0 || headersEnd > next) break;
      String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
      int nameAt = headers.indexOf("name=\"");
      if (nameAt >= 0)
      {
        String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
        // The part's content ends with the CRLF before the next delimiter
        fields.put(name, java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
      }
      start = next;
    }
    return fields;
  }

  static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
        if (data[i + j] != pattern[j]) continue outer;
      return i;
    }
    return -1;
  }
}

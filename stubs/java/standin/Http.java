// Stand-in for the outside servers the app calls, used by the tests and the start.
// Request, response and JSON helpers for the host handlers.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import java.net.URLDecoder;
import java.util.*;

final class Http {
  /** One class per outside host (or group of hosts); StandIn.routes maps host names to it. */
  interface Handler { Res handle(Req q) throws Exception; }

  static final class Req {
    final String method, host, path;
    final Map<String, String> params = new HashMap<>(); // query and url-encoded form
    final com.sun.net.httpserver.Headers headers;

    Req(String method, String host, String path, String query, String form, com.sun.net.httpserver.Headers headers) {
      this.method = method; this.host = host; this.path = path; this.headers = headers;
      for (String s : new String[] {form, query})
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
          int i = kv.indexOf('=');
          params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), URLDecoder.decode(i < 0 ? "" : kv.substring(i + 1), UTF_8));
        }
    }
    String p(String k) { return params.get(k); }
    /** The parameter, or def when it is missing or empty. */
    String p(String k, String def) { String v = params.get(k); return v == null || v.isEmpty() ? def : v; }
  }

  static final class Res {
    final int status; final String type; final byte[] body;
    Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    static Res json(Object o) { return json(200, o); }
    static Res json(int status, Object o) { return text(status, "application/json", GSON.toJson(o)); }
    static Res text(int status, String type, String s) { return new Res(status, type + "; charset=utf-8", s.getBytes(UTF_8)); }
    static Res notFound() { return text(404, "text/plain", "Not Found"); }
  }

  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

  /** A JSON object from key/value pairs; null values are left out (JsonNull.INSTANCE is written as null). */
  static JsonObject o(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
    return o;
  }

  /** Adds b's members to a. */
  static JsonObject merge(JsonObject a, JsonObject b) { b.entrySet().forEach(e -> a.add(e.getKey(), e.getValue())); return a; }

  /** A member as text (numbers too), or def. */
  static String s(JsonObject o, String k, String def) { return o.has(k) ? o.get(k).getAsString() : def; }
  static String s(JsonObject o, String k) { return s(o, k, null); }

  static List<JsonObject> list(JsonObject o, String k) { return GSON.fromJson(o.get(k), new com.google.gson.reflect.TypeToken<List<JsonObject>>() {}.getType()); }

  /** A string or an array of them. */
  static List<String> strings(JsonElement e) {
    List<String> l = new ArrayList<>();
    if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsString());
    else if (e != null && !e.isJsonNull()) l.add(e.getAsString());
    return l;
  }

  static Integer num(String s) {
    try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
  }
}

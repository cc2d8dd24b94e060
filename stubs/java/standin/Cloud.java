// Stand-in for the outside servers the app calls, used by the tests and the start.
// The cloud API (https://streaming.example/api/): DNS list, colours, continue watching per user (in memory).
package standin;

import static standin.Http.*;

import com.google.gson.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class Cloud implements Handler {
  private final JsonObject d = Data.json("cloud.json"), panel = Data.json("panel.json");
  /** "user/kind" -> key -> entry: the per-user state (kind "continue": "M:<movie id>" or "S:<series id>"). */
  private final Map<String, Map<String, JsonObject>> state = new ConcurrentHashMap<>();
  /** username -> session from newSession (for the login route to come); the user's calls must then carry it. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();

  interface Call { Res call(Req q, String user); }

  /** Each user's continue list starts from the data's "continue" (user -> entries as continue_list.php gives them). */
  Cloud() {
    JsonObject c = d.has("continue") ? d.getAsJsonObject("continue") : new JsonObject();
    for (String u : c.keySet())
      for (JsonObject x : list(c, u)) of(u, "continue").put(x.has("series_id") ? "S:" + s(x, "series_id") : "M:" + s(x, "movie_id"), x);
  }

  @Override public Res handle(Req q) {
    switch (q.path.replaceFirst("^/api/", "/")) { // ColorManager asks for /app_colors.php
      case "/dns.php": // active=1: the active entries only
        JsonArray items = new JsonArray();
        for (JsonObject e : list(d, "dns")) if (q.p("active", s(e, "active")).equals(s(e, "active"))) items.add(e);
        return Res.json(o("items", items));
      case "/app_colors.php": return Res.json(d.get("colors"));
      case "/continue_list.php": return user(q, this::continueList);
      case "/continue_save_movie.php": return post(q, this::saveMovie);
      case "/continue_save_series.php": return post(q, this::saveSeries);
      case "/continue_delete_movie.php": return post(q, (r, u) -> delete(r, u, "movie_id", "M:"));
      case "/continue_delete_series.php": return post(q, (r, u) -> delete(r, u, "series_id", "S:"));
      case "/session.php": return session(q);
      case "/app_branding.php": return Res.json(d.get("branding"));
      case "/app_categories.php": return Res.json(d.get("app_categories"));
      case "/app_version.php": return version();
      case "/notifications.php": return notifications(q);
      case "/favorites_list.php": return user(q, this::favorites);
      case "/favorite_add_series.php": return post(q, (r, u) -> favorite(r, u, "series_id", "S:", true));
      case "/favorite_remove_series.php": return post(q, (r, u) -> favorite(r, u, "series_id", "S:", false));
      case "/favorite_add_movie.php": return post(q, (r, u) -> favorite(r, u, "movie_id", "M:", true));
      case "/favorite_remove_movie.php": return post(q, (r, u) -> favorite(r, u, "movie_id", "M:", false));
      case "/user_pin_has.php": return user(q, (r, u) -> Res.json(o("ok", true, "has_pin", of(u, "pin").containsKey("pin"))));
      case "/user_pin_set.php": return post(q, this::pinSet);
      case "/user_pin_verify.php": return post(q, (r, u) -> Res.json(o("ok", true, "valid",
          of(u, "pin").containsKey("pin") && s(of(u, "pin").get("pin"), "pin").equals(r.p("pin", "")))));
      default: return Res.json(404, o("ok", false, "error", "not found"));
    }
  }

  Map<String, JsonObject> of(String user, String kind) { return state.computeIfAbsent(user + "/" + kind, k -> new ConcurrentHashMap<>()); }

  String newSession(String user) {
    sessions.put(user, UUID.randomUUID().toString());
    return sessions.get(user);
  }

  /** Per-user calls carry session, username and device_id (query or form). */
  Res user(Req q, Call c) {
    String u = q.p("username", ""), s = q.p("session", "");
    if (u.isEmpty() || s.isEmpty() || q.p("device_id", "").isEmpty()) return bad(400, "session, username and device_id are required");
    return sessions.getOrDefault(u, s).equals(s) ? c.call(q, u) : bad(401, "invalid session");
  }

  Res post(Req q, Call c) { return q.method.equals("POST") ? user(q, c) : bad(405, "POST only"); }

  static Res bad(int status, String why) { return Res.json(status, o("ok", false, "error", why)); }

  private Res continueList(Req q, String user) {
    List<JsonObject> all = new ArrayList<>(of(user, "continue").values());
    all.sort(Comparator.comparing((JsonObject x) -> Long.valueOf(s(x, "updated_at"))).reversed());
    JsonArray movies = new JsonArray(), series = new JsonArray();
    for (JsonObject x : all) (x.has("series_id") ? series : movies).add(x);
    return Res.json(o("ok", true, "movies", movies, "series", series));
  }

  /** Numbers go back as strings, as the app reads them; at 94% the title is finished and leaves the list. */
  private Res save(String user, String key, Req q, JsonObject entry) {
    Integer pos = num(q.p("position_ms", "")), dur = num(q.p("duration_ms", ""));
    if (pos == null || dur == null || pos < 0 || dur <= 0) return bad(400, "position_ms and duration_ms are required");
    if (pos * 100L >= dur * 94L) {
      of(user, "continue").remove(key);
      return Res.json(o("ok", true, "finished", true));
    }
    of(user, "continue").put(key, merge(entry, o("position_ms", "" + pos, "duration_ms", "" + dur,
        "updated_at", "" + System.currentTimeMillis(), "image_url", q.p("image_url", ""))));
    return Res.json(o("ok", true));
  }

  private Res saveMovie(Req q, String user) {
    String id = q.p("movie_id", "");
    return id.isEmpty() ? bad(400, "movie_id is required")
        : save(user, "M:" + id, q, o("movie_id", id, "title", q.p("title", ""), "backdrop_url", q.p("backdrop_url", "")));
  }

  /** One entry per series, for an episode of the catalogue (season + episode); the episode id is the one the app sends. */
  private Res saveSeries(Req q, String user) {
    String id = q.p("series_id", "");
    Integer season = num(q.p("season", "")), ep = num(q.p("episode", ""));
    JsonObject series = Panel.byId(panel, "series", id);
    String epId = series == null || season == null || ep == null ? null : Panel.episodeId(series, season, ep);
    return epId == null ? bad(404, "unknown series episode") : save(user, "S:" + id, q, o("series_id", id, "episode_id", q.p("episode_id"),
        "title", q.p("series_name", s(series, "name")), "season_num", "" + season, "episode_num", "" + ep, "episode_title", q.p("episode_title", "")));
  }

  private Res delete(Req q, String user, String param, String prefix) {
    String id = q.p(param, "");
    return id.isEmpty() ? bad(400, param + " is required") : Res.json(o("ok", true, "deleted", of(user, "continue").remove(prefix + id) != null));
  }
  // ---- login session, app settings, notifications ----

  /** POST username, password, device_id: a panel account gets a new session (its older one stops working). */
  private Res session(Req q) {
    String u = q.p("username", ""), p = q.p("password", "");
    if (!q.method.equals("POST")) return bad(405, "POST only");
    if (u.isEmpty() || p.isEmpty() || q.p("device_id", "").isEmpty()) return bad(400, "username, password and device_id are required");
    for (JsonObject x : list(panel, "users"))
      if (s(x, "username").equals(u) && s(x, "password").equals(p)) return Res.json(o("ok", true, "session", newSession(u)));
    return bad(401, "unknown account");
  }

  /** The latest APK as Settings' update host serves it (stubs/data/store.json). */
  private Res version() {
    JsonObject v = Data.json("store.json").getAsJsonObject("app_version");
    return Res.json(o("ok", true, "version", s(v, "version"), "download_url", "https://seu-servidor.com/apk/" + s(v, "file"),
        "release_notes", s(v, "release_notes")));
  }

  /** username and since_id: the global notifications and the user's own, with an id above since_id. */
  private Res notifications(Req q) {
    String u = q.p("username", "");
    Integer since = num(q.p("since_id", "0"));
    if (u.isEmpty() || since == null) return bad(400, "username is required");
    JsonArray out = new JsonArray();
    for (JsonObject n : list(d, "notifications"))
      if (Integer.parseInt(s(n, "id")) > since && (!n.has("username") || s(n, "username").equals(u))) {
        JsonObject c = n.deepCopy();
        c.remove("username");
        out.add(c);
      }
    return Res.json(o("ok", true, "notifications", out));
  }

  // ---- favourites and parental PIN (per user) ----

  private Res favorites(Req q, String user) {
    List<JsonObject> all = new ArrayList<>(of(user, "favorites").values());
    all.sort(Comparator.comparing((JsonObject x) -> s(x, "created_at")).reversed());
    JsonArray movies = new JsonArray(), series = new JsonArray();
    for (JsonObject x : all) (s(x, "kind").equals("S") ? series : movies).add(o("id", s(x, "id"), "title", s(x, "title"), "created_at", s(x, "created_at")));
    return Res.json(o("ok", true, "series", series, "movies", movies));
  }

  private Res favorite(Req q, String user, String param, String prefix, boolean add) {
    String id = q.p(param, "");
    if (id.isEmpty()) return bad(400, param + " is required");
    if (!add) return Res.json(o("ok", true, "removed", of(user, "favorites").remove(prefix + id) != null));
    of(user, "favorites").put(prefix + id, o("kind", prefix.substring(0, 1), "id", id, "title", q.p("title", ""),
        "created_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    return Res.json(o("ok", true));
  }

  /** Four digits. */
  private Res pinSet(Req q, String user) {
    String pin = q.p("pin", "");
    if (!pin.matches("\\d{4}")) return bad(400, "pin must be 4 digits");
    of(user, "pin").put("pin", o("pin", pin));
    return Res.json(o("ok", true));
  }
}

// Stand-in for the outside servers the app calls, used by the tests and the start.
// The Xtream-style panel: player_api.php, xmltv.php, /movie|series|live/U/P/<id>.<ext>.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.Http.*;

import com.google.gson.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

/**
 * Serves an Xtream-style panel from panel.json. player_api.php actions build JSON rows from the
 * data's lists. xmltv.php and get_short_epg make hour-long programmes from the data's title lists.
 * Media paths check the account and the id, then return one of three fixed files, where a real
 * panel streams each title's own file. The constructor adds the "vod_generated" titles to "vod"
 * before any request is handled.
 */
final class Panel implements Handler {
  private final JsonObject d = Data.json("panel.json");
  private final ZoneId tz = ZoneId.of(s(d, "timezone"));
  private static final long HOUR = 3_600_000L;

  /** "vod_generated": count numbered titles from one template (ids from id up, "%d" in the name), listed after "vod". */
  Panel() {
    for (JsonObject g : d.has("vod_generated") ? list(d, "vod_generated") : List.<JsonObject>of())
      for (int i = 0; i < g.get("count").getAsInt(); i++) {
        JsonObject x = g.deepCopy();
        x.remove("count");
        x.addProperty("id", g.get("id").getAsLong() + i);
        x.addProperty("name", String.format(s(g, "name"), i + 1));
        d.getAsJsonArray("vod").add(x);
      }
  }

  @Override public Res handle(Req q) {
    if (q.path.equals("/player_api.php")) return api(q);
    if (q.path.equals("/xmltv.php")) return active(q.p("username"), q.p("password")) ? xmltv() : Res.text(401, "text/plain", "Unauthorized");
    Matcher m = Pattern.compile("/(movie|series|live)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)").matcher(q.path);
    if (!m.matches()) return Res.notFound();
    if (!active(m.group(2), m.group(3))) return Res.text(403, "text/plain", "Forbidden");
    String id = m.group(4);
    long n = Long.parseLong(id);
    JsonObject series = byId(d, "series", "" + n / 100);
    // Episode ids are decoded from their digits, so 40523 means series 405, season 2, episode 3. A
    // real panel's episode ids carry no such meaning.
    boolean found = m.group(1).equals("series") ? series != null && id.equals(episodeId(series, (int) (n / 10 % 10), (int) (n % 10)))
        : byId(d, m.group(1).equals("movie") ? "vod" : "live", id) != null;
    boolean ts = m.group(5).equals("ts");
    // a movie lasts two hours (movie.mp4), an episode one second (sample.mp4)
    String file = ts ? "media/sample.ts" : m.group(1).equals("movie") ? "media/movie.mp4" : "media/sample.mp4";
    // The same bytes go back for every movie, for every episode and for every ".ts" request,
    // whatever the id.
    return found ? new Res(200, ts ? "video/mp2t" : "video/mp4", Data.read(file)) : Res.notFound();
  }

  private JsonObject user(String name, String pass) {
    for (JsonObject u : list(d, "users")) if (s(u, "username").equals(name) && s(u, "password").equals(pass)) return u;
    return null;
  }

  /** "Active", "Disabled" (as the data says) or "Expired" (exp_date past). */
  private static String status(JsonObject u) {
    boolean expired = Long.parseLong(s(u, "exp_date")) * 1000 < System.currentTimeMillis();
    return !"Active".equals(s(u, "status")) ? s(u, "status") : expired ? "Expired" : "Active";
  }

  private boolean active(String name, String pass) {
    JsonObject u = user(name, pass);
    return u != null && status(u).equals("Active");
  }

  private Res api(Req q) {
    JsonObject u = user(q.p("username"), q.p("password"));
    String action = q.p("action", ""), cat = q.p("category_id", "");
    // Unknown user or wrong password: auth 0. Disabled or expired: login shows the status, nothing else is served.
    if (u == null || !action.isEmpty() && !status(u).equals("Active")) return Res.json(o("user_info", o("auth", 0)));
    switch (action) {
      case "":
        // The port is taken from the request's Host header and falls back to "80" when the header
        // has none. A real panel reports its own configured port instead.
        String port = String.valueOf(q.headers.getFirst("Host")).replaceFirst("^[^:]*:?", "");
        return Res.json(o("user_info", o("username", s(u, "username"), "password", s(u, "password"), "auth", 1, "status", status(u),
                "exp_date", s(u, "exp_date"), "is_trial", s(u, "is_trial"), "max_connections", s(u, "max_connections"),
                "allowed_output_formats", List.of("m3u8", "ts")),
            "server_info", o("url", q.host, "port", port.isEmpty() ? "80" : port, "server_protocol", "http", "timezone", tz.getId(),
                "timestamp_now", System.currentTimeMillis() / 1000)));
      case "get_live_categories": case "get_vod_categories": case "get_series_categories":
        JsonArray a = new JsonArray();
        for (var c : d.getAsJsonArray(action.substring(4)))
          a.add(o("category_id", c.getAsJsonArray().get(0), "category_name", c.getAsJsonArray().get(1), "parent_id", 0));
        return Res.json(a);
      case "get_live_streams": return Res.json(items("live", cat));
      case "get_vod_streams": return Res.json(items("vod", cat));
      case "get_series": return Res.json(items("series", cat));
      case "get_series_info": return Res.json(seriesInfo(q.p("series_id", "")));
      case "get_short_epg": return Res.json(shortEpg(q.p("stream_id", ""), Objects.requireNonNullElse(num(q.p("limit", "4")), 4)));
      default: return Res.json(new JsonArray());
    }
  }

  private String img(String kind, Object id) { return s(d, "image_base") + "/" + kind + "/" + id + ".png"; }

  /** All items of a kind, or those of one category (whose id is then their category_id). */
  private JsonArray items(String kind, String cat) {
    JsonArray a = new JsonArray();
    for (JsonObject x : list(d, kind)) {
      List<String> cats = strings(x.get("c"));
      if (cat.isEmpty() || cats.contains(cat))
        a.add(merge(row(kind, x, cat.isEmpty() ? cats.get(0) : cat, a.size() + 1), x.has("raw") ? x.getAsJsonObject("raw") : new JsonObject()));
    }
    return a;
  }

  private JsonObject row(String kind, JsonObject x, String cat, int num) {
    JsonElement id = x.get("id");
    List<Integer> cats = new ArrayList<>();
    for (String c : strings(x.get("c"))) cats.add(Integer.valueOf(c));
    // The "added" time is computed from the id (one hour per id after a fixed epoch second), not
    // taken from stored data.
    JsonObject r = o("num", num, "name", s(x, "name"), "category_id", cat, "category_ids", cats, "added", "" + (1_700_000_000L + id.getAsLong() * 3600));
    if (kind.equals("live"))
      return merge(r, o("stream_type", "live", "stream_id", id, "stream_icon", img("live", id),
          "epg_channel_id", s(x, "epg").isEmpty() ? null : s(x, "epg"), "tv_archive", 0));
    merge(r, o("rating", s(x, "rating"), "rating_5based", Math.round(Double.parseDouble(s(x, "rating")) * 5) / 10.0,
        "plot", s(x, "plot"), "genre", s(x, "genre"), "cast", s(x, "cast"), "director", s(x, "director")));
    if (kind.equals("vod"))
      return merge(r, o("stream_type", "movie", "stream_id", id, "stream_icon", img("vod", id), "release_date", s(x, "year") + "-06-01",
          "container_extension", s(x, "ext", "mp4")));
    return merge(r, o("series_id", id, "cover", img("series", id), "releaseDate", s(x, "year") + "-03-01", "last_modified", s(r, "added"),
        "backdrop_path", List.of(img("backdrop", id)), "youtube_trailer", "", "episode_run_time", "45"));
  }

  static JsonObject byId(JsonObject panel, String kind, String id) {
    for (JsonObject x : list(panel, kind)) if (s(x, "id").equals(id)) return x;
    return null;
  }

  /** Episode id = series id * 100 + season * 10 + episode (e.g. 30112), or null if there is no such episode. */
  static String episodeId(JsonObject series, int season, int ep) {
    JsonArray seasons = series.getAsJsonArray("seasons");
    boolean ok = season >= 1 && season <= seasons.size() && ep >= 1 && ep <= seasons.get(season - 1).getAsJsonArray().size();
    return ok ? "" + (series.get("id").getAsLong() * 100 + season * 10 + ep) : null;
  }

  private JsonObject seriesInfo(String id) {
    JsonObject x = byId(d, "series", id), episodes = new JsonObject();
    if (x == null) return o("seasons", new JsonArray(), "info", episodes, "episodes", episodes);
    JsonArray seasons = new JsonArray(), all = x.getAsJsonArray("seasons");
    for (int s = 1; s <= all.size(); s++) {
      JsonArray titles = all.get(s - 1).getAsJsonArray(), eps = new JsonArray();
      seasons.add(o("season_number", s, "name", "Temporada " + s, "episode_count", titles.size(), "cover", img("series", id + "-" + s)));
      for (int e = 1; e <= titles.size(); e++)
        eps.add(o("id", episodeId(x, s, e), "episode_num", e, "title", titles.get(e - 1), "container_extension", "mp4", "season", s,
            "info", o("movie_image", img("episode", episodeId(x, s, e)), "plot", "Episódio " + e + " de " + s(x, "name") + ".",
                "duration_secs", 2700, "duration", "00:45:00")));
      episodes.add("" + s, eps);
    }
    JsonObject info = row("series", x, strings(x.get("c")).get(0), 1);
    info.remove("num");
    return o("seasons", seasons, "info", info, "episodes", episodes);
  }

  /** Programmes last an hour, on the hour; titles cycle through the channel's list in the data. */
  private String title(String epg, long start) {
    JsonArray t = d.getAsJsonObject("epg").getAsJsonArray(epg);
    return t.get((int) (start / HOUR % t.size())).getAsString();
  }

  /** From the programme on now; title and description in base64, times in the panel's time zone. */
  private JsonObject shortEpg(String streamId, int limit) {
    JsonObject ch = byId(d, "live", streamId);
    String epg = ch == null ? "" : s(ch, "epg");
    JsonArray a = new JsonArray();
    DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(tz);
    long now = System.currentTimeMillis() / HOUR * HOUR;
    // A channel with no "epg" entry gives an empty list. Otherwise the loop yields limit
    // programmes, each one hour long, starting at the current hour.
    for (long st = now; d.getAsJsonObject("epg").has(epg) && st < now + limit * HOUR; st += HOUR) {
      String t = title(epg, st);
      a.add(o("id", st / HOUR + streamId, "epg_id", "1", "lang", "pt", "channel_id", epg,
          "title", Base64.getEncoder().encodeToString(t.getBytes(UTF_8)),
          "description", Base64.getEncoder().encodeToString(("Exibição de " + t + ".").getBytes(UTF_8)),
          "start", f.format(Instant.ofEpochMilli(st)), "end", f.format(Instant.ofEpochMilli(st + HOUR)),
          "start_timestamp", "" + st / 1000, "stop_timestamp", "" + (st + HOUR) / 1000));
    }
    return o("epg_listings", a);
  }

  /** Every channel id of the data's "epg", from 6 hours back to 24 ahead (times in UTC). */
  private Res xmltv() {
    DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
    Set<String> ids = d.getAsJsonObject("epg").keySet();
    for (String id : ids) sb.append("<channel id=\"" + id + "\"><display-name>" + id + "</display-name></channel>\n");
    long first = System.currentTimeMillis() / HOUR * HOUR - 6 * HOUR;
    for (String id : ids)
      for (long st = first; st < first + 30 * HOUR; st += HOUR) {
        String t = title(id, st).replace("&", "&amp;").replace("<", "&lt;");
        sb.append("<programme start=\"" + f.format(Instant.ofEpochMilli(st)) + "\" stop=\"" + f.format(Instant.ofEpochMilli(st + HOUR))
            + "\" channel=\"" + id + "\"><title lang=\"pt\">" + t + "</title><desc lang=\"pt\">Exibição de " + t + ".</desc></programme>\n");
      }
    return Res.text(200, "application/xml", sb.append("</tv>\n").toString());
  }
}

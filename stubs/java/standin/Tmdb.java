// Stand-in for the outside servers the app calls, used by the tests and the start.
// TMDB v3 (api.themoviedb.org/3, an API key required) and image.tmdb.org. Titles: the panel's entries with a "tmdb" id.
package standin;

import static standin.Http.*;

import com.google.gson.*;
import java.text.Normalizer;
import java.util.*;
import java.util.regex.*;

/**
 * Answers TMDB v3 and image requests from titles built out of panel.json's vod and series entries
 * that carry a tmdb id. Unlike TMDB, most fields here are fixed values rather than real data:
 * every movie has runtime 100, every episode runtime 45, and every title has vote_count 240,
 * original_language pt and a release or first-air date of May 10 of its year. A search always
 * answers as one page, with total_pages 1.
 */
final class Tmdb implements Handler {
  private final JsonObject d = Data.json("tmdb.json");
  private final Map<String, JsonObject> titles = new HashMap<>(); // tmdb id -> panel entry (+ type, title)
  private static final Res MISSING = Res.json(404, o("success", false, "status_code", 34, "status_message", "The resource you requested could not be found."));

  Tmdb() {
    JsonObject panel = Data.json("panel.json");
    for (String kind : List.of("vod", "series"))
      for (JsonObject x : list(panel, kind)) if (x.has("tmdb")) {
        x.addProperty("type", kind.equals("vod") ? "movie" : "tv");
        x.addProperty("title", s(x, "name").replaceAll(" \\(\\d{4}\\)$", "")); // "Name (2019)" is "Name" at TMDB
        titles.put(s(x, "tmdb"), x);
      }
  }

  @Override public Res handle(Req q) {
    if (q.host.equals("image.tmdb.org")) { // p<id> poster, b<id> backdrop, l<id> logo, s<id>_<season>_<ep> still
      Matcher m = Pattern.compile("/t/p/\\w+/([pbls])(\\d+)\\w*\\.(jpg|png)").matcher(q.path);
      boolean poster = m.matches() && m.group(1).equals("p");
      // Served as image/png even for .jpg paths, where image.tmdb.org sends JPEG.
      return m.matches() && titles.containsKey(m.group(2)) ? new Res(200, "image/png", Data.png(q.path, poster ? 100 : 320, poster ? 150 : 180)) : Res.notFound();
    }
    if (q.p("api_key", "").isEmpty()) // no accounts here: any non-empty key is taken
      return Res.json(401, o("status_code", 7, "status_message", "Invalid API key: You must be granted a valid key.", "success", false));
    if (q.path.startsWith("/3/search/")) return search(q, q.path.substring(10));
    Matcher m = Pattern.compile("/3/(movie|tv)/(\\d+)(/credits|/images)?(/season/(\\d+)(/episode/(\\d+))?)?").matcher(q.path);
    JsonObject t = m.matches() ? titles.get(m.group(2)) : null;
    if (t == null || !s(t, "type").equals(m.group(1))) return MISSING;
    if (m.group(5) != null) {
      JsonObject season = season(t, Integer.parseInt(m.group(5)));
      if (season != null && m.group(7) == null) return Res.json(season);
      for (JsonElement e : season == null ? new JsonArray() : season.getAsJsonArray("episodes"))
        if (s(e.getAsJsonObject(), "episode_number").equals(m.group(7))) return Res.json(e);
      return MISSING;
    }
    if ("/credits".equals(m.group(3))) return Res.json(credits(t));
    if ("/images".equals(m.group(3))) return Res.json(images(t));
    JsonObject out = details(t);
    for (String extra : q.p("append_to_response", "").split(","))
      if (extra.equals("credits") || extra.equals("images")) out.add(extra, extra.equals("credits") ? credits(t) : images(t));
    return Res.json(out);
  }

  static String norm(String s) {
    return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").trim();
  }

  /** Each query word begins a title word; year / primary_release_year / first_air_date_year must match. */
  private Res search(Req q, String type) {
    String query = norm(q.p("query", "")), year = q.p("year", q.p(type.equals("tv") ? "first_air_date_year" : "primary_release_year", ""));
    JsonArray results = new JsonArray();
    for (JsonObject t : titles.values()) {
      String title = " " + norm(s(t, "title"));
      if (!query.isEmpty() && type.equals(s(t, "type")) && (year.isEmpty() || year.equals(s(t, "year")))
          && Arrays.stream(query.split(" ")).allMatch(w -> title.contains(" " + w))) results.add(summary(t));
    }
    return Res.json(o("page", 1, "results", results, "total_pages", 1, "total_results", results.size()));
  }

  private JsonObject summary(JsonObject t) {
    boolean tv = s(t, "type").equals("tv");
    String id = s(t, "tmdb");
    return o("id", t.get("tmdb"), tv ? "name" : "title", s(t, "title"), tv ? "original_name" : "original_title", s(t, "title"),
        tv ? "first_air_date" : "release_date", s(t, "year") + "-05-10", "overview", s(t, "plot"), "original_language", "pt",
        "genre_ids", List.of(d.getAsJsonObject("genres").get(s(t, "genre"))), "poster_path", "/p" + id + ".jpg",
        "backdrop_path", "/b" + id + ".jpg", "vote_average", Double.valueOf(s(t, "rating")), "vote_count", 240, "adult", false);
  }

  private JsonObject details(JsonObject t) {
    JsonObject out = summary(t);
    out.add("genres", GSON.toJsonTree(List.of(o("id", out.remove("genre_ids").getAsJsonArray().get(0), "name", s(t, "genre")))));
    if (s(t, "type").equals("movie")) return merge(out, o("runtime", 100, "status", "Released"));
    JsonArray seasons = new JsonArray();
    int n = t.getAsJsonArray("seasons").size(), total = 0;
    for (int i = 1; i <= n; i++) {
      JsonObject s = season(t, i);
      s.addProperty("episode_count", s.remove("episodes").getAsJsonArray().size());
      total += s.get("episode_count").getAsInt();
      seasons.add(s);
    }
    return merge(out, o("seasons", seasons, "number_of_seasons", n, "number_of_episodes", total, "episode_run_time", List.of(45),
        "created_by", List.of(o("id", 1, "name", s(t, "director"))), "status", "Returning Series"));
  }

  private JsonObject credits(JsonObject t) {
    JsonArray cast = new JsonArray();
    for (String name : s(t, "cast").split(", "))
      cast.add(o("id", 100 + cast.size(), "name", name, "character", "Personagem " + (cast.size() + 1), "order", cast.size()));
    return o("id", t.get("tmdb"), "cast", cast, "crew", List.of(o("id", 1, "name", s(t, "director"), "job", "Director")));
  }

  /** A backdrop and a poster without language, logos in pt and en. */
  private JsonObject images(JsonObject t) {
    String id = s(t, "tmdb");
    JsonObject none = o("iso_639_1", JsonNull.INSTANCE);
    return o("id", t.get("tmdb"), "backdrops", List.of(merge(o("file_path", "/b" + id + ".jpg", "aspect_ratio", 1.778), none)),
        "posters", List.of(merge(o("file_path", "/p" + id + ".jpg", "aspect_ratio", 0.667), none)),
        "logos", List.of(o("file_path", "/l" + id + ".png", "iso_639_1", "pt", "aspect_ratio", 3.0),
            o("file_path", "/l" + id + "en.png", "iso_639_1", "en", "aspect_ratio", 3.0)));
  }

  /** The panel's seasons; episode names and stills are TMDB's own. */
  private JsonObject season(JsonObject t, int n) {
    JsonArray all = t.getAsJsonArray("seasons"), eps = new JsonArray();
    if (n < 1 || n > all.size()) return null;
    String id = s(t, "tmdb"), air = s(t, "year") + "-0" + n + "-01";
    for (int e = 1; e <= all.get(n - 1).getAsJsonArray().size(); e++)
      eps.add(o("id", Integer.parseInt(id) * 1000 + n * 100 + e, "episode_number", e, "season_number", n, "name", "Episódio " + e,
          "air_date", air, "still_path", "/s" + id + "_" + n + "_" + e + ".jpg", "runtime", 45));
    return o("id", Integer.parseInt(id) * 10 + n, "season_number", n, "name", "Temporada " + n, "air_date", air,
        "poster_path", "/p" + id + "_" + n + ".jpg", "episodes", eps);
  }
}

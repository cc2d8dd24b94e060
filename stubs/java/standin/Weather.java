// Stand-in for the outside servers the app calls, used by the tests and the start.
// Weather (api.open-meteo.com, nearest place of the data) and geo-IP (ipwho.is, ipinfo.io, ipapi.co, ip-api.com).
package standin;

import static standin.Http.*;

import com.google.gson.*;
import java.time.*;
import java.time.format.DateTimeFormatter;

/**
 * Answers Open-Meteo forecasts from the data's nearest place, and four geo-IP services from one
 * fixed record. Unlike those services, each geo-IP reply gives the same IP whatever the caller's
 * address. is_day is 1 from 06:00 to 17:59 local time, not from sunrise and sunset.
 */
final class Weather implements Handler {
  private final JsonObject d = Data.json("weather.json");

  @Override public Res handle(Req q) {
    JsonObject g = d.getAsJsonObject("geo");
    String city = s(g, "city"), region = s(g, "region"), country = s(g, "country"), cc = s(g, "country_code"), ip = s(g, "ip");
    JsonElement lat = g.get("lat"), lon = g.get("lon");
    switch (q.host + q.path) {
      case "api.open-meteo.com/v1/forecast": return forecast(q);
      case "ipwho.is/": return Res.json(o("ip", ip, "success", true, "city", city, "region", region, "country", country, "country_code", cc, "latitude", lat, "longitude", lon));
      case "ipinfo.io/json": return Res.json(o("ip", ip, "city", city, "region", region, "country", cc, "loc", lat + "," + lon));
      case "ipapi.co/json": return Res.json(o("ip", ip, "city", city, "region", region, "country", cc, "country_name", country, "latitude", lat, "longitude", lon));
      case "ip-api.com/json": return Res.json(o("status", "success", "country", country, "countryCode", cc, "regionName", region, "city", city, "lat", lat, "lon", lon, "query", ip));
      default: return Res.notFound();
    }
  }

  /** The nearest place of the data; only the current variables asked for; is_day from the local hour there. */
  private Res forecast(Req q) {
    Double lat = parse(q.p("latitude")), lon = parse(q.p("longitude"));
    if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) return Res.json(400, o("error", true, "reason", "Invalid latitude or longitude"));
    JsonObject best = null;
    for (JsonObject p : list(d, "places"))
      if (best == null || dist(p, lat, lon) < dist(best, lat, lon)) best = p;
    ZonedDateTime now = ZonedDateTime.now(ZoneId.of("auto".equals(q.p("timezone")) ? s(best, "timezone") : "GMT"));
    JsonObject out = o("latitude", best.get("lat"), "longitude", best.get("lon"), "timezone", now.getZone().getId(),
        "utc_offset_seconds", now.getOffset().getTotalSeconds());
    if (q.p("current") == null) return Res.json(out);
    JsonObject cur = o("time", now.withMinute(now.getMinute() / 15 * 15).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")), "interval", 900);
    for (String v : q.p("current").split(",")) {
      if (v.equals("is_day")) cur.addProperty(v, now.getHour() >= 6 && now.getHour() < 18 ? 1 : 0);
      else if (best.has(v)) cur.add(v, best.get(v));
    }
    return Res.json(merge(out, o("current", cur)));
  }

  private static Double parse(String s) {
    try { return Double.valueOf(s); } catch (RuntimeException e) { return null; }
  }

  private static double dist(JsonObject p, double lat, double lon) {
    return Math.hypot(p.get("lat").getAsDouble() - lat, p.get("lon").getAsDouble() - lon);
  }
}

// Stand-in for the outside servers the app calls, used by the tests and the start.
// Games of the day: sports-config.example, jogos.example (today's file), media.example (any image, as PNG).
package standin;

import static standin.Http.*;

import com.google.gson.*;
import java.net.URI;
import java.time.*;
import java.util.List;

final class Sports implements Handler {
  private final JsonObject d = Data.json("sports.json");

  @Override public Res handle(Req q) {
    if (q.host.equals("sports-config.example"))
      return q.path.equals("/oficial/app_sports.php") ? Res.json(o("ok", true, "base_url", s(d, "base_url"))) : Res.notFound();
    if (q.host.equals("jogos.example")) // one file per day; only today's (local date, as the app asks) exists
      return q.path.equals(URI.create(s(d, "base_url")).getPath() + "/jogos_" + LocalDate.now() + ".json") ? Res.json(games()) : Res.notFound();
    boolean wide = q.path.contains("fundo") || q.path.contains("backdrop");
    return q.path.matches(".*\\.(png|jpe?g|webp)") ? new Res(200, "image/png", Data.png(q.path, wide ? 320 : 128, wide ? 180 : 128)) : Res.notFound();
  }

  /** Kick-off = now + start_min, kept within today; the status follows from it unless the data gives one. */
  private JsonArray games() {
    LocalDateTime now = LocalDateTime.now();
    LocalDate today = now.toLocalDate();
    JsonArray a = new JsonArray();
    for (JsonObject g : list(d, "games")) {
      int day = g.has("day") ? g.get("day").getAsInt() : 0;
      LocalDateTime kick = now.plusMinutes(g.get("start_min").getAsInt());
      if (kick.toLocalDate().isBefore(today)) kick = today.atStartOfDay();
      if (kick.toLocalDate().isAfter(today)) kick = today.atTime(23, 59);
      long since = Duration.between(kick, now).toMinutes();
      String status = g.has("status") ? s(g, "status") : day < 0 || since >= d.get("game_minutes").getAsInt() ? "encerrado"
          : day > 0 || since < 0 ? "agendado" : "ao_vivo";
      List<String> score = status.equals("agendado") || status.equals("adiado") ? List.of() : strings(g.get("placar"));
      JsonObject out = o("horario", kick.toLocalTime().withSecond(0).withNano(0).toString(), "status", status, "data_jogo", today.plusDays(day).toString(),
          "placar_time1", score.isEmpty() ? null : score.get(0), "placar_time2", score.isEmpty() ? null : score.get(1), "link", "");
      for (String k : List.of("id", "competicao", "img_competicao_url", "time1", "time2", "img_time1_url", "img_time2_url", "canal", "img_canal_url", "destaque"))
        out.add(k, g.get(k));
      a.add(out);
    }
    return a;
  }
}

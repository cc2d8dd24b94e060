// Stand-in for the outside servers the app calls, used by the tests and the start.
// The app store (store.example) and Settings' update host (seu-servidor.com), with their APK files.
package standin;

import static standin.Http.*;

import com.google.gson.*;
import java.util.List;

final class Store implements Handler {
  private final JsonObject d = Data.json("store.json");

  @Override public Res handle(Req q) {
    boolean store = q.host.equals("store.example");
    String base = "https://" + q.host + "/apk/";
    List<JsonObject> files = store ? list(d, "apps") : List.of(d.getAsJsonObject("app_version"));
    if (store && q.path.equals("/api/app_store.php")) {
      JsonArray apps = new JsonArray();
      for (JsonObject a : files)
        apps.add(o("name", s(a, "name"), "description", s(a, "description"), "download_url", base + s(a, "file"),
            "image_url", "https://media.example/store/" + s(a, "file").replace(".apk", ".png"), "icon", s(a, "icon"), "color", s(a, "color")));
      return Res.json(o("success", true, "apps", apps));
    }
    if (!store && q.path.equals("/api/app-version.json")) {
      JsonObject v = files.get(0);
      return Res.json(o("version", s(v, "version"), "download_url", base + s(v, "file"), "release_notes", s(v, "release_notes")));
    }
    for (JsonObject a : files) // the APKs, with their Content-Length
      if (q.path.equals("/apk/" + s(a, "file")))
        return new Res(200, "application/vnd.android.package-archive", Data.apk(s(a, "file"), a.get("size").getAsInt()));
    return Res.notFound();
  }
}

// Stand-in for the outside servers the app calls, used by the tests and the start.
// Reads stubs/data; makes the binary answers (PNG images, APK files) in memory.
package standin;

import com.google.gson.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.*;
import javax.imageio.ImageIO;

final class Data {
  private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

  /** stubs/data under the working directory (the project root), or -Dstandin.data. */
  static Path dir() { return Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath(); }

  static byte[] read(String name) {
    return CACHE.computeIfAbsent(name, k -> { try { return Files.readAllBytes(dir().resolve(name)); } catch (IOException e) { throw new UncheckedIOException(e); } });
  }

  static JsonObject json(String name) { return JsonParser.parseString(new String(read(name), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject(); }

  /** A PNG whose colour follows from the key, so each path has its own picture. */
  static byte[] png(String key, int w, int h) {
    return CACHE.computeIfAbsent(key + w + "x" + h, k -> {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      var g = img.createGraphics();
      g.setColor(new Color(key.hashCode() & 0xffffff));
      g.fillRect(0, 0, w, h);
      g.setColor(Color.WHITE);
      g.fillRect(w / 4, h / 3, w / 2, h / 3);
      return write(out -> ImageIO.write(img, "png", out));
    });
  }

  /** A zip (an APK's container) of about the given size, the same bytes for the same name. */
  static byte[] apk(String name, int size) {
    return CACHE.computeIfAbsent(name, k -> write(out -> {
      byte[] filler = new byte[size - 300];
      new Random(name.hashCode()).nextBytes(filler);
      try (ZipOutputStream zip = new ZipOutputStream(out)) {
        for (String entry : List.of("AndroidManifest.xml", "assets/payload.bin")) {
          ZipEntry e = new ZipEntry(entry);
          e.setTime(0);
          zip.putNextEntry(e);
          zip.write(entry.endsWith(".xml") ? ("<!-- stand-in " + name + " -->").getBytes() : filler);
        }
      }
    }));
  }

  interface Writer { void to(OutputStream out) throws IOException; }

  private static byte[] write(Writer w) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try { w.to(out); } catch (IOException e) { throw new UncheckedIOException(e); }
    return out.toByteArray();
  }
}

// Stand-in for the outside servers the app calls, used by the tests and the start.
// It answers for every host: the JVM maps the names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts) and trusts
// the certificate made here (start() sets javax.net.ssl.trustStore).
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;
import standin.Http.*;

public final class StandIn {
  private static final String PASS = "standin";
  private static final Map<String, Handler> HOSTS = new ConcurrentHashMap<>();
  private static final List<HttpServer> SERVERS = new ArrayList<>();

  /** The routing table, host name -> handler. A new host: one line here and one in stubs/hosts. */
  private static void routes() {
    route(new Cloud(), "streaming.example");
    route(new Panel(), "panel1.example", "panel2.example");
    route(new Store(), "store.example", "seu-servidor.com");
    route(new Sports(), "sports-config.example", "jogos.example", "media.example");
    route(new Weather(), "api.open-meteo.com", "ipwho.is", "ipinfo.io", "ipapi.co", "ip-api.com");
    route(new Tmdb(), "api.themoviedb.org", "image.tmdb.org");
  }

  private static void route(Handler h, String... names) { for (String n : names) HOSTS.put(n, h); }

  /** Makes the certificate (once), sets this JVM's trust store to it, binds every port. Idempotent. */
  public static synchronized void start() {
    // Robolectric may load this class once per sandbox: the ports are bound once per JVM
    if (!SERVERS.isEmpty() || System.getProperty("standin.started") != null) return;
    System.setProperty("java.awt.headless", "true");
    try {
      routes();
      Path work = Paths.get(System.getProperty("standin.work", "target/standin")).toAbsolutePath();
      SSLContext ssl = certificate(work);
      System.setProperty("javax.net.ssl.trustStore", work.resolve("trust.p12").toString());
      System.setProperty("javax.net.ssl.trustStorePassword", PASS);
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
      Set<Integer> http = new TreeSet<>(Set.of(80)); // and every port in the data's URLs (http://panel1.example:8080)
      try (var files = Files.newDirectoryStream(Data.dir(), "*.json")) {
        for (Path f : files) {
          Matcher m = Pattern.compile("http://[\\w.-]+:(\\d+)").matcher(Files.readString(f));
          while (m.find()) http.add(Integer.valueOf(m.group(1)));
        }
      }
      HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
      tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
      SERVERS.add(tls);
      for (int port : http) SERVERS.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64));
      for (HttpServer s : SERVERS) {
        s.createContext("/", StandIn::exchange);
        s.setExecutor(pool);
        s.start();
      }
      System.setProperty("standin.started", "true");
    } catch (Exception e) {
      stop();
      throw new IllegalStateException("stand-in could not start: " + e, e);
    }
  }

  public static synchronized void stop() {
    SERVERS.forEach(s -> s.stop(0));
    SERVERS.clear();
    HOSTS.clear();
  }

  /** Forgets all per-user state: the handlers are made anew from the data. */
  public static synchronized void reset() { if (!SERVERS.isEmpty()) routes(); }

  public static void main(String[] args) throws InterruptedException {
    start();
    System.out.println("stand-in up; trust store " + System.getProperty("javax.net.ssl.trustStore"));
    Thread.currentThread().join();
  }

  private static void exchange(HttpExchange x) throws IOException {
    try (x) {
      Headers in = x.getRequestHeaders(), out = x.getResponseHeaders();
      String host = String.valueOf(in.getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(), type = in.getFirst("Content-Type");
      Res r;
      try {
        String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
        Req q = new Req(x.getRequestMethod(), host, x.getRequestURI().getPath(), x.getRequestURI().getRawQuery(),
            type != null && type.startsWith("application/x-www-form-urlencoded") ? body : null, in);
        r = HOSTS.containsKey(host) ? HOSTS.get(host).handle(q) : Res.text(421, "text/plain", "stand-in: no such host " + host);
      } catch (Exception e) {
        e.printStackTrace();
        r = Res.text(500, "text/plain", "stand-in: " + e);
      }
      if (Boolean.getBoolean("standin.log")) System.err.println("[standin] " + x.getRequestMethod() + " " + host + x.getRequestURI() + " " + r.status);
      byte[] b = r.body;
      int n = b.length;
      out.set("Content-Type", r.type);
      if (n > 1024 && r.type.matches("application/(json|xml).*") && String.valueOf(in.getFirst("Accept-Encoding")).contains("gzip")
          && !"false".equals(System.getProperty("standin.gzip"))) { // gzip when asked, as real servers do
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(b); }
        b = z.toByteArray();
        out.set("Content-Encoding", "gzip");
      }
      x.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
      if (b.length > 0) x.getResponseBody().write(b);
    }
  }

  /** target/standin: server.p12 (key, self-signed certificate naming every host), trust.p12 (that certificate). */
  private static SSLContext certificate(Path work) throws Exception {
    Files.createDirectories(work);
    Path keys = work.resolve("server.p12"), trust = work.resolve("trust.p12"), mark = work.resolve("names.txt"), cer = work.resolve("standin.cer");
    String san = "SAN=dns:" + String.join(",dns:", new TreeSet<>(HOSTS.keySet()));
    if (!Files.exists(trust) || !Files.exists(mark) || !Files.readString(mark).equals(san)) {
      for (Path p : List.of(keys, trust, cer, mark)) Files.deleteIfExists(p);
      // Unlike the real servers, every host is served with this one self-signed certificate, which
      // clients accept only through the trust store that start() sets.
      keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stand-in for tests",
          "-ext", san, "-keystore", keys, "-storetype", "PKCS12", "-storepass", PASS);
      keytool("-exportcert", "-alias", "standin", "-keystore", keys, "-storepass", PASS, "-file", cer);
      keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer, "-keystore", trust, "-storetype", "PKCS12", "-storepass", PASS);
      Files.writeString(mark, san);
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, PASS.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  private static void keytool(Object... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    for (Object a : args) cmd.add(a.toString());
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + ": " + out);
  }
}

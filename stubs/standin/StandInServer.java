// Stand-in for the devices, the cloud vendors (BrowserStack, Sauce Labs, LambdaTest) and the
// agentic AI server, because the real ones cannot be had on this machine. One HTTP server on
// loopback plays them all: the Appium/W3C endpoints of a fake device (see FakeApp), web sessions
// relayed to a real local chromedriver, the vendor's video and HAR downloads, and the AI
// server's locator, page-ready and popup calls.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plays the device, the vendor and the AI server on one loopback HTTP server. handle routes each
 * request by its path, webdriver splits off the session id, and device and appium act on the
 * session's FakeApp, while Chrome sessions are relayed to chromedriver. All handler threads share
 * the sessions map. Webdriver errors go out as W3C error bodies; vendor and AI errors use a plain
 * JSON error field.
 */
public class StandInServer {

  private static final String AI_PATH = "/service/agenticAiServer/agentic/api/rdt/";
  private static final Pattern SESSION_PATH = Pattern.compile("^.*?(/session(?:/.*)?)$");
  private static final String USER_AGENT = "Movee/1.0 (Linux; Android 13; stand-in device)";
  /** Texts of a popup's dismiss button, the first found in this order wins. */
  private static final List<String> DISMISS = List.of("ok", "okay", "allow", "got it", "accept", "continue",
      "close", "dismiss", "not now", "no thanks", "skip", "later", "cancel", "while using the app",
      "only this time");
  private static final Gson GSON = new Gson();

  /** A session as the vendor keeps it: times, requests the app made, and the device or browser. */
  private static class Session {
    String id;
    boolean web;
    JsonObject caps;
    long start = System.currentTimeMillis();
    volatile long end;
    Proxy proxy = Proxy.NO_PROXY;
    FakeApp app;
    List<JsonObject> requests = new ArrayList<>();
  }

  private final String chromedriverUrl;
  private final String screensDir;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "standin-http");
    t.setDaemon(true);
    return t;
  });
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, byte[]> blankImages = new ConcurrentHashMap<>();

  private StandInServer(int port, String chromedriverUrl, String screensDir) throws Exception {
    this.chromedriverUrl = chromedriverUrl.replaceAll("/+$", "");
    this.screensDir = screensDir;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
  }

  /** Starts the server on 127.0.0.1:port (0 takes a free port, see {@link #getPort()}). */
  public static StandInServer start(int port, String chromedriverUrl, String screensDir) throws Exception {
    StandInServer s = new StandInServer(port, chromedriverUrl, screensDir);
    s.server.start();
    return s;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** http://127.0.0.1:port, the base of every route. */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /** java -cp ... standin.StandInServer port chromedriverUrl [screensDir] */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: StandInServer <port> <chromedriverUrl> [screensDir]");
      System.exit(2);
    }
    StandInServer s = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "stubs/standin/screens");
    System.out.println("stand-in server listening on " + s.getBaseUrl());
    Thread.currentThread().join();
  }

  // ---- routing

  private void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getRawPath();
      String method = ex.getRequestMethod();
      byte[] body = ex.getRequestBody().readAllBytes();
      Matcher m = SESSION_PATH.matcher(path);
      if (path.startsWith("/vendor/sessions/")) {
        vendor(ex, path.substring("/vendor/sessions/".length()));
      } else if (path.contains(AI_PATH)) {
        agentic(ex, path.substring(path.indexOf(AI_PATH) + AI_PATH.length()), body);
      } else if (path.equals("/app/content")) {
        JsonObject content = new JsonObject();
        content.addProperty("title", "Latest news");
        content.addProperty("servedAt", iso(System.currentTimeMillis()));
        content.add("movies", GSON.toJsonTree(List.of("Dune", "Arrival", "Blade Runner 2049")));
        send(ex, 200, "application/json; charset=utf-8", content.toString().getBytes(StandardCharsets.UTF_8));
      } else if (m.matches()) {
        webdriver(ex, method, m.group(1), ex.getRequestURI().getRawQuery(), body);
      } else if (path.endsWith("/status")) {
        JsonObject status = new JsonObject();
        status.addProperty("ready", true);
        status.addProperty("message", "stand-in server ready");
        ok(ex, status);
      } else {
        fail(ex, new FakeApp.Failure("unknown command", method + " " + path));
      }
    } catch (FakeApp.Failure f) {
      fail(ex, f);
    } catch (Exception e) {
      fail(ex, new FakeApp.Failure("unknown error", String.valueOf(e)));
    }
  }

  private void webdriver(HttpExchange ex, String method, String path, String query, byte[] body) throws Exception {
    String[] seg = path.substring(1).split("/", 3);
    if (seg.length == 1) {
      if (!method.equals("POST")) {
        throw new FakeApp.Failure("unknown command", method + " " + path);
      }
      newSession(ex, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
      return;
    }
    Session s = sessions.get(seg[1]);
    if (s == null || s.end != 0) {
      throw new FakeApp.Failure("invalid session id", "no active session " + seg[1]);
    }
    if (s.web) {
      HttpURLConnection c = http(method, chromedriverUrl + path + (query == null ? "" : "?" + query), body, Proxy.NO_PROXY);
      byte[] answer = read(c);
      if (method.equals("DELETE") && seg.length == 2) {
        s.end = System.currentTimeMillis();
      }
      send(ex, c.getResponseCode(), c.getContentType(), answer);
      return;
    }
    JsonObject args = body.length == 0 ? new JsonObject()
        : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    device(ex, s, method, seg.length > 2 ? seg[2] : "", args);
  }

  // ---- native sessions (the fake device)

  private void device(HttpExchange ex, Session s, String method, String cmd, JsonObject args) throws Exception {
    FakeApp app = s.app;
    String eid = null;
    String name = null;
    // GET element/active is left out here and falls through to appium, which answers unknown
    // command; Appium returns the focused element instead.
    if (cmd.startsWith("element/") && !cmd.equals("element/active")) {
      String[] parts = cmd.split("/", 3);
      eid = parts[1];
      cmd = "element/:id" + (parts.length > 2 ? "/" + parts[2] : "");
      Matcher a = Pattern.compile("element/:id/(attribute|property)/(.+)").matcher(cmd);
      if (a.matches()) {
        cmd = "element/:id/" + a.group(1);
        name = URLDecoder.decode(a.group(2), StandardCharsets.UTF_8);
      }
    }
    switch (method + " " + cmd) {
    case "DELETE ":
      s.end = System.currentTimeMillis();
      ok(ex, JsonNull.INSTANCE);
      return;
    case "GET ":
      ok(ex, s.caps);
      return;
    case "POST element":
    case "POST element/:id/element":
      List<String> one = app.find(str(args, "using"), str(args, "value"), eid);
      if (one.isEmpty()) {
        throw new FakeApp.Failure("no such element", "no element found by " + str(args, "using") + " " + str(args, "value"));
      }
      ok(ex, elementRef(one.get(0)));
      return;
    case "POST elements":
    case "POST element/:id/elements":
      JsonArray all = new JsonArray();
      for (String id : app.find(str(args, "using"), str(args, "value"), eid)) {
        all.add(elementRef(id));
      }
      ok(ex, all);
      return;
    case "POST element/:id/click":
      fetch(s, app.click(eid));
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST element/:id/value":
      app.type(eid, args.has("text") ? str(args, "text") : String.join("", GSON.fromJson(args.get("value"), String[].class)));
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST element/:id/clear":
      app.clear(eid);
      ok(ex, JsonNull.INSTANCE);
      return;
    case "GET element/:id/text":
      ok(ex, app.attribute(eid, "text"));
      return;
    case "GET element/:id/attribute":
    case "GET element/:id/property":
      ok(ex, app.attribute(eid, name));
      return;
    case "GET element/:id/name":
      ok(ex, app.attribute(eid, "class"));
      return;
    case "GET element/:id/displayed":
      ok(ex, !"false".equals(app.attribute(eid, "displayed")));
      return;
    case "GET element/:id/enabled":
      ok(ex, !"false".equals(app.attribute(eid, "enabled")));
      return;
    case "GET element/:id/selected":
      ok(ex, "true".equals(app.attribute(eid, "selected")));
      return;
    case "GET element/:id/rect":
      int[] r = app.rect(eid);
      ok(ex, rect(r[0], r[1], r[2], r[3]));
      return;
    case "GET element/:id/screenshot":
      int[] size = app.rect(eid);
      ok(ex, blankPng(size[2], size[3]));
      return;
    case "GET source":
      ok(ex, app.source());
      return;
    // Screenshots of the window and of elements are white PNGs of that size, not captures of what
    // the screen shows; a zero or negative size still gives a 1x1 image.
    case "GET screenshot":
      ok(ex, blankPng(app.windowSize()[0], app.windowSize()[1]));
      return;
    case "GET window/rect":
      ok(ex, rect(0, 0, app.windowSize()[0], app.windowSize()[1]));
      return;
    case "GET orientation":
      ok(ex, app.isLandscape() ? "LANDSCAPE" : "PORTRAIT");
      return;
    case "POST orientation":
      String orientation = str(args, "orientation").toUpperCase(Locale.ROOT);
      if (!orientation.equals("LANDSCAPE") && !orientation.equals("PORTRAIT")) {
        throw new FakeApp.Failure("invalid argument", "orientation must be LANDSCAPE or PORTRAIT");
      }
      app.setLandscape(orientation.equals("LANDSCAPE"));
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST actions":
      fetch(s, app.perform(args.getAsJsonArray("actions")));
      ok(ex, JsonNull.INSTANCE);
      return;
    case "DELETE actions":
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST back":
      app.back();
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST execute/sync":
      mobileScript(ex, s, str(args, "script"), args.getAsJsonArray("args"));
      return;
    default:
      appium(ex, s, method + " " + cmd, args);
    }
  }

  /** The Appium-only endpoints of java-client 8.6. */
  private void appium(HttpExchange ex, Session s, String cmd, JsonObject args) throws Exception {
    switch (cmd) {
    case "GET appium/device/is_keyboard_shown":
      ok(ex, s.app.isKeyboardShown());
      return;
    case "POST appium/device/hide_keyboard":
      s.app.hideKeyboard();
      ok(ex, true);
      return;
    case "POST appium/device/press_keycode":
      pressKey(s, args);
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST appium/app/launch":
    // All three ignore the package, activity or app id in args and relaunch the first screen with
    // a reset stack; Appium starts the named activity, and activate_app brings a running app
    // forward with its state kept.
    case "POST appium/device/start_activity":
    case "POST appium/device/activate_app":
      s.app.launch();
      ok(ex, JsonNull.INSTANCE);
      return;
    case "POST appium/device/terminate_app":
      s.app.terminate();
      ok(ex, true);
      return;
    case "POST appium/app/close":
      s.app.terminate();
      ok(ex, JsonNull.INSTANCE);
      return;
    default:
      System.err.println("stand-in: unknown command " + cmd);
      throw new FakeApp.Failure("unknown command", "the stand-in device does not know " + cmd);
    }
  }

  /** "mobile: ..." scripts; an unknown one answers unknown command, so java-client falls back. */
  private void mobileScript(HttpExchange ex, Session s, String script, JsonArray scriptArgs) throws Exception {
    JsonObject args = scriptArgs != null && scriptArgs.size() > 0 && scriptArgs.get(0).isJsonObject()
        ? scriptArgs.get(0).getAsJsonObject() : new JsonObject();
    switch (script.trim()) {
    case "mobile: startActivity":
    case "mobile: activateApp":
    case "mobile: launchApp":
      s.app.launch();
      ok(ex, JsonNull.INSTANCE);
      return;
    case "mobile: terminateApp":
      s.app.terminate();
      ok(ex, true);
      return;
    case "mobile: hideKeyboard":
      s.app.hideKeyboard();
      ok(ex, true);
      return;
    case "mobile: isKeyboardShown":
      ok(ex, s.app.isKeyboardShown());
      return;
    case "mobile: pressKey":
      pressKey(s, args);
      ok(ex, JsonNull.INSTANCE);
      return;
    default:
      System.err.println("stand-in: unknown script " + script);
      throw new FakeApp.Failure("unknown command", "the stand-in device does not run the script " + script);
    }
  }

  private void pressKey(Session s, JsonObject args) {
    // Only keycode 4, Android's BACK, does anything here; every other key code, and any metastate,
    // is ignored, while Appium sends the key event to the device.
    if (args.has("keycode") && args.get("keycode").getAsInt() == 4) {
      s.app.back();
    }
  }

  private void newSession(HttpExchange ex, JsonObject request) throws Exception {
    JsonObject caps = new JsonObject();
    JsonObject w3c = request.has("capabilities") ? request.getAsJsonObject("capabilities") : new JsonObject();
    List<JsonElement> parts = new ArrayList<>();
    parts.add(request.get("desiredCapabilities"));
    parts.add(w3c.get("alwaysMatch"));
    // Only the first firstMatch entry is merged, without validation, and later parts overwrite
    // keys of earlier ones; a W3C remote end tries each firstMatch entry in turn and rejects a key
    // that is in both alwaysMatch and firstMatch.
    if (w3c.has("firstMatch") && w3c.getAsJsonArray("firstMatch").size() > 0) {
      parts.add(w3c.getAsJsonArray("firstMatch").get(0));
    }
    for (JsonElement part : parts) {
      if (part != null && part.isJsonObject()) {
        part.getAsJsonObject().entrySet().forEach(e -> caps.add(e.getKey(), e.getValue()));
      }
    }
    Session s = new Session();
    s.caps = caps;
    JsonObject proxy = caps.has("proxy") ? caps.getAsJsonObject("proxy") : caps.getAsJsonObject("appium:proxy");
    if (proxy != null && proxy.has("httpProxy")) {
      String[] hostPort = proxy.get("httpProxy").getAsString().replaceFirst("^https?://", "").split(":");
      int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80;
      s.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], port));
    }
    if (caps.has("app") || caps.has("appium:app")) {
      s.id = UUID.randomUUID().toString();
      s.app = new FakeApp(screensDir, getBaseUrl());
      JsonElement autoLaunch = caps.has("autoLaunch") ? caps.get("autoLaunch") : caps.get("appium:autoLaunch");
      if (autoLaunch == null || !"false".equals(autoLaunch.getAsString())) {
        s.app.launch();
      }
      if (!caps.has("platformName")) {
        caps.addProperty("platformName", "Android");
      }
      sessions.put(s.id, s);
      JsonObject value = new JsonObject();
      value.addProperty("sessionId", s.id);
      value.add("capabilities", caps);
      ok(ex, value);
    } else if (caps.has("browserName")) {
      JsonObject always = new JsonObject();
      always.addProperty("browserName", "chrome");
      // Chrome is started whatever browserName asks for, and only these four capabilities reach
      // chromedriver; a vendor grid starts the named browser and reads the rest of the
      // capabilities too.
      for (String key : List.of("goog:chromeOptions", "goog:loggingPrefs", "proxy", "acceptInsecureCerts")) {
        if (caps.has(key)) {
          always.add(key, caps.get(key));
        }
      }
      JsonObject capabilities = new JsonObject();
      capabilities.add("alwaysMatch", always);
      JsonObject cdRequest = new JsonObject();
      cdRequest.add("capabilities", capabilities);
      HttpURLConnection c = http("POST", chromedriverUrl + "/session",
          cdRequest.toString().getBytes(StandardCharsets.UTF_8), Proxy.NO_PROXY);
      byte[] answer = read(c);
      if (c.getResponseCode() == 200) {
        s.id = JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject()
            .getAsJsonObject("value").get("sessionId").getAsString();
        s.web = true;
        sessions.put(s.id, s);
      }
      send(ex, c.getResponseCode(), c.getContentType(), answer);
    } else {
      throw new FakeApp.Failure("session not created", "the capabilities hold neither app nor browserName");
    }
  }

  /** The app fetches a URL (through the session's proxy if it has one); the vendor logs the request. */
  private void fetch(Session s, String url) {
    if (url == null) {
      return;
    }
    long start = System.currentTimeMillis();
    long t0 = System.nanoTime();
    JsonObject response = new JsonObject();
    JsonArray responseHeaders = new JsonArray();
    int status = 0;
    String statusText = "";
    String mime = "";
    long size = 0;
    long headersSize = -1;
    try {
      HttpURLConnection c = http("GET", url, null, s.proxy);
      size = read(c).length;
      status = c.getResponseCode();
      statusText = c.getResponseMessage() == null ? "" : c.getResponseMessage();
      mime = c.getContentType() == null ? "" : c.getContentType();
      headersSize = ("HTTP/1.1 " + status + " " + statusText + "\r\n\r\n").length();
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
        for (String v : h.getKey() == null ? List.<String>of() : h.getValue()) {
          responseHeaders.add(pair(h.getKey(), v));
          headersSize += h.getKey().length() + v.length() + 4;
        }
      }
    } catch (Exception e) {
      response.addProperty("comment", String.valueOf(e));
    }
    long time = (System.nanoTime() - t0) / 1_000_000;
    URI uri = URI.create(url);
    JsonArray requestHeaders = new JsonArray();
    requestHeaders.add(pair("Host", uri.getRawAuthority()));
    requestHeaders.add(pair("User-Agent", USER_AGENT));
    requestHeaders.add(pair("Accept", "application/json"));
    long requestHeadersSize = ("GET " + uri.getRawPath() + " HTTP/1.1\r\n\r\n").length();
    for (JsonElement h : requestHeaders) {
      requestHeadersSize += h.getAsJsonObject().get("name").getAsString().length()
          + h.getAsJsonObject().get("value").getAsString().length() + 4;
    }
    JsonArray queryString = new JsonArray();
    if (uri.getRawQuery() != null) {
      for (String p : uri.getRawQuery().split("&")) {
        String[] kv = p.split("=", 2);
        queryString.add(pair(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""));
      }
    }
    JsonObject request = new JsonObject();
    request.addProperty("method", "GET");
    request.addProperty("url", url);
    request.addProperty("httpVersion", "HTTP/1.1");
    request.add("headers", requestHeaders);
    request.add("queryString", queryString);
    request.add("cookies", new JsonArray());
    request.addProperty("headersSize", requestHeadersSize);
    request.addProperty("bodySize", 0);
    response.addProperty("status", status);
    response.addProperty("statusText", statusText);
    response.addProperty("httpVersion", "HTTP/1.1");
    response.add("headers", responseHeaders);
    response.add("cookies", new JsonArray());
    JsonObject content = new JsonObject();
    content.addProperty("size", size);
    content.addProperty("mimeType", mime);
    response.add("content", content);
    response.addProperty("redirectURL", "");
    response.addProperty("headersSize", headersSize);
    response.addProperty("bodySize", status == 0 ? -1 : size);
    JsonObject timings = new JsonObject();
    for (String t : List.of("blocked", "dns", "connect")) {
      timings.addProperty(t, -1);
    }
    timings.addProperty("send", 0);
    timings.addProperty("wait", time);
    timings.addProperty("receive", 0);
    timings.addProperty("ssl", -1);
    JsonObject entry = new JsonObject();
    entry.addProperty("startedDateTime", iso(start));
    entry.addProperty("time", time);
    entry.add("request", request);
    entry.add("response", response);
    entry.add("cache", new JsonObject());
    entry.add("timings", timings);
    synchronized (s.requests) {
      s.requests.add(entry);
    }
  }

  // ---- the cloud vendor's REST calls

  private void vendor(HttpExchange ex, String rest) throws Exception {
    String[] seg = rest.split("/");
    Session s = seg.length == 2 ? sessions.get(seg[0]) : null;
    if (s == null || !ex.getRequestMethod().equals("GET") || !List.of("video", "har").contains(seg[1])) {
      JsonObject error = new JsonObject();
      error.addProperty("error", "no such session or resource: " + rest);
      send(ex, 404, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    // The HAR lists only the GET requests that a click or tap on an element with a url made the
    // fake app send; Chrome sessions never log any, and cookies, bodies and the blocked, dns and
    // connect times stay empty or -1.
    if (seg[1].equals("har")) {
      JsonObject creator = new JsonObject();
      creator.addProperty("name", "stand-in vendor");
      creator.addProperty("version", "1.0");
      JsonObject log = new JsonObject();
      log.addProperty("version", "1.2");
      log.add("creator", creator);
      log.add("pages", new JsonArray());
      synchronized (s.requests) {
        log.add("entries", GSON.toJsonTree(s.requests));
      }
      JsonObject har = new JsonObject();
      har.add("log", log);
      send(ex, 200, "application/json", har.toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    // The video is a gray 320x240 test clip at 5 frames per second, not a recording of the device.
    // Its length is the session's, measured up to now while the session is open and at least 0.2
    // s; for example a session of 12.3456 s gives a clip of 12.346 s. ffmpeg has to be on the
    // PATH.
    long end = s.end != 0 ? s.end : System.currentTimeMillis();
    double seconds = Math.max(0.2, (end - s.start) / 1000.0);
    File out = File.createTempFile("standin-video-", ".mp4");
    try {
      Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
          "color=c=gray:s=320x240:r=5", "-t", String.format(Locale.ROOT, "%.3f", seconds), "-pix_fmt", "yuv420p",
          out.getPath()).redirectErrorStream(true).start();
      String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
        p.destroy();
        throw new IllegalStateException("ffmpeg failed: " + log);
      }
      send(ex, 200, "video/mp4", Files.readAllBytes(out.toPath()));
    } finally {
      out.delete();
    }
  }

  // ---- the agentic AI server

  private void agentic(HttpExchange ex, String call, byte[] body) throws Exception {
    JsonObject args = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    JsonObject answer = new JsonObject();
    switch (call) {
    case "findElements":
      answer.add("locators", findLocators(str(args, "source"), str(args, "ai_locator")));
      break;
    case "handlePopup":
      answer.add("locators", popupLocators(str(args, "source")));
      break;
    case "checkPageReady":
      boolean ready;
      try {
        ready = Base64.getMimeDecoder().decode(str(args, "snapshot")).length > 0;
      } catch (IllegalArgumentException e) {
        ready = false;
      }
      answer.addProperty("ready", ready);
      break;
    default:
      send(ex, 404, "application/json", "{\"error\":\"unknown call\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The element whose text, content-desc, resource-id or name (and class, e.g. "button") holds
   * every word of the description; clickable ones first, then the most specific.
   */
  static JsonObject findLocators(String source, String description) {
    Document doc = parseXml(source);
    List<String> words = words(description);
    Element best = null;
    int bestScore = Integer.MIN_VALUE;
    if (doc != null && !words.isEmpty()) {
      for (Element e : FakeApp.descendants(doc.getDocumentElement())) {
        List<String> hay = words(String.join(" ", e.getAttribute("text"), e.getAttribute("content-desc"),
            e.getAttribute("resource-id").replaceFirst("^.*:id/", ""), e.getAttribute("name"), classWords(e)));
        boolean all = !"false".equals(e.getAttribute("displayed"));
        for (String w : words) {
          all &= hay.stream().anyMatch(h -> h.equals(w) || (w.length() >= 3 && h.startsWith(w)));
        }
        // clickable first, then the fewest words besides the wanted ones, then the deepest
        int score = ("true".equals(e.getAttribute("clickable")) ? 100_000 : 0) - 100 * hay.size() + depth(e);
        if (all && score > bestScore) {
          best = e;
          bestScore = score;
        }
      }
    }
    return best == null ? new JsonObject() : locators(doc, best);
  }

  /** The dismiss button of a dialog (an alert, a dialog or a permission request) if one shows. */
  static JsonObject popupLocators(String source) {
    Document doc = parseXml(source);
    if (doc == null) {
      return new JsonObject();
    }
    List<Element> all = FakeApp.descendants(doc.getDocumentElement());
    boolean dialog = all.stream().anyMatch(e -> (e.getAttribute("resource-id") + " " + e.getAttribute("class")
        + " " + e.getTagName()).toLowerCase(Locale.ROOT)
        .matches(".*(android:id/(alerttitle|message|button\\d)|dialog|alert|popup|permission).*"));
    for (String dismiss : DISMISS) {
      for (Element e : all) {
        String label = (e.getAttribute("text").isEmpty() ? e.getAttribute("content-desc") : e.getAttribute("text"))
            .toLowerCase(Locale.ROOT).replace('\u2019', '\'').replaceAll("[.!]+$", "").trim();
        boolean button = "true".equals(e.getAttribute("clickable")) || e.getTagName().endsWith("Button");
        if (dialog && button && label.equals(dismiss) && !"false".equals(e.getAttribute("displayed"))) {
          return locators(doc, e);
        }
      }
    }
    return new JsonObject();
  }

  /** xpath (made unique), and id / accessibilityid when they find this element first. */
  private static JsonObject locators(Document doc, Element e) {
    JsonObject locators = new JsonObject();
    String tag = e.getTagName();
    String xpath = "(//" + tag + ")";
    for (String attr : List.of("resource-id", "text", "content-desc")) {
      String value = e.getAttribute(attr);
      if (!value.isEmpty()) {
        String quote = value.contains("'") ? "\"" : "'";
        xpath = "//" + tag + "[@" + attr + "=" + quote + value + quote + "]";
        if (matches(doc, xpath).size() == 1) {
          break;
        }
      }
    }
    List<Element> same = matches(doc, xpath);
    locators.addProperty("xpath", same.size() == 1 ? xpath : "(" + xpath + ")[" + (same.indexOf(e) + 1) + "]");
    String id = e.getAttribute("resource-id");
    if (!id.isEmpty() && !id.contains("'") && matches(doc, "//*[@resource-id='" + id + "']").get(0) == e) {
      locators.addProperty("id", id);
    }
    String desc = e.getAttribute("content-desc");
    if (!desc.isEmpty() && !desc.contains("'") && matches(doc, "//*[@content-desc='" + desc + "']").get(0) == e) {
      locators.addProperty("accessibilityid", desc);
    }
    return locators;
  }

  private static List<Element> matches(Document doc, String xpath) {
    List<Element> list = new ArrayList<>();
    try {
      NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
      for (int i = 0; i < nl.getLength(); i++) {
        list.add((Element) nl.item(i));
      }
    } catch (Exception e) {
      // a value the xpath cannot quote finds nothing
    }
    return list;
  }

  private static String classWords(Element e) {
    String cls = e.getAttribute("class").isEmpty() ? e.getTagName() : e.getAttribute("class");
    String simple = cls.substring(cls.lastIndexOf('.') + 1);
    String extra = simple.endsWith("EditText") ? " field input textbox"
        : simple.endsWith("Button") ? " button"
        : simple.endsWith("ImageView") ? " image icon"
        : simple.endsWith("TextView") ? " text label" : "";
    return simple + extra;
  }

  private static List<String> words(String s) {
    List<String> list = new ArrayList<>();
    for (String w : (s == null ? "" : s).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
      if (!w.isEmpty()) {
        list.add(w);
      }
    }
    return list;
  }

  private static int depth(Element e) {
    int d = 0;
    for (Node n = e.getParentNode(); n != null; n = n.getParentNode()) {
      d++;
    }
    return d;
  }

  private static Document parseXml(String source) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      return null;
    }
  }

  // ---- helpers

  private static HttpURLConnection http(String method, String url, byte[] body, Proxy proxy) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
    c.setRequestMethod(method);
    c.setConnectTimeout(10_000);
    c.setReadTimeout(600_000);
    c.setRequestProperty("User-Agent", USER_AGENT);
    c.setRequestProperty("Accept", "application/json");
    if (body != null && method.equals("POST")) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream os = c.getOutputStream()) {
        os.write(body);
      }
    }
    return c;
  }

  private static byte[] read(HttpURLConnection c) throws Exception {
    InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    if (in == null) {
      return new byte[0];
    }
    try (in) {
      return in.readAllBytes();
    }
  }

  private String blankPng(int width, int height) throws Exception {
    byte[] png = blankImages.get(width + "x" + height);
    if (png == null) {
      BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      png = out.toByteArray();
      blankImages.put(width + "x" + height, png);
    }
    return Base64.getEncoder().encodeToString(png);
  }

  private static JsonObject elementRef(String id) {
    JsonObject ref = new JsonObject();
    ref.addProperty(FakeApp.ELEMENT_KEY, id);
    ref.addProperty("ELEMENT", id);
    return ref;
  }

  private static JsonObject rect(int x, int y, int width, int height) {
    JsonObject r = new JsonObject();
    r.addProperty("x", x);
    r.addProperty("y", y);
    r.addProperty("width", width);
    r.addProperty("height", height);
    return r;
  }

  private static JsonObject pair(String name, String value) {
    JsonObject p = new JsonObject();
    p.addProperty("name", name);
    p.addProperty("value", value);
    return p;
  }

  private static String str(JsonObject o, String key) {
    return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
  }

  private static String iso(long millis) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(millis));
  }

  private static void ok(HttpExchange ex, Object value) {
    JsonObject answer = new JsonObject();
    answer.add("value", value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void fail(HttpExchange ex, FakeApp.Failure f) {
    JsonObject error = new JsonObject();
    error.addProperty("error", f.error);
    error.addProperty("message", f.getMessage());
    error.addProperty("stacktrace", "");
    JsonObject answer = new JsonObject();
    answer.add("value", error);
    send(ex, f.status(), "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String contentType, byte[] body) {
    try {
      ex.getResponseHeaders().set("Content-Type", contentType == null ? "application/json" : contentType);
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    } catch (Exception e) {
      ex.close();
    }
  }
}

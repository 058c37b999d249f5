/*
 * Runs web sessions from Sessions.startWeb against a small HTTP site served in this JVM, then
 * checks each page's status and the stats lines that the engine's API collected. browse drives
 * three pages and ends the session, and statsOf picks one page's line out of the result. The tests
 * vary whether a proxy port is given, the browser and the env. The site starts once before all
 * tests and stops after them, so every session shares one base URL.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pacJnvmApi.NSApi;

/**
 * Web sessions in Chrome (a real Chromium behind the stand-in hub), their pages recorded by the
 * proxy or, without one, by HarBuilder from the browser's performance log.
 */
class WebSessionTest {
  static HttpServer site;
  static String base;

  @BeforeAll
  static void startSite() throws Exception {
    // Port 0 lets the system pick a free port, and base reads the bound port back.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Every path gets an answer: a .js path gets the script that sets the title, and any other
      // path gets the same HTML page, so /index.html and /next.html differ only in URL.
      String body = path.endsWith(".js") ? "document.title = 'Shop';"
          : "<html><head><script src='/app.js'></script></head><body><a id='next' href='/next.html'>Next</a>"
              + "<input id='q' name='q'></body></html>";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", path.endsWith(".js") ? "application/javascript" : "text/html");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    site.start();
    base = "http://127.0.0.1:" + site.getAddress().getPort();
  }

  @AfterAll
  static void stopSite() {
    site.stop(0);
  }

  /** Opens the site, clicks through to the next page and types; answers the stats that the engine got. */
  static List<String> browse(NSApi nsApi, RDTMain main) throws Exception {
    main.ns_open_url(1, "Home", "url=" + base + "/index.html");
    // Only app.js sets the title to Shop, so this shows that the page's script ran.
    assertEquals("Shop", main.getDriver().getTitle());
    main.ns_send_keys(2, "Search", "ID=q", "VALUE=shoes");
    main.ns_click(3, "Next", "ID=next");
    assertTrue(main.getDriver().getCurrentUrl().endsWith("/next.html"));
    // Ids 1 to 3 are the page ids given to the three actions above, and each page must end with
    // status 0.
    for (int pageId = 1; pageId <= 3; pageId++)
      assertEquals(0, Sessions.pageStatus(nsApi, pageId));
    // The session ends before the stats are handed back, and callers read them only after that.
    main.exit_rdt_session();
    return nsApi.rbuStats;
  }

  static String statsOf(List<String> stats, String page) {
    // The leading slash anchors the match at the start of the HAR file name, which holds P_<page>+
    // (see HarBuilderTest); get() fails the test when no line matches.
    return stats.stream().filter(s -> s.contains("/P_" + page + "+")).findFirst().get();
  }

  @Test
  void pagesRecordedByTheProxy() throws Exception {
    // A free port given as proxy_port makes the session start its own proxy.
    NSApi nsApi = Sessions.nsApi("local", "Linux", "chrome", String.valueOf(RDTUtils.getFreePort()));
    List<String> stats = browse(nsApi, Sessions.startWeb(nsApi, "bs"));
    assertEquals(3, stats.size());
    String home = statsOf(stats, "Home");
    // Field 6 counts requests: index.html plus app.js gives 2.
    assertEquals("2", home.split("\\|")[6], "the page and its script");
    assertEquals("1", home.split("\\|")[22], "chrome");
    assertTrue(new File(home.split("\\|")[21]).isFile());
  }

  @Test
  void pagesRecordedByHarBuilderWithoutAProxy() throws Exception {
    // A null port leaves proxy_port unset, so no proxy is started.
    NSApi nsApi = Sessions.nsApi("local", "Linux", "chrome", null);
    List<String> stats = browse(nsApi, Sessions.startWeb(nsApi, "bs"));
    String home = statsOf(stats, "Home");
    assertEquals("2", home.split("\\|")[6], "the page and its script, from the performance log");
    // The Next page is only required to have at least one request.
    assertTrue(Integer.parseInt(statsOf(stats, "Next").split("\\|")[6]) >= 1);
  }

  @Test
  void heroElementTimedInAnotherBrowserThroughTheProxy() throws Exception {
    // The same steps run once with env local and once with env cloud, each with a new port and a
    // new session; env is passed as the failure message.
    for (String env : new String[] {"local", "cloud"}) {
      NSApi nsApi = Sessions.nsApi(env, "Linux", "firefox", String.valueOf(RDTUtils.getFreePort()));
      RDTMain main = Sessions.startWeb(nsApi, "bs");
      main.ns_open_url(1, "Home", "url=" + base + "/index.html");
      // The hero element is the input q, which next.html also holds.
      main.ns_click(2, "Next", "ID=next", "HEROELEMENTID=q");
      main.exit_rdt_session();
      assertEquals(0, Sessions.pageStatus(nsApi, 2), env);
    }
  }

  @Test
  void cloudSessionThroughTheProxyEndsWithPageClips() throws Exception {
    NSApi nsApi = Sessions.nsApi("cloud", "Windows", "chrome", String.valueOf(RDTUtils.getFreePort()));
    RDTMain main = Sessions.startWeb(nsApi, "bs");
    // The id is read before browse ends the session; the clip name joins it with the page name and
    // page id, Next and 3.
    String sessionId = main.getDriver().getSessionId().toString();
    List<String> stats = browse(nsApi, main);
    assertEquals("2", statsOf(stats, "Home").split("\\|")[6]);
    File videoDir = new File(TestEnv.NS_WDIR + "/logs/TR1234/" + RDTUtils.getCurrentPartition() + "/rbu_logs/video");
    assertTrue(new File(videoDir, sessionId + "_Next_3.mp4").length() > 0);
  }
}

/*
 * Runs two jobs that use the engine's tools. The first profiles the JS of a local site's pages in
 * a web session and looks for the saved trace. The second starts a headless Chromium with a remote
 * debugging port, attaches RDTMain's remote debug driver to it, and checks that quitting that
 * driver leaves the browser running.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

import pacJnvmApi.NSApi;

/**
 * Jobs that reach into the engine's install directory and tools: JS profiling of a local web page
 * and the remote debug driver.
 */
class EngineToolsTest {

  @Test
  void jsProfilingOfAWebPage() throws Exception {
    // The site is stopped in the finally block even when an assertion fails.
    WebSessionTest.startSite();
    try {
      NSApi nsApi = Sessions.nsApi("local", "Linux", "chrome", String.valueOf(RDTUtils.getFreePort()));
      nsApi.parameters.put("profiling_enabled", "on");
      RDTMain main = Sessions.startWeb(nsApi, "bs");
      // a page whose URL has no host, before the profiled pages
      main.ns_open_url(9, "Blank", "url=about:blank");
      List<String> stats = WebSessionTest.browse(nsApi, main);
      // The profiler answers 1 once a trace has been written.
      assertEquals(1, nsApi.ns_get_js_profiling(), "the profiler's trace was written");
      // Field 26 of the Next page's stats line is 1 when that page was profiled.
      assertEquals("1", WebSessionTest.statsOf(stats, "Next").split("\\|")[26]);
      File traces = new File(TestEnv.NS_WDIR + "/logs/TR1234/" + RDTUtils.getCurrentPartition() + "/rbu_logs/performance_trace");
      // The trace file for the Next page is stored gzipped, with its name starting P_Next+.
      assertTrue(List.of(traces.list()).stream().anyMatch(n -> n.startsWith("P_Next+") && n.endsWith(".json.gz")));
    } finally {
      WebSessionTest.stopSite();
    }
  }

  @Test
  void remoteDebugDriverAttachesToARunningChrome() throws Exception {
    int port = RDTUtils.getFreePort();
    File profile = Files.createTempDirectory("rdt-chrome").toFile();
    Process chrome = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
        "--disable-background-networking", "--disable-component-update", "--disable-sync", "--remote-debugging-address=127.0.0.1",
        "--remote-debugging-port=" + port, "--user-data-dir=" + profile, "data:text/html,<title>Attached</title>")
        .redirectErrorStream(true).redirectOutput(new File(profile, "chrome.log")).start();
    try {
      RDTMain main = new RDTMain();
      WebDriver driver = null;
      // Chromium needs time to open its debug port, so attaching is retried up to 50 times, 200 ms
      // apart, about 10 seconds in all, until a driver comes back.
      for (int i = 0; i < 50 && driver == null; i++) {
        Thread.sleep(200);
        driver = main.ns_get_remote_debug_driver("127.0.0.1:" + port);
      }
      assertEquals("Attached", driver.getTitle());
      main.ns_quit_browser_driver(driver);
      assertTrue(chrome.isAlive(), "quitting the attached driver leaves the browser running");
    } finally {
      // Destroyed in finally, because quitting the attached driver doesn't stop the browser.
      chrome.destroy();
    }
  }
}

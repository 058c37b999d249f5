/*
 * Drives RDTProxy directly, without a browser. A test config with a proxy port starts the proxy,
 * and plain HTTP requests go through it. resetHar then opens a page's HAR, and saveHar writes it
 * and records an RDTHarData entry keyed by the HAR's path. A second config on the same port shares
 * the running proxy but keeps its own stats. With proxy_port disabled, no Selenium proxy exists,
 * yet saveHar still writes a HAR and its stats.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTHarData;
import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import pacJnvmApi.NSApi;

class RDTProxyTest {

  private static void get(String url, int proxyPort) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url)
        .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
    try (InputStream in = conn.getInputStream()) {
      in.readAllBytes();
    }
  }

  @Test
  void pageHarThroughTheProxyWithItsStats() throws Exception {
    TestEnv.writeConfig("bs", 4723);
    WebSessionTest.startSite();
    String base = WebSessionTest.base;
    try {
      int port = RDTUtils.getFreePort();
      // Mode 0 gives a session whose Selenium proxy settings are checked below.
      RDTTestConfig testConfig = RDTTestConfig.builder().mode(0).build();
      testConfig.getParameters().put("proxy_port", String.valueOf(port));
      RDTProxy.initializeProxy(testConfig);
      RDTProxy rdtProxy = testConfig.getRdtProxy();
      assertTrue(testConfig.isProxyEnabled());
      // The Selenium proxy points at the local proxy, and loopback addresses are not excluded from
      // it.
      assertEquals("127.0.0.1:" + port, rdtProxy.getSeleniumProxy().getHttpProxy());
      assertEquals("<-loopback>", rdtProxy.getSeleniumProxy().getNoProxy());

      NSApi nsApi = new NSApi();
      // The partition is field 2 of the page start's second field, split on pipes.
      String partition = nsApi.ns_start_page_internal(1).getField2().split("\\|")[2];
      long start = System.currentTimeMillis();
      // Resetting before the requests keeps earlier traffic out of this page's HAR.
      rdtProxy.resetHar("Home");
      get(base + "/index.html", port);
      get(base + "/favicon.ico", port);
      // The HAR's path is also the key of the page's stats in getRbuStatsList.
      String harName = rdtProxy.saveHar("default", 1, "Home", "chrome-browser", partition, System.currentTimeMillis(), start, 1, nsApi);

      String har = new String(Files.readAllBytes(Paths.get(harName)), StandardCharsets.UTF_8);
      assertTrue(harName.startsWith(TestEnv.NS_WDIR + "/logs/TR1234/" + partition + "/rbu_logs/harp_files/P_Home+default+"));
      assertTrue(har.contains("/index.html"));
      assertFalse(har.contains("/favicon.ico"), "excluded by the settings' excludeUrlPatterns");
      RDTHarData stats = rdtProxy.getRdtHar().getRbuStatsList().get(harName);
      // One request counts, since the favicon was excluded.
      assertEquals(1, stats.getHttpRequests());
      assertEquals("1", stats.getBrowserType());
      assertEquals(1, stats.getPageAvailability());
      assertTrue(stats.getHtmlSize() > 0);

      // a later session on the same port gets the proxy that already runs, with stats of its own
      RDTTestConfig second = RDTTestConfig.builder().mode(0).build();
      second.getParameters().put("proxy_port", String.valueOf(port));
      RDTProxy.initializeProxy(second);
      second.getRdtProxy().resetHar("Again");
      get(base + "/again.html", port);
      String again = second.getRdtProxy().saveHar("default", 2, "Again", "chrome-browser", partition, System.currentTimeMillis(), start, 1, nsApi);
      // The second session's HAR holds only its own request.
      assertEquals(1, second.getRdtProxy().getRdtHar().getRbuStatsList().get(again).getHttpRequests());
      // The first config's stats keep only its own page and gain nothing from the second session.
      assertEquals(1, rdtProxy.getRdtHar().getRbuStatsList().size());
    } finally {
      WebSessionTest.stopSite();
    }
  }

  @Test
  void withoutAProxyServerTheDefaultHarIsSaved() {
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(1).build();
    // With the port disabled, getRdtProxy answers a proxy without a server, whose Selenium proxy
    // is null.
    testConfig.getParameters().put("proxy_port", "disabled");
    RDTProxy rdtProxy = testConfig.getRdtProxy();
    NSApi nsApi = new NSApi();
    String partition = nsApi.ns_start_page_internal(3).getField2().split("\\|")[2];
    rdtProxy.resetHar("Launch");
    // A start time of 0 is accepted, and the HAR file is still written.
    String harName = rdtProxy.saveHar("default", 3, "Launch", "Android HttpURLConnection", partition, System.currentTimeMillis(), 0, 1, nsApi);
    RDTHarData stats = rdtProxy.getRdtHar().getRbuStatsList().get(harName);
    // The stats keep the page id given to saveHar.
    assertEquals(3, stats.getPageId());
    assertTrue(new File(stats.getHarName()).isFile());
    assertNull(rdtProxy.getSeleniumProxy());
  }
}

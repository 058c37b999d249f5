/*
 * Builds a HAR and its stats line from a fixed performance log, fed through a RemoteWebDriver that
 * no browser stands behind. The log holds a document, a script answered 304, and a POST that never
 * gets a response. The test checks which requests are counted and the sums made from them. The
 * calls run in this order: start a page on the API, make the HarBuilder, save the HAR from the
 * driver, then call setRBUStats, which puts the stats line into nsApi.rbuStats.
 */
package com.dorrerio.selenium.chromedriver;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.TestEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.remote.DriverCommand;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

import pacJnvmApi.NSApi;

class HarBuilderTest {

  /** Chrome's performance log of one page load: a document, a script, and one request still open. */
  private static final String[] PERFORMANCE_LOG = {
      "{\"message\":{\"method\":\"Network.requestWillBeSent\",\"params\":{\"requestId\":\"1\",\"timestamp\":100.0,"
          + "\"wallTime\":1700000000.0,\"request\":{\"url\":\"http://127.0.0.1/index.html\",\"method\":\"GET\"}}}}",
      "{\"message\":{\"method\":\"Network.responseReceived\",\"params\":{\"requestId\":\"1\",\"timestamp\":100.2,"
          + "\"response\":{\"status\":200,\"mimeType\":\"text/html\",\"timing\":{\"dnsStart\":1,\"dnsEnd\":5,\"connectStart\":5,"
          + "\"connectEnd\":15,\"sendStart\":15,\"sendEnd\":16,\"receiveHeadersEnd\":116}}}}}",
      "{\"message\":{\"method\":\"Network.loadingFinished\",\"params\":{\"requestId\":\"1\",\"timestamp\":100.25,\"encodedDataLength\":2000}}}",
      "{\"message\":{\"method\":\"Network.requestWillBeSent\",\"params\":{\"requestId\":\"2\",\"timestamp\":100.3,"
          + "\"wallTime\":1700000000.3,\"request\":{\"url\":\"http://127.0.0.1/app.js\",\"method\":\"GET\"}}}}",
      "{\"message\":{\"method\":\"Network.responseReceived\",\"params\":{\"requestId\":\"2\",\"timestamp\":100.35,"
          + "\"response\":{\"status\":304,\"mimeType\":\"application/javascript\"}}}}",
      "{\"message\":{\"method\":\"Network.loadingFinished\",\"params\":{\"requestId\":\"2\",\"timestamp\":100.4,\"encodedDataLength\":500}}}",
      "{\"message\":{\"method\":\"Network.requestWillBeSent\",\"params\":{\"requestId\":\"3\",\"timestamp\":100.5,"
          + "\"wallTime\":1700000000.5,\"request\":{\"url\":\"http://127.0.0.1/poll\",\"method\":\"POST\"}}}}",
      "{\"message\":{\"method\":\"Page.loadEventFired\",\"params\":{\"timestamp\":100.45}}}" };

  /** A driver whose browser answers the performance log once, then nothing new. */
  private static RemoteWebDriver driverWithLog(String[] log) {
    // This is a one-element array because the lambda can only capture effectively final locals; it
    // records that the log was already served.
    boolean[] read = { false };
    // This lambda answers every command; commands other than new session and get log get a
    // response with no value.
    return new RemoteWebDriver(command -> {
      Response response = new Response(new SessionId("s1"));
      if (DriverCommand.NEW_SESSION.equals(command.getName())) {
        // The new-session answer makes the driver report browserName chrome.
        response.setValue(new HashMap<>(Map.of("browserName", "chrome")));
      } else if (DriverCommand.GET_LOG.equals(command.getName())) {
        List<Map<String, Object>> entries = new ArrayList<>();
        // The whole log goes out on the first GET_LOG call, and an empty list goes out on each
        // later call.
        for (int i = 0; !read[0] && i < log.length; i++)
          entries.add(Map.of("timestamp", 1L, "level", "INFO", "message", log[i]));
        read[0] = true;
        response.setValue(entries);
      }
      return response;
    }, new ImmutableCapabilities());
  }

  @Test
  void harIsBuiltFromARecordedPerformanceLog() throws Exception {
    TestEnv.writeConfig("bs", 4723);
    NSApi nsApi = new NSApi();
    nsApi.ns_start_page_internal(5);
    HarBuilder harBuilder = new HarBuilder(nsApi);
    // Mode 0 is the mode that Sessions.startWeb gives web sessions.
    harBuilder.setMode(0);
    harBuilder.clearEntries(null);

    assertTrue(harBuilder.saveHarNew(driverWithLog(PERFORMANCE_LOG), "http://127.0.0.1/index.html", "default", "Home", 0,
        "chrome-browser", 1, 10));
    harBuilder.setRBUStats();

    assertEquals(1, nsApi.rbuStats.size());
    String[] stats = nsApi.rbuStats.get(0).split("\\|");
    // Requests 1 and 2 each have a responseReceived and a loadingFinished; request 3, the POST to
    // /poll, has neither.
    assertEquals("2", stats[6], "requests: the unanswered one is left out");
    // The first requestWillBeSent is at 100.0 s and the last loadingFinished at 100.4 s, so the
    // span is 0.4 s, or 400 ms.
    assertEquals("400", stats[2], "overall time from the first start to the last end");
    // This is 2000 plus 500, the encodedDataLength of the two finished requests.
    assertEquals("2500", stats[8], "bytes received");
    // Request 2's 500 bytes count as script size even though its status is 304.
    assertEquals("500", stats[11], "script size");
    // Only request 1 carries a timing block, so this figure comes from the document alone.
    assertEquals("249", stats[17], "backend response of the document: dns, connect, wait and receive");
    assertEquals("1", stats[18], "available");
    assertEquals("1", stats[22], "chrome");
    String harFile = stats[21];
    assertTrue(new File(harFile).isFile());
    // The file name holds the page name and the "default" passed to saveHarNew, the pattern that
    // WebSessionTest.statsOf searches for.
    assertTrue(harFile.contains("/P_Home+default+"));
  }
}

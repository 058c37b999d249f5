/*
 * Turns what the browser itself reports into a page HAR for runs without a proxy. clearEntries is
 * meant for the start of a page. saveHarNew then polls the chosen source until its entry count
 * settles, builds BrowserMob HAR objects and writes them through this builder's own RDTHar.
 * setRBUStats later sends that RDTHar's stats to the engine. In mode 0 the events map carries
 * partial request data from one poll to the next, while mode 1 rereads the full Resource Timing
 * list on each poll.
 */
package com.dorrerio.selenium.chromedriver;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.util.RDTHar;
import com.dorrerio.rdt.util.RDTUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameVersion;
import net.lightbody.bmp.core.har.HarRequest;
import net.lightbody.bmp.core.har.HarResponse;
import net.lightbody.bmp.core.har.HarTimings;

import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Builds a web page's HAR without a proxy, from what the browser reports: the performance log
 * (mode 0) or the page's Resource Timing entries read through JavaScript (mode 1, for devices
 * without a performance log).
 */
public class HarBuilder {
  /**
   * Runs in the page and returns one plain object per navigation or resource entry. start is epoch
   * ms (timeOrigin plus startTime) and the phases are differences of timing marks. Missing sizes
   * become 0, and a missing or zero responseStatus becomes 200.
   */
  private static final String RESOURCE_TIMING_SCRIPT = "return performance.getEntriesByType('navigation')"
      + ".concat(performance.getEntriesByType('resource')).map(function(e) { return {name: e.name,"
      + " type: e.initiatorType || e.entryType, start: performance.timeOrigin + e.startTime, duration: e.duration,"
      + " dns: e.domainLookupEnd - e.domainLookupStart, connect: e.connectEnd - e.connectStart,"
      + " wait: e.responseStart - e.requestStart, receive: e.responseEnd - e.responseStart,"
      + " size: e.transferSize || 0, bodySize: e.encodedBodySize || 0, status: e.responseStatus || 200}; });";

  private static final Gson GSON = new Gson();

  private NSApi nsApi;
  /**
   * 0 reads the performance log; any other value reads Resource Timing.
   */
  private int mode = 0;
  /**
   * Collects the stats of every HAR this builder saves, which setRBUStats sends.
   */
  private RDTHar rdtHar = new RDTHar();
  /** Performance log events of the current page, by request id. */
  private Map<String, JsonObject[]> events = new LinkedHashMap<>();

  public HarBuilder(NSApi nsApi) {
    this.nsApi = nsApi;
    rdtHar.setNsApi(nsApi);
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Drops what the browser reported so far, so that the next page starts clean.
   */
  public void clearEntries(RemoteWebDriver driver) {
    if (driver == null)
      return;
    try {
      events.clear();
      // Reading the performance log drains it, so the earlier page's events are discarded; mode 1
      // clears the browser's Resource Timing buffer instead.
      if (mode == 0)
        driver.manage().logs().get(LogType.PERFORMANCE);
      else
        driver.executeScript("performance.clearResourceTimings();");
    } catch (Exception e) {
      Log.stackTraceLog(HarBuilder.class.getName(), "clearEntries", "", "", e.getMessage(), e);
    }
  }

  /**
   * Waits until no new network event came for idleSeconds or timeoutSeconds passed, then saves the
   * page's HAR as the proxy path does.
   *
   * @return true when the HAR file was written
   */
  public boolean saveHarNew(RemoteWebDriver driver, String pageUrl, String profile, String pageName, int minEntries,
      String browserName, int idleSeconds, int timeoutSeconds) {
    try {
      long start = System.currentTimeMillis();
      long lastChange = start;
      // -1 never equals a size, so the first read always counts as a change and starts the idle
      // clock.
      int count = -1;
      List<HarEntry> entries = new ArrayList<>();
      while (System.currentTimeMillis() - start < timeoutSeconds * 1000L) {
        entries = (mode == 0) ? readPerformanceLog(driver) : readResourceTiming(driver);
        if (entries.size() != count) {
          count = entries.size();
          lastChange = System.currentTimeMillis();
        } else if (count >= minEntries && System.currentTimeMillis() - lastChange >= idleSeconds * 1000L) {
          break;
        }
        // Polls every 200 ms; an interrupt here lands in the catch and returns false.
        Thread.sleep(200);
      }
      HarLog log = new HarLog();
      log.setCreator(new HarNameVersion("RDT HarBuilder", "1.0"));
      log.setBrowser(new HarNameVersion(browserName, ""));
      // Begins at now and falls to the earliest entry start; with no entries, the page start
      // equals the time of saving.
      long pageStartTime = System.currentTimeMillis();
      for (HarEntry entry : entries) {
        log.addEntry(entry);
        pageStartTime = Math.min(pageStartTime, entry.getStartedDateTime().getTime());
      }
      Har har = new Har();
      har.setLog(log);
      if (RDTMain.debugLevel > 0)
        Log.debugLog(HarBuilder.class.getName(), "saveHarNew", "", "", "page " + pageUrl + " entries=" + entries.size());
      // The end time is the moment of saving; the page id and instance come from the engine for
      // the current page.
      String harFile = rdtHar.saveHar(har, browserName, RDTUtils.getCurrentPartition(), System.currentTimeMillis(), pageStartTime,
          profile, nsApi.ns_get_pageId(), nsApi.ns_get_pageInstance(), pageName);
      // True only when RDTHar returned a path and a file exists there.
      return harFile != null && new File(harFile).exists();
    } catch (Exception e) {
      Log.stackTraceLog(HarBuilder.class.getName(), "saveHarNew", "", "", e.getMessage(), e);
      return false;
    }
  }

  /**
   * Sends each saved HAR's stats to the engine.
   */
  public void setRBUStats() {
    rdtHar.getRbuStatsList().forEach((harName, harObj) -> nsApi.ns_send_rbu_stats(harObj.getMessage()));
  }

  /**
   * Adds the new performance log events (requestWillBeSent, responseReceived, loadingFinished) to
   * this page's and makes an entry of each request.
   */
  private List<HarEntry> readPerformanceLog(RemoteWebDriver driver) {
    for (LogEntry logEntry : driver.manage().logs().get(LogType.PERFORMANCE)) {
      JsonObject message = JsonParser.parseString(logEntry.getMessage()).getAsJsonObject().getAsJsonObject("message");
      String method = message.get("method").getAsString();
      // Slot 0 holds requestWillBeSent, 1 holds responseReceived and 2 holds loadingFinished; any
      // other method gets -1 and is skipped.
      int slot = method.equals("Network.requestWillBeSent") ? 0
          : method.equals("Network.responseReceived") ? 1 : method.equals("Network.loadingFinished") ? 2 : -1;
      JsonObject params = message.getAsJsonObject("params");
      if (slot < 0 || !params.has("requestId"))
        continue;
      // Events accumulate across polls by request id, and a later event of the same kind for the
      // same id replaces the earlier one.
      events.computeIfAbsent(params.get("requestId").getAsString(), k -> new JsonObject[3])[slot] = params;
    }
    List<HarEntry> entries = new ArrayList<>();
    for (JsonObject[] req : events.values()) {
      // A request becomes an entry once it was both sent and answered; loadingFinished is
      // optional.
      if (req[0] == null || req[1] == null)
        continue;
      JsonObject request = req[0].getAsJsonObject("request");
      JsonObject response = req[1].getAsJsonObject("response");
      double sentTs = req[0].get("timestamp").getAsDouble();
      double endTs = req[2] != null ? req[2].get("timestamp").getAsDouble() : req[1].get("timestamp").getAsDouble();
      // DevTools timestamps are in seconds, so sent 100.250 and end 100.730 give 480 ms; a
      // negative difference becomes 0.
      long total = Math.max(0, Math.round((endTs - sentTs) * 1000));
      long size = req[2] != null ? req[2].get("encodedDataLength").getAsLong() : 0;
      // Without a timing object, the whole total counts as wait.
      long dns = 0, connect = 0, send = 0, wait = total;
      JsonObject timing = response.has("timing") ? response.getAsJsonObject("timing") : null;
      if (timing != null) {
        dns = span(timing, "dnsStart", "dnsEnd");
        connect = span(timing, "connectStart", "connectEnd");
        send = span(timing, "sendStart", "sendEnd");
        wait = span(timing, "sendEnd", "receiveHeadersEnd");
      }
      String mimeType = response.has("mimeType") ? response.get("mimeType").getAsString() : "";
      // Receive is what remains of the total: 480 minus dns 20, connect 40, send 1 and wait 300
      // leaves 119, clamped at 0. wallTime is in epoch seconds and becomes the start in ms.
      entries.add(entry(request.get("url").getAsString(), request.get("method").getAsString(), response.get("status").getAsInt(),
          mimeType, size, (long) (req[0].get("wallTime").getAsDouble() * 1000), dns, connect, send, wait,
          Math.max(0, total - dns - connect - send - wait)));
    }
    return entries;
  }

  private static long span(JsonObject timing, String from, String to) {
    double start = timing.get(from).getAsDouble();
    double end = timing.get(to).getAsDouble();
    // Marks are ms offsets where a negative value means the phase did not happen, giving 0;
    // dnsStart 2.4 and dnsEnd 21.6 give 19.
    return (start < 0 || end < 0) ? 0 : Math.round(end - start);
  }

  /**
   * Makes an entry of each Resource Timing entry of the page.
   */
  private List<HarEntry> readResourceTiming(RemoteWebDriver driver) {
    List<HarEntry> entries = new ArrayList<>();
    Object result = driver.executeScript(RESOURCE_TIMING_SCRIPT);
    // Anything but a list, such as null, yields no entries.
    if (!(result instanceof List))
      return entries;
    for (Object item : (List<?>) result) {
      JsonObject e = GSON.toJsonTree(item).getAsJsonObject();
      long dns = num(e.get("dns")), connect = num(e.get("connect")), wait = num(e.get("wait")), receive = num(e.get("receive"));
      // Blocked is the rest of the duration: 500 minus dns 10, connect 30, wait 200 and receive
      // 100 gives 160; a negative rest becomes 0.
      long blocked = Math.max(0, num(e.get("duration")) - dns - connect - wait - receive);
      // Resource Timing carries no method, so every entry is GET with send 0; size is the encoded
      // body size.
      HarEntry entry = entry(e.get("name").getAsString(), "GET", (int) num(e.get("status")), mimeTypeOf(e.get("type").getAsString()),
          num(e.get("bodySize")), num(e.get("start")), dns, connect, 0, wait, receive);
      entry.getTimings().setBlocked(blocked);
      entries.add(entry);
    }
    return entries;
  }

  private static long num(JsonElement value) {
    return Math.max(0, Math.round(value.getAsDouble()));
  }

  /**
   * Unlisted initiator types, such as fetch or xmlhttprequest, get an empty MIME type.
   */
  private static String mimeTypeOf(String initiatorType) {
    switch (initiatorType) {
      case "navigation": return "text/html";
      case "script": return "application/javascript";
      case "css": case "link": return "text/css";
      case "img": case "image": return "image/*";
      default: return "";
    }
  }

  /**
   * Header sizes and the request body size are 0, and both versions are HTTP/1.1, since neither
   * source reports them; size fills both the response body and content size.
   */
  private static HarEntry entry(String url, String method, int status, String mimeType, long size, long startMillis, long dns,
      long connect, long send, long wait, long receive) {
    HarEntry entry = new HarEntry();
    HarRequest request = new HarRequest();
    request.setUrl(url);
    request.setMethod(method);
    request.setHttpVersion("HTTP/1.1");
    request.setHeadersSize(0);
    request.setBodySize(0);
    entry.setRequest(request);
    HarResponse response = new HarResponse();
    response.setStatus(status);
    response.setHttpVersion("HTTP/1.1");
    response.setHeadersSize(0);
    response.setBodySize(size);
    response.getContent().setMimeType(mimeType);
    response.getContent().setSize(size);
    entry.setResponse(response);
    entry.setStartedDateTime(new Date(startMillis));
    HarTimings timings = new HarTimings();
    timings.setDns(dns);
    timings.setConnect(connect);
    timings.setSend(send);
    timings.setWait(wait);
    timings.setReceive(receive);
    entry.setTimings(timings);
    return entry;
  }
}

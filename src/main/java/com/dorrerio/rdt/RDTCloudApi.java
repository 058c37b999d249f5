/*
 * Pulls a finished session's recordings from the cloud vendor's REST API and spreads them over the
 * run's pages. downloadVideoForSession must run before splitClipIntoPageVideo, because the file it
 * records in videoFile is the only source the clips are cut from. downloadHarAndSave writes a
 * vendor-based HAR only for pages whose stats show no HTTP requests. It works through the RDTHar
 * owned by the config's RDTProxy, so it shares that stats map with the proxy path.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTHar;
import com.dorrerio.rdt.util.RDTUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarNameVersion;

import org.apache.commons.io.FileUtils;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Fetches what the cloud vendor recorded of a session, once it has ended: its video, cut into one
 * clip per page, and its network log, shared out to the pages that no proxy recorded.
 */
public class RDTCloudApi {
  private RDTTestConfig testConfig;
  private NSApi nsApi;
  /**
   * Set only after a download has been written; while none has succeeded it stays null, and
   * splitClipIntoPageVideo then logs and returns.
   */
  private File videoFile = null;

  public RDTCloudApi(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    this.testConfig = testConfig;
    this.nsApi = nsApi;
  }

  /**
   * Saves the session's recorded video under the partition's rbu_logs.
   */
  public void downloadVideoForSession(String sessionId, RDTTestConfig testConfig, long pageStartTime, String partition) {
    try {
      // Laid out as $NS_WDIR/logs/TR<test id>/<partition>/rbu_logs/video with the session id as
      // file name, so downloading the same session again overwrites the file.
      File dir = new File(RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + partition + "/rbu_logs/video");
      File file = new File(dir, sessionId + ".mp4");
      FileUtils.copyInputStreamToFile(openVendorUrl(testConfig, sessionId, "video"), file);
      // Assigned after the copy, so a failed request or write leaves the earlier value in place.
      videoFile = file;
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTCloudApi.class.getName(), "downloadVideoForSession", "", "", "Video saved to " + file);
    } catch (Exception e) {
      Log.stackTraceLog(RDTCloudApi.class.getName(), "downloadVideoForSession", "", "", e.getMessage(), e);
    }
  }

  /**
   * Cuts the session's video into one clip per page, from the page's start to its end counted from
   * pageStartTime, the moment the recording started.
   */
  public void splitClipIntoPageVideo(HashMap<Integer, RDTPageTable> pageTableMap, long pageStartTime, String sessionId) {
    if (videoFile == null) {
      Log.errorLog(RDTCloudApi.class.getName(), "splitClipIntoPageVideo", "", "", "No video downloaded for session " + sessionId);
      return;
    }
    for (Map.Entry<Integer, RDTPageTable> page : pageTableMap.entrySet()) {
      RDTPageTable pageTable = page.getValue();
      try {
        // Clips sit beside the full video, named session_page_pageId, e.g. s1_Home_3.mp4 for page
        // id 3 named Home.
        String clipName = sessionId + "_" + pageTable.getPageName() + "_" + page.getKey() + ".mp4";
        // Offset into the video in seconds: a page starting at 12500 ms with recording start 10000
        // ms gives 2.5; a page that began before recording clamps to 0.
        double start = Math.max(0, pageTable.getPageStartTimeInMilis() - pageStartTime) / 1000.0;
        // Clip length in seconds, never under 0.1: end 15000 minus start 12500 gives 2.5, while an
        // end at or before the start gives 0.1.
        double duration = Math.max(0.1, (pageTable.getPageEndTimeInMilis() - pageTable.getPageStartTimeInMilis()) / 1000.0);
        // -ss before -i seeks the input before decoding, -y replaces an older clip of the same
        // name, and stderr is merged into stdout.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-ss", String.valueOf(start), "-i", videoFile.getPath(),
            "-t", String.valueOf(duration), new File(videoFile.getParentFile(), clipName).getPath()).redirectErrorStream(true).start();
        // The output is read fully before waitFor so ffmpeg cannot stall on a full pipe; it is
        // used only in the error log.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() == 0) {
          pageTable.setPageVideoName(clipName);
        } else {
          Log.errorLog(RDTCloudApi.class.getName(), "splitClipIntoPageVideo", "", "", "ffmpeg failed for " + clipName + ": " + out);
        }
      } catch (Exception e) {
        Log.stackTraceLog(RDTCloudApi.class.getName(), "splitClipIntoPageVideo", "", "", e.getMessage(), e);
      }
    }
  }

  /**
   * Gives each page that no proxy recorded the entries of the vendor's network log that started
   * within the page, as its HAR file and stats.
   */
  public void downloadHarAndSave(HashMap<Integer, RDTPageTable> pageTableMap, long pageStartTime, String sessionId) {
    try {
      // Unknown vendor fields are skipped, and the mixins let Jackson build BrowserMob's
      // name-value and name-version classes.
      ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .addMixIn(HarNameValuePair.class, NameValueCreator.class).addMixIn(HarNameVersion.class, NameVersionCreator.class);
      Har vendorHar = mapper.readValue(openVendorUrl(testConfig, sessionId, "har"), Har.class);
      RDTHar rdtHar = testConfig.getRdtProxy().getRdtHar();
      rdtHar.setNsApi(nsApi);
      for (Map.Entry<Integer, RDTPageTable> page : pageTableMap.entrySet()) {
        RDTPageTable pageTable = page.getValue();
        int pageId = page.getKey();
        // Uses RDTHar.calculateFileName with the page's end time, instance and id, so the name can
        // be matched by suffix against the keys of the stats map.
        String harFileName = "P_" + pageTable.getPageName() + "+default+"
            + RDTHar.calculateFileName(nsApi, pageTable.getPageEndTimeInMilis(), pageTable.getPageInstance(), pageId) + ".har";
        String statsKey = null;
        // If several keys end with the name, the last one in the map's iteration order wins.
        for (String key : rdtHar.getRbuStatsList().keySet()) {
          if (key.endsWith(harFileName))
            statsKey = key;
        }
        // A page that the proxy recorded keeps its HAR.
        if (statsKey != null && rdtHar.getRbuStatsList().get(statsKey).getHttpRequests() > 0)
          continue;
        HarLog log = new HarLog();
        log.setCreator(vendorHar.getLog().getCreator());
        log.setBrowser(vendorHar.getLog().getBrowser());
        for (HarEntry entry : vendorHar.getLog().getEntries()) {
          long started = entry.getStartedDateTime().getTime();
          // Both bounds are inclusive, so an entry starting exactly where one page ends and the
          // next begins goes into both pages' HARs.
          if (started >= pageTable.getPageStartTimeInMilis() && started <= pageTable.getPageEndTimeInMilis())
            log.addEntry(entry);
        }
        Har pageHar = new Har();
        pageHar.setLog(log);
        // The old stats entry, which showed no requests, is removed before saving so it does not
        // remain beside the new HAR's stats.
        if (statsKey != null)
          rdtHar.getRbuStatsList().remove(statsKey);
        String harName = rdtHar.saveHar(pageHar, RDTUtils.getBrowserNameParam(testConfig), pageTable.getPagePartition(),
            pageTable.getPageEndTimeInMilis(), pageTable.getPageStartTimeInMilis(), "default", pageId, pageTable.getPageInstance(),
            pageTable.getPageName());
        // The new stats take the page's status; a null name or a missing stats entry leaves them
        // without it.
        if (harName != null && rdtHar.getRbuStatsList().get(harName) != null)
          rdtHar.getRbuStatsList().get(harName).setPageStatus(pageTable.getPageStatus());
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTCloudApi.class.getName(), "downloadHarAndSave", "", "", "Page " + pageTable.getPageName() + " got "
              + log.getEntries().size() + " entries of the vendor's log in " + harName);
      }
    } catch (Exception e) {
      Log.stackTraceLog(RDTCloudApi.class.getName(), "downloadHarAndSave", "", "", e.getMessage(), e);
    }
  }

  /**
   * How Jackson makes BrowserMob's name-value pairs and name-versions, which have no default
   * constructor, when it reads the vendor's HAR.
   */
  abstract static class NameValueCreator {
    /**
     * Mixin constructors only carry annotations: Jackson calls the real class's two-argument
     * constructor with the JSON name and value, or name and version.
     */
    @JsonCreator
    NameValueCreator(@JsonProperty("name") String name, @JsonProperty("value") String value) {
    }
  }

  abstract static class NameVersionCreator {
    @JsonCreator
    NameVersionCreator(@JsonProperty("name") String name, @JsonProperty("version") String version) {
    }
  }

  /**
   * Opens {REST base}/sessions/{sessionId}/{what} at the vendor, with the cloud username and
   * passkey as basic authentication.
   */
  private static InputStream openVendorUrl(RDTTestConfig testConfig, String sessionId, String what) throws Exception {
    RDTConf.Cloud cloud = testConfig.getRdtConf().getConfig().getCloud();
    URL url = new URL(cloud.getDevices().getNative() + "/sessions/" + sessionId + "/" + what);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    String auth = cloud.getUsername() + ":" + cloud.getPasskey();
    // The Basic header value is the Base64 of username:passkey in UTF-8.
    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(60000);
    // Any answer other than 200 throws, so the caller logs it and, for the video, videoFile keeps
    // its earlier value.
    if (conn.getResponseCode() != 200)
      throw new IllegalStateException("GET " + url + " answered " + conn.getResponseCode());
    return conn.getInputStream();
  }
}

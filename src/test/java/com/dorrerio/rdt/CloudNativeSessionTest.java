package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import pac1.Bean.Config;
import pacJnvmApi.NSApi;

/**
 * A native session on a cloud vendor's device; the vendor is the subclass's. At exit the vendor's
 * video is cut into one clip a page and its network log fills the pages that no proxy recorded.
 */
abstract class CloudNativeSessionTest {

  abstract String vendor();

  /** The proxy port, or null for a session without a proxy and so without a tunnel. */
  String proxyPort() {
    return String.valueOf(RDTUtils.getFreePort());
  }

  /** The line that the vendor's tunnel tool prints when the tunnel is up. */
  abstract String tunnelReadyLine();

  @Test
  void sessionEndsWithPageClipsAndHars() throws Exception {
    RDTMain.debugLevel = 1;
    Config.addConfigParam("logFilePath", "/logs/TR1234/ns_logs/");
    Config.logFilePrefix = "rdt_" + getClass().getSimpleName();
    NSApi nsApi = Sessions.nsApi("cloud", "Android", null, proxyPort());
    RDTMain main = Sessions.startNative(nsApi, vendor());
    String log = new String(Files.readAllBytes(Paths.get(TestEnv.NS_WDIR, "logs/TR1234/ns_logs", Config.logFilePrefix + ".log")));
    assertEquals(proxyPort() != null, log.contains("output:" + tunnelReadyLine()), "the tunnel tool ran up to its ready line");
    String sessionId = main.getDriver().getSessionId().toString();
    main.ns_launch_app(1, "Launch", "HEROELEMENTACCESSIBILITYID=Home");
    main.ns_click(2, "News", "ACCESSIBILITYID=News");
    assertEquals(0, main.getPageInfoForEndPage(1)[0]);
    assertEquals(0, main.getPageInfoForEndPage(2)[0]);
    main.exit_rdt_session();

    File videoDir = new File(TestEnv.NS_WDIR + "/logs/TR1234/" + RDTUtils.getCurrentPartition() + "/rbu_logs/video");
    assertTrue(new File(videoDir, sessionId + ".mp4").length() > 0);
    assertTrue(new File(videoDir, sessionId + "_Launch_1.mp4").length() > 0);
    assertTrue(new File(videoDir, sessionId + "_News_2.mp4").length() > 0);

    assertEquals(2, nsApi.rbuStats.size(), "one stats entry a page");
    String news = nsApi.rbuStats.stream().filter(s -> s.contains("P_News+")).findFirst().get();
    assertEquals("1", news.split("\\|")[6], "the app's request, from the proxy or else the vendor's log");
    assertTrue(new File(news.split("\\|")[21]).length() > 2);
  }
}

class CloudNativeBsTest extends CloudNativeSessionTest {
  String vendor() {
    return "bs";
  }

  String tunnelReadyLine() {
    return "You can now access your local server(s) in our remote browser.";
  }
}

class CloudNativeSlTest extends CloudNativeSessionTest {
  String vendor() {
    return "sl";
  }

  String tunnelReadyLine() {
    return "Sauce Connect is up, you may start your tests";
  }
}

class CloudNativeLtTest extends CloudNativeSessionTest {
  String vendor() {
    return "lt";
  }

  String tunnelReadyLine() {
    return "You can start testing now";
  }
}

/** Without a proxy the pages' HARs come from the vendor's network log. */
class CloudNativeWithoutProxyTest extends CloudNativeBsTest {
  @Override
  String proxyPort() {
    return null;
  }
}

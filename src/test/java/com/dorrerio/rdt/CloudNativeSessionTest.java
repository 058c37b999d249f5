package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

import pacJnvmApi.NSApi;

/**
 * A native session on a cloud vendor's device; the vendor is the subclass's. At exit the vendor's
 * video is cut into one clip a page and its network log fills the pages that no proxy recorded.
 */
abstract class CloudNativeSessionTest {

  abstract String vendor();

  abstract String proxyPort();

  @Test
  void sessionEndsWithPageClipsAndHars() throws Exception {
    NSApi nsApi = Sessions.nsApi("cloud", "Android", null, proxyPort());
    RDTMain main = Sessions.startNative(nsApi, vendor());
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

  String proxyPort() {
    return String.valueOf(RDTUtils.getFreePort());
  }
}

class CloudNativeSlTest extends CloudNativeSessionTest {
  String vendor() {
    return "sl";
  }

  String proxyPort() {
    return String.valueOf(RDTUtils.getFreePort());
  }
}

class CloudNativeLtTest extends CloudNativeSessionTest {
  String vendor() {
    return "lt";
  }

  String proxyPort() {
    return null;
  }
}

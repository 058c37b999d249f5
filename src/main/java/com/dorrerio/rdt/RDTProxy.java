package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTHar;

import java.net.InetAddress;
import java.util.HashMap;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.proxy.CaptureType;

import org.openqa.selenium.Proxy;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * The session's HTTP(S) proxy that records each page's HAR. Without a proxy server it still saves
 * default HARs and keeps their stats.
 */
public class RDTProxy {
  /**
   * Proxy servers already running in this JVM, by port; a later session on the same port reuses
   * the running one.
   */
  private static final HashMap<Integer, BrowserMobProxy> runningProxies = new HashMap<>();

  private BrowserMobProxy proxy = null;
  private RDTHar rdtHar = new RDTHar();

  public RDTProxy() {
  }

  private RDTProxy(BrowserMobProxy proxy) {
    this.proxy = proxy;
  }

  /**
   * Starts the proxy on the port of the "proxy_port" parameter and hands it to the config.
   */
  public static void initializeProxy(RDTTestConfig testConfig) {
    int port = Integer.parseInt(testConfig.getParameters().get("proxy_port").trim());
    BrowserMobProxy proxy;
    synchronized (runningProxies) {
      proxy = runningProxies.get(port);
      if (proxy == null) {
        proxy = new BrowserMobProxyServer();
        proxy.setTrustAllServers(true);
        proxy.enableHarCaptureTypes(CaptureType.REQUEST_HEADERS, CaptureType.REQUEST_CONTENT, CaptureType.RESPONSE_HEADERS,
            CaptureType.RESPONSE_CONTENT);
        proxy.start(port, InetAddress.getLoopbackAddress());
        runningProxies.put(port, proxy);
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTProxy.class.getName(), "initializeProxy", null, null, "Proxy started on port " + port);
      }
    }
    testConfig.setRdtProxy(new RDTProxy(proxy));
  }

  /**
   * The Selenium proxy that points a browser or device at this proxy.
   */
  public Proxy getSeleniumProxy() {
    if (proxy == null)
      return null;
    String hostPort = InetAddress.getLoopbackAddress().getHostAddress() + ":" + proxy.getPort();
    Proxy seleniumProxy = new Proxy();
    seleniumProxy.setHttpProxy(hostPort);
    seleniumProxy.setSslProxy(hostPort);
    // Chrome bypasses any proxy for loopback addresses unless told otherwise.
    seleniumProxy.setNoProxy("<-loopback>");
    return seleniumProxy;
  }

  public void resetHar(String pageName) {
    if (proxy != null)
      proxy.newHar(pageName);
  }

  /**
   * Saves the page's HAR and returns its key in getRdtHar().getRbuStatsList().
   */
  public String saveHar(String profile, int pageId, String pageName, String browserName, String partition, long pageEndTime,
      long pageStartTime, int pageInstance, NSApi nsApi) {
    if (proxy == null)
      return saveHarWithDefault(profile, pageId, pageName, partition, pageEndTime, pageInstance, nsApi);
    rdtHar.setNsApi(nsApi);
    Har har = proxy.getHar();
    if (har == null) {
      Log.errorLog(RDTProxy.class.getName(), "saveHar", "", "", "No HAR recorded for page " + pageName);
      return null;
    }
    return rdtHar.saveHar(har, browserName, partition, pageEndTime, pageStartTime, profile, pageId, pageInstance, pageName);
  }

  public String saveHarWithDefault(String profile, int pageId, String pageName, String partition, long pageEndTime,
      int pageInstance, NSApi nsApi) {
    rdtHar.setNsApi(nsApi);
    return rdtHar.saveHarWithEmpty(partition, pageEndTime, profile, pageId, pageInstance, pageName);
  }

  public RDTHar getRdtHar() {
    return rdtHar;
  }
}

package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;

import pacJnvmApi.NSApi;

/**
 * Sessions as the engine's script starts them, against the stand-ins that stubs/start.sh runs
 * (the stand-in server on port 4723).
 */
public class Sessions {
  public static final String NAV_ICON = "XPATH=(//android.widget.ImageView[@resource-id=\"com.adesso.movee:id/navigation_bar_item_icon_view\"])";

  /** The engine's API with the test parameters of one device row. */
  public static NSApi nsApi(String env, String platform, String browser, String proxyPort) {
    NSApi nsApi = new NSApi();
    nsApi.parameters.put("device", "Pixel 7");
    nsApi.parameters.put("platform", platform);
    nsApi.parameters.put("platform_version", "14");
    nsApi.parameters.put("env", env);
    nsApi.parameters.put("network", "4g");
    if (browser != null)
      nsApi.parameters.put("browser", browser);
    if (proxyPort != null)
      nsApi.parameters.put("proxy_port", proxyPort);
    return nsApi;
  }

  /** Starts a native session of the fake app with the given vendor in the settings. */
  public static RDTMain startNative(NSApi nsApi, String vendor) throws Exception {
    TestEnv.writeConfig(vendor, 4723);
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(1).deviceType(0).testApp("/apps/movee.apk").build();
    testConfig.setAppPackage("com.adesso.movee");
    testConfig.setAppActivity(".MainActivity");
    testConfig.setPageLoadIdleTime(100);
    RDTMain main = new RDTMain();
    main.init_rdt_session(testConfig, nsApi);
    return main;
  }

  /** Starts a web session in Chrome with the given vendor in the settings. */
  public static RDTMain startWeb(NSApi nsApi, String vendor) throws Exception {
    TestEnv.writeConfig(vendor, 4723);
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(0).deviceType(1).build();
    RDTMain main = new RDTMain();
    main.init_rdt_session(testConfig, nsApi);
    return main;
  }

  /** The status that the engine received at the end of the page. */
  public static int pageStatus(NSApi nsApi, int pageId) {
    return Integer.parseInt(nsApi.pageEnds.get(pageId).split("\\|")[0]);
  }
}

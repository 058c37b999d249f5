/*
 * Holds the settings for one device test session: device type, web or native mode, app paths,
 * timing values, capabilities, browser extensions and a map of evaluated test parameters.
 * Instances are made through the nested builder, which writes straight into one private object.
 * doAdvance_EvalParameter then fills the parameter map from NSApi, and most of the is* and get*
 * checks read keys from that map ("env", "platform", "browser", "proxy_port", "profiling_enabled",
 * "device"). The static RDTConf is loaded once when the class loads, is shared by every instance,
 * and is read by getVendor.
 */
package com.dorrerio.rdt.conf;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.RDTProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.remote.DesiredCapabilities;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * This class model the RDT test configurations.
 * 
 */
public class RDTTestConfig implements RDTParameters, RDTConstant {
  /**
   * Device type either mobile or desktop
   */
  private int deviceType;

  /**
   * Web or native application
   */
  private int mode;

  /**
   * Application path
   */
  private String testApp;

  /**
   * List of other application
   */
  private ArrayList<String> otherApps;

  /**
   * List of parameters from user input data
   */
  private HashMap<String, String> parameters = new HashMap<>();

  /**
   * RDTProxy instance
   */
  private RDTProxy rdtProxy = null;

  /**
   * Idle time for page load
   */
  private int pageLoadIdleTime = 3000;

  /**
   * Poll time
   */
  private int pollTime = 100;

  /**
   * Default of 5, returned by getWaitTimeOut until setWaitTimeOut replaces it.
   */
  private int waitTimeOut = 5;

  /**
   * Default of 5, kept separate from waitTimeOut and changed only through setHeroEleWaitTimeout.
   */
  private int heroEleWaitTimeout = 5;

  /**
   * Native App package name
   */
  private String appPackage = null;

  /**
   * Native App activity name
   */
  private String appActivity = null;

  /**
   * Reference to RDTConf Object.
   */
  private static RDTConf rdtConf = RDTFileConfig.loadConfigFile();

  /**
   * Desired capabilities
   */
  private DesiredCapabilities caps = new DesiredCapabilities();

  /**
   * User specified desired capabilities
   */
  private HashMap<String, Object> userDefinedCapsList = null;

  /**
   * Store browser extension list
   */
  private ArrayList<File> browserExtensionList = null;

  /**
   * Delay between two consecutive snaps
   */
  private int captureSnapDelay = 100;

  /**
   * Stays 0 until setDriverInitializedTime is called, and it is printed by toString.
   */
  private long driverInitializedTime = 0;

  /**
   * Being private, this constructor leaves the builder as the way to create objects, so
   * parameters, caps and the timing fields always start from their initializers.
   */
  private RDTTestConfig() {
    // Prevent user from creating RDTTestConfig object by constructor
  }

  /**
   * Builder class to provide a human-friendly way to build RDTTestConfig objects.
   *
   */
  public static class RDTTestConfigBuilder {
    /**
     * Reference RDTTestConfig object.
     */
    private RDTTestConfig config = new RDTTestConfig();

    /**
     * Set the device type either mobile or desktop
     * 
     * @param type
     *          device type
     */
    public RDTTestConfigBuilder deviceType(int type) {
      config.setDeviceType(type);
      return this;
    }

    public RDTTestConfigBuilder mode(int mode) {
      config.setMode(mode);
      return this;
    }

    /**
     * Set the path of application under test.
     * 
     * @param app
     *          app path
     */
    public RDTTestConfigBuilder testApp(String app) {
      // Unlike deviceType and mode, this assigns the field directly instead of going through a
      // setter.
      config.testApp = app;
      return this;
    }

    /**
     * Add an app to the list of other apps.
     * 
     * @param app
     *          other app
     */
    public RDTTestConfigBuilder addOtherApp(String app) {
      // otherApps stays null until the first app is added, so getOtherApps can return null.
      if (config.otherApps == null) {
        config.otherApps = new ArrayList<>();
      }
      config.otherApps.add(app);
      return this;
    }

    /**
     * Returns the built RDTTestConfig object.
     * 
     * @return RDTTestConfig object
     */
    public RDTTestConfig build() {
      // Returns the same object every time rather than a copy, so builder calls made after build
      // still change the config already returned.
      return config;
    }
    
    /**
     * Add a user defined desired capability.
     * 
     * @param name   Name of capability
     * @param value  Value of capability
     */
    public RDTTestConfigBuilder addCapability(String name, Object value) {
      // The map is created on first use; adding a name twice keeps only the later value.
      if (config.userDefinedCapsList == null) {
        config.userDefinedCapsList = new HashMap<>();
      }
      
      config.userDefinedCapsList.put(name, value);
      return this;
    }

    /**
     * Add browser extension to the list of RDTTestConfig
     * 
     * @param extensionFilePath  Path of extension file
     */
    public RDTTestConfigBuilder addBrowserExtension(String extensionFilePath) {
      if (config.browserExtensionList == null) {
        config.browserExtensionList = new ArrayList<>();
      }
      // Each path is wrapped in a File without checking that the file exists.
      config.browserExtensionList.add(new File(extensionFilePath));
      return this;
    }

  }

  public int getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(int deviceType) {
    this.deviceType = deviceType;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public static RDTTestConfigBuilder builder() {
    return new RDTTestConfigBuilder();
  }

  public String getTestApp() {
    return testApp;
  }

  public void setTestApp(String testApp) {
    this.testApp = testApp;
  }

  public ArrayList<String> getOtherApps() {
    return otherApps;
  }

  public void setOtherApps(ArrayList<String> otherApps) {
    this.otherApps = otherApps;
  }

  public HashMap<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(HashMap<String, String> parameters) {
    this.parameters = parameters;
  }

  /**
   * @return the rdtProxy
   */
  public RDTProxy getRdtProxy() {
    // A proxy is created lazily only when proxy_port is missing or "disabled" and none has been
    // set. Otherwise the result is whatever setRdtProxy stored, which may be null. Once an
    // instance exists here, isProxyEnabled returns true, because it only tests for a non-null
    // instance.
    if (isProxyDisabled() && rdtProxy == null) {
      if (RDTMain.debugLevel > 0) {
        Log.debugLog(RDTTestConfig.class.toString(), "getRdtProxy", null, null, "proxy instance returned.");
      }
      rdtProxy = new RDTProxy();
    }
    return rdtProxy;
  }

  /**
   * @param rdtProxy
   *          the rdtProxy to set
   */
  public void setRdtProxy(RDTProxy rdtProxy) {
    this.rdtProxy = rdtProxy;
  }

  public int getPageLoadIdleTime() {
    return pageLoadIdleTime;
  }

  public void setPageLoadIdleTime(int pageLoadIdleTime) {
    this.pageLoadIdleTime = pageLoadIdleTime;
  }

  /**
   * Advances the device parameters and stores the evaluated value of each test parameter.
   * 
   * @param nsApi
   */
  public void doAdvance_EvalParameter(NSApi nsApi) {
    String evalOut;

    // The "device" parameter is advanced before any evaluation, so every value read below comes
    // after that advance.
    nsApi.ns_advance_param("device");

    for(String parameter : TEST_PARAMETERS) {
      // Each name is wrapped in braces before evaluation, so "platform" is evaluated as
      // "{platform}".
      evalOut = nsApi.ns_eval_string("{" + parameter + "}");
      
      // A null result is skipped, which leaves any earlier value for that key in the map. Other
      // results are trimmed, so " android " is stored as "android".
      if (evalOut != null) {
        parameters.put(parameter, evalOut.trim());
      }
    }
    
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTTestConfig.class.toString(), "doAdvance_EvalParameter", null, null,
              "Test Parameters for session after eval =  " + parameters);
    }

  }

  public boolean isCloud() {
    // A missing "env" gives false, and the match is case-sensitive, unlike the platform and
    // browser checks.
    return "cloud".equals(this.getParameters().get("env"));
  }

  public boolean isNative() {
    // Mode 1 means native and mode 0 means web, as isWeb shows; any other value satisfies none of
    // the mode checks.
    return this.getMode() == 1;
  }

  public boolean isNativeModeOnCloud() {
    return this.getMode() == 1 && isCloud();
  }

  public boolean isWebModeOnCloud() {
    return this.getMode() == 0 && isCloud();
  }

  public boolean isNativeModeOnLocal() {
    return this.getMode() == 1 && isLocal();
  }

  public boolean isWebModeOnLocal() {
    return this.getMode() == 0 && isLocal();
  }

  public boolean isPlatformAndroid() {
    // This throws NullPointerException when "platform" is absent, so the map must be filled first
    // by doAdvance_EvalParameter or setParameters.
    return this.parameters.get("platform").equalsIgnoreCase("android");
  }

  public boolean isPlatformiOS() {
    return this.parameters.get("platform").equalsIgnoreCase("iOS");
  }

  public boolean isChromeBrowser() {
    // Like the platform checks, this dereferences the "browser" value directly and needs that key
    // present.
    return this.parameters.get("browser").equalsIgnoreCase("chrome");
  }

  public boolean isSafariBrowser() {
    return this.parameters.get("browser").equalsIgnoreCase("safari");
  }

  public int getPollTime() {
    return pollTime;
  }

  public void setPollTime(int pollTime) {
    this.pollTime = pollTime;
  }

  public int getWaitTimeOut() {
    return this.waitTimeOut;
  }

  public void setWaitTimeOut(int waitTimeOut) {
    this.waitTimeOut = waitTimeOut;
  }

  public String getAppPackage() {
    return this.appPackage;
  }

  public void setAppPackage(String appPackage) {
    this.appPackage = appPackage;
  }

  public void setAppActivity(String appActivity) {
    this.appActivity = appActivity;
  }

  public String getAppActivity() {

    return this.appActivity;
  }

  public void setHeroEleWaitTimeout(int heroEleWaitTimeout) {
    this.heroEleWaitTimeout = heroEleWaitTimeout;

  }

  public int getHeroEleWaitTimeout() {

    return this.heroEleWaitTimeout;
  }

  public DesiredCapabilities getCaps() {
    return caps;
  }
  
  public ArrayList<File> getBrowserExtensionList() {
    return browserExtensionList;
  }

  public void setBrowserExtensionList(ArrayList<File> browserExtensionList) {
    this.browserExtensionList = browserExtensionList;
  }

  public HashMap<String, Object> getUserDefinedCapsList() {
    return userDefinedCapsList;
  }

  public void setUserDefinedCapsList(HashMap<String, Object> userDefinedCapsList) {
    this.userDefinedCapsList = userDefinedCapsList;
  }

  public String getDeviceInfo() {
    // deviceType 0 prints "Mobile" and any other value prints "Desktop". For example, type 0,
    // platform "android" and device "d1" give "Mobile:android:d1". A missing key prints as "null".
    return String.format("%s:%s:%s", this.deviceType == 0 ? "Mobile" : "Desktop",
            this.parameters.get("platform"), this.parameters.get("device"));
  }

  public boolean isWeb() {
    return this.getMode() == 0;
  }

  public boolean isLocal() {
    return "local".equals(this.getParameters().get("env"));
  }

  public boolean isProxyEnabled() {

    // This depends only on whether a proxy object exists, not on the proxy_port parameter.
    return (rdtProxy != null);
  }
  
  public boolean isProxyDisabled() {
    // The proxy counts as disabled when proxy_port is absent or equals "disabled" in any letter
    // case.
    return (this.getParameters().get("proxy_port") == null || this.getParameters().get("proxy_port").equalsIgnoreCase("disabled"));
  }

  public boolean isProxyPortProvidedInUserDeviceData() {

    // A port counts as provided when it is non-null, non-empty and not exactly "NA". The value
    // "disabled" also passes, so this check and isProxyDisabled can both be true at once.
    return((this.getParameters().get("proxy_port") != null && !this.getParameters().get("proxy_port").equals("") && !this.getParameters().get("proxy_port").equals("NA")));
            
  }

  public boolean isJsProfEnabled() {

    // Profiling is on only for the exact, case-sensitive value "on"; a missing key gives false.
    return (this.getParameters().get("profiling_enabled") != null
            && this.getParameters().get("profiling_enabled").equals("on"));
  }

  public boolean isDeviceMob() {
    // Only 0 is mobile and only 1 is desktop, so other values fail both checks even though
    // getDeviceInfo labels them Desktop.
    return this.deviceType == 0;
  }

  public boolean isDeviceDesktop() {

    return this.deviceType == 1;
  }

  public int getCaptureSnapDelay() {

    return captureSnapDelay;
  }

  public void setCaptureSnapDelay(int captureSnapDelay) {
    this.captureSnapDelay = captureSnapDelay;
  }

  public long getDriverInitializedTime() {

    return this.driverInitializedTime;
  }

  public void setDriverInitializedTime(long driverInitializedTime) {
    this.driverInitializedTime = driverInitializedTime;
  }

  public String getVendor() {
    // A vendor is looked up only for the cloud environment; local or missing "env" returns null.
    if (!isCloud()) {
      return null;
    }

    // This reads the shared configuration loaded once at class load, not any per-session state.
    RDTConf.CloudConfig cloudConfig = rdtConf.getConfig().getCloudConfig();
    if (cloudConfig != null) {
      String vendor = cloudConfig.getVendor();

      if (vendor != null) {
        // The known codes are matched in any case and returned in lower case, so "SL" gives "sl".
        // Any other non-null string is returned unchanged.
        if (vendor.equalsIgnoreCase("sl")) {
          return "sl";
        } else if (vendor.equalsIgnoreCase("bs")) {
          return "bs";
        } else if (vendor.equalsIgnoreCase("lt")) {
          return "lt";
        }
      }

      return vendor; // return default value
    } else {
      return null;
    }
  }

  /**
   * @return the rdtConf
   */
  public RDTConf getRdtConf() {
    return rdtConf;
  }

  @Override
  public String toString() {
    // The parameter map, timing values, extensions and user capabilities are left out of this
    // text.
    return "Test Configurations: [deviceType=" + deviceType + ", mode=" + mode + ", testApp=" + testApp + ", otherApps=" + otherApps + ", rdtProxy=" + rdtProxy + ", appPackage=" + appPackage
            + ", appActivity=" + appActivity + ", caps=" + caps + ", driverInitializedTime=" + driverInitializedTime + "]";
  }

}

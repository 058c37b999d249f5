/*
 * Runs one automation session against an Android or iOS device or a browser, either on a cloud
 * vendor or locally, and exposes script-level ns_* calls on top of it. init_rdt_session must come
 * first: it evaluates the config, sets up the proxy and vendor connection, creates the driver and
 * wires up the action service, assertion helper, screenshot thread and optional cloud API that
 * every later call uses. Page-level calls go through RDTActionImpl, which brackets each step
 * between startPageInternal and endPageInternal. exit_rdt_session quits the driver, pulls cloud
 * video and HAR data per page, sends stats, and in cross-platform build mode writes the collected
 * steps as a JSON report.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.driver.RDTDriverManger;
import com.dorrerio.rdt.dto.CrossPlatformTestData;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.service.RDTAction;
import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.service.impl.RDTNSApiImpl;
import com.dorrerio.rdt.util.AgenticServerHelper;
import com.dorrerio.rdt.util.RDTDebugTrace;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.android.Activity;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Config;
import pac1.Bean.Log;

import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

/**
 * Main class for RDT test execution.
 * Handles mobile/web automation on Android, iOS and browsers.
 * Also supports building cross-platform JSON test files when BUILD_CROSS_PLATFORM_TEST=1.
 */
public class RDTMain implements RDTConstant {

  /**
   * Static, so it is shared by every instance; it is read from NSApi at class load and gates every
   * debugLevel > 0 log in this class. main raises it to 4.
   */
  public static int debugLevel = NSApi.javaNvmDebugLevel;
  public static int traceLevel = 1;

  RDTTestConfig testConfig;
  /**
   * Static, with -1 meaning unset; initEnv fills it only once from ns_get_testid, so later
   * sessions in the same JVM keep the first test id.
   */
  public static int testRunNum = -1;
  private RDTSession session;
  private RDTAction actionApiService = null;
  RDTCloudApi rdtCloudApiInstance;
  /**
   * Set right after the driver is created and used at exit as the time base for cutting the
   * session video into pages and for the HAR download.
   */
  private long pageStartTime = 0;
  /**
   * Filled only at exit, with the partition current at that moment, and passed with pageStartTime
   * to the video download.
   */
  private String pageStartPartion = null;
  private RDTAssertion assertion;
  private RDTScreenshotThread screenshotTh;
  private NSApi nsApi = null;

  // Cross-platform test building support
  private boolean isBuildCrossPlatformTest = false;
  /**
   * Non-null only in build mode, and then it already carries the appended agentic API path.
   */
  private String agenticServerBaseUrl = null;
  /**
   * Created only when build mode has a server URL; exit writes it out only if it holds at least
   * one step.
   */
  private CrossPlatformTestData crossPlatformTestData = null;

  public RDTSession init_rdt_session(RDTTestConfig testConfig, NSApi nsApi) throws Exception {

    // The trace logger is a shared static, created once and named by the test id; later sessions
    // reuse it.
    if(RDTUtils.debugTraceLog == null)     RDTUtils.debugTraceLog = new RDTDebugTrace(nsApi.ns_get_testid() + "");
    this.testConfig = testConfig;
    this.nsApi = nsApi;
    // Parameters are evaluated before anything else reads them, since initEnv and the driver
    // manager both take their values from this config.
    this.testConfig.doAdvance_EvalParameter(nsApi);
     
    // Check for cross-platform test building mode
    String buildCrossPlatformTest = System.getenv("BUILD_CROSS_PLATFORM_TEST");
    // Only the exact value "1" enables the mode. An unset variable gives null, which equals on the
    // literal handles as false.
    if ("1".equals(buildCrossPlatformTest)) {
      isBuildCrossPlatformTest = true;
      agenticServerBaseUrl = AgenticServerHelper.getAgenticServerBaseUrl();
      if (agenticServerBaseUrl != null) {
        // Append agentic API path
        agenticServerBaseUrl = agenticServerBaseUrl + "/service/agenticAiServer/agentic/api/rdt";
        crossPlatformTestData = new CrossPlatformTestData();
        RDTUtils.debugTraceLog.debugLog(nsApi, "Cross-platform test mode enabled with agentic server: " + agenticServerBaseUrl);
      } else {
        RDTUtils.debugTraceLog.debugLog(nsApi, "Warning: BUILD_CROSS_PLATFORM_TEST=1 but could not get agentic server base URL");
        // The flag is cleared again when no URL is available, so later checks of the flag never
        // run with a null URL.
        isBuildCrossPlatformTest = false;
      }
    }
    
    // The proxy and vendor connection are set up before the driver is requested.
    initEnv(testConfig, nsApi);
    
    RemoteWebDriver driver = null;
    try {
      driver = RDTDriverManger.getDriver(testConfig, nsApi);
      // The cloud vendor's recording starts with the session.
      pageStartTime = System.currentTimeMillis();
    } catch (Exception e) {
      // Records error code 66 on nsApi and logs the error, then rethrows it unchanged to the
      // caller.
      nsApi.setLastSessionError(66);
      Log.stackTraceLog(RDTMain.class.getName(), "init_rdt_session", "", "", "Error in initializing driver - " + e.getMessage(), e);
      throw e;
    }
    RDTUtils.debugTraceLog.debugLog(nsApi, "Initialize RDT session on device: " + testConfig.getParameters().get("device") + ", platform: " + testConfig.getParameters().get("platform")
        + ", os_version: " + testConfig.getParameters().get("platform_version"));

    // Services are wired only after the driver succeeded; the session returned is the one
    // initServices creates.
    initServices(testConfig, nsApi, driver);
    return session;
  }

  private void initServices(RDTTestConfig testConfig, NSApi nsApi, RemoteWebDriver driver) {
    // The session must exist first because the action service and cloud API both take it. The
    // action service also gets a back-reference to this instance.
    session = new RDTSession(driver);
    actionApiService = RDTActionImpl.getRDTActionImplObject(testConfig, nsApi, session);
    ((RDTActionImpl)actionApiService).setRdtMainInstance(this);
    // The same condition guards the cloud calls in exit_rdt_session, so with an unchanged config
    // rdtCloudApiInstance is set exactly when exit uses it.
    if (this.testConfig.isNativeModeOnCloud() || (this.testConfig.isWebModeOnCloud() && this.testConfig.isProxyEnabled())) {
      rdtCloudApiInstance = new RDTCloudApi(this.testConfig, nsApi, session);
    }

    assertion = new RDTAssertion((RDTActionImpl)actionApiService, nsApi);
    assertion.setRdtMainInstance(this);
    // The thread is only created here; ns_launch_app starts it.
    screenshotTh = new RDTScreenshotThread(nsApi,driver,testConfig.getCaptureSnapDelay());
  }

  public RDTSession exit_rdt_session() throws Exception {
    RemoteWebDriver driver = session.get_nativeDriver();
    // The id is read before quit, because Selenium's RemoteWebDriver clears its session id when it
    // quits.
    String sessionId = driver.getSessionId().toString();
    // The screenshot loop is told to stop before the driver it captures from is shut down.
    screenshotTh.setRunning(false);
    session.get_nativeDriver().quit();
    RDTUtils.debugTraceLog.debugLog(nsApi, "Session completed");
    if (this.testConfig.isNativeModeOnCloud() || (this.testConfig.isWebModeOnCloud() && this.testConfig.isProxyEnabled())) {
      pageStartPartion = RDTUtils.getCurrentPartition();
      rdtCloudApiInstance.downloadVideoForSession(sessionId, testConfig, pageStartTime, pageStartPartion);
      // The page table map gives each page's timing, so the session recording and HAR can be split
      // per page relative to pageStartTime.
      rdtCloudApiInstance.splitClipIntoPageVideo(((RDTActionImpl) actionApiService).getPageTableMap(), pageStartTime, sessionId);
      rdtCloudApiInstance.downloadHarAndSave(((RDTActionImpl) actionApiService).getPageTableMap(), pageStartTime, sessionId);
    }
    ((RDTActionImpl) actionApiService).sendRBUStatsToCJVM();

    screenshotTh.removeScreenShots();

    // Write cross-platform test conversion report if in build mode
    if (isBuildCrossPlatformTest && crossPlatformTestData != null && !crossPlatformTestData.getSteps().isEmpty()) {
      try {
        String testId = String.valueOf(nsApi.ns_get_testid());
        // The report goes into the per-run log directory for this test id; Files.write creates the
        // file or truncates an existing one.
        String reportDir = RDTConstant.NS_WDIR + "/logs/TR" + testId + "/";
        String reportFilePath = reportDir + "/rdt_cp_test_conversion.json";
        
        String jsonReport = crossPlatformTestData.toJson();
        Files.write(Paths.get(reportFilePath), jsonReport.getBytes(StandardCharsets.UTF_8));
        
        RDTUtils.debugTraceLog.debugLog(nsApi, "Cross-platform test conversion report written to: " + reportFilePath);
      } catch (Exception e) {
        Log.stackTraceLog(RDTMain.class.getName(), "exit_rdt_session", "", "", "Error writing cross-platform test conversion report", e);
      }
    }

    return session;
  }

  /**
   * Attaches a new chromedriver to an already running Chrome through its debuggerAddress
   * host:port. It returns null instead of throwing when that fails.
   */
  public WebDriver ns_get_remote_debug_driver(String hostWithPort)
  {
    if(debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "ns_get_remote_debug_driver", null, null, "RDT ns_get_remote_debug_driver: " + hostWithPort);

    // The property is JVM-wide and points Selenium at the chromedriver binary under NS_WDIR/RDT;
    // it is set again on each call.
    System.setProperty("webdriver.chrome.driver", RDTConstant.NS_WDIR + "/RDT/chromedriver");

   ChromeOptions options = new ChromeOptions();
   options.setExperimentalOption("debuggerAddress", hostWithPort);

   int port;

    try {
      // A separate free port is taken for the chromedriver service itself; hostWithPort is
      // Chrome's own debugging port.
      port = RDTUtils.getFreePort();
      Log.debugLogAlways(RDTActionImpl.class.getName(), "ns_get_remote_debug_driver", null, null, "PortProber.findFreePort: " + port );
      ChromeDriverService service = new ChromeDriverService.Builder().usingPort(port).build();
      return  new ChromeDriver(service, options);
    } catch (Exception e) {
      Log.stackTraceLog(RDTMain.class.getName(), "ns_get_remote_debug_driver", "", "", "Error in get remote debug driver - " + e.getMessage(), e);
    }
    return null;
  }

  public void ns_quit_browser_driver(Object webDriverObj)
  {
    // A non-WebDriver argument throws ClassCastException here, before the null check. A null is
    // ignored, and errors from quit are only logged.
    WebDriver webDriver = (WebDriver)webDriverObj;

    if(debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "ns_quit_browser_driver", null, null, "RDT calling ns_quit_browser_driver: " );
    if(webDriver != null) {
      try {
        if(debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "ns_quit_browser_driver", null, null, "RDT ns_quit_browser_driver: " );
        webDriver.quit();
      } catch (Exception e) {
        Log.stackTraceLog(RDTMain.class.getName(), "ns_quit_browser_driver", "", "", "Error in quiting driver - " + e.getMessage(), e);
      }
    }
  }

  /**
   * Launches the app as a page and waits for it to load.
   * @param pageId
   * @param pageName
   * @param heroLocators Hero element locators and options, e.g.
   *               "XPATH=\"//android.widget.EditText[@text=\"FACEBOOK LOGIN\"]\"", also appPackage=... and appActivity=...
   * @return always 0
   */
  public int ns_launch_app(int pageId, String pageName, String... heroLocators) {
    String appPackage = null;
    String appActivity = null;
    long overallDur = 0, launchAppDur = 0, startPageDur = 0, endPageDur = 0, heroWaitDur = 0, waitAssertDur = 0;
    int status = 0;
    long tStart = System.currentTimeMillis();
    NSElement ele = new NSElement();
    try {
      // Option prefixes match case-insensitively, and split with limit 2 keeps any further '=' in
      // the value, e.g. "appActivity=.Main=x" gives ".Main=x". A later duplicate overwrites an
      // earlier one, and these entries stay in heroLocators for the hero wait.
      for (String str : heroLocators) {
        if (str.toLowerCase().startsWith("apppackage=")) {
          appPackage = str.split("=", 2)[1];
        } else if (str.toLowerCase().startsWith("appactivity=")) {
          appActivity = str.split("=", 2)[1];
        }
      }
    } catch(Exception e) {
      Log.stackTraceLog(RDTMain.class.getName(), "ns_launch_app", "", "", "Error in parsing appPackage/appActivity - " + e.getMessage(), e);
    }
    
    try
    {
      long t = System.currentTimeMillis();
      // The page is opened before the app launches, so launch and load time fall inside the page.
      actionApiService.startPageInternal(pageId, pageName);
      startPageDur = System.currentTimeMillis() - t;
      screenshotTh.start();
      // Every Android session takes the Android branch; the others go to the iOS branch and cast
      // the driver to IOSDriver.
      if(this.testConfig.isPlatformAndroid())
      { 
        try {
          long tLaunch = System.currentTimeMillis();
          // Three choices: with no appPackage argument the configured app is launched; with both
          // arguments that activity is started; with only appPackage, the config's package and
          // activity are used if both are set, and otherwise nothing is launched.
          if(appPackage == null) {
            ((AndroidDriver)session.get_nativeDriver()).launchApp();
          }else if(appPackage != null && appActivity != null) {
            // Both values go through ns_eval_string so script parameters inside them are resolved
            // before the Activity is built.
            appPackage = nsApi.ns_eval_string(appPackage);
            appActivity = nsApi.ns_eval_string(appActivity);
            Activity WPActivity = new Activity(appPackage, appActivity);
            try {
            ((AndroidDriver)session.get_nativeDriver()).startActivity(WPActivity);
            }catch(Exception e) {
              // A failed start marks the page as failed but still runs the load wait below.
              status = 1;
              Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
            }
          }else if(testConfig.getAppPackage() != null && testConfig.getAppActivity() != null) {
            appPackage = nsApi.ns_eval_string(testConfig.getAppPackage());
            appActivity = nsApi.ns_eval_string(testConfig.getAppActivity());
            Activity WPActivity = new Activity(appPackage, appActivity);
            try {
            ((AndroidDriver)session.get_nativeDriver()).startActivity(WPActivity);
            }catch(Exception e) {
              status = 1;
              Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
            }
          }
          launchAppDur = System.currentTimeMillis() - tLaunch;
          // App-load detection via HeroElement; fallback to idle sleep when none
          if(heroLocators != null && heroLocators.length > 0) {
            long tHeroWait = System.currentTimeMillis();
            boolean loaded = ns_waitfor_app_load(ele, heroLocators);
            heroWaitDur = System.currentTimeMillis() - tHeroWait;
            if(!loaded) {
              status = 1;
              Log.errorLog(RDTMain.class.getName(), "ns_launch_app", "", "", "App load detection via HeroElement failed.");
            }
          } else {
            Thread.sleep(testConfig.getPageLoadIdleTime());
          }
        } catch (InterruptedException e) {
          status = 1;
          Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "" ,"Error in sleep for Android - " + e.getMessage(), e);
        }
      }else {
        try {
          if(RDTMain.debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_launch_app", null, null, "method called with args for IOS: pageId = " + pageId + ", pagename = "
              + pageName + ", appPackage = " + appPackage + ", appActivity = " + appActivity);
          // On iOS appActivity is ignored; the app is activated by appPackage, taken from the
          // argument or else evaluated from the config.
          if(appPackage == null) {
            appPackage = nsApi.ns_eval_string(testConfig.getAppPackage());
          }
          long tLaunch = System.currentTimeMillis();
          ((IOSDriver)session.get_nativeDriver()).activateApp(appPackage);
          launchAppDur = System.currentTimeMillis() - tLaunch;
          if(heroLocators != null && heroLocators.length > 0) {
            long tHeroWait = System.currentTimeMillis();
            boolean loaded = ns_waitfor_app_load(ele, heroLocators);
            heroWaitDur = System.currentTimeMillis() - tHeroWait;
            if(!loaded) {
              status = 1;
              Log.errorLog(RDTMain.class.getName(), "ns_launch_app", "", "", "App load detection via HeroElement failed.");
            }
          } else {
            Thread.sleep(testConfig.getPageLoadIdleTime());
          }
        } catch (InterruptedException e) {
          status = 1;
          Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "" ,"Error in sleep for IOS - " + e.getMessage(), e);
        }
      }

    }catch(Exception e) {
      // Anything else, such as a driver that does not match the platform cast, only marks the page
      // as failed. The page is still ended below, and the method still returns 0.
      status = 1;
      Log.stackTraceLog(RDTMain.class.getName(), "launchApp", "", "", e.getMessage(), e);
    }

    long tEnd = System.currentTimeMillis();
    // endPageInternal always runs and gets the hero element data that ns_waitfor_app_load put into
    // ele, plus the final status.
    actionApiService.endPageInternal(ele, pageId, pageName, status);
    endPageDur = System.currentTimeMillis() - tEnd;
    overallDur = System.currentTimeMillis() - tStart;
    if(debugLevel > 0) {
      Log.debugLog(RDTMain.class.getName(), "ns_launch_app", "", "", "Timing page='" + pageName + "' overall=" + overallDur + "ms launchApp=" + launchAppDur +
          "ms startPage=" + startPageDur + "ms heroWait=" + heroWaitDur + "ms waitAssert=" + waitAssertDur + "ms endPage=" + endPageDur + "ms");
    }
    return 0;
  }

  /**
   * Wait for app load using HeroElement locators/assertions provided via args.
   * @param ele container for HeroElement
   * @param heroLocators HeroElement options, e.g., XPATH="...", WAITTIME=10, NAME=login
   * @return true if HeroElement found, otherwise false
   */
  public boolean ns_waitfor_app_load(NSElement ele, String... heroLocators) {
    // Parse options similar to ns_waitfor_element
    if(debugLevel > 0) {
      Log.debugLog(RDTMain.class.getName(), "ns_waitfor_app_load", null, null, "HeroElement locators: " + Arrays.toString(heroLocators));
    }

    // Cross-platform driver-based readiness using agentic endpoint (no page source)
    if (isBuildCrossPlatformTest && agenticServerBaseUrl != null) {
      long startTime = System.currentTimeMillis();
      RemoteWebDriver driver = session != null ? session.get_nativeDriver() : null;
      if(driver != null) {
        boolean pageReady = AgenticServerHelper.waitForPageReady(agenticServerBaseUrl, driver, 
            testConfig.getHeroEleWaitTimeout() * 1000); // Convert seconds to milliseconds
        long duration = System.currentTimeMillis() - startTime;
        if(debugLevel > 0) {
          Log.debugLog(RDTMain.class.getName(), "ns_waitfor_app_load", null, null, 
              "Page ready check completed: " + pageReady + ", duration=" + duration + "ms");
        }
        if(!pageReady) {
          Log.debugLog(RDTMain.class.getName(), "ns_waitfor_app_load", null, null, 
              "Page not ready within timeout, proceeding with hero element location");
        }
      }
    }

    // The action type must be set before parsing, as the shared parser reads it.
    ele.setActionType("waitForElement");

    // reuse existing helper to parse known options including HeroElement and WAITTIME
    ele = ((RDTActionImpl)actionApiService).parseOptsAndLocateElement(ele, true, true, heroLocators);
    Log.debugLog(RDTMain.class.getName(), "ns_waitfor_app_load", null, null, "HeroElement found " + (ele!=null) + ", HeroElement= " + (ele.getHeroElement()!=null) + "locators="+ele.getHeroElement());
    long start = System.currentTimeMillis();
    // A parsed hero element decides the result by being found. Without one, the same arguments are
    // treated as hero assertions.
    if (ele.getHeroElement() != null) {
      // waiting for hero element

      WebElement nsHeroEle = ((RDTActionImpl) actionApiService).locateHeroElement(ele.getHeroElement());
      // The located element, possibly null, is kept on the hero element, and the return value is
      // derived from it.
      ele.getHeroElement().setElement(nsHeroEle);
      long end = System.currentTimeMillis();
      if(RDTMain.debugLevel > 0) Log.debugLog(RDTActionImpl.class.getName(), "ns_waitfor_app_load", "", "", "waited for hero element till " + (end - start) + "ms" + ele.getHeroElement().toString());
      return ele.getHeroElement().getElement() != null;
    }
    else  { 
      // waiting for assertion
      RDTActionImpl actionImplObj = ((RDTActionImpl)actionApiService);
      // The driver is set before the assertions are parsed and waited on.
      actionImplObj.setDriver(session.get_nativeDriver());
      List<RDTAssertion> assertions =  actionImplObj.parseHeroElementsAsAssertions(heroLocators);

      // The wait runs only when parsing gave a list. A null or empty list yields false even though
      // nothing failed.
      if(assertions != null)   actionImplObj.waitForAssertionUsedAsHeroElement(assertions);
      // The app counts as loaded when every hero assertion passed.
      return assertions != null && !assertions.isEmpty() && assertions.stream().allMatch(a -> a.getAssertionStatus() == 0);
    }
  }

  /**
   * Opens a URL as one page. The last url= option wins, split with limit 2 keeps '=' in query
   * strings ("url=x?a=b" gives "x?a=b"), and with no url= option the empty string is loaded.
   */
  public int ns_open_url(int pageId, String pageName, String... options) {
    int status = 0;
    try {
      String url = "";
      for (String str : options) {
        if (str.toLowerCase().startsWith("url=")) {
          url = str.split("=", 2)[1];
        }
      }

      if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_open_url", null, null, "url:" + url);
      ((RDTActionImpl) actionApiService).setURL(url);

      // The URL is handed to the action service before the page starts; the window is maximized
      // before navigation.
      actionApiService.startPageInternal(pageId, pageName);
      ((RDTActionImpl) actionApiService).setDriver(session.get_nativeDriver());
      session.get_nativeDriver().manage().window().maximize();
      session.get_nativeDriver().get(url);
    }catch(Exception e) {
      status = 1;
      Log.stackTraceLog(RDTMain.class.getName(), "ns_open_url", "", "" ,e.getMessage(), e);
    }

    // The page always ends, with no element and status 1 on any failure; the return value stays 0.
    actionApiService.endPageInternal(null,pageId, pageName, status);
      return 0;
    }

  public int ns_click(int pageId, String pageName, String... options) {

    // Page bracketing and error handling happen inside doClick; this wrapper always returns 0.
    actionApiService.doClick(pageId, pageName, options);

    return 0;

  }

  public int ns_send_keys(int pageId, String pageName, String... options) {

    actionApiService.doSendKeys(pageId,pageName,options);

    return 0;

  }

  public boolean ns_waitfor_element(String... locators) {
    if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_waitfor_element", null, null, "locators:" + Arrays.toString(locators));
    NSElement ele = new NSElement();
    ele.setActionType("waitForElement");
    // Differs from ns_find_element only in action type and the second flag passed to the parser.
    // The result is true exactly when an element was located.
    ele = ((RDTActionImpl) actionApiService).parseOptsAndLocateElement(ele, true, true, locators);
    if (ele.getElement() != null) {
      return true;
    } else {
      return false;
    }

  }
  public NSElement ns_find_element(String... locators) {
    if(debugLevel > 0) Log.debugLog(RDTMain.class.getName(), "ns_find_element", null, null, "locators:" + Arrays.toString(locators));
    NSElement ele = new NSElement();
    ele.setActionType("findElement");
    ele = ((RDTActionImpl) actionApiService).parseOptsAndLocateElement(ele,false,true,locators);
    return  ele;
  }

  private void initEnv(RDTTestConfig testConfig, NSApi nsApi) throws Exception {
    if (this.testRunNum == -1) {
      this.testRunNum = nsApi.ns_get_testid();
    }

    // Native-on-cloud sets up the proxy and vendor connection unless the proxy is disabled. The
    // other modes do so only when the device data supplies a proxy port, and they contact the
    // vendor only for cloud runs.
    if (testConfig.isNativeModeOnCloud() && !testConfig.isProxyDisabled()) {
      RDTProxy.initializeProxy(testConfig);
      connectToCloudVendor(testConfig);
    } else if ((testConfig.isWebModeOnCloud() || testConfig.isWebModeOnLocal() || testConfig.isNativeModeOnLocal() ) && testConfig.isProxyPortProvidedInUserDeviceData()) {
      RDTProxy.initializeProxy(testConfig);
      if (testConfig.isCloud()) {
        connectToCloudVendor(testConfig);
      }
    }
    // The device name is reported on every path, even when no proxy was set up.
    nsApi.setRDTDeviceName(testConfig.getDeviceInfo());
  }


  private void connectToCloudVendor(RDTTestConfig testConfig) {
    String vendor = testConfig.getVendor();
    // Vendor codes are matched exactly and case-sensitively. A null or any other code connects to
    // nothing.
    if (vendor != null) {
      if (vendor.equals("bs")) {
        RDTUtils.connectToBS(testConfig);
      } else if (vendor.equals("sl")) {
        RDTUtils.connectToSL(testConfig);
      } else if (vendor.equals("lt")) {
        RDTUtils.connectToLT(testConfig);
      }
    }
  }

  /**
   * Performs the named assertion and returns its message
   * @param assertionName
   * @param args
   * @return
   */
  public String ns_assert(String assertionName, String... args) {
      // Only the assertion's message is returned, not its pass or fail status.
      return assertion.assertCondition(assertionName, args).getAssertMsg();
  }

  /**
   * Delegates to the matching RDTAction method
   */
  public int ns_swipe(int pageId, String pageName, String... options) {
    actionApiService.doSwipe(pageId,pageName,options);

    return 0;
  }

  public int ns_scroll(int pageId, String pageName, String... options) {
    actionApiService.doScroll(pageId,pageName,options);
    return 0;
  }

  /**
   * Check if cross-platform test building mode is enabled
   */
  public boolean isBuildCrossPlatformTest() {
    return isBuildCrossPlatformTest;
  }

  /**
   * Get the agentic server base URL
   */
  public String getAgenticServerBaseUrl() {
    return agenticServerBaseUrl;
  }

  /**
   * Get the cross-platform test data
   */
  public CrossPlatformTestData getCrossPlatformTestData() {
    return crossPlatformTestData;
  }

  /**
   * Get the remote WebDriver instance, or null if there is no session
   */
  public RemoteWebDriver getDriver() {
    // This null check is what ns_get_driver lacks, so before init_rdt_session only this getter is
    // usable.
    return session != null ? session.get_nativeDriver(): null;
  }

  public int ns_switch_to_portrait(int pageId, String pageName, String... options) {
    actionApiService.doSwitchToPortrait(pageId,pageName,options);
    return 0;
  }
  public int ns_switch_to_landscape(int pageId, String pageName, String... options) {
    actionApiService.doSwitchToLandscape(pageId,pageName,options);
    return 0;
  }
  public int ns_hide_keyboard(int pageId, String pageName, String... options) {
    actionApiService.doHideKeyboard(pageId,pageName,options);
    return 0;
  }

  public int ns_navigate_back(int pageId, String pageName, String... options) {
    actionApiService.doNavigateBack(pageId,pageName,options);
    return 0;
  }
  public RemoteWebDriver ns_get_driver() {
    return session.get_nativeDriver();
  }

  /**
   * Returns page info for endPage call
   */
  public Object[] getPageInfoForEndPage(int pageId) {
    // Returns null for a page id that has no table entry; otherwise an array in the fixed order
    // shown, e.g. index 1 is the load time.
    RDTPageTable pageData = ((RDTActionImpl)actionApiService).getPageTable(pageId);
    if (pageData != null) {
      // Returns [pageStatus, pageLoadTime, partitionKey, assertionApplied, stopSessionOnFailure]
      return new Object[]{ pageData.getPageStatus(),  pageData.getPageLoadTime(), pageData.getPagePartition(), pageData.isAssertionApplied(), pageData.isStopSessionOnAssertionFail() };
    }
    return null;
  }

  private void initLocalSetupSettings(RDTTestConfig testConfig) {
    // Used only by main, to fill the parameters a local debug run needs before init_rdt_session
    // reads them.
    testConfig.getParameters().put("device", "Samsung Galaxy S21");
    testConfig.getParameters().put("env", "cloud");
    testConfig.getParameters().put("platform", "android");
    testConfig.getParameters().put("profiling_enabled", "off");
    testConfig.getParameters().put("proxy_port", "1234");

  }


  public static void main(String[] args) {
    // Level 4 turns on every debugLevel > 0 log in this class.
    debugLevel = 4;
    Config.configProp = new Properties();
    Config.logFilePrefix = "CavScriptJavaEngine";
    Config.addConfigParam("logFilePath", "/logs/TR1234/ns_logs/");
    System.out.println("Hello Developer! starting RDT Test for debugging....");
    RDTMain main = new RDTMain();
    RDTTestConfig testConfig = RDTTestConfig.builder()
        .mode(1)
        .deviceType(0)
        .testApp("bs://APP_ID_PLACEHOLDER")
        .build();
    try {
      main.initLocalSetupSettings(testConfig);
      NSApi nsApi = new NSApi();
      nsApi.messageFactory = new MessageFactory();
      // The raw NSApi is wrapped in RDTNSApiImpl before the session uses it.
      main.init_rdt_session(testConfig, new RDTNSApiImpl(nsApi));
      // With no hero arguments this takes the idle-sleep path, and with platform android and no
      // appPackage it calls launchApp.
      main.ns_launch_app(0, "LaunchApp");
      main.ns_click(0, "Click_1", "XPATH=(//android.widget.ImageView[@resource-id=\"com.adesso.movee:id/navigation_bar_item_icon_view\"])[4]");
      main.ns_click(1, "Click_2", "CLASS=android.widget.Button");
      // Quitting here also stops the screenshot thread and runs the cloud download steps that the
      // mode calls for.
      main.exit_rdt_session();
    } catch(Exception e) {
      e.printStackTrace();
    }

    System.out.println("Test Ended..........");
    // the proxy kept per port outlives the session; this debug run ends with its test
    System.exit(0);
  }

}

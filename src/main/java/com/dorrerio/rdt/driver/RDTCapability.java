/*
 * Builds the Selenium DesiredCapabilities for one test from an RDTTestConfig, choosing a branch by
 * where the session runs (cloud or local) and what it drives (native app or web browser).
 * getCapabilties is the only entry point. It first adds platform keys, then dispatches to a
 * vendor-specific or local builder. That builder either writes flat keys into caps or fills a
 * nested options map stored under "bstack:options", "sauce:options" or "lt:options". Tunnel and
 * proxy helpers run after a map is filled and, where they add to it, before it is stored in caps.
 * Build labels come from RDTMain.testRunNum, and project labels come from getProjectName, which
 * runs a shell command on each call.
 */
package com.dorrerio.rdt.driver;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTUtils;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;

import pac1.Bean.CmdExec;
import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTCapability {
    /**
     * Mutates and returns the object obtained from testConfig.getCaps() rather than a new one.
     * isCloud is tested before isLocal and isNative before isWeb, so a config that is neither
     * cloud nor local comes back with only what getCaps() already held. Vendor errors from the
     * cloud builders propagate to the caller as IllegalArgumentException.
     */
    public static DesiredCapabilities getCapabilties(RDTTestConfig testConfig, NSApi nsApi) {
        DesiredCapabilities caps = testConfig.getCaps();
        if (testConfig.isCloud()) {
            addCloudCapabilties(caps, testConfig);
            if (testConfig.isNative()) {
                addNativeCapsForCloud(caps, testConfig, nsApi);
            } else if (testConfig.isWeb()) {
                addWebCapsForCloud(caps, testConfig, nsApi);
            }
        } else if (testConfig.isLocal()) {
            addLocalCapabilites(caps, testConfig);
            if (testConfig.isNative()) {
                addNativeCapsForLocal(caps, testConfig);
            } else if (testConfig.isWeb()) {
                addWebCapsForLocal(caps, testConfig, nsApi);
            }
        }

        // The full capability set is logged only when RDTMain.debugLevel is above zero.
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "getCapabilties", null, null, "Caps=" + caps.toString());
        return caps;
    }

    private static void addCloudCapabilties(DesiredCapabilities caps, RDTTestConfig testConfig) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addCloudCapabilties", null, null, "method called.");
        // Cloud sessions get the bare "platform" parameter; the version goes into separate vendor
        // keys, unlike the local branch, which joins both into one string.
        caps.setCapability("platformName", testConfig.getParameters().get("platform"));
        // Every cloud session that is not native accepts insecure certificates; native app
        // sessions leave this key unset.
        if (!testConfig.isNative()) {
            caps.setCapability("acceptInsecureCerts", true);
        }
    }

    /**
     * Local sessions get platform and version joined by a space, for example platform "iOS" with
     * platform_version "16" gives platformName "iOS 16".
     */
    private static void addLocalCapabilites(DesiredCapabilities caps, RDTTestConfig testConfig) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addLocalCapabilites", null, null, "method called.");

        //This setCapability is for both web and native
        caps.setCapability("platformName", testConfig.getParameters().get("platform")+ " " + testConfig.getParameters().get("platform_version"));

        // A failure while obtaining the Selenium proxy is logged with its stack trace and
        // swallowed, so the session is built without a "proxy" capability rather than failing.
        if (testConfig.isProxyEnabled()) {
            try {
                Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
                caps.setCapability("proxy", selProxy);
            } catch (Exception e) {
                Log.stackTraceLog(RDTCapability.class.getName(), "addLocalCapabilites", null, null, e.getMessage(), e);
            }
        }
    }

    /**
     * Dispatches on the exact, case-sensitive vendor code "bs", "sl" or "lt". A null vendor or any
     * other code throws IllegalArgumentException, which getCapabilties does not catch.
     */
    private static void addNativeCapsForCloud(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
        String vendor = testConfig.getVendor();
        
        if (vendor == null) {
            throw new IllegalArgumentException("Vendor cannot be null when isCloud is true");
        }
        
        if (vendor.equals("bs")) {
            configureBrowserStackNativeCaps(caps, testConfig, nsApi);
        } else if (vendor.equals("sl")) {
            configureSauceLabsNativeCaps(caps, testConfig, nsApi);
        } else if (vendor.equals("lt")) {
            configureLambdaTestNativeCaps(caps, testConfig, nsApi);
        } else {
            throw new IllegalArgumentException("Unsupported cloud vendor for native testing: " + vendor);
        }
    }
    
    /**
     * Configures native capabilities for BrowserStack
     * 
     * @param caps Desired capabilities to configure
     * @param testConfig Test configuration
     * @param nsApi NS API for parameterization
     */
    private static void configureBrowserStackNativeCaps(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "configureBrowserStackNativeCaps", null, null, "method called.");
        
        // Configure debugging and logging
        caps.setCapability("browserstack.debug", true);
        caps.setCapability("browserstack.networkLogs", true);
        caps.setCapability("enablePerformanceLogging", true);
        caps.setCapability("browserstack.appiumLogs", true);
        caps.setCapability("autoAcceptAlerts", true);
        
        // Project and build info
        caps.setCapability("build", "TR" + RDTMain.testRunNum);
        // The project label is the host's first IP address plus a directory name, or "Local" if
        // that lookup fails; see getProjectName.
        caps.setCapability("project", getProjectName());
        
        // Add Network Profile
        caps.setCapability("browserstack.networkProfile", 
            testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
        
        // Platform info
        caps.setCapability("os_version", testConfig.getParameters().get("platform_version"));
        
        // App configuration
        String appURL = testConfig.getTestApp();
        // A non-empty parameter name from getParameterNameFromStr marks the app URL as a template,
        // which nsApi.ns_eval_string resolves to the concrete URL for this run.
        if (!RDTUtils.getParameterNameFromStr(appURL).isEmpty()) {
            if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "configureBrowserStackNativeCaps", null, null, "appURL is parameterized " + appURL);
            appURL = nsApi.ns_eval_string(appURL);
            // Writing the resolved URL back into testConfig makes the "app" capability below, and
            // any later reader of getTestApp, see the resolved value rather than the template.
            testConfig.setTestApp(appURL);
            // Unlike the debug line above, this one is logged regardless of debugLevel.
            Log.debugLogAlways(RDTCapability.class.getName(), "configureBrowserStackNativeCaps", null, null, "appURL after ns_eval_string" + appURL);
        }
        caps.setCapability("app", testConfig.getTestApp());
        
        // Mobile device specific capabilities
        if (testConfig.isDeviceMob()) {
            // Mobile-device sessions also name the device and disable automatic app launch;
            // appProfiling is passed as the string "true", not a boolean.
            caps.setCapability("browserstack.appProfiling", "true");
            caps.setCapability("deviceName", testConfig.getParameters().get("device"));
            caps.setCapability("autoGrantPermissions", true);
            caps.setCapability("autoLaunch", false);
        }
        
        // Handle other apps if specified
        if (testConfig.getOtherApps() != null && testConfig.getOtherApps().size() > 0) {
            // The extra app list is copied into a String[] sized to the list because the
            // capability is sent as an array; a null or empty list sets nothing.
            String[] appArray = testConfig.getOtherApps().toArray(new String[testConfig.getOtherApps().size()]);
            caps.setCapability("otherApps", appArray);
        }
        
        // Configure local tunnel if needed
        if (testConfig.isProxyEnabled() || testConfig.getRdtConf().getConfig().getCloud().getTunnel()) {
            // Entered when a proxy is enabled or the cloud config asks for a tunnel. The null map
            // selects the flat "browserstack.*" tunnel keys, since this builder sets its
            // capabilities directly on caps rather than in a nested map.
            addBSLocalCapabilities(caps, testConfig, null);
        }
    }

    /**
     * Unlike the other native builders, most settings go into one ltOptions map stored under
     * "lt:options", while "app", "debug", "enablePerformanceLogging" and "autoLaunch" stay
     * top-level keys.
     */
    private static void configureLambdaTestNativeCaps(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "configureLambdaTestNativeCaps", null, null, "method called.");
        
        HashMap<String, Object> ltOptions = new HashMap<>();
        
        // Configure debugging and logging
        caps.setCapability("debug", true);
        caps.setCapability("enablePerformanceLogging", true);
        
        // App configuration
        String appURL = testConfig.getTestApp();
        // Same template resolution as the bs builder; it must run before the "app" capability
        // below reads getTestApp.
        if (!RDTUtils.getParameterNameFromStr(appURL).isEmpty()) {
            if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "configureLambdaTestNativeCaps", null, null, "appURL is parameterized " + appURL);
            appURL = nsApi.ns_eval_string(appURL);
            testConfig.setTestApp(appURL);
            Log.debugLogAlways(RDTCapability.class.getName(), "configureLambdaTestNativeCaps", null, null, "appURL after ns_eval_string " + appURL);
        }
        
        // Project and build info
        ltOptions.put("build", "TR" + RDTMain.testRunNum);
        ltOptions.put("project", getProjectName());
        
        // Logging preferences
        ltOptions.put("devicelog", true);
        ltOptions.put("appiumLogs", true);
        ltOptions.put("video", true);
        ltOptions.put("visual", true);
        // The network-capture flag comes straight from the cloud config here, without the
        // default-to-true fallback used in the sl builder.
        ltOptions.put("network", testConfig.getRdtConf().getConfig().getCloud().getNetworkCapture());
        ltOptions.put("console", true);
        ltOptions.put("performance", true);
        
        // Device configuration
        ltOptions.put("deviceName", testConfig.getParameters().get("device"));
        // Values go in as Objects from the parameters map with no String cast, so whatever type
        // the map holds is passed through.
        ltOptions.put("osVersion", testConfig.getParameters().get("platform_version"));
        ltOptions.put("isRealMobile", true);
        ltOptions.put("appProfiling", true);
        
        // Network Profile
        ltOptions.put("networkProfile", testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
        
        caps.setCapability("app", testConfig.getTestApp());
        
        // Mobile device specific capabilities
        if (testConfig.isDeviceMob()) {
            ltOptions.put("autoAcceptAlerts", true);
            ltOptions.put("autoGrantPermissions", true);
            // autoLaunch goes on caps, not into ltOptions, while the alert and permission flags go
            // into the map.
            caps.setCapability("autoLaunch", false);
        }
        
        // The map is stored before the tunnel helper runs; that order works because the helper is
        // given null and writes top-level "lambdatest.*" keys instead of entries in ltOptions.
        caps.setCapability("lt:options", ltOptions);
        
        // Configure local tunnel if needed
        if (testConfig.isProxyEnabled() || testConfig.getRdtConf().getConfig().getCloud().getTunnel()) {
            addLTLocalCapabilities(caps, testConfig, null);
        }
    }

    /**
     * Uses prefixed keys. Appium settings go into an "appium:options" map and several
     * "appium:"-prefixed top-level keys. Vendor settings go into "sauce:options", which is stored
     * last so the tunnel helper can still add entries to it.
     */
    private static void configureSauceLabsNativeCaps(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "method called.");
        
        // The platform parameter must be present: it is compared with equalsIgnoreCase below, so a
        // null value would throw NullPointerException out of getCapabilties.
        String platform = testConfig.getParameters().get("platform");
        // Overwrites the same value already set by addCloudCapabilties.
        caps.setCapability("platformName", platform);

        // Configure Appium capabilities
        String platformVersion = testConfig.getParameters().get("platform_version");
        HashMap<String, Object> appiumOptions = new HashMap<>();
        appiumOptions.put("platformVersion", platformVersion);
        // Case-insensitive match: "iOS" or "ios" selects XCUITest; every other platform gets
        // UiAutomator2.
        appiumOptions.put("automationName", platform.equalsIgnoreCase("iOS") ? "XCUITest" : "UiAutomator2");
        appiumOptions.put("debug", true);
        appiumOptions.put("networkLogs", true);
        appiumOptions.put("appiumLogs", true);
        appiumOptions.put("recordVideo", true);
        appiumOptions.put("recordScreenshots", true);
        appiumOptions.put("enablePerformanceLogging", true);
        appiumOptions.put("appProfiling", "true");
        caps.setCapability("appium:options", appiumOptions);

        // Sauce options configuration
        HashMap<String, Object> sauceOptions = new HashMap<>();
        sauceOptions.put("appiumVersion", "latest");
        sauceOptions.put("resigningEnabled", true);
        
        // Any exception while reading the network-capture flag from the cloud config falls back to
        // true and logs an error rather than aborting the build.
        try {
            boolean networkCapture = testConfig.getRdtConf().getConfig().getCloud().getNetworkCapture();
            sauceOptions.put("networkCapture", networkCapture);
        } catch (Exception e) {
            sauceOptions.put("networkCapture", true);
            Log.errorLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "RDTConfig.dat File doesnt have networkCapture Hence Setting default value to true");
        }

        // Additional Sauce Labs options
        sauceOptions.put("crashReporting", true);
        sauceOptions.put("vitals", true);
        // Run 1234, for example, is named "RDT_TR1234" and built as "TR1234"; the cache id reuses
        // the project name.
        sauceOptions.put("name", "RDT_TR" + RDTMain.testRunNum);
        sauceOptions.put("build", "TR" + RDTMain.testRunNum);
        sauceOptions.put("cacheId", getProjectName());
        // Network Profile  
        try {
            // Looks up the cloud config's network-type map using the "network" parameter as key. A
            // missing entry is skipped and lookup failures are only logged, so the session
            // proceeds without a profile.
            String networkProfile = testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network"));
            if (networkProfile != null ) {
                sauceOptions.put("networkProfile", networkProfile);
            }
        } catch (Exception e) {
            Log.errorLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "Error setting network profile: " + e.getMessage());
        }
        // App configuration
        String appURL = testConfig.getTestApp();
        // Same template resolution as the other native builders, done before the app capability is
        // read.
        if(!RDTUtils.getParameterNameFromStr(appURL).isEmpty()) {
            if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "appURL is parameterized " + appURL);
            appURL = nsApi.ns_eval_string(appURL);
            testConfig.setTestApp(appURL);
            Log.debugLogAlways(RDTCapability.class.getName(), "configureSauceLabsNativeCaps", null, null, "appURL after ns_eval_string " + appURL);
        }
        // Stored under "appium:app" rather than "app", matching the prefixed keys of this branch.
        caps.setCapability("appium:app", testConfig.getTestApp());

        // Mobile device specific capabilities
        if (testConfig.isDeviceMob()) {
            caps.setCapability("appium:deviceName", testConfig.getParameters().get("device"));
            caps.setCapability("autoLaunch", false);
            // useNewWDA is set only for iOS sessions that are also mobile-device sessions.
            if(platform.equalsIgnoreCase("iOS")) {
                caps.setCapability("appium:useNewWDA", true);
            }
        }

        // These two flags are set for every sl native session, mobile device or not.
        caps.setCapability("appium:autoAcceptAlerts", true);
        caps.setCapability("appium:autoGrantPermissions", true);

        // Logging preferences
        LoggingPreferences logPrefs = new LoggingPreferences();
        logPrefs.enable("performance", Level.ALL);
        caps.setCapability("goog:loggingPrefs", logPrefs);

        // Handle other apps
        if (testConfig.getOtherApps() != null && testConfig.getOtherApps().size() > 0) {
            String[] appArray = testConfig.getOtherApps().toArray(new String[testConfig.getOtherApps().size()]);
            caps.setCapability("appium:otherApps", appArray);
        }
        // Configure local tunnel if needed
        if (testConfig.isProxyEnabled()) {
            // Only an enabled proxy triggers the tunnel here; unlike bs and lt, the cloud config's
            // tunnel flag is not consulted. The helper adds entries to sauceOptions, so it must
            // run before the map is stored below.
            addSLLocalCapabilities(caps, testConfig, sauceOptions);
        }
        // Set Sauce Labs options
        caps.setCapability("sauce:options", sauceOptions);
    }

    /**
     * Web cloud sessions support only "bs" and "sl"; "lt" reaches the final else and throws. A
     * null vendor throws before any capability is written, whereas an unsupported non-null vendor
     * throws after browser and logging keys are already on caps.
     */
    private static void addWebCapsForCloud(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addWebCapsForCloud", null, null, "method called.");

        String vendor = testConfig.getVendor();
        if (vendor == null) {
            throw new IllegalArgumentException("Vendor cannot be null when isCloud is true");
        }

        // Set basic browser capabilities
        setBrowserCapabilities(caps, testConfig);
        
        // Set common logging preferences
        setLoggingPreferences(caps);
        
        // Vendor-specific configuration
        if (vendor.equals("bs")) {
            // Both vendors start from the same generic options map built by createCloudOptions.
            HashMap<String, Object> bstackOptions = createCloudOptions(testConfig);
            
            // A proxy or a configured tunnel triggers the helper. Passing the map puts
            // "localIdentifier" and "local" inside bstack:options instead of flat keys, so the map
            // is stored only afterwards.
            if (testConfig.isProxyEnabled() || testConfig.getRdtConf().getConfig().getCloud().getTunnel()) {
                addBSLocalCapabilities(caps, testConfig, bstackOptions);
            }
            
            caps.setCapability("bstack:options", bstackOptions);
            
        } else if (vendor.equals("sl")) {
            HashMap<String, Object> slOptions = createCloudOptions(testConfig);
            
            // sl web sessions enter the tunnel only for an enabled proxy, with "tunnelName" taken
            // from the test parameters.
            if (testConfig.isProxyEnabled()) {
                addSLLocalCapabilities(caps, testConfig, slOptions);
            }
            
            caps.setCapability("sauce:options", slOptions);
            
        } else{
            throw new IllegalArgumentException("Unsupported cloud vendor for web testing: " + vendor);
        }
    }

    /**
     * Creates platform/vendor specific options map
     */
    private static HashMap<String, Object> createCloudOptions(RDTTestConfig testConfig) {
        // Holds generic keys shared by the bs and sl web branches: debug and log flags, a build
        // name of "TR" plus the run number, the project name and the OS version. deviceName is
        // added only for mobile-device tests.
        HashMap<String, Object> options = new HashMap<>();

        options.put("debug", true);
        options.put("networkLogs", true);
        options.put("appiumLogs", true);
        options.put("buildName", "TR" + RDTMain.testRunNum);
        options.put("projectName", getProjectName());
        options.put("osVersion", testConfig.getParameters().get("platform_version"));
        // The profile is looked up in the cloud config's network-type map by the "network"
        // parameter; a key with no entry stores null here.
        options.put("networkProfile", testConfig.getRdtConf().getConfig().getCloud().getNetworkType().get(testConfig.getParameters().get("network")));
        
        if (testConfig.isDeviceMob()) {
            options.put("deviceName", testConfig.getParameters().get("device"));
        }

        return options;
    }
    
    /**
     * Sets common browser capabilities
     */
    private static void setBrowserCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig) {
        caps.setBrowserName(testConfig.getParameters().get("browser"));
        
        String browserVersion = testConfig.getParameters().get("browser_version");
        // A null, empty or "NA" browser_version falls back to "latest"; "NA" is matched
        // case-sensitively, so "na" would be sent as the version.
        if (browserVersion != null && !browserVersion.isEmpty() && !browserVersion.equals("NA")) {
            caps.setVersion(browserVersion);
        } else {
            caps.setVersion("latest");
        }
    }
    
    /**
     * Sets common logging preferences
     */
    private static void setLoggingPreferences(DesiredCapabilities caps) {
        // Requests performance log entries at Level.ALL through the "goog:loggingPrefs" key, the
        // same preference the local web and sl native builders set inline.
        LoggingPreferences logPrefs = new LoggingPreferences();
        logPrefs.enable("performance", Level.ALL);
        caps.setCapability("goog:loggingPrefs", logPrefs);
    }

    /**
     * Local native sessions add the app path as-is; unlike the cloud builders, a parameterized app
     * URL is not resolved through nsApi here.
     */
    private static void addNativeCapsForLocal(DesiredCapabilities caps, RDTTestConfig testConfig) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addNativeCapsForLocal", null, null, "method called.");
        caps.setCapability("app", testConfig.getTestApp());
    }

    private static void addWebCapsForLocal(DesiredCapabilities caps, RDTTestConfig testConfig, NSApi nsApi) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addWebCapsForLocal", null, null, "method called.");

        LoggingPreferences logPrefs = new LoggingPreferences();
        logPrefs.enable("performance", Level.ALL);
        caps.setCapability("goog:loggingPrefs", logPrefs);
        caps.setBrowserName(testConfig.getParameters().get("browser"));
        // The local build label uses nsApi.ns_get_testid() instead of RDTMain.testRunNum, and this
        // branch sets no browser version.
        caps.setCapability("se:build", "TR" + nsApi.ns_get_testid());
        caps.setCapability("se:project", getProjectName());
    }

    /**
     * Always writes tunnel entries into the given map, so it needs a non-null map; both callers
     * pass the sauce options map. A null map would throw, and the catch below would log it and
     * skip the proxy.
     */
    private static void addSLLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig, HashMap<String, Object> slOptions) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addSLLocalCapabilities", null, null, "method called.");
        try {
            slOptions.put("tunnelName", testConfig.getParameters().get("tunnelName"));
            slOptions.put("tunnel", true);
            // A failure in getRdtProxy or getSeleniumProxy is logged with its stack trace; the
            // tunnel entries added just before stay in the map.
            Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
            caps.setCapability("proxy", selProxy);

        } catch (Exception e) {
            Log.stackTraceLog(RDTCapability.class.getName(), "addSLLocalCapabilities", null, null, "Exception in setting tunnel capabilities", e);
        }
    }

    /**
     * The map argument chooses the key style. A non-null map gets "localIdentifier" and "local" in
     * the nested bstack map; null means "browserstack.localIdentifier" and "browserstack.local" on
     * caps. Tunnel keys appear only when the cloud config's tunnel flag is set, while the proxy is
     * attached whenever this helper runs.
     */
    private static void addBSLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig, HashMap<String, Object> bStackMap) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addBSLocalCapabilities", null, null, "method called.");
        try {
            if (bStackMap != null) {
                if (testConfig.getRdtConf().getConfig().getCloud().getTunnel()) {
                    // The identifier joins a fixed prefix and the proxy_port parameter, for
                    // example port "8080" gives "NS_TEST_8080"; "local" is the string "true", not
                    // a boolean.
                    bStackMap.put("localIdentifier", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
                    bStackMap.put("local", "true");
                }
            } else {
                // Configure BrowserStack local tunnel capabilities
                if (testConfig.getRdtConf().getConfig().getCloud().getTunnel()) {
                    caps.setCapability("browserstack.localIdentifier", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
                    caps.setCapability("browserstack.local", "true");
                }
            }

            // Runs whenever the helper is called, so a caller entering only because the tunnel
            // flag is set still tries to attach the proxy; a failure there is logged and
            // swallowed.
            Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
            caps.setCapability("proxy", selProxy);
        } catch (Exception e) {
            Log.stackTraceLog(RDTCapability.class.getName(), "addCloudNativeCaps", null, null, "Exception in cast Proxy from testconfig", e);
        }
    }

    /**
     * Same key-style choice as the bs helper, but with no tunnel-flag check: the tunnel name and
     * flag are always written. The only caller passes null, so in practice the flat
     * "lambdatest.tunnelName" and "lambdatest.tunnel" keys are used.
     */
    private static void addLTLocalCapabilities(DesiredCapabilities caps, RDTTestConfig testConfig, HashMap<String, Object> ltMap) {
        if (RDTMain.debugLevel > 0) Log.debugLog(RDTCapability.class.getName(), "addLTLocalCapabilities", null, null, "method called.");
        try {
            if (ltMap != null) {
                ltMap.put("tunnelName", "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
                ltMap.put("tunnel", true);
            } else {
                caps.setCapability("lambdatest.tunnelName",
                        "NS_TEST_" + testConfig.getParameters().get("proxy_port"));
                caps.setCapability("lambdatest.tunnel", true);
            }
            
            Proxy selProxy = testConfig.getRdtProxy().getSeleniumProxy();
            caps.setCapability("proxy", selProxy);
        } catch (Exception e) {
            Log.stackTraceLog(RDTCapability.class.getName(), "addLTLocalCapabilities", null, null, "Exception in cast Proxy from testconfig", e);
        }
    }

    /**
     * This method is for making the project name of the Test run
     */
    public static String getProjectName() {
        // Produces "<first host address>:<directory>". The shell command runs again on every call,
        // and several builders call this once per session.
        String projectName;
        try {
            CmdExec cmdExecObj = new CmdExec();
            Vector<String> outputLines = new Vector<>();
            // Runs hostname -I piped through awk to keep only the first address, and collects the
            // output lines into outputLines.
            cmdExecObj.getResultByCommand(outputLines, "hostname", "-I | awk '{print $1}'", 1, "USER_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
            projectName = outputLines.get(0);
            String controllerName = RDTConstant.NS_WDIR;
            // Takes the fourth element of NS_WDIR split on "/", so "/a/b/c" splits into "", "a",
            // "b", "c" and yields "c"; with first address A the result is "A:c".
            projectName += ":" + controllerName.split("/")[3];
        } catch (Exception e) {
            // Any exception replaces the whole label with "Local", dropping an address already
            // read. This covers an unset NS_WDIR, a path with fewer than three separators, or an
            // empty result vector.
            projectName = "Local";
        }
        return projectName;
    }
}

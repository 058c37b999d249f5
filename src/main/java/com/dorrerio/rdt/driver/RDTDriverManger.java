/*
 * Builds the remote session for a test. setupProxy applies the configured HTTP and HTTPS proxy to
 * the whole JVM once. getDriver then takes capabilities from RDTCapability, lays the user-defined
 * capabilities over them, and resolves the hub URL from the cloud or the local configuration. It
 * picks the Appium Android or iOS driver for native apps and a plain RemoteWebDriver otherwise.
 * The proxy flag is the only shared state; getDriver calls setupProxy first so the proxy
 * properties are set before any driver connects. Every failure in the driver path reaches the
 * caller as a NullPointerException.
 */
package com.dorrerio.rdt.driver;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.util.RDTUtils;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.URL;
import java.util.HashMap;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * This class initialize the browser or App driver
 * based on the user selection.
 *
 */
public class RDTDriverManger {


  /**
   * Set after the first setupProxy attempt, whether it succeeded or not; volatile so the
   * unsynchronized outer check sees a write made by another thread.
   */
  public static volatile boolean proxyInitialized = false;

  /**
   * Double-checked locking: the outer check skips the lock once the flag is set, and the inner
   * check stops two threads that both passed the outer check from loading the configuration twice.
   */
  private static void setupProxy() {
    if (!proxyInitialized) {
      synchronized (RDTDriverManger.class) {
        if (!proxyInitialized) {
          try {
            RDTConf.ProxyConfig proxy = RDTFileConfig.loadConfigFile(false).getProxy();

            if (proxy != null && proxy.isEnabled()) {

              String proxyStr = proxy.getHost() + ":" + proxy.getPort();

              // These are JVM-wide system properties, so every later HTTP connection in the
              // process goes through the proxy, not just the driver's; nothing here clears them.
              System.setProperty("http.proxyHost", proxy.getHost());
              System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
              System.setProperty("https.proxyHost", proxy.getHost());
              System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));

              if (RDTMain.debugLevel > 0)
                Log.debugLog(RDTDriverManger.class.getName(), "setupProxy", null, null,
                    "Proxy is enabled. Proxy=" + proxyStr);

            } else {
              if (RDTMain.debugLevel > 0)
                Log.debugLog(RDTDriverManger.class.getName(), "setupProxy", null, null,
                    "Proxy is not enabled.");
            }

          } catch (Exception e) {
            // A load failure is only logged, and the flag below is still set, so the proxy is
            // never retried and drivers connect without it.
            Log.stackTraceLog(RDTDriverManger.class.getName(), "setupProxy", null, null,
                e.getMessage(), e);
          }
          proxyInitialized = true;
        }
      }
    }
  }


  /**
   * Returns a driver instance based on the test configuration.
   *
   * @param testConfig the test configuration
   * @param nsApi the API instance
   * @return a RemoteWebDriver instance
   * @throws Exception if driver initialization fails
   */
  public static RemoteWebDriver getDriver(RDTTestConfig testConfig, NSApi nsApi) throws Exception {

    setupProxy();
    DesiredCapabilities caps = RDTCapability.getCapabilties(testConfig, nsApi);
        
    // User-defined capabilities are applied after the generated ones, so a key present in both
    // keeps the user's value.
    if(testConfig.getUserDefinedCapsList() != null)
    {
    	HashMap<String, Object> map = testConfig.getUserDefinedCapsList();
    	Object value;
    	for(String key : map.keySet())
    	{
            value = map.get(key);
            
            if (RDTMain.debugLevel > 0)
            	Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "UserdefinedCaps: Key="+key+ " value="+value);
            
    		// The casts select the typed setCapability overloads for strings and booleans; any
    		// other type goes through the Object overload.
    		if(value instanceof String)
    			caps.setCapability(key, (String)value);
    		else if(value instanceof Boolean)
    			caps.setCapability(key, (Boolean)value);
    		else
    			caps.setCapability(key, value);
    	}
    }
    
    RemoteWebDriver driver = null;
    String url = "";

    try {
    	
    	 // Cloud mode needs a vendor plus a cloud block with hub URL, username and passkey; a
    	 // missing piece throws inside the try, and the catch below turns that into the
    	 // null-driver path.
    	 if (testConfig.isCloud()) 
    	 {
    		    String vendor = testConfig.getVendor();
    		    
    		    if (vendor == null) {
    		        throw new IllegalArgumentException("Vendor cannot be null when isCloud is true");
    		    }

    		    RDTConf.Cloud cloud = testConfig.getRdtConf().getConfig().getCloud();
    		    
    		    if (cloud == null) {
    		        throw new IllegalArgumentException("Cloud configuration not found for vendor: " + vendor);
    		    }

    		    String hubUrl = cloud.getHubUrl();
    		    String username = cloud.getUsername();
    		    String passkey = cloud.getPasskey();

    		    if (hubUrl == null || username == null || passkey == null) {
    		        throw new IllegalArgumentException("Missing required cloud configuration: hubUrl, username, or passkey");
    		    }

    		    if (vendor.equals("bs") || vendor.equals("sl") || vendor.equals("lt")) {
    		        if (hubUrl.startsWith("http://") || hubUrl.startsWith("https://")) {
    		        	url = hubUrl;
    		        } else {
    		        	url = "https://" + username + ":" + passkey + "@" + hubUrl;
    		        }
    		    } else {
    		        throw new IllegalArgumentException("Unsupported cloud vendor: " + vendor);
    		    }
    		} else {
    		    // Local mode reads its hub URL from the local block, which has the same Cloud
    		    // type; a null hub URL is not checked here.
    		    RDTConf.Cloud local = testConfig.getRdtConf().getConfig().getLocal();
    		    
    		    if (local == null) {
    		        throw new IllegalStateException("Local configuration is not active or not found");
    		    }

    		    url = local.getHubUrl();
    		}
        
        
      // cloud URL carries the credentials, so only the configured hub URL is logged
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null,
            "URL=" + (testConfig.isCloud() ? testConfig.getRdtConf().getConfig().getCloud().getHubUrl() : url)
                + ", platform=" + testConfig.getParameters().get("platform"));


      // Start driver based on specific driver class
      if (testConfig.isPlatformAndroid() && testConfig.isNative()) {
        // Native apps on Android and iOS get the Appium driver classes; a native test on any other
        // platform falls back to a plain RemoteWebDriver.
        driver = new AndroidDriver(new URL(url), caps);
      } else if (testConfig.isPlatformiOS() && testConfig.isNative()) {
        driver = new IOSDriver(new URL(url), caps);
      } else if (testConfig.isNative()) {
        driver = new RemoteWebDriver(new URL(url), caps);
      } else if (testConfig.isWeb()) {
    	  
    	  // For Chrome, the configured extension files are packed into ChromeOptions under
    	  // goog:chromeOptions; other browsers reach the hub with the capabilities unchanged.
    	  if (testConfig.isChromeBrowser()) {
			ChromeOptions chromeOptions = new ChromeOptions();
			
			if (RDTMain.debugLevel > 0)
		        Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null, "Extension File list="+ testConfig.getBrowserExtensionList());
			
					if (testConfig.getBrowserExtensionList() != null)
						chromeOptions.addExtensions(testConfig.getBrowserExtensionList());
					caps.setCapability("goog:chromeOptions",chromeOptions);
				}
    	  driver = new RemoteWebDriver(new URL(url), caps);
      }

      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null,
            "Driver capabilities=" + caps.toString());



    } catch (Exception e) {
      // The IllegalArgumentException and IllegalStateException thrown above end here too; they are
      // logged and swallowed, and driver stays null.
      Log.stackTraceLog(RDTDriverManger.class.getName(), "getDriver", null, null, e.getMessage(),
          e);
      RDTUtils.debugTraceLog.debugLog(nsApi,
          "Session stopped due to error in driver initislization - " + e.getMessage());
    }

    // if driver not initialized
    if (driver == null) {
      // Reached when a step above threw, or when the configuration is neither native nor web so no
      // branch built a driver; callers see only this exception, and the original cause is only in
      // the logs.
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTDriverManger.class.getName(), "getDriver", null, null,
            "Not able to initialize driver");
      RDTUtils.debugTraceLog.debugLog(nsApi, "Not able to initialize driver");
      throw new NullPointerException("Not able to initialize driver");
    }
    return driver;
  }

}

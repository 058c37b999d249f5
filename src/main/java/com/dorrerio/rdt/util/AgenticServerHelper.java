package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

/**
 * Helper class for agentic server operations
 */
public class AgenticServerHelper {
    
    private static final String CLASS_NAME = "AgenticServerHelper";
    private static final int DEFAULT_PAGE_READY_POLL_INTERVAL = 5000; // 5 seconds
    private static final int FIND_ELEMENTS_MAX_TIMEOUT_MS = 15000;
    private static final int FIND_ELEMENTS_RETRY_INTERVAL_MS = 3000;
    private static final int FIND_ELEMENTS_MAX_UNCHANGED_SOURCE_MISSES = 1;
    private static Gson gson = new Gson();
    private static boolean sslInitialized = false;
    private static volatile SSLSocketFactory agenticSocketFactory = null;
    private static volatile HostnameVerifier agenticHostnameVerifier = null;
    
    /**
     * Initialize the SSL context that checks the server's certificate against the JVM's trust
     * store (a self-signed certificate is added there, e.g. through javax.net.ssl.trustStore) and
     * its host name against the certificate.
     * This should be called once before making any HTTPS requests
     */
    private static synchronized void initializeSSL() {
        if (sslInitialized) {
            return;
        }
        
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // null trust managers: the JVM's default ones, which check the certificate chain
            sc.init(null, null, new SecureRandom());
            
            agenticSocketFactory = sc.getSocketFactory();
            
            agenticHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            
            sslInitialized = true;
            if (RDTMain.debugLevel > 0) {
                Log.debugLog(CLASS_NAME, "initializeSSL", "", "", "SSL initialized with the default trust store");
            }
        } catch (Exception e) {
            Log.stackTraceLog(CLASS_NAME, "initializeSSL", "", "", "Error initializing SSL", e);
        }
    }
    
    /**
     * Get HttpURLConnection for a given URL
     * Automatically initializes SSL for HTTPS URLs, checking certificate and host name
     */
    public static HttpURLConnection getConnection(String urlString) throws Exception {
        URL url = new URL(urlString);
        
        // Initialize SSL for HTTPS URLs
        if (urlString.startsWith("https://")) {
            initializeSSL();
        }
        
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            SSLSocketFactory factory = agenticSocketFactory;
            HostnameVerifier verifier = agenticHostnameVerifier;
            if (factory != null) {
                httpsConn.setSSLSocketFactory(factory);
            }
            if (verifier != null) {
                httpsConn.setHostnameVerifier(verifier);
            }
        }
        return conn;
    }
    
    /**
     * Get agentic server base URL from MongoDB
     */
    public static String getAgenticServerBaseUrl() {
        try {
            if (RDTMain.debugLevel > 0) {
                Log.debugLog(CLASS_NAME, "getAgenticServerBaseUrl", "", "", "Executing command to get agentic server base URL");
            }
            
            String args = " --getdoc --collection SystemInfo | tail -1 | sed -r \"s/^[^=]+=//\" | jq -r \".[0].baseUrl\"";
            Vector<String> cmdOut = RDTUtils.doExecCmd(RDTConstant.NS_WDIR + "/bin/nsu_mongodb_admin", args, 1, "dorrerio", "dorrerio");
            
            if (cmdOut != null && !cmdOut.isEmpty()) {
                String result = cmdOut.get(0).trim();
                
                // Check if the result contains error messages or no value
                if (result.startsWith("ERROR") || result.contains("Command execution error") || result.contains("exit value =")
                        || result.isEmpty() || result.equals("null")) {
                    if (RDTMain.debugLevel > 0) {
                        Log.debugLog(CLASS_NAME, "getAgenticServerBaseUrl", "", "", "Command failed or returned invalid result: " + result);
                    }
                    return null;
                }
                
                // Validate URL format (should start with http:// or https://)
                if (!result.startsWith("http://") && !result.startsWith("https://")) {
                    if (RDTMain.debugLevel > 0) {
                        Log.debugLog(CLASS_NAME, "getAgenticServerBaseUrl", "", "", "Invalid URL format: " + result);
                    }
                    return null;
                }
                
                if (RDTMain.debugLevel > 0) {
                    Log.debugLog(CLASS_NAME, "getAgenticServerBaseUrl", "", "", "Agentic server base URL: " + result);
                }
                return result;
            } else {
                if (RDTMain.debugLevel > 0) {
                    Log.debugLog(CLASS_NAME, "getAgenticServerBaseUrl", "", "", "Command returned null or empty result");
                }
            }
        } catch (Exception e) {
            Log.stackTraceLog(CLASS_NAME, "getAgenticServerBaseUrl", "", "", "Error getting agentic server base URL", e);
        }
        return null;
    }
    
    /**
     * Call /findElements API to get locator from ai_locator
     * @param agenticBaseUrl The agentic server base URL
     * @param driver The RemoteWebDriver instance
     * @param aiLocator The AI-generated locator string
     * @return Map of locator types to locators, or null on error
     */
    public static Map<String, String> findElements(String agenticBaseUrl, RemoteWebDriver driver, String aiLocator) {
		String source = getPageSource(driver);
		if (source == null) {
			if (RDTMain.debugLevel > 0) {
				Log.debugLog(CLASS_NAME, "findElements", "", "", "Failed to get page source");
			}
			return null;
		}

		HttpURLConnection conn = null;
		try {
			if (RDTMain.debugLevel > 0) {
				Log.debugLog(CLASS_NAME, "findElements", "", "", "Calling /findElements API with ai_locator: " + aiLocator);
			}

			// Create connection
			String fullUrl = agenticBaseUrl + "/findElements";
			conn = getConnection(fullUrl);
			
			// Set request method to POST
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000); // 30 second timeout
			conn.setReadTimeout(30000);
			
			// Prepare request body
			JsonObject payload = new JsonObject();
			payload.addProperty("source", source);
			payload.addProperty("ai_locator", aiLocator);
			
			String jsonPayload = gson.toJson(payload);
			
			// Send request
			try (OutputStream os = conn.getOutputStream()) {
				byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
				os.write(input, 0, input.length);
			}
			
			// Read response
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
					
					StringBuilder response = new StringBuilder();
					String responseLine;
					while ((responseLine = br.readLine()) != null) {
						response.append(responseLine.trim());
					}
					
					// Parse JSON response
					JsonObject responseObj = JsonParser.parseString(response.toString()).getAsJsonObject();
					
					// Check if response contains "locators" key
					if (responseObj.has("locators")) {
						JsonObject locatorsObj = responseObj.getAsJsonObject("locators");
						// Convert JsonObject to Map<String, String>
						Map<String, String> locators = new HashMap<>();
						for (String key : locatorsObj.keySet()) {
							locators.put(key, locatorsObj.get(key).getAsString());
						}
						
						if (RDTMain.debugLevel > 0) {
							Log.debugLog(CLASS_NAME, "findElements", "", "", "Successfully converted ai_locator to platform-specific locators: " + locators);
						}
						return locators;
					} else {
						if (RDTMain.debugLevel > 0) {
							Log.debugLog(CLASS_NAME, "findElements", "", "", "Response does not contain 'locators' key");
						}
					}
				}
			} else {
				Log.errorLog(CLASS_NAME, "findElements", "", "", "Failed to call /findElements API. Response code: " + responseCode);
			}
		} catch (Exception e) {
			Log.stackTraceLog(CLASS_NAME, "findElements", "", "", "Error calling /findElements API", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
    }
    
    /**
     * Calculate MD5 checksum of a string
     */
    private static String calculateChecksum(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.stackTraceLog(CLASS_NAME, "calculateChecksum", "", "", "Error calculating checksum", e);
            return String.valueOf(source.hashCode());
        }
    }
    
    /**
     * Check if page is ready using agentic server
     * @param agenticBaseUrl The agentic server base URL
     * @param snapshot Base64 encoded snapshot of the page (screenshot or page source)
     * @return true if page is ready, false otherwise
     */
    public static boolean checkPageReady(String agenticBaseUrl, String snapshot) {
        HttpURLConnection conn = null;
        try {
            if (RDTMain.debugLevel > 0) {
                Log.debugLog(CLASS_NAME, "checkPageReady", "", "", "Calling /checkPageReady API");
            }
            
            // Create connection
            String fullUrl = agenticBaseUrl + "/checkPageReady";
            conn = getConnection(fullUrl);
            
            // Set request method to POST
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000); // 15 second timeout
            conn.setReadTimeout(15000);
            
            // Prepare request body
            JsonObject payload = new JsonObject();
            payload.addProperty("snapshot", snapshot);
            
            String jsonPayload = gson.toJson(payload);
            
            // Send request
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            // Read response
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    
                    // Parse JSON response
                    JsonObject responseObj = JsonParser.parseString(response.toString()).getAsJsonObject();
                    
                    if (responseObj.has("ready")) {
                        boolean ready = responseObj.get("ready").getAsBoolean();
                        if (RDTMain.debugLevel > 0) {
                            Log.debugLog(CLASS_NAME, "checkPageReady", "", "", "Page ready status: " + ready);
                        }
                        return ready;
                    }
                }
            } else {
                Log.errorLog(CLASS_NAME, "checkPageReady", "", "", "Failed to call /checkPageReady API. Response code: " + responseCode);
            }
        } catch (Exception e) {
            Log.stackTraceLog(CLASS_NAME, "checkPageReady", "", "", "Error calling /checkPageReady API", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
    
    /**
     * Wait for page to be ready by polling /checkPageReady API
     * @param agenticBaseUrl The agentic server base URL
     * @param driver The RemoteWebDriver instance
     * @param timeout Maximum time to wait in milliseconds
     * @return true if page is ready within timeout, false otherwise
     */
    public static boolean waitForPageReady(String agenticBaseUrl, RemoteWebDriver driver, int timeout) {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeout;
        
        if (RDTMain.debugLevel > 0) {
            Log.debugLog(CLASS_NAME, "waitForPageReady", "", "", "Waiting for page to be ready with timeout: " + timeout + "ms");
        }
        
        while (System.currentTimeMillis() < endTime) {
            try {
                // Get snapshot
                String snapshot = getPageSnapshot(driver);
                if (snapshot != null) {
                    // Check if page is ready
                    if (checkPageReady(agenticBaseUrl, snapshot)) {
                        if (RDTMain.debugLevel > 0) {
                            Log.debugLog(CLASS_NAME, "waitForPageReady", "", "", "Page is ready after " + (System.currentTimeMillis() - startTime) + "ms");
                        }
                        return true;
                    }
                }
                
                // Wait before next poll
                Thread.sleep(DEFAULT_PAGE_READY_POLL_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Log.stackTraceLog(CLASS_NAME, "waitForPageReady", "", "", "Error in waitForPageReady", e);
            }
        }
        
        if (RDTMain.debugLevel > 0) {
            Log.debugLog(CLASS_NAME, "waitForPageReady", "", "", "Page ready timeout after " + (System.currentTimeMillis() - startTime) + "ms");
        }
        return false;
    }
    
    /**
     * Get page snapshot as base64 encoded screenshot or page source
     * @param driver The RemoteWebDriver instance
     * @return Base64 encoded snapshot, or null on error
     */
    public static String getPageSnapshot(RemoteWebDriver driver) {
        try {
            // Try to get screenshot first
            return driver.getScreenshotAs(OutputType.BASE64);
        } catch (Exception e) {
            // If screenshot fails, try to get page source and encode it
            try {
                String pageSource = driver.getPageSource();
                return Base64.getEncoder().encodeToString(pageSource.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                Log.stackTraceLog(CLASS_NAME, "getPageSnapshot", "", "", "Error getting page snapshot", ex);
                return null;
            }
        }
    }
    
    /**
     * Get page source from the WebDriver
     * @param driver The RemoteWebDriver instance
     * @return Page source HTML string, or null on error
     */
    public static String getPageSource(RemoteWebDriver driver) {
        try {
            String pageSource = driver.getPageSource();
            if (RDTMain.debugLevel > 0) {
                Log.debugLog(CLASS_NAME, "getPageSource", "", "", "Retrieved page source, length: " + pageSource.length());
            }
            return pageSource;
        } catch (Exception e) {
            Log.stackTraceLog(CLASS_NAME, "getPageSource", "", "", "Error getting page source", e);
            return null;
        }
    }
}

package com.dorrerio.rdt.conf;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

/**
 * The RDT settings read from RDTConfig.dat (JSON) by RDTFileConfig.
 */
public class RDTConf {
  private Config config;
  private ProxyConfig proxy;
  private List<String> excludeUrlPatterns;

  public Config getConfig() {
    return config;
  }

  public ProxyConfig getProxy() {
    return proxy;
  }

  /**
   * Substrings of URLs that RDTHar leaves out of HARs.
   */
  public List<String> getExcludeUrlPatterns() {
    return excludeUrlPatterns;
  }

  public static class Config {
    private CloudConfig cloudConfig;
    private Cloud cloud;
    private Cloud local;

    public CloudConfig getCloudConfig() {
      return cloudConfig;
    }

    public Cloud getCloud() {
      return cloud;
    }

    public Cloud getLocal() {
      return local;
    }
  }

  public static class CloudConfig {
    private String vendor;

    public String getVendor() {
      return vendor;
    }
  }

  /**
   * A hub to run sessions on: the cloud vendor's or the local one.
   */
  public static class Cloud {
    private String hubUrl;
    private String username;
    private String passkey;
    private boolean tunnel;
    private Boolean networkCapture;
    private HashMap<String, String> networkType;
    private Devices devices;

    public String getHubUrl() {
      return hubUrl;
    }

    public String getUsername() {
      return username;
    }

    public String getPasskey() {
      return passkey;
    }

    public boolean getTunnel() {
      return tunnel;
    }

    public Boolean getNetworkCapture() {
      return networkCapture;
    }

    /**
     * Maps the "network" test parameter to the vendor's network profile name.
     */
    public HashMap<String, String> getNetworkType() {
      return networkType;
    }

    public Devices getDevices() {
      return devices;
    }
  }

  public static class Devices {
    /**
     * The vendor's REST base for sessions.
     */
    @SerializedName("native")
    private String nativeUrl;

    public String getNative() {
      return nativeUrl;
    }
  }

  public static class ProxyConfig {
    private boolean enabled;
    private String host;
    private int port;

    public boolean isEnabled() {
      return enabled;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }
  }
}

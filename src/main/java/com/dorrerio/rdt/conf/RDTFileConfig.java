package com.dorrerio.rdt.conf;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;

import pac1.Bean.Log;

/**
 * Reads the RDT settings file $NS_WDIR/RDT/RDTConfig.dat (JSON) into RDTConf.
 */
public class RDTFileConfig {
  private static RDTConf cachedConf = null;

  /**
   * Reads the settings file afresh.
   *
   * @return the settings, or null when the file is missing or unreadable
   */
  public static RDTConf loadConfigFile() {
    return loadConfigFile(true);
  }

  /**
   * @param reload false gives the copy already read, when there is one
   * @return the settings, or null when the file is missing or unreadable
   */
  public static synchronized RDTConf loadConfigFile(boolean reload) {
    if (!reload && cachedConf != null)
      return cachedConf;
    String path = RDTConstant.NS_WDIR + "/RDT/RDTConfig.dat";
    try (Reader reader = new FileReader(path)) {
      cachedConf = new Gson().fromJson(reader, RDTConf.class);
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTFileConfig.class.getName(), "loadConfigFile", null, null, "Loaded " + path);
    } catch (Exception e) {
      Log.stackTraceLog(RDTFileConfig.class.getName(), "loadConfigFile", "", "", "Cannot read " + path + " - " + e.getMessage(), e);
      cachedConf = null;
    }
    return cachedConf;
  }
}

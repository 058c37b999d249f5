/*
 * Stand-in for the load-test engine's configuration holder (pac1.Bean.Config); the real engine is
 * not available here. It keeps only what RDT calls.
 */
package pac1.Bean;

import java.util.Properties;

public class Config {
  public static Properties configProp = new Properties();
  public static String logFilePrefix = null;

  public static void addConfigParam(String name, String value) {
    configProp.setProperty(name, value);
  }
}

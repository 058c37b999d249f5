/*
 * Stand-in for the load-test engine's logger (pac1.Bean.Log); the real engine is not available
 * here. One line per call, into $NS_WDIR<logFilePath><logFilePrefix>.log when Config names a
 * path, else to stderr.
 */
package pac1.Bean;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

  public static void debugLog(String className, String method, String ctx1, String ctx2, String msg) {
    write("DEBUG", className, method, ctx1, ctx2, msg);
  }

  public static void debugLogAlways(String className, String method, String ctx1, String ctx2, String msg) {
    write("DEBUG", className, method, ctx1, ctx2, msg);
  }

  public static void errorLog(String className, String method, String ctx1, String ctx2, String msg) {
    write("ERROR", className, method, ctx1, ctx2, msg);
  }

  public static void stackTraceLog(String className, String method, String ctx1, String ctx2, String msg, Throwable t) {
    StringWriter sw = new StringWriter();
    if (t != null)
      t.printStackTrace(new PrintWriter(sw));
    write("ERROR", className, method, ctx1, ctx2, msg + " " + sw.toString().replace('\n', ' '));
  }

  private static synchronized void write(String level, String className, String method, String ctx1, String ctx2, String msg) {
    String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "|" + level + "|" + className + "|" + method + "|"
        + ctx1 + "|" + ctx2 + "|" + msg;
    String logPath = Config.configProp == null ? null : Config.configProp.getProperty("logFilePath");
    if (logPath != null && Config.logFilePrefix != null) {
      try {
        String dir = System.getenv("NS_WDIR") + "/" + logPath + "/";
        Files.createDirectories(Paths.get(dir));
        try (FileWriter fw = new FileWriter(dir + Config.logFilePrefix + ".log", true)) {
          fw.write(line + "\n");
        }
        return;
      } catch (Exception e) {
        // falls through to stderr
      }
    }
    System.err.println(line);
  }
}

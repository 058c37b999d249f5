/*
 * Appends pipe-delimited trace records for a test run to its debug_trace.log. The constructor
 * fixes the file path once from the run number, and each debugLog call formats one record from the
 * current time and the NSApi identifiers, then appends it. Errors are logged, not thrown.
 */
package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTDebugTrace {
  private File debugTraceFile = null;
  private String className = "RDTDebugTrace";

  /**
   * The path is NS_WDIR/logs/TR<testRunNum>/debug_trace.log; nothing is created until the first
   * write.
   */
  public RDTDebugTrace(String testRunNum) {
    try {
      String trPath = RDTConstant.NS_WDIR + "/logs/TR" + testRunNum + "/debug_trace.log";
      debugTraceFile = new File(trPath);
    } catch (Exception e) {
      Log.stackTraceLog(className, "RDTDebugTrace", "", "", e.getMessage(), e);
    }
  }

  public void debugLog(NSApi nsApi, String message) {
    try {
      DateFormat df = new SimpleDateFormat("HH:mm:ss");
      String currentTime = df.format(new Date());

      // The leading newline separates records, so an empty file starts with a blank line. The NV
      // id is written one higher, so 0 becomes 1.
      String debugStr = "\n"+ currentTime + "|" +
                   "1|" + // MsgType 
                   nsApi.getScriptName() + "|" + // Script Name
                   "NA|NA|NA|NA|-1|" +
                   (nsApi.ns_get_nvmid() + 1) + "|" + // NV id
                   nsApi.ns_get_userid() + "|" + // User id
                   nsApi.ns_get_sessinst() + "|" + // Session instances(how many times played)
                   nsApi.ns_get_pageInstance() + "|" + // Page instances(how many times played)
                   nsApi.ns_get_groupid() + "|" + // group id
                   nsApi.ns_get_sessid() + "|" + // session id
                   nsApi.ns_get_pageId() + "|" +  // total pages = for page id
                   " RDT: " + message; // Message
      // The append flag keeps earlier records; Commons IO creates the file and missing parent
      // directories.
      FileUtils.writeByteArrayToFile(debugTraceFile, debugStr.getBytes(), true);
    } catch (Exception e) {
      Log.stackTraceLog(className, "debugLog", "", "", e.getMessage(), e);
    }
  }
}

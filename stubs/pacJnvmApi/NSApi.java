/*
 * Stand-in for the load-test engine's script API (pacJnvmApi.NSApi); the real engine is not
 * available here. It holds the test's parameters, lays out the engine's folders for its test id (1234)
 * under $NS_WDIR/logs, counts page instances and keeps what RDT reports, so that a run can show it.
 */
package pacJnvmApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NSApi {
  public static int javaNvmDebugLevel = 0;
  private static final String PARTITION = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

  public MessageFactory messageFactory;

  /** The test's parameters, loaded by whoever plays the engine. */
  public final Map<String, String> parameters = new HashMap<>();
  /**
   * When set, ns_end_page_internal answers -1 for a failed page and ns_set_assert_status for a failed
   * assertion, as the engine does to end a session.
   */
  public boolean endSessionOnPageFailure = false;

  /** What RDT reported, in order. */
  public final List<String> rbuStats = new ArrayList<>();
  public final Map<String, Integer> assertStatus = new LinkedHashMap<>();
  public final Map<Integer, String> pageEnds = new LinkedHashMap<>();
  public int lastSessionError = 0;

  private final Map<Integer, Integer> pageInstances = new HashMap<>();
  private int pageId = 0;
  private double pageLoadTime = 0;
  private int pageStatus = 0;
  private int jsProfiling = 0;
  private String rdtDeviceName = null;

  /**
   * Lays out the engine's folders of the running test: $NS_WDIR/logs/TR<testid>/.curPartition and
   * the partition's ns_logs/req_rep, page_dump/docs and rbu_logs.
   */
  public NSApi() {
    String tr = System.getenv("NS_WDIR") + "/logs/TR" + ns_get_testid();
    try {
      for (String dir : new String[] {"ns_logs/req_rep", "page_dump/docs", "rbu_logs"})
        new File(tr + "/" + PARTITION + "/" + dir).mkdirs();
      Files.write(new File(tr + "/.curPartition").toPath(), ("CurPartitionIdx=" + PARTITION + "\n").getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      pac1.Bean.Log.stackTraceLog(NSApi.class.getName(), "NSApi", "", "", e.getMessage(), e);
    }
  }

  public int ns_advance_param(String paramName) {
    return 0;
  }

  /** Replaces each {name} that has a value; a lone "{name}" without one gives null. */
  public String ns_eval_string(String str) {
    if (str == null)
      return null;
    Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(str);
    if (m.matches() && !parameters.containsKey(m.group(1)))
      return null;
    StringBuffer sb = new StringBuffer();
    m.reset();
    while (m.find()) {
      String value = parameters.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public int ns_get_testid() {
    return 1234;
  }

  public int ns_get_nvmid() {
    return 0;
  }

  public int ns_get_userid() {
    return 0;
  }

  public int ns_get_sessinst() {
    return 0;
  }

  public int ns_get_groupid() {
    return 0;
  }

  public int ns_get_sessid() {
    return 0;
  }

  public int ns_get_host_id() {
    return 0;
  }

  public int ns_get_pageId() {
    return pageId;
  }

  public int ns_get_pageInstance() {
    return pageInstances.getOrDefault(pageId, 0);
  }

  public double ns_get_page_loadTime() {
    return pageLoadTime;
  }

  public void ns_set_page_loadTime(double loadTime) {
    pageLoadTime = loadTime;
  }

  public void ns_send_rbu_stats(String statsData) {
    rbuStats.add(statsData);
  }

  public NsNvmMsgDef.NsMsg2_IS ns_start_page_internal(int pageId) {
    this.pageId = pageId;
    int instance = pageInstances.merge(pageId, 1, Integer::sum);
    return NsNvmMsgDef.NsMsg2_IS.newBuilder().setField1(instance).setField2(pageId + "|" + instance + "|" + PARTITION).build();
  }

  public NsNvmMsgDef.NsMsg2_II ns_end_page_internal(int pageId, int status, String message) {
    pageEnds.put(pageId, status + "|" + message);
    return new NsNvmMsgDef.NsMsg2_II(pageId, (status != 0 && endSessionOnPageFailure) ? -1 : 0);
  }

  public String getScriptName() {
    return "rdt_script";
  }

  public String getProjectName() {
    return "default";
  }

  public String getSubProjectName() {
    return "default";
  }

  public void setLastSessionError(int error) {
    lastSessionError = error;
  }

  public void setRDTDeviceName(String name) {
    rdtDeviceName = name;
  }

  public String getRDTDeviceName() {
    return rdtDeviceName;
  }

  public void setPageStatus(int status) {
    pageStatus = status;
  }

  public int getPageStatus() {
    return pageStatus;
  }

  public int ns_get_js_profiling() {
    return jsProfiling;
  }

  public void ns_set_js_profiling(int value) {
    jsProfiling = value;
  }

  public int ns_set_assert_status(String name, int status) {
    assertStatus.put(name, status);
    return (status == 1 && endSessionOnPageFailure) ? -1 : 0;
  }
}

/*
 * Static helpers for a test run: they find ports, build log and page-dump paths from the run's
 * ids, escape text, create and write files, start local processes, run browser scripts, and launch
 * cloud tunnel commands. No instance state is kept; the only shared mutable field is the lazily
 * built command executor reused by doExecCmd. Path builders read the run directory from
 * RDTConstant.NS_WDIR and the test or run number, plus the partition that getCurrentPartition
 * supplies. Most methods catch their own exceptions and log them, then return a neutral value such
 * as an empty string, null, -1 or the partial result.
 */
package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.selenium.chromedriver.HarBuilder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.CmdExec;
import pac1.Bean.Log;

import pacJnvmApi.NSApi;

public class RDTUtils 
{
  /**
   * Built on the first doExecCmd call and reused by every later call, so all callers share one
   * executor.
   */
  private static CmdExec exec;
  public static RDTDebugTrace  debugTraceLog = null;
  
  
  /**
   * Get a free port number that still remains unassigned for server socket to attach to
   * @return Free port that can be used
   */
  public static int getFreePort()
  {
    // Port 0 asks the operating system for any unused port. The socket is closed when the try
    // block ends, so the number was only free at the moment of the check and another process may
    // bind it before the caller does.
    try(ServerSocket socket = new ServerSocket(0))
    {
      socket.setReuseAddress(true); // once we close the socket, then we can reconnect to this port, if we want
      int port = socket.getLocalPort();

      if(RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "getFreePort", null, null, "Free port available  = " + port);

      return port;
    }
    catch (IOException e)
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "getFreePort", null, null, "IOException in getFreePort: " + e.getMessage(), e);
      throw new IllegalStateException("Could not find a free TCP/IP port to start proxy server", e);
    }
  }
  
  /**
   * Returns an empty string when the file is missing, holds no matching line, or reading fails.
   */
  public static String getCurrentPartition()
  {
    String partitionId = "";
    try {
    String trPath = RDTConstant.NS_WDIR+ "/logs/TR" + RDTMain.testRunNum;
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "getCurrentPartition",null, null,
	  "Get current partition from TR path=" + trPath );
    System.out.println();
    File file = new File(trPath + "/.curPartition");
    if (file.exists()) {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;
      // Every line starting with CurPartitionIdx overwrites the result, so the last one wins. The
      // value is the text between the first and second '=': "CurPartitionIdx=7" gives "7". A line
      // of just "CurPartitionIdx=" splits to one element, so index 1 throws, the catch logs it,
      // and any earlier value is returned.
      while ((line = br.readLine()) != null) {
	if (line.startsWith("CurPartitionIdx"))
	  partitionId = line.split("=")[1];
      }
      br.close();
    }
    } catch (Exception e) {
      Log.stackTraceLog(RDTUtils.class.getName(), "getCurrentPartition", "", "", e.getMessage(), e);
    }
    return partitionId;
  }
  
  /**
   * Writes the page source as a response body file under req_rep and adds a hard link to it under
   * page_dump/docs, named from the process, session, script and page. Both paths depend on the
   * partition string passed in, usually from getCurrentPartition.
   */
  public static void createPageDumpFromSource(String pageName, String pageSource, String patitionNum, NSApi nsApi)
  {
    try {
    int childIdx = nsApi.ns_get_nvmid();
    int userIdx = nsApi.ns_get_userid();
    int sessionInstance = nsApi.ns_get_sessinst();
    int pageInstance = nsApi.ns_get_pageInstance();
    int groupIdx = nsApi.ns_get_groupid();
    int sessionId = nsApi.ns_get_sessid();
    int pageId = nsApi.ns_get_pageId();

    String req_rep_dir = RDTConstant.NS_WDIR + "/logs/" +  "/TR" + nsApi.ns_get_testid() + "/" +
	patitionNum + "/" + "ns_logs/" + "req_rep/"; 
    // The ids are joined with underscores around fixed zeros. With child 1, user 2, session
    // instance 3, page instance 4, group 0, session 5 and page 6 the body file is
    // url_rep_body_1_2_3_4_0_0_5_6_0_0.dat.
    final String respFile = req_rep_dir + "url_rep_" + childIdx + "_" + userIdx + "_" + sessionInstance + "_" + pageInstance + "_0_" +
	groupIdx + "_" + sessionId + "_" + pageId + "_0_0" + ".dat";

    final String respBodyFile = req_rep_dir + "url_rep_body_" + childIdx + "_" + userIdx + "_" + sessionInstance + "_" + pageInstance+ "_0_" +
	groupIdx + "_" + sessionId + "_" + pageId + "_0_0" + ".dat";

    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "createPageDumpFromSource","", "resp file path: ", respFile);

    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "createPageDumpFromSource","", "resp body file path: ", respBodyFile);

    // An existing file is truncated, so no bytes of an older, longer page stay in it. The return
    // code is not checked, so the link step runs even if the write failed.
    writeDateIntoFile(Paths.get(respBodyFile), pageSource.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "createPageDumpFromSource", "", "", "Script Name: " + nsApi.getScriptName() + " | proj: " + nsApi.getProjectName() + " | subproj: " + nsApi.getSubProjectName());
    String linkFileName = childIdx + ":" + sessionInstance + ":" + nsApi.getProjectName() + "-" + nsApi.getSubProjectName() + "-scripts-" + nsApi.getScriptName() + ":" + pageName + ":" + pageInstance + ".orig";  
    final String respOrigFileNameWithPath = RDTConstant.NS_WDIR + "/logs/" +  "/TR" + nsApi.ns_get_testid() + "/" +
	patitionNum + "/" + "page_dump/docs/" + linkFileName;
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "createPageDumpFromSource", "", "", "Response saved for page : " + pageName + " | respBodyFile: " + respBodyFile + " | respOrigFileNameWithPath: " + respOrigFileNameWithPath);
    // A hard link shares the body file's data, so no second copy is written. The docs directory is
    // not created here, and if the link name already exists createLink throws; both cases end in
    // the logged catch.
    Files.createLink(Paths.get(respOrigFileNameWithPath), Paths.get(respBodyFile));
    } catch (Exception e) {
      Log.stackTraceLog(RDTUtils.class.getName(), "createPageDumpFromSource", "", "", e.getMessage(), e);
    }
  }

  /**
   * Escape a dangling characters
   * 
   * @param sb
   * @param c
   */
  public static void escapeDanglingChar(StringBuffer sb, char c)
  {
    switch (c)
    {
      case '(': sb.append("\\("); break;
      case ')': sb.append("\\)"); break;
      case '*': sb.append("\\*"); break;
      case '+': sb.append("\\+"); break;
      default: sb.append(c); break;
    }
  }
  
  public static final String escapeHTML(String s) 
  {
    StringBuffer sb = new StringBuffer();
    if (s == null) return s;
    int n = s.length();
     
    for (int i = 0; i < n; i++) 
    {
      char c = s.charAt(i);
      // Passing false keeps spaces literal, so only &, < and > are replaced. Example: "a<b & c"
      // becomes "a&lt;b &amp; c".
      escapeHtmlChar(sb, c, false);
    }
    return sb.toString();
  }

  /**
   * Appends one character to sb, replacing &, < and > with entities; the caller loops over the
   * string.
   */
  public static void escapeHtmlChar(StringBuffer sb, char c, boolean escapeSpace) 
  {
    switch (c) 
    {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      // A space becomes &nbsp; only when escapeSpace is true.
      case ' ': if (escapeSpace) sb.append("&nbsp;"); else sb.append(c); break;
      default: sb.append(c); break;
    }
  }
  
  /**
   * Return codes: 1 if the file already exists (nothing is touched), 0 if it was created, -1 if an
   * IOException was logged. Missing parent directories are created first.
   */
  public static int createNewFile(Path filePath)
  {
    try
    {
      if(new File(filePath.toString()).exists())
        return 1;
      
      Files.createDirectories(filePath.getParent());
      Files.createFile(filePath);
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "createNewFile", null, null, "File created Successfully. Filepath=" + filePath);
      return 0;
    }
    catch (IOException e)
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "createNewFile", "", "", e.getMessage(), e);
      return -1;
    }
  }
  
  /**
   * Returns 0 on success and -1 after logging any exception. With no options given, Files.write
   * creates the file or truncates an existing one.
   */
  public static int writeDateIntoFile(Path filepath, byte[] data, StandardOpenOption... opt)
  {
    try {
      Files.write(filepath, data, opt);
      return 0;
      
    } catch (Exception e)
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "writeDateIntoFile", "", "", e.getMessage(), e);
      return -1;
    }
  }
  
  /**
   * Returns the text inside one pair of enclosing braces, or an empty string otherwise. " {user} "
   * is trimmed and gives "user"; "user" and null give ""; "{}" gives "".
   */
  public static String getParameterNameFromStr(String paramStr)
  { 
    String paramName = "";
    try
    {
      if(RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "getParameterNameFromStr", "", "", "method called.");

      if(paramStr != null)
      {
        paramStr = paramStr.trim();
        // An empty string after trimming makes charAt throw; the catch logs it and the method
        // falls through to return "".
        char initialChar = paramStr.charAt(0);
        char endChar = paramStr.charAt(paramStr.length() - 1);
        if(initialChar == '{' && endChar == '}')
        {
          paramName = paramStr.substring(1, paramStr.length() - 1);
          return paramName;
        }
      }
    }
    catch (Exception e)
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "getParameterNameFromStr", "", "", e.getMessage(), e);
    }
    
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "getParameterNameFromStr", "", "", "paramName= " + paramName);
    
    return paramName;
  }
  
  /**
   * Returns each name written as {name} in order of appearance, keeping duplicates. Only word
   * characters count, so "{a} and {b_2} but {c-d}" gives [a, b_2].
   */
  public static List<String> extractParameters(String input) 
  {
    List<String> results = new ArrayList<String>();

    // Regular expression to match {parameter1} or {parameter2}
    Pattern pattern = Pattern.compile("\\{(\\w+)\\}");
    Matcher matcher = pattern.matcher(input);

    while (matcher.find()) 
    {
      results.add(matcher.group(1)); // group(1) is the parameter name
    }

    return results;
  }

  /**
   * Runs a command through the shared executor and returns its result vector, or null if the
   * executor throws. userName and runAsUser must not be null, as equals is called on them before
   * the try.
   */
  public static Vector doExecCmd(String cmd, String args, int cmdType, String userName, String runAsUser)
  {
    Vector vec = null;

    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "executeCmd", "", "", "cmd= " + cmd + ", args=" + args + ", cmdType=" + cmdType + ", userName=" + userName + ", runAsUser=" + runAsUser );

    // a non-empty user name is replaced by dorrerio
    if(!userName.equals(""))
      userName = "dorrerio";

    if(!runAsUser.equals(""))
      runAsUser = "dorrerio";

    try
    {
      // Lazy creation keeps a single executor for the whole class after the first call.
      if(exec == null)
        exec = new CmdExec();

      vec = exec.getResultByCommand(cmd, args, cmdType, userName, runAsUser);
    }catch (Exception e)
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "executeCmd", "", "", e.getMessage(), e);
    }

    return vec;
  }
  
  /**
   * Starts the command, waits at most 10 seconds, and returns the process whether or not it has
   * exited. If forceDestroyFlag is true the process is killed in the finally block, even when it
   * already finished or the wait was interrupted.
   */
  public static Process executeCmd(String cmd, boolean forceDestroyFlag)
  {
    Process proc = null;
    
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "executeCmd", "", "", "cmd=" + cmd + ", forceDestroyFlag=" + forceDestroyFlag );
    
    try 
    {
      // The command line is split on whitespace into the program and its arguments.
      ProcessBuilder procBuilder = new ProcessBuilder(cmd.trim().split("\\s+"));
      proc = procBuilder.start();
      
      // The result is true if the process exited within the timeout and false if it is still
      // running.
      boolean exitStatus = proc.waitFor(10, TimeUnit.SECONDS);
      
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "executeCmd", "", "", "exitCode=" + exitStatus);
    } 
    catch (Exception e) 
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "executeCmd", "", "", e.getMessage(), e);
    }
    finally
    {
      if(proc != null)
      {
        if(forceDestroyFlag)
          proc.destroyForcibly();
      }
    }
    
    return proc;
  }
  
  /**
   * Returns the operating system process id, or -1 after logging if p is null or the platform
   * cannot report a pid.
   */
  public static long getPidOfProcess(Process p) 
  {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "getPidOfProcess", "", "", "Method Called.");
    
    long pid = -1;

    try 
    {
      pid = p.pid();
    } 
    catch (Exception e) 
    {
      pid = -1;
      Log.stackTraceLog(RDTUtils.class.getName(), "getPidOfProcess", "", "", e.getMessage(), e);
    }
    
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "getPidOfProcess", "", "", "Method Returned pid - " + pid);
    
    return pid;
  }
  
  /**
   * Runs the script in the browser and returns what it yields. Null is returned both after a
   * logged failure and when the script returns nothing, so callers cannot tell the two apart.
   */
  public static Object executeJavascript(RemoteWebDriver driver, String script, boolean runAsAsync, Object... args)
  {
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "executeJavascript", "", "", "script=" + script + ", runAsAsync=" + runAsAsync + ", keys=" + Arrays.toString(args));
    
    try
    {
      // The async form hands the script a callback as its last argument and waits until the script
      // calls it.
      if(runAsAsync)
        return driver.executeAsyncScript(script, args);
      else
        return driver.executeScript(script, args);
    }
    catch (Exception e)
    {
      Log.stackTraceLog(RDTUtils.class.getName(), "executeJavascript", "", "", e.getMessage(), e);
    }
    
    return null;
  }
  
  /**
   * Starts the BS tunnel command and returns its still-running process, or null when tunnelling is
   * disabled or the command cannot be started. The tunnel flag is read from a freshly loaded
   * config file, while the passkey and port come from testConfig.
   */
  public static Process connectToBS(RDTTestConfig testConfig)
  {
    RDTConf rdtConf = RDTFileConfig.loadConfigFile();
    //default to true as no change if by default as previous 
    boolean LocalEnabled = true;
    //if not null and have tunnel as false then return 
    if(rdtConf != null && rdtConf.getConfig() != null) {
        RDTConf.Cloud cloud = rdtConf.getConfig().getCloud();
        if(cloud != null)
                LocalEnabled = cloud.getTunnel();
    }
    
    if(LocalEnabled==false) {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "connectToBS", null, null, "Tunnel is set to false, Hence skipping BS Tunnel connection");
      
      return null;
    }
    
    String cmd = "nsu_connect_with_BS_RDT";
    String args = " -k " + testConfig.getRdtConf().getConfig().getCloud().getPasskey() + " -p " + testConfig.getParameters().get("proxy_port");
    // The tunnel id is built from the proxy port, so port 8081 gives NS_TEST_8081.
    args          = args + " -i " + "NS_TEST_" + testConfig.getParameters().get("proxy_port") ;
    Process p = null;
    
    try 
    {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "connectToBS", null,null,  "command to connect to BS using Local mode = " + cmd+" "+args.replaceFirst(" -k \\S*", " -k ****"));

      // args starts with a space, so plain concatenation yields a command line that exec splits on
      // whitespace.
      p = Runtime.getRuntime().exec(cmd+args);
      DataInputStream stdout = new DataInputStream(p.getInputStream());
      
      String outputLine;
      int count = 0; //read at most 5 lines
      // Reading stops at the ready message or after the fifth line, and the process is returned
      // without waiting for it to exit. readLine blocks, so a process that prints fewer lines and
      // keeps its output open holds this call.
      while ((outputLine = stdout.readLine()) != null)
      {
        count++;
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTMain.class.getName(), "connectToBS", null, null,  "output:"+outputLine);
        
        if ((outputLine.equals("You can now access your local server(s) in our remote browser.")) || (count == 5))
          break;
      }
    } 
    catch (IOException e) 
    {
      System.out.println("Cannot start BS Binary - kindly run manually "+cmd+args);
      Log.stackTraceLog(RDTUtils.class.getName(), "connectToBS", "", "", e.getMessage(), e);
      return null;
    }
    
    return p;
  }

  /**
   * Same flow as connectToBS with the LT command and ready message: tunnelling is skipped only on
   * an explicit false in the freshly loaded config, and the passkey is masked in the debug log.
   */
  public static Process connectToLT(RDTTestConfig testConfig)
  {
    RDTConf rdtConf = RDTFileConfig.loadConfigFile();
    //default to true as no change if by default as previous 
    boolean LocalEnabled = true;
    //if not null and have tunnel as false then return 
    if(rdtConf != null && rdtConf.getConfig() != null) {
        RDTConf.Cloud cloud = rdtConf.getConfig().getCloud();
        if(cloud != null)
                LocalEnabled = cloud.getTunnel();
    }
    
    if(LocalEnabled==false) {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "connectToLT", null, null, "Tunnel is set to false, Hence skipping LT Tunnel connection");
      
      return null;
    }
    
    String cmd = "nsu_connect_with_LT_RDT";
    String args = " -k " + testConfig.getRdtConf().getConfig().getCloud().getPasskey() + " -p " + testConfig.getParameters().get("proxy_port");
    args          = args + " -i " + "NS_TEST_" + testConfig.getParameters().get("proxy_port") ;
    Process p = null;
    
    try 
    {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "connectToLT", null,null,  "command to connect to LT using Local mode = " + cmd+" "+args.replaceFirst(" -k \\S*", " -k ****"));

      p = Runtime.getRuntime().exec(cmd+args);
      DataInputStream stdout = new DataInputStream(p.getInputStream());
      
      String outputLine;
      int count = 0; //read at most 5 lines
      // As in connectToBS, at most five lines are read, and the ready message must match the whole
      // line.
      while ((outputLine = stdout.readLine()) != null)
      {
        count++;
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTMain.class.getName(), "connectToLT", null, null,  "output:"+outputLine);
        
        if ((outputLine.equals("You can start testing now")) || (count == 5))
          break;
      }
    } 
    catch (IOException e) 
    {
      System.out.println("Cannot start LT Binary - kindly run manually "+cmd+args);
      Log.stackTraceLog(RDTUtils.class.getName(), "connectToLT", "", "", e.getMessage(), e);
      return null;
    }
    
    return p;
  }
  
  /**
   * Same flow as the other tunnel methods, but it also passes a user name and an optional region,
   * and names the tunnel with a random UUID.
   */
  public static Process connectToSL(RDTTestConfig testConfig)
  {
    RDTConf rdtConf = RDTFileConfig.loadConfigFile();
    //default to true as no change if by default as previous 
    boolean LocalEnabled = true;
    //if not null and have tunnel as false then return 
    if(rdtConf != null && rdtConf.getConfig() != null) {
        RDTConf.Cloud cloud = rdtConf.getConfig().getCloud();
        if(cloud != null)
                LocalEnabled = cloud.getTunnel();
    }
    
    if(LocalEnabled==false) {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "connectToSL", null, null, "Tunnel is set to false, Hence skipping SL Tunnel connection");
      
      return null;
    }
    
    String cmd = "nsu_connect_with_SL_RDT";
    // getRegion reloads the config file separately and can return null. In that case no region is
    // passed on.
    String Region   = getRegion();
    String Username = testConfig.getRdtConf().getConfig().getCloud().getUsername();
    String args = " -u " + Username + (Region != null ? " -r " + Region : "") + " -k " + testConfig.getRdtConf().getConfig().getCloud().getPasskey() + " -p " + testConfig.getParameters().get("proxy_port");
    // unique tunnel name for this connection
    testConfig.getParameters().put("tunnelName", UUID.randomUUID().toString());
    args          = args + " -i " + testConfig.getParameters().get("tunnelName");
    
    Process p = null;
    
    try 
    {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTUtils.class.getName(), "connectToSL", null,null,  "command to connect to SL using Local mode = " + cmd+" "+args.replaceFirst(" -k \\S*", " -k ****"));

      p = Runtime.getRuntime().exec(cmd+args);
      DataInputStream stdout = new DataInputStream(p.getInputStream());
      
      String outputLine;
      int count = 0; 
      // Up to 30 lines are read here, and the ready text only has to appear within a line rather
      // than match it whole.
      while ((outputLine = stdout.readLine()) != null)
      {
        count++;
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTMain.class.getName(), "connectToSL", null, null,  "output:"+outputLine);
        
        if ((outputLine.contains("Sauce Connect is up, you may start your tests")) || (count == 30))
          break;
      }
    } 
    catch (IOException e) 
    {
      System.out.println("Cannot start SL Binary - kindly run manually "+cmd+args);
      Log.stackTraceLog(RDTUtils.class.getName(), "connectToSL", "", "", e.getMessage(), e);
      return null;
    }
    
    return p;
  }

  /**
   * Mode 1 is chosen only when deviceType is 0 and the device parameter contains one of the two
   * lowercase substrings checked. The test is case-sensitive, so a mixed-case device name gets
   * mode 0, as does a missing one.
   */
  public static HarBuilder initSeleniumHarBuilder(RDTTestConfig testConfig, NSApi nsApi)
  {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "initSeleniumHarBuilder", null, null, "method called.");

    HarBuilder harBuilder = new HarBuilder(nsApi);
    String deviceName = testConfig.getParameters().get("device");
    if(deviceName != null && testConfig.getDeviceType()==0 && ((deviceName.contains("iphone")) || (deviceName.contains("ipad"))))
    {
        harBuilder.setMode(1);
    }
    else
        harBuilder.setMode(0);

    return harBuilder;
  }
  
  /**
   * Native mobile tests are checked first and win over web. Web tests that are neither of the two
   * checked browsers, and all other tests, get an empty name.
   */
  public static String getBrowserNameParam(RDTTestConfig testConfig)
  {
    String browserName = "";
    if(testConfig.isNative() && testConfig.isDeviceMob())
      browserName = "Android HttpURLConnection";
    else if(testConfig.isWeb())
    {
      if(testConfig.isChromeBrowser())
        browserName = "chrome-browser";
      else if(testConfig.isSafariBrowser())
        browserName = "safari-browser";
    }
    else // other cases get no browser name
        browserName = "";
    
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTUtils.class.getName(), "getBrowserNameParam", null, null, "browserName=" + browserName);
    
    return browserName;
  }
  
  /**
   * Builds a file-name pattern from the session ids and the given page id, with four %d slots left
   * for a later String.format. Prefix "clip_", ids 1, 2, 3, 4, group 0, session 5 and page 6 give
   * "clip_1_2_3_4_0_0_5_6_0_%d_%d_%d_%d_100_0_0.jpeg". An exception leaves it empty.
   */
  public static String getClipFormat(NSApi nsApi, int pageId, String prefix)
  {
    String clipFormat = "";
    try {
    int childIdx = nsApi.ns_get_nvmid();
    int userIdx = nsApi.ns_get_userid();
    int sessionInstance = nsApi.ns_get_sessinst();
    int pageInstance = nsApi.ns_get_pageInstance();
    int groupIdx = nsApi.ns_get_groupid();
    int sessionId = nsApi.ns_get_sessid();

    clipFormat = prefix + childIdx + "_" + userIdx + "_" + sessionInstance + "_" + pageInstance + "_0_" +
      groupIdx + "_" + sessionId + "_" + pageId + "_0_%d_%d_%d_%d_100_0_0.jpeg";
    } catch (Exception e) {
      Log.stackTraceLog(RDTUtils.class.getName(), "getClipNameFormat", "", "", e.getMessage(), e);
    }
    return clipFormat;
  }

  /**
   * Reloads the config file on each call. Any null along the cloud and devices chain throws inside
   * the try, so the method returns null after logging, as it does when the URL does not match.
   */
  public static String getRegion() {
    try {
        // Load the configuration file and extract the region from the API URL.
        RDTConf rdtConf = RDTFileConfig.loadConfigFile();
        RDTConf.Cloud cloud = rdtConf.getConfig().getCloud();
        String nativeUrl = cloud.getDevices().getNative();
        // Region is the label right after "https://api."
        Pattern pattern = Pattern.compile("https://api\\.([^\\.]+)\\.");
        Matcher m = pattern.matcher(nativeUrl);
        if (m.find()) {
            return m.group(1);
        }
    } catch (Exception e) {
        Log.stackTraceLog(RDTUtils.class.getName(), "getRegion", null, null,
                "Exception in getRegion", e);
    }
    return null;
  }
}

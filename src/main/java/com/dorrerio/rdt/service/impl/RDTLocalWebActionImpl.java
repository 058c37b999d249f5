/*
 * Drives a local browser page by page for a test run. startPageInternal clears the captured
 * network entries, registers the page with the controller, records the page's partition and start
 * time, and can launch a node JavaScript profiler. endPageInternal stops the timing and dumps the
 * page source. It then stops the profiler, opens its trace in a background viewer thread, saves
 * the HAR and reports the page end. The proxy setting decides, in every method, whether the proxy
 * or harBuilder handles HAR data. The profiler fields carry state from a page's start to its end,
 * so each endPageInternal must follow its matching startPageInternal.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTUtils;
import com.dorrerio.selenium.chromedriver.HarBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Vector;

import pac1.Bean.Log;

import pacJnvmApi.EndSessionError;
import pacJnvmApi.NSApi;
import pacJnvmApi.NsNvmMsgDef;

public class RDTLocalWebActionImpl extends RDTActionImpl{

  /**
   * Only created when the proxy is off and stays null otherwise; sendRBUStatsToCJVM uses that null
   * to choose the proxy path.
   */
  public HarBuilder harBuilder = null;
  
  
  /**
   * Only ever set to true, after a profiler process has started; endPageInternal checks it before
   * stopping profiling.
   */
  private boolean isJSProfilingEnabled = false;
  /**
   * Built in startPageInternal for the current page and read in endPageInternal, so it always
   * holds the most recently started page's trace path.
   */
  private String jsonFileName = "";
  
  /**
   * The gzip path handed to the profiler; endPageInternal checks this file's size to report
   * profiling success.
   */
  private String zipped_jsonFileName = "";
  
  private Process js_process = null;
  
  /**
   * The OS pid of js_process, used to send the stop signal from endPageInternal.
   */
  private long jsProfiler_processId;
  
  /**
   * Holds the background trace-viewer threads. It is created on the first page end that has
   * profiling on, and sendRBUStatsToCJVM waits for each thread.
   */
  private ArrayList<Thread> threadList;

  /**
   * The proxy flag is read once here; harBuilder and the proxy branches in the other methods must
   * agree with it.
   */
  public RDTLocalWebActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    super(testConfig, nsApi, session);

    if(!testConfig.isProxyEnabled()){ 
    	//har builder is only created when no proxy is used
      harBuilder = RDTUtils.initSeleniumHarBuilder(testConfig, nsApi);
    }
  }

  @Override
  public int startPageInternal(int pageId, String pageName) {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "method called with args : pageId = " + pageId + ", pagename = " + pageName);

    // Taken before the controller call, so the recorded page interval includes that round trip.
    long pageStartTime = System.currentTimeMillis();

    //clearing entries from proxy or har builder
    if(testConfig.isProxyEnabled()){
    	
       // Clearing before the page starts keeps only this page's requests in the HAR saved at page
       // end.
       testConfig.getRdtProxy().resetHar(pageName);
    }else{ 
       harBuilder.clearEntries(driver);
    }

    addPage(pageId, pageName);

    // The reply's field2 is parsed below for the partition; a null reply is handled by the
    // fallback branch.
    NsNvmMsgDef.NsMsg2_IS startPageResp = nsApi.ns_start_page_internal(pageId);
    
    if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "nsApi.ns_start_page_internal response for pageId = "+ pageId + " response -  pageinstance = " + (startPageResp != null ? startPageResp.getField1() + ", " + startPageResp.getField2() : "null"));
    

    RDTPageTable pageTable = getPageTable(pageId);

    if (startPageResp != null && startPageResp.hasField2()) {
      // split takes a regex, so the pipe is escaped. Item 2 is the partition, e.g. "7|0|P1" gives
      // "P1". The reply must have at least three items.
      String[] pageResponseStr = startPageResp.getField2().split("\\|");
      String partition = pageResponseStr[2];
      pageTable.setPagePartition(partition);
    }
    else {              
      // Used when the controller gives no partition, so the page always gets one before its paths
      // are built.
      String partition = RDTUtils.getCurrentPartition();
      
      if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "Response from CVM is either null or field2 is null. Taking partition id from file - " + partition);            
      pageTable.setPagePartition(partition);
    }

    // endPageInternal subtracts this start time to get the page interval.
    pageTable.setPageStartTimeInMilis(pageStartTime);

    if(testConfig.isJsProfEnabled() && driver != null){
      if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "Start Profiling. current URL="+driver.getCurrentUrl());  
    	


      URI host = null;
      
      try {
        // A blank or "data:," current URL means nothing has loaded yet, so the configured URL is
        // used for the host. If parsing fails, or the URL has no host, the host name is empty.
        host = new URI(((driver.getCurrentUrl() != null && !driver.getCurrentUrl().equals("") && !driver.getCurrentUrl().equals("data:,")) ? driver.getCurrentUrl() : URL));
      } catch (URISyntaxException e) {
          Log.errorLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", "", "", e.getMessage());
      }

      String hostName = (host != null && host.getHost() != null) ? host.getHost() : "";
      if (hostName.toLowerCase().startsWith("www."))
        hostName = hostName.substring(4);
      
      //check whether the below can be part of pageTable itself or the list of pageTables
      jsonFileName = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageTable.getPagePartition() + "/rbu_logs/" + "performance_trace/" + "P_" + pageName + "+default+" + hostName + "+" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() +  "_" + nsApi.ns_get_pageInstance() + "_0_" +  nsApi.ns_get_groupid() + "_" +  nsApi.ns_get_sessid() + "_" + nsApi.ns_get_pageId() + "_0"+ ".json";
      if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "Json File Name:" + jsonFileName); 
      // The same path with ".gz" added; the profiler receives both names as arguments.
      zipped_jsonFileName = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + pageTable.getPagePartition() + "/rbu_logs/" + "performance_trace/" + "P_" + pageName + "+default+" + hostName + "+" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() +  "_" + nsApi.ns_get_pageInstance() + "_0_" +  nsApi.ns_get_groupid() + "_" +  nsApi.ns_get_sessid() + "_" + nsApi.ns_get_pageId() + "_0"+ ".json"+".gz";
      if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "Zipped Json File Name:" + zipped_jsonFileName); 

      String jsProfiler_script = RDTConstant.NS_WDIR + "/RDT/" + "JSProfiler.js";
      // This string is only logged; the process below is started from separate arguments, not from
      // this string.
      String jsProfiler_cmd = "node " + jsProfiler_script + " " + jsonFileName + " " + zipped_jsonFileName;

      if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "startPageInternal", null, null, "Going to execute profiling command:" + jsProfiler_cmd);
      
      Path logFile = Paths.get(RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/" + "jsProfiler.log");
      RDTUtils.createNewFile(logFile);
      // startProcess returns null instead of throwing when node cannot be launched.
      js_process = startProcess("node", jsProfiler_script, jsonFileName, zipped_jsonFileName);

      // The pid is kept because profiling is stopped with an OS kill -15, not Process.destroy.
      // When node could not be started, profiling is not marked enabled.
      if (js_process != null) {
        jsProfiler_processId = RDTUtils.getPidOfProcess(js_process);

        isJSProfilingEnabled = true;
      }
    }
      
    // The method always returns 0; profiler failures are only logged.
    return 0;
  }

  @Override
  public int endPageInternal(NSElement nsEle, int pageId, String pageName, int pageStats) 
  {
    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "method called with args : pageId = " + pageId + ", pagename = " + pageName +", pageStats="+pageStats);

    // The driver is reloaded from the session, and every later step in this method uses this
    // instance.
    driver = session.get_nativeDriver();

    RDTPageTable pageTable = getPageTable(pageId);
    
    pageTable.setPageEndTimeInMilis(System.currentTimeMillis());
    
    // Integer division gives whole seconds, e.g. 2500 ms yields 2.
    pageTable.setTotalPageInterValTime((pageTable.getPageEndTimeInMilis() - pageTable.getPageStartTimeInMilis()) / 1000);

    pageTable.setPageImageClipFormat(RDTUtils.getClipFormat(nsApi, pageId, "video_clip_"));
    nsApi.setPageStatus(pageStats);

    if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "pageTable = " + pageTable.toString());

    String pageSource = "";
    	// A failure to read or dump the page source is logged and does not stop the rest of the
    	// page-end steps.
    	try {    		
    		pageSource = driver.getPageSource(); 
    		RDTUtils.createPageDumpFromSource(pageName, pageSource, pageTable.getPagePartition(), nsApi);
    	} catch (Exception e) {
    		Log.stackTraceLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", "", "", e.getMessage(), e);
    	}
    
    if(isJSProfilingEnabled && driver != null) {
      try {
          if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Going to stop profiling with process id " + jsProfiler_processId);
          // SIGTERM is sent through a shell command. Waiting first for the kill command and then
          // for the profiler lets it finish writing the gzip file before its size is checked
          // below.
          String killCmd = "kill -15 " + jsProfiler_processId;
          Process killProcess = RDTUtils.executeCmd(killCmd, false);
          killProcess.waitFor();
          if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "kill command completed succesfully. ");

          js_process.waitFor(); // wait for js_process to complete
          if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "js_process completed succesfully. ");
          
          //open the zipped trace in devtools through puppeteer in the background; the trace's name
          // is taken now, since the next page's start sets jsonFileName again
          final String traceFileName = jsonFileName;
          // The thread captures pageTable, pageName and traceFileName, so it still refers to this
          // page after the next page has started.
          Thread t = new Thread(){
            @Override
            public void run(){
              try {
              
                // fetch the tomcat port
                Vector cmdOut = RDTUtils.doExecCmd("/RDT/nsu_get_tomcat_port", "", 0, "appuser", "appuser");
                // The command's output lines are joined with spaces, and the port is the text
                // after the first ':', e.g. "port:8080" gives "8080".
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append(cmdOut.get(0));
                for (int i = 1; i < cmdOut.size(); i++)
                  strBuilder.append(" " + cmdOut.get(i));
                String port= strBuilder.toString().split(":")[1];
                
                // The substring starts at the last '/', so the slash stays, e.g. ".../P_a.json"
                // gives "/P_a.json".
                String fileName = traceFileName.substring(traceFileName.lastIndexOf("/"), traceFileName.length());
                // The gzip name, test id and partition are joined with "##" and URL-encoded,
                // because the result is nested as a query value inside inputURL.
                String path = fileName + ".gz##" +nsApi.ns_get_testid()+ "##" +pageTable.getPagePartition();
                String encoded_path = URLEncoder.encode(path,"UTF-8");
                
                String args = "http://localhost:" + port + "/devtool/front_end/devtools_app.html?testRun="+ nsApi.ns_get_testid() +"&pagename="+ URLEncoder.encode(pageName, "UTF-8") + "&startDateTime=null&scriptName=null&inputURL=/netstorm/analyze/getTrace.jsp?fileName="+encoded_path+"&isforRDT=true";  
                String puppeteer_script = RDTConstant.NS_WDIR + "/RDT/puppeteer_devtool.js";
                String puppeteer_cmd = "node " + puppeteer_script + " " + args;

                if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Final command for puppeteer " + puppeteer_cmd);

                // The viewer URL is passed as one argument, so its '&' characters reach the script
                // unsplit.
                Process devTool_process = new ProcessBuilder("node", puppeteer_script, args).start();
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(devTool_process.getInputStream()));
                String line;
                // Output is always drained, so the viewer never blocks on a full pipe; it is
                // logged only while debug is on.
                while((line = reader.readLine()) != null) {
                  if (RDTMain.debugLevel > 0)
                    Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Command Output  " + line);
                }
              
                devTool_process.waitFor();

              }catch (Exception e) {
                Log.stackTraceLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", "", "", e.getMessage(), e);
              }
            } 
          };
         
          // The thread is not joined here, so the page end goes on while the viewer runs;
          // sendRBUStatsToCJVM waits for it later.
          t.start();

          if (threadList == null)
            threadList = new ArrayList<Thread>();
          threadList.add(t);  

          //check the size of the zipped file, if its greater than zero send the success.
          File json_zipped_file = new File(zipped_jsonFileName);
          // The controller gets 1 only when the gzip trace exists and is non-empty; a missing or
          // empty file reports 0.
          if(json_zipped_file.exists())
          {
            long file_length = json_zipped_file.length();
            if(file_length > 0)
            {
              if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Profiling status success.");
              nsApi.ns_set_js_profiling(1);
            }
            else
            {
              if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Profiling status filesize is  0.");
              nsApi.ns_set_js_profiling(0);
            }
          }
          else
          {
            if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Profiling status file doesnot exists.");
            nsApi.ns_set_js_profiling(0);
          }
        } catch (Exception e) {
          Log.stackTraceLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", "", "", e.getMessage(), e);
        }   
      }
      
    if(testConfig.isProxyEnabled()){
    	
    		 String harName="";
    	
    	// A HAR is saved only for Chrome or Safari; for any other browser harName stays empty and
    	// the visual completion step is skipped.
    	if(testConfig.isChromeBrowser()){
	     harName =  testConfig.getRdtProxy().saveHar("default",pageId, pageName, RDTUtils.getBrowserNameParam(testConfig), pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(), pageTable.getPageStartTimeInMilis(),pageTable.getPageInstance(),nsApi);
    	}else if(testConfig.isSafariBrowser()){
	     harName =  testConfig.getRdtProxy().saveHar("default",pageId, pageName, RDTUtils.getBrowserNameParam(testConfig), pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(), pageTable.getPageStartTimeInMilis(),pageTable.getPageInstance(),nsApi);
    	}

    	 if(RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Har name:"+harName);

        // A zero hero-element time counts as unmeasured and leaves the stats' visually complete
        // time unset; otherwise the time is narrowed to int.
        if(harName != null && !harName.isEmpty() && nsEle != null && nsEle.getHeroElement() != null && nsEle.getHeroElement().getTimeTakenToLocateHeroElement() != 0 ){
		//set visually completed time
		testConfig.getRdtProxy().getRdtHar().getRbuStatsList().get(harName).setVisuallyCompleteTime((int)nsEle.getHeroElement().getTimeTakenToLocateHeroElement());
        }
    }else{

      // The builder saves from the driver's current URL; its boolean result is only logged.
      boolean res = harBuilder.saveHarNew(driver, driver.getCurrentUrl(), "default", pageName, 0, RDTUtils.getBrowserNameParam(testConfig), 2, 60);
      
      if(RDTMain.debugLevel > 0)
      Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Is har file saved:"+res);
    }

    // The load time is stored on the page table so it can be sent in the end-page message.
    pageTable.setPageLoadTime(nsApi.ns_get_page_loadTime()); // send pageLoadTime to cjvm using this below nsApi.

    // The third argument is "loadTime|partition|-", e.g. "1.5|P1|-".
    NsNvmMsgDef.NsMsg2_II endPageResp = nsApi.ns_end_page_internal(pageId, pageStats, pageTable.getPageLoadTime() + "|" + pageTable.getPagePartition() + "|-");
    
    if (RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "nsApi.ns_end_page_internal response for pageId = "+ pageId + " resp = " + endPageResp.getField1() + ", " +  endPageResp.getField2());
    
    // A field2 of -1 aborts the session with an unchecked error, after the HAR for this page has
    // already been saved.
    if(endPageResp.getField2() == -1){
       throw new EndSessionError("Aborting session on page failure in CJVM");
    }
    
    return 0;
  }
  
  
  /**
   * Returns null on IOException, so the caller must check the result before using it.
   */
  private static Process startProcess(String... command) {
    try {
      return new ProcessBuilder(command).start();
    } catch (IOException e) {
      Log.stackTraceLog(RDTLocalWebActionImpl.class.getName(), "startProcess", "", "", e.getMessage(), e);
      return null;
    }
  }

  @Override
  public void sendRBUStatsToCJVM(){
    
	try{
          if(RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null, "harBuilder "+harBuilder);
          
          if(harBuilder != null){
       
	       // wait for the devtool threads to finish
	       if(threadList != null)
	         for(Thread t : threadList) {
                   // Busy-waits with yield until each viewer thread ends, so every trace viewer
                   // has finished before the stats are set.
                   while(t.isAlive()) {
                     Thread.yield();
                   }
	         }

               harBuilder.setRBUStats();
           
          }else{
        	  // The proxy path sends each saved HAR's stats message to the controller in map
        	  // iteration order.
        	  testConfig.getRdtProxy().getRdtHar().getRbuStatsList().forEach((harName, harObj) -> {
        		  nsApi.ns_send_rbu_stats(harObj.getMessage());
        		  
        		  if(RDTMain.debugLevel > 0) Log.debugLog(RDTLocalWebActionImpl.class.getName(), "sendRBUStatsToCJVM", null
                      , null, "har data msg:"+  harObj.getMessage());
                 
        	  });
          }
       
        }catch(Exception ex){
          // Any failure is logged and not rethrown, so a stats error does not end the session.
          Log.stackTraceLog(RDTLocalWebActionImpl.class.getName(), "sendRBUStatsToCJVM", "", "", ex.getMessage(), ex);
        }
  }
}

package com.dorrerio.rdt.util;

import com.dorrerio.rdt.RDTConstant;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.dto.RDTHarData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarRequest;

import org.apache.commons.io.FileUtils;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/*
 * RDTHar is a class that has methods to calculate har details
 */
public class RDTHar {
	private static String className = "RDTHar";
	// rbuStatsList is an hashmap data structure which stores har name as a key with all stats in form of RDTHarData class's object
	public HashMap<String, RDTHarData> rbuStatsList = new HashMap<String, RDTHarData>();
	public NSApi nsApi;

	public HashMap<String, RDTHarData> getRbuStatsList() {// returns rbuStatsList
		return rbuStatsList;
	}

	public void setRbuStatsList(HashMap<String, RDTHarData> rbuStatsList) {
		this.rbuStatsList = rbuStatsList;
	}

	public NSApi getNsApi() {
		return nsApi;
	}

	public void setNsApi(NSApi nsApi) {
		this.nsApi = nsApi;
	}

	/**
	 * This method is used to calculate all perf data of generated har based on its details
	 * @param har --generated har
	 * @param harName --har's name
	 * @param browserNameParam --browser's name
	 * @param pageId --har page's id
	 * @param pageStartTimeInMilis ----har page's start time in milisecond
	 */
	public void calculateHar(Har har, String harName, String browserNameParam, int pageId, long pageStartTimeInMilis) {
		try {
			RDTHarData harDataObj = new RDTHarData();// harDataObj --har data object to save its gathered 
			HarLog logs = har.getLog(); //logs=Log file of har
			String browserName = "";
			String type;
			try {
				browserName = logs.getBrowser().getName();//gets Browser name from har
			} catch (Exception e) {
				Log.errorLog(className, "calculateHar", "", "", e.getMessage());
			}
			//setting harName form harName
			harDataObj.setHarName(harName);
			//browserName check + setting browser name type 
			if (browserNameParam.contains("safari-browser")) {
				harDataObj.setBrowserType("2");
			} else if (browserNameParam.contains("chrome-browser")) {
				harDataObj.setBrowserType("1");
			} else if (browserNameParam.contains("internet-explorer")){
				harDataObj.setBrowserType("3");
			} else {
				harDataObj.setBrowserType(browserNameParam);
			}
			for (HarEntry entry : logs.getEntries()) {
				// This is calculated for backend response
				if (harDataObj.getHttpRequests() == 0) {
					// The first entry seeds the start and end bounds and is the only entry whose
					// timings count toward backend response; later entries never add to it.
					harDataObj.setFirstStartTime(entry.getStartedDateTime().getTime());
					harDataObj.setMinStartTime(entry.getStartedDateTime().getTime());
					harDataObj.setMaxEndTime(entry.getStartedDateTime().getTime() + entry.getTime());
					// Negative HAR timings are clamped to 0 before summing, so dns -1, connect -1,
					// wait 120, receive 30 gives a backend response of 150.
					long dnsResponse = entry.getTimings().getDns().longValue() > 0 ? entry.getTimings().getDns().longValue() : 0;
					long connectResponse = entry.getTimings().getConnect().longValue() > 0 ? entry.getTimings().getConnect().longValue() : 0;
					long waitResponse = entry.getTimings().getWait() > 0 ? entry.getTimings().getWait() : 0;
					long receiveResponse = entry.getTimings().getReceive() > 0 ? entry.getTimings().getReceive() : 0;
					harDataObj.setBackendResponse(harDataObj.getBackendResponse() + dnsResponse + connectResponse + waitResponse + receiveResponse);
				}
				// This is calculated for min start time
				if (harDataObj.getHttpRequests() >= 1) {
					// The bounds widen only from the second entry onward, because the first entry
					// has already seeded them above.
					if (harDataObj.getMinStartTime() > entry.getStartedDateTime().getTime())
						harDataObj.setMinStartTime(entry.getStartedDateTime().getTime());
					// This is calculated for max end time
					long entryEndTime = entry.getStartedDateTime().getTime() + entry.getTime();
					if (harDataObj.getMaxEndTime() < entryEndTime)
						harDataObj.setMaxEndTime(entryEndTime);
				}
				//setting http request count
				harDataObj.setHttpRequests(harDataObj.getHttpRequests() + 1);
				//calculate + setting bytes received 
				harDataObj.setBytesReceived((int)(harDataObj.getBytesReceived() + entry.getResponse().getBodySize()+ entry.getResponse().getHeadersSize()));
				//calculate + setting bytes sent
				harDataObj.setBytesSent((int)(harDataObj.getBytesSent() + entry.getRequest().getBodySize()+ entry.getRequest().getHeadersSize()));
				
				// This is added for JS, CSS, IMAGE and rest
				type = entry.getResponse().getContent().getMimeType();
				long size = entry.getResponse().getBodySize();

				// A mime type can match more than one of these checks and is then counted in each
				// matching bucket. Types that match none are left out of page weight. A null mime
				// type throws here and the outer catch drops the stats for the whole HAR.
				if (type.toLowerCase().contains("javascript")) 				
					// For JS
					harDataObj.setJsSize((int)(harDataObj.getJsSize() + size));
				if (type.toLowerCase().contains("html")) 
					//For HTML
					harDataObj.setHtmlSize((int)(harDataObj.getHtmlSize() + size));
				if (type.toLowerCase().contains("image"))			
					// For image type
					harDataObj.setImageSize((int)(harDataObj.getImageSize() + size));
				if (type.toLowerCase().contains("css"))
					// For CSS
					harDataObj.setCssSize((int)(harDataObj.getCssSize() + size));
				harDataObj.setPageWeight(harDataObj.getHtmlSize() + harDataObj.getCssSize()+ harDataObj.getImageSize() + harDataObj.getJsSize());
				
				 //checkResponseCode
				 int status = entry.getResponse().getStatus();
				// Redirects and auth challenges leave availability untouched. Any later 200 or 304
				// sets it to 1, and it is never set back to 0 within the loop.
				if (status == 301 || status == 302 || status == 307 || status == 401
						|| status == 407) {
					// Redirects and auth challenges do not mark the page as available
				} else if (status == 304 || status == 200) {// If HTTP Header is 200 or 304 then this page is available
					harDataObj.setPageAvailability(1);
				}
			}
			// Overall time spans the earliest start to the latest start-plus-duration. Entries
			// starting at 1000 and 1200 with durations 500 and 100 give 1500 - 1000 = 500 ms. With
			// no entries it stays at whatever RDTHarData defaults to.
			harDataObj.setOverallTime(harDataObj.getMaxEndTime() - harDataObj.getMinStartTime());
			harDataObj.setHttpRequestsFromCache(-1); /*No Requirement*/
			// calculate and page status, deviceName, jsProfile, page start time, pageId etc 
			harDataObj.setPageStatus(nsApi.getPageStatus());
			harDataObj.setRDTDeviceName(nsApi.getRDTDeviceName());
			harDataObj.setJsProfilingVal(nsApi.ns_get_js_profiling());
			harDataObj.setPageStartTime(pageStartTimeInMilis);
			harDataObj.setPageId(pageId);
			// Overall time is in milliseconds, and integer division by 1000 drops the fraction, so
			// 1999 ms is reported as 1.
			nsApi.ns_set_page_loadTime(harDataObj.getOverallTime()/1000);
			// Add harData to rbuStatList hash map 
			rbuStatsList.put(harName, harDataObj);
			if (RDTMain.debugLevel > 0) 
				Log.debugLog(className, "calculateHar", "", "", "Har data Msg: " + harDataObj.getMessage());
		} catch (Exception e) {
			Log.stackTraceLog(className, "calculateHar", "", "Har name: "+harName, e.getMessage(), e);
		}
	}

	// Builds the har file name from the NSApi ids and the page end time
	public static String calculateFileName(NSApi nsApi, long pageEndTimeInMilis, int pageInstance, int pageId) {
		int hostId = nsApi.ns_get_host_id();
		int childIdx = nsApi.ns_get_nvmid();
		int userIdx = nsApi.ns_get_userid();
		int sessionInstance = nsApi.ns_get_sessinst();
		int groupIdx = nsApi.ns_get_groupid();
		int sessionIdx = nsApi.ns_get_sessid();
		// add 0 for single digit values
		Date dt = new Date(pageEndTimeInMilis);
		// Layout is host+YYYY-MM-DD+HH-MM-SS+child_user_sessInst_pageInst_0_group_sess_page_0.
		String fileName = hostId + "+";
		fileName += (dt.getYear() + 1900) + "-";
		fileName += ((dt.getMonth() + 1) < 10) ? "0" + (dt.getMonth() + 1) : (dt.getMonth() + 1);
		fileName += "-";
		fileName += (dt.getDate() < 10) ? "0" + dt.getDate() : (dt.getDate());
		fileName += "+";
		fileName += (dt.getHours() < 10) ? "0" + dt.getHours() : (dt.getHours());
		fileName += "-";
		fileName += (dt.getMinutes() < 10) ? "0" + dt.getMinutes() : (dt.getMinutes());
		fileName += "-";
		fileName += (dt.getSeconds() < 10) ? "0" + dt.getSeconds() : (dt.getSeconds());
		fileName += "+";
		fileName += childIdx;
		fileName += "_";
		fileName += userIdx;
		fileName += "_";
		fileName += sessionInstance;
		fileName += "_";
		fileName += pageInstance;
		fileName += "_0_";
		fileName += groupIdx;
		fileName += "_";
		fileName += sessionIdx;
		fileName += "_";
		fileName += pageId;
		fileName += "_0";
		return fileName;
	}

	/**
	 * This method saves the har file
	 * @param browserMobHar -----object of Har
	 * @param browserName ----- browser Name
	 * @param partition
	 * @param pageEndTimeInMilis
	 * @param pageStartTimeInMilis
	 * @param profile
	 * @param pageId
	 * @param pageInstance
	 * @param pageName
	 * @return
	 */
	public String saveHar(Har browserMobHar, String browserName, String partition, long pageEndTimeInMilis, long pageStartTimeInMilis, String profile, int pageId, int pageInstance, String pageName) {	
		try {
			if(RDTMain.debugLevel > 0)
				Log.debugLog(className, "saveHar", "", "","save Har initiated for Page- "+pageName+" having pageId-"+pageId);
			String harStr = "";
			Har har = null;
			// Filter entries by method and URL pattern
			try {
				//logic to add har exclude url patterns 
				har=browserMobHar;
				HarLog logHar=new HarLog();
					logHar.setBrowser(har.getLog().getBrowser());
					logHar.setCreator(har.getLog().getCreator());
					logHar.setComment(har.getLog().getComment());
					
					//adding pages to har
					har.getLog().getPages().forEach(page -> {						
						logHar.addPage(page);
					});
					if(har != null) {

						// CONNECT tunnel entries are dropped, as are entries whose URL matches an
						// exclude pattern. Entries without a request are also skipped.
						for (int i = 0; i < har.getLog().getEntries().size(); i++) {
							if (har.getLog().getEntries().get(i).getRequest() != null) {

								 HarRequest request = har.getLog().getEntries().get(i).getRequest();
								 if(request.getMethod().equals("CONNECT")) continue;
								//check url patterns
									if(!checkForExcludeUrlPattern(request.getUrl()))
									logHar.addEntry(har.getLog().getEntries().get(i));
									else
										System.out.println("Skipped URL"+request.getUrl());
							}
						}
					}
					// A fresh Har wraps only the filtered log, so calculateHar below only sees the
					// entries that were kept.
					har=new Har();
					har.setLog(logHar);
				harStr = har.toString();
				
				if(RDTMain.debugLevel > 0) 
				Log.debugLog(className, "saveHar", "", "","HAR: "+ harStr);
				if (har == null && RDTMain.debugLevel>0) {
					Log.debugLog(className, "saveHar", "", "","har is null");
				}
			} catch (Exception e) {
				Log.stackTraceLog(className, "saveHar", "", "",e.getMessage(), e);
			}
			// Directories are created one level at a time with mkdir, so the TR directory (and the
			// partition directory when one is given) must already exist.
			String filePath = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/";
			if(RDTMain.debugLevel > 0)
				Log.debugLog(className, "saveHar", "", "","filePath" + filePath);
			String harName = calculateFileName(nsApi, pageEndTimeInMilis, pageInstance, pageId);// har file name
			harName = "P_"+pageName+"+"+profile+"+"+harName+".har";
			
			if(RDTMain.debugLevel > 0)
				Log.debugLog(className, "saveHar", "", "","harName :" + harName);
			try {
				File file;
				// An empty partition string puts rbu_logs directly under the test directory.
				if (partition.equals("")) {
					file = new File(filePath + "rbu_logs/");
					if (!file.isDirectory()) {
						file.mkdir();// Make Directory
					}
					filePath = filePath + "rbu_logs/";
				} else {
					file = new File(filePath + partition + "/" + "rbu_logs/");
					if (!file.isDirectory()) {
						file.mkdir();// Make Directory
					}
					filePath = filePath + partition + "/" + "rbu_logs/";
				}
				// Create Directory for har files only
				file = new File(filePath + "harp_files/");
				if (!file.isDirectory())
					file.mkdir();
				
				String harFileNameFullPath = filePath + "harp_files/" + harName;
				
				// Write the filtered har to its file
				try (FileOutputStream fos = new FileOutputStream(harFileNameFullPath)) {
					har.writeTo(fos);// write har data in FileOutput Stream object
				}
				
				try {
					// The stats key is the full file path, whereas saveHarWithEmpty keys its entry
					// by the bare file name.
					calculateHar(har, harFileNameFullPath, browserName, pageId, pageStartTimeInMilis);
					if(RDTMain.debugLevel > 0)
						Log.debugLog(className, "saveHar", null, null, "Har Stats calculated for - "+harName);
				} catch (Exception e) {
					Log.stackTraceLog(className, "saveHar", "", "Exception: ", e.getMessage(), e);
				}
				// The path is returned even if calculating the stats failed, because that failure
				// is caught just above.
				return harFileNameFullPath;
			} catch (Exception e) {
				Log.stackTraceLog(className, "saveHar", "", "Exception= ", e.getMessage(), e);
				return null;
			}

		} catch (Exception e) {
			Log.stackTraceLog(className, "saveHar", "", "Exception- ", e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * This function is used to matches url with given exculde url patterns
	 * @param url
	 * @return
	 */
	private boolean checkForExcludeUrlPattern(String url) {
		RDTConf rdtConf = RDTFileConfig.loadConfigFile();
		if(rdtConf == null || rdtConf.getExcludeUrlPatterns() == null ) {
			return false;
		}
		for(String pattern : rdtConf.getExcludeUrlPatterns()) {
			// This is a plain substring match, not a regular expression, and the first matching
			// pattern wins.
			if(url.contains(pattern)) {
				if(RDTMain.debugLevel > 0)
					Log.debugLogAlways(className, "checkForExcludeUrlPattern","","", "Excluding URL: "+url+" matching pattern: "+pattern);		
				return true;// returns true for url patter excluded
			}
		}
		return false;// returns false for url which is not excluded
	}

	/**
	 * This method is used to save empty har 
	 * @param partition
	 * @param pageEndTimeInMilis
	 * @param profile
	 * @param pageId
	 * @param pageInstance
	 * @param pageName
	 * @return
	 */
	public String saveHarWithEmpty(String partition, long pageEndTimeInMilis, String profile, int pageId, int pageInstance, String pageName) {	
		
		// har file name create and run test
		String harName = calculateFileName(nsApi, pageEndTimeInMilis, pageInstance, pageId);// har file name
		harName = "P_"+pageName+"+"+profile+"+"+harName+".har";
		// The partition is always inserted here, so an empty partition yields a double slash,
		// unlike saveHar. writeByteArrayToFile creates any missing parent directories.
		String harNameWithAbsolutePath = RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/"+partition+"/rbu_logs/harp_files/"+ harName;
		try {
			FileUtils.writeByteArrayToFile(new File(harNameWithAbsolutePath), "{}".getBytes());
		} catch (IOException e) {
			Log.stackTraceLog(className, "saveHarWithEmpty", "", "Exception- ", e.getMessage(), e);
		}
		RDTHarData harDataObj = new RDTHarData();
		harDataObj.setPageId(pageId);
		harDataObj.setHarName(harNameWithAbsolutePath);
		harDataObj.setPageStatus(nsApi.getPageStatus());
		// Only the page id, name and status are set on this entry. Every other stat keeps its
		// RDTHarData default.
		rbuStatsList.put(harName, harDataObj);
		return harName;
	}
}

/*
 * Runs the page lifecycle for web browsers in cloud mode, capturing traffic through the configured
 * proxy or, when the proxy is not enabled, through a HarBuilder made in the constructor. The
 * proxy-enabled setting chooses the path in startPageInternal and endPageInternal, and the
 * presence of harBuilder chooses it in sendRBUStatsToCJVM. A page starts with a HAR reset,
 * registration, a runtime start call and partition lookup. endPageInternal fills the page table,
 * dumps source, saves the HAR by the chosen path, then reports the page end to the runtime and
 * aborts the session on a -1 answer.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTUtils;
import com.dorrerio.selenium.chromedriver.HarBuilder;

import java.util.ArrayList;

import pac1.Bean.Log;

import pacJnvmApi.EndSessionError;
import pacJnvmApi.NSApi;
import pacJnvmApi.NsNvmMsgDef;

public class RDTCloudWebActionImpl extends RDTActionImpl {
	/**
	 * Assigned only when the proxy is not enabled at construction; otherwise stays null.
	 */
	public HarBuilder harBuilder = null;
	/**
	 * Threads that sendRBUStatsToCJVM waits on before calling setRBUStats; while null, the wait is
	 * skipped.
	 */
	private ArrayList<Thread> threadList;

	/**
	 * Constructor of rdt action for web cloud
	 * 
	 * @param testConfig
	 */
	public RDTCloudWebActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		super(testConfig, nsApi, session);
		if (!testConfig.isProxyEnabled()) {
			harBuilder = RDTUtils.initSeleniumHarBuilder(testConfig, nsApi);
		}
	}

	@Override
	public int startPageInternal(int pageId, String pageName) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudWebActionImpl.class.getName(), "startPageInternal", null, null,
					"method called with args : pageId = " + pageId + ", pagename = " + pageName);

		if (testConfig.isProxyEnabled()) {
			testConfig.getRdtProxy().resetHar(pageName);
		} else {
			harBuilder.clearEntries(driver);
		}

		// Here the page is registered before the runtime start call, the reverse of the cloud
		// native order.
		addPage(pageId, pageName);	
		NsNvmMsgDef.NsMsg2_IS startPageResp = this.nsApi.ns_start_page_internal(pageId);
		  if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudWebActionImpl.class.getName(), "startPageInternal", null, null,
					"nsApi.ns_start_page_internal response for pageId = " + pageId + " response -  pageinstance = "
							+ (startPageResp != null ? startPageResp.getField1() + ", " + startPageResp.getField2() : "null"));
		  
		RDTPageTable pageTable = getPageTable(pageId);
		// Field2 is split on '|' and its third field taken as the partition, e.g. "x|y|p" gives
		// "p"; fewer than three fields throws ArrayIndexOutOfBoundsException.
		if(startPageResp != null && startPageResp.hasField2() ) {
			  String[] pageResponseStr = startPageResp.getField2().split("\\|");
			  String partition = pageResponseStr[2];
			  pageTable.setPagePartition(partition);
		}
		else {
			// With no response or no field2, the partition is read with
			// RDTUtils.getCurrentPartition.
			String partition = RDTUtils.getCurrentPartition();
			if (RDTMain.debugLevel > 0) 
				Log.debugLog(RDTCloudWebActionImpl.class.getName(), "startPageInternal", null, null,
						"Response from CVM is either null or field2 is null. Taking partition id from file - "+ partition);
			pageTable.setPagePartition(partition);
		}
		
		// The start time is read after the HAR reset and runtime call, so neither counts toward
		// the page interval.
		pageTable.setPageStartTimeInMilis(System.currentTimeMillis());
		return 0;
	}

	@Override
	public int endPageInternal(NSElement nsEle, int pageId, String pageName, int pageStatus) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudWebActionImpl.class.getName(), "endPageInternal", null, null,
					"method called with args : pageId = " + pageId + ", pagename = " + pageName + ", pageStats="
							+ pageStatus);
		// Refreshes the inherited driver from the session for the page-source and HAR calls below.
		this.driver = session.get_nativeDriver();

		RDTPageTable pageTable = getPageTable(pageId);
		pageTable.setPageEndTimeInMilis(System.currentTimeMillis());
		// Both times are long, so the division truncates to whole seconds: 3500 ms gives 3, not
		// 3.5.
		pageTable.setTotalPageInterValTime((pageTable.getPageEndTimeInMilis() - pageTable.getPageStartTimeInMilis()) / 1000);
		pageTable.setPageImageClipFormat(RDTUtils.getClipFormat(nsApi, pageId, "video_clip_"));
		this.nsApi.setPageStatus(pageStatus);
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudWebActionImpl.class.getName(), "endPageInternal", null, null,
					"pageTable = " + pageTable.toString());
		
		String pageSource = "";
		// A failure reading or dumping page source is only logged, so the HAR step still runs.
		try {			
			pageSource = driver.getPageSource();
			RDTUtils.createPageDumpFromSource(pageName, pageSource, pageTable.getPagePartition(), nsApi);
		} catch (Exception e) {
			Log.stackTraceLog(RDTCloudWebActionImpl.class.getName(), "endPageInternal", "", "", e.getMessage(), e);
		}
		
		if (testConfig.isProxyEnabled()) {
			String harName = "";
			// Only Chrome and Safari save a HAR here; for any other browser harName stays empty
			// and the hero update below is skipped.
			if (testConfig.isChromeBrowser()) {
				harName = testConfig.getRdtProxy().saveHar("default", pageId, pageName,
						RDTUtils.getBrowserNameParam(testConfig), pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(),
						pageTable.getPageStartTimeInMilis(), pageTable.getPageInstance(), nsApi);
			} else if (testConfig.isSafariBrowser()) {
				harName = testConfig.getRdtProxy().saveHar("default", pageId, pageName,
						RDTUtils.getBrowserNameParam(testConfig), pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(),
						pageTable.getPageStartTimeInMilis(), pageTable.getPageInstance(), nsApi);
			}
			
			if (RDTMain.debugLevel > 0) {
				Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Har name:" + harName);
			}
			// The hero locate time, cast to int, becomes the visually complete time of the RBU
			// stats entry keyed by this HAR's name; a zero time leaves it unset.
			if (harName != null && !harName.isEmpty() && nsEle != null && nsEle.getHeroElement() != null && nsEle.getHeroElement().getTimeTakenToLocateHeroElement() != 0) {
				testConfig.getRdtProxy().getRdtHar().getRbuStatsList().get(harName)
						.setVisuallyCompleteTime((int) nsEle.getHeroElement().getTimeTakenToLocateHeroElement());
			}
		} else {
			//setup har			
			boolean res =  harBuilder.saveHarNew(driver,driver.getCurrentUrl(), "default", pageName, 0, RDTUtils.getBrowserNameParam(testConfig), 2, 60);
			// res is only logged, so a failed saveHarNew does not stop the page end.
			if (RDTMain.debugLevel > 0) {
				Log.debugLog(RDTLocalWebActionImpl.class.getName(), "endPageInternal", null, null, "Is har file saved:" + res);
			}
		}
		pageTable.setPageLoadTime(nsApi.ns_get_page_loadTime());
		// The end message is load time, partition and '-', joined by '|': load time L with
		// partition P gives "L|P|-".
		NsNvmMsgDef.NsMsg2_II endPageResp = nsApi.ns_end_page_internal(pageId, pageStatus, pageTable.getPageLoadTime()+"|"+pageTable.getPagePartition()+"|-");
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudWebActionImpl.class.getName(), "endPageInternal", null, null,
					"nsApi.ns_end_page_internal response for pageId = " + pageId + " resp = " + endPageResp.getField1()
							+ ", " + endPageResp.getField2());

		// A field2 of -1 from the runtime throws EndSessionError instead of returning 0.
		if (endPageResp.getField2() == -1) {
			throw new EndSessionError("Aborting session on page failure in CJVM");
		}
		return 0;
	}

	@Override
	public void sendRBUStatsToCJVM() {
		try {
			if (RDTMain.debugLevel > 0)
				Log.debugLog(RDTCloudWebActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null,
						"harBuilder " + harBuilder);
			// With a builder, each listed thread is busy-waited on with Thread.yield until it
			// dies, then setRBUStats takes over; without one, each proxy RBU stats message is sent
			// directly.
			if (harBuilder != null) {
				if (threadList != null) {
					for (Thread t : threadList)
						// wait until each worker thread has finished
						while (t.isAlive())
							Thread.yield();
				}
				harBuilder.setRBUStats();
			} else {
				// An exception in any send stops the loop; the catch below logs it and the
				// remaining entries go unsent.
				testConfig.getRdtProxy().getRdtHar().getRbuStatsList().forEach((harName, harObj) -> {
					nsApi.ns_send_rbu_stats(harObj.getMessage());
					if (RDTMain.debugLevel > 0) {
						Log.debugLog(RDTCloudWebActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null,
								"har data msg:" + harObj.getMessage());
					}
				});
			}
		} catch (Exception e) {
			Log.stackTraceLog(RDTCloudWebActionImpl.class.getName(), "sendRBUStatsToCJVM", "", "", e.getMessage(), e);
		}
	}
	
}

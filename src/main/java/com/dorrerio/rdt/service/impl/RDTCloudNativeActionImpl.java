/*
 * Runs the page lifecycle for native apps in cloud mode, using the testConfig, nsApi, session,
 * driver and page tables inherited from RDTActionImpl. startPageInternal resets the proxy HAR when
 * the proxy is not disabled, tells the runtime the page started, then records the partition and
 * start time in that page's table. endPageInternal, called later with the same pageId, stamps the
 * end time, dumps the page source, saves a HAR through the proxy and copies hero-element timing
 * into its RBU stats entry. sendRBUStatsToCJVM then sends the collected RBU stats messages to the
 * runtime.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTUtils;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;
import pacJnvmApi.NsNvmMsgDef;

public class RDTCloudNativeActionImpl extends RDTActionImpl {

	public RDTCloudNativeActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		super(testConfig, nsApi, session);
	}

	@Override
	public int startPageInternal(int pageId, String pageName) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "startPageInternal", null, null,
					"method called with args : pageId = " + pageId + ", pagename = " + pageName);
		if (!testConfig.isProxyDisabled()) {
		  testConfig.getRdtProxy().resetHar(pageName);
		}
		NsNvmMsgDef.NsMsg2_IS startPageResp = this.nsApi.ns_start_page_internal(pageId);
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "startPageInternal", null, null,
					"nsApi.ns_start_page_internal response for pageId = " + pageId + " response -  pageinstance = "
							+ (startPageResp != null ? startPageResp.getField1() + ", " + startPageResp.getField2() : "null"));
		
		// The page is registered before its table is fetched and filled below.
		addPage(pageId, pageName);
		RDTPageTable pageTable = getPageTable(pageId);
		// Field2 is split on '|' and its third field taken as the partition, e.g. field2 "x|y|p"
		// gives "p"; fewer than three fields throws ArrayIndexOutOfBoundsException.
		if(startPageResp != null && startPageResp.hasField2() ) {
			String[] pageResponseStr = startPageResp.getField2().split("\\|");
			String partition = pageResponseStr[2];
			pageTable.setPagePartition(partition);
		}
		else {
			// With no response or no field2, the partition comes from RDTUtils.getCurrentPartition
			// instead.
			String partition = RDTUtils.getCurrentPartition();
			if (RDTMain.debugLevel > 0) 
				Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "startPageInternal", null, null,
						"Response from CVM is either null or field2 is null. Taking partition id from file - "+ partition);
			pageTable.setPagePartition(partition);
		}
		// The start time is read after the proxy reset and runtime call, so neither counts toward
		// the page interval.
		pageTable.setPageStartTimeInMilis(System.currentTimeMillis());
		pageTable.setPageId(pageId);
		return 0;
	}

	@Override
	public int endPageInternal(NSElement nsEle, int pageId, String pageName, int pageStats) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "endPageInternal", null, null,
					"method called with args : pageId = " + pageId + ", pagename = " + pageName + ", pageStats="
							+ pageStats);
		// Refreshes the inherited driver from the session, so page source comes from the session's
		// current driver.
		this.driver = session.get_nativeDriver();

		RDTPageTable pageTable = getPageTable(pageId);
		pageTable.setPageEndTimeInMilis(System.currentTimeMillis());
		// Dividing by 1000D keeps fractions: start 1000 ms and end 3500 ms give 2.5 seconds.
		pageTable.setTotalPageInterValTime(
				(pageTable.getPageEndTimeInMilis() - pageTable.getPageStartTimeInMilis()) / 1000D);
		pageTable.setPageImageClipFormat(RDTUtils.getClipFormat(nsApi, pageId, "video_clip_"));
		this.nsApi.setPageStatus(pageStats);
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "endPageInternal", null, null,
					"pageTable = " + pageTable.toString());

		String pageSource = "";
		// A failure reading or dumping the page source is only logged, so the HAR is still saved
		// below.
		try {
			pageSource = driver.getPageSource();
			RDTUtils.createPageDumpFromSource(pageName, pageSource, pageTable.getPagePartition(), nsApi);
		} catch (Exception e) {
			Log.stackTraceLog(RDTCloudNativeActionImpl.class.getName(), "endPageInternal", "", "", e.getMessage(), e);
		}
		
		String harName = "";
		if (testConfig.isProxyDisabled()) {
			harName = testConfig.getRdtProxy().saveHarWithDefault("default", pageId, pageName,
					pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(),
					pageTable.getPageInstance(), nsApi);
		} else {
			harName = testConfig.getRdtProxy().saveHar("default", pageId, pageName,
					RDTUtils.getBrowserNameParam(testConfig),
					pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(),
					pageTable.getPageStartTimeInMilis(), pageTable.getPageInstance(),
					nsApi);
		}
		
		// The hero locate time, cast to int, becomes the visually complete time of the RBU stats
		// entry keyed by this HAR's name; a zero time leaves it unset.
		if (harName != null && nsEle != null && nsEle.getHeroElement() != null
				&& nsEle.getHeroElement().getTimeTakenToLocateHeroElement() != 0) {
			testConfig.getRdtProxy().getRdtHar().getRbuStatsList().get(harName).setVisuallyCompleteTime(
					(int) nsEle.getHeroElement().getTimeTakenToLocateHeroElement());
		}
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "endPageInternal", null, null, "Har name:" + harName);
	
		// Returns 0 for any pageStats; the status only goes to nsApi and the page table.
		pageTable.setPageLoadTime(nsApi.ns_get_page_loadTime());
		pageTable.setPageStatus(pageStats);
		return 0;
	}

	@Override
	public void sendRBUStatsToCJVM() {		
		try {
			if (RDTMain.debugLevel > 0)
				Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null,
						"method called.");
			// Messages are sent in the map's iteration order; an exception in any send is caught
			// outside the loop, so the remaining entries are skipped and only a stack trace is
			// logged.
			testConfig.getRdtProxy().getRdtHar().getRbuStatsList().forEach((harName, harObj) -> {
				nsApi.ns_send_rbu_stats(harObj.getMessage());
				
			if (RDTMain.debugLevel > 0) {
				Log.debugLog(RDTCloudNativeActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null,
						"har data msg:" + harObj.getMessage() + ", RDTHar toString="+harObj.toString());
			}
		});
		} catch (Exception e) {
			Log.stackTraceLog(RDTCloudNativeActionImpl.class.getName(), "sendRBUStatsToCJVM", "", "", e.getMessage(), e);
		}
	}

}

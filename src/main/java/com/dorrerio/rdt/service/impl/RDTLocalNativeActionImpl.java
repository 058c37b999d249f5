/*
 * Runs the page lifecycle for native apps in local mode, where the proxy is required:
 * startPageInternal throws EndSessionError if no proxy is configured. A page starts by resetting
 * the proxy HAR, registering the page, and recording the runtime's partition and the start time in
 * the page's table. endPageInternal fills the same table, dumps the page source, saves the proxy
 * HAR and attaches hero-element timing. It then reports the page end to the runtime and aborts on
 * a -1 answer. sendRBUStatsToCJVM later sends the collected RBU stats messages.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.util.RDTUtils;

import pac1.Bean.Log;

import pacJnvmApi.EndSessionError;
import pacJnvmApi.NSApi;
import pacJnvmApi.NsNvmMsgDef;

public class RDTLocalNativeActionImpl extends RDTActionImpl {

	public RDTLocalNativeActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
		super(testConfig, nsApi, session);
	}

	@Override
	public int startPageInternal(int pageId, String pageName) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "startPageInternal", null, null,
					"method called with args : pageId = " + pageId + ", pagename = " + pageName);
		// The clock is read before the proxy check and runtime call, so the recorded start
		// includes their time.
		long pageStartTime =System.currentTimeMillis() ;
		// Checked before any state changes, so a missing proxy leaves no page registered.
		if(testConfig.getRdtProxy() == null){
			throw new EndSessionError("Aborting session as proxy port is not set");
		}
		testConfig.getRdtProxy().resetHar(pageName);	
		addPage(pageId, pageName);
		NsNvmMsgDef.NsMsg2_IS startPageResp = this.nsApi.ns_start_page_internal(pageId);
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "startPageInternal", null, null,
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
				Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "startPageInternal", null, null,
						"Response from CVM is either null or field2 is null. Taking partition id from file - "+ partition);
			pageTable.setPagePartition(partition);
		}
		
		pageTable.setPageStartTimeInMilis(pageStartTime);	
		return 0;
	}

	@Override
	public int endPageInternal(NSElement nsEle, int pageId, String pageName, int pageStats) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "endPageInternal", null, null,
					"method called with args : pageId = " + pageId + ", pagename = " + pageName + ", pageStats="
							+ pageStats);
		// Refreshes the inherited driver from the session so the page source matches the session's
		// current driver.
		this.driver = session.get_nativeDriver();

		RDTPageTable pageTable = getPageTable(pageId);
		pageTable.setPageEndTimeInMilis(System.currentTimeMillis());
		// Both times are long, so the division truncates to whole seconds: 2999 ms gives 2.
		pageTable.setTotalPageInterValTime((pageTable.getPageEndTimeInMilis() - pageTable.getPageStartTimeInMilis()) / 1000);
		pageTable.setPageImageClipFormat(RDTUtils.getClipFormat(nsApi, pageId, "video_clip_"));
		this.nsApi.setPageStatus(pageStats);
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "endPageInternal", null, null,
					"pageTable = " + pageTable.toString());
		
		String pageSource = "";
		// A failure reading or dumping page source is only logged, so the HAR is still saved
		// below.
		try {			
			pageSource = driver.getPageSource();
			RDTUtils.createPageDumpFromSource(pageName, pageSource, pageTable.getPagePartition(), nsApi);
		} catch (Exception e) {
			Log.stackTraceLog(RDTLocalNativeActionImpl.class.getName(), "endPageInternal", "", "", e.getMessage(), e);
		}
		
		// startPageInternal, run first for this pageId, has already required a non-null proxy.
		String harName = testConfig.getRdtProxy().saveHar("default", pageId, pageName,
				RDTUtils.getBrowserNameParam(testConfig), pageTable.getPagePartition(), pageTable.getPageEndTimeInMilis(),
				pageTable.getPageStartTimeInMilis(), pageTable.getPageInstance(), nsApi);

		// The hero locate time, cast to int, becomes the visually complete time of the RBU stats
		// entry keyed by this HAR's name; a zero time leaves it unset.
		if (harName != null && nsEle != null && nsEle.getHeroElement() != null
				&& nsEle.getHeroElement().getTimeTakenToLocateHeroElement() != 0) {
			testConfig.getRdtProxy().getRdtHar().getRbuStatsList().get(harName)
					.setVisuallyCompleteTime((int) nsEle.getHeroElement().getTimeTakenToLocateHeroElement());
		}
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "endPageInternal", null, null, "Har name: " + harName);
	
		pageTable.setPageLoadTime(nsApi.ns_get_page_loadTime());
		// The end message joins load time, partition and '-' with '|': load time L and partition P
		// give "L|P|-".
		NsNvmMsgDef.NsMsg2_II endPageResp = nsApi.ns_end_page_internal(pageId, pageStats, pageTable.getPageLoadTime()+"|"+pageTable.getPagePartition()+"|-");
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "endPageInternal", null, null,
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
				Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null,
						"method called.");
			// An exception in any send stops the loop; the catch below logs it and the remaining
			// entries go unsent.
			testConfig.getRdtProxy().getRdtHar().getRbuStatsList().forEach((harName, harObj) -> {
				nsApi.ns_send_rbu_stats(harObj.getMessage());
				if (RDTMain.debugLevel > 0) {
					Log.debugLog(RDTLocalNativeActionImpl.class.getName(), "sendRBUStatsToCJVM", null, null,
							"har data msg:" + harObj.getMessage());
				}
			});
		} catch (Exception e) {
			Log.stackTraceLog(RDTLocalNativeActionImpl.class.getName(), "sendRBUStatsToCJVM", "", "", e.getMessage(), e);
		}
	}

}

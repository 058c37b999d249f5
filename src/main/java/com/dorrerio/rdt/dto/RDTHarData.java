/*
 * Carries the timing, size, request and session figures gathered for one page, plus identifying
 * values such as the HAR name, browser type, device name and page id. Values are filled through
 * the setters and read back one by one or as a single pipe-separated line from getMessage. That
 * line has a fixed order that differs from the declaration order. Numeric fields start at -1 or 0
 * and keep that value when nothing sets them, so the default itself appears in the output.
 */
package com.dorrerio.rdt.dto;

/**
 * This class DTO RDT model
 *
 */
public class RDTHarData {
	
	private String harName;
	/**
	 * Some fields start at -1 and others at 0; anything reading getMessage receives these starting
	 * values unchanged when no setter ran.
	 */
	private long onLoadTime = -1;
	private long onContentLoadTime = -1;
	private long overallTime = 0;
	private int timeToInteract = -1;
	private int startRenderTime = -1;
	private int visuallyCompleteTime = -1;
	private int httpRequests = 0;
	private int httpRequestsFromCache = -1;
	private int bytesReceived = 0;
	private int bytesSent = 0;
	private int pageWeight = 0;
	private int jsSize = 0;
	private int htmlSize = 0;
	private int imageSize = 0;
	private int cssSize = 0;
	private int domElements = 0;
	private int pageSpeedMetrics = -1;
	private long backendResponse = 0;
	private int akamaiOffLoad = 0;
	private int pageAvailability = 0;
	private int sessionCompleted = 0;
	private int sessionSuccess = 0;
	/**
	 * minStartTime and maxEndTime are printed by toString but are not part of getMessage.
	 */
	private long minStartTime = 0;
	private long maxEndTime = 0;
	private long firstStartTime = 0;
	/**
	 * The browser type is a string starting at "0", and the device name starts as
	 * "Desktop:Chrome"; both go into getMessage verbatim.
	 */
	private String browserType = "0";
	private int pageStatus = -1;
	private String RDTDeviceName = "Desktop:Chrome";
	private int jsProfilingVal = 0;
	private int speedIndex = -1;
	private int pageId = -1;
	private long pageStartTime = -1;
	
	public RDTHarData() {

	}

	public String getHarName() {
		return harName;
	}

	public void setHarName(String harName) {
		this.harName = harName;
	}

	public long getOnLoadTime() {
		return onLoadTime;
	}

	public void setOnLoadTime(long onLoadTime) {
		this.onLoadTime = onLoadTime;
	}

	public long getOnContentLoadTime() {
		return onContentLoadTime;
	}

	public void setOnContentLoadTime(long onContentLoadTime) {
		this.onContentLoadTime = onContentLoadTime;
	}

	public long getOverallTime() {
		return overallTime;
	}

	public void setOverallTime(long overallTime) {
		this.overallTime = overallTime;
	}

	public int getTimeToInteract() {
		return timeToInteract;
	}

	public void setTimeToInteract(int timeToInteract) {
		this.timeToInteract = timeToInteract;
	}

	public int getStartRenderTime() {
		return startRenderTime;
	}

	public void setStartRenderTime(int startRenderTime) {
		this.startRenderTime = startRenderTime;
	}

	public int getVisuallyCompleteTime() {
		return visuallyCompleteTime;
	}

	public void setVisuallyCompleteTime(int visuallyCompleteTime) {
		this.visuallyCompleteTime = visuallyCompleteTime;
	}

	public int getHttpRequests() {
		return httpRequests;
	}

	public void setHttpRequests(int httpRequests) {
		this.httpRequests = httpRequests;
	}

	public int getHttpRequestsFromCache() {
		return httpRequestsFromCache;
	}

	public void setHttpRequestsFromCache(int httpRequestsFromCache) {
		this.httpRequestsFromCache = httpRequestsFromCache;
	}

	public int getBytesReceived() {
		return bytesReceived;
	}

	public void setBytesReceived(int bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public int getBytesSent() {
		return bytesSent;
	}

	public void setBytesSent(int bytesSent) {
		this.bytesSent = bytesSent;
	}

	public int getPageWeight() {
		return pageWeight;
	}

	public void setPageWeight(int pageWeight) {
		this.pageWeight = pageWeight;
	}

	public int getJsSize() {
		return jsSize;
	}

	public void setJsSize(int jsSize) {
		this.jsSize = jsSize;
	}

	public int getHtmlSize() {
		return htmlSize;
	}

	public void setHtmlSize(int htmlSize) {
		this.htmlSize = htmlSize;
	}

	public int getImageSize() {
		return imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public int getCssSize() {
		return cssSize;
	}

	public void setCssSize(int cssSize) {
		this.cssSize = cssSize;
	}

	public int getDomElements() {
		return domElements;
	}

	public void setDomElements(int domElements) {
		this.domElements = domElements;
	}

	public int getPageSpeedMetrics() {
		return pageSpeedMetrics;
	}

	public void setPageSpeedMetrics(int pageSpeedMetrics) {
		this.pageSpeedMetrics = pageSpeedMetrics;
	}

	public long getBackendResponse() {
		return backendResponse;
	}

	public void setBackendResponse(long backendResponse) {
		this.backendResponse = backendResponse;
	}

	public int getAkamaiOffLoad() {
		return akamaiOffLoad;
	}

	public void setAkamaiOffLoad(int akamaiOffLoad) {
		this.akamaiOffLoad = akamaiOffLoad;
	}

	public int getPageAvailability() {
		return pageAvailability;
	}

	public void setPageAvailability(int pageAvailability) {
		this.pageAvailability = pageAvailability;
	}

	public int getSessionCompleted() {
		return sessionCompleted;
	}

	public void setSessionCompleted(int sessionCompleted) {
		this.sessionCompleted = sessionCompleted;
	}

	public int getSessionSuccess() {
		return sessionSuccess;
	}

	public void setSessionSuccess(int sessionSuccess) {
		this.sessionSuccess = sessionSuccess;
	}

	public long getMinStartTime() {
		return minStartTime;
	}

	public void setMinStartTime(long minStartTime) {
		this.minStartTime = minStartTime;
	}

	public long getMaxEndTime() {
		return maxEndTime;
	}

	public void setMaxEndTime(long maxEndTime) {
		this.maxEndTime = maxEndTime;
	}

	public long getFirstStartTime() {
		return firstStartTime;
	}

	public void setFirstStartTime(long firstStartTime) {
		this.firstStartTime = firstStartTime;
	}

	public String getBrowserType() {
		return browserType;
	}

	public void setBrowserType(String browserType) {
		this.browserType = browserType;
	}

	public int getPageStatus() {
		return pageStatus;
	}

	public void setPageStatus(int pageStatus) {
		this.pageStatus = pageStatus;
	}

	public String getRDTDeviceName() {
		return RDTDeviceName;
	}

	public void setRDTDeviceName(String rDTDeviceName) {
		RDTDeviceName = rDTDeviceName;
	}

	public int getJsProfilingVal() {
		return jsProfilingVal;
	}

	public void setJsProfilingVal(int jsProfilingVal) {
		this.jsProfilingVal = jsProfilingVal;
	}

	public int getSpeedIndex() {
		return speedIndex;
	}

	public void setSpeedIndex(int speedIndex) {
		this.speedIndex = speedIndex;
	}
	
	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}
	
	public long getPageStartTime() {
		return pageStartTime;
	}

	public void setPageStartTime(long pageStartTime) {
		this.pageStartTime = pageStartTime;
	}
	
	/**
	 * Lists every field, including minStartTime and maxEndTime, which getMessage leaves out.
	 */
	@Override
	public String toString() {
		return "RDTHarData [harName=" + harName + ", onLoadTime=" + onLoadTime + ", onContentLoadTime="
				+ onContentLoadTime + ", overallTime=" + overallTime + ", timeToInteract=" + timeToInteract
				+ ", startRenderTime=" + startRenderTime + ", visuallyCompleteTime=" + visuallyCompleteTime
				+ ", httpRequests=" + httpRequests + ", httpRequestsFromCache=" + httpRequestsFromCache
				+ ", bytesReceived=" + bytesReceived + ", bytesSent=" + bytesSent + ", pageWeight=" + pageWeight
				+ ", jsSize=" + jsSize + ", htmlSize=" + htmlSize + ", imageSize=" + imageSize + ", cssSize=" + cssSize
				+ ", domElements=" + domElements + ", pageSpeedMetrics=" + pageSpeedMetrics + ", backendResponse="
				+ backendResponse + ", akamaiOffLoad=" + akamaiOffLoad + ", pageAvailability=" + pageAvailability
				+ ", sessionCompleted=" + sessionCompleted + ", sessionSuccess=" + sessionSuccess + ", minStartTime="
				+ minStartTime + ", maxEndTime=" + maxEndTime + ", firstStartTime=" + firstStartTime + ", browserType="
				+ browserType + ", pageStatus=" + pageStatus + ", RDTDeviceName=" + RDTDeviceName + ", jsProfilingVal="
				+ jsProfilingVal + ", speedIndex=" + speedIndex + ", pageId=" + pageId + ", pageStartTime=" + pageStartTime + "]";
	}
	
	/**
	 * Joins 30 values with "|" in a fixed order, so adding, removing or moving one shifts every
	 * later position for anything that splits the line by index. The order differs from the
	 * declarations: onContentLoadTime comes before onLoadTime, cssSize before imageSize, and the
	 * offload value before backendResponse. harName is at position 22, and pageStartTime is always
	 * last. A fresh instance starts "-1|-1|0|-1|-1|-1|0|-1|0|0|..." and writes an unset harName as
	 * the text null.
	 */
	public String getMessage() {
		return onContentLoadTime + "|" + onLoadTime + "|" + overallTime + "|" + timeToInteract + "|" + startRenderTime
				+ "|" + visuallyCompleteTime + "|" + httpRequests + "|" + httpRequestsFromCache + "|" + bytesReceived
				+ "|" + bytesSent + "|" + pageWeight + "|" + jsSize + "|" + cssSize + "|" + imageSize + "|"
				+ domElements + "|" + pageSpeedMetrics + "|" + akamaiOffLoad + "|" + backendResponse + "|"
				+ pageAvailability + "|" + sessionCompleted + "|" + sessionSuccess + "|" + harName + "|"
				+ browserType + "|" + firstStartTime + "|" + pageStatus + "|" + RDTDeviceName + "|" + jsProfilingVal
				+ "|" + speedIndex+ "|" +pageId+ "|" +pageStartTime;
	}

}

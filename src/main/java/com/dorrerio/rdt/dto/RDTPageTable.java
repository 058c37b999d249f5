/*
 * Holds one page's record in a test run: name, start and end times, think time, load time, total
 * interval, partition, image clip format, video name, id, status, instance number and two
 * assertion flags. The constructor takes only the page name, and everything else is filled through
 * setters. Fields without initializers start at Java's zero defaults. toString covers the run id,
 * times, name, media values and id, but leaves out status, instance and the assertion flags.
 */
package com.dorrerio.rdt.dto;

/**
 * This class DTO Page table
 *
 */
public class RDTPageTable {

	private int testRunId;
	private long pageStartTimeInMilis = 0;
	private long pageEndTimeInMilis = 0;
	/**
	 * No initializer here or on pageLoadTime and testRunId, so they read as 0 until set, the same
	 * as the fields explicitly set to 0.
	 */
	private long pageThinkTimeInMillis;
	private double pageLoadTime;
	private double totalPageInterValTime = 0;
	private String pageName = "";
	private String pagePartition = "";
	private String pageImageClipFormat = "";
	private String pageVideoName = "";
	/**
	 * pageId and pageInstance start at -1 while pageStatus starts at 0; readers see these values
	 * until a setter runs.
	 */
	private int pageId = -1;
	private int pageStatus = 0;
	// added for assertion
	private boolean assertionApplied = false;
	/**
	 * Starts false, so a new page neither has assertions applied nor stops the session on a failed
	 * assertion until the setters say otherwise.
	 */
	private boolean stopSessionOnAssertionFail = false;
	private int pageInstance = -1;
	
	/**
	 * The empty-string initializer on pageName is always overwritten here, so a null argument
	 * leaves the name null.
	 */
	public RDTPageTable(String pageName) {
		super();
		this.pageName = pageName;
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public long getPageStartTimeInMilis() {
		return pageStartTimeInMilis;
	}
	public void setPageStartTimeInMilis(long pageStartTimeInMilis) {
		this.pageStartTimeInMilis = pageStartTimeInMilis;
	}
	public long getPageEndTimeInMilis() {
		return pageEndTimeInMilis;
	}
	public void setPageEndTimeInMilis(long pageEndTimeInMilis) {
		this.pageEndTimeInMilis = pageEndTimeInMilis;
	}
	public double getTotalPageInterValTime() {
		return totalPageInterValTime;
	}
	public void setTotalPageInterValTime(double totalPageInterValTime) {
		this.totalPageInterValTime = totalPageInterValTime;
	}
	public String getPagePartition() {
		return pagePartition;
	}
	public void setPagePartition(String pagePartition) {
		this.pagePartition = pagePartition;
	}
	public String getPageVideoName() {
		return pageVideoName;
	}
	public void setPageVideoName(String pageVideoName) {
		this.pageVideoName = pageVideoName;
	}
	public String getPageImageClipFormat() {
		return pageImageClipFormat;
	}
	public void setPageImageClipFormat(String pageImageClipFormat) {
		this.pageImageClipFormat = pageImageClipFormat;
	}
	public long getPageThinkTimeInMillis() {
		return pageThinkTimeInMillis;
	}
	public void setPageThinkTimeInMillis(long pageThinkTimeInMillis) {
		this.pageThinkTimeInMillis = pageThinkTimeInMillis;
	}
	public int getTestRunId() {
		return testRunId;
	}
	public void setTestRunId(int testRunId) {
		this.testRunId = testRunId;
	}
	public double getPageLoadTime() {
		return pageLoadTime;
	}
	public void setPageLoadTime(double pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}
	public int getPageId() {
		return pageId;
	}
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}
	public int getPageStatus() {
		return pageStatus;
	}
	public void setPageStatus(int pageStatus) {
		this.pageStatus = pageStatus;
	}
	public boolean isAssertionApplied() {
	    return assertionApplied;
	  }
	
	  public void setAssertionApplied(boolean assertionApplied) {
	    this.assertionApplied = assertionApplied;
	  }
	
	  public boolean isStopSessionOnAssertionFail() {
	    return stopSessionOnAssertionFail;
	  }
	
	  public void setStopSessionOnAssertionFail(boolean stopSessionOnAssertionFail) {
	    this.stopSessionOnAssertionFail = stopSessionOnAssertionFail;
	  }
	  
	/**
	 * Status, instance and both assertion flags are not included, so they never show in this text.
	 */
	@Override
	public String toString() {
		return "RDTPageTable [testRunId=" + testRunId + ", pageStartTimeInMilis=" + pageStartTimeInMilis
				+ ", pageEndTimeInMilis=" + pageEndTimeInMilis + ", pageThinkTimeInMillis=" + pageThinkTimeInMillis
				+ ", pageLoadTime=" + pageLoadTime + ", totalPageInterValTime=" + totalPageInterValTime + ", pageName="
				+ pageName + ", pagePartition=" + pagePartition + ", pageImageClipFormat=" + pageImageClipFormat
				+ ", pageVideoName=" + pageVideoName + ", pageId=" + pageId +"]";
	}
	public int getPageInstance() {
		return pageInstance;
	}
	public void setPageInstance(int pageInstance) {
		this.pageInstance = pageInstance;
	}
}

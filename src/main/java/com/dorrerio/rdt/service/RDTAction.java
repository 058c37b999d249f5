/*
 * Declares the page lifecycle and user actions a test driver provides. A page is bracketed by
 * startPageInternal and endPageInternal, both keyed by page id and name. The gesture and
 * navigation calls take their targets as element strings. The last two methods locate elements by
 * a locator expression and value.
 */
package com.dorrerio.rdt.service;

import com.dorrerio.rdt.NSElement;

import org.openqa.selenium.WebElement;

public interface RDTAction {
	
	public int startPageInternal(int pageId, String pageName);
	
	/**
	 * pageStats is the status recorded for the page being ended; nsEle may carry hero-element
	 * timing for that page.
	 */
	public int endPageInternal(NSElement nsEle, int pageId, String pageName, int pageStats);
	
	public void doClick(int pageId, String pageName, String... elements);

	public void doSendKeys(int pageId, String pageName, String... elements);

	public void doSwipe(int pageId, String pageName, String... elements);

	public void doScroll(int pageId, String pageName, String... elements);
	
	public void doSwitchToPortrait(int pageId, String pageName, String... elements);
	
	public void doSwitchToLandscape(int pageId, String pageName, String... elements);

	public void doHideKeyboard(int pageId, String pageName, String... elements);

	public void doNavigateBack(int pageId, String pageName, String... elements);

	/**
	 * Polls for an element at pollTime intervals until timeout, and returns it as a WebElement.
	 */
	public WebElement waitForElement(NSElement nsEle, String locatorExp, String locatorVal, int pollTime,
            int timeout, boolean checkVisibilityFlag);
	
	/**
	 * Unlike waitForElement, takes no poll interval, timeout or visibility flag.
	 */
	public WebElement findElement(NSElement nsEle, String locatorExp, String locatorVal);
}

/*
 * Drives a mobile app or web page through a Selenium or Appium RemoteWebDriver, one test step at a
 * time. Each do* action follows the same shape: refresh the driver from the session, open the page
 * with startPageInternal, locate its target from "key=value" selectors, perform the gesture, and
 * wait for any hero element and hero-element assertions. It then closes the page with
 * endPageInternal and a status code: 0 for success, 1 for failure, and 38 when the target element
 * was not found. Element lookup runs from parseOptsAndLocateElement through waitForElement and
 * findElement to buildBy, which also writes each locator value onto the NSElement. When
 * rdtMainInstance reports a cross-platform build, ai_locator hints are turned into platform
 * locators by an agentic server and recorded in the cross-platform test data, with one retry after
 * an attempt to dismiss a popup.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.NSElement;
import com.dorrerio.rdt.NSHeroElement;
import com.dorrerio.rdt.RDTAssertion;
import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.CrossPlatformTestData;
import com.dorrerio.rdt.dto.RDTPageTable;
import com.dorrerio.rdt.dto.RDTSession;
import com.dorrerio.rdt.service.RDTAction;
import com.dorrerio.rdt.util.AgenticServerHelper;
import com.dorrerio.rdt.util.RDTUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.nativekey.AndroidKey;
import io.appium.java_client.android.nativekey.KeyEvent;
import io.appium.java_client.ios.IOSDriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Base class that holds the state every action shares: config, API handle, session, current driver
 * and the per-page table. getRDTActionImplObject picks the concrete subclass from the run mode.
 */
public abstract class RDTActionImpl implements RDTAction {

  /**
   * Supplies the timeouts (wait, hero-element wait, poll time), the run mode and the isWeb flag
   * that every action reads.
   */
  protected RDTTestConfig testConfig = null;
  /**
   * Used to evaluate parameterised selector values, to read the current page id and instance, and
   * to write debug trace lines.
   */
  protected NSApi nsApi = null;
  protected RDTSession session = null;
  /**
   * Reassigned from session.get_nativeDriver() at the start of each do* action. findElement,
   * buildBy callers, waitForElementInternal and handlePopup then all read this field rather than
   * the session.
   */
  protected RemoteWebDriver driver = null;
  /**
   * Maps page id to its RDTPageTable. handlePopup and the ai_locator conversions read it to turn
   * the current page id into a step name.
   */
  protected HashMap<Integer, RDTPageTable> pageTableMap = null;
  public String URL = "";
  /**
   * Stays null until setRdtMainInstance is called. While it is null, every cross-platform branch
   * in this class (ai_locator conversion, page-ready waits, popup handling) is skipped.
   */
  protected RDTMain rdtMainInstance = null;

  /**
   * Does not set driver, so it stays null until an action runs or setDriver is called. The page
   * table starts empty.
   */
  protected RDTActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    this.testConfig = testConfig;
    this.nsApi = nsApi;
    this.session = session;
    pageTableMap = new HashMap<>();
  }

  /**
   * The mode flags are checked in a fixed order and the first true one wins: cloud native, cloud
   * web, local native, local web. If none is set the method returns null, so callers must check
   * the result before use.
   */
  public static RDTActionImpl getRDTActionImplObject(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    if (testConfig.isNativeModeOnCloud()) {
      return new RDTCloudNativeActionImpl(testConfig, nsApi, session);
    } else if (testConfig.isWebModeOnCloud()) {
      return new RDTCloudWebActionImpl(testConfig, nsApi, session);
    } else if (testConfig.isNativeModeOnLocal()) {
      return new RDTLocalNativeActionImpl(testConfig, nsApi, session);
    } else if (testConfig.isWebModeOnLocal()) {
      return new RDTLocalWebActionImpl(testConfig, nsApi, session);
    }
    return null;
  }

  public abstract void sendRBUStatsToCJVM();

  /**
   * The page instance is read from nsApi at the moment of the call. A later call with the same
   * pageId replaces the earlier entry in pageTableMap.
   */
  protected void addPage(int pageId, String pageName) {
    // there is no handling of pageid getting duplicate.
    RDTPageTable pageTableObj = new RDTPageTable(pageName);
    pageTableObj.setPageInstance(nsApi.ns_get_pageInstance());
    pageTableMap.put(pageId, pageTableObj);
  }

  /**
   * Returns null for a page id that was never added or set.
   */
  public RDTPageTable getPageTable(int pageId) {
    return pageTableMap.get(pageId);
  }

  /**
   * Returns the live map held by this object, so changes made by the caller show up in every later
   * page lookup.
   */
  public HashMap<Integer, RDTPageTable> getPageTableMap() {
    return pageTableMap;
  }

  /**
   * Scans the fields for HERO_ELEMENT_BEGIN … HERO_ELEMENT_END blocks and builds one assertion per
   * closed block from the fields between the two markers. Fields outside a block are ignored. For
   * example, ["id=a","HERO_ELEMENT_BEGIN","x","y","HERO_ELEMENT_END"] yields one assertion parsed
   * from ["x","y"]. A block that is never closed yields nothing. The result is never null; it is
   * empty when no block exists.
   */
  public List<RDTAssertion> parseHeroElementsAsAssertions(String... fields) {
    Log.debugLogAlways(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", null, null, "Method called ");
    // this will keep track if we are in hero element config or not.
    boolean inHeroElementConfig = false;
    List<RDTAssertion> assertions = new ArrayList<>();
    RDTAssertion curAssertion = null;
    List<String> args = new ArrayList<>();
    for (String field : fields) {
      // A second BEGIN before an END starts a fresh assertion and drops the fields gathered so
      // far.
      if (field.equals("HERO_ELEMENT_BEGIN")) {
        inHeroElementConfig = true;
        curAssertion = new RDTAssertion(this, nsApi, true);
        // args is reused across blocks. Clearing it keeps the fields of one block out of the next
        // block's conditions.
        args.clear();
      } else if (inHeroElementConfig) {
        if (field.equals("HERO_ELEMENT_END")) {
          inHeroElementConfig = false;
          if (curAssertion != null) {
            try {
              curAssertion.parseConditions(this, args.toArray(new String[args.size()]));
              Log.debugLog(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", null, null,
                  "successfully parsed assertions as hero element, configuration - " + curAssertion);
            } catch (Exception e) {
              Log.stackTraceLog(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", "", "",
                  "Failed to parse assertions as hero element, error " + e.getMessage(), e);
            }
            // The assertion is added even when parseConditions threw. Its status then stays as
            // parsing left it when waitForAssertionUsedAsHeroElement later polls it.
            assertions.add(curAssertion);
          }
        } else {
          args.add(field);
        }
      }
    }
    Log.debugLogAlways(RDTActionImpl.class.getName(), "parseHeroElementsAsAssertions", null, null,
        "Method Exiting, total assertions -  " + assertions.size());
    return assertions;
  }

  /**
   * Polls each assertion in list order until it reports status 0 or the shared deadline passes. It
   * only logs the results and returns nothing. The deadline is computed once for the whole list,
   * so time spent on one assertion comes out of the next one's budget. With a 10-second timeout
   * and a first assertion that passes after 7 seconds, the second gets at most 3 seconds. Once the
   * deadline has passed, the remaining assertions are not applied at all.
   */
  public void waitForAssertionUsedAsHeroElement(List<RDTAssertion> assertions) {
    if (assertions == null) {
      return;
    }
    // getWaitTimeOut is taken as seconds here.
    Instant end = Instant.now().plus(Duration.ofSeconds(testConfig.getWaitTimeOut()));
    boolean curAssertionPass = false;
    int numAssertionsPassed = 0;
    for (RDTAssertion assertion : assertions) {
      curAssertionPass = false;
      // Each poll starts from the status that parsing left, so a failure of an earlier poll does
      // not stick, while an assertion that failed parsing or validation never passes.
      int parsedStatus = assertion.getAssertionStatus();
      while (Instant.now().isBefore(end)) {
        assertion.setAssertionStatus(parsedStatus);
        assertion.applyAssertion();
        // Status 0 is the only passing value. Any other status counts as not yet passed and leads
        // to another poll.
        if (assertion.getAssertionStatus() == 0) {
          curAssertionPass = true;
          numAssertionsPassed++;
          Log.debugLogAlways(RDTActionImpl.class.getName(), "doClick", "", "",
              "Assertion used as hero Element has been passed, configuration - " + assertion);
          break;
        } else {
          try {
            // Waits 100 ms between polls. If the sleep is interrupted, the interruption is ignored
            // and polling goes on.
            Thread.sleep(100);
          } catch (InterruptedException e) {

          }
        }
      }
      // Reached when the loop ended on the deadline without a pass, including when the deadline
      // had already passed before this assertion's turn.
      if (curAssertionPass == false) {
        Log.debugLogAlways(RDTActionImpl.class.getName(), "doClick", "", "",
            "Assertion used as hero Element is not passed within timeout" + testConfig.getWaitTimeOut()
                + ", configuration - " + assertion);
      }
    }
    Log.debugLogAlways(RDTActionImpl.class.getName(), "doClick", "", "",
        "Total " + numAssertionsPassed + " assertions passed out of " + assertions.size());
  }

  /**
   * Clicks the element named by the selectors and records the step as a page. Each phase is timed
   * and the timings are logged at debug level. Status is 0 on success and 38 when no element was
   * found. It is 1 when any step throws, or when a click is intercepted on a non-web run.
   * endPageInternal runs in its own try after the main block, so it is reached even when locating
   * or clicking failed, and its own failure is only logged.
   */
  @Override
  public void doClick(int pageId, String pageName, String... selectors) {
    // Taking the driver from the session on every call means all helper methods use the session's
    // current driver for this action.
    driver = session.get_nativeDriver();
    NSElement ele = null;
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
          "method called. with args = " + "pageId = " + pageId + ", pageName = " + pageName + ", selectors = "
              + Arrays.toString(selectors));
    int status = 0;
    List<RDTAssertion> assertions = null;
    long overallStart = System.currentTimeMillis();
    long startPageDur = 0, clickDur = 0, parseOptsDur = 0, locateHeroDur = 0, waitAssertDur = 0, endPageDur = 0;
    try {
      long t = System.currentTimeMillis();
      startPageInternal(pageId, pageName);
      startPageDur = System.currentTimeMillis() - t;
      // ele is assigned only after startPageInternal returns. If that call throws, endPageInternal
      // receives a null element.
      ele = new NSElement();
      ele.setActionType("click");
      t = System.currentTimeMillis();
      // isWait=true makes each locator poll up to the configured wait timeout. The visibility flag
      // adds visible-and-clickable checks, but only for non-mobile drivers.
      ele = parseOptsAndLocateElement(ele, true, true, selectors);
      parseOptsDur = System.currentTimeMillis() - t;
      // getElement stays null when no locator matched within the wait.
      if (ele.getElement() != null) {
        try {
          long tClick = System.currentTimeMillis();
          ele.getElement().click();
          clickDur = System.currentTimeMillis() - tClick;
          RDTUtils.debugTraceLog.debugLog(nsApi, "Click action performed pageName - " + pageName);
        } catch (ElementClickInterceptedException e) {
          Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "",
              e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
          // Status is marked as failed first. It is set back to 0 only on web runs, after the
          // JavaScript click is issued.
          status = 1;
          if (testConfig.isWeb()) {
            // The JavaScript click is issued straight on the element, so it does not go through
            // the same interception that made the native click fail.
            RDTUtils.executeJavascript(driver, "arguments[0].click();", false, ele.getElement());
            // Reset status to success if JavaScript click succeeds
            status = 0;
          }
        }
        // Check if page is ready after click
        if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
          long tPageReady = System.currentTimeMillis();
          // The page-ready wait here is given getWaitTimeOut seconds converted to milliseconds.
          // Other actions use the hero-element timeout instead.
          boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(),
              driver != null ? driver : session.get_nativeDriver(), testConfig.getWaitTimeOut() * 1000);
          long pageReadyDur = System.currentTimeMillis() - tPageReady;
          if (RDTMain.debugLevel > 0) {
            Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
                "Cross-platform mode: Page ready check completed in " + pageReadyDur + "ms, ready=" + pageReady);
          }
        }
        // A hero element exists only when a heroelement* selector appeared before
        // HERO_ELEMENT_BEGIN.
        if (ele.getHeroElement() != null) {
          long tHero = System.currentTimeMillis();
          // locateHeroElement returns null when nothing matched. That null is stored as the hero's
          // element rather than treated as an error.
          WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
          locateHeroDur = System.currentTimeMillis() - tHero;
          ele.getHeroElement().setElement(nsHeroEle);
          if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
                "heroElement Object=" + ele.getHeroElement().toString());
        }
        // The full selector list is passed in, but only fields inside BEGIN/END blocks become
        // assertions.
        assertions = parseHeroElementsAsAssertions(selectors);
        if (assertions != null) {
          long tWait = System.currentTimeMillis();
          waitForAssertionUsedAsHeroElement(assertions);
          waitAssertDur = System.currentTimeMillis() - tWait;
        }
      } else {
        // Status 38 is kept distinct from the generic failure status 1, so "element not found" can
        // be told apart from an exception.
        status = 38;
        Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "",
            "Element is null for " + "pageid = " + pageId + ", pageName = " + pageName + selectors);
      }
    } catch (Exception e) {
      // Any exception from starting the page, locating, page-ready checks or hero handling ends up
      // here and marks the step as failed.
      status = 1;
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage(), e);
    }
    long tEndPage = System.currentTimeMillis();
    try {
      tEndPage = System.currentTimeMillis();
      endPageInternal(ele, pageId, pageName, status);
      endPageDur = System.currentTimeMillis() - tEndPage;
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doClick", "", "", e.getMessage(), e);
    }
    // The overall duration includes endPageInternal, so it can exceed the sum of the listed
    // phases.
    long overallDur = System.currentTimeMillis() - overallStart;
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTActionImpl.class.getName(), "doClick", "", "",
          "Timing page='" + pageName + "' overall=" + overallDur + "ms startPage=" + startPageDur + "ms parseOpts="
              + parseOptsDur + "ms click=" + clickDur + "ms locateHero=" + locateHeroDur + "ms waitAssert="
              + waitAssertDur + "ms endPage=" + endPageDur + "ms");
    }
  }

  /**
   * Same flow as doClick, but it types text instead of clicking. The text comes from the first
   * selector whose key starts with "value", and a later such selector overwrites an earlier one.
   * There is no fallback for a failed sendKeys, so any exception sets status 1.
   */
  @Override
  public void doSendKeys(int pageId, String pageName, String... selectors) {
    long overallStart = System.currentTimeMillis();
    driver = session.get_nativeDriver();
    int status = 0;
    NSElement ele = null;
    List<RDTAssertion> assertions = null;
    long startPageDur = 0, sendKeysDur = 0, parseOptsDur = 0, locateHeroDur = 0, waitAssertDur = 0, endPageDur = 0;
    try {
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", "method called.");
      long t = System.currentTimeMillis();
      startPageInternal(pageId, pageName);
      startPageDur = System.currentTimeMillis() - t;
      ele = new NSElement();
      ele.setActionType("sendKeys");
      t = System.currentTimeMillis();
      // The action type "sendKeys" set just above is what makes parseOptsAndLocateElement pick up
      // the value= option as the input.
      ele = parseOptsAndLocateElement(ele, true, true, selectors);
      parseOptsDur = System.currentTimeMillis() - t;
      if (ele.getElement() != null) {
        long tSendKeys = System.currentTimeMillis();
        ele.getElement().sendKeys(ele.getInputValue());
        sendKeysDur = System.currentTimeMillis() - tSendKeys;
        // Check if page is ready after sendKeys
        if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
          long tPageReady = System.currentTimeMillis();
          // Unlike doClick, this page-ready wait uses the hero-element timeout in seconds
          // converted to milliseconds.
          boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
              testConfig.getHeroEleWaitTimeout() * 1000);
          long pageReadyDur = System.currentTimeMillis() - tPageReady;
          if (RDTMain.debugLevel > 0) {
            Log.debugLog(RDTActionImpl.class.getName(), "doSendKeys", "", "",
                "Page ready after sendKeys: " + pageReady + ", duration=" + pageReadyDur + "ms");
          }
        }
        if (ele.getHeroElement() != null) {
          long tHero = System.currentTimeMillis();
          WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
          locateHeroDur = System.currentTimeMillis() - tHero;
          ele.getHeroElement().setElement(nsHeroEle);
          if (RDTMain.debugLevel > 0) {
            Log.debugLog(RDTActionImpl.class.getName(), "sendKeys", "", "",
                "heroElement Object=" + ele.getHeroElement().toString());
          }
        }
        assertions = parseHeroElementsAsAssertions(selectors);
        if (assertions != null) {
          long tWait = System.currentTimeMillis();
          waitForAssertionUsedAsHeroElement(assertions);
          waitAssertDur = System.currentTimeMillis() - tWait;
        }
      } else {
        // Status 38 marks that no locator matched, the same code doClick uses.
        status = 38;
        Log.errorLog(RDTActionImpl.class.getName(), "doClick", "", "",
            "Element is null for " + "pageid = " + pageId + ", pageName = " + pageName + ", selectors = " + selectors);
      }
    } catch (Exception e) {
      status = 1;
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", e.getMessage(), e);
    }
    // The end-page timer is reset just before the call, so endPageDur measures only
    // endPageInternal.
    long tEndPage = 0;
    try {
      tEndPage = System.currentTimeMillis();
      endPageInternal(ele, pageId, pageName, status);
      endPageDur = System.currentTimeMillis() - tEndPage;
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doSendKeys", "", "", e.getMessage(), e);
    }
    long overallDur = System.currentTimeMillis() - overallStart;
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTActionImpl.class.getName(), "doSendKeys", "", "",
          "Timing page='" + pageName + "' overall=" + overallDur + "ms startPage=" + startPageDur + "ms parseOpts="
              + parseOptsDur + "ms sendKeys=" + sendKeysDur + "ms locateHero=" + locateHeroDur + "ms waitAssert="
              + waitAssertDur + "ms endPage=" + endPageDur + "ms");
    }
  }

  /**
   * Performs a single touch swipe. Coordinates come from startX, startY, endX and endY options,
   * and keys are matched in any case. When isRelative is set, the points are scaled from a
   * reference screen size to the driver's window size. Only options before HERO_ELEMENT_BEGIN are
   * read as swipe settings. The gesture is sent only for Android and iOS drivers; for other
   * drivers no gesture is sent, yet the trace and debug log still record the swipe and status
   * stays 0.
   */
  @Override
  public void doSwipe(int pageId, String pageName, String... options) {
    driver = session.get_nativeDriver();
    if (RDTMain.debugLevel > 0) {
      Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
          "method called. with args = " + "pageId = " + pageId + ", pageName = " + pageName + ", options = "
              + Arrays.toString(options));
    }
    int status = 0;
    List<RDTAssertion> assertions = null;
    // These defaults apply when an option is missing: start (0,0), end (100,100), and a 1080x1920
    // reference screen that matters only when scaling.
    double startX = 0, startY = 0, endX = 100, endY = 100;
    double screenHeight = 1920;
    double screenWidth = 1080;
    boolean isRelative = false;
    NSElement ele = null;
    try {
      startPageInternal(pageId, pageName);
      ele = new NSElement();
      ele.setActionType("swipe");
      for (String option : options) {
        if (option.equals("HERO_ELEMENT_BEGIN")) {
          break;
        }
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "", "parsing option = " + option);
        }
        // The split limit of 2 keeps any later '=' inside the value. Options without '=' are
        // skipped by the switch below.
        String[] keyValue = option.split("=", 2);
        if (keyValue.length == 2) {
          String key = keyValue[0].toLowerCase();
          String value = keyValue[1];
          // Values that contain parameters, as detected by RDTUtils.extractParameters, are
          // evaluated through nsApi before parsing.
          if (!RDTUtils.extractParameters(value).isEmpty()) {
            value = nsApi.ns_eval_string(value);
          }
          switch (key) {
          case "startx":
            // A non-numeric value makes parseDouble throw. The outer catch then sets status 1, and
            // no swipe is sent.
            startX = Double.parseDouble(value);
            break;
          case "starty":
            startY = Double.parseDouble(value);
            break;
          case "endx":
            endX = Double.parseDouble(value);
            break;
          case "endy":
            endY = Double.parseDouble(value);
            break;
          case "screenheight":
            screenHeight = Double.parseDouble(value);
            break;
          case "screenwidth":
            screenWidth = Double.parseDouble(value);
            break;
          case "isrelative":
            // Only "1" or "true" in any case turns scaling on. Any other value turns it off, even
            // if it was set by an earlier option.
            isRelative = value.equals("1") || value.equalsIgnoreCase("true");
            break;
          }
        }
        // The key is not lowercased on this path, so only keys that already start with lowercase
        // "heroelement" register a hero element here.
        if (isValidHeroEleLocator(keyValue[0])) {
          if (ele.getHeroElement() == null) {
            ele.setHeroElement(new NSHeroElement());
          }
          NSHeroElement nsHeroEle = ele.getHeroElement();
          if (!RDTUtils.extractParameters(keyValue[1]).isEmpty()) {
            keyValue[1] = nsApi.ns_eval_string(keyValue[1]);
          }
          nsHeroEle.set(keyValue[0], keyValue[1]);
        }
      }
      // Example: with screenwidth=1080 and screenheight=1920 given, and an actual window of
      // 720x1280, both ratios are 0.666…. A start of (540, 1600) then becomes (360, 1066.66…).
      if (isRelative) {
        try {
          // The size reported by the window is taken as the real device size for scaling.
          Dimension size = driver.manage().window().getSize();
          int actualScreenWidth = size.getWidth();
          int actualScreenHeight = size.getHeight();
          System.out.println("actualScreenWidth: " + actualScreenWidth + " actualScreenHeight:" + actualScreenHeight);
          if (RDTMain.debugLevel > 0) {
            Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
                "Converting relative coordinates to absolute. Actual screen size from driver: " + actualScreenWidth
                    + "x" + actualScreenHeight);
          }
          // Scale coordinates from the given screen height/width to the actual device dimensions
          double ratioX = actualScreenWidth / screenWidth;
          double ratioY = actualScreenHeight / screenHeight;
          startX = startX * ratioX;
          startY = startY * ratioY;
          endX = endX * ratioX;
          endY = endY * ratioY;
          if (RDTMain.debugLevel > 0) {
            Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
                "Converted coordinates with ratioX=" + ratioX + ", ratioY=" + ratioY + " Start: (" + startX + ","
                    + startY + "), End: (" + endX + "," + endY + ")");
          }
        } catch (Exception e) {
          // If the window size cannot be read, the coordinates stay unscaled and the swipe still
          // goes ahead.
          Log.errorLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
              "Failed to get screen dimensions from driver, using provided values. Error: " + e.getMessage()
                  + "coordinates - from " + startX + "*" + startY + " to " + endX + "*" + endY);
        }
      }
      try {
        if (driver instanceof AndroidDriver || driver instanceof IOSDriver) {
          System.out.println(
              "doSwipe: Performing W3C Actions swipe from (" + startX + "," + startY + ") to (" + endX + "," + endY
                  + ")");
          // The casts truncate toward zero, so a scaled 1066.66 becomes 1066.
          performW3CSwipe(driver, (int) startX, (int) startY, (int) endX, (int) endY);
        }
        RDTUtils.debugTraceLog.debugLog(nsApi,
            "Swipe action performed from (" + startX + "," + startY + ") to (" + endX + "," + endY + ")"
                + " - pageName: " + pageName);
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
              "Swipe performed successfully from (" + startX + "," + startY + ") to (" + endX + "," + endY + ")");
        }
      } catch (Exception e) {
        Log.errorLog(RDTActionImpl.class.getName(), "doSwipe", "", "", e.getMessage());
        System.out.println("doSwipe Exception :" + e.getMessage());
        // A failed gesture sets status 1, but page-ready, hero-element and assertion handling
        // below still run.
        status = 1;
      }
      // Check if page is ready after swipe
      if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
        long tPageReady = System.currentTimeMillis();
        boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
            testConfig.getHeroEleWaitTimeout() * 1000);
        long pageReadyDur = System.currentTimeMillis() - tPageReady;
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
              "Page ready after swipe: " + pageReady + ", duration=" + pageReadyDur + "ms");
        }
      }
      // The hero element is looked for after the swipe, so it reflects the screen the gesture led
      // to.
      if (ele.getHeroElement() != null) {
        WebElement nsHeroEle = locateHeroElement(ele.getHeroElement());
        ele.getHeroElement().setElement(nsHeroEle);
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "",
              "heroElement Object=" + ele.getHeroElement().toString());
      }
      assertions = parseHeroElementsAsAssertions(options);
      if (assertions != null) {
        waitForAssertionUsedAsHeroElement(assertions);
      }
    } catch (Exception e) {
      status = 1;
      Log.stackTraceLog(RDTActionImpl.class.getName(), "doSwipe", "", "", e.getMessage(), e);
    }
    // Here endPageInternal is called outside any try, so an exception from it reaches the caller.
    endPageInternal(ele, pageId, pageName, status);
  }

  /**
   * Scrolls by swiping from a fixed fraction of the screen, in the given direction, by distancePct
   * percent (70 by default). When a locator option is given, it keeps scrolling until that element
   * is found or ten swipes have been made. With no locator it makes one swipe. It opens and closes
   * no page itself; each doSwipe call starts and ends the page under the same pageId and name.
   */
  @Override
  public void doScroll(int pageId, String pageName, String... options) {
    driver = session.get_nativeDriver();
    String direction = "down";
    int distancePct = 70;
    NSElement ele = new NSElement();
    ele.setActionType("scroll");
    // isWait=false means one immediate lookup with no polling. An element already on screen
    // therefore needs no scroll at all.
    ele = parseOptsAndLocateElement(ele, false, true, options);
    boolean isElementLocatorGiven = false;
    for (String option : options) {
      String[] keyValue = option.split("=", 2);
      if (keyValue.length == 2) {
        String key = keyValue[0].toLowerCase();
        String value = keyValue[1];
        if (key.equals("direction")) {
          // The key is compared in lowercase and the value is lowercased too, so "Direction=UP"
          // selects "up".
          direction = value.toLowerCase();
        }
        if (key.equals("distancepct")) {
          try {
            // A distancepct value that is not an integer is ignored and the default of 70 stays.
            distancePct = Integer.parseInt(value);
          } catch (Exception e) {

          }
        }
        // Only locator keys, as recognised by isValidLocator, switch on the scroll-until-found
        // loop below.
        if (isValidLocator(key)) {
          isElementLocatorGiven = true;
        }
      }
    }
    Dimension size = driver.manage().window().getSize();
    int screenWidth = size.getWidth();
    int screenHeight = size.getHeight();
    int startX, startY, endX, endY;
    switch (direction) {
    case "down":
      // Example for "down" on a 1000x2000 window at 70%: the distance is 1400, the swipe goes from
      // (500,1600) to (500,200), and the finger moves up the screen.
      int distance = (int) (screenHeight * (distancePct / 100.0));
      startX = screenWidth / 2;
      startY = (int) (screenHeight * 0.80);
      endX = startX;
      endY = startY - distance;
      break;
    // "up" starts at 20% of the height and moves down. On the same window that is (500,400) to
    // (500,1800).
    case "up":
      distance = (int) (screenHeight * (distancePct / 100.0));
      startX = screenWidth / 2;
      startY = (int) (screenHeight * 0.20);
      endX = startX;
      endY = startY + distance;
      break;
    // "right" starts at 80% of the width and moves left by the distance. At width 1000 and 70%
    // that is x 800 to 100.
    case "right":
      distance = (int) (screenWidth * (distancePct / 100.0));
      startY = screenHeight / 2;
      startX = (int) (screenWidth * 0.8);
      endY = startY;
      endX = startX - distance;
      break;
    // "left" starts at 20% of the width and moves right. At width 1000 and 70% that is x 200 to
    // 900.
    case "left":
      distance = (int) (screenWidth * (distancePct / 100.0));
      startY = screenHeight / 2;
      startX = (int) (screenWidth * 0.2);
      endY = startY;
      endX = startX + distance;
      break;
    // Any other direction value behaves exactly like "up".
    default:
      distance = (int) (screenHeight * (distancePct / 100.0));
      startX = screenWidth / 2;
      startY = (int) (screenHeight * 0.2);
      endX = startX;
      endY = startY + distance;
    }
    RDTUtils.debugTraceLog.debugLog(nsApi, "Relative Scroll Coordinates - " + "(" + startX + "," + startY + ")" + " to "
        + "(" + endX + "," + endY + ")" + " - pageName: " + pageName);
    int maxScrolls = 10; // stop repeted scrollling after 10 swipes  if element not found
    int scrollCount = 0;
    String prevPageSource = driver.getPageSource();
    while ((ele.getElement() == null) && scrollCount < maxScrolls && isElementLocatorGiven) {
      // The coordinates are already absolute for this window, so isRelative=false stops doSwipe
      // from rescaling them. The screen size options are passed along but not used.
      doSwipe(pageId, pageName, "startX=" + startX, "startY=" + startY, "endX=" + endX, "endY=" + endY,
          "screenHeight=" + screenHeight, "screenWidth=" + screenWidth, "isRelative=false");
      String newPageSource = driver.getPageSource();
      // A change in the page source is only logged. It does not end the loop, so scrolling
      // continues while the element is missing and fewer than ten swipes have been made.
      if (!newPageSource.equals(prevPageSource)) {
        prevPageSource = newPageSource;
        RDTUtils.debugTraceLog.debugLog(nsApi, "Page source changed after scroll - " + "pageName: " + pageName);
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doSwipe", "", "", "PageSouce content changed");
        }
      } else {
        RDTUtils.debugTraceLog.debugLog(nsApi, "Page source unchanged after scroll - " + "pageName: " + pageName);
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doScroll", "", "", "PageSouce content unchanged");
        }
      }
      scrollCount++;
      // The same NSElement is searched again with the same options. parseOptsAndLocateElement sets
      // the element only when it is found, which is what ends the loop.
      ele = parseOptsAndLocateElement(ele, false, true, options);
    }
    //  perform doSwipe if no element locator is provided
    if (ele.getElement() == null && !isElementLocatorGiven) {
      doSwipe(pageId, pageName, "startX=" + startX, "startY=" + startY, "endX=" + endX, "endY=" + endY,
          "screenHeight=" + screenHeight, "screenWidth=" + screenWidth, "isRelative=false");
    }
    // Check if page is ready after scroll
    if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
      long tPageReady = System.currentTimeMillis();
      boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
          testConfig.getHeroEleWaitTimeout() * 1000);
      long pageReadyDur = System.currentTimeMillis() - tPageReady;
      if (RDTMain.debugLevel > 0) {
        Log.debugLog(RDTActionImpl.class.getName(), "doScroll", "", "",
            "Page ready after scroll: " + pageReady + ", duration=" + pageReadyDur + "ms");
      }
    }
  }

  /**
   * Returns the element found within timeout seconds, polling every pollTime milliseconds, or null
   * when nothing matched. Failures come back as null rather than exceptions. In cross-platform
   * mode, when the element carries an ai_locator, a failed wait asks the agentic server for
   * platform locators. If the server returns none, it tries handlePopup once and asks again, then
   * tries each valid locator in turn. The stack trace is logged only when every attempt fails.
   */
  @Override
  public WebElement waitForElement(NSElement ele, String locatorExp, String locatorVal, int pollTime, int timeout,
      boolean checkVisibilityFlag) {

    Log.debugLog(RDTActionImpl.class.getName(), "waitForElement", "", "",
        "method called. polltime: " + pollTime + ", timeout: " + timeout + ", locatorExp :" + locatorExp
            + ", locatorVal :" + locatorVal + ", checkVisibilityFlag =" + checkVisibilityFlag);
    RDTUtils.debugTraceLog.debugLog(nsApi, "Awaiting loading of element " + "with polltime - " + pollTime
        + ", timeout - " + timeout + ", locator type - " + locatorExp + ", value - " + locatorVal);
    try {
      return waitForElementInternal(ele, locatorExp, locatorVal, pollTime, timeout, checkVisibilityFlag);
    } catch (Exception e) {
      // In cross-platform mode, if the element isn't found and the agentic server
      // had a hint (ai_locator) on NSElement, try converting and retrying once.
      try {
        // All of these must hold for a retry. Without an ai_locator on the element, a timeout
        // leads straight to logging and null.
        if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest() && ele != null
            && ele.getAiLocator() != null && !ele.getAiLocator().isEmpty()) {
          Map<String, String> platformLocators = null;
          if (rdtMainInstance.getAgenticServerBaseUrl() != null) {
            // The returned map holds locator type to locator value, for example "xpath" mapped to
            // an expression.
            platformLocators = AgenticServerHelper.findElements(rdtMainInstance.getAgenticServerBaseUrl(), driver,
                ele.getAiLocator());
            // If popup may be blocking, handle it and retry conversion once
            if (platformLocators == null || platformLocators.isEmpty()) {
              // The second server query runs only if a popup was actually found and clicked.
              if (handlePopup()) {
                platformLocators = AgenticServerHelper.findElements(rdtMainInstance.getAgenticServerBaseUrl(),
                    driver, ele.getAiLocator());
              }
            }
          }
          if (platformLocators != null && !platformLocators.isEmpty()) {
            for (Map.Entry<String, String> entry : platformLocators.entrySet()) {
              // Keys are lowercased before validation. A null key becomes "", which isValidLocator
              // rejects.
              String locatorType = entry.getKey() != null ? entry.getKey().toLowerCase() : "";
              String locatorValue = entry.getValue();
              if (!isValidLocator(locatorType) || locatorValue == null || locatorValue.isEmpty()) {
                continue;
              }
              try {
                // Each converted locator gets the full timeout again. Three locators at 30 seconds
                // each can add up to 90 seconds after the first 30-second wait.
                WebElement retry = waitForElementInternal(ele, locatorType, locatorValue, pollTime, timeout,
                    checkVisibilityFlag);
                if (retry != null) {
                  return retry;
                }
              } catch (Exception retryEx) {
                // ignore and try next locator
              }
            }
          }
        }
      } catch (Exception ignore) {
      }
      Log.stackTraceLog(RDTActionImpl.class.getName(), "waitForElement", "", "", e.getMessage(), e);
    }
    return null;
  }

  /**
   * Makes a single lookup with no waiting. It returns null instead of throwing when the element,
   * the driver or the locator type is missing, or when the driver finds nothing. That null-on-miss
   * behaviour lets FluentWait in waitForElementInternal treat a null result as "keep polling".
   */
  @Override
  public WebElement findElement(NSElement ele, String locatorExp, String locatorVal) {
    try {
      if (ele == null) {
        Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "",
            "NSElement is null for locator type=" + locatorExp + ", value=" + locatorVal);
        return null;
      }

      if(driver == null) {
        Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "",
            "Driver is null while locating type=" + locatorExp + ", value=" + locatorVal);
        return null;
      }
      // buildBy returns null for an unknown locator type, which ends up here as a null result
      // rather than an error.
      By by = buildBy(ele,locatorExp,locatorVal);
      // driver.findElement throws when nothing matches. The catch below turns that into a logged
      // null.
      return by == null ? null : driver.findElement(by);
    } catch (Exception e) {
      try {
        // The full stack trace is logged only for the "findElement" action type. Other actions log
        // just the cause or message, which keeps routine polling misses short.
        if ("findElement".equals(ele.getActionType())) {
          Log.stackTraceLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage(), e);
        } else
          Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "",
              e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
      } catch (Exception e1) {
        // ignore logging failures
      }
    }
    return null;
  }

  /**
   * The multi-element variant returns an empty list for an unknown locator type, no match, or any
   * error; it never returns null.
   */
  public List<WebElement> findElements(NSElement ele, String locatorExp, String locatorVal) {
    try {
      By by = buildBy(ele,locatorExp,locatorVal);
      return by == null ? Collections.emptyList() : driver.findElements(by);
    } catch (Exception e) {
      if (ele.getActionType().equals("findElement")) {
        Log.stackTraceLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage(), e);
      } else
        Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "",
            e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    }
    return Collections.emptyList();
  }

  /**
   * Turns a locator type and value into a Selenium or Appium By, matching the type in any case. As
   * a side effect it stores the value in the matching field of the element: buildBy(ele, "XPATH",
   * "//a") sets ele's xpath to "//a" and returns By.xpath("//a"). For a hero element with an empty
   * value, it builds the By from the value already stored instead. It returns null for an
   * unsupported type or when building fails.
   */
  public By buildBy(NSElement ele, String locatorExp, String locatorVal){
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "findElement", "", "",
          "method called. locatorExp: " + locatorExp + " locatorVal: " + locatorVal);
    locatorExp = locatorExp.toLowerCase();
    boolean heroEleFlag = false;
    // For a hero element an empty locator value argument means the value stored earlier through
    // nsHeroEle.set is read back. This is why locateHeroElement passes an empty string; retries
    // with converted locators pass the value, which is then stored like a plain element's.
    if (ele instanceof NSHeroElement && (locatorVal == null || locatorVal.isEmpty())) {
      heroEleFlag = true;
    }
    try {
      // xpath, xpath1, xpath2 and xpath3 each have their own stored slot, so several XPath
      // alternatives can sit on one element at the same time.
      switch (locatorExp) {
        case "xpath":
          if (heroEleFlag != true) {
            ele.setXpath(locatorVal);
            return By.xpath(locatorVal);
          }
          return By.xpath(ele.getXpath());
        case "xpath1":
          if (heroEleFlag != true) {
            ele.setXpath1(locatorVal);
            return By.xpath(locatorVal);
          }
          return By.xpath(ele.getXpath1());
        case "xpath2":
          if (heroEleFlag != true) {
            ele.setXpath2(locatorVal);
            return By.xpath(locatorVal);
          }
          return By.xpath(ele.getXpath2());
        case "xpath3":
          if (heroEleFlag != true) {
            ele.setXpath3(locatorVal);
            return By.xpath(locatorVal);
          }
          return By.xpath(ele.getXpath3());
        case "id":
          if (heroEleFlag != true) {
            ele.setId(locatorVal);
            return By.id(locatorVal);
          }
          return By.id(ele.getId());
        case "name":
          if (heroEleFlag != true) {
            ele.setName(locatorVal);
            return By.name(locatorVal);
          }
          return By.name(ele.getName());
        case "class":
          if (heroEleFlag != true) {
            ele.setClassName(locatorVal);
            return By.className(locatorVal);
          }
          return By.className(ele.getClassName());
        case "csspath":
          if (heroEleFlag != true) {
            ele.setCsspath(locatorVal);
            return By.cssSelector(locatorVal);
          }
          return By.cssSelector(ele.getCsspath());
        case "accessibilityid":
          if (heroEleFlag != true) {
            ele.setAccessibilityId(locatorVal);
            return AppiumBy.accessibilityId(locatorVal);
          }
          return AppiumBy.accessibilityId(ele.getAccessibilityId());
        case "androiduiautomator":
          if (heroEleFlag != true) {
            ele.setAndroidUIAutomator(locatorVal);
            return AppiumBy.androidUIAutomator(locatorVal);
          }
          return AppiumBy.androidUIAutomator(ele.getAndroidUIAutomator());
        case "androiddatamatcher":
          if (heroEleFlag != true) {
            ele.setAndroidDataMatcher(locatorVal);
            return AppiumBy.androidDataMatcher(locatorVal);
          }
          return AppiumBy.androidDataMatcher(ele.getAndroidDataMatcher());
        case "androidviewtag":
          if (heroEleFlag != true) {
            ele.setAndroidViewTag(locatorVal);
            return AppiumBy.androidViewTag(locatorVal);
          }
          return AppiumBy.androidViewTag(ele.getAndroidViewTag());
        case "androidviewmatcher":
          if (heroEleFlag != true) {
            ele.setAndroidViewMatcher(locatorVal);
            return AppiumBy.androidViewMatcher(locatorVal);
          }
          return AppiumBy.androidViewMatcher(ele.getAndroidViewMatcher());
        case "iosclasschain":
          if (heroEleFlag != true) {
            ele.setiOSClassChain(locatorVal);
            return AppiumBy.iOSClassChain(locatorVal);
          }
          return AppiumBy.iOSClassChain(ele.getiOSClassChain());
        case "iosnspredicatestring":
          if (heroEleFlag != true) {
            ele.setiOSPredicateString(locatorVal);
            return AppiumBy.iOSNsPredicateString(locatorVal);
          }
          return AppiumBy.iOSNsPredicateString(ele.getiOSPredicateString());
        // Types such as "xpath4" pass isValidLocator, which only checks the "xpath" prefix, but
        // fall through to null here.
        default:
          return null;
      }
    } catch (Exception e) {
      if (ele.getActionType().equals("findElement")) {
        Log.stackTraceLog(RDTActionImpl.class.getName(), "findElement", "", "", e.getMessage(), e);
      } else
        Log.errorLog(RDTActionImpl.class.getName(), "findElement", "", "",
            e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    }
    return null;
  }

  /**
   * Replaces any existing table for the page id without checking it.
   */
  protected void setPageTableMap(int pageId, RDTPageTable pageTable) {
    pageTableMap.put(pageId, pageTable);
  }

  public RemoteWebDriver getDriver() {
    return driver;
  }

  /**
   * Any do* action overwrites this with the session's driver as its first step.
   */
  public void setDriver(RemoteWebDriver driver) {
    this.driver = driver;
  }

  /**
   * Setting this switches on every cross-platform branch that the instance reports as active, and
   * supplies the agentic server URL.
   */
  public void setRdtMainInstance(RDTMain rdtMain) {
    this.rdtMainInstance = rdtMain;
  }

  /**
   * Matching is case-insensitive except for the xpath check, which uses a case-sensitive prefix.
   * "ID" passes but "XPath1" fails unless it is lowercased first, and any string starting with
   * "xpath" passes. Callers in this class lowercase keys before calling.
   */
  public boolean isValidLocator(String str) {
    if (str.equalsIgnoreCase("id") || str.equalsIgnoreCase("class") || str.equalsIgnoreCase("name")
        || str.equalsIgnoreCase("csspath") || str.startsWith("xpath") || str.equalsIgnoreCase("accessibilityid")
        || str.equalsIgnoreCase("androiduiautomator") || str.equalsIgnoreCase("androiddatamatcher") || str
        .equalsIgnoreCase("androidviewtag") || str.equalsIgnoreCase("iosclasschain") || str
        .equalsIgnoreCase("iosnspredicatestring")) {
      return true;
    }
    return false;
  }

  /**
   * The prefix check is case-sensitive, so callers must lowercase the key first for mixed-case
   * hero keys to match.
   */
  protected boolean isValidHeroEleLocator(String str) {
    if (str.startsWith("heroelement"))
      return true;
    return false;
  }

  /**
   * Polls findElement every pollTime milliseconds for up to timeout seconds, until it returns a
   * non-null element. When the time runs out, FluentWait throws a TimeoutException, which
   * waitForElement catches. For non-mobile drivers with checkVisibilityFlag set, a found element
   * must also be visible and clickable, otherwise the poll counts as a miss and polling continues.
   * The lambda's driver parameter is the same instance passed to FluentWait.
   */
  private WebElement waitForElementInternal(NSElement ele, String locatorExp, String locatorVal, int pollTime,
      int timeout, boolean checkVisibilityFlag) {
    FluentWait<RemoteWebDriver> fWait =
        new FluentWait<RemoteWebDriver>(driver).pollingEvery(Duration.ofMillis(pollTime))
            .withTimeout(Duration.ofSeconds(timeout)).ignoring(NoSuchElementException.class)
            .ignoring(NullPointerException.class);
    return fWait.until(driver -> {
      WebElement foundElement = findElement(ele, locatorExp, locatorVal);
      if (foundElement != null) {
        // Visibility and clickability are never checked on Android or iOS drivers, even when the
        // flag is set.
        if (checkVisibilityFlag && !(driver instanceof IOSDriver) && !(driver instanceof AndroidDriver)) {
          // ExpectedConditions returns null when the condition fails, which sends FluentWait into
          // another poll.
          foundElement = ExpectedConditions.visibilityOf(foundElement).apply(driver);
          if (foundElement != null) {
            foundElement = ExpectedConditions.elementToBeClickable(foundElement).apply(driver);
          }
        }
        if (foundElement != null) {
          RDTUtils.debugTraceLog.debugLog(nsApi, "found element by locator type - " + locatorExp + ", value - " + locatorVal);
        } else if (checkVisibilityFlag){
          RDTUtils.debugTraceLog.debugLog(nsApi, "found element by locator type - " + locatorExp + ", value - " + locatorVal + ", " +
                  "but the expected condition of visibility and clickable does not match.");
        }
        return foundElement;
      }
      return null;
    });
  }

  /**
   * Calls AgenticServer /handlePopup with current page source. If a popup is found,
   * it clicks the first matching locator and stores it as an optional step.
   */
  private boolean handlePopup() {
    // Returns true only when the server reported popup locators and one of them was clicked. Any
    // HTTP failure, non-200 reply, parse error or missing click returns false. The connection is
    // released in the finally block on every path.
    HttpURLConnection conn = null;
    try {
      // Popup handling applies only in cross-platform mode.
      if (rdtMainInstance == null || !rdtMainInstance.isBuildCrossPlatformTest()) {
        return false;
      }
      String agenticBaseUrl = rdtMainInstance.getAgenticServerBaseUrl();
      if (agenticBaseUrl == null) return false;
      // The page source is sent as the request body. If there is no source, no request is made.
      String source = AgenticServerHelper.getPageSource(driver);
      if (source == null) return false;

      conn = AgenticServerHelper.getConnection(agenticBaseUrl + "/handlePopup");
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      // The connect and read timeouts are 15 seconds each, so a slow server can add up to about 30
      // seconds to a failed lookup.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      JsonObject payload = new JsonObject();
      payload.addProperty("source", source);
      // The request body is written and its stream closed before the response code is read, as
      // HttpURLConnection needs.
      try (OutputStream os = conn.getOutputStream()) {
        byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
        os.write(input, 0, input.length);
      }
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        return false;
      }
      Map<String, String> popupLocators = new HashMap<>();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
        StringBuilder response = new StringBuilder();
        String responseLine;
        while ((responseLine = br.readLine()) != null) {
          // Response lines are trimmed and joined without separators before JSON parsing.
          response.append(responseLine.trim());
        }
        JsonObject responseObj = JsonParser.parseString(response.toString()).getAsJsonObject();
        if (responseObj.has("locators")) {
          JsonObject locatorsObj = responseObj.getAsJsonObject("locators");
          for (String key : locatorsObj.keySet()) {
            // Locator keys are lowercased here. A value that is a JSON object or array makes
            // getAsString throw, and the outer catch then returns false.
            popupLocators.put(key.toLowerCase(), locatorsObj.get(key).getAsString());
          }
        }
      }
      if (popupLocators == null || popupLocators.isEmpty()) {
        return false;
      }
      // Click first matching locator within a short timeout
      boolean clicked = clickFirstMatchingLocator(popupLocators, 5);
      if (!clicked) {
        return false;
      }
      // Store optional step with the locators
      if (rdtMainInstance.getCrossPlatformTestData() != null) {
        // The step name is the current page's name when one is recorded. Otherwise it is "Page_"
        // plus the id, and "Page_unknown" when the id is not positive or the lookup throws.
        String stepName = "Page_unknown";
        try {
          int pageId = nsApi != null ? nsApi.ns_get_pageId() : 0;
          RDTPageTable pageTable = (pageId > 0) ? pageTableMap.get(pageId) : null;
          if (pageTable != null && pageTable.getPageName() != null && !pageTable.getPageName().isEmpty()) {
            stepName = pageTable.getPageName();
          } else if (pageId > 0) {
            stepName = "Page_" + pageId;
          }
        } catch (Exception ignore) {
        }
        // Normalize keys to lowercase for storage and dedupe using equals on lowercase maps
        Map<String, String> normalized = new HashMap<>();
        for (Map.Entry<String, String> entry : popupLocators.entrySet()) {
          if (entry.getKey() != null && entry.getValue() != null) {
            normalized.put(entry.getKey().toLowerCase(), entry.getValue());
          }
        }
        if (!normalized.isEmpty()) {
          CrossPlatformTestData.StepConversionData currentStep = null;
          // A step with the same name is reused, so repeated popups on one page collect under a
          // single step.
          for (CrossPlatformTestData.StepConversionData step : rdtMainInstance.getCrossPlatformTestData().getSteps()) {
            if (stepName.equals(step.getStepName())) {
              currentStep = step;
              break;
            }
          }
          if (currentStep == null) {
            currentStep = new CrossPlatformTestData.StepConversionData(stepName);
            rdtMainInstance.getCrossPlatformTestData().addStep(currentStep);
          }
          // Check for duplicate optional step based on locators (case-insensitive)
          boolean duplicate = false;
          if (currentStep.getOptionalSteps() != null) {
            for (CrossPlatformTestData.OptionalStepData os : currentStep.getOptionalSteps()) {
              if (os != null && os.getLocators() != null && os.getLocators().equals(normalized)) {
                duplicate = true;
                break;
              }
            }
          }
          if (!duplicate) {
            // Example: a step that already holds two optional steps gets "Handle Popup 3".
            int idx = currentStep.getOptionalSteps() != null ? currentStep.getOptionalSteps().size() + 1 : 1;
            CrossPlatformTestData.OptionalStepData opt =
                new CrossPlatformTestData.OptionalStepData("Handle Popup " + idx, "click", normalized);
            opt.setOptional(true);
            // The recorded optional step waits at most 5 seconds for its element.
            opt.setWaitElementTimeout(5);
            opt.setDescription("Auto-handled popup/dialogue");
            currentStep.addOptionalStep(opt);
          }
        }
      }
      // Give app time to settle after dismissing popup
      try {
        // Waits up to 15000 ms for the page to settle. A failure here is ignored, and the method
        // still reports that the popup was handled.
        AgenticServerHelper.waitForPageReady(agenticBaseUrl, driver, 15000);
      } catch (Exception ignore) {
      }
      return true;
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "handlePopup", "", "", "Error handling popup", e);
      return false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Tries each locator in the map's iteration order. It returns true on the first successful click
   * and false when every entry is invalid, not found or fails, so "first" means first in HashMap
   * order. If a click is intercepted, it waits again without the visibility check and clicks the
   * element found that way.
   */
  private boolean clickFirstMatchingLocator(Map<String, String> locators, int timeoutSec) {
    if (locators == null || locators.isEmpty()) {
      return false;
    }
    NSElement temp = new NSElement();
    temp.setActionType("click");
    for (Map.Entry<String, String> entry : locators.entrySet()) {
      String locatorType = entry.getKey() != null ? entry.getKey().toLowerCase() : "";
      String locatorValue = entry.getValue();
      if (!isValidLocator(locatorType)) {
        continue;
      }
      try {
        // timeoutSec is in seconds and the poll interval comes from the config. Each locator can
        // take up to the full timeout before the next one is tried.
        WebElement el = waitForElement(temp, locatorType, locatorValue, testConfig.getPollTime(), timeoutSec, true);
        if (el != null) {
          try {
            el.click();
            return true;
          } catch (ElementClickInterceptedException e) {
            // Retry with visibility check disabled
            WebElement el2 = waitForElement(temp, locatorType, locatorValue, testConfig.getPollTime(), timeoutSec, false);
            if (el2 != null) {
              el2.click();
              return true;
            }
          }
        }
      } catch (Exception ignore) {
      }
    }
    return false;
  }

  /**
   * Reads the selectors up to HERO_ELEMENT_BEGIN and collects locator options in order. It fills
   * in the hero element settings and, for sendKeys, the input value. In cross-platform mode it
   * turns ai_locator into platform locators. It then looks up every locator at the same time and
   * keeps the first hit in list order. The element is set on nsEle only when found, so an element
   * found earlier survives a miss. The same nsEle is always returned, even when an exception was
   * logged.
   */
  public NSElement parseOptsAndLocateElement(NSElement nsEle, boolean isWait, boolean checkVisibilityFlag,
      String... selectors) {
    WebElement element = null;
    String[] locator = null;
    try {
      List<String[]> locatorList = new ArrayList<>(); // List keeps locators in order
      String aiLocatorValue = null;
      boolean isCrossPlatformMode = rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest();
      for (String selector : selectors) {
        if (selector.equals("HERO_ELEMENT_BEGIN")) {
          // Don't parse more than hero element configuration.
          break;
        }
        if (RDTMain.debugLevel > 0)
          Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
              "selector = " + selector);
        // The split limit of 2 keeps '=' characters inside locator values, for example in XPath
        // predicates.
        locator = selector.split("=", 2);
        // Keys are lowercased, so "ID=…" and "HeroElementXpath=…" are recognised just like their
        // lowercase forms.
        locator[0] = locator[0].toLowerCase();
        
        // Handle ai_locator in cross-platform mode
        if (locator[0].equals("ai_locator")) {
          // Outside cross-platform mode, ai_locator is ignored altogether.
          if (isCrossPlatformMode) {
            if (!RDTUtils.extractParameters(locator[1]).isEmpty()) {
              locator[1] = nsApi.ns_eval_string(locator[1]);
            }
            aiLocatorValue = locator[1];
            // Store ai_locator on NSElement for later retry (e.g., if element not found during wait)
            nsEle.setAiLocator(aiLocatorValue);
            // Call AgenticServer to get platform-specific locators
            Map<String, String> platformLocators = null;
            if (rdtMainInstance.getAgenticServerBaseUrl() != null) {
              platformLocators = AgenticServerHelper.findElements(
                  rdtMainInstance.getAgenticServerBaseUrl(), driver, aiLocatorValue);
            }
            if (platformLocators != null && !platformLocators.isEmpty()) {
              // Clear locatorList and add locators from platform response
              locatorList.clear();
              for (Map.Entry<String, String> entry : platformLocators.entrySet()) {
                String[] convertedLocator = new String[2];
                // Converted values are used as returned; no parameter evaluation is applied to
                // them.
                convertedLocator[0] = entry.getKey().toLowerCase(); // ensure lowercase
                convertedLocator[1] = entry.getValue();
                locatorList.add(convertedLocator);
              }
              // Store converted locators in the cross-platform test data
              if (rdtMainInstance.getCrossPlatformTestData() != null) {
                // The step name comes from the current page's recorded name, or "Page_" plus the
                // id when that page has no table.
                int pageId = nsApi.ns_get_pageId();
                String pageName = pageTableMap.get(pageId) != null ? 
                    pageTableMap.get(pageId).getPageName() : "Page_" + pageId;
                // Find or create StepConversionData for current page
                CrossPlatformTestData.StepConversionData currentStep = null;
                for (CrossPlatformTestData.StepConversionData step : 
                    rdtMainInstance.getCrossPlatformTestData().getSteps()) {
                  if (pageName.equals(step.getStepName())) {
                    currentStep = step;
                    break;
                  }
                }
                if (currentStep == null) {
                  currentStep = new CrossPlatformTestData.StepConversionData(pageName);
                  rdtMainInstance.getCrossPlatformTestData().addStep(currentStep);
                }
                currentStep.addLocators(platformLocators);
              }
              if (RDTMain.debugLevel > 0) {
                Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
                    "Converted ai_locator to platform-specific locators: " + platformLocators);
              }
            }
          }
          // ai_locator itself is never added to locatorList
          continue;
        }
        
        // In cross-platform mode, skip the remaining locators once ai_locator has been converted;
        // options such as the input value and hero elements still apply
        if (isCrossPlatformMode && aiLocatorValue != null && !locatorList.isEmpty() && isValidLocator(locator[0])) {
          continue;
        }
        
        if (isValidLocator(locator[0])) {
          // Parameterised locator values are evaluated before they are queued, so the lookup uses
          // the resolved text.
          if (!RDTUtils.extractParameters(locator[1]).isEmpty()) {
            locator[1] = nsApi.ns_eval_string(locator[1]);
          }
          locatorList.add(locator);
        }

        if (isValidHeroEleLocator(locator[0])) {
          if (nsEle.getHeroElement() == null) {
            nsEle.setHeroElement(new NSHeroElement());
          }
          NSHeroElement nsHeroEle = nsEle.getHeroElement();
          if (!RDTUtils.extractParameters(locator[1]).isEmpty()) {
            locator[1] = nsApi.ns_eval_string(locator[1]);
          }
          // A selector is checked against each of the three branches in turn, so one selector can
          // feed more than one of them.
          nsHeroEle.set(locator[0], locator[1]);
        }
        // Getting input value for element in case of sendkeys
        if (nsEle.getActionType().equals("sendKeys") && locator[0].startsWith("value")) {
          if (!RDTUtils.extractParameters(locator[1]).isEmpty()) {
            locator[1] = nsApi.ns_eval_string(locator[1]);
          }
          nsEle.setInputValue(locator[1]);
        }
      }
      if (!locatorList.isEmpty()) {
        // Process locators concurrently but preserve order by storing futures
        List<CompletableFuture<WebElement>> futures = locatorList.stream()
            .map(loc -> CompletableFuture.supplyAsync(() -> {
              if (isWait) {
                return waitForElement(nsEle, loc[0], loc[1], testConfig.getPollTime(),
                    testConfig.getWaitTimeOut(), checkVisibilityFlag);
              } else {
                return findElement(nsEle, loc[0], loc[1]);
              }
            }))
            .collect(Collectors.toList());

        // Return the first successful result in order of locatorList
        element = futures.stream()
            .map(CompletableFuture::join)
            .filter(el -> el != null)
            .findFirst()
            .orElse(null);

        // This retry runs only for waiting lookups. doScroll's immediate lookups never call the
        // agentic server again here.
        if (element == null && isWait && isCrossPlatformMode && aiLocatorValue != null
            && !aiLocatorValue.isEmpty() && rdtMainInstance.getAgenticServerBaseUrl() != null) {
          Map<String, String> retryLocators = AgenticServerHelper.findElements(
              rdtMainInstance.getAgenticServerBaseUrl(), driver, aiLocatorValue);
          if (retryLocators == null || retryLocators.isEmpty()) {
            if (handlePopup()) {
              retryLocators = AgenticServerHelper.findElements(
                  rdtMainInstance.getAgenticServerBaseUrl(), driver, aiLocatorValue);
            }
          }
          if (retryLocators != null && !retryLocators.isEmpty()) {
            for (Map.Entry<String, String> entry : retryLocators.entrySet()) {
              String locatorType = entry.getKey() != null ? entry.getKey().toLowerCase() : "";
              String locatorValue = entry.getValue();
              if (!isValidLocator(locatorType) || locatorValue == null || locatorValue.isEmpty()) {
                continue;
              }
              // Unlike the first pass, these retries run one after another, each with the full
              // wait timeout.
              WebElement retryEl = waitForElement(nsEle, locatorType, locatorValue,
                  testConfig.getPollTime(), testConfig.getWaitTimeOut(), checkVisibilityFlag);
              if (retryEl != null) {
                element = retryEl;
                break;
              }
            }
          }
        }
      }
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
            "is Found element null=" + (element == null));
      // On a miss the element field is left as it was, which doScroll relies on to decide whether
      // to keep scrolling.
      if (element != null) {
        nsEle.setElement(element);
      }
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", "", "", e.getMessage(), e);
    }
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "parseOptsAndLocateElement", null, null,
          "NSElement toString()=" + nsEle.toString());
    return nsEle;
  }

  /**
   * Finds the hero element by trying its stored locator types in order, each with the hero-element
   * timeout. It passes an empty value so buildBy reads back the stored value. In cross-platform
   * mode the ai_locator is first converted and the converted locators replace the list. If nothing
   * matches, the conversion is tried once more, with popup handling. On success it records the
   * time since the page started, and it returns null when nothing matched.
   */
  public WebElement locateHeroElement(NSHeroElement heroEleObj) {
    // A null driver is filled from the session, so this method also works when called outside a
    // do* action.
    if (driver == null) {
      driver = session.get_nativeDriver();
    }
    WebElement element = null;
    ArrayList<String> locatorExpList = heroEleObj.getLocatorExpList();
    // A page id of 0 is used when nsApi is null, and it normally has no page table, which leaves
    // pageStartTime at 0.
    int heroPageId = nsApi != null ? nsApi.ns_get_pageId() : 0;
    long pageStartTime = (pageTableMap.get(heroPageId) != null ? pageTableMap.get(heroPageId).getPageStartTimeInMilis() : 0);
    try {
      // Check if we're in cross-platform mode and have ai_locator
      boolean isCrossPlatformMode = rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest();
      if (isCrossPlatformMode && heroEleObj.getAiLocator() != null && !heroEleObj.getAiLocator().isEmpty()) {
        // Call AgenticServer to resolve ai_locator to platform-specific locators
        Map<String, String> platformLocators = null;
        if (rdtMainInstance.getAgenticServerBaseUrl() != null) {
          platformLocators = AgenticServerHelper.findElements(
              rdtMainInstance.getAgenticServerBaseUrl(), driver, heroEleObj.getAiLocator());
        }
        if (platformLocators != null && !platformLocators.isEmpty()) {
          // Clear existing locator list and populate with platform-specific locators
          locatorExpList.clear();
          for (Map.Entry<String, String> entry : platformLocators.entrySet()) {
            String locatorType = entry.getKey().toLowerCase();
            String locatorValue = entry.getValue();
            locatorExpList.add(locatorType);
            // Each converted value is stored under "heroelement" plus its type, for example
            // "heroelementxpath", so the later empty-value lookup through buildBy can find it.
            heroEleObj.set("heroelement" + locatorType, locatorValue);
          }
          // Store converted locators in the cross-platform test data
          if (rdtMainInstance.getCrossPlatformTestData() != null) {
            int pageId = nsApi.ns_get_pageId();
            String pageName = pageTableMap.get(pageId) != null ? 
                pageTableMap.get(pageId).getPageName() : "Page_" + pageId;
            // Find or create StepConversionData for current page
            CrossPlatformTestData.StepConversionData currentStep = null;
            for (CrossPlatformTestData.StepConversionData step : 
                rdtMainInstance.getCrossPlatformTestData().getSteps()) {
              if (pageName.equals(step.getStepName())) {
                currentStep = step;
                break;
              }
            }
            if (currentStep == null) {
              currentStep = new CrossPlatformTestData.StepConversionData(pageName);
              rdtMainInstance.getCrossPlatformTestData().addStep(currentStep);
            }
            // Hero-element locators are recorded separately from the element locators that
            // parseOptsAndLocateElement adds to the same step.
            currentStep.addHeroElementLocators(platformLocators);
          }
          if (RDTMain.debugLevel > 0) {
            Log.debugLog(RDTActionImpl.class.getName(), "locateHeroElement", null, null,
                "Converted hero element ai_locator to platform-specific locators: " + platformLocators);
          }
        }
      }
      
      for (String locatorExp : locatorExpList) {
        // ai_locator entries are skipped because buildBy has no case for them.
        if (!locatorExp.equals("ai_locator")) {
          // The empty value is what makes buildBy take the hero element's stored locator value
          // instead of a passed one.
          element = waitForElement(heroEleObj, locatorExp, "", testConfig.getPollTime(),
              testConfig.getHeroEleWaitTimeout(), true);
          if (element != null) {
            break;
          }
        }
      }
      // Last-ditch retry: if hero element not resolved and we have ai_locator, re-resolve via agentic server and try again
      if (element == null && isCrossPlatformMode && heroEleObj.getAiLocator() != null
          && !heroEleObj.getAiLocator().isEmpty() && rdtMainInstance.getAgenticServerBaseUrl() != null) {
        Map<String, String> retryLocators = AgenticServerHelper.findElements(
            rdtMainInstance.getAgenticServerBaseUrl(), driver, heroEleObj.getAiLocator());
        if (retryLocators == null || retryLocators.isEmpty()) {
          if (handlePopup()) {
            retryLocators = AgenticServerHelper.findElements(
                rdtMainInstance.getAgenticServerBaseUrl(), driver, heroEleObj.getAiLocator());
          }
        }
        if (retryLocators != null && !retryLocators.isEmpty()) {
          for (Map.Entry<String, String> entry : retryLocators.entrySet()) {
            String locatorType = entry.getKey() != null ? entry.getKey().toLowerCase() : "";
            String locatorValue = entry.getValue();
            if (!isValidLocator(locatorType) || locatorValue == null || locatorValue.isEmpty()) {
              continue;
            }
            // These retries pass the real value, so each one is stored on the hero element like a
            // plain element's locator.
            element = waitForElement(heroEleObj, locatorType, locatorValue, testConfig.getPollTime(),
                testConfig.getHeroEleWaitTimeout(), true);
            if (element != null) {
              break;
            }
          }
        }
      }
      if (element != null) {
        long timeTaken = 0;
        // Example: page start at 10000 ms and a find at 12500 ms records 2500 ms. With no recorded
        // start, nothing is set.
        if (pageStartTime > 0) {
          // only set when we have pageStartTime recorded
          timeTaken = System.currentTimeMillis() - pageStartTime;
          heroEleObj.setTimeTakenToLocateHeroElement(timeTaken);
        }
      }
    } catch (Exception e) {
      Log.stackTraceLog(RDTActionImpl.class.getName(), "locateHeroElement", "", "", e.getMessage(), e);
    }
    if (RDTMain.debugLevel > 0)
      Log.debugLog(RDTActionImpl.class.getName(), "locateHeroElement", null, null,
          "is hero element null=" + (element == null));
    return element;
  }

  public String getURL() {
    return URL;
  }

  public void setURL(String URL) {
    this.URL = URL;
  }

  /**
   * Sends one touch pointer sequence: move to the start point instantly, press, move to the end
   * point over 500 ms, and release. All points are relative to the viewport. Any failure is logged
   * and rethrown as a RuntimeException, which doSwipe catches to set status 1.
   */
  private void performW3CSwipe(RemoteWebDriver driver, int startX, int startY, int endX, int endY) {
    try {
      // Build a pointer input sequence
      PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
      // The sequence is built for this one pointer and has no pause inserted before the first
      // action.
      Sequence sequence = new Sequence(finger, 0);
      // Move to start position
      sequence.addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), startX, startY));
      // Press down
      sequence.addAction(finger.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));
      // Move to end position
      sequence.addAction(finger.createPointerMove(Duration.ofMillis(500), PointerInput.Origin.viewport(), endX, endY));
      // Release
      sequence.addAction(finger.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));
      // Perform the sequence
      driver.perform(Arrays.asList(sequence));
      if (RDTMain.debugLevel > 0) {
        Log.debugLog(RDTActionImpl.class.getName(), "performW3CSwipe", "", "", "Swipe performed successfully");
      }
    } catch (Exception e) {
      Log.errorLog(RDTActionImpl.class.getName(), "performW3CSwipe", "", "", "Error performing W3C swipe: " + e.getMessage() );
      throw new RuntimeException("W3C swipe action failed", e);
    }
  }

  /**
   * Returns the wait in milliseconds from a "wait=N" option, matching the key in any case. The
   * last valid option wins and non-numeric values are ignored. For example, "wait=1500" gives
   * 1500, and no option gives 0. Callers sleep only when the value is positive, so a negative wait
   * is skipped.
   */
  private long parseWaitOption(String... options) {
    long waitMs = 0;
    for (String option : options) {
      String[] kv = option.split("=", 2);
      if (kv.length == 2 && kv[0].equalsIgnoreCase("wait")) {
        try {
          waitMs = Long.parseLong(kv[1]);
        } catch (Exception ignored) {
        }
      }
    }
    return waitMs;
  }

  /**
   * Rotates the device to portrait. On Android it checks the orientation before and after, and on
   * iOS it rotates without checking. For any other driver status is set to 1, but page-ready and
   * assertion handling still run. Progress messages go through errorLog. Interrupted sleeps and
   * driver errors are caught and set status 1.
   */
  @Override
  public void doSwitchToPortrait(int pageId, String pageName, String... options) {
    driver = session.get_nativeDriver();
    Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToPortrait DriverCheck", "", "",
        "doSwitchToPortrait Driver class: " + driver.getClass().getName());
    int status = 0;
    NSElement ele = new NSElement();
    ele.setActionType("switchToPortrait");
    List<RDTAssertion> assertions = null;
    try {
      Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToPortrait", "", "",
          "switch To Portrait Page id: " + pageId + ", Page Name: " + pageName);
      if (RDTMain.debugLevel > 0)
        Log.debugLog(RDTActionImpl.class.getName(), "doSwitchToPortrait", "", "",
            "method called. pageId=" + pageId + ", pageName=" + pageName + ", options=" + Arrays.toString(options));
      startPageInternal(pageId, pageName);
      // The optional pre-wait runs after the page has started, so it is counted in the page's
      // time.
      long waitMs = parseWaitOption(options);
      if (waitMs > 0)
        Thread.sleep(waitMs);
      // Apply orientation rotation only (no device rotation execCommand)
      if (driver instanceof AndroidDriver) {
        AndroidDriver ad = (AndroidDriver) driver;
        ScreenOrientation before = ad.getOrientation();
        ad.rotate(ScreenOrientation.PORTRAIT);
        // The 1-second pause gives the device time to rotate before the orientation is read again.
        Thread.sleep(1000);
        ScreenOrientation after = ad.getOrientation();
        Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToPortrait DriverCheck", "", "",
            "doSwitchToPortrait Before=" + before + ", After=" + after);
        // Compares the orientation before and after; the same value means the first rotate left
        // the orientation unchanged.
        if (before == after) {
          Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToPortrait DriverCheck", "", "",
              "doSwitchToPortrait Rotation ignored by device/app (auto-rotate disabled?)");
            // The second rotate is issued once, and its result is not checked.
            ad.rotate(ScreenOrientation.PORTRAIT);
        }
      } else if (driver instanceof IOSDriver) {
        ((IOSDriver) driver).rotate(ScreenOrientation.PORTRAIT);
      } else {
        status = 1;
      }
      // Check if page is ready after orientation change
      if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
        long tPageReady = System.currentTimeMillis();
        boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
            testConfig.getHeroEleWaitTimeout() * 1000);
        long pageReadyDur = System.currentTimeMillis() - tPageReady;
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doSwitchToPortrait", "", "",
              "Page ready after orientation change: " + pageReady + ", duration=" + pageReadyDur + "ms");
        }
      }
      assertions = parseHeroElementsAsAssertions(options);
      if (assertions != null) {
        waitForAssertionUsedAsHeroElement(assertions);
      }
    } catch (Exception e) {
      status = 1;
      Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToPortrait", "", "", "doSwitchToPortrait Error: " + e.getMessage());
    }
    // endPageInternal is outside the try, so an exception from it reaches the caller.
    endPageInternal(ele, pageId, pageName, status);
  }

  /**
   * Landscape counterpart of doSwitchToPortrait, with the same wait option, the same Android check
   * and single re-rotate, the iOS rotate, status 1 for other drivers, and the same closing steps.
   */
  @Override
  public void doSwitchToLandscape(int pageId, String pageName, String... options) {
    driver = session.get_nativeDriver();
    int status = 0;
    NSElement ele = new NSElement();
    ele.setActionType("switchToLandscape");
    List<RDTAssertion> assertions = null;
    try {
      Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToLandscape ", "", "",
          "switch To Landscape Page id: " + pageId + ", Page Name: " + pageName);
      startPageInternal(pageId, pageName);
      long waitMs = parseWaitOption(options);
      if (waitMs > 0)
        Thread.sleep(waitMs);
      // Apply orientation rotation only (no device rotation execCommand)
      if (driver instanceof AndroidDriver) {
        AndroidDriver ad = (AndroidDriver) driver;
        ScreenOrientation before = ad.getOrientation();
        ad.rotate(ScreenOrientation.LANDSCAPE);
        // Waits one second before reading the orientation again to compare with the value read
        // before.
        Thread.sleep(1000);
        ScreenOrientation after = ad.getOrientation();
        Log.errorLog(
            RDTActionImpl.class.getName(),
            "doSwitchToLandscape DriverCheck",
            "",
            "",
            "doSwitchToLandscape Before=" + before + ", After=" + after);
        if (before == after) {
          Log.errorLog(
              RDTActionImpl.class.getName(),
              "doSwitchToLandscape DriverCheck",
              "",
              "",
              "doSwitchToLandscape Rotation ignored by device/app (auto-rotate disabled?)");
          // Rotates once more when the orientation did not change; this second attempt is not
          // checked.
          ad.rotate(ScreenOrientation.LANDSCAPE);
        }
      } else if (driver instanceof IOSDriver) {
        ((IOSDriver) driver).rotate(ScreenOrientation.LANDSCAPE);
      } else {
        status = 1;
      }
      // Check if page is ready after orientation change
      if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
        long tPageReady = System.currentTimeMillis();
        boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
            testConfig.getHeroEleWaitTimeout() * 1000);
        long pageReadyDur = System.currentTimeMillis() - tPageReady;
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doSwitchToLandscape", "", "",
              "Page ready after orientation change: " + pageReady + ", duration=" + pageReadyDur + "ms");
        }
      }
      assertions = parseHeroElementsAsAssertions(options);
      if (assertions != null) {
        waitForAssertionUsedAsHeroElement(assertions);
      }
    } catch (Exception e) {
      status = 1;
      Log.errorLog(RDTActionImpl.class.getName(), "doSwitchToLandscape", "", "", "doSwitchToLandscape Error: " + e.getMessage());
    }
    endPageInternal(ele, pageId, pageName, status);
  }

  /**
   * Hides the on-screen keyboard. On Android it hides it only when it is shown, and re-checks and
   * logs afterwards. On iOS hideKeyboard is called unconditionally. Any other driver gets status
   * 1, while page-ready and assertion steps still run.
   */
  @Override
  public void doHideKeyboard(int pageId, String pageName, String... options) {
    driver = session.get_nativeDriver();
    int status = 0;
    NSElement ele = new NSElement();
    ele.setActionType("hideKeyboard");
    List<RDTAssertion> assertions = null;
    try {
      Log.errorLog(RDTActionImpl.class.getName(), "doHideKeyboard", "", "", "hide Keyboard Page id: " + pageId + ", Page Name: " + pageName);
      startPageInternal(pageId, pageName);
      long waitMs = parseWaitOption(options);
      if (waitMs > 0)
        Thread.sleep(waitMs);
      if (driver instanceof AndroidDriver) {
        AndroidDriver ad = (AndroidDriver) driver;
        // Checking first means an already hidden keyboard is not hidden again on Android, and the
        // step still passes.
        boolean isKeyboardShown = ad.isKeyboardShown();
        Log.errorLog(RDTActionImpl.class.getName(), "doHideKeyboard DriverCheck", "", "",
            "doHideKeyboard isKeyboardShown=" + isKeyboardShown);
        if (isKeyboardShown) {
          ad.hideKeyboard();
          Log.errorLog(RDTActionImpl.class.getName(), "doHideKeyboard DriverCheck", "", "",
              "doHideKeyboard isKeyboardShown after hide=" + ad.isKeyboardShown());
        } else {
          Log.errorLog(RDTActionImpl.class.getName(), "doHideKeyboard ", "", "", "Keyboard is already hidden.");
        }
      } else if (driver instanceof IOSDriver) {
        ((IOSDriver) driver).hideKeyboard();
      } else {
        status = 1;
      }
      // Check if page is ready after hiding keyboard
      if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
        long tPageReady = System.currentTimeMillis();
        boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
            testConfig.getHeroEleWaitTimeout() * 1000);
        long pageReadyDur = System.currentTimeMillis() - tPageReady;
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doHideKeyboard", "", "",
              "Page ready after hiding keyboard: " + pageReady + ", duration=" + pageReadyDur + "ms");
        }
      }
      assertions = parseHeroElementsAsAssertions(options);
      if (assertions != null) {
        waitForAssertionUsedAsHeroElement(assertions);
      }
    } catch (Exception e) {
      status = 1;
      Log.errorLog(RDTActionImpl.class.getName(), "doHideKeyboard", "", "", "doHideKeyboard Error: " + e.getMessage());
    }
    endPageInternal(ele, pageId, pageName, status);
  }

  /**
   * Goes back one screen. Android drivers get a BACK key press and every other driver uses
   * browser-style navigate().back(). Status stays 0 for any driver type unless an exception
   * occurs. Page-ready and assertion handling follow, as in the other actions.
   */
  @Override
  public void doNavigateBack(int pageId, String pageName, String... options) {
    driver = session.get_nativeDriver();
    int status = 0;
    NSElement ele = new NSElement();
    ele.setActionType("navigateBack");
    List<RDTAssertion> assertions = null;
    try {
      Log.errorLog(RDTActionImpl.class.getName(), "doNavigateBack", "", "", "navigate Back Page id: " + pageId + ", Page Name: " + pageName);
      startPageInternal(pageId, pageName);
      long waitMs = parseWaitOption(options);
      if (waitMs > 0)
        Thread.sleep(waitMs);
      // Pressing the Android BACK key goes back in native apps, where browser-style back
      // navigation may not apply.
      if (driver instanceof AndroidDriver)
        ((AndroidDriver) driver).pressKey(new KeyEvent(AndroidKey.BACK));
      else
        driver.navigate().back();

      // Check if page is ready after navigation back
      if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest()) {
        long tPageReady = System.currentTimeMillis();
        boolean pageReady = AgenticServerHelper.waitForPageReady(rdtMainInstance.getAgenticServerBaseUrl(), driver,
            testConfig.getHeroEleWaitTimeout() * 1000);
        long pageReadyDur = System.currentTimeMillis() - tPageReady;
        if (RDTMain.debugLevel > 0) {
          Log.debugLog(RDTActionImpl.class.getName(), "doNavigateBack", "", "",
              "Page ready after navigation back: " + pageReady + ", duration=" + pageReadyDur + "ms");
        }
      }

      assertions = parseHeroElementsAsAssertions(options);
      if (assertions != null) {
        waitForAssertionUsedAsHeroElement(assertions);
      }
    } catch (Exception e) {
      status = 1;
      Log.errorLog(RDTActionImpl.class.getName(), "doNavigateBack", "", "", "doNavigateBack Error: " + e.getMessage());
    }
    // endPageInternal is outside the try here as well, so an exception from it reaches the caller.
    endPageInternal(ele, pageId, pageName, status);
  }

}

/*
 * Tests each step kind on a local Android session that runs through a proxy on a free port. Before
 * each test a new session starts and launches the app as page 1, with a hero XPath. Each step
 * takes a page id and name, and its result is read back from the page's end status in
 * nsApi.pageEnds. The driver is used directly to check orientation and the keyboard. After each
 * test the session is exited unless the test has already exited it itself; some tests exit early
 * to read what exit leaves behind: stats lines, HAR files and page dumps.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.ScreenOrientation;

import io.appium.java_client.android.AndroidDriver;
import pacJnvmApi.NSApi;

/**
 * The steps of a local Android session with a proxy, on the stand-in device.
 */
class NativeSessionTest {
  private NSApi nsApi;
  private RDTMain main;

  @BeforeEach
  void start() throws Exception {
    // A fresh free port for each test, so a session never gets a port already in use.
    nsApi = Sessions.nsApi("local", "Android", null, String.valueOf(RDTUtils.getFreePort()));
    main = Sessions.startNative(nsApi, "bs");
    main.ns_launch_app(1, "Launch", "appPackage=com.adesso.movee", "appActivity=.MainActivity",
        "HEROELEMENTXPATH=//android.widget.TextView[@text='Movee']");
  }

  @AfterEach
  void exit() throws Exception {
    // Selenium's RemoteWebDriver clears its session id on quit, so a test that has already exited
    // isn't exited a second time.
    if (main.getDriver().getSessionId() != null)
      main.exit_rdt_session();
  }

  @Test
  void sessionLaunchesTheAppAndEndsWithStatsAndPageDumps() throws Exception {
    assertEquals(0, Sessions.pageStatus(nsApi, 1));
    assertEquals("Mobile:Android:Pixel 7", nsApi.getRDTDeviceName());
    // a second launch leaves the running screenshot thread alone
    main.ns_launch_app(2, "Relaunch");
    assertEquals(0, Sessions.pageStatus(nsApi, 2));
    File snaps = new File(TestEnv.NS_WDIR + "/logs/TR1234/rdt_screenshots");
    // At least one screenshot folder holds files while the session still runs.
    assertTrue(Arrays.stream(snaps.listFiles()).anyMatch(dir -> dir.list().length > 0), "screenshots while the session runs");
    main.exit_rdt_session();
    assertEquals(0, snaps.list().length, "removed at exit");
    // Pages 1 and 2, so two stats lines.
    assertEquals(2, nsApi.rbuStats.size());
    // Field 21 of a stats line is the page's HAR path.
    String harFile = nsApi.rbuStats.get(0).split("\\|")[21];
    assertTrue(new File(harFile).isFile());
    // The page dumps sit three folders above the HAR file, and each dump's name holds the page
    // name between colons.
    File docs = new File(harFile).getParentFile().getParentFile().getParentFile();
    assertTrue(Arrays.stream(new File(docs, "page_dump/docs").list()).anyMatch(n -> n.contains(":Launch:")));
  }

  @Test
  void clickWithAHeroElementTimesTheNextScreen() {
    // XPath indexes count from 1, so [4] picks the fourth navigation icon.
    main.ns_click(2, "Profile", Sessions.NAV_ICON + "[4]", "HEROELEMENTID=com.adesso.movee:id/username");
    assertEquals(0, Sessions.pageStatus(nsApi, 2));
    assertTrue(main.ns_waitfor_element("ID=com.adesso.movee:id/login_button"));
    // a locator that finds nothing marks the page with 38
    main.ns_click(3, "Missing", "ID=com.adesso.movee:id/none");
    assertEquals(38, Sessions.pageStatus(nsApi, 3));
  }

  @Test
  void clickWithHeroAssertionsWaitsForThem() {
    main.ns_click(2, "Profile", Sessions.NAV_ICON + "[4]", "HERO_ELEMENT_BEGIN", "ID=com.adesso.movee:id/login_button",
        "valuetype=text", "operator=equal", "value=Login", "HERO_ELEMENT_END");
    assertEquals(0, Sessions.pageStatus(nsApi, 2));
    assertTrue(nsApi.assertStatus.isEmpty(), "hero assertions are not reported as assertions");
  }

  @Test
  void sendKeysTypesAndTheKeyboardHides() {
    main.ns_click(2, "Profile", Sessions.NAV_ICON + "[4]");
    // The first call runs before the user parameter exists; the second runs after it is set to
    // jane, and the field then reads jane, so {user} is replaced when the step runs.
    main.ns_send_keys(3, "User", "ID=com.adesso.movee:id/username", "VALUE={user}");
    nsApi.parameters.put("user", "jane");
    main.ns_send_keys(3, "User", "ID=com.adesso.movee:id/username", "VALUE={user}");
    assertEquals(0, Sessions.pageStatus(nsApi, 3));
    assertEquals("jane", main.ns_find_element("ID=com.adesso.movee:id/username").getElement().getText());
    // The keyboard stays up after typing until ns_hide_keyboard closes it on page 4.
    assertTrue(((AndroidDriver) main.getDriver()).isKeyboardShown());
    main.ns_hide_keyboard(4, "HideKeyboard");
    assertEquals(0, Sessions.pageStatus(nsApi, 4));
    assertFalse(((AndroidDriver) main.getDriver()).isKeyboardShown());
  }

  @Test
  void waitForAndFindElement() {
    // Passes once any of the given locators finds an element: the first finds nothing, but the
    // ImageView class does.
    assertTrue(main.ns_waitfor_element("ID=com.adesso.movee:id/none", "CLASS=android.widget.ImageView"));
    assertNull(main.ns_find_element("ACCESSIBILITYID=Nothing").getElement());
    assertEquals("Movies", main.ns_find_element("ACCESSIBILITYID=Movies").getElement().getAttribute("content-desc"));
    // An empty UiSelector finds nothing here, so the wait answers false.
    assertFalse(main.ns_waitfor_element("ANDROIDUIAUTOMATOR=new UiSelector()"));
  }

  @Test
  void swipeAndScrollBringItemsFurtherDownIntoView() {
    main.ns_click(2, "Movies", "ACCESSIBILITYID=Movies");
    assertNull(main.ns_find_element("XPATH=//*[@text='Item 14']").getElement());
    // The finger moves up from y 1500 to y 900, which scrolls the list down until Item 14 shows.
    main.ns_swipe(3, "Swipe", "startX=540", "startY=1500", "endX=540", "endY=900");
    assertEquals(0, Sessions.pageStatus(nsApi, 3));
    assertNotNull(main.ns_find_element("XPATH=//*[@text='Item 14']").getElement());
    main.ns_scroll(4, "Scroll", "XPATH=//*[@text='Item 30']", "direction=down");
    assertNotNull(main.ns_find_element("XPATH=//*[@text='Item 30']").getElement());
    // a downward swipe scrolls back
    main.ns_swipe(5, "SwipeBack", "startX=0.5", "startY=0.2", "endX=0.5", "endY=0.9", "screenWidth=1", "screenHeight=1",
        "isRelative=true");
    assertNull(main.ns_find_element("XPATH=//*[@text='Item 30']").getElement());
  }

  @Test
  void orientationSwitches() {
    main.ns_switch_to_landscape(2, "Landscape");
    assertEquals(ScreenOrientation.LANDSCAPE, ((AndroidDriver) main.getDriver()).getOrientation());
    // In landscape, the window's width becomes 1920.
    assertEquals(1920, main.getDriver().manage().window().getSize().getWidth());
    main.ns_switch_to_portrait(3, "Portrait");
    assertEquals(ScreenOrientation.PORTRAIT, ((AndroidDriver) main.getDriver()).getOrientation());
    assertEquals(0, Sessions.pageStatus(nsApi, 2) + Sessions.pageStatus(nsApi, 3));
  }

  @Test
  void backReturnsToThePreviousScreen() {
    main.ns_click(2, "Profile", Sessions.NAV_ICON + "[4]");
    main.ns_navigate_back(3, "Back");
    assertEquals(0, Sessions.pageStatus(nsApi, 3));
    assertNotNull(main.ns_find_element("XPATH=//*[@text='Popular movies this week']").getElement());
  }

  @Test
  void portraitAsTheFirstStepOfASession() throws Exception {
    // Ends the session from start so that a new session runs a rotation as its first step; the
    // after-each hook then exits this second session.
    main.exit_rdt_session();
    nsApi = Sessions.nsApi("local", "Android", null, String.valueOf(RDTUtils.getFreePort()));
    main = Sessions.startNative(nsApi, "bs");
    main.ns_switch_to_portrait(1, "Portrait");
    assertEquals(0, Sessions.pageStatus(nsApi, 1));
  }

  @Test
  void harAndStatsThroughTheProxy() throws Exception {
    main.ns_click(2, "News", "ACCESSIBILITYID=News");
    main.exit_rdt_session();
    String newsStats = nsApi.rbuStats.stream().filter(s -> s.contains("P_News+")).findFirst().get();
    // Field 6 of the News page's stats line counts the app's requests that the proxy saw.
    assertEquals("1", newsStats.split("\\|")[6], "the app's request went through the proxy");
  }
}

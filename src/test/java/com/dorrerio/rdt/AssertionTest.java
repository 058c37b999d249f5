/*
 * Runs each assertion kind once against a single local Android session that is started before all
 * tests and exited after them. Each check launches a new page under the next page id, runs one
 * ns_assert on it, and answers the status that nsApi.assertStatus holds under the assertion's
 * name. The page's end info from getPageInfoForEndPage is read to see how the assertion marked its
 * page. Hero assertions, given inside a launch between HERO_ELEMENT_BEGIN and HERO_ELEMENT_END,
 * are judged by the page's end status instead.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pacJnvmApi.NSApi;

/**
 * The assertion kinds, on a local Android session without a proxy.
 */
class AssertionTest {
  /**
   * Shared by every test, so assertStatus builds up over the whole class; each check needs a name
   * no other test uses, or it would read an older status.
   */
  private static NSApi nsApi;
  private static RDTMain main;
  /**
   * Pre-incremented before each launch, so the first page a test opens is 2, and no two pages in
   * the class share an id.
   */
  private static int pageId = 1;

  @BeforeAll
  static void start() throws Exception {
    nsApi = Sessions.nsApi("local", "Android", null, null);
    main = Sessions.startNative(nsApi, "bs");
  }

  @AfterAll
  static void exit() throws Exception {
    main.exit_rdt_session();
  }

  /** Asserts on a fresh page and answers the status that the engine got for it. */
  private static int check(String name, String... args) {
    main.ns_launch_app(++pageId, "Page" + pageId);
    main.ns_assert(name, args);
    // Every checked page, whether its assertion passed or failed, must have index 3 of its end
    // info set to true.
    assertEquals(true, main.getPageInfoForEndPage(pageId)[3]);
    // A name with no entry reads as 0, the same as a pass.
    return nsApi.assertStatus.getOrDefault(name, 0);
  }

  @Test
  void textAssertions() {
    assertEquals(0, check("TitleEquals", "ID=com.adesso.movee:id/toolbar_title", "valuetype=text", "operator=equal", "value=Movee"));
    // Index 0 of a passing assertion's page stays 0; the failing check below turns it to 33.
    assertEquals(0, main.getPageInfoForEndPage(pageId)[0]);
    assertEquals(1, check("TitleContains", "ID=com.adesso.movee:id/toolbar_title", "valuetype=text", "operator=contains", "value=Films"));
    assertEquals(33, main.getPageInfoForEndPage(pageId)[0], "a failed assertion marks its page");
    assertEquals(0, check("MessageIn", "ID=com.adesso.movee:id/home_message", "valuetype=text", "operator=not contains", "value=Series"));
    // a missing element, or a pattern without a match, fails the assertion with nothing to compare
    assertEquals(1, check("Missing", "ID=com.adesso.movee:id/none", "valuetype=text", "operator=equal", "value=Movee"));
    // The title Movee holds no digit, so the pattern \d+ finds nothing and the check fails before
    // value=1 is compared.
    assertEquals(1, check("NoNumber", "ID=com.adesso.movee:id/toolbar_title", "valuetype=text", "operator=contains", "matchingpattern=\\d+", "value=1"));
  }

  @Test
  void propertyAndElementAssertions() {
    assertEquals(0, check("Desc", "ACCESSIBILITYID=Movies", "valuetype=property", "propertyname=content-desc", "operator=equal", "value=Movies"));
    assertEquals(0, check("Exists", "ACCESSIBILITYID=News", "valuetype=element", "operator=exist"));
    assertEquals(1, check("NotExists", "ACCESSIBILITYID=News", "valuetype=element", "operator=not exist"));
    assertEquals(0, check("Gone", "ID=com.adesso.movee:id/login_button", "valuetype=element", "operator=not exist"));
  }

  @Test
  void elementCountAssertions() {
    // Both bounds count as inside: 4 icons pass between 4 and 4.
    assertEquals(0, check("Icons", "CLASS=android.widget.ImageView", "valuetype=element count", "operator=between", "min=4", "max=4"));
    // With 4 icons, the range 5 to 9 fails.
    assertEquals(1, check("IconsBetween", "CLASS=android.widget.ImageView", "valuetype=element count", "operator=between", "min=5", "max=9"));
    // Decimal bounds are accepted, and 4 lies between 3.5 and 4.5.
    assertEquals(0, check("IconsDecimal", "CLASS=android.widget.ImageView", "valuetype=element count", "operator=between", "min=3.5", "max=4.5"));
    assertEquals(0, check("IconsEqual", "CLASS=android.widget.ImageView", "valuetype=element count", "operator=equal", "value=4"));
    // Greater than is strict, so exactly 4 icons fail against 4.
    assertEquals(1, check("IconsMore", "CLASS=android.widget.ImageView", "valuetype=element count", "operator=greater than", "value=4"));
    // an operator that doesn't fit the value type fails before any lookup
    assertEquals(1, check("Invalid", "CLASS=android.widget.ImageView", "valuetype=element count", "operator=contains", "value=3"));
  }

  @Test
  void launchWithHeroAssertionsPassesWhenTheyPass() {
    main.ns_launch_app(++pageId, "Page" + pageId, "HERO_ELEMENT_BEGIN", "ID=com.adesso.movee:id/toolbar_title",
        "valuetype=text", "operator=equal", "value=Movee", "HERO_ELEMENT_END");
    // A hero assertion's result shows only in the page's end status, read from nsApi.pageEnds.
    assertEquals(0, Sessions.pageStatus(nsApi, pageId));
    // an operator that doesn't fit the value type keeps the hero assertion failed on every poll
    main.ns_launch_app(++pageId, "Page" + pageId, "HERO_ELEMENT_BEGIN", "ID=com.adesso.movee:id/toolbar_title",
        "valuetype=text", "operator=not exist", "HERO_ELEMENT_END");
    assertEquals(1, Sessions.pageStatus(nsApi, pageId));
  }

  @Test
  void launchWithHeroAssertionsAsTheFirstStepOfASession() throws Exception {
    // A session of its own, so the hero assertion runs on page 1 with no step before it; its
    // status is read after exit, from what the engine got for that page.
    NSApi firstApi = Sessions.nsApi("local", "Android", null, null);
    RDTMain first = Sessions.startNative(firstApi, "bs");
    first.ns_launch_app(1, "Start", "HERO_ELEMENT_BEGIN", "ID=com.adesso.movee:id/home_message",
        "valuetype=text", "operator=contains", "value=movies this", "HERO_ELEMENT_END");
    first.exit_rdt_session();
    assertEquals(0, Sessions.pageStatus(firstApi, 1));
  }

  @Test
  void assertionsInARowUseOnlyTheirOwnLocators() {
    main.ns_launch_app(++pageId, "Page" + pageId);
    main.ns_assert("RowTitle", "ID=com.adesso.movee:id/toolbar_title", "valuetype=text", "operator=equal", "value=Movee");
    main.ns_assert("RowLabels", "CLASS=android.widget.TextView", "valuetype=element count", "operator=between", "min=6", "max=6");
    // RowLabels counts exactly 6 TextViews; it would fail if the ID locator of RowTitle were
    // carried into its lookup.
    assertEquals(0, nsApi.assertStatus.getOrDefault("RowLabels", 0));
  }
}

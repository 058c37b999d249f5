/*
 * Runs a local Android session with endSessionOnPageFailure set, so the engine throws to end the
 * session. A page whose locator finds nothing ends the session with an EndSessionError. A failed
 * assertion ends it only when it carries actiononfail=stop session; it then throws an
 * AssertionError and sets index 4 of its page's end info from false to true.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pacJnvmApi.EndSessionError;
import pacJnvmApi.NSApi;

/**
 * A local Android session that the engine ends on a failed page or a failed assertion that asks
 * to stop the session.
 */
class EndSessionTest {
  private static final String TITLE = "ID=com.adesso.movee:id/toolbar_title";
  private static RDTMain main;

  @BeforeAll
  static void start() throws Exception {
    NSApi nsApi = Sessions.nsApi("local", "Android", null, null);
    // Set before the session starts, so it holds for every page of this session.
    nsApi.endSessionOnPageFailure = true;
    main = Sessions.startNative(nsApi, "bs");
  }

  @AfterAll
  static void exit() throws Exception {
    main.exit_rdt_session();
  }

  @Test
  void aFailedPageEndsTheSession() {
    EndSessionError e = assertThrows(EndSessionError.class, () -> main.ns_click(2, "Missing", "ID=com.adesso.movee:id/none"));
    assertEquals("Aborting session on page failure in CJVM", e.getMessage());
  }

  @Test
  void aFailedAssertionEndsTheSessionOnlyWhenItAsksTo() {
    main.ns_launch_app(3, "Launch");
    main.ns_assert("Continue", TITLE, "valuetype=text", "operator=equal", "value=Films");
    // A failed assertion without actiononfail leaves index 4 false, and the session goes on.
    assertEquals(false, main.getPageInfoForEndPage(3)[4]);
    AssertionError e = assertThrows(AssertionError.class,
        () -> main.ns_assert("Stop", TITLE, "valuetype=text", "operator=equal", "value=Films", "actiononfail=stop session"));
    assertTrue(e.getMessage().contains("Stop"), e.getMessage());
    assertEquals(true, main.getPageInfoForEndPage(3)[4]);
  }
}

/*
 * Builds a cross-platform test in a local Android session in which steps name their elements only
 * by AI_LOCATOR text. The engine resolves that text to real locators; the test then checks each
 * step's effect through plain ID locators on the app. After exit, it reads the conversion report
 * the session wrote, which lists each step's converted locators, its assertions and any optional
 * steps.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import pacJnvmApi.NSApi;

/**
 * Cross-platform test building (BUILD_CROSS_PLATFORM_TEST=1): steps that give only an ai_locator
 * run on the locators that the AI server found, and the report holds each step's conversions.
 */
class CrossPlatformTest {

  @Test
  void aiLocatorStepsRunAndTheirConversionsAreReported() throws Exception {
    NSApi nsApi = Sessions.nsApi("local", "Android", null, null);
    RDTMain main = Sessions.startNative(nsApi, "bs");
    // The mode and the AI server's URL come from the settings that Sessions.startNative writes.
    assertTrue(main.isBuildCrossPlatformTest());
    assertEquals("http://127.0.0.1:4723/service/agenticAiServer/agentic/api/rdt", main.getAgenticServerBaseUrl());

    main.ns_launch_app(1, "Launch", "HEROELEMENTAI_LOCATOR=popular movies");
    main.ns_click(2, "Profile", "AI_LOCATOR=profile");
    main.ns_send_keys(3, "Username", "VALUE=jane", "AI_LOCATOR=username");
    // Reading the field by its ID shows that the ai_locator resolved to the username input.
    assertEquals("jane", main.ns_find_element("ID=com.adesso.movee:id/username").getElement().getText());
    // the value also counts after the ai_locator
    main.ns_send_keys(3, "Username", "AI_LOCATOR=username", "VALUE=joe");
    // endsWith rather than equals, so the check still holds if the field keeps the earlier text.
    assertTrue(main.ns_find_element("ID=com.adesso.movee:id/username").getElement().getText().endsWith("joe"));
    // the news screen opens under a popup, which the AI server's dismiss button closes before its
    // hero element shows
    main.ns_click(4, "News", "HEROELEMENTAI_LOCATOR=latest news", "AI_LOCATOR=news");
    assertNotNull(main.ns_find_element("ID=com.adesso.movee:id/news_headline").getElement());
    main.ns_assert("Headline", "ai_locator=latest news", "valuetype=text", "operator=equal", "value=Latest news");
    assertTrue(nsApi.assertStatus.isEmpty(), "the assertion passed on the converted locators");
    // Pages 1 to 4 must all end with status 0, including page 4, whose hero element shows only
    // once the popup is closed.
    for (int pageId = 1; pageId <= 4; pageId++)
      assertEquals(0, Sessions.pageStatus(nsApi, pageId), "page " + pageId);
    main.exit_rdt_session();

    // The report is read after exit_rdt_session, by which time the session has written it.
    JsonObject report = JsonParser.parseString(new String(Files.readAllBytes(
        Paths.get(TestEnv.NS_WDIR, "logs/TR1234/rdt_cp_test_conversion.json")))).getAsJsonObject();
    String json = report.toString();
    assertTrue(json.contains("com.adesso.movee:id/username"), json);
    assertTrue(json.contains("navigation_profile"), json);
    // Index 3 is the fourth step, page 4, named News.
    JsonObject news = report.getAsJsonArray("steps").get(3).getAsJsonObject();
    assertEquals("News", news.get("stepName").getAsString());
    assertEquals("com.adesso.movee:id/news_headline", news.getAsJsonArray("assertions").get(0).getAsJsonObject()
        .getAsJsonObject("locators").get("id").getAsString());
    // The popup's dismiss button shows up as an optional step in the report, not as a step of its
    // own.
    JsonArray optional = news.getAsJsonArray("optionalSteps");
    assertEquals("android:id/button1", optional.get(0).getAsJsonObject().getAsJsonObject("locators").get("id").getAsString(),
        "the popup's dismiss button, as an optional step");
  }
}

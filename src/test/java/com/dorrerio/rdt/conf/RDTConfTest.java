/*
 * Checks that the JSON settings file written by TestEnv.writeConfig is read into RDTConf, and how
 * loadConfigFile caches it. It also checks that hero element options reach their locators and
 * buildBy.
 */
package com.dorrerio.rdt.conf;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.NSHeroElement;
import com.dorrerio.rdt.TestEnv;
import com.dorrerio.rdt.service.impl.RDTActionImpl;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

class RDTConfTest {

  @Test
  void settingsFileIsReadIntoRDTConf() throws Exception {
    // Writing the vendor as SL lets the later getVendor check show the fold to lower case; with
    // port 4723 the hub URLs keep their port.
    TestEnv.writeConfig("SL", 4723);
    // A fresh read here keeps a copy cached by an earlier test from being used.
    RDTConf conf = RDTFileConfig.loadConfigFile();
    RDTConf.Cloud cloud = conf.getConfig().getCloud();
    assertEquals("http://127.0.0.1:4723/wd/hub", cloud.getHubUrl());
    assertEquals("http://127.0.0.1:4723/vendor", cloud.getDevices().getNative());
    assertTrue(cloud.getTunnel());
    assertTrue(cloud.getNetworkCapture());
    assertEquals("3g-good", cloud.getNetworkType().get("3g"));
    assertEquals("http://127.0.0.1:4723/wd/hub", conf.getConfig().getLocal().getHubUrl());
    assertFalse(conf.getProxy().isEnabled());
    assertEquals(Arrays.asList("/favicon.ico"), conf.getExcludeUrlPatterns());

    RDTTestConfig testConfig = RDTTestConfig.builder().mode(1).build();
    testConfig.getParameters().put("env", "cloud");
    // the vendor code is folded to lower case
    assertEquals("sl", testConfig.getVendor());

    // loadConfigFile(false) keeps the copy already read; loadConfigFile() reads afresh and gives
    // null once the file is gone
    RDTConf cached = RDTFileConfig.loadConfigFile(false);
    // The file is gone after this test; the other tests write their own with TestEnv.writeConfig
    // before use.
    new File(TestEnv.NS_WDIR + "/RDT/RDTConfig.dat").delete();
    assertSame(cached, RDTFileConfig.loadConfigFile(false));
    // The failed read also clears the cache, so a later loadConfigFile(false) gives null too until
    // the file is written again.
    assertNull(RDTFileConfig.loadConfigFile());
  }

  @Test
  void heroElementOptionsReachTheirLocators() {
    NSHeroElement hero = new NSHeroElement();
    hero.set("heroelementid", "login");
    hero.set("heroelementxpath", "//android.widget.Button");
    hero.set("heroelementai_locator", "login button");
    hero.set("heroelementclass", "android.widget.EditText");
    // An unknown type hits the default branch and is dropped, so the list keeps four types in the
    // order they were first set.
    hero.set("heroelementunknown", "x");
    assertEquals(Arrays.asList("id", "xpath", "ai_locator", "class"), hero.getLocatorExpList());
    assertEquals("login button", hero.getAiLocator());

    // buildBy reads a hero element's locator back from the value that set stored
    RDTTestConfig testConfig = RDTTestConfig.builder().mode(1).build();
    testConfig.getParameters().put("env", "local");
    RDTActionImpl action = RDTActionImpl.getRDTActionImplObject(testConfig, null, null);
    assertEquals(By.xpath("//android.widget.Button"), action.buildBy(hero, "xpath", ""));
    assertEquals(By.className("android.widget.EditText"), action.buildBy(hero, "class", ""));
    // buildBy also accepts the type in upper case, as this check shows.
    assertEquals(By.id("login"), action.buildBy(hero, "ID", ""));
  }
}

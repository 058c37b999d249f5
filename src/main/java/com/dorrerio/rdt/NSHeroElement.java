package com.dorrerio.rdt;

import java.util.ArrayList;

/**
 * The element whose appearance marks a page as loaded. Its locators come from options
 * "heroelement<type>=<value>", kept in option order.
 */
public class NSHeroElement extends NSElement {
  private static final String PREFIX = "heroelement";
  private ArrayList<String> locatorExpList = new ArrayList<>();
  private long timeTakenToLocateHeroElement = 0;

  /**
   * Stores a hero element locator.
   *
   * @param key   "heroelement" followed by the locator type, for example heroelementxpath
   * @param value the locator
   */
  public void set(String key, String value) {
    String type = key.toLowerCase().substring(PREFIX.length());
    switch (type) {
      case "xpath": setXpath(value); break;
      case "xpath1": setXpath1(value); break;
      case "xpath2": setXpath2(value); break;
      case "xpath3": setXpath3(value); break;
      case "id": setId(value); break;
      case "name": setName(value); break;
      case "class": setClassName(value); break;
      case "csspath": setCsspath(value); break;
      case "accessibilityid": setAccessibilityId(value); break;
      case "androiduiautomator": setAndroidUIAutomator(value); break;
      case "androiddatamatcher": setAndroidDataMatcher(value); break;
      case "androidviewtag": setAndroidViewTag(value); break;
      case "androidviewmatcher": setAndroidViewMatcher(value); break;
      case "iosclasschain": setiOSClassChain(value); break;
      case "iosnspredicatestring": setiOSPredicateString(value); break;
      case "ai_locator": setAiLocator(value); break;
      default: return;
    }
    if (!locatorExpList.contains(type))
      locatorExpList.add(type);
  }

  public ArrayList<String> getLocatorExpList() {
    return locatorExpList;
  }

  public long getTimeTakenToLocateHeroElement() {
    return timeTakenToLocateHeroElement;
  }

  public void setTimeTakenToLocateHeroElement(long timeTakenToLocateHeroElement) {
    this.timeTakenToLocateHeroElement = timeTakenToLocateHeroElement;
  }
}

/*
 * Holds, as a plain mutable bean, everything one step resolves to: the action, the located
 * WebElement, its hero element, the text to enter and one String per locator type. No method here
 * reads another field, so callers decide which locators are set and in what order they are tried.
 * NSHeroElement reuses these same fields through its set method.
 */
package com.dorrerio.rdt;

import org.openqa.selenium.WebElement;

/**
 * What a step's options resolve to: the action, the located element, its hero element, the value
 * to type and the locator of each type that the element was looked up by.
 */
public class NSElement {
  /**
   * Starts as the empty string rather than null, unlike the other fields, so callers can use
   * String methods on it before any setter has run, unless null is set later.
   */
  private String actionType = "";
  /**
   * The Selenium element found for the step; null until a caller sets it.
   */
  private WebElement element;
  /**
   * Typed as the NSHeroElement subclass of this class. NSHeroElement.set fills its locators, and
   * toString prints it nested inside this element's text.
   */
  private NSHeroElement heroElement;
  private String inputValue;
  private String aiLocator;
  private String xpath;
  /**
   * xpath1 to xpath3 are separate slots beside xpath; NSHeroElement.set fills them from the keys
   * heroelementxpath1, heroelementxpath2 and heroelementxpath3.
   */
  private String xpath1;
  private String xpath2;
  private String xpath3;
  private String id;
  private String name;
  /**
   * NSHeroElement.set fills this from the key heroelementclass, not heroelementclassname.
   */
  private String className;
  private String csspath;
  private String accessibilityId;
  private String androidUIAutomator;
  private String androidDataMatcher;
  private String androidViewTag;
  private String androidViewMatcher;
  private String iOSClassChain;
  /**
   * NSHeroElement.set fills this from the key heroelementiosnspredicatestring.
   */
  private String iOSPredicateString;

  public String getActionType() {
    return actionType;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  public WebElement getElement() {
    return element;
  }

  public void setElement(WebElement element) {
    this.element = element;
  }

  public NSHeroElement getHeroElement() {
    return heroElement;
  }

  public void setHeroElement(NSHeroElement heroElement) {
    this.heroElement = heroElement;
  }

  public String getInputValue() {
    return inputValue;
  }

  public void setInputValue(String inputValue) {
    this.inputValue = inputValue;
  }

  public String getAiLocator() {
    return aiLocator;
  }

  public void setAiLocator(String aiLocator) {
    this.aiLocator = aiLocator;
  }

  public String getXpath() {
    return xpath;
  }

  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  public String getXpath1() {
    return xpath1;
  }

  public void setXpath1(String xpath1) {
    this.xpath1 = xpath1;
  }

  public String getXpath2() {
    return xpath2;
  }

  public void setXpath2(String xpath2) {
    this.xpath2 = xpath2;
  }

  public String getXpath3() {
    return xpath3;
  }

  public void setXpath3(String xpath3) {
    this.xpath3 = xpath3;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getCsspath() {
    return csspath;
  }

  public void setCsspath(String csspath) {
    this.csspath = csspath;
  }

  public String getAccessibilityId() {
    return accessibilityId;
  }

  public void setAccessibilityId(String accessibilityId) {
    this.accessibilityId = accessibilityId;
  }

  public String getAndroidUIAutomator() {
    return androidUIAutomator;
  }

  public void setAndroidUIAutomator(String androidUIAutomator) {
    this.androidUIAutomator = androidUIAutomator;
  }

  public String getAndroidDataMatcher() {
    return androidDataMatcher;
  }

  public void setAndroidDataMatcher(String androidDataMatcher) {
    this.androidDataMatcher = androidDataMatcher;
  }

  public String getAndroidViewTag() {
    return androidViewTag;
  }

  public void setAndroidViewTag(String androidViewTag) {
    this.androidViewTag = androidViewTag;
  }

  public String getAndroidViewMatcher() {
    return androidViewMatcher;
  }

  public void setAndroidViewMatcher(String androidViewMatcher) {
    this.androidViewMatcher = androidViewMatcher;
  }

  public String getiOSClassChain() {
    return iOSClassChain;
  }

  public void setiOSClassChain(String iOSClassChain) {
    this.iOSClassChain = iOSClassChain;
  }

  public String getiOSPredicateString() {
    return iOSPredicateString;
  }

  public void setiOSPredicateString(String iOSPredicateString) {
    this.iOSPredicateString = iOSPredicateString;
  }

  @Override
  public String toString() {
    // Prints every field, with the hero element last through its own toString. Because
    // getSimpleName is used, it is labelled by its runtime class, e.g. "NSElement
    // [actionType=click, ..., heroElement=NSHeroElement [actionType=, ...]]".
    return getClass().getSimpleName() + " [actionType=" + actionType + ", element=" + element + ", inputValue=" + inputValue
        + ", aiLocator=" + aiLocator + ", xpath=" + xpath + ", xpath1=" + xpath1 + ", xpath2=" + xpath2 + ", xpath3=" + xpath3
        + ", id=" + id + ", name=" + name + ", className=" + className + ", csspath=" + csspath + ", accessibilityId="
        + accessibilityId + ", androidUIAutomator=" + androidUIAutomator + ", androidDataMatcher=" + androidDataMatcher
        + ", androidViewTag=" + androidViewTag + ", androidViewMatcher=" + androidViewMatcher + ", iOSClassChain=" + iOSClassChain
        + ", iOSPredicateString=" + iOSPredicateString + ", heroElement=" + heroElement + "]";
  }
}

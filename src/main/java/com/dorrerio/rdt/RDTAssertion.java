package com.dorrerio.rdt;

import com.dorrerio.rdt.dto.CrossPlatformTestData;
import com.dorrerio.rdt.service.impl.RDTActionImpl;
import com.dorrerio.rdt.util.AgenticServerHelper;
import com.dorrerio.rdt.util.RDTUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * The RDTAssertion class represents an assertion action in a test case. It
 * contains properties such as locators and assertion details.
 * This class provides methods to parse and validate assertion data.
 */
public class RDTAssertion {
	private String assertionName = "";
	private RDTActionImpl actionApiService;
	private NSApi nsApi;
	private NSElement assertElement;
	private String assertValue = "";
	private TargetType valueType = TargetType.Text;
	private String propertyName = "";
	private OperatorType operator = OperatorType.Equal;
	private int assertionStatus = 0;    //0 - pass,  1 - fail
	private String assertMsg = "";
	private String pageName = "";
	private String debugging_AssertionName = "";
	private String actionOnFail = "continue session";   //stop session, continue session
	private int pageId = 0;
	private int pageStatus;
	private boolean assertionAsHeroElement = false; //this flag is used when this class object is used for hero element feature
	private String  matchingPattern;
	private int  matchingIndex = 1;
	private double minValue = 0;
	private double maxValue = 0;
	private List<By> locatorsByList = new ArrayList<>();
    private RDTMain rdtMainInstance = null; // Reference to get crossPlatformTestData

	/**
	 * An enum that represents types of value.
	 */
	public enum TargetType {
		Text("Text"), Property("Property"), Element("Element"), ElementCount("Element Count");

		private final String name;

		TargetType(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Matching ignores case and uses the display name, so "element count" maps to
		 * ElementCount.
		 */
		public static TargetType fromName(String text) {
			for (TargetType tt : TargetType.values()) {
				if (tt.name.equalsIgnoreCase(text)) {
					return tt;
				}
			}
			throw new IllegalArgumentException("Unknown TargetType: " + text);
		}
	}

	private enum AssertionField {
		ValueType("valuetype"), PropertyName("propertyname"), Operator("operator"), Value("value"), MatchingPattern(
				"matchingpattern"), MatchingIndex("matchingindex"), Min("min"), Max("max"), Tags("tags"), ActionOnFail(
				"actiononfail"), FailureMessage("failuremessage");

		private final String name;

		AssertionField(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public static AssertionField fromName(String text) {
			for (AssertionField af : AssertionField.values()) {
				if (af.name.equalsIgnoreCase(text)) {
					return af;
				}
			}
			throw new IllegalArgumentException("Unknown AssertionField: " + text);
		}
	}

	public enum OperatorType {
		Equal("equal"), NotEqual("not equal"), Contains("contains"), NotContains(
				"not contains"), In("in"), GreaterThan("greater than"), LessThan("less than"), Between(
						"between"), NotBetween("not between"), ASC_ALPHA("asc_alpha"), DESC_ALPHA(
								"desc_alpha"), ASC_NUM("asc_num"), DESC_NUM("desc_num"), EXIST(
										"exist"), EXIST_AND_VISIBLE("exists and visible"), EXIST_AND_CLICKABLE(
												"exists and clickable"), EXIST_VISIBLE_CLICKABLE(
														"exists, visible and clickable"), NOT_EXIST("not exist"), VISIBLE(
																"visible");

		private final String name;

		OperatorType(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public static OperatorType fromName(String text) {
			for (OperatorType op : OperatorType.values()) {
				if (op.name.equalsIgnoreCase(text)) {
					return op;
				}
			}
			throw new IllegalArgumentException("Unknown OperatorType: " + text);
		}

		/**
		 * These six are the only operators for the Element value type; Text and Property accept
		 * every other operator, so the two sets never overlap.
		 */
		public static boolean isOperatorValidForElementType(OperatorType operator) {
			return operator == EXIST || operator == NOT_EXIST || operator == VISIBLE || operator == EXIST_AND_VISIBLE
					|| operator == EXIST_AND_CLICKABLE || operator == EXIST_VISIBLE_CLICKABLE;
		}

		public static boolean isOperatorValidForTextOrPropertyType(OperatorType operator) {
			return !isOperatorValidForElementType(operator);
		}

		/**
		 * Element Count accepts only plain comparisons, each of the number of elements found.
		 */
		public static boolean isOperatorValidForElementCountType(OperatorType operator) {
			return operator == Equal || operator == NotEqual || operator == GreaterThan || operator == LessThan
					|| operator == Between || operator == NotBetween;
		}
	}

	/**
	 * Constructs a new RDTAssertion with the given action and page API service and
	 * nsApi.
	 *
	 * @param actionApiService The action api service for the assertion.
	 * @param nsApi            The nsApi of the assertion.
	 */
	public RDTAssertion(RDTActionImpl actionApiService, NSApi nsApi) {
		this.actionApiService = actionApiService;
		this.nsApi = nsApi;
	}

	/**
	 * Constructs a new RDTAssertion with the given action and page API service and
	 * nsApi. This constructor also is for assertion used as hero element
	 *
	 * @param actionApiService       The action api service for the assertion.
	 * @param nsApi                  The nsApi of the assertion.
	 * @param assertionAsHeroElement to know this class object is used for hero
	 *                               elements
	 */
	public RDTAssertion(RDTActionImpl actionApiService, NSApi nsApi, boolean assertionAsHeroElement) {
		this.actionApiService = actionApiService;
		this.nsApi = nsApi;
		this.assertionAsHeroElement = assertionAsHeroElement;
		// A hero element assertion is made while its page runs and never passes assertCondition.
		this.pageId = nsApi.ns_get_pageId();
	}

    /**
     * Sets the RDTMain instance for cross-platform test data handling.
     * 
     * @param rdtMain The RDTMain instance
     */
    public void setRdtMainInstance(RDTMain rdtMain) {
        this.rdtMainInstance = rdtMain;
    }

	/**
	 * Returns the assertion status.
	 *
	 * @return The assertion status.
	 */
	public int getAssertionStatus() {
		return assertionStatus;
	}

	/**
	 * Sets the assertion status.
	 *
	 * @param assertionStatus The assertion status to set.
	 */
	public void setAssertionStatus(int assertionStatus) {
		this.assertionStatus = assertionStatus;
	}

	/**
	 * Returns the assertion message.
	 *
	 * @return The assertion message.
	 */
	public String getAssertMsg() {
		return assertMsg;
	}

	/**
	 * Asserts a condition on an element or text.
	 *
	 * @param assertName The name of the assertion.
	 * @param args       Variable number of arguments representing the assertion
	 *                   conditions.
	 * @return The RDTAssertion object representing the assertion result.
	 */
	public RDTAssertion assertCondition(String assertName, String... args) {
		this.assertionName = assertName;
		this.pageId = nsApi.ns_get_pageId();
		this.pageStatus = actionApiService.getPageTable(pageId).getPageStatus();
		// The page is flagged as having an assertion before parsing, so it is flagged even if the
		// arguments turn out to be invalid.
		actionApiService.getPageTable(pageId).setAssertionApplied(true);
		debugging_AssertionName = assertName + "_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_"
				+ nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid();
		// reset runs before parsing so defaults (Text, Equal) apply to fields that this call
		// leaves out. It runs after debugging_AssertionName is built, so logs in reset already
		// carry the name.
		reset();

		parseConditions(actionApiService, args);

		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertCondition", "", debugging_AssertionName, "toString=" + toString() + ", pageId=" + pageId + ", pageStatus=" + pageStatus);

		// applyAssertion still runs after a parse or validation failure, so the operator branch
		// may report failure a second time.
		applyAssertion();

		return this;
	}

	/**
	 * Finds elements for assertion
	 */
	private List<WebElement> findElements() {
		// Locators are tried in order and the first one that finds at least one element is used;
		// later locators are skipped even if they would match more elements.
		for (By by : locatorsByList) {
			List<WebElement> elements = actionApiService.getDriver().findElements(by);

			if (elements != null && !elements.isEmpty()) {
				return elements;
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Applies the assertion based on the condition specified.
	 */
	public void applyAssertion() {
		String str = "";
		// The element list is looked up for every operator, though only the sort and count
		// branches use it; the existence checks use assertElement instead.
		List<WebElement> elements = findElements();

		switch (this.operator) {
		//Element check
		case EXIST:
			elementExists();
			break;
		case NOT_EXIST:
			elementNotExists();
			break;
		case VISIBLE:
			elementIsVisible();
			break;
		case EXIST_AND_VISIBLE:
			elementExistAndVisible();
			break;
		case EXIST_AND_CLICKABLE:
			elementExistAndClickable();
			break;
		case EXIST_VISIBLE_CLICKABLE:
			elementExistVisibleAndClickable();
			break;
		case Equal:
			// A missing element or a pattern without a match has already failed the assertion,
			// so nothing is compared.
			if ((str = getValueToCompare(elements)) == null)
				break;
			assertEquals(assertValue, str, true);
			break;

		case NotEqual:
			if ((str = getValueToCompare(elements)) == null)
				break;
			assertNotEquals(assertValue, str);
			break;

		case Contains:
			if (checkIfElementNotPresent() || (str = getPropertyValOrInnerText()) == null)
				break;
			assertContain(str, assertValue);
			break;

		case NotContains:
			if (checkIfElementNotPresent() || (str = getPropertyValOrInnerText()) == null)
				break;
			assertNotContain(str, assertValue);
			break;

		case In:
			if (checkIfElementNotPresent() || (str = getPropertyValOrInnerText()) == null)
				break;
			assertIn(str, assertValue);
			break;

		case GreaterThan:
			if ((str = getValueToCompare(elements)) == null)
				break;
			assertGreaterOrLesserThan(str, assertValue, true);
			break;

		case LessThan:
			if ((str = getValueToCompare(elements)) == null)
				break;
			assertGreaterOrLesserThan(str, assertValue, false);
			break;

		case Between:
			if (valueType == TargetType.ElementCount) {
				elements = findElements();
				// The range is inclusive: with min=2 and max=5, counts 2 to 5 pass. min and max
				// default to 0, so when they are left out only a count of 0 passes Between.
				if (elements.size() < minValue || elements.size() > maxValue) {
					assertMsg = "Element count " + elements.size() + " is not between " + minValue + " and " + maxValue
							+ ".";
					assertFail();
				} else {
					assertPass();
				}
			} else {
				if (checkIfElementNotPresent())
					break;
				double num = getPropertyValOrInnerTextAsNumber();
				if (num < minValue || num > maxValue) {
					assertMsg = "Value " + num + " is not between " + minValue + " and " + maxValue + ".";
					assertFail();
				} else {
					assertPass();
				}
			}
			break;

		case NotBetween:
			if (valueType == TargetType.ElementCount) {
				elements = findElements();
				if (elements.size() < minValue || elements.size() > maxValue) {
					assertPass();
				} else {
					assertMsg = "Element count " + elements.size() + " is between " + minValue + " and " + maxValue
							+ ".";
					assertFail();
				}
			} else {
				if (checkIfElementNotPresent())
					break;
				double num = getPropertyValOrInnerTextAsNumber();
				// NotBetween is the exact opposite of the inclusive Between range, so the end
				// values themselves count as between.
				if (!(num >= minValue && num <= maxValue)) {
					assertPass();
				} else {
					assertMsg = "Value " + num + " is between " + minValue + " and " + maxValue + ".";
					assertFail();
				}
			}
			break;

		case ASC_ALPHA:
		case DESC_ALPHA:
			// This uses the list found at the top; the numeric sort branch looks it up again. An
			// empty list fails instead of passing trivially.
			if (elements.size() == 0) {
				assertMsg = "No elements found for the given locators.";
				assertFail();
				return;
			}

			List<String> actualList = new ArrayList<>();
			for (WebElement element : elements) {
				// Each element in turn replaces the target of assertElement, so pattern and
				// property extraction apply per element. After the loop, assertElement points at
				// the last element.
				assertElement.setElement(element);
				str = getPropertyValOrInnerText();
				if (str == null)
					return;
				actualList.add(str);
			}

			for (int i = 0; i < actualList.size() - 1; i++) {
				// compareTo is case-sensitive and lexicographic, so "B" sorts before "a", and "10"
				// before "9". Equal neighbours pass in either direction.
				if ((operator == OperatorType.ASC_ALPHA && actualList.get(i).compareTo(actualList.get(i + 1)) > 0)
						|| (operator == OperatorType.DESC_ALPHA
						&& actualList.get(i).compareTo(actualList.get(i + 1)) < 0)) {
					assertMsg = "Elements are not sorted in " + operator.getName() + " order.";
					assertFail();
					return;
				}
			}

			assertPass();
			break;

		case ASC_NUM:
		case DESC_NUM:
			elements = findElements();
			if (elements.size() == 0) {
				assertMsg = "No elements found for the given locators.";
				assertFail();
				return;
			}

			List<Double> actualNumList = new ArrayList<>();
			for (WebElement element : elements) {
				assertElement.setElement(element);
				actualNumList.add(getPropertyValOrInnerTextAsNumber());
			}

			for (int i = 0; i < actualNumList.size() - 1; i++) {
				// Values that fail to parse come back as 0 after a failed assertion, so the order
				// check still runs on them.
				if ((operator == OperatorType.ASC_NUM && actualNumList.get(i) > actualNumList.get(i + 1))
						|| (operator == OperatorType.DESC_NUM && actualNumList.get(i) < actualNumList.get(i + 1))) {
					assertMsg = "Elements are not sorted in " + operator.getName() + " order.";
					assertFail();
					return;
				}
			}

			assertPass();
			break;

		default:
			// Every enum value has a case above, so this branch is reached only if a new
			// OperatorType is added without a matching case.
			assertMsg = "operator not found.";
			assertFail();
			break;
		}
	}

	/**
	 * Checking assertion criteria
	 */
	private boolean validateAssertion() {
		// Element value type accepts only element operators; text and property accept all others;
		// element count accepts only comparison operators.

		this.pageName = actionApiService.getPageTable(pageId).getPageName();
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "validateAssertion", "", debugging_AssertionName,
					"method called. pageName=" + pageName);

		if (valueType == TargetType.Element) {
			RDTUtils.debugTraceLog.debugLog(nsApi,
					"Applying Assertion '" + assertionName + "' with Element =(" + operator + ") on step " + pageName);

			if (!OperatorType.isOperatorValidForElementType(this.operator)) {
				RDTUtils.debugTraceLog.debugLog(nsApi, "Error: Invalid assertion criteria provided for checking.");
				assertMsg = "Error: Invalid assertion criteria provided for checking.";
				assertFail();
				return false;
			}
		} else if (valueType == TargetType.Text) {
			RDTUtils.debugTraceLog.debugLog(nsApi, "Applying Assertion '" + assertionName + "' with " + valueType
					+ " =(" + assertValue + ") on step " + pageName);
			if (!OperatorType.isOperatorValidForTextOrPropertyType(this.operator)) {
				RDTUtils.debugTraceLog.debugLog(nsApi, "Error: Invalid assertion criteria provided for checking.");
				assertMsg = "Error: Invalid assertion criteria provided for checking.";
				assertFail();
				return false;
			}
		} else if (valueType == TargetType.Property) {
			RDTUtils.debugTraceLog.debugLog(nsApi, "Applying Assertion '" + assertionName + "' with " + valueType
					+ " =(" + propertyName + ") on step " + pageName);
			if (!OperatorType.isOperatorValidForTextOrPropertyType(this.operator)) {
				RDTUtils.debugTraceLog.debugLog(nsApi, "Error: Invalid assertion criteria provided for checking.");
				assertMsg = "Error: Invalid assertion criteria provided for checking.";
				assertFail();
				return false;
			}
		} else if (valueType == TargetType.ElementCount) {
			RDTUtils.debugTraceLog.debugLog(nsApi, "Applying Assertion '" + assertionName + "' with Element Count =("
					+ operator + ") on step " + pageName);
			if (!OperatorType.isOperatorValidForElementCountType(this.operator)) {
				RDTUtils.debugTraceLog.debugLog(nsApi, "Error: Invalid assertion criteria provided for checking.");
				assertMsg = "Error: Invalid assertion criteria provided for checking.";
				assertFail();
				return false;
			}
		}

		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "validateAssertion", "", debugging_AssertionName,
					"assertion criteria validated.");
		return true;
	}

	/**
	 * Asserts if an element does not exist.
	 */
	private void elementNotExists() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "elementNotExists", "", debugging_AssertionName,
					"method called.");
		// NOT_EXIST passes when locating gave no element, including when parsing failed before
		// locating and assertElement stayed null.
		if (assertElement != null && assertElement.getElement() != null) {
			assertFail();
		} else {
			assertPass();
		}
	}

    /**
     * Asserts if an element exists.
     */
    private void elementExists() {
            if (RDTMain.debugLevel > 0)
                    Log.debugLog(RDTAssertion.class.getName(), "elementExists", "", debugging_AssertionName,
                                    "method called.");

            if (assertElement != null && assertElement.getElement() != null) {
                    assertPass();
            } else {
                    assertFail();
            }
    }

    /**
     * Asserts if an element is visible.
     */
    private void elementIsVisible() {
        if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTAssertion.class.getName(), "elementIsVisible", "", debugging_AssertionName, "method called.");

        WebElement visibleElement = assertElement != null ? assertElement.getElement() : null;
        if (visibleElement == null)
            assertFail();
        else {
            try {
                // Visibility is polled every 100 ms for up to 5 s. A timeout throws and is caught
                // below as a failure, so the null check after until is only a guard.
                FluentWait<RemoteWebDriver> fWait = new FluentWait<>(actionApiService.getDriver())
                        .pollingEvery(Duration.ofMillis(100))
                        .withTimeout(Duration.ofSeconds(5))
                        .ignoring(NoSuchElementException.class, NullPointerException.class);
    
                WebElement ele = fWait.until(ExpectedConditions.visibilityOf(visibleElement));
                if (ele == null) {
                    assertFail();
                } else {
                    assertPass();
                }
            } catch (Exception e) {
                Log.errorLog(RDTAssertion.class.getName(), "elementIsVisible", "", "", e.getMessage());
                assertFail();
            }

        }
    }

	/**
	 * Asserts if an element exists and is visible.
	 */
	private void elementExistAndVisible() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "elementExistAndVisible", "", debugging_AssertionName,
					"method called.");

		WebElement targetElement = assertElement != null ? assertElement.getElement() : null;
		if (targetElement == null) {
			assertFail();
			return;
		}

		try {
			FluentWait<RemoteWebDriver> fWait = new FluentWait<>(actionApiService.getDriver())
					.pollingEvery(Duration.ofMillis(100)).withTimeout(Duration.ofSeconds(5))
					.ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);

			WebElement visibleElement = fWait.until(ExpectedConditions.visibilityOf(targetElement));
			if (visibleElement != null) {
				assertPass();
			} else {
				assertFail();
			}
		} catch (Exception e) {
			Log.errorLog(RDTAssertion.class.getName(), "elementExistAndVisible", "", "", e.getMessage());
			assertFail();
		}
	}

	/**
	 * Asserts if an element exists and is clickable.
	 */
	private void elementExistAndClickable() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "elementExistAndClickable", "", debugging_AssertionName,
					"method called.");

		WebElement targetElement = assertElement != null ? assertElement.getElement() : null;
		if (targetElement == null) {
			assertFail();
			return;
		}

		try {
			FluentWait<RemoteWebDriver> fWait = new FluentWait<>(actionApiService.getDriver())
					.pollingEvery(Duration.ofMillis(100)).withTimeout(Duration.ofSeconds(5))
					.ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);

			// elementToBeClickable requires the element to be visible and enabled; the
			// isDisplayed/isEnabled recheck runs on the element it returns.
			WebElement clickableElement = fWait.until(ExpectedConditions.elementToBeClickable(targetElement));
			if (clickableElement != null && clickableElement.isDisplayed() && clickableElement.isEnabled()) {
				assertPass();
			} else {
				assertFail();
			}
		} catch (Exception e) {
			Log.errorLog(RDTAssertion.class.getName(), "elementExistAndClickable", "", "", e.getMessage());
			assertFail();
		}
	}

	/**
	 * Asserts if an element exists, is visible, and is clickable.
	 */
	private void elementExistVisibleAndClickable() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "elementExistVisibleAndClickable", "", debugging_AssertionName,
					"method called.");

		WebElement targetElement = assertElement != null ? assertElement.getElement() : null;
		if (targetElement == null) {
			assertFail();
			return;
		}

		try {
			FluentWait<RemoteWebDriver> fWait = new FluentWait<>(actionApiService.getDriver())
					.pollingEvery(Duration.ofMillis(100)).withTimeout(Duration.ofSeconds(5))
					.ignoring(NoSuchElementException.class).ignoring(NullPointerException.class);

			WebElement visibleElement = fWait.until(ExpectedConditions.visibilityOf(targetElement));
			if (visibleElement == null) {
				assertFail();
				return;
			}

			// Both waits share one FluentWait, so in the worst case this check can take up to
			// about 10 s (5 s for each).
			WebElement clickableElement = fWait.until(ExpectedConditions.elementToBeClickable(visibleElement));
			if (clickableElement != null && clickableElement.isDisplayed() && clickableElement.isEnabled()) {
				assertPass();
			} else {
				assertFail();
			}
		} catch (Exception e) {
			Log.errorLog(RDTAssertion.class.getName(), "elementExistVisibleAndClickable", "", "", e.getMessage());
			assertFail();
		}
	}

	/**
	 * Asserts if expected result is equal to Actual result.
	 *
	 * @param expectedResult  expected result.
	 * @param actualResult    actual result.
	 * @param FailFlag        fail or not.
	 */
	private void assertEquals(double expectedResult, double actualResult, boolean FailFlag) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertEquals", "double", debugging_AssertionName, "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);

		// Exact double comparison: 0.1+0.2 does not equal 0.3. When FailFlag is false, a mismatch
		// leaves the status untouched.
		if (expectedResult == actualResult)
			assertPass();
		else if (FailFlag)
			assertFail();
	}

	/**
	 * Asserts if expected result is equal to Actual result.
	 *
	 * @param expectedResult expected result.
	 * @param actualResult   actual result.
	 * @param FailFlag       fail or not.
	 */
	private boolean assertEquals(String expectedResult, String actualResult, boolean FailFlag) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertEquals", "String", debugging_AssertionName,
					"method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);

		// The comparison is case-sensitive. Returning the result lets assertIn try several
		// candidates without failing on each miss.
		if (expectedResult.equals(actualResult)) {
			assertPass();
			return true;
		} else
		{
			if (FailFlag)
				assertFail();

			return false;
		}
	}

	/**
	 * Asserts if expected result is not equal to Actual result.
	 *
	 * @param expectedResult expected result.
	 * @param actualResult   actual result.
	 */
	private void assertNotEquals(String expectedResult, String actualResult) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertNotEquals", "String", debugging_AssertionName, "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);

		if (expectedResult.equals(actualResult))
			assertFail();
		else
			assertPass();
	}

	/**
	 * Asserts if expected result is not equal to Actual result.
	 *
	 * @param expectedResult expected result.
	 * @param actualResult   actual result.
	 */
	private void assertNotEquals(double expectedResult, double actualResult) {
		if (RDTMain.debugLevel > 0) {
			Log.debugLog(RDTAssertion.class.getName(), "assertNotEquals", "double", debugging_AssertionName, "method called. expectedResult=" + expectedResult + ", actualResult=" + actualResult);
		}

		if (expectedResult == actualResult)
			assertFail();
		else
			assertPass();
	}

	/**
	 * Asserts if string 1 contains string 2.
	 *
	 * @param containerStr string 1.
	 * @param str          string 2.
	 */
	private void assertContain(String containerStr, String str) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertContain", "", debugging_AssertionName, "method called. containerStr=" + containerStr + ", matching str=" + str);

		if (containerStr.contains(str)) {
			assertPass();
		} else
			assertFail();
	}

	/**
	 * Asserts if string 1 does not contain string 2.
	 *
	 * @param containerStr string 1.
	 * @param str          string 2.
	 */
	private void assertNotContain(String containerStr, String str) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertNotContain", "", debugging_AssertionName,
					"method called. containerStr=" + containerStr + ", matching str=" + str);

		if (containerStr.contains(str))
			assertFail();
		else
			assertPass();
	}

	/**
	 * Asserts if a string matches any string in a list of strings.
	 *
	 * @param strToBeMatched The string to be matched.
	 * @param listOfStrs     The list of strings.
	 */
	private void assertIn(String strToBeMatched, String listOfStrs) {
		// Candidates are split on commas and trimmed, so "red, green" matches "green"; a candidate
		// that itself contains a comma cannot be expressed.
		String[] matchingStrsArr = listOfStrs.split(",");

		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertIn", "", debugging_AssertionName,
					"matchingStrsArr=" + Arrays.toString(matchingStrsArr));

		for (String str : matchingStrsArr) {
			// FailFlag false means only a match records a result (pass); the single fail comes
			// after the loop.
			if (assertEquals(strToBeMatched, str.trim(), false)) // break if matching str is found.
				return;
		}

		// matching string not found.
		assertFail();
	}

	/**
	 * Asserts if str1 is greater than or less than str2 based on the comparison
	 * operator.
	 *
	 * @param str1           The first string.
	 * @param str2           The second string.
	 * @param greaterThanOp  true for GREATER_THAN, false for LESS_THAN.
	 */
	private void assertGreaterOrLesserThan(String str1, String str2, boolean greaterThanOp) {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertGreaterOrLesserThan", "", debugging_AssertionName,
					"method called. greaterThanOp=" + greaterThanOp);

		// Both sides must parse as doubles; on failure isDouble also writes an error log. The
		// comparison is strict, so equal values fail both GreaterThan and LessThan.
		if (isDouble(str1) && isDouble(str2)) {
			double num1 = Double.parseDouble(str1);
			double num2 = Double.parseDouble(str2);

			if (greaterThanOp) { // Greater than operation
				if (num1 > num2) {
					assertPass();
				} else {
					assertFail();
				}
			} else { // Lesser than operation
				if (num1 < num2) {
					assertPass();
				} else {
					assertFail();
				}
			}
		} else {
			assertMsg = "Expected a numeric value, but received an invalid string.";
			assertFail();
		}
	}

    /**
     * Parses the given arguments and sets the assertion conditions.
     * 
     * @param actionApiService - The action api service.
     * @param arguments - The arguments to parse.
     */
    public void parseConditions(RDTActionImpl actionApiService, String... arguments) {
        String  locators = "";
        String  aiLocatorValue = null;

        if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTAssertion.class.getName(), "parseConditions", "", debugging_AssertionName, "method called. arguments=" + Arrays.toString(arguments));

        try {
            for (String arg : arguments) {
                // Prefix matching runs in this order, so "valuetype=" must be tested before
                // "value=" (both start with "value"), and "matchingpattern" and "matchingindex"
                // must come before any shorter field sharing their start. Reordering these
                // branches would send a value type into assertValue.
                if (arg.toLowerCase().startsWith(AssertionField.ValueType.getName()))
                    valueType = TargetType.fromName(arg.split("=", 2)[1].toLowerCase());
                else if (arg.toLowerCase().startsWith(AssertionField.Value.getName()))
                    assertValue = arg.split("=", 2)[1];
                else if (arg.toLowerCase().startsWith(AssertionField.MatchingPattern.getName()))
                    matchingPattern = arg.split("=", 2)[1];
                else if (arg.toLowerCase().startsWith(AssertionField.MatchingIndex.getName()))
                    matchingIndex = Integer.parseInt(arg.split("=", 2)[1]); 
                else if (arg.toLowerCase().startsWith(AssertionField.Min.getName()))
                    minValue = Double.parseDouble(arg.split("=", 2)[1]);
                else if (arg.toLowerCase().startsWith(AssertionField.Max.getName()))
                    maxValue = Double.parseDouble(arg.split("=", 2)[1]);
                else if (arg.toLowerCase().startsWith(AssertionField.PropertyName.getName()))
                    propertyName = arg.split("=", 2)[1];
                else if (arg.toLowerCase().startsWith(AssertionField.Operator.getName()))
                    operator = OperatorType.fromName(arg.split("=", 2)[1].toLowerCase());
                else if (arg.toLowerCase().startsWith(AssertionField.FailureMessage.getName()))
                    assertMsg = arg.split("=", 2)[1];
                else if (arg.toLowerCase().startsWith(AssertionField.ActionOnFail.getName()))
                    actionOnFail = arg.split("=", 2)[1];
                else if (arg.toLowerCase().startsWith("ai_locator=")) {
                    // Extract ai_locator value for cross-platform conversion
                    aiLocatorValue = arg.split("=", 2)[1];
                    // Check for DataTable parameter in ai_locator value
	            	if (!RDTUtils.getParameterNameFromStr(aiLocatorValue).equals("")) {
	        			aiLocatorValue = nsApi.ns_eval_string(aiLocatorValue);
	        		}
                }
                else
                    locators += arg + ",";
            }
        } catch (Exception e) {
            RDTUtils.debugTraceLog.debugLog(nsApi, "Error: Invalid assertion criteria provided for checking.");
            assertMsg = "Error: Invalid assertion criteria provided for checking.";
            assertFail();
        }

        // Convert ai_locator to platform-specific locators if in cross-platform conversion mode
        if (rdtMainInstance != null && rdtMainInstance.isBuildCrossPlatformTest() && aiLocatorValue != null) {
            RemoteWebDriver driver = actionApiService.getDriver();
            if (driver != null) {
                Map<String, String> platformLocators = AgenticServerHelper.findElements(
                    rdtMainInstance.getAgenticServerBaseUrl(), driver, aiLocatorValue);
                if (platformLocators != null && !platformLocators.isEmpty()) {
            		// Append each platform locator as "TYPE=value"
            		for (Map.Entry<String, String> entry : platformLocators.entrySet()) {
            			// Keys are upper-cased to form "TYPE=value" locator strings like the ones
            			// the user passes, e.g. {"xpath": "//a"} becomes "XPATH=//a".
            			String locatorStr = entry.getKey().toUpperCase() + "=" + entry.getValue();
						locators += locatorStr + ",";
            		}
                    // Store assertion conversion data in crossPlatformTestData
                    if (rdtMainInstance.getCrossPlatformTestData() != null) {
                        // Get current page name from actionApiService
                        int pageId = nsApi.ns_get_pageId();
                        String pageName = (actionApiService.getPageTable(pageId) != null) ? 
                            actionApiService.getPageTable(pageId).getPageName() : "Page_" + pageId;
                        
                        // Find or create current step data
                        CrossPlatformTestData.StepConversionData currentStep = null;
                        // Steps are matched by page name, so all assertions on the same page share
                        // one StepConversionData; a new step is added only on the first assertion
                        // for that page.
                        for (CrossPlatformTestData.StepConversionData step : rdtMainInstance.getCrossPlatformTestData().getSteps()) {
                            if (pageName.equals(step.getStepName())) {
                                currentStep = step;
                                break;
                            }
                        }
                        
                        if (currentStep == null) {
                            currentStep = new CrossPlatformTestData.StepConversionData(pageName);
                            rdtMainInstance.getCrossPlatformTestData().addStep(currentStep);
                        }
                        
	                    // Create and add assertion conversion data
	                    CrossPlatformTestData.AssertionConversionData assertionData = new CrossPlatformTestData.AssertionConversionData();
	                    assertionData.addLocators(platformLocators);
	                    currentStep.addAssertion(assertionData);
                    }
                    
                    if (RDTMain.debugLevel > 0) {
                        Log.debugLog(RDTAssertion.class.getName(), "parseConditions", "", 
                            debugging_AssertionName, "Converted assertion ai_locator to platform-specific locators: " + platformLocators);
                    }
                }
            }
        }

        // The trailing comma is stripped before splitting. When no locators were collected, the
        // string is empty and split gives one empty entry, whose split("=") has no value part.
        // Order here is kept as given, which is the order findElements tries them in.
        if (locators.endsWith(","))
            locators = locators.substring(0, locators.length() - 1);
        if (RDTMain.debugLevel > 0)
            Log.debugLog(RDTAssertion.class.getName(), "parseConditions", "", debugging_AssertionName, "Locators=" + locators);

        for (String locatorStr : locators.split(",")) {
            String[] locatorFields = locatorStr.split("=", 2);
            if (actionApiService.isValidLocator(locatorFields[0])) {
            	// A parameter in the locator value is evaluated only when one is found, so plain
            	// locators are passed through unchanged.
            	if (!RDTUtils.getParameterNameFromStr(locatorFields[1]).equals("")) {
        			locatorFields[1] = nsApi.ns_eval_string(locatorFields[1]);
        		}
                locatorsByList.add(actionApiService.buildBy(new NSElement(), locatorFields[0], locatorFields[1]));
            }
        }

        // Validation runs after locators are built but before the element is located, so an
        // invalid operator/value-type pair fails early and assertElement stays null.
        if (!validateAssertion()) {
            return;
        }

        // value type "element" locates the element with a different flag than text/property checks
        if (valueType == TargetType.Element) {
            // Element-type assertions call the locator with the third flag false, while text and
            // property checks pass true; EXIST and NOT_EXIST read assertElement from here, not
            // from locatorsByList.
            assertElement = actionApiService.parseOptsAndLocateElement(new NSElement(), true, false, locators.split(","));
        } else {
            assertElement = actionApiService.parseOptsAndLocateElement(new NSElement(), true, true, locators.split(","));
        }
    }

	/**
	 * Checks if the element is not present, failing the assertion if so.
	 *
	 * @return true if the element is not present.
	 */
	private boolean checkIfElementNotPresent() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "checkIfElementNotPresent", "", debugging_AssertionName,
					"method called.");

		if (assertElement == null || assertElement.getElement() == null) {
			assertMsg = "Element Not Found.";
			assertFail();
			return true;
		}
		return false;
	}

	/**
	 * Returns the value that Equal, NotEqual, GreaterThan and LessThan compare: the number of
	 * elements found for Element Count, else the element's text or property.
	 *
	 * @param elements The elements found for the locators.
	 * @return The value, or null when the assertion has already failed.
	 */
	private String getValueToCompare(List<WebElement> elements) {
		if (valueType == TargetType.ElementCount)
			return String.valueOf(elements.size());
		return checkIfElementNotPresent() ? null : getPropertyValOrInnerText();
	}

	/**
	 * Returns the property value or inner text of the assertion element.
	 *
	 * @return The property value or inner text.
	 */
	private String getPropertyValOrInnerText() {
		if (RDTMain.debugLevel > 0) {
			Log.debugLog(RDTAssertion.class.getName(), "getPropertyValOrInnerText", "", debugging_AssertionName,
					"method called. ");
		}

		String str = ""; // property or text
		if (valueType == TargetType.Text) {
			String innerText = assertElement.getElement().getText();
			// An empty getText() falls back to the "text" attribute and then to "content-desc", so
			// text checks also work on elements that expose their label only as attributes. The
			// first non-empty value wins.
			if (innerText == null || innerText.equals("")) {
				// Try to get text using "text" attribute and then "content-desc" attribute in case of mobile
				innerText = assertElement.getElement().getAttribute("text");
				if (innerText == null || innerText.equals("")) {
					innerText = assertElement.getElement().getAttribute("content-desc");
					if (innerText == null || innerText.equals("")) {
						// Inner text is empty. Expected content not found
						if (assertMsg.equals("")) {
							assertMsg = "Inner text is empty. Expected content not found.";
						}
						assertFail();
					} else {
						str = innerText;
					}
				} else {
					str = innerText;
				}
			} else {
				str = innerText;
			}
		} else if (valueType == TargetType.Property) {
			String propValue = assertElement.getElement().getAttribute(propertyName);
			// Only null counts as a missing property; an empty attribute value is compared as "".
			if (propValue == null) {
				// Property not found
				if (assertMsg.equals("")) {
					assertMsg = "property '" + propertyName + "' is null or empty. Expected value not found.";
				}
				assertFail();
			} else {
				str = propValue;
			}
		}
		// Both text and property values are trimmed before pattern matching and comparison, so
		// leading or trailing spaces never affect Equal or In.
		str = str.trim();

		// Pick the match at matchingIndex (first group if the pattern has one)
		if (matchingPattern != null && !matchingPattern.equals("")) {
			Matcher m = Pattern.compile(matchingPattern).matcher(str);

			// str is cleared so that "no match at matchingIndex" can be told apart from a matched
			// empty string. matchingIndex is 1-based: with pattern "\\d+", text "a1 b22 c333" and
			// index 2, the result is "22".
			str = null;
    		    
			int i = 1;
			while (m.find()) {
				if (i == matchingIndex) {
					// When the pattern has a capture group, only group 1 is returned, not the
					// whole match; with "Price: (\\d+)" on "Price: 40", the result is "40".
					str = m.groupCount() >= 1 ? m.group(1) : m.group();
					break;
				}
				i++;
			}

			// After this failure the method returns null, and callers compare nothing.
			if (str == null) {
				assertMsg = "No match found for pattern '" + matchingPattern + "' in the text/property value.";
				assertFail();
			}
		}
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "getPropertyValOrInnerText", "", debugging_AssertionName,
					"str=" + str);
		return str;
	}

	private double getPropertyValOrInnerTextAsNumber() {
		String str = getPropertyValOrInnerText();
		double num = 0;

		try {
			// On parse failure 0 is returned after the failure is recorded, so callers still
			// compare 0 against the range; a Between range that includes 0 then also reports a
			// pass.
			num = Double.parseDouble(str);
		} catch (Exception e) {
			assertMsg = "Expected a numeric value, but received an invalid string.";
			assertFail();
		}

		return num;
	}

	/**
	 * sets assertion status to failed(1).
	 */
	private void assertFail() {
		this.assertionStatus = 1; // failed

		// In hero-element mode a failure only records status 1 locally; it never reports to the
		// platform, logs, changes the page status or stops the session.
		if (assertionAsHeroElement)
			return; // if assertion is used for hero element, no need to set status

		// assertFail may be called more than once per run (for example by checkIfElementNotPresent
		// and then by the comparison), and each call reports to the platform again.
		int res = nsApi.ns_set_assert_status(assertionName, assertionStatus);
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertFail", "", debugging_AssertionName,
					"response from ns_set_assert_status api=" + res);

		logAssertionMsg();

		// The page is marked with status 33 only if it was fine (0) when the assertion started; a
		// page that already failed keeps its earlier status. pageStatus is read once in
		// assertCondition, so repeated failures in one run each try to set it.
		if (pageStatus == 0) {
			actionApiService.getPageTable(pageId).setPageStatus(33); // fail

			if (RDTMain.debugLevel > 0)
				Log.debugLog(RDTAssertion.class.getName(), "assertFail", "", debugging_AssertionName,
						"Marking page as CVFail");
		}

		// if res is -1 and action on fail is "stop session", throw AssertionError.
		if (res == -1 && actionOnFail.equalsIgnoreCase("stop session")) {
			actionApiService.getPageTable(pageId).setStopSessionOnAssertionFail(true);
			throw new AssertionError(assertMsg);
		}
	}

	/**
	 * Logs the passed assertion.
	 */
	private void assertPass() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "assertPass", "", debugging_AssertionName, "method called.");

		if (assertionAsHeroElement) {
			Log.debugLogAlways(RDTAssertion.class.getName(), "assertPass", "", debugging_AssertionName,
					"Assertion used as hero element is passed");
			return;
		}

		logAssertionMsg();
	}

	/**
	 * Formats the assertion message.
	 *
	 * @return The formatted assertion message.
	 */
	private String formatMsg() {
		// formatMsg rewrites assertMsg into the full message. It runs on every pass and fail, so
		// after several fail calls in one run the message is wrapped again each time.
		if (assertionStatus == 1) {
			if (valueType == TargetType.Element) {
				assertMsg = "Assertion '" + assertionName
						+ "' failed because the desired element exists/not exist/not visible. Failure message: "
						+ (assertMsg.equals("") ? "Expected result does not match actual result." : assertMsg);
			} else {
				assertMsg = "Assertion '" + assertionName + "' failed because text/property " + assertValue
						+ " did not match the expected value. Failure message: "
						+ (assertMsg.equals("") ? "Expected result does not match actual result." : assertMsg);
			}
		} else {
			assertMsg = "Assertion '" + assertionName + "' passed successfully.";
		}

		return assertMsg;
	}

	/**
	 * Logs the assertion message.
	 */
	private void logAssertionMsg() {
		formatMsg();

		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "logAssertionMsg", "", debugging_AssertionName,
					"assert msg=" + assertMsg);

		RDTUtils.debugTraceLog.debugLog(nsApi, assertMsg);
	}

	/**
	 * Resets the assertion object to its initial state.
	 */
	private void reset() {
		if (RDTMain.debugLevel > 0)
			Log.debugLog(RDTAssertion.class.getName(), "reset", "", debugging_AssertionName, "method called.");

		this.assertElement = null;
		this.assertValue = "";
		this.valueType = TargetType.Text;
		this.propertyName = "";
		this.operator = OperatorType.Equal;
		this.assertionStatus = 0; // success
		this.assertMsg = "";
		this.actionOnFail = "continue session";
		this.matchingPattern = null;
		this.matchingIndex = 1;
		this.minValue = 0;
		this.maxValue = 0;
		this.locatorsByList.clear();
	}

	/**
	 * Checks if a string is a double.
	 *
	 * @param str The string to be checked.
	 * @return true if the string is a double, false otherwise.
	 */
	public static boolean isDouble(String str) {
		try {
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException e) {
			Log.errorLog(RDTAssertion.class.getName(), "isDouble", "", "", e.getMessage());
			return false;
		}
	}

	@Override
	public String toString() {
		return "RDTAssertion [assertionName=" + debugging_AssertionName + ", actionApiService=" + actionApiService
				+ ", nsApi=" + nsApi + ", assertElement=" + assertElement + ", assertValue=" + assertValue
				+ ", valueType=" + valueType + ", propertyName=" + propertyName + ", operator=" + operator
				+ ", assertionStatus=" + assertionStatus + ", assertMsg=" + assertMsg + ", pageName=" + pageName
				+ ", debugging_AssertionName=" + debugging_AssertionName + ", actionOnFail=" + actionOnFail + "]";
	}
}

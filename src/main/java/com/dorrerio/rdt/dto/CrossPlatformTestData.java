/*
 * Collects, for each test step, the locators, hero-element locators, assertion locators and
 * optional steps, and writes the whole tree as pretty-printed JSON with Gson. Gson reads the
 * fields by reflection, so field names are the JSON keys, and renaming a field changes the output.
 * Callers build the tree with the add methods. The getters hand back the live collections, so
 * changes made through a getter also appear in the JSON.
 */
package com.dorrerio.rdt.dto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossPlatformTestData {

    /**
     * Kept in insertion order, which becomes the order of the steps array; addStep does not filter
     * out null.
     */
    private List<StepConversionData> steps = new ArrayList<>();

    public List<StepConversionData> getSteps() {
        return steps;
    }

    public void addStep(StepConversionData step) {
        this.steps.add(step);
    }

    /**
     * Converts the entire structure to a JSON string.
     * @return A nicely formatted JSON string.
     */
    public String toJson() {
        // A new Gson is built on each call; with default settings, fields holding null, such as an
        // unset stepName, are left out of the output.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * Represents the conversion data for a single step.
     */
    public static class StepConversionData {

        private String stepName;
        private Map<String, String> locators = new HashMap<>();
        private Map<String, String> heroElement = new HashMap<>();
        private List<AssertionConversionData> assertions = new ArrayList<>();

        private List<OptionalStepData> optionalSteps = new ArrayList<>();

        public StepConversionData() {
        }

        /**
         * Convenience constructor to create a new step with its name.
         * @param stepName The name of the step.
         */
        public StepConversionData(String stepName) {
            // Runs the no-argument constructor first; the collections are already set by their
            // declarations, so both constructors leave them empty and non-null.
            this();
            this.stepName = stepName;
        }

        public String getStepName() {
            return stepName;
        }

        public Map<String, String> getLocators() {
            return locators;
        }

        /**
         * Merges rather than replaces: a key already present takes the new value, other keys stay,
         * and a null map is ignored.
         */
        public void addLocators(Map<String, String> newLocators) {
            if (newLocators != null) {
                this.locators.putAll(newLocators);
            }
        }

        public Map<String, String> getHeroElement() {
            return heroElement;
        }

        /**
         * Same merge rule as addLocators, but into the separate heroElement map.
         */
        public void addHeroElementLocators(Map<String, String> locators) {
            if (locators != null) {
                this.heroElement.putAll(locators);
            }
        }

        public List<AssertionConversionData> getAssertions() {
            return assertions;
        }

        /**
         * Unlike addOptionalStep, this appends a null assertion as is.
         */
        public void addAssertion(AssertionConversionData assertion) {
            this.assertions.add(assertion);
        }

        /**
         * Gets the list of optional steps.
         * @return A list of OptionalStepData objects.
         */
        public List<OptionalStepData> getOptionalSteps() {
            return optionalSteps;
        }

        /**
         * Adds an optional step to the list.
         * @param optionalStep The OptionalStepData to add.
         */
        public void addOptionalStep(OptionalStepData optionalStep) {
            if (optionalStep != null) {
                this.optionalSteps.add(optionalStep);
            }
        }
    }

    /**
     * Represents data related to an assertion within a step.
     */
    public static class AssertionConversionData {

        private Map<String, String> locators = new HashMap<>();

        public Map<String, String> getLocators() {
            return locators;
        }

        public void addLocators(Map<String, String> newLocators) {
            if (newLocators != null) {
                this.locators.putAll(newLocators);
            }
        }
    }

  
    /**
     * One optional step entry. A new instance is optional with waitElementTimeout 5 until the
     * setters change them. Its locators are copied from the constructor's map, so later changes to
     * that map do not reach it.
     */
    public static class OptionalStepData {

        private String stepName;
        private String type;
        private boolean optional = true;
        private int waitElementTimeout = 5;
        private Map<String, String> locators = new HashMap<>();
        private String description;

        public OptionalStepData() {
        }

        public OptionalStepData(String stepName, String type, Map<String, String> locators) {
            this();
            this.stepName = stepName;
            this.type = type;
            if (locators != null) {
                this.locators.putAll(locators);
            }
        }

        public String getStepName() {
            return stepName;
        }

        public String getType() {
            return type;
        }

        public boolean isOptional() {
            return optional;
        }

        public void setOptional(boolean optional) {
            this.optional = optional;
        }

        public int getWaitElementTimeout() {
            return waitElementTimeout;
        }

        public void setWaitElementTimeout(int waitElementTimeout) {
            this.waitElementTimeout = waitElementTimeout;
        }

        public Map<String, String> getLocators() {
            return locators;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}

/*
 * Holds one state-change rule: a component, an error, an upper-cased metric key, a comparison
 * kind, and comma-split lists of severities, thresholds and message attribute names, plus error
 * and success message templates. A caller compares a threshold with an actual metric value through
 * isInSuccessfulState. It then renders one of the two templates with getFormattedErrorMsg or
 * getFormattedSuccessMsg. Both fill the {threshold} placeholder and take format arguments from a
 * metrics map in msgAttrs order. The ten-argument constructor sets every field through the
 * setters, so their splitting and upper-casing rules apply there as well.
 */
package oracle.rat.tfa.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class StateChange {
    private String component;
    private String error;
    private String metric;
    /**
     * Parsed from a comma-separated string such as "1,2" into [1, 2]; pieces are not trimmed, so
     * "1, 2" fails with NumberFormatException.
     */
    private List<Integer> severity;
    private String errorMsg;
    private String successMsg;
    /**
     * Order matters: the names here give the order of format arguments for both message templates.
     */
    private List<String> msgAttrs;
    private List<String> thresholds;
    private String thresholdAttr;
    private String check;

    /**
     * msgAttrs and thresholds are split on commas, with no trimming; an input without a comma
     * yields a one-element list.
     */
    public StateChange(String component, String error, String metric, String severity, String errorMsg, String successMsg,
                       String msgAttrs, String thresholds, String thresholdAttr, String check) {
        setComponent(component);
        setError(error);
        setMetric(metric);
        setSeverity(severity);
        setErrorMsg(errorMsg);
        setSuccessMsg(successMsg);
        setMsgAttrs(Arrays.asList(msgAttrs.split(",")));
        setThresholds(Arrays.asList(thresholds.split(",")));
        setThresholdAttr(thresholdAttr);
        setCheck(check);
    }

    /**
     * Returns true when the values differ for "eq", when actual is above threshold for "gt", and
     * when it is below for "lt". For example, "gt" with threshold "80" and actual "85" gives true,
     * while "lt" gives false. A check value that matches none of the three falls through and
     * returns false.
     */
    public boolean isInSuccessfulState(String metric/*same as key*/, String thresholdValue, String actualValue)
    {
        // A missing value is logged and reported as true, the same result as a failed numeric
        // parse below.
        if (thresholdValue == null || actualValue == null) {
            TFACLogger.isalogger.error("State Change check failed: " + "threshold=" + thresholdValue + " currentValue: " + actualValue +
                    " key: " + metric);
            return true;
        }
        try {
            // The comparison kind is matched without regard to case, so "GT" and "gt" behave
            // alike.
            if (getCheck().equalsIgnoreCase("eq")) {
                return !thresholdValue.equalsIgnoreCase(actualValue);
            } else if (getCheck().equalsIgnoreCase("gt")) {
                return Double.parseDouble(thresholdValue) < Double.parseDouble(actualValue);
            } else if (getCheck().equalsIgnoreCase("lt")) {
                return (Double.parseDouble(thresholdValue) > Double.parseDouble(actualValue));
            }
        } catch (NumberFormatException nfe) {
            // Reached when "gt" or "lt" meets a value that is not a number, such as "N/A". The
            // value "eq" never gets here because it compares strings.
            TFACLogger.isalogger.error("State Change check failed: " + "threshold=" + thresholdValue + " currentValue: " + actualValue +
                    " key: " + metric);
            return true;
        }
        return false;
    }

    /**
     * For example, template "Usage %s exceeds {threshold}", threshold "90", msgAttrs ["USAGE"] and
     * a map with USAGE=95 give "Usage 95 exceeds 90". A name absent from the map adds null, which
     * %s prints as "null".
     */
    public String getFormattedErrorMsg(HashMap<String, String> metricsValues, String thresholdValue) {
        String errMsg = getErrorMsg();
        // The placeholder is replaced before String.format runs, so a threshold text that holds %
        // signs would be read as a format specifier.
        if (errMsg.contains("{threshold}")) {
            errMsg = errMsg.replace("{threshold}", thresholdValue);
        }
        List<String> attrs = new ArrayList<String>();
        for (String attrName : getMsgAttrs()) {
            String value = metricsValues.get(attrName);
            attrs.add(value);
        }
        // The number of %s specifiers in the template must match the size of msgAttrs; too few
        // arguments throws MissingFormatArgumentException.
        return String.format(errMsg, attrs.toArray());
    }

    /**
     * Works the same way as getFormattedErrorMsg but uses the success template.
     */
    public String getFormattedSuccessMsg(HashMap<String, String> metricsValues, String thresholdValue) {
        String successMsg = getSuccessMsg();
        if (successMsg.contains("{threshold}")) {
            successMsg = successMsg.replace("{threshold}", thresholdValue);
        }
        List<String> attrs = new ArrayList<String>();
        for (String attrName : getMsgAttrs()) {
            String value = metricsValues.get(attrName);
            attrs.add(value);
        }
        return String.format(successMsg, attrs.toArray());
    }

    public StateChange() {

    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMetric() {
        return metric;
    }

    /**
     * The key is stored upper-cased, so lookups that compare it against raw metric names must use
     * upper case as well.
     */
    public void setMetric(String metric) {
        this.metric = metric.toUpperCase();
    }

    public List<Integer> getSeverity() {
        return severity;
    }

    public void setSeverity(List<Integer> severity) {
        this.severity = severity;
    }

    /**
     * Each comma-separated piece must parse as an int; one bad piece throws before the field is
     * replaced, so the old list stays.
     */
    public void setSeverity(String severity) {
        List<Integer> severities = new ArrayList<>();
        String[] numbers = severity.split(",");
        for (String number : numbers) {
            severities.add(Integer.parseInt(number));
        }
        this.severity = severities;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getSuccessMsg() {
        return successMsg;
    }

    public void setSuccessMsg(String successMsg) {
        this.successMsg = successMsg;
    }

    public List<String> getMsgAttrs() {
        return msgAttrs;
    }

    public void setMsgAttrs(List<String> msgAttrs) {
        this.msgAttrs = msgAttrs;
    }

    /**
     * Creates a fixed-size list backed by the split array; add or remove on it throws
     * UnsupportedOperationException.
     */
    public void setMsgAttrs(String msgAttrs) {
        this.msgAttrs = Arrays.asList(msgAttrs.split(","));
    }

    public List<String> getThresholds() {
        return thresholds;
    }

    public void setThresholds(List<String> thresholds) {
        this.thresholds = thresholds;
    }

    public void setThresholds(String thres) {
        this.thresholds = Arrays.asList(thres.split(","));
    }

    public String getThresholdAttr() {
        return thresholdAttr;
    }

    public void setThresholdAttr(String thresholdAttr) {
        this.thresholdAttr = thresholdAttr;
    }

    @Override
    public String toString() {
        return "StateChange{" +
                "component='" + component + '\'' +
                ", error='" + error + '\'' +
                ", metric='" + metric + '\'' +
                ", severity=" + severity +
                ", errorMsg='" + errorMsg + '\'' +
                ", successMsg='" + successMsg + '\'' +
                ", msgAttrs=" + msgAttrs +
                ", thresholds=" + thresholds +
                ", thresholdAttr='" + thresholdAttr + '\'' +
                '}';
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }
}

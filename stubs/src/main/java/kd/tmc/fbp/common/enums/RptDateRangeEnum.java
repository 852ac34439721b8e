// Replacement for the treasury base library's kd.tmc.fbp.common.enums.RptDateRangeEnum: the date ranges a
// report filter offers (filter_dateranges); custom takes its start and end dates from the filter.
package kd.tmc.fbp.common.enums;

public enum RptDateRangeEnum {
    THISMONTH("thismonth"),
    THISQUARTER("thisquarter"),
    SIXMONTH("sixmonth"),
    ONEYEAR("oneyear"),
    TWOYEAR("twoyear"),
    CUSTOM("custom");

    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

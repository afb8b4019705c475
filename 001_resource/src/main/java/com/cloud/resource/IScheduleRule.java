/*
 * Declares rule search, add and delete; add and delete take and return string-only maps, while
 * search uses object values.
 */
package com.cloud.resource;

import java.util.Map;

public interface IScheduleRule {

    Map<String, Object> searchRules(Map<String, Object> params);

    Map<String, String> addRule(Map<String, String> params);

    Map<String, String> deleteRule(Map<String, String> params);
}

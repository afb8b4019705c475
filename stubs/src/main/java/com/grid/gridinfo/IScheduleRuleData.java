/*
 * Stand-in for the platform's scheduling-rule store com.grid.gridinfo.IScheduleRuleData (table
 * schedule_rule).
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface IScheduleRuleData {

	void addRule(Map<String, String> params);

	void deleteRule(Map<String, String> params);

	Map<String, Object> pageSearch(Map<String, Object> params, int start, int pageSize);

	List<Map> search(Map<String, Object> params);

	List<Map> searchVmRule(Map<String, Object> params);
}

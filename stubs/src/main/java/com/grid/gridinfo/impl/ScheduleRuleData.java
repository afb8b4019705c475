/*
 * Stand-in for the platform's scheduling-rule store (IScheduleRuleData) on the table schedule_rule.
 * Keys rule.clusterid, rule.objid1, rule.objid2, rule.type and group.id (the rule's ID) filter by
 * equality; searchVmRule matches a VM id against either object column.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IScheduleRuleData;
import com.platform.database.Store;
import com.platform.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduleRuleData implements IScheduleRuleData {

	private static final String[][] COLUMNS = { { "group.id", "ID" }, { "rule.clusterid", "CLUSTERID" },
			{ "rule.objid1", "OBJID1" }, { "rule.objid2", "OBJID2" }, { "rule.type", "RULETYPE" } };

	public void addRule(Map<String, String> params) {
		Store.update("insert into schedule_rule (ID,CLUSTERID,OBJID1,OBJID2,RULETYPE) values (?,?,?,?,?)",
				SystemUtil.getUUID(), params.get("rule.clusterid"), params.get("rule.objid1"), params.get("rule.objid2"),
				params.get("rule.type"));
	}

	public void deleteRule(Map<String, String> params) {
		Store.update("delete from schedule_rule where CLUSTERID=? and OBJID1=? and OBJID2=? and RULETYPE=?",
				params.get("rule.clusterid"), params.get("rule.objid1"), params.get("rule.objid2"),
				params.get("rule.type"));
	}

	public List<Map> search(Map<String, Object> params) {
		List<Object> values = new ArrayList<Object>();
		return Store.rows("select * from schedule_rule where 1=1" + conditions(params, values, false), values.toArray());
	}

	public Map<String, Object> pageSearch(Map<String, Object> params, int start, int pageSize) {
		List<Object> values = new ArrayList<Object>();
		return Store.page("select * from schedule_rule where 1=1" + conditions(params, values, false) + " order by ID",
				values.toArray(), start, pageSize);
	}

	public List<Map> searchVmRule(Map<String, Object> params) {
		List<Object> values = new ArrayList<Object>();
		return Store.rows("select * from schedule_rule where 1=1" + conditions(params, values, true), values.toArray());
	}

	private static String conditions(Map<String, Object> params, List<Object> values, boolean eitherObject) {
		StringBuilder where = new StringBuilder();
		for (String[] column : COLUMNS) {
			Object value = params.get(column[0]);
			if (value == null) {
				continue;
			}
			if (eitherObject && column[1].startsWith("OBJID")) {
				where.append(" and (OBJID1=? or OBJID2=?)");
				values.add(value);
			} else {
				where.append(" and ").append(column[1]).append("=?");
			}
			values.add(value);
		}
		return where.toString();
	}
}

/*
 * Stand-in for the platform's flow-rule store (IAclRuleData) on the table acl_rule. A key aclrule.x
 * (or aclrule_x) is the column ACLRULE_X; a value holding % is matched with LIKE.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IAclRuleData;
import com.platform.database.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AclRuleData implements IAclRuleData {

	private static final String[] COLUMNS = { "ACLRULE_ID", "ACLRULE_VMID", "ACLRULE_TYPE", "ACLRULE_CREATETIME",
			"ACLRULE_SRCIP", "ACLRULE_TARGET", "ACLRULE_PROTOCAL", "ACLRULE_VMPORT" };

	public void saveAclRule(Map<String, Object> params) {
		List<Object> values = new ArrayList<Object>();
		for (String column : COLUMNS) {
			values.add(value(params, column));
		}
		Store.update("insert into acl_rule (" + String.join(",", COLUMNS) + ") values (?,?,?,?,?,?,?,?)",
				values.toArray());
	}

	public void deleteAclRule(Map<String, Object> params) {
		Store.update("delete from acl_rule where ACLRULE_ID=?", value(params, "ACLRULE_ID"));
	}

	public Map<String, Object> getAclRule(String aclRuleId) {
		List<Map> rows = Store.rows("select * from acl_rule where ACLRULE_ID=?", aclRuleId);
		return rows.isEmpty() ? new HashMap<String, Object>() : rows.get(0);
	}

	public List<Map> search(Map<String, Object> params) {
		List<Object> values = new ArrayList<Object>();
		return Store.rows("select * from acl_rule where 1=1" + conditions(params, values)
				+ " order by ACLRULE_CREATETIME desc", values.toArray());
	}

	public Map pageSearch(Map<String, Object> params, int start, int pageSize) {
		List<Object> values = new ArrayList<Object>();
		return Store.page("select * from acl_rule where 1=1" + conditions(params, values)
				+ " order by ACLRULE_CREATETIME desc", values.toArray(), start, pageSize);
	}

	private static String conditions(Map<String, Object> params, List<Object> values) {
		StringBuilder where = new StringBuilder();
		for (String column : COLUMNS) {
			Object value = value(params, column);
			if (value != null) {
				where.append(" and ").append(column).append(String.valueOf(value).contains("%") ? " like ?" : "=?");
				values.add(value);
			}
		}
		return where.toString();
	}

	private static Object value(Map<String, Object> params, String column) {
		String key = column.toLowerCase();
		Object value = params.containsKey(key) ? params.get(key) : params.get(key.replace('_', '.'));
		return value == null || value instanceof java.util.Date ? value : String.valueOf(value);
	}
}

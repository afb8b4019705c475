/*
 * Stand-in for the rule table of the global parameters (ISysCode.sysparaEnum): the rule text
 * "desc@@regex@@range@@extra" of a parameter, kept in sys_dict.remarks of its svc_global_params row.
 */
package com.grid.gridinfo;

import com.platform.database.Store;

import java.util.List;
import java.util.Map;

public class SysparaEnum {

	public String getValue(String label) {
		List<Map> rows = Store.rows("select remarks from sys_dict where type='svc_global_params' and label=?", label);
		return rows.isEmpty() ? null : (String) rows.get(0).get("REMARKS");
	}
}

/*
 * Stand-in for the rule table of the global parameters (ISysCode.sysparaEnum): the rule text
 * "desc@@regex@@range@@extra" of a parameter, kept in sys_dict.remarks of its svc_global_params row.
 */
package com.grid.gridinfo;

import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;

import java.util.List;
import java.util.Map;

public class SysparaEnum {

	public String getValue(String label) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL("select remarks from sys_dict where type='svc_global_params' and label=?");
			db.setParameters(new Object[] { label });
			List<Map> rows = DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
			return rows.isEmpty() ? null : (String) rows.get(0).get("REMARKS");
		} finally {
			db.close();
		}
	}
}

/*
 * Stand-in for the platform's code-table service (ISysCode) on the table sys_dict: global parameters
 * (type svc_global_params, found by label), code lists by type (and sub-group in parent_id), and the
 * stored licence text (type license).
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.ISysCode;
import com.platform.database.Store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysCode implements ISysCode {

	public String getGlobalParamValue(String paramName) {
		List<Map> rows = Store.rows("select value from sys_dict where type='svc_global_params' and label=?", paramName);
		return rows.isEmpty() ? null : (String) rows.get(0).get("VALUE");
	}

	public String getLicense() {
		List<Map> rows = Store.rows("select value from sys_dict where type='license'");
		return rows.isEmpty() ? "" : (String) rows.get(0).get("VALUE");
	}

	public List<Map> getSysCodeList(String codeType) {
		return Store.rows("select * from sys_dict where type=? order by sort,id", codeType);
	}

	public List<Map> getSysCodeList(String codeType, String subType) {
		return Store.rows("select * from sys_dict where type=? and parent_id=? order by sort,id", codeType, subType);
	}

	public Map<String, String> getSysCodeMap(String codeType) {
		Map<String, String> codes = new HashMap<String, String>();
		for (Map row : getSysCodeList(codeType)) {
			codes.put((String) row.get("VALUE"), (String) row.get("LABEL"));
		}
		return codes;
	}

	public boolean installLicense(String licenseCipherText) {
		Store.update("insert into sys_dict (id,value,label,type,sort) values ('license',?,'license','license',0)"
				+ " on duplicate key update value=values(value)", licenseCipherText);
		return true;
	}

	public void modifySysCode(String codeId, String value) {
		Store.update("update sys_dict set value=? where id=?", value, codeId);
	}
}

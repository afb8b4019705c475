/*
 * Stand-in for the platform's code-table service com.grid.gridinfo.ISysCode (table sys_dict:
 * global parameters, code lists, the stored licence).
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface ISysCode {

	SysparaEnum sysparaEnum = new SysparaEnum();

	String getGlobalParamValue(String paramName);

	String getLicense();

	List<Map> getSysCodeList(String codeType);

	List<Map> getSysCodeList(String codeType, String subType);

	Map<String, String> getSysCodeMap(String codeType);

	boolean installLicense(String licenseCipherText);

	void modifySysCode(String codeId, String value);
}

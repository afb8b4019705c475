/*
 * Declares VM backup create, restore, delete, get and modify, each taking and returning
 * object-valued maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmBackUp {
	Map<String, Object> createVmBackUp(Map<String, Object> paramsMap);
	Map<String, Object> restoreVmBackUp(Map<String, Object> paramsMap);
	Map<String, Object> deleteVmBackUp(Map<String, Object> paramsMap);
	Map<String, Object> getVmBackUp(Map<String, Object> paramsMap);
	Map<String, Object> modifyVmBackUp(Map<String, Object> paramsMap);
	
}

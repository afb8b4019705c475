/*
 * Declares VM snapshot create, restore, delete, get and modify with object-valued maps, mirroring
 * the vdisk snapshot and VM backup contracts.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmSnapShot {
	Map<String, Object> createVmSnapshot(Map<String, Object> paramsMap);
	Map<String, Object> restoreVmSnapshot(Map<String, Object> paramsMap);
	Map<String, Object> deleteVmSnapshot(Map<String, Object> paramsMap);
	Map<String, Object> getVmSnapshot(Map<String, Object> paramsMap);
	Map<String, Object> modifyVmSnapshot(Map<String, Object> paramsMap);
	
}

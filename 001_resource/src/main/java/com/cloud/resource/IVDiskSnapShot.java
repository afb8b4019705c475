/*
 * Declares vdisk snapshot create, restore, delete, get and modify, each exchanging object-valued
 * maps; the VM snapshot and VM backup contracts declare the same five operations.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVDiskSnapShot {
	Map<String, Object> createVDiskSnapShot(Map<String, Object> paramsMap);
	Map<String, Object> restoreVDiskSnapShot(Map<String, Object> paramsMap);
	Map<String, Object> deleteVDiskSnapShot(Map<String, Object> paramsMap);
	Map<String, Object> getVDiskSnapShot(Map<String, Object> paramsMap);
	Map<String, Object> modifyVDiskSnapShot(Map<String, Object> paramsMap);
	
}

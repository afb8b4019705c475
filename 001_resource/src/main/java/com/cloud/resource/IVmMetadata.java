/*
 * Declares metadata get and import, plus separate creation for VM and vdisk metadata, all
 * exchanging object-valued maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmMetadata {
	
	public Map<String, Object> getMetaData(Map<String, Object> paramsMap);
	
	public Map<String, Object> importMetaData(Map<String, Object> paramsMap);
	
	public Map<String, Object> createVmMetaData(Map<String, Object> paramsMap);
	
	public Map<String, Object> createVdiskMetaData(Map<String, Object> paramsMap);

}

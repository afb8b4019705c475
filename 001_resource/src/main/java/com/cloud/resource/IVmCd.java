/*
 * Declares CD image add, remove and mount search; the floppy contract declares the same three
 * calls.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmCd {
	Map<String, Object> addImage(Map<String, Object> paramsMap);
	
	Map<String, Object> removeImage(Map<String, Object> paramsMap);
	
	Map<String, Object> mountImageSearch(Map<String, Object> paramsMap);
}

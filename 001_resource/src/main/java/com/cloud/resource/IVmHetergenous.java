/*
 * Declares search, create, delete and import; search takes string values, and create and import
 * return string-only maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IVmHetergenous {
	
	Map<String, Object> search(Map<String, String> paramsMap);

	Map<String, String> createHetergenous(Map<String, Object> paramsMap);

	Map<String, Object> deleteHetergenous(Map<String, Object> paramsMap);

	Map<String, String> importHetergenous(Map<String, Object> paramsMap);
}

/*
 * Declares license installation and retrieval, each exchanging object-valued parameter and result
 * maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface ILicense {

	Map<String, Object> install(Map<String, Object> params);
	
	Map<String, Object> getLicense(Map<String, Object> params);
	
}

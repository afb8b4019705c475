/*
 * Declares IP search, modification and creation; search accepts a raw Map and the other two accept
 * string maps.
 */
package com.cloud.resource;

import java.util.Map;

public interface IIp {

	Map<String, Object> searchIpOverall(Map params);
	Map<String, Object> modifyIp(Map<String, String> params);
	Map<String, Object> create(Map<String, String> params);
    
}

/*
 * Declares cluster lookup: a search taking a raw Map and an info query taking string values.
 */
package com.cloud.resource;

import java.util.Map;

public interface ICephCluster {
	Map<String, Object> searchCephCluster(Map params);
	Map<String, Object> getCephClusterInfo(Map<String, String> params);
}

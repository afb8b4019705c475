/*
 * Stand-in for the platform's volatile attribute cache com.grid.gridinfo.ICacheData (heartbeat
 * times, host-storage link state), keyed by id and attribute name.
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface ICacheData {

	void deleteAttribute(String id, String attrName);

	void deleteAttributeById(String id);

	Map getAttribute(String id, String attrName);

	List<Map> searchAttribute(String attrName);

	Map<String, String> searchAttributeByIdLike(String idPattern, String attrName);
}

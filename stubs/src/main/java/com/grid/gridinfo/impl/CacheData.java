/*
 * Stand-in for the platform's volatile attribute cache (ICacheData), kept in this JVM: heartbeat
 * times and host-storage link states by id and attribute name.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.ICacheData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class CacheData implements ICacheData {

	private final Map<String, Map<String, String>> values = new ConcurrentHashMap<String, Map<String, String>>();

	public void put(String id, String attrName, String value) {
		Map<String, String> attributes = values.get(id);
		if (attributes == null) {
			values.putIfAbsent(id, new ConcurrentHashMap<String, String>());
			attributes = values.get(id);
		}
		if (value == null) {
			attributes.remove(attrName);
		} else {
			attributes.put(attrName, value);
		}
	}

	public void deleteAttribute(String id, String attrName) {
		put(id, attrName, null);
	}

	public void deleteAttributeById(String id) {
		values.remove(id);
	}

	public Map getAttribute(String id, String attrName) {
		Map<String, String> attributes = values.get(id);
		String value = attributes == null ? null : attributes.get(attrName);
		return value == null ? null : row(id, attrName, value);
	}

	public List<Map> searchAttribute(String attrName) {
		List<Map> rows = new ArrayList<Map>();
		for (Map.Entry<String, Map<String, String>> entry : values.entrySet()) {
			String value = entry.getValue().get(attrName);
			if (value != null) {
				rows.add(row(entry.getKey(), attrName, value));
			}
		}
		return rows;
	}

	/** id to value for the ids that match the SQL LIKE pattern (% and _). */
	public Map<String, String> searchAttributeByIdLike(String idPattern, String attrName) {
		StringBuilder regex = new StringBuilder();
		for (String part : idPattern.split("(?=[%_])|(?<=[%_])")) {
			regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
		}
		Pattern pattern = Pattern.compile(regex.toString());
		Map<String, String> found = new HashMap<String, String>();
		for (Map.Entry<String, Map<String, String>> entry : values.entrySet()) {
			String value = entry.getValue().get(attrName);
			if (value != null && pattern.matcher(entry.getKey()).matches()) {
				found.put(entry.getKey(), value);
			}
		}
		return found;
	}

	private static Map<String, String> row(String id, String attrName, String value) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("ID", id);
		row.put("ATTRNAME", attrName);
		row.put("ATTRVALUE", value);
		return row;
	}
}

/*
 * Stand-in for the platform's resource model (IGridData) on MariaDB: resources in modelelement,
 * attributes in modelattribute (one row per id and name, the value as text, its type in ATTRTYPE),
 * relations in modelrelation. Every read goes to the database, so the project's own SQL on these
 * tables and this service always see the same rows. host.storage.online is also written to the cache.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IGridData;
import com.platform.database.Store;
import com.platform.util.SystemUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GridData implements IGridData {

	private static final String ONLINE = "host.storage.online";

	private final CacheData cache;

	public GridData(CacheData cache) {
		this.cache = cache;
	}

	public void addRelation(String id1, String id2, String relationType) {
		Store.update("insert ignore into modelrelation (ID1,ID2,RELATION_TYPE) values (?,?,?)", id1, id2, relationType);
	}

	public String addRes(String name, String resType, String desc) {
		String id = SystemUtil.getUUID();
		addRes(id, name, resType, desc);
		return id;
	}

	public void addRes(String id, String name, String resType, Object desc) {
		Date now = new Date();
		Store.update("insert into modelelement (ID,NAME,DESCRIPTION,SUBTYPE,CREATETIME) values (?,?,?,?,?)", id, name,
				text(desc), resType, new java.sql.Timestamp(now.getTime()));
		setAttribute(id, resType + ".id", "String", id);
		setAttribute(id, resType + ".name", "String", name);
		setAttribute(id, resType + ".desc", "String", desc);
		setAttribute(id, resType + ".createtime", "Date", now);
	}

	/** Reads are not cached here, so there is nothing to drop. */
	public void clearCacheAttrById(String id) {
	}

	public void deleteAllRelationsById1(String id1) {
		Store.update("delete from modelrelation where ID1=?", id1);
	}

	public void deleteAllRelationsById2(String id2) {
		Store.update("delete from modelrelation where ID2=?", id2);
	}

	public void deleteAttribute(String id, String attrName) {
		Store.update("delete from modelattribute where ID=? and ATTRNAME=?", id, attrName);
		if (ONLINE.equals(attrName)) {
			cache.deleteAttribute(id, attrName);
		}
	}

	public void deleteRelation(String id1, String id2, String relationType) {
		Store.update("delete from modelrelation where ID1=? and ID2=? and RELATION_TYPE=?", id1, id2, relationType);
	}

	public void deleteResInfo(String id) {
		Store.update("delete from modelattribute where ID=?", id);
		Store.update("delete from modelelement where ID=?", id);
	}

	/** The value in the type it was stored with: Long, Integer and Boolean are converted back. */
	public Object getAttibuteValue(String id, String attrName) {
		List<Map> rows = Store.rows("select ATTRVALUE,ATTRTYPE from modelattribute where ID=? and ATTRNAME=?", id,
				attrName);
		if (rows.isEmpty()) {
			return null;
		}
		String value = (String) rows.get(0).get("ATTRVALUE");
		String type = (String) rows.get(0).get("ATTRTYPE");
		try {
			if ("Long".equals(type)) {
				return Long.valueOf(value);
			}
			if ("Integer".equals(type)) {
				return Integer.valueOf(value);
			}
		} catch (NumberFormatException e) {
			return value;
		}
		if ("Boolean".equals(type) && value != null) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	public Map<String, String> getEntity(String id) {
		Map<String, String> info = getResInfo(id);
		return info.isEmpty() ? null : info;
	}

	public List<String> getRelationidById1(String id1, String relationType) {
		return ids("select ID2 as ID from modelrelation where ID1=? and RELATION_TYPE=? order by ID2", id1, relationType);
	}

	public List<String> getRelationidById2(String id2, String relationType) {
		return ids("select ID1 as ID from modelrelation where ID2=? and RELATION_TYPE=? order by ID1", id2, relationType);
	}

	public long getResCountByAttr(String attrName, String value) {
		return Long.parseLong((String) Store
				.rows("select count(*) as NUM from modelattribute where ATTRNAME=? and ATTRVALUE=?", attrName, value)
				.get(0).get("NUM"));
	}

	public Map<String, String> getResInfo(String id) {
		Map<String, String> info = new HashMap<String, String>();
		for (Map row : Store.rows("select ATTRNAME,ATTRVALUE from modelattribute where ID=?", id)) {
			info.put((String) row.get("ATTRNAME"), (String) row.get("ATTRVALUE"));
		}
		return info;
	}

	public boolean isExistRelation(String id1, String id2, String relationType) {
		return !Store.rows("select ID1 from modelrelation where ID1=? and ID2=? and RELATION_TYPE=?", id1, id2,
				relationType).isEmpty();
	}

	public List searchAttribute(String attrName, String value) {
		return Store.rows("select ID,ATTRNAME,ATTRVALUE,ATTRTYPE from modelattribute where ATTRNAME=? and ATTRVALUE=?",
				attrName, value);
	}

	public List<Map> searchData(Object[] params, String sql) {
		return Store.rows(sql, params == null ? new Object[0] : params);
	}

	public List<Map<String, String>> searchRes(String attrName, String value) {
		return resources(ids("select a.ID from modelattribute a left join modelelement m on m.ID=a.ID"
				+ " where a.ATTRNAME=? and a.ATTRVALUE=? order by m.CREATETIME desc,a.ID", attrName, value));
	}

	public List<Map<String, String>> searchResByAttrname(String attrName) {
		return resources(ids("select a.ID from modelattribute a left join modelelement m on m.ID=a.ID"
				+ " where a.ATTRNAME=? order by m.CREATETIME desc,a.ID", attrName));
	}

	public List<Map<String, String>> searchResById1(String id1, String relationType) {
		return resources(getRelationidById1(id1, relationType));
	}

	public List<Map<String, String>> searchResById2(String id2, String relationType) {
		return resources(getRelationidById2(id2, relationType));
	}

	public List<Map<String, String>> searchResByIds(List<String> ids) {
		return resources(ids);
	}

	/** Resources of the type whose attributes equal the filters of that type (<type>.…); "a,b" means either value. */
	public List<Map<String, String>> searchResByType(Map<String, String> attrFilter, String resType) {
		List<Object> params = new ArrayList<Object>();
		StringBuilder where = new StringBuilder();
		if (attrFilter != null) {
			for (Map.Entry<String, String> filter : attrFilter.entrySet()) {
				if (!filter.getKey().startsWith(resType + ".")) {
					continue;
				}
				String[] values = String.valueOf(filter.getValue()).split(",", -1);
				where.append(" and m.ID in (select ID from modelattribute where ATTRNAME=? and ATTRVALUE in (")
						.append(marks(values.length)).append("))");
				params.add(filter.getKey());
				Collections.addAll(params, (Object[]) values);
			}
		}
		params.add(0, resType);
		return resources(ids("select m.ID from modelelement m where m.SUBTYPE=?" + where
				+ " order by m.CREATETIME desc,m.ID", params.toArray()));
	}

	public List<Map<String, String>> searchResBylike(Map attrFilter, String resType) {
		List<Object> params = new ArrayList<Object>();
		params.add(resType);
		String where = likeFilters(attrFilter, resType, params);
		return resources(ids("select m.ID from modelelement m where m.SUBTYPE=?" + where
				+ " order by m.CREATETIME desc,m.ID", params.toArray()));
	}

	/** One page of searchResBylike, in search.orderby (an attribute of the type) or newest first. */
	public Map<String, Object> searchResForPage(Map params, String resType) {
		String orderby = (String) params.get("search.orderby");
		String order = "m.CREATETIME desc,m.ID";
		if (orderby != null && orderby.startsWith(resType + ".")) {
			order = "s.ATTRVALUE asc,m.ID";
		}
		return page(params, resType, orderby, order);
	}

	/**
	 * One page of the type named by obj.type or by search.orderby, sorted on that attribute as a
	 * number, or as an IP address when obj.ip is set.
	 */
	public Map<String, Object> searchSortForPage(Map params, String order) {
		String orderby = (String) params.get("search.orderby");
		String typed = params.get("obj.type") != null ? (String) params.get("obj.type") : orderby;
		String resType = typed.substring(0, typed.indexOf('.'));
		String direction = "DESC".equalsIgnoreCase(order) ? " desc" : " asc";
		String sort = "true".equals(String.valueOf(params.get("obj.ip"))) ? "INET_ATON(s.ATTRVALUE)" + direction
				: "(s.ATTRVALUE+0)" + direction + ",s.ATTRVALUE" + direction;
		return page(params, resType, orderby, sort + ",m.ID");
	}

	public Map<String, String> searchResNamesBIds(List<String> ids) {
		Map<String, String> names = new HashMap<String, String>();
		if (ids == null || ids.isEmpty()) {
			return names;
		}
		for (Map row : Store.rows("select ID,NAME from modelelement where ID in (" + marks(ids.size()) + ")",
				ids.toArray())) {
			names.put((String) row.get("ID"), (String) row.get("NAME"));
		}
		return names;
	}

	public void setAttribute(String id, String attrName, Object value) {
		String type = "String";
		if (value instanceof Long) {
			type = "Long";
		} else if (value instanceof Integer) {
			type = "Integer";
		} else if (value instanceof Boolean) {
			type = "Boolean";
		} else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			type = "Real";
		} else if (value instanceof Date) {
			type = "Date";
		}
		setAttribute(id, attrName, type, value);
	}

	public void setAttribute(String id, String attrName, String valueType, Object value) {
		Store.update("insert into modelattribute (ID,ATTRNAME,ATTRVALUE,ATTRTYPE) values (?,?,?,?)"
				+ " on duplicate key update ATTRVALUE=values(ATTRVALUE),ATTRTYPE=values(ATTRTYPE)", id, attrName,
				text(value), valueType);
		if (ONLINE.equals(attrName)) {
			cache.put(id, attrName, text(value));
		}
	}

	public void setAttributes(String id, Map<String, Object> attributes) {
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			setAttribute(id, attribute.getKey(), attribute.getValue());
		}
	}

	private Map<String, Object> page(Map params, String resType, String orderby, String order) {
		List<Object> values = new ArrayList<Object>();
		values.add(orderby);
		values.add(resType);
		String where = likeFilters(params, resType, values);
		int start = number(params.get("page.startnum"), 1);
		int size = number(params.get("page.everypagenum"), 10);
		Map page = Store.page("select m.ID from modelelement m left join modelattribute s on s.ID=m.ID and s.ATTRNAME=?"
				+ " where m.SUBTYPE=?" + where + " order by " + order, values.toArray(), start, size);
		List<String> ids = new ArrayList<String>();
		for (Object row : (List) page.get("result")) {
			ids.add((String) ((Map) row).get("ID"));
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", resources(ids));
		result.put("dataCount", page.get("count"));
		return result;
	}

	/**
	 * LIKE conditions for the filters that name an attribute of the type; blank values are no
	 * filter, and "<attr>.isfullstr"="true" makes the filter on <attr> exact.
	 */
	private static String likeFilters(Map filters, String resType, List<Object> params) {
		StringBuilder where = new StringBuilder();
		if (filters == null) {
			return "";
		}
		for (Object key : filters.keySet()) {
			String name = String.valueOf(key);
			Object value = filters.get(key);
			if (!name.startsWith(resType + ".") || name.endsWith(".isfullstr") || value == null
					|| String.valueOf(value).isEmpty()) {
				continue;
			}
			boolean exact = "true".equals(String.valueOf(filters.get(name + ".isfullstr")));
			where.append(" and m.ID in (select ID from modelattribute where ATTRNAME=? and ATTRVALUE ")
					.append(exact ? "=?)" : "like ?)");
			params.add(name);
			params.add(exact ? String.valueOf(value) : "%" + value + "%");
		}
		return where.toString();
	}

	private static int number(Object value, int otherwise) {
		return value == null ? otherwise : Integer.parseInt(String.valueOf(value));
	}

	private static List<String> ids(String sql, Object... params) {
		List<String> ids = new ArrayList<String>();
		for (Map row : Store.rows(sql, params)) {
			ids.add((String) row.get("ID"));
		}
		return ids;
	}

	/** The attribute maps of the ids, in the order given. */
	private static List<Map<String, String>> resources(List<String> ids) {
		Map<String, Map<String, String>> byId = new LinkedHashMap<String, Map<String, String>>();
		for (String id : ids) {
			byId.put(id, new HashMap<String, String>());
		}
		if (!ids.isEmpty()) {
			for (Map row : Store.rows("select ID,ATTRNAME,ATTRVALUE from modelattribute where ID in ("
					+ marks(byId.size()) + ")", byId.keySet().toArray())) {
				Map<String, String> resource = byId.get(row.get("ID"));
				if (resource != null) {
					resource.put((String) row.get("ATTRNAME"), (String) row.get("ATTRVALUE"));
				}
			}
		}
		return new ArrayList<Map<String, String>>(byId.values());
	}

	private static String marks(int count) {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < count; i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		return marks.toString();
	}

	static String text(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value == null ? null : String.valueOf(value);
	}
}

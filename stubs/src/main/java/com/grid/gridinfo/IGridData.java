/*
 * Stand-in for the platform's resource model service com.grid.gridinfo.IGridData: resources
 * (modelelement), their "<type>.<attr>" attributes (modelattribute), relations (modelrelation) and
 * raw SQL on them. Implemented by com.grid.gridinfo.impl.GridData.
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface IGridData {

	void addRelation(String id1, String id2, String relationType);

	String addRes(String name, String resType, String desc);

	void addRes(String id, String name, String resType, Object desc);

	void clearCacheAttrById(String id);

	void deleteAllRelationsById1(String id1);

	void deleteAllRelationsById2(String id2);

	void deleteAttribute(String id, String attrName);

	void deleteRelation(String id1, String id2, String relationType);

	void deleteResInfo(String id);

	Object getAttibuteValue(String id, String attrName);

	Map<String, String> getEntity(String id);

	List<String> getRelationidById1(String id1, String relationType);

	List<String> getRelationidById2(String id2, String relationType);

	long getResCountByAttr(String attrName, String value);

	Map<String, String> getResInfo(String id);

	boolean isExistRelation(String id1, String id2, String relationType);

	List searchAttribute(String attrName, String value);

	List<Map> searchData(Object[] params, String sql);

	List<Map<String, String>> searchRes(String attrName, String value);

	List<Map<String, String>> searchResByAttrname(String attrName);

	List<Map<String, String>> searchResById1(String id1, String relationType);

	List<Map<String, String>> searchResById2(String id2, String relationType);

	List<Map<String, String>> searchResByIds(List<String> ids);

	List<Map<String, String>> searchResByType(Map<String, String> attrFilter, String resType);

	List<Map<String, String>> searchResBylike(Map attrFilter, String resType);

	Map<String, Object> searchResForPage(Map params, String resType);

	Map<String, String> searchResNamesBIds(List<String> ids);

	Map<String, Object> searchSortForPage(Map params, String order);

	void setAttribute(String id, String attrName, Object value);

	void setAttribute(String id, String attrName, String valueType, Object value);

	void setAttributes(String id, Map<String, Object> attributes);
}

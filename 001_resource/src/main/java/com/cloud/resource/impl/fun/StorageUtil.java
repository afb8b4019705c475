/*
 * Pages through the resources linked to one storage by a given relation type and returns their
 * attributes. searchStorageHostOrVm turns each remaining search parameter into a filtered
 * modelattribute subquery joined to modelrelation. It runs that as a paged query for ids, then
 * loads all attributes of those ids in a second query. transAttrsToObjectMapList folds those rows
 * into one map per resource.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.util.ResParamUtil;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.platform.util.SystemUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageUtil {

	/**
	 * Attributes in this list are matched by exact value; any other non-empty filter value is
	 * matched as a substring with like.
	 */
	static List<String> fullSearchAttrName = new ArrayList<String>();
	static {
		fullSearchAttrName.add("vm.state");
		fullSearchAttrName.add("vm.optlock");
		fullSearchAttrName.add("host.state");
		fullSearchAttrName.add("vdisk.dev.type");
	}


	public static Map searchStorageHostOrVm(Map<String, String> searchParams) {
		String startnum = searchParams.get("page.startnum");//起始号码
		String everypagenum = searchParams.get("page.everypagenum") ;//每页返回的数量
		String storageId = searchParams.get("storage.id");
		String relationType = searchParams.get("relationType");
		// These keys are read and then removed from the caller's map, which is changed, so that
		// only attribute filters are left to become subqueries.
		searchParams.remove("page.startnum");
		searchParams.remove("page.everypagenum");
		searchParams.remove("storage.id");
		searchParams.remove("relationType");
		searchParams.remove("handlers_ip");
		searchParams.remove("handlers");

		//检查起始页号，和每页页数
		ResParamUtil.checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
		ResParamUtil.checkIntegerParam("每页数量", everypagenum, 1, 30);

		String sql = "select m.id1 from ";
		// 1=1 lets every filter join be appended uniformly with a leading and.
		String conditionSql = "modelrelation m where 1=1";// 排序前的and关联关系语句,保证后续语句有and
		List<Object> sqlParamList = new ArrayList<Object>();
		String orderbySql = "order by m.id1";

		if (searchParams != null && !searchParams.isEmpty()) {
			Iterator itr = searchParams.keySet().iterator();
			int i = 1;
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = searchParams.get(key);
				//属性值为null的不加入sql查询中
				if(value == null){
					continue;
				}else if ("".equals(value.trim())) {
					// A blank value matches attributes stored as an empty string, while a null
					// value adds no filter at all.
					sql += "(select id from modelattribute where attrname=? and attrvalue ='') s" + i + ",";
					sqlParamList.add(key);
				} else if (fullSearchAttrName.contains(key)) {
					sql += "(select id from modelattribute where attrname=? and attrvalue=?) s" + i + ",";
					sqlParamList.add(key);
					sqlParamList.add(value);
				} else {
					value = SystemUtil.checkSqlParam(value);
					sql += "(select id from modelattribute where attrname=? and attrvalue like ?) s" + i + ",";
					sqlParamList.add(key);
					sqlParamList.add("%" + value + "%");
				}
                //拼接where条件
				conditionSql += " and m.id1=s" + i + ".id ";
				i++;
			}
		}

		// Parameters follow SQL order: for {vm.state=running, vm.name=web} the list is vm.state,
		// running, vm.name, %web% (subqueries s1, s2), then storageId and relationType. Each s_i
		// joined on m.id1 means a resource must pass every filter.
		sql += conditionSql + " and m.ID2=? ";
		sqlParamList.add(storageId);
		// 关联类型
		sql += "and m.relation_type =? ";
		sqlParamList.add(relationType);
		// 排序
		sql += orderbySql;

		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			// The bounds passed are startnum and startnum+everypagenum; with the limits given to
			// the checks above, the sum is at most 1000000030, which fits in an int.
			Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum), Integer.parseInt(startnum) + Integer.parseInt(everypagenum));

			//取总数
			String count = (String) pageMap.get("count");
			//获取id列表
			List<Map> resIdMaplist = (List<Map>) pageMap.get("result");
			List<String> resIdList = new ArrayList<String>();
			List<Map> resultList = null;
			// One ? placeholder is added per returned id; the trailing comma is cut below.
			if(resIdMaplist!=null&&resIdMaplist.size()>0){
				StringBuffer pix = new StringBuffer();
				for (Map map : resIdMaplist) {
					resIdList.add((String)map.get("ID1"));
					pix.append("?,");
				}
				String prep=pix.toString();
				prep = prep.substring(0, prep.length() - 1);
				//若查询到数据，查询modelattribute
				String searchAttrSql = "select attr.* from modelrelation m,modelattribute attr where m.id1=attr.id and attr.id in("
						+ prep + ") " + orderbySql;
				// Attribute rows are ordered by id so that the rows of one resource are adjacent,
				// which transAttrsToObjectMapList relies on.
				db.setSQL(searchAttrSql);
				db.setParameters(resIdList.toArray());
				ResultSet rs = db.executeOnlineQuery();
				//处理结果
				List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
				resultList = transAttrsToObjectMapList(rsList);
			}else {
				// An empty page still returns the total count, together with an empty result list.
				resultList = new ArrayList<Map>();
			}
			Map resMap=new HashMap<String, Object>();
			resMap.put("dataCount", count);
			resMap.put("result", resultList);
			return resMap;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 按照id顺序处理对象下的属性，而且对于数据库中的结果集放入一个map里,然后组装成一个list
	 * @param rsList
	 * @return
	 */
	private static List transAttrsToObjectMapList(List<Map> rsList) {
		// A new map starts each time ID differs from the previous row, e.g. rows
		// (a,x,1),(a,y,2),(b,x,3) become [{x=1,y=2},{x=3}]. Rows of one id that are not adjacent
		// would give separate maps. The maps hold only attribute name to value pairs.
		List resList=new ArrayList<Map>();
		String crrentId=null;
		HashMap crrentMap=new HashMap<String, Object>();
		for (Map map : rsList) {
			if(crrentId==null){
				crrentId=(String) map.get("ID");
			}
			if(crrentId.equals(map.get("ID"))){
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}else{
				resList.add(crrentMap);
				crrentMap=new HashMap<String, Object>();
				crrentId=(String) map.get("ID");
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}
		}
		// Adds the last group; an empty row list yields an empty list.
		if(crrentMap!=null&&crrentMap.size()>0&&rsList.size()>0){
			resList.add(crrentMap);
		}

		return resList;
	}

}

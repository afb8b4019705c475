/*
 * Manages VLAN records, each stored as one modelelement row plus name/value rows in
 * modelattribute, all sharing an id of the form bridge_number. batchAdd creates a range of these
 * records for a bridge and skips numbers that already exist. The two batchDelete overloads remove
 * records that are still free, deleting attribute rows before element rows. vlan.isused holds an
 * empty string or "false" when the VLAN is free; otherwise it holds a comma-joined list of bridge
 * ids, kept up to date by updateVlanUsed. getVlan finds free records through vlanSearchAttribute,
 * which regroups attribute rows into one map per id.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.system.SystemException;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlanUtil {
	public static final Logger log = LoggerFactory.getLogger(VlanUtil.class);

	/**
	 * 
	 * @desc 获取未使用vlan ID
	 * @return vlanID
	 */
	public static String getVlan() {
		// Stays empty when no free record exists, so callers get "" rather than null or an
		// exception.
		String vlan = "";
		IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			// Records whose vlan.isused is an empty string or "false" are candidates; empty-string
			// records come first, then "false" ones, each in the query's id ordering.
			List<Map<String, String>> list = vlanSearchAttribute("vlan.isused", "");
			list.addAll(vlanSearchAttribute("vlan.isused", "false"));
			if (list.size() < 1) {
				log.error("vlan全部已使用");
			} else {
				Map<String, String> vlanMap = list.get(0);
				// Returns the first free record's vlan.id attribute, which batchAdd sets to the
				// full record id such as br0_10, not the bare number.
				vlan = vlanMap.get("vlan.id");
			}
		} catch (Exception e) {
			log.error("获取未使用VLAN实现类报错：" + e);
			// Any failure is logged and replaced by a SystemException that does not carry the
			// original cause.
			throw new SystemException("检查获取未使用VLAN实现类报错");
		}

		return vlan;
	}

	/**
	 * @desc: 按属性名和属性值查询vlan记录
	 * @param attrname
	 * @param attrvalue
	 * @return
	 */
	public static List<Map<String, String>> vlanSearchAttribute(String attrname, String attrvalue) {
		// The subquery picks the ids that have the given attribute value. The outer join then
		// returns every attribute row of those ids, ordered by id so that the rows of one record
		// are adjacent, which transAttrsToObjectMapList depends on.
		String sql = "select att.* from modelattribute att,(select ID  from MODELATTRIBUTE where ATTRNAME=? AND ATTRVALUE=?) ids where att.id=ids.id order by att.id asc";
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			Object[] args = { attrname, attrvalue };
			List<Map> list = queryListWith(db, args, sql);
			return transAttrsToObjectMapList(list);
		} finally {
			// Closes the connection even when the query or the conversion throws.
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * @param list
	 * @return
	 * @desc 把元素，属性根据id属性转换为对象
	 */
	private static List transAttrsToObjectMapList(List<Map> list) {
		List resList = new ArrayList();
		String crrentId = null;
		HashMap crrentMap = new HashMap();
		// Splits the id-ordered rows into one map per run of equal ID, keyed by ATTRNAME. For rows
		// (A,vlan.id,A), (A,vlan.isused,false), (B,vlan.id,B) the result is two maps: the first
		// with two entries, the second with one.
		for (Map map : list) {
			if (crrentId == null) {
				crrentId = (String) map.get("ID");
			}
			if (crrentId.equals(map.get("ID"))) {
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			} else {
				resList.add(crrentMap);
				crrentMap = new HashMap();
				crrentId = (String) map.get("ID");
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}
		}
		// process the last one
		if (crrentMap != null && crrentMap.size() > 0 && list.size() > 0) {
			resList.add(crrentMap);
		}
		return resList;
	}

	/**
	 * @param db
	 * @param args
	 * @param sql
	 * @return
	 * @desc 执行SQL返回结果
	 */
	private static List<Map> queryListWith(DBAccessOperate db, Object[] args, String sql) {
		db.setSQL(sql);
		db.setParameters(args);
		ResultSet rs = db.executeOnlineQuery();
		return DataObjectHelper.convertMapWithList(rs);
	}

	/**
	 * @param ids
	 * @desc 批量删除vlan配置记录
	 */
	public static void batchDelete(List<String> ids) {
		// Does nothing for a null or empty list.
		if (ids != null && ids.size() >= 1) {
			DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			try {
				String qsql = "select DISTINCT id from modelattribute where id in(";
				StringBuffer pix = new StringBuffer();
				Iterator<String> iterator = ids.iterator();
				while (iterator.hasNext()) {
					iterator.next();
					pix.append("?,");
				}
				// Builds one placeholder per id: three ids give "?,?,?" once the trailing comma is
				// cut off.
				String prep = pix.toString();
				prep = prep.substring(0, prep.length() - 1);
				qsql += prep + ") and attrname=? and attrvalue=?";
				// The query's parameters are the ids followed by attrname and attrvalue, so these
				// two values are appended to the caller's own list, which is two entries longer
				// after the call.
				ids.add("vlan.isused");
				ids.add("false");
				// Only ids whose vlan.isused is exactly "false" come back; records marked with an
				// empty string or in use are left alone by this overload.
				List<Map> result = grid.searchData(ids.toArray(), qsql);

				String delsql1 = "delete from modelattribute where id in (";
				String delsql2 = "delete from modelelement where id in (";

				if (result != null && result.size() >= 1) {
					StringBuffer pix1 = new StringBuffer();
					List<String> params = new ArrayList<String>();
					for (Map m : result) {
						pix1.append("?,");
						params.add((String) m.get("ID"));
					}
					prep = pix1.toString();
					prep = prep.substring(0, prep.length() - 1);
					delsql1 += prep + ")";
					delsql2 += prep + ")" + " AND subtype=?";
					// Attribute rows are deleted first, then element rows. The second statement
					// reuses the same placeholders and gets "vlan" appended as its last parameter,
					// for subtype.
					db.setSQL(delsql1);
					db.setParameters(params.toArray());
					db.execute();

					db.setSQL(delsql2);
					params.add("vlan");
					db.setParameters(params.toArray());
					db.execute();
				}
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} else {
			return;
		}
	}

	/**
	 * @param start
	 * @param end
	 * @desc 批量添加vlan配置
	 */
	public static void batchAdd(int start, int end, String brId, String desc) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String elesql = "insert into MODELELEMENT (ID,NAME,DESCRIPTION,SUBTYPE,CREATETIME)values(?,?,?,?,?)";
		String attrsql = "insert into MODELATTRIBUTE (ID,ATTRNAME,ATTRVALUE,ATTRTYPE)values(?,?,?,?)";
		try {
			// Finds this bridge's existing records in the range. SUBSTRING strips the brId_ prefix
			// (br0_11 yields 11) before comparing with start and end, and LOCATE requires brId to
			// occur somewhere in the id.
			String querysql = "select DISTINCT id from modelattribute " + "where SUBSTRING(id, LENGTH(?) + 1, LENGTH(id)) BETWEEN ? AND ? "
					+ "AND attrname='vlan.isused' " + "AND LOCATE(?, ID) > 0";
			List<Map> result = grid.searchData(new Object[] { brId + "_", start, end, brId }, querysql);
			List<Integer> existVlanId = new ArrayList<Integer>();
			if (result != null && result.size() >= 1) {
				for (Map vlan : result) {
					// id格式为 网桥_vlan号，取vlan号部分
					String vlanRecordId = vlan.get("ID").toString();
					// The number after the last underscore is what both insert loops compare
					// against, so br0_11 blocks only VLAN 11.
					existVlanId.add(Integer.valueOf(vlanRecordId.substring(vlanRecordId.lastIndexOf("_") + 1)));
				}
			}
			// 添加element
			Date createTime = new Date();
			int j = 0;
			db.setSQL(elesql);
			// Each missing number in start..end inclusive gets one element row with NAME set to
			// the number and SUBTYPE vlan, all sharing one creation time. With brId br0, range 10
			// to 12 and br0_11 present, br0_10 and br0_12 are inserted.
			for (int i = start; i <= end; i++) {
				if (!existVlanId.contains(i)) {
					String id = brId + "_" + i;
					Timestamp time = new Timestamp(createTime.getTime());
					db.setParameters(new Object[] { id, i, desc, "vlan", time });
					db.addBatch();
					// The counter grows by 5 per row and flushes at multiples of 2000, so a batch
					// is sent every 400 rows; the call after the loop sends the remainder.
					j = j + 5;
					
	                if (j % 2000 == 0) {
	                    db.executeBatch();
	                    db.clearBatch();
	                    j = 0;
	                }
				}
			}
			db.executeBatch();
			db.clearBatch();
			
			j = 0;
			// 添加attribute
			db.setSQL(attrsql);
			// Walks the same numbers again in the same order, each giving six attribute rows.
			// vlan.id holds the full id, vlan.name the number, and vlan.isused starts as "false",
			// which getVlan treats as free.
			for (int i = start; i <= end; i++) {
				if (!existVlanId.contains(i)) {
					String id = brId + "_" + i;
					Timestamp time = new Timestamp(createTime.getTime());
					db.setParameters(new Object[] { id, "vlan.id", id, "String" });
					db.addBatch();
					db.setParameters(new Object[] { id, "vlan.name", i, "String" });
					db.addBatch();
					db.setParameters(new Object[] { id, "vlan.desc", desc, "String" });
					db.addBatch();
					db.setParameters(new Object[] { id, "vlan.createtime", time, "Date" });
					db.addBatch();
					db.setParameters(new Object[] { id, "vlan.isused", "false", "String" });
					db.addBatch();
					db.setParameters(new Object[] { id, "vlan.bridge", brId, "String" });
					db.addBatch();
					// Here too the counter grows by 5 per number, so a flush happens every 400
					// numbers, that is, every 2400 queued statements.
					j = j + 5;
					
	                if (j % 2000 == 0) {
	                    db.executeBatch();
	                    db.clearBatch();
	                    j = 0;
	                }
				}
			}
			db.executeBatch();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * @param start
	 * @param end
	 * @desc 批量删除vlan配置
	 */
	public static void batchDelete(String start, String end, String brId) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			// Uses the same range query as batchAdd, limited to records whose vlan.isused is
			// "false" or empty. start and end must parse as integers, or Integer.valueOf throws
			// NumberFormatException before anything is deleted.
			String querysql = "select DISTINCT id from modelattribute " + "where SUBSTRING(id, LENGTH(?) + 1, LENGTH(id)) BETWEEN ? AND ? "
					+ "AND attrname='vlan.isused' AND (attrvalue='false' or attrvalue='') " + "AND LOCATE(?, ID) > 0";
			List<Map> result = grid.searchData(new Object[] { brId + "_", Integer.valueOf(start), Integer.valueOf(end), brId }, querysql);

			if (result != null && result.size() >= 1) {
				String delsql1 = "delete from modelattribute where id=?";
				db.setSQL(delsql1);
				int i = 1;
				// Each id is bound to the single placeholder and queued; all attribute rows are
				// sent before any element row.
				for (Map m : result) {
					db.setString(1, (String) m.get("ID"));
					db.addBatch();
					if(i % 2000 == 0){
						db.executeBatch();
						db.clearBatch();
					}
				}
				db.executeBatch();
				db.clearBatch();

				String delsql2 = "delete from modelelement where id=? AND subtype=?";
				db.setSQL(delsql2);
				i = 1;
				for (Map m : result) {
					db.setString(1, (String) m.get("ID"));
					db.setString(2, "vlan");
					db.addBatch();
					if(i % 2000 == 0){
						db.executeBatch();
						db.clearBatch();
					}
				}
				db.executeBatch();
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * @desc 更新vlan.isused值
	 * @param vlanId
	 * @param birdgeId
	 * @param Type
	 */
	public static void updateVlanUsed(String vlanId, String birdgeId, String Type){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// vlan.isused is either empty, "false", or a comma-separated list of the bridge ids using
		// this VLAN, such as "br0,br1".
		String vlanUsed = (String) grid.getAttibuteValue(vlanId, "vlan.isused");
		List<String> usedList = null;
		if("add".equals(Type)){
			// Adding br2 to "br0,br1" stores "br0,br1,br2". A bridge that is already listed raises
			// SystemException and nothing is written. A free VLAN starts a new list holding just
			// this bridge.
			if(!"".equals(vlanUsed) && !"false".equals(vlanUsed)){
				usedList = new ArrayList<String>( Arrays.asList(vlanUsed.split(",")) );
				if(usedList.contains(birdgeId)){
					throw new SystemException("vlan号["+vlanId+"]已被物理链路网桥"+birdgeId+"使用,请更换vlan号或者指定其它物理链路网桥后创建子网");
				}else{
					usedList.add(birdgeId);
				}
			}else{
				usedList = new ArrayList<String>();
				usedList.add(birdgeId);
			}
			grid.setAttribute(vlanId, "vlan.isused", "String" , StringUtils.join(usedList, ","));
		}else if("delete".equals(Type)){
			// Removing br0 from "br0,br1" stores "br1". Removing the last bridge stores an empty
			// string, which getVlan again treats as free.
			usedList = new ArrayList<String>( Arrays.asList(vlanUsed.split(",")) );
			if(usedList.contains(birdgeId)){
				usedList.remove(birdgeId);
			}			
		}
		grid.setAttribute(vlanId, "vlan.isused", "String" , StringUtils.join(usedList, ","));
	}

}

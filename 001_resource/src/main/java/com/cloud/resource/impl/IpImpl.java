/*
 * Manages IP address records in the ip_info table and ties them to port groups held in the grid
 * data service. searchIpOverall builds a filtered, paged SQL query and renames the result columns
 * into dotted lowercase keys. modifyIp changes an address's DNS unless a virtual NIC uses that
 * address. create runs in two phases: it first checks the start/end range, gateway and mask
 * against the port group's gateway and CIDR, then inside a transaction stores the range through
 * IpUtil and writes the group's CIDR back to the grid. Each public method logs failures with
 * status "1" and rethrows them as SystemException.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IIp;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.IpInfoUtil;
import com.cloud.resource.util.IpUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpImpl implements IIp {
	private static final Logger logger = LoggerFactory.getLogger(IpImpl.class);
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map<String, Object> searchIpOverall(Map params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			// Both paging values must arrive as Strings. Any other type fails the cast and takes
			// the error-log path.
			String startnum = (String) params.get("page.startnum");
			String everypagenum = (String) params.get("page.everypagenum");
			// The start position may range from 1 to 1000000000, and the page size from 1 to 30.
			checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
			checkIntegerParam("每页数量", everypagenum, 1, 30);
			List<Object> sqlParamList = new ArrayList<Object>();
			// "1 = 1" lets each optional filter below be appended uniformly with "and".
			String sql = "select * from ip_info WHERE 1 = 1 ";
			if (params.containsKey("portGroupId")) {
				sql += "and PORT_GROUP_ID = ?";
				sqlParamList.add(params.get("portGroupId"));
			}
			if (params.containsKey("vswitchId")) {
				sql += "and VSWITCH_ID = ?";
				sqlParamList.add(params.get("vswitchId"));
			}
			if (params.containsKey("isused")) {
				sql += "and isused = ?";
				sqlParamList.add(params.get("isused"));
			}
			if (params.containsKey("ipaddress")) {
				sql += "and ipaddress like ?";
				// The address filter is a substring match, so "10.0" becomes "%10.0%".
				sqlParamList.add("%" + params.get("ipaddress") + "%");
			}
			// The second bound is start plus page size; for example, startnum 1 and everypagenum
			// 30 pass 1 and 31.
			Map<String, Object> result = db.executePageQuery(sql,
					sqlParamList.toArray(),
					Integer.parseInt(startnum),
					Integer.parseInt(startnum) + Integer.parseInt(everypagenum));
			List<Map> list = (List<Map>) result.get("result");
			List<Map> newList = new ArrayList<Map>();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Map<String, Object> newMap = new HashMap<String, Object>();
				Map map = (Map) iterator.next();
				Set<String> keySet = map.keySet();
				for (String key : keySet) {
					// Each column name is lowercased and its underscores become dots, so
					// PORT_GROUP_ID turns into "port.group.id".
					String newKey = key.toLowerCase();
					newKey = newKey.replace("_", ".");
					newMap.put(newKey, map.get(key));
				}
				newList.add(newMap);
			}

			resultMap.put("result", newList);
			// The query's total "count" is exposed as "dataCount".
			resultMap.put("dataCount", result.get("count"));
			return resultMap;
		} catch (Exception e) {
			logger.error("查询IP业务层异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询IP",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * The checks run in order: null or blank, then the signed-integer pattern, then the minimum,
	 * then the maximum. "+5" passes the pattern and parses to 5. A value longer than an int, such
	 * as "99999999999", passes the pattern, but parseInt then throws NumberFormatException instead
	 * of SystemException.
	 */
	private void checkIntegerParam(String paramName, Object paramValue, int minValue, int maxValue){
		if (paramValue == null || ((String)paramValue).trim().equals("")) {
			throw new SystemException("参数:" + paramName + ",不能为空");
		}
		if (!isMatch("^[+-]?[0-9]+$", paramValue.toString())) {
			throw new SystemException("参数:" + paramName + ",只能为 整数");
		}
		if (minValue > Integer.parseInt(paramValue.toString())) {
			throw new SystemException("参数:" + paramName + ",不能小于"+ minValue);
		}
		if (maxValue < Integer.parseInt(paramValue.toString())) {
			throw new SystemException("参数:" + paramName + ",不能大于"+ maxValue);
		}
	}
	
	/**
	 * The pattern is compiled on every call, and matches() requires the whole string to fit.
	 */
	private boolean isMatch(String regex, String orginal) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(orginal);
		return matcher.matches();
	}

	@Override
	public Map<String, Object> modifyIp(Map<String, String> params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			// The address is required. DNS is optional, but it is checked for format when given.
			if (params.get("ipaddress") == null || "".equals(params.get("ipaddress"))) {
				throw new SystemException("IP地址不能为空");
			}
			if (params.get("dnsaddress") != null && !"".equals(params.get("dnsaddress"))) {
				if (!IpUtil.isIP(params.get("dnsaddress"))) {
					throw new SystemException("dns格式错误！");
				}
			}
			String ipaddress = params.get("ipaddress");// 要修改的ip
			String dnsaddress = params.get("dnsaddress");//修改后的dns
			// Any virtual NIC using this address blocks the change, and the message names the
			// first NIC's vmid.
			List<Map<String, String>> vnicList = grid.searchRes("vnic.ipaddress", ipaddress);
			if (vnicList != null && vnicList.size() > 0) {
				throw new SystemException("该IP已经被编号为" + vnicList.get(0).get("vnic.vmid")
						+ "的虚拟机使用，请将网卡删除后，再修改！");
			}
			// 查询出ip对应的信息
			String searchSql = "select IPADDRESS AS ipaddress, PORT_GROUP_ID AS port_group_id, PORT_GROUP_NAME AS port_group_name,"
					+ "VSWITCH_NAME AS vswitch_name, NETMASK as netmask, GATEWAY AS gateway, DNSADDRESS AS dnsaddress,"
					+ "ISUSED AS isused from " + " ip_info where 1=1 and ipaddress=?";
			db.setSQL(searchSql);
			db.setParameters(new Object[] { ipaddress});
			DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
			
			if (vnicList != null && vnicList.size() > 0) {
				throw new SystemException("该IP已经被虚拟机使用，请先将网卡删除后，再修改！");
			}
			// Only the DNS column changes. If dnsaddress was not supplied, null is bound and
			// written.
			String updateSql = "update ip_info set dnsaddress = ? where ipaddress = ?";
			db.setSQL(updateSql);
			db.setParameters(new Object[] { dnsaddress, ipaddress });
			db.execute();
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "修改IP", "实际参数："
			+ params.toString(), "0", "", "");
		}catch (Exception e) {
			logger.error("修改IP业务层异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "修改IP",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}finally {
			if (db != null) {
				db.close();
			}
		}
		// On success the returned map is empty.
		return resultMap;
	}

	@Override
	public Map<String, Object> create(Map<String, String> params) {
		// Any failure in this first, validation phase is logged as "添加IP" and rethrown before any
		// transaction starts.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> portgroup = null;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String countCidr;
		String cidr;
		try {
			String portgroupId = params.get("portGroupId");
			ResParamUtil.checkResId("子网编号", portgroupId);
			ResParamUtil.checkNotNullParam("起始IP地址", params.get("ipaddress"));
			if (!IpUtil.isIP(params.get("ipaddress"))) {
				throw new SystemException("起始IP地址格式错误!");
			}
			ResParamUtil.checkNotNullParam("掩码", params.get("netmask"));
			if (!IpUtil.isNetmask(params.get("netmask"))) {
				throw new SystemException("掩码格式错误!");
			}
			if (params.get("gateway") != null && !"".equals(params.get("gateway"))) {
				if (!IpUtil.isIP(params.get("gateway"))) {
					throw new SystemException("网关地址格式错误!");
				}
			}
			if (params.get("dnsaddress") != null && !"".equals(params.get("dnsaddress"))) {
				if (!IpUtil.isIP(params.get("dnsaddress"))) {
					throw new SystemException("dns地址格式错误!");
				}
			}
			// The port group map is changed locally (gateway and CIDR), and only its CIDR is
			// written back to the grid later.
			portgroup = grid.getResInfo(portgroupId);
			String pGateWay = "";
			if (portgroup.get("portgroup.gateway") != null && !"".equals(portgroup.get("portgroup.gateway"))) {
				pGateWay = portgroup.get("portgroup.gateway");
			}
			Boolean pgOwnIp = false;
			// If the port group has a gateway, a gateway parameter is required. If the group
			// already holds IPs, that parameter must equal the stored gateway. pgOwnIp records
			// whether the group holds IPs.
			if (!"".equals(pGateWay)) {
				ResParamUtil.checkNotNullParam("网关", params.get("gateway"));
				List<Map> ipList = IpInfoUtil.searchIpByPortGroupId(portgroupId);
				if (ipList != null && ipList.size() > 0) {
					pgOwnIp = true;
				}
				// 当子网网关有值并且子网中有IP时
				if (ipList != null && ipList.size() > 0) {
					if (!pGateWay.equals(params.get("gateway"))) {
						throw new SystemException("添加IP时的网关与子网的网关不一致！");
					}
				}
				portgroup.put("portgroup.gateway", params.get("gateway"));
			}
			if (params.get("endIpaddress") != null && !"".equals(params.get("endIpaddress"))) {
				if (!IpUtil.isIP(params.get("endIpaddress"))) {
					throw new SystemException("结束IP地址格式错误!");
				}
			}
			// This value is compared with the number after "/" in the chosen CIDR.
			int inetmask = IpUtil.maskStr2InetMask(params.get("netmask"));

			if ("".equals(pGateWay) && (params.get("gateway") == null || "".equals(params.get("gateway")))) {
				countCidr = params.get("ipaddress") + "/" + inetmask;
			} else {
				countCidr = params.get("gateway") + "/" + inetmask;
			}
			// A port group without IPs takes the newly computed cidr. A populated group keeps its
			// stored cidr unless that value is empty or missing.
			if (!pgOwnIp) {
				cidr = countCidr;
				portgroup.put("portgroup.cidr", countCidr);
			} else {
				if (portgroup.get("portgroup.cidr") == null || "".equals(portgroup.get("portgroup.cidr"))) {
					cidr = countCidr;
					portgroup.put("portgroup.cidr", countCidr);
				} else {
					cidr = portgroup.get("portgroup.cidr");
				}
			}
			int index = Integer.valueOf(cidr.split("/")[1]);
			if (index != inetmask) {
				throw new SystemException("掩码错误！请输入" + IpUtil.getNetMask(index + ""));
			}

			// The gateway, the start address and any end address must all fall inside the chosen
			// CIDR.
			if (params.get("gateway") != null && !"".equals(params.get("gateway"))) {
				if (!IpUtil.isInRange(params.get("gateway"), cidr)) {
					throw new SystemException("网关不在所指定的网络范围内");
				}
			}
			if (!IpUtil.isInRange(params.get("ipaddress"), cidr)) {
				throw new SystemException("起始ip地址不在" + cidr + "范围内");
			}
			if (params.get("endIpaddress") != null && !"".equals(params.get("endIpaddress"))) {
				if (!IpUtil.isInRange(params.get("endIpaddress"), cidr)) {
					throw new SystemException("结束ip不在" + cidr + "范围内");
				}
				// The addresses are compared as numbers, so a start above the end is rejected
				// while equal addresses pass.
				long start = IpUtil.toLong(params.get("ipaddress"));
				long end = IpUtil.toLong(params.get("endIpaddress"));
				if (start > end) {
					throw new SystemException("起始ip不能大于结束ip");
				}
			}
		} catch (Exception e) {
			logger.error("添加IP业务层参数验证异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "添加IP",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			String endIpaddress = "";
			String dnsaddress = "";
			// Optional values absent from the request are passed on as "".
			if (params.get("endIpaddress") != null && !"".equals(params.get("endIpaddress"))) {
				endIpaddress = params.get("endIpaddress");
			}
			if (params.get("dnsaddress") != null && !"".equals(params.get("dnsaddress"))) {
				dnsaddress = params.get("dnsaddress");
			}
			if (params.get("gateway") != null && !"".equals(params.get("gateway"))) {
				portgroup.put("portgroup.gateway", String.valueOf(params.get("gateway")));
			}
			// 根据子网的id,获取VSWITCH的信息
			Map vswitchInfo = grid.getResInfo(portgroup.get("portgroup.vswitchid"));
			// 存储
			IpUtil.insertIpInfo(vswitchInfo, portgroup, params.get("ipaddress"), endIpaddress,
					dnsaddress, params.get("netmask"), "");
			// Only the CIDR attribute is written to the grid. The updated gateway reaches storage
			// only through the portgroup map passed to insertIpInfo.
			grid.setAttribute(portgroup.get("portgroup.id"), "portgroup.cidr",
					portgroup.get("portgroup.cidr"));
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"添加IP地址", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("添加IP地址异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"添加IP地址", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Returns an empty map on success.
		return resultMap;
	}
}

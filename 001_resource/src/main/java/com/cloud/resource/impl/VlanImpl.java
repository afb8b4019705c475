/*
 * Implements the VLAN operations on the grid data service: search, adding one VLAN or a range,
 * changing the description, deleting one VLAN and batch deletion. Most write paths follow the same
 * pattern. They get a transaction from DatabaseUtil, validate the input, write to the grid, save
 * an audit entry with status "0" and commit. On any exception they roll back, log, save an entry
 * with status "1" and rethrow a SystemException carrying the original message. A single VLAN is
 * stored under the id bridge + "_" + VLAN number, with the attributes vlan.isused and vlan.bridge.
 * Deletion is refused while a portgroup matches the VLAN's bridge and name.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVlan;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VlanUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlanImpl implements IVlan
{
	private static final Logger logger = LoggerFactory.getLogger(VlanImpl.class);
	
	/**
	 * Lower bound for the start and end VLAN numbers, used only by batchDeleteVlan.
	 */
	private static final Integer minVlan = 2;
	
	/**
	 * Upper bound for the start and end VLAN numbers, used only by batchDeleteVlan.
	 */
	private static final Integer maxVlan = 4090;

	/**
	 * Returns a map whose "result" list always passes through DataUtil.addNametoResInfo. With
	 * paging keys, the grid's paged sort builds the whole map, ascending by vlan.name, so any
	 * other keys it returns are passed back. That branch also writes search.orderby into the
	 * caller's map.
	 */
	@Override
	public Map searchVlans(Map params)
	{
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		try
		{
			if (params.containsKey("page.startnum") || params.containsKey("page.everypagenum"))
			{
				params.put("search.orderby", "vlan.name");
				resMap = grid.searchSortForPage(params, "ASC");
			}
			else
			{
				List<Map<String, String>> list = null;
				// With vlan.isused present, only that attribute is searched, and every other
				// parameter is ignored.
				if (params.containsKey("vlan.isused"))
				{
					list = VlanUtil.vlanSearchAttribute("vlan.isused", (String) params.get("vlan.isused"));
					resMap.put("result", list);
				}
				else
				{
					// These keys are removed from a copy of the caller's map so they are not used
					// as match conditions. The catch block below still logs them from the original.
					Map searchParams = new HashMap(params);
					searchParams.remove("handlers_ip");
					searchParams.remove("handlers");
					list = grid.searchResBylike(searchParams, "vlan");
					resMap.put("result", list);
				}
			}
			// Each branch has left a list under "result", so this replaces it with the
			// name-enriched version.
			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
			resList = DataUtil.addNametoResInfo(resList);
			resMap.put("result", resList);
			return resMap;
		}
		catch (Exception e)
		{
			logger.error("查询VLAN业务层异常：", e);
			// Falls back to the stack trace when the exception has no message, so the audit entry
			// is never left without error text.
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询VLAN",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Returns null on success. A missing or empty vlan.bridge defaults to "br-vm". The existing
	 * VLAN ids on that bridge are collected first, to reject a duplicate single add.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> addVlan(Map params)
	{

		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try
		{
			trans.start();
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			String bridge = (String) params.get("vlan.bridge");
			if (bridge == null || "".equals(bridge))
			{
				bridge = "br-vm";
			}
			Map<String, String> searchMap = new HashMap<String, String>();
			searchMap.put("vlan.bridge", bridge);
			List<Map<String, String>> vlanList = grid.searchResByType(searchMap, "vlan");
			List<String> checkVlanList = new ArrayList<String>();
			for (Map<String, String> map : vlanList)
			{
				checkVlanList.add(map.get("vlan.id"));
			}
			// Range mode applies only when vlan.endid is present and non-empty. Otherwise a single
			// VLAN is added.
			if ((params.containsKey("vlan.endid") && !"".equals(params.get("vlan.endid"))))
			{
				// The values are parsed before checkIntegerParam runs, so non-numeric input throws
				// NumberFormatException here. The catch block converts it to a SystemException.
				int startVlan = Integer.parseInt(params.get("vlan.id").toString());
				int endVlan = Integer.parseInt(params.get("vlan.endid").toString());

				ResParamUtil.checkIntegerParam("VLAN号", params.get("vlan.id"), 1, 4094);
				ResParamUtil.checkIntegerParam("VLAN号", params.get("vlan.endid"), 1, 4094);

				ResParamUtil.checkLenthParam("VLAN描述", params.get("vlan.desc"));
				// The end must be strictly greater than the start. For example, 10..10 is
				// rejected, while 10..20 is passed to VlanUtil.batchAdd with the description, or
				// "" if it is missing or empty.
				if (endVlan <= startVlan)
				{
					throw new SystemException("结束vlan号必须大于起始vlan号");
				}
				else
				{
					VlanUtil.batchAdd(startVlan, endVlan, bridge,
							(params.containsKey("vlan.desc") && !"".equals(params.get("vlan.desc"))) ? (String) params
									.get("vlan.desc") : "");
					SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id") + "-" + params.get("vlan.endid"),
							params.get("vlan.id") + "-" + params.get("vlan.endid"), params.get("handlers_ip"),
							"添加VLAN", "实际参数：" + params.toString(), "0", "", "");
				}
			}
			else
			{
				// 单个vlan
				String name = (String) params.get("vlan.id");
				// For example, bridge "br-vm" and vlan.id "100" give the id "br-vm_100" and the
				// name "100".
				String id = bridge + "_" + (String) params.get("vlan.id");
				// 校验VLAN号
				ResParamUtil.checkIntegerParam("VLAN号", params.get("vlan.id"), 1, 4094);
				// 校验VLAN编号
				ResParamUtil.checkNameLimitParam("VLAN编号", id, "vlan", true);
				// 校验VLAN描述
				ResParamUtil.checkLenthParam("VLAN描述", params.get("vlan.desc"));

				// checkVlanList holds the composite ids read from the bridge, so the comparison
				// uses the bridge-prefixed id and not the bare number.
				if (checkVlanList.contains(id))
				{
					throw new SystemException("vlan号:'" + params.get("vlan.id") + "已被网桥" + bridge + "使用");
				}

				// A new VLAN always starts with vlan.isused set to "false", and its bridge is
				// recorded as an attribute.
				grid.addRes(id, name, "vlan", (String) params.get("vlan.desc"));
				// 添加VLAN属性
				grid.setAttribute(id, "vlan.isused", "String", "false");
				// VLAN所属物理链路编号
				grid.setAttribute(id, "vlan.bridge", "String", bridge);

				SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id"), params.get("vlan.id"),
						params.get("handlers_ip"), "添加VLAN", "实际参数：" + params.toString(), "0", "", "");
			}
			trans.commit();
			return null;
		}
		catch (Exception e)
		{
			trans.rollback();
			logger.error("添加VLAN业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id"), params.get("vlan.id"),
					params.get("handlers_ip"), "添加VLAN", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

	}

	/**
	 * Only vlan.desc can be changed. If that key is absent, the method just validates the id and
	 * logs success. resName is declared outside the try so the failure log can use it; it stays ""
	 * if checkResId throws.
	 */
	@Override
	public Map<String, String> modifyVlan(Map params)
	{
		String resName = "";
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try
		{
			trans.start();
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			resName = ResParamUtil.checkResId("VLAN编号", params.get("vlan.id"));
			String id = (String) params.get("vlan.id");
			if (params.containsKey("vlan.desc"))
			{
				// 校验描述
				ResParamUtil.checkLenthParam("VLAN描述", params.get("vlan.desc"));
				// 修改VLAN属性
				grid.setAttribute(id, "vlan.desc", "String", params.get("vlan.desc").toString());
			}
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id"), resName, params.get("handlers_ip"),
					"修改VLAN信息", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
			return null;
		}
		catch (Exception e)
		{
			trans.rollback();
			logger.error("修改VLAN信息业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id"), resName, params.get("handlers_ip"),
					"修改VLAN信息", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

	}

	@Override
	public Map<String, String> deleteVlan(Map params)
	{
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		// Declared outside the try so the failure log can report vlan.name when the lookup
		// succeeded, and "" otherwise.
		Map resInfo = null;
		try
		{
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			ResParamUtil.checkResId("VLAN编号", params.get("vlan.id"));
			// 获取vlan信息
			resInfo = grid.getResInfo((String) params.get("vlan.id"));
			Map<String, String> searchParams = new HashMap<String, String>();
			// A portgroup is matched on the VLAN's stored bridge plus its name, which is the bare
			// VLAN number.
			searchParams.put("portgroup.bridgeid", (String) resInfo.get("vlan.bridge"));
			searchParams.put("portgroup.vlanid", (String) resInfo.get("vlan.name"));
			List portgroups = grid.searchResByType(searchParams, "portgroup");
			if (portgroups != null && portgroups.size() > 0)
			{
				throw new SystemException("该VLAN已被子网使用，禁止删除！");
			}
			// The lookup and the portgroup check above run before the transaction starts; only the
			// delete and the audit entry run inside it.
			trans.start();

			grid.deleteResInfo(params.get("vlan.id").toString());

			SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id"), resInfo.get("vlan.name"),
					params.get("handlers_ip"), "删除VLAN", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
			return null;
		}
		catch (Exception e)
		{
			trans.rollback();
			logger.error("删除VLAN业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vlan.id"), resInfo != null ? resInfo
					.get("vlan.name") : "", params.get("handlers_ip"), "删除VLAN", "实际参数：" + params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Has three modes. With idList, the ids go to VlanUtil.batchDelete. With vlan.startid or
	 * vlan.endid, a range or a single VLAN on the given bridge is deleted. With neither, the
	 * method returns null and does nothing, not even logging. Only the single-VLAN path opens a
	 * transaction here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> batchDeleteVlan(Map params)
	{
		try
		{
			String brId = "";
			if (params.containsKey("idList"))
			{
				List<String> ids = (List<String>) params.get("idList");
				VlanUtil.batchDelete(ids);
				SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "批量删除VLAN",
						"实际参数：" + params.toString(), "0", "", "");
			}
			else if (params.containsKey("vlan.startid") || params.containsKey("vlan.endid"))
			{
				// Start and end must lie within minVlan and maxVlan, which are 2 and 4090.
				ResParamUtil.checkIntegerParam("起始VLAN号", params.get("vlan.startid"), minVlan, maxVlan);
				String start = (String) params.get("vlan.startid");
				if (!params.containsKey("vlan.bridge") || "".equals(params.get("vlan.bridge")))
				{
					throw new SystemException("VLAN所属物理链路不能为空");
				}
				brId = String.valueOf(params.get("vlan.bridge"));
				ResParamUtil.checkResId("物理链路", brId);
				// A missing or empty end id means one VLAN is deleted, found by its composite id.
				// For example, bridge "br-vm" and start "5" give "br-vm_5".
				if (params.get("vlan.endid") == null || "".equals(params.get("vlan.endid")))
				{
					IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
					ResParamUtil.checkResId("VLAN编号", brId + "_" + start);
					// Port groups are matched on bridge plus VLAN name, as in deleteVlan.
					Map vlanInfo = grid.getResInfo(brId + "_" + start);
					Map<String, String> searchParams = new HashMap<String, String>();
					searchParams.put("portgroup.bridgeid", brId);
					searchParams.put("portgroup.vlanid", (String) vlanInfo.get("vlan.name"));
					List portgroups = grid.searchResByType(searchParams, "portgroup");
					if (portgroups != null && portgroups.size() > 0)
					{
						throw new SystemException("该VLAN已被子网使用，禁止删除！");
					}
					ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
					try
					{
						trans.start();
						grid.deleteResInfo(brId + "_" + start);

						SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "批量删除VLAN",
								"实际参数：" + params.toString(), "0", "", "");
						trans.commit();
					}
					catch (Exception e)
					{
						trans.rollback();
						// The inner failure is wrapped and rethrown, so the outer catch still logs
						// it and saves the failure entry.
						throw new SystemException(e);
					}
				}
				else
				{
					ResParamUtil.checkIntegerParam("结束VLAN号", params.get("vlan.endid"), minVlan, maxVlan);
					String end = (String) params.get("vlan.endid");
					// The comparison is numeric, not by string, so start "9" and end "10" pass.
					// Equal values are rejected.
					if (Integer.valueOf(start) >= Integer.valueOf(end))
					{
						throw new SystemException("结束VLAN号必须大于起始VLAN号");
					}
					else
					{
						VlanUtil.batchDelete(start, end, brId);
						SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "批量删除VLAN",
								"实际参数：" + params.toString(), "0", "", "");
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			logger.error("批量删除VLAN业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "批量删除VLAN",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
}

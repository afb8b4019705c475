/*
 * Handles virtual switches stored as "vswitch" resources in the grid service: searching, creating,
 * renaming or re-describing, deleting, and reading usage statistics for one. Create, modify and
 * delete run their grid writes and a success log entry inside a database transaction. They commit
 * after that log and roll back on any exception, then log the failure and throw a SystemException.
 * Search logs only failures, and the statistics path logs nothing.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVswitch;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IResStatistics;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VswitchImpl implements IVswitch {


	private static final Logger logger = LoggerFactory.getLogger(VswitchImpl.class);

	@Override
	public Map searchVswitchs(Map params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		try {
			// The unpaged like-search runs only when both page keys are absent. If either key is
			// present, the paged search gets the whole params map, audit fields included.
			if (!params.containsKey("page.startnum") && !params
					.containsKey("page.everypagenum")) {
				// The audit fields are removed from a copy of the caller's map before it goes to
				// searchResBylike.
				Map query = new HashMap(params);
				query.remove("handlers_ip");
				query.remove("handlers");

				List<Map<String, String>> list = grid.searchResBylike(query,
						"vswitch");
				resMap.put("result", list);
			} else {
				// 分页查询vswitch资源信息
				resMap = grid.searchResForPage(params, "vswitch");
			}
			return resMap;

		} catch (Exception e) {
			logger.error("查询虚拟交换机业务层异常：", e);
			// An exception with no message is reported with a fixed text, both in the log and in
			// the thrown SystemException.
			String erroInfo = e.getMessage() != null ? e.getMessage()
					: "查询虚拟交换机业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "查询虚拟交换机",
					"实际参数：" + params.toString(), "1", "", erroInfo);
			throw new SystemException(erroInfo);
		}
	}

	@Override
	public Map<String, Object> addVswitch(Map params) {

		ITransactionManager trans = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// The transaction starts before validation, so a rejected name or description also
			// ends in a rollback.
			trans.start();
			ResParamUtil.checkNameLimitParam("虚拟交换机名称",
					params.get("vswitch.name"), "vswitch");
			ResParamUtil.checkLenthParam("虚拟交换机描述",
					params.get("vswitch.desc"));

			IGridData grid = (IGridData) Activator
					.getReferenceService(IGridData.class.getName());
			// addRes returns the new resource's id, which goes into the success log and the
			// result.
			String id = grid.addRes((String) params.get("vswitch.name"),
					"vswitch", (String) params.get("vswitch.desc"));
			SystemLogUtil.saveLog(params.get("handlers"), id,
					params.get("vswitch.name"), params.get("handlers_ip"),
					"创建虚拟交换机", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();

			Map<String, Object> resultMap = new HashMap<String, Object>();
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("vswitch.id", id);
			resultMap.put("result", dataMap);
			// The result has the shape {"result": {"vswitch.id": <new id>}}.
			return resultMap;
		} catch (Exception e) {
			trans.rollback();
			logger.error("创建虚拟交换机业务层异常:", e);
			String erroInfo = e.getMessage() != null ? e.getMessage()
					: "创建虚拟交换机业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), "",
					params.get("vswitch.name"), params.get("handlers_ip"),
					"创建虚拟交换机", "实际参数：" + params.toString(), "1", "", erroInfo);
			throw new SystemException(erroInfo);
		}

	}

	@Override
	public Map<String, String> modifyVswitch(Map params) {

		String resName = "";
		ITransactionManager trans = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			IGridData grid = (IGridData) Activator
					.getReferenceService(IGridData.class.getName());
			// The value checkResId returns is compared with the requested name below and is used
			// as the name in both logs.
			resName = ResParamUtil.checkResId("虚拟交换机编号",
					params.get("vswitch.id"));
			String id = (String) params.get("vswitch.id");
			// Name validation and the write are skipped when the requested name equals that value.
			// For example, resubmitting it unchanged never reaches checkNameLimitParam.
			if (params.containsKey("vswitch.name")
					&& !resName.equals(params.get("vswitch.name"))) {
				ResParamUtil.checkNameLimitParam("虚拟交换机名称",
						params.get("vswitch.name"), "vswitch");
				grid.setAttribute(id, "vswitch.name", "String", params.get(
						"vswitch.name").toString());
			}

			// The description is validated and written whenever its key is present, even if the
			// text is unchanged.
			if (params.containsKey("vswitch.desc")) {
				ResParamUtil.checkLenthParam("虚拟交换机描述",
						params.get("vswitch.desc"));
				grid.setAttribute(id, "vswitch.desc", "String", params.get(
						"vswitch.desc").toString());
			}

			SystemLogUtil.saveLog(params.get("handlers"),
					params.get("vswitch.id"), resName,
					params.get("handlers_ip"), "修改虚拟交换机信息",
					"实际参数：" + params.toString(), "0", "", "");
			trans.commit();
			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改虚拟交换机信息业务层异常:", e);
			String erroInfo = e.getMessage() != null ? e.getMessage()
					: "修改虚拟交换机信息业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"),
					params.get("vswitch.id"), resName,
					params.get("handlers_ip"), "修改虚拟交换机信息",
					"实际参数：" + params.toString(), "1", "", erroInfo);
			throw new SystemException(erroInfo);
		}

	}

	@Override
	public Map<String, String> deleteVswitch(Map params) {

		ITransactionManager trans = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		// This is kept outside the try so the failure log can use the stored name when the lookup
		// succeeded, and fall back to "" otherwise.
		Map resInfo = null;
		try {
			IGridData grid = (IGridData) Activator
					.getReferenceService(IGridData.class.getName());
			ResParamUtil.checkResId("虚拟交换机编号", params.get("vswitch.id"));

			resInfo = grid.getResInfo((String) params.get("vswitch.id"));
			// Any portgroup whose portgroup.vswitchid names this switch blocks deletion. This
			// check runs before the default-switch check, so a default switch that has subnets
			// reports the subnet error.
			List portgroups = grid.searchAttribute("portgroup.vswitchid",
					params.get("vswitch.id").toString());
			if (portgroups != null && portgroups.size() > 0) {
				throw new SystemException("该虚拟交换机已存在子网，必须先删除本虚拟交换机的下的子网");
			}
			if("default_vswitch".equals((String)params.get("vswitch.id"))){
				throw new SystemException("不允许删除默认交换机");
			}
			// The transaction starts only once every check has passed, so only deleteResInfo and
			// the success log run inside it.
			trans.start();
			grid.deleteResInfo(params.get("vswitch.id").toString());
			// The success log and the failure log both use the stored name.
			SystemLogUtil.saveLog(params.get("handlers"), params.get(
					"vswitch.id"), resInfo.get("vswitch.name"),
					params.get("handlers_ip"),
					"删除虚拟交换机", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();

			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除虚拟交换机业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get(
					"vswitch.id"),
					resInfo != null ? resInfo.get("vswitch.name") : "",
					params.get("handlers_ip"), "删除虚拟交换机", "实际参数："
							+ params.toString(), "1", "", errorInfo);
			// The log here falls back to the stack trace, but the thrown exception carries
			// getMessage() as it is.
			throw new SystemException(e.getMessage());
		}
	}

	@Override
	public Map statisticsRes(String vswitchId) {
		// Nothing here is wrapped in a try, so an invalid id raises from checkResId with no system
		// log entry.
		IResStatistics statistcs = (IResStatistics) Activator.getReferenceService(IResStatistics.class.getName());
		ResParamUtil.checkResId("虚拟交换机编号", vswitchId);
		Map statisticsMap = statistcs.statisticsVSwitchRes(vswitchId);
		// The id is added only to a non-null statistics map; a null map is still returned under
		// "result".
		if(statisticsMap!=null) {
			statisticsMap.put("vswitch.id", vswitchId);
		}
		Map resMap = new HashMap();
		resMap.put("result", statisticsMap);
		return resMap;
	}

}

/*
 * Manages installer package resources of type "svcinstaller" in the grid data service. Search
 * hands off to a paged or a like search and then adds names to the result list. Add checks the
 * fields, creates the resource and sets its attributes inside one transaction, which it commits
 * after writing the success log. Delete writes its log entry first and passes any later failure,
 * with that log id, to DataUtil.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IInstaller;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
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

public class InstallerImpl implements IInstaller{
	private static final Logger logger = LoggerFactory.getLogger(InstallerImpl.class);
	@Override
	public Map<String, Object> searchInstaller(Map<String, String> params) {
		// These two values are read up front because the non-paged branch removes them from
		// params, and the error log still needs them.
		String handlers_ip = params.get("handlers_ip");
		String handlers = params.get("handlers");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class
				.getName());
		Map<String,Object> resMap = new HashMap<String,Object>();
		try {
			// Either page key selects the paged search, and its whole result map is returned. Only
			// the like search has the handler keys stripped, so they never reach it as filters.
			// Its list is wrapped under "result".
			if (params.containsKey("page.startnum")
					|| params.containsKey("page.everypagenum")) {
				resMap = grid.searchResForPage(params, "svcinstaller");
			} else {
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>> list = grid.searchResBylike(params,
						"svcinstaller");
				resMap.put("result", list);
			}
			// Both branches leave the list under "result", and DataUtil.addNametoResInfo's output
			// then replaces it.
			List<Map<String,String>> resList = (List<Map<String, String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		} catch (Exception e) {
			logger.error("查询安装包业务层异常：",e);
			// The log falls back to the stack trace when there is no message, but the thrown
			// SystemException carries the raw message.
			String errorInfo = e.getMessage() != null ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "查询安装包", "实际参数："
					+ params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	@Override
	public Map<String, Object> addInstaller(Map<String, Object> params) {
		// The transaction starts before validation, so a failed check also goes through rollback
		// and the failure log.
		ITransactionManager trans = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			ResParamUtil.checkLenthParam("安装包名称",
					params.get("svcinstaller.name"));
			ResParamUtil.checkLenthParam("安装包描述",
					params.get("svcinstaller.desc"));
			ResParamUtil.checkDate("安装包创建时间",
					params.get("svcinstaller.createtime"));
			
			ResParamUtil.checkNotNullParam("安装包版本号",
					params.get("svcinstaller.version"));
			ResParamUtil.checkResId("安装包存储编号",
					params.get("svcinstaller.storageid"));
			ResParamUtil.checkNotNullParam("安装包存储目录",
					params.get("svcinstaller.storagedir"));

			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class
					.getName());
			// addRes returns the new resource id, which keys every setAttribute below. The
			// description is passed to addRes and not set as an attribute.
			String id = grid.addRes((String) params.get("svcinstaller.name"),
					"svcinstaller",
					(String) params.get("svcinstaller.desc"));
			// A null value in any of these fields throws NullPointerException on toString, which
			// the catch turns into a rollback and a failure log.
			grid.setAttribute(id, "svcinstaller.name", "String",
					params.get("svcinstaller.name").toString());
			grid.setAttribute(id, "svcinstaller.createtime", "Date",
					params.get("svcinstaller.createtime").toString());
			grid.setAttribute(id, "svcinstaller.version", "String",
					params.get("svcinstaller.version").toString());
			grid.setAttribute(id, "svcinstaller.storageid", "String",
					params.get("svcinstaller.storageid").toString());
			grid.setAttribute(id, "svcinstaller.storagedir", "String",
					params.get("svcinstaller.storagedir").toString());

			// The success log is written before commit, so it falls inside the transaction.
			SystemLogUtil.saveLog(params.get("handlers"), id,
					params.get("svcinstaller.name"), params.get("handlers_ip"),
					"添加安装包", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
			Map<String, Object> resultMap = new HashMap<String, Object>();
			Map<String, Object> dataMap = new HashMap<String, Object>();
			// The same new id is returned under two keys.
			dataMap.put("svcinstaller.id", id);
			dataMap.put("heterogeneousvm.id", id);
			resultMap.put("result", dataMap);
			return resultMap;
		} catch (Exception e) {
			trans.rollback();
			logger.error("添加安装包业务层异常:",e);
			String erroInfo = e.getMessage()!=null?e.getMessage():"添加安装包业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), "",
					params.get("svcinstaller.name"), params.get("handlers_ip"),
					"添加安装包", "实际参数：" + params.toString(), "1", "",
					erroInfo);
			throw new SystemException(erroInfo);
		}
	}

	@Override
	public Map<String, String> deleteInstaller(Map<String, Object> params) {
		// A missing id becomes "" so the log entry can still be written. That entry is saved with
		// status "0" before the id is checked.
		String id = (String) (params.get("svcinstaller.id") == null ? "" : params.get("svcinstaller.id"));
		String logId = SystemLogUtil.saveLog(params.get("handlers"), id, id,
				params.get("handlers_ip"), "删除安装包", "实际参数：" + params.toString(),
				"0", "", "");
		try {
			ResParamUtil.checkResId("安装包编号", params.get("svcinstaller.id"));
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class
					.getName());
			grid.deleteResInfo(id);
		} catch (Exception e) {
			logger.error("删除安装包业务层异常：" + e.getMessage(), e);
			// Validation and delete errors are not rethrown here. DataUtil handles them together
			// with the log id saved above.
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// Returns null when no exception escapes.
		return null;
	}
}

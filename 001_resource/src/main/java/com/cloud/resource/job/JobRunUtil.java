/*
 * Runs a named job synchronously through DefaultRunJob and turns its result code into a system log
 * update and, on failure, a SystemException. The caller must put a "startid" string in params; it
 * tags the first run step, the log update and the returned map.
 */
package com.cloud.resource.job;

import com.cloud.jython.server.service.IMessageNotify;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.grid.gridinfo.IJobRunStep;
import com.job.global.JobErrorCode;
import com.job.server.services.impl.DefaultRunJob;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.Map;

public class JobRunUtil {

	/**
	 * 执行job作业（最长等待1分钟，如果1分钟后job未执行完成也判为执行失败）
	 * 
	 * @param functionId 功能ID
	 * @param params 作业执行参数
	 * @throws SystemException
	 */
	public static Map<String, Object> executeJob(String functionId, Map<String, Object> params) {
		// The timeout is in milliseconds, so 60000 gives the one-minute wait.
		return executeJob(functionId, params, 60000);
	}

	/**
	 * 执行job作业
	 * 
	 * @param functionId 功能ID
	 * @param params 作业执行参数
	 * @param timeout 作业执行超时时间
	 * @throws SystemException
	 */
	public static Map<String, Object> executeJob(String functionId, Map<String, Object> params, long timeout) {
		if (params == null) {
			throw new SystemException("job参数不能为空");
		}

		// While a host upgrade is in progress, only FUNC_PHYSICAL_UPGRADE may run.
		if (DataUtil.isHostGugrading() && !functionId.equals(JobDefine.FUNC_PHYSICAL_UPGRADE)) {
			throw new SystemException("系统正在升级禁止任务操作");
		}

		String startid = (String) params.get("startid");
		if (startid == null) {
			throw new SystemException("同步调用job时,job参数中必须指定'startid'");
		}

		IJobRunStep jobrunStep = (IJobRunStep) Activator.getReferenceService(IJobRunStep.class.getName());
		jobrunStep.addJobRunStep(startid, "元数据生成", "0", null, null);

		IMessageNotify notify = new DefaultRunJob();
		notify.setTimeout(timeout);
		Map<String, Object> retMap = notify.runjob(functionId, params);
		if (retMap == null) {
			// No result map is handled like a missing result and goes to the general failure branch.
			retMap = new HashMap<String, Object>();
		}
		// String.valueOf turns a missing key into "null", so an absent result counts as a failure
		// and reaches the general branch.
		String result = String.valueOf(retMap.get("result"));
		// 错误信息描述，没有就不返回
		Object resultinfoValue = retMap.get("resultinfo");
		String resultinfo = resultinfoValue == null ? null : String.valueOf(resultinfoValue);

		if (!"0".equals(result)) {
			Map logparams = new HashMap();
			logparams.put("JOBSTARTID", startid);

			// Result "3" logs OPERATE_RESULT 5 and "2" logs 7. Any other non-zero code logs 1,
			// with a cause taken from JobErrorCode.CODEMAP, else from resultinfo, else a generic
			// message. For example, result "2" logs 7 and throws "任务被取消".
			if ("3".equals(result)) {
				logparams.put("OPERATE_RESULT", "5");
				logparams.put("FAILURE_CAUSE", "任务运行超时");
			} else if ("2".equals(result)) {
				logparams.put("OPERATE_RESULT", "7");
				logparams.put("FAILURE_CAUSE", "任务被取消");
			} else {
				logparams.put("OPERATE_RESULT", "1");
				if (JobErrorCode.CODEMAP.containsKey(result)) {
					logparams.put("FAILURE_CAUSE", JobErrorCode.CODEMAP.get(result));
				} else if (resultinfo != null) {
					logparams.put("FAILURE_CAUSE", resultinfo);
				} else {
					logparams.put("FAILURE_CAUSE", "任务运行错误,详情见任务运行过程日志");
				}
			}
			// The log is updated before the throw, so the failure is recorded even though the
			// caller only sees the exception.
			SystemLogUtil.updateLog(logparams);
			throw new SystemException((String) logparams.get("FAILURE_CAUSE"));
		} else {
			Map logparams = new HashMap();
			logparams.put("JOBSTARTID", startid);
			logparams.put("OPERATE_RESULT", "0");
			SystemLogUtil.updateLog(logparams);
		}

		retMap.put("startid", startid);
		return retMap;
	}
}

/*
 * Records a job error against the main job's system log entry. It takes the failure text from
 * errorInfo or the error-code table, chooses a result value from the error kind and replies with a
 * success result once the log update is done.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.JobIdUtil;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.job.global.JobErrorCode;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JOB错误事件监听器
 */
public class JobErrorListener implements BaseEventListener {
	public static final Logger log = LoggerFactory
			.getLogger(JobErrorListener.class);
	/**
	 * Returns null when startid is missing or any step throws; otherwise it returns a result with
	 * code 0.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		try {
			Map<String, Object> content = event.getContext();
			String startid = (String) content.get("startid");
			String errorcode = (String) content.get("errorcode");
			// 如果存有errorInfo 则优先输出
			Object errorInfo = content.get("errorInfo");
			String errorStr = "";
			//无效节点不做错误处理
			if (startid == null || "".equals(startid)) {
				// Without a startid there is no log entry to update, so the event is dropped.
				log.error("Job错误事件内容参数：startid不能为空");
				return null;
			}
			// Free text in errorInfo takes priority; blank or whitespace-only text falls back to
			// the code lookup.
			if (errorInfo != null && !"".equals(errorInfo.toString().trim())) {
				errorStr = errorInfo.toString();
			} else {
				// An error code missing from CODEMAP leaves errorStr null, and that null is
				// written as the cause.
				errorStr = JobErrorCode.CODEMAP.get(errorcode);
			}
			// Sub-job ids are mapped to the main job's start id, so every error lands on the main
			// log record.
			String mainJogStartId = JobIdUtil.getMainJobStartId(startid);
			IGridData referenceService = (IGridData) Activator
					.getReferenceService(IGridData.class
							.getName());
			Map params = new HashMap();
			params.put("JOBSTARTID", mainJogStartId);
			// 如果是超时
			if ("jobtimeout".equals(errorcode)) {
				// The timeout code is checked first, so a timeout gets result 5 even if errorInfo
				// holds the cancel text.
				params.put("OPERATE_RESULT", "5");
				params.put("FAILURE_CAUSE", "任务运行超时");
			} else if("job被取消".equals(errorStr)){
				// The cancel case is matched on the resolved text, which can come from either
				// errorInfo or the code table.
				params.put("OPERATE_RESULT", "7");
				params.put("FAILURE_CAUSE", errorStr);
			}else {
				params.put("OPERATE_RESULT", "1");
				params.put("FAILURE_CAUSE", errorStr);
			}
			SystemLogUtil.updateLog(params);


			BaseEventUtil util = (BaseEventUtil) Activator
					.getReferenceService(BaseEventUtil.class.getName());
			// This reply is only reached after updateLog returns without throwing.
			return util.getResult("0", "错误消息已收到");
		} catch (Exception ex) {
			log.error("JOB错误监听处理异常!", ex);
			return null;
		}
	}
}

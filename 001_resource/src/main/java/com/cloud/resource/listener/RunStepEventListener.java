/*
 * Stores one job run step reported by a compute node under its main job id and replies with a
 * result map. The reply echoes the context on success or holds an error text on failure.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.JobIdUtil;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.grid.gridinfo.IJobRunStep;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明  job运行步骤事件监听器  
 * </pre>
 */
public class RunStepEventListener implements BaseEventListener {
	private static final Logger logger = LoggerFactory
			.getLogger(RunStepEventListener.class);

	/**
	 * 运行步骤逻辑操作对象
	 */
	IJobRunStep jobrunStep = null;

	/**
	 * The result map is built before the work, so a failure only needs to overwrite its two
	 * entries.
	 */
	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		Map<String, Object> contextMap = event.getContext();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			// Result 0 with the original context is what the sender gets when the step is saved.
			resultMap.put("result", 0);
			resultMap.put("resultinfo", contextMap);
			// 获得从哪个计算节点接收到的消息
			String hostname = event.getSourceID();
			// 获得消息内容
			Map conMap = event.getContext();
			// Concatenating with "" turns a missing key into the text "null" instead of a null
			// value.
			String stepname = conMap.get("stepname") + "";
			String startid = conMap.get("startid") + "";
			String runstate = conMap.get("runstate") + "";
			String errorinfo = conMap.get("errorinfo") + "";
			// Steps of sub-jobs are filed under the main job's start id.
			String mainJogStartId = JobIdUtil.getMainJobStartId(startid);
			if (jobrunStep == null) {
				jobrunStep = (IJobRunStep) Activator
						.getReferenceService(IJobRunStep.class.getName());
			}
			jobrunStep.addJobRunStep(mainJogStartId, stepname, runstate,
					errorinfo, hostname);
		} catch (Exception ex) {
			// Any failure, including a failed service lookup, overwrites both entries with 1 and a
			// fixed message.
			resultMap.put("result", 1);
			resultMap.put("resultinfo", "job运行步骤监听处理异常");
			logger.error("job运行步骤监听处理异常:", ex);
		}
		return resultMap;
	}

}

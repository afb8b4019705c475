/*
 * Serves system-log searches and job control. searchSyslog turns the request's filters into LIKE
 * patterns and timestamps, then runs a paged query. searchJobRunStep wraps a job's run steps in a
 * result map. cancelJobInstance looks up a job's log entry and cancels it according to its
 * recorded state. Services are fetched through Activator.getReferenceService on each call, and a
 * cancellation updates the job's log row and saves an audit entry, "0" on success or "1" on
 * failure before rethrowing.
 */
package com.cloud.resource.impl;

import com.cloud.resource.ISyslog;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.ResParamUtil;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IJobRunStep;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogImpl implements ISyslog{
	private static final Logger logger = LoggerFactory.getLogger(SyslogImpl.class);

	/**
	 * Used only on the OBJ_IDS path, where OBJ_ID holds the OBJ_IDS text set just before the
	 * query.
	 */
	private static final String search = "select * from CLOUD_SYSTEM_LOG where 1=1 and ID=:ID and OBJ_ID=:OBJ_ID ORDER BY RECORD_TIME DESC";
	/**
	 * Changes params in place. page.startnum must be an integer from 1 to 1000000000, while
	 * page.everypagenum is parsed directly later, so a missing value raises NullPointerException
	 * and a non-numeric one raises NumberFormatException.
	 */
	@Override
	public Map searchSyslog(Map params){
		ResParamUtil.checkIntegerParam("分页起始位置", params.get("page.startnum"), 1, 1000000000);
		for (Object key : params.keySet()) {
			// 对可模糊查询的字段做SQL参数校验
			if("HANDLERS".equals(key)||"OBJ_NAME".equals(key)||"HANDLERS_IP".equals(key)
					||"OPERATE_TYPE".equals(key)||"LOG_CONTENT".equals(key)
					||"OPERATE_RESULT".equals(key)||"OBJ_ID".equals(key)){
				// Values are cast to String, so these keys must hold strings; this runs before the
				// % wrapping below, so the added wildcards do not pass through the check.
				params.put(key, SystemUtil.checkSqlParam((String)params.get(key)));
			}
		}
		if(params.containsKey("HANDLERS")){
			// Wrapping turns admin into %admin% for a contains-match; HANDLERS_IP and
			// OPERATE_RESULT are checked but not wrapped.
			params.put("HANDLERS", "%"+params.get("HANDLERS")+"%");
		}
		if(params.containsKey("OBJ_ID")){
			params.put("OBJ_ID", "%"+params.get("OBJ_ID")+"%");
		}
		if(params.containsKey("OBJ_NAME")){
			params.put("OBJ_NAME", "%"+params.get("OBJ_NAME")+"%");
		}
		if(params.containsKey("OBJ_IDS")){
			// This comes after the OBJ_ID wrapping, so OBJ_IDS overwrites the pattern with its
			// plain toString text for the direct SQL path.
			params.put("OBJ_ID",params.get("OBJ_IDS").toString());
		}
		if(params.containsKey("OPERATE_TYPE")){
			params.put("OPERATE_TYPE", "%"+params.get("OPERATE_TYPE")+"%");
		}
		if(params.containsKey("LOG_CONTENT")){
			params.put("LOG_CONTENT", "%"+params.get("LOG_CONTENT")+"%");
		}
		if(params.containsKey("STARTTIME")){
			Date startTime = ResParamUtil.checkDate("开始时间", params.get("STARTTIME"));
			// Dates are converted to java.sql.Timestamp before the query uses them.
			params.put("STARTTIME", new Timestamp(startTime.getTime()));
		}
		if(params.containsKey("ENDTIME")){
			Date endTime = ResParamUtil.checkDate("结束时间", params.get("ENDTIME"));
			params.put("ENDTIME", new Timestamp(endTime.getTime()));
		}
		Map resMap = null;
		//如果OBJ_IDS有值，直接按SQL分页查询
		if (params.containsKey("OBJ_IDS")){
			//查日志表
			DBAccessOperate db = null;
			// The last argument is startnum plus everypagenum, so start 1 with 10 per page passes
			// 1 and 11, whereas pageSearch below gets the page size itself. The connection is
			// closed in finally even when the query throws.
			try {
				//初始化DBAccess对象
				db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
				//调用带参数查询
				resMap = db.executePageQuery(search, params, Integer.parseInt(params.get("page.startnum").toString()), Integer.parseInt(params.get("page.startnum").toString())+Integer.parseInt(params.get("page.everypagenum").toString()));
			} finally {
				if (db != null) {
					//关闭数据库连接
					db.close();
				}
			}
		} else {
			resMap = SystemLogUtil.pageSearch(params, Integer.parseInt(params.get("page.startnum").toString()), Integer.parseInt(params.get("page.everypagenum").toString()));
		}
		// Copies the total from count to dataCount on both paths.
		resMap.put("dataCount", resMap.get("count"));
		return resMap;
	}

	/**
	 * Passes jobstartid through unchecked and returns the step list under result.
	 */
	@Override
	public Map searchJobRunStep(String jobstartid) {
		IJobRunStep jobrunStep = (IJobRunStep) Activator
				.getReferenceService(IJobRunStep.class.getName());
		List list = jobrunStep.getJobRunStep(jobstartid);
		Map resMap = new HashMap();
		resMap.put("result", list);
		return resMap;
	}

	/**
	 * The first log entry matched by JOBSTARTID decides the path: result "2" (running) sends a
	 * JOBCANCELLEDEVENT unless the operation is one of four that cannot be interrupted; "3"
	 * removes the waiting thread and resets the VM lock and state; any other result is refused.
	 */
	@Override
	public Map cancelJobInstance(Map params) {
		String jobstartId = (String) params.get("JOBSTARTID") ;
		// Declared outside try so the failure audit can still record the operation type, which
		// stays empty if the lookup failed first.
		String operateType = "";
		try {
			ResParamUtil.checkNotNullParam("主任务ID", jobstartId);

			//查找日志
			Map searchParam = new HashMap();
			searchParam.put("JOBSTARTID",jobstartId);
			List<Map> sysLogList = SystemLogUtil.search(searchParam);
			//根据任务Id找到日志
			if(sysLogList == null || sysLogList.size() == 0 ){
				throw new SystemException("主任务ID不存在");
			}
			Map sysLog = sysLogList.get(0);
			operateType = (String) sysLog.get("OPERATE_TYPE");
			//查询到日志没有结束,开始取消任务
			String operateResult = (String) sysLog.get("OPERATE_RESULT");
			String objId = (String) sysLog.get("OBJ_ID");
			//任务正在执行
			if("2".equals(operateResult)){
				//恢复虚拟机备份
				//恢复虚拟机快照
				//删除虚拟机快照
				//跨存储迁移
				//不能强制中断
				if(operateType.equals("恢复虚拟机备份")
						|| operateType.equals("恢复虚拟机快照")
						|| operateType.equals("删除虚拟机快照")
						|| operateType.equals("跨存储迁移")){
					throw new SystemException("正在运行中的"+operateType+"任务不允许取消");
				}  else {
					//发送作业取消事件
					Map<String, Object> eventContent = new HashMap<String, Object>();
					eventContent.put("startid", jobstartId);
					BaseEventObject eventObject = new BaseEventObject("JOBCANCELLEDEVENT",
							eventContent);
					BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator
						.getReferenceService(BaseEventUtil.class.getName());
					Map<String, Object> resultMap = eventUtilInstance.sendEvent(eventObject);
					// A null reply counts as success; only a non-null map whose result is not "0"
					// fails, with resultinfo as the message.
					if(resultMap != null && !"0".equals(resultMap.get("result"))){
						String errorInfo = (String) resultMap.get("resultinfo");
						throw new SystemException(errorInfo);
					}
				}
			} else if("3".equals(operateResult)){
				//单线程运行删除队列中等待的任务
				JobThreadUtil.removeThread(jobstartId);
				//置对象状态方法
				IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
				Map<String,String> objInfo = grid.getResInfo(objId);
				// Only objects with a vm.id are reset; vm.state is set to -2 only when it is 4 or
				// 3.
				if(objInfo != null && objInfo.get("vm.id") != null ){
					//防止编辑和删除互相锁死，将vm对象锁置为0
					grid.setAttribute(objId, "vm.optlock", "Long", "0");
					String vmState = objInfo.get("vm.state");
					//只有虚拟机状态在编辑、删除的时候才复原
					if("4".equals(vmState) || "3".equals(vmState)){
						//置-2
						grid.setAttribute(objId, "vm.state", "Long", "-2");
					}
				}
			} else {
				throw new SystemException("任务不是'运行'或'排队等待'状态");
			}
			Map<String ,Object>logparams = new HashMap<String ,Object>();
			logparams.put("JOBSTARTID", jobstartId);
			// After either cancel path succeeds, the job's log row gets OPERATE_RESULT 7 and a
			// cause naming the handler, and then a separate audit entry is saved.
			logparams.put("OPERATE_RESULT", "7");
			logparams.put("FAILURE_CAUSE", "被用户'"+params.get("handlers")+"'人工取消");
			//任务取消成功，修改日志表
			SystemLogUtil.updateLog(logparams);
			//保存日志
			SystemLogUtil.saveLog(params.get("handlers"),
					jobstartId, operateType, params.get("handlers_ip"),
					"取消任务", "实际参数：" + params.toString(),
					"0", "", "");
			return null;
		} catch (Exception e) {
			logger.error("取消一个正在执行中的任务实例业务层异常:",e);
			// Falls back to the stack trace when there is no message, so the audit entry always
			// carries error text.
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			//保存日志
			SystemLogUtil.saveLog(params.get("handlers"),
					jobstartId, operateType, params.get("handlers_ip"),
					"取消任务", "实际参数：" + params.toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
}

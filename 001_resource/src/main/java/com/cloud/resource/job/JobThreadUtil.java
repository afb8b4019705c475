/*
 * Runs jobs asynchronously on one static thread pool and records their progress in the system
 * operation log. The constructor waits for a database connection, reads the core thread count from
 * a global parameter and builds the pool. addJob creates a start id, records the metadata step,
 * links the start id to the log entry and queues a RunJobThread. Each task marks its entry as
 * running, runs the job, maps the result code to a log status and then does post-processing. The
 * static helpers use the pool that the constructor assigns, so an instance must be created first.
 */
package com.cloud.resource.job;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IJobRunStep;
import com.grid.gridinfo.ISysCode;
import com.job.global.JobErrorCode;
import com.job.server.services.impl.DefaultRunJob;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.util.SystemUtil;
import com.system.IGlobalParameter;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *<p>Title:JobThreadUtil</p>
 *<p>Description:异步线程池</p>
 */
public class JobThreadUtil
{
	/**
	 * Static, so every instance overwrites the shared values and the pool that the static helpers
	 * use.
	 */
	static IGlobalParameter globalParam = null;
	static ISysCode sysCode = null;
	
	public JobThreadUtil(IGlobalParameter par,ISysCode sysc)
	{
		globalParam = par;
		sysCode = sysc;
		int coreThreadNum = getCoreThreadNum();//获取job并发数全局参数
		//创建并发线程池
		jobThreadPool = new ThreadPoolExecutor(coreThreadNum, 500, 5, TimeUnit.MINUTES, 
				new ArrayBlockingQueue<Runnable>(100), new ThreadPoolExecutor.AbortPolicy());
	}
	
	private int getCoreThreadNum()
	{
		//获取job异步线程池核心线程数
		int threadCoreNum = 0;
		DBAccessOperate db = null;
		try
		{
			db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);//查看数据库连接是否可用
			// The loop polls once a second with no limit, so construction blocks until the
			// database answers.
			while(db == null )//当数据库不可用时不断循环判断
			{
				Thread.sleep(1000);
				db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
			}
			
			String jobPoolCoreNum = sysCode.getGlobalParamValue("jobpool_corenum");
			threadCoreNum = Integer.parseInt(jobPoolCoreNum);
		}
		catch(InterruptedException e)
		{
			// If interrupted, the method returns 0, so the pool starts with no core threads.
			logger.error("job池初始取数据库连接,取job并发数全局参数异常:",e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
		
		return threadCoreNum;
	}
	
	/**
	 * 异步线程池
	 */
	private static ThreadPoolExecutor jobThreadPool = null;
	/**
	 * <p>Description: 设置线程池核心数 </p> 
	 * @param coreThreadNum
	 * @param oldCoreNum
	 */
	public static void setCoreThreadNum(int coreThreadNum, int oldCoreNum) 
	{
		// Example: going from 8 to 4 builds a new pool, while going from 4 to 8 changes the live
		// pool in place.
		if(coreThreadNum < oldCoreNum)
		{
			//缓存大小固定为1000
			//如果说还有异步任务没有完成，则不能改小并发数
			if (jobThreadPool.getQueue().size() > 0)
				throw new SystemException("还有未完成的异步任务,不能改小异步任务并发数");
			
			ThreadPoolExecutor oldPool = jobThreadPool;
			// The replacement pool allows 1000 threads and a queue of 1000, and with
			// CallerRunsPolicy it runs overflow tasks on the submitting thread instead of
			// rejecting them.
			jobThreadPool = new ThreadPoolExecutor(coreThreadNum, 1000, 5, TimeUnit.MINUTES, 
					new ArrayBlockingQueue<Runnable>(1000), new ThreadPoolExecutor.CallerRunsPolicy());
			// shutdown lets tasks that are already running on the old pool finish; new tasks go
			// only to the new pool.
			oldPool.shutdown();
		}
		else
		{
			jobThreadPool.setCorePoolSize(coreThreadNum);
		}
		
		logger.error("异步线程池核心线程数更改为:"+coreThreadNum);
	}
	
	/**
	 * 
	 * @Description: 获取异步线程池job列表信息
	 * @return
	 */
	public static Map<String, Object> getThreadPoolInfo()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// ActiveCount counts tasks that are running, while jobList lists only tasks still waiting
		// in the queue.
		data.put("ActiveCount", jobThreadPool.getActiveCount());//获取活动的job线程数
		data.put("jobList", getThreadInfoList(jobThreadPool));//工作线程
		return data;
	}
	
	/**
	 * 
	 * @Description: 获取异步线程池job工作列表信息
	 * @return
	 */
	private static List<Map<String, Object>> getThreadInfoList(ThreadPoolExecutor pool)
	{
		if (pool == null)
			return null;
		BlockingQueue<Runnable> queue = pool.getQueue();
		Iterator<Runnable> iterator = queue.iterator();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while (iterator.hasNext()) {
			// Queued entries are the RunJobThread objects that addJob passed to execute, so their
			// fields can be read directly.
			RunJobThread thread = (RunJobThread) iterator.next();
			if(thread == null)
				continue;
			Map<String, Object> threadInfo = new HashMap<String, Object>();
			threadInfo.put("systemLogId", thread.systemLogId);
			threadInfo.put("optName", thread.optName);
			threadInfo.put("startid", thread.startid);
			threadInfo.put("threadJobId", thread.threadJobId);
			threadInfo.put("threadParams", thread.threadParams);
			list.add(threadInfo);
		}
		return list;
	}
	
	/**
	 * Returns true when the pool is null or no queued task has this start id; it returns false
	 * only when a matching task could not be removed, for example because a worker took it first.
	 */
	public static boolean removeThread(String jobstartId)
	{
		boolean removed = true;
		if (jobThreadPool == null)
			return removed;
		BlockingQueue<Runnable> queue = jobThreadPool.getQueue();
		Iterator<Runnable> iterator = queue.iterator();
		while (iterator.hasNext()) {
			RunJobThread thread = (RunJobThread) iterator.next();
			if(thread != null && thread.startid.equals(jobstartId))
			{
				removed = jobThreadPool.remove(thread);
				break;
			}
		}
		return removed;
	}
	
	private static final Logger logger = LoggerFactory.getLogger(JobThreadUtil.class);
	
	public String addJob(String jobId,Map<String, Object> params, String optname, String sysLogId)
	{
		if(params == null)
			throw new SystemException("job参数不能为空");
		
		// While the host upgrade flag is set, only the phyHostUpgrade job may be submitted.
		if(DataUtil.isHostGugrading() && !jobId.equals("phyHostUpgrade"))
			throw new SystemException("系统正在升级禁止任务操作");
		
		//jobstartid
		String startid = SystemUtil.getUUID();
		// Putting the start id into params is required, because the RunJobThread constructor reads
		// it back from there.
		params.put("startid", startid);
		
		//在系统任务日志中增加一条数据(记录生成元数据环节的结果)
		IJobRunStep jobrunStep = (IJobRunStep)Activator.getReferenceService(IJobRunStep.class.getName());
		// The step record and the log link are written before the task is queued, so both exist
		// even if the pool rejects the task.
		jobrunStep.addJobRunStep(startid, "元数据生成", "0", null, null);
		
		//更新操作日志中jobstartid
		Map<String, String> logparams = new HashMap<String, String>();
		logparams.put("ID", sysLogId);
		logparams.put("NEW_JOBSTARTID", startid);
		SystemLogUtil.updateLog(logparams);
		
		jobThreadPool.execute(new RunJobThread(jobId,params,optname,sysLogId));
		
		return startid;
	}
	
	/**
	 * Extends Thread but is used only as a Runnable, so the pool's worker threads run it.
	 */
	private class RunJobThread extends Thread
	{
		/**
		 * 系统日志id
		 */
		private String systemLogId = null;
		/**
		 * 操作名称
		 */
		private String optName = null;
		/**
		 * JobId
		 */
		private String threadJobId = null;
		/**
		 * jobstartid
		 */
		private String startid = null;
		/**
		 * Job参数
		 */
		private Map<String, Object> threadParams = null;
		
		public RunJobThread(String jobId,Map<String, Object> params, String optname, String systemlogId)
		{
			this.threadJobId = jobId;
			this.threadParams = params;
			this.optName = optname;
			this.systemLogId = systemlogId;
			this.startid = params.get("startid").toString();
		}
		
		@Override
		public void run()
		{
			boolean rsFlag = false;
			Map<String, Object> retMap = null;
			try 
			{
				//修改系统日志任务状态为执行中
				Map<String, String> logparams = new HashMap<String, String>();
				logparams.put("ID", systemLogId);
				// Status 2 marks the entry as running; the failure path below passes 2 as
				// OLD_OPERATE_RESULT when it sets status 1.
				logparams.put("OPERATE_RESULT", "2");
				SystemLogUtil.updateLog(logparams);
				
				//开始执行异步任务
				DefaultRunJob runJob = new DefaultRunJob();
				runJob.setTimeout(36000000L);//设置异步任务超时时间10小时
				retMap = runJob.runjob(threadJobId,threadParams);
				
				//处理业务数据 
				rsFlag = handleJobMessage(retMap);
			}
			catch(Exception e)
			{
				logger.error("异步job执行异常:",e);
				
				//任务在执行过程中出现异常,则修改系统任务状态为失败
				Map<String, String> logparams = new HashMap<String, String>();
				logparams.put("ID", systemLogId);
				logparams.put("OPERATE_RESULT", "1");
				logparams.put("OLD_OPERATE_RESULT", "2");
				logparams.put("FAILURE_CAUSE", "异步job执行异常:"+e.getMessage());
				SystemLogUtil.updateLog(logparams);
			}
			finally
			{
				//执行异步业务后续处理
				if(!"phyHostUpgrade".equals(threadJobId))
				{
					// Runs in finally, so post-processing happens after success, a failed result
					// and an exception alike; rsFlag stays false unless handleJobMessage returned
					// true.
					AsyncBusinessUtil.handleBusiness(rsFlag,startid,threadJobId,retMap);
				}
				else
				{
					//如果失败，查找该主机，修改主机升级状态为异常
					if(!rsFlag)
					{
						IGridData gridDataAll = (IGridData) Activator.getReferenceService(IGridData.class.getName());
						Map<String,Object> searchParms=new HashMap<String,Object>();
						searchParms.put("JOBSTARTID", startid);
						// Only the first log entry that matches the start id is used, and its
						// OBJ_ID is treated as the host's resource id.
						List<Map> sysLogList=SystemLogUtil.search(searchParms);
						if(sysLogList != null && sysLogList.size() != 0)
						{
							Object obj = sysLogList.get(0).get("OBJ_ID");
							if(obj==null||"".equals(obj.toString().trim()))
							{
								logger.error("异步业务后续处理，无法找到jobstartid="+startid+"，对应的系统任务日志中的资源编号");
								SystemLogUtil.saveLog("system", "server", "server", "0.0.0.0", "异步业务后续处理", "异步业务job="+threadJobId+",jobstartid="+startid, "1", "", "异步业务后续处理，无法找到jobstartid="+startid+"，对应的系统任务日志中的资源编号");
							}
							else
							{
								// A value of -1 marks the host upgrade as failed.
								gridDataAll.setAttribute(obj.toString(), "host.upgrade.state", "-1");
							}
						}
						else
						{
							logger.error("异步业务后续处理，无法找到jobstartid="+startid+"，对应的系统任务日志");
							SystemLogUtil.saveLog("system", "server", "server", "0.0.0.0", "异步业务后续处理", "异步业务job="+threadJobId+",jobstartid="+startid, "1", "", "异步业务后续处理，无法找到jobstartid="+startid+"，对应的系统任务日志");
						}
					}
				}
			}
		}
		
		/**
		 * 根据job的返回结果更新系统日志的结果信息
		 * @param retMap
		 */
		private boolean handleJobMessage(Map<String, Object> retMap)
		{
			boolean rsflag = false;
			// If retMap is null, the log is left unchanged and false is returned.
			if(retMap != null)
			{
				// String.valueOf turns a missing result into "null", so that case falls through to
				// the generic failure branch with status 1.
				String result = String.valueOf(retMap.get("result"));
				Object resultinfoObj = retMap.get("resultinfo");
				String resultinfo = resultinfoObj == null ? null : String.valueOf(resultinfoObj);
				
				Map<String, String> logparams = null;
				if("0".equals(result))
				{
					//任务执行结果为成功
					rsflag = true;
					
					logparams = new HashMap<String, String>();
					logparams.put("ID", systemLogId);
					logparams.put("OPERATE_RESULT", "0");
					SystemLogUtil.updateLog(logparams);
				}
				else
				{
					//任务执行结果为失败
					rsflag = false;
					
					logparams = new HashMap<String, String>();
					logparams.put("ID", systemLogId);
					// Result 3 maps to status 5 for a timeout, and result 2 maps to status 7 for a
					// cancelled task.
					if ("3".equals(result))
					{
						logparams.put("OPERATE_RESULT", "5");
						logparams.put("FAILURE_CAUSE", "任务运行超时");
					}
					else if ("2".equals(result))
					{
						logparams.put("OPERATE_RESULT", "7");
						logparams.put("FAILURE_CAUSE", "任务被取消");
					}
					else
					{
						logparams.put("OPERATE_RESULT", "1");
						// The failure cause is chosen in order: a known error code text first,
						// then the job's own resultinfo, then a generic message.
						if (JobErrorCode.CODEMAP.containsKey(result))
							logparams.put("FAILURE_CAUSE", JobErrorCode.CODEMAP.get(result));
						else if(resultinfo != null)
							logparams.put("FAILURE_CAUSE", resultinfo);
						else
							logparams.put("FAILURE_CAUSE", "任务运行错误,详情见任务运行过程日志");
					}
					SystemLogUtil.updateLog(logparams);
				}
			}
			
			return rsflag;
		}
	}
}

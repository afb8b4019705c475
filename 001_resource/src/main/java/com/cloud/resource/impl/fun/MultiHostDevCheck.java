/*
 * Runs an environment check on several hosts in parallel and collects the results by host id.
 * multiHostDevCheck starts one HostDevCheckThread per hostsMap entry and then waits on lock for up
 * to timeOut. Each thread runs the "phyHostEvncheck" job and reports through setCheckResult, and
 * the report that completes the set notifies the waiter. hostsMap, params and checkResultMap are
 * instance fields shared with the threads, so an instance serves one call at a time.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.platform.util.SystemUtil;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多个主机的环境是否可添加至集群检测类
 * 对多个主机的的环境状态做检测，是否可添加至集群
 *
 */
public class MultiHostDevCheck {
	private static final Logger logger = LoggerFactory.getLogger(MultiHostDevCheck.class);
	//start thread lock flag
	Object lock=new Object();
	//检测结果
	private Map<String,Map<String,Object>> checkResultMap=new Hashtable<String,Map<String,Object>>();
	private Map<String,Map<String,String>> hostsMap;
	private Map<String, Object> params;
	public Map<String,Map<String,Object>> multiHostDevCheck(Map<String, Object> params,Map<String,Map<String,String>> hostsMap,long timeOut){
		// Null or empty input returns null rather than an empty map, and no threads are started.
		if(hostsMap==null||hostsMap.isEmpty()){
			return null;
		}
		this.hostsMap=hostsMap;
		this.params = params;
		Iterator< String> itr=hostsMap.keySet().iterator();
		while(itr.hasNext()){
			String hostId=itr.next();
			Map<String,String> hostDevCheckItems=hostsMap.get(hostId);
			HostDevCheckThread ipCheckThread=new HostDevCheckThread(hostId,hostDevCheckItems,timeOut,this);
			ipCheckThread.start();
		}
		//synchronized the thread
		synchronized(lock){
			try{
				//所有线程已完成时不再等待
				if(checkResultMap.size()<hostsMap.size()){
					// There is one bounded wait; on timeout the results are partial. A timeOut of
					// 0 waits with no limit, as Object.wait(0) does.
					lock.wait(timeOut);
				}
			}catch(Exception ex){
				logger.error("\u68c0\u6d4bip\u7ebf\u7a0b\u9501\u5f02\u5e38:",ex);
			}
		}
		// The live map is returned, so hosts that finish after the timeout can still appear in it
		// later.
		return this.checkResultMap;
	}

	private void setCheckResult(String hostId,Map<String, Object> checkResult){
		checkResultMap.put(hostId, checkResult);
		// Host ids are map keys and so are distinct; the thread whose put brings the count up to
		// hostsMap.size() sends the notify.
		if(checkResultMap.size()>=hostsMap.size()){
			unlock();
		}
	}
	private void unlock(){
		synchronized(lock){
			lock.notify();
		}
	}

	/**
	 * description: 主机环境是否可添加至集群检测类
	 */
	private class HostDevCheckThread extends Thread{
		private Map<String,String> hostDevCheckItems;
		private long timeOut;
		private MultiHostDevCheck multiHostDevCheck;
		private String hostId;
		public HostDevCheckThread(String hostId,Map<String,String> hostDevCheckItems,long timeOut,MultiHostDevCheck multiHostDevCheck){
			this.hostDevCheckItems=hostDevCheckItems;
			this.timeOut=timeOut;
			this.multiHostDevCheck=multiHostDevCheck;
			this.hostId=hostId;
		}

		@Override
		public void run() {
			String startid = SystemUtil.getUUID();
			// The log entry is saved before the job runs so that a failure can be recorded against
			// sysLogId.
			String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostId,
					params.get("handlers_ip"),"\u4e3b\u673a\u73af\u5883\u76d1\u6d4b","\u5b9e\u9645\u53c2\u6570\uff1a"+params.toString(),"2",startid,"");
			Map<String, Object> checkResult=new HashMap<String, Object>();
			try{
				//同步执行
				Map<String,Object> jobparams=new HashMap<>();
				jobparams.put("hostId", hostId);
				jobparams.put("commonds", hostDevCheckItems);
				Map<String,Object> jobargs=new HashMap<>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				Map<String,Object> retjo=JobRunUtil.executeJob("phyHostEvncheck",jobargs,timeOut);
				// On success the result is the job's "commonds" entry; if the job throws, the
				// empty map created above is reported instead.
				checkResult=(Map<String, Object>) retjo.get("commonds");
			}catch(Exception e){
				DataUtil.handleExceptionAndSysLog(e, sysLogId);
				logger.error("\u4e3b\u68c0\u73af\u5883\u68c0\u6d4b\u7ebf\u7a0b\u5f02\u5e38:"+hostId+":",e);
			}
			// The report sits after the try, so both the success and the failure paths count
			// toward completion.
			multiHostDevCheck.setCheckResult(hostId, checkResult);
		}
	}
}

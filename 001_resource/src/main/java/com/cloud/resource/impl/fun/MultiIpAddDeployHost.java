/*
 * Registers a batch of host IPs with the management node in parallel. The constructor accepts 1 to
 * 50 IPs. multiIpAdd starts one IpAddThread per IP; each pings its IP, sends an ADD_DEPLOY_HOST
 * message through NioClient, and records the outcome in successHostIps or failHostIps. The thread
 * that makes the two counts reach the total notifies the waiting caller, which then snapshots both
 * lists and reports IPs found in neither as timeOutIps.
 */
package com.cloud.resource.impl.fun;

import com.check.util.CheckUtil;
import com.communicate.nio.server.NioClient;
import com.communicate.nio.server.ServerStart;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多个主机IP地址批量注册至管理节点
 * 对多个主机IP地址批量注册至管理节点
 *
 */
public class MultiIpAddDeployHost {
        private static final Logger logger = LoggerFactory.getLogger(MultiIpAddDeployHost.class);
        //start thread lock flag
        Object lock=new Object();
        //待注册的主机IP及注册结果
        private List<String> hostIps=new ArrayList<String>();
        /**
         * Synchronized lists, because worker threads add to them concurrently. A failure entry is
         * normally the IP, a full-width comma and a reason, not the bare IP.
         */
        private List<String> successHostIps=Collections.synchronizedList(new ArrayList<String>());
        private List<String> failHostIps=Collections.synchronizedList(new ArrayList<String>());

        
		public MultiIpAddDeployHost(List<String> hostIpList) {
				// Null or empty input and more than 50 IPs are rejected before any thread starts.
				if(hostIpList==null||hostIpList.isEmpty()) {
					throw new SystemException("\u4e3b\u673aIP\u4e0d\u80fd\u4e3a\u7a7a");
				} else if(hostIpList.size()>50){
					throw new SystemException("\u5355\u6b21\u6279\u91cf\u6dfb\u52a0\u4e3b\u673a\u4e0d\u80fd\u8d85\u8fc750\u4e2aIP\u5730\u5740");
				}
				// The caller's list is kept by reference, not copied.
				this.hostIps = hostIpList;
        }
		/**
		 * 主机IP地址批量注册至管理节点
		 * @param timeOut 注册操作的超时时间
		 * @return Map<String,List<String>> 注册操作结果
		 */
        public Map<String,List<String>> multiIpAdd(long timeOut){
			Map<String,List<String>> retMap = new HashMap<String,List<String>>();
        	for(String ip : hostIps) {
                IpAddThread ipAddThread=new IpAddThread(ip,timeOut,this);
                ipAddThread.start();
        	}
            //synchronized the thread
            synchronized(lock){
                try{
                        //所有线程已完成时不再等待
                        if(hostIps.size()!=successHostIps.size()+failHostIps.size()){
                                lock.wait(timeOut);
                        }
                }catch(Exception ex){
                        logger.error("\u6279\u91cf\u6dfb\u52a0\u90e8\u7f72\u4e3b\u673a\u7ebf\u7a0b\u9501\u5f02\u5e38:",ex);
                }
            }
            // The lists are copied so that the result does not change as late threads keep adding
            // to them.
            List<String> successSnapshot = new ArrayList<String>(successHostIps);
            List<String> failSnapshot = new ArrayList<String>(failHostIps);
            retMap.put("successHostIps", successSnapshot);
            retMap.put("failHostIps", failSnapshot);
            
            List<String> timeOutIps = new ArrayList<String>();
            for(String ip : hostIps) {
            	boolean failed = false;
            	for(String fail : failSnapshot) {
            		if(fail.equals(ip) || fail.startsWith(ip+"\uff0c")) {
            			failed = true;
            			break;
            		}
            	}
            	if(!successSnapshot.contains(ip) && !failed) {
            		timeOutIps.add(ip);
            	}
            }
            
            // The timeOutIps key is present only when at least one IP finished in neither list.
            if(!timeOutIps.isEmpty()) {
            	logger.error("\u6dfb\u52a0\u8d85\u65f6\u7684IP:"+timeOutIps);
            	retMap.put("timeOutIps", timeOutIps);
            }
            if(!failSnapshot.isEmpty()) {
            	logger.error("\u6dfb\u52a0\u5931\u8d25\u7684IP:"+failSnapshot);
            }
            return retMap;
        }

        private void unlock(){
                synchronized(lock){
                        lock.notify();
                }
        }
        private class IpAddThread extends Thread{
    		private String ipAddress;
    		private long timeOut;
    		private MultiIpAddDeployHost multiIpAdd;
    		public IpAddThread(String ipAddress,long timeOut,MultiIpAddDeployHost multiIpAdd){
    			this.ipAddress=ipAddress;
    			this.timeOut=timeOut;
    			this.multiIpAdd=multiIpAdd;
    		}

    		@Override
    		public void run() {
    			NioClient nioClient = null;
    			try{
    				// The reachability check is limited to 4000 ms; an IP that fails it is
    				// recorded as failed without any message being sent.
    				boolean isConnected = CheckUtil.isIpConnected(ipAddress,4000L);
    				if(!isConnected){//从管理节点检测不通IP，放弃立即注册操作
    					multiIpAdd.failHostIps.add(ipAddress+"\uff0c\u5931\u8d25\u539f\u56e0\uff1a\u4ece\u5f53\u524d\u7ba1\u7406\u8282\u70b9\u65e0\u6cd5PING\u901a\u8be5IP");
    				}else{
    					//同步执行
    					nioClient = new NioClient(ipAddress);
    					String serverLsnIp=ServerStart.serverLsnIp;
    					// The command text is joined directly to "serverLsnIp:" and the listen
    					// address, with a 24000 ms limit; only the reply "addHost_success" counts
    					// as success.
    					String retMessage = nioClient.sendMessage("ADD_DEPLOY_HOST"+"serverLsnIp:"+serverLsnIp, 24000L);
    					if("addHost_success".equals(retMessage)){
    						//注册成功！
    						multiIpAdd.successHostIps.add(ipAddress);
    					}else{
    						//注册失败！
    						if(retMessage==null||"".equals(retMessage)) {
    							// A null or empty reply is replaced by a message naming the listen
    							// address and port 8888.
    							retMessage = ipAddress + "\u5411\u7ba1\u63a7\u8282\u70b9"+serverLsnIp+":8888\u6ce8\u518c\u8d85\u65f6\uff0c\u8bf7\u786e\u4fdd\u7aef\u53e3\u53ef\u8fbe\u540e\u91cd\u8bd5\uff01";
    						}
    						multiIpAdd.failHostIps.add(ipAddress+"\uff0c\u5931\u8d25\u539f\u56e0\uff1a"+retMessage);
    					}
    				}
    				//唤醒线程
    				if(multiIpAdd.hostIps.size()==multiIpAdd.successHostIps.size()+multiIpAdd.failHostIps.size()){
    					multiIpAdd.unlock();
    				}
    			}catch(Exception e){
    				if(e.getMessage()!=null){
    					// ipAddress is reassigned so that both the failHostIps entry and the log
    					// line below carry the reason.
    					ipAddress = ipAddress+"\uff0c\u5931\u8d25\u539f\u56e0\uff1a"+e.getMessage();
    				}
    				multiIpAdd.failHostIps.add(ipAddress);
    				logger.error("\u6dfb\u52a0\u90e8\u7f72\u4e3b\u673a\u7ebf\u7a0b\u5f02\u5e38:"+ipAddress+":",e);
    				if(multiIpAdd.hostIps.size()==multiIpAdd.successHostIps.size()+multiIpAdd.failHostIps.size()){
    					multiIpAdd.unlock();
    				}
    			}finally {
    				if(nioClient!=null) {
    					// The client is stopped on every path once it has been created.
    					nioClient.stop();
    				}
				}
    		}
    	}
}

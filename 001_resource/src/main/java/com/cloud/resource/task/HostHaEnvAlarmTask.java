/*
 * Timer task that, on nodes holding message sessions and only when some cluster has HA enabled,
 * checks whether the HA environment is usable and raises or clears alarms. It first activates
 * volume groups and reads the pcs status. It alarms on the local host name when fewer than three
 * control nodes are online, and it aborts the run on a pcs timeout or a missing Online line. Each
 * HA cluster is then checked in one of two ways. With HA fibre-channel storage, it looks for
 * running hosts that haven't mounted that storage. Without it, it looks for hosts with fewer than
 * two pingable IPs.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.system.SystemException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检测主机HA环境异常情况
 */
public class HostHaEnvAlarmTask extends TimerTask {
	
	public static final Logger log = LoggerFactory.getLogger(HostHaEnvAlarmTask.class);
	private IGridData grid = null;
	private ICacheData gridCache = null;
	private IAlarmData alarmData = null;
	/**
	 * Resolved once when the class loads and used as the resource id for control-cluster alarms;
	 * it stays null if the local name can't be resolved.
	 */
	private static String HOSTNAME = null;
	
	static{
		try {
			InetAddress addr = InetAddress.getLocalHost();
			HOSTNAME = addr.getHostName();
		} catch (UnknownHostException e) {
			log.error("扫描HA环境异常，获取主机名失败!");
		}
	}

	@Override
	public void run() {
		try {
			//此机器不属于管理集群节点，则不做处理
			if(MessageManager.sessionMap.isEmpty()){
				return;
			}
			getRefrenceService();
			
			List<Map<String, String>> haClusterList = grid.searchRes("cluster.ha.enable", "true");
			//先确定有HA集群
			if(haClusterList!=null && haClusterList.size()>0){
				//激活卷组
				RunCommandUtil.exec("vgchange -ay -y", 20000L);
				//0 先确定控制节点的pcs状态,再确定主机环境
				//基于网络互联存储，则ping节点来判断HA网络是否正常
				String [] ctlNodes = checkHACondionForPcs();
				
				for(Map<String, String> haClusterInfo : haClusterList){
					String fcStorageid = haClusterInfo.get("cluster.ha.fcstorageid");
					String clusterId = haClusterInfo.get("cluster.id");
					//1、使用光纤IDsan时，确定加入集群的主机是否都已挂载HA光纤IDsan
					if(fcStorageid!= null && !"".equals(fcStorageid)){
						checkHaEvnForFCSan(clusterId, fcStorageid, ctlNodes);
					}else{
						checkHaEvnForIps(clusterId);
					}
				}
			}
		}catch(Exception e){
			log.error("扫描HA环境异常异常:", e);
		}
	}


	/*-****************************HA环境检查****************************-*/
	/**
	 * 1、控制节点的状态
	 * 3台控制节点状态是否正常
	 * 返回在线的控制节点
	 * @return
	 */
	private String[] checkHACondionForPcs(){
		String checkPcsCMD = "pcs status | grep 'Online:'";
		Map<String, Object> result = RunCommandUtil.exec(checkPcsCMD, 3000L);
		if("true".equals(result.get("istimeout"))){
			throw new SystemException("控制服务集群状态获取超时(3秒),请尝试修复");
		}
		String pcsStdout = (String)result.get("stdout");
		//1、控制管理节点状
		if(pcsStdout!=null && pcsStdout.indexOf("Online:")>=0){
			// Drops the bracket and one character on each side, so "Online: [ n1 n2 n3 ]" yields
			// "n1 n2 n3", which splits on single spaces into three nodes.
			String ctlNodesStr = pcsStdout.substring(pcsStdout.indexOf("[")+2, pcsStdout.indexOf("]")-1);
			String [] ctlNodes = ctlNodesStr.split(" ");
			if(ctlNodes.length < 3){
				alarmData.saveAlarm(HOSTNAME, "high", "主机", "管控集群异常", "控制服务集群当前在线节点数未达到3个");
			}else{
				alarmData.autoRelieveAlarm(HOSTNAME, "管控集群异常");
			}
			return ctlNodes;
		}else{
			throw new SystemException("当前控制服务集群状态不正常");
		}
	}
	
	
	/**
	 * 无需使用光纤IDsan
	 * 要求集群中每台主机和控制节点都可以ping通
	 * 依次执行ping+IP的方式探测是否联通
	 */
	private void checkHaEvnForIps(String clusterId){
		//网卡表中，查询“归属物理机”、“网卡IP”
		//查询集群中主机针对虚机环境的hostname和ip地址
		String sql = "select distinct a.attrvalue hostname,b.attrvalue ipaddr from modelattribute a left join modelattribute b on a.id=b.id "
				+ "inner join modelattribute c on a.attrvalue=c.id  where a.attrname='netcard.hostid' and b.attrname='netcard.ipaddress' and "
				+ "b.attrvalue!='0.0.0.0'  and c.attrname='host.clusterid' and c.attrvalue=? order by a.attrvalue";
		DBAccessOperate dba = DatabaseUtil.getDBAccess("DBAccess");
		try{
			dba.setSQL(sql);
			dba.setString(1, clusterId);
			// Rows are host name and non-zero IP pairs for hosts in this cluster, ordered by host
			// name, so each host's IPs are adjacent; the counting below depends on that order.
			List<Map> ipList = DataObjectHelper.convertMapWithList(dba.executeOnlineQuery());
			
			//依次ping每个IP，按主机为单位计算ping通的IP总数
			int ihostIpCount = 0; //当前对象IP可以ping通的次数
			String ihostName = null;///对应的主机名
			
			// Walks the IPs in order, counting successful pings for the current host; reaching
			// another host's reachable IP first checks that the previous host had at least two.
			// Example: h1 with a and b, h2 with c, all reachable: a and b give h1 a count of 2, c
			// switches to h2 with a count of 1, and the check after the loop alarms on h2.
			int iOfIP = 0, iNums = ipList.size();
			log.info("HA环境检测,IP连接状态,ping清单:" + ipList);
			while(true){
				if(iOfIP < iNums){
					//取出主机尝试ping对应的IP一次
					Map<String, String> ipMap = ipList.get(iOfIP);
					String ipaddr = ipMap.get("IPADDR");
					//ping 2秒钟
					String pingCMD = "ping -c 1 " + ipaddr;
					// One packet with a 2000 ms limit; a reply is recognised by ttl appearing in
					// the output, in any case.
					Map<String, Object> pingResult = RunCommandUtil.exec(pingCMD, 2000L, "ttl");
					String pingStdout =(String)pingResult.get("stdout");
					if(pingStdout!=null && pingStdout.toLowerCase().contains("ttl")){
						//ping通的情况
						if(ihostName == null){ //第一次ping通的机器
							ihostName = ipMap.get("HOSTNAME");
							ihostIpCount = 1;
						}else if(ihostName.equals(ipMap.get("HOSTNAME"))){
							//ping的是当前检查主机的IP
							ihostIpCount++;
						}else{
							//ping的是其它主机IP
							if(ihostIpCount < 2){
								//不够2个IP可以ping通的主机，直接报警
								String alarmCotent = "HA开启条件:当不选用HA光纤存储时,集群中每台主机和控制节点至少有>=2个通信IP能被ping通,不符合条件主机:"+ihostName+",请按要求部署后执行主机'信息更新'操作,然后再尝试开启HA";
								alarmData.saveAlarm(clusterId, "high", "集群", "HA环境异常", alarmCotent);
								return;
							}else{
								//切换到下一台主机重新计数
								ihostName = ipMap.get("HOSTNAME");
								ihostIpCount = 1;
							}
						}
					}else{
						log.error("HA环境检测,IP连接状态:" + ipaddr + ",2秒内无法ping通");
						String curHostName = ipMap.get("HOSTNAME");
						// A host whose IPs all fail never becomes ihostName, so it is alarmed on
						// its last IP; in the example above, if c fails after h1 succeeded, h2 is
						// reported.
						boolean lastIpOfHost = iOfIP + 1 >= iNums || !curHostName.equals(ipList.get(iOfIP + 1).get("HOSTNAME"));
						if(lastIpOfHost && !curHostName.equals(ihostName)){
							//该主机没有任何IP可以ping通，直接报警
							String alarmCotent = "HA开启条件:当不选用HA光纤存储时,集群中每台主机和控制节点至少有>=2个通信IP能被ping通,不符合条件主机:"+curHostName+",请按要求部署后执行主机'信息更新'操作,然后再尝试开启HA";
							alarmData.saveAlarm(clusterId, "high", "集群", "HA环境异常", alarmCotent);
							return;
						}
					}
				}else{
					break;
				}
				iOfIP++;
			}
			// Covers the last host counted, which no later switch checks; an empty list also
			// arrives here with a count of 0 and raises the alarm.
			if(ihostIpCount < 2){
				//不够2个IP可以ping通的主机，直接报警
				String alarmCotent = "HA开启条件:当不选用HA光纤存储时,集群中每台主机和控制节点至少有>=2个通信IP能被ping通,不符合条件主机:"+ihostName+",请按要求部署后执行主机'信息更新'操作,然后再尝试开启HA";
				alarmData.saveAlarm(clusterId, "high", "集群", "HA环境异常", alarmCotent);
			}else{
				alarmData.autoRelieveAlarm(clusterId, "HA环境异常");
			}
			
		}finally{
			if(dba != null){
				dba.close();
			}
		}
	}
	
	/**
	 * 判断集群中的主机是否都已挂载HA光纤存储
	 * 主机未挂载该存储且host.ismending为false时，则报警
	 */
	private void checkHaEvnForFCSan(String clusterId, String attrFcSanId, String [] ctlNodes){
		Map<String, String> srearchParams = new HashMap<String, String>();
		srearchParams.put("host.clusterid", clusterId);
		srearchParams.put("host.state", "1");
		List<Map<String, String>> runHostList = grid.searchResByType(srearchParams, "host");
		// Keys are hostId_storageId, matching the lookup below; only hosts of this cluster in
		// state 1 are checked.
		Map<String, String> attrMap = gridCache.searchAttributeByIdLike("%_" + attrFcSanId, "host.storage.online");
		for(Map<String, String> host : runHostList){
			String hostId = host.get("host.id");
			String storageOnline = attrMap.get(hostId+"_"+attrFcSanId);
			if(!"true".equals(storageOnline)){
				Object isMending = grid.getAttibuteValue(hostId, "host.ismending");
				// A host missing the storage alarms only when host.ismending is present and false;
				// the first such host ends the check, so the alarm is cleared only when every
				// running host passes.
				if(isMending!=null && !(Boolean)isMending){
					Map<String, String> storageInfo = grid.getResInfo(attrFcSanId);
					String alarmCotent = "主机:"+hostId+",未挂载到HA光纤存储:"+storageInfo.get("storage.name");
					alarmData.saveAlarm(clusterId, "high", "集群", "HA环境异常", alarmCotent);
					return;
				}
			}
		}
		alarmData.autoRelieveAlarm(clusterId, "HA环境异常");
	}
	
	/**
	 * Throws SystemException if any of the three services is still missing; run catches and logs
	 * it.
	 */
	private void getRefrenceService(){
		if(grid == null){
			grid = (IGridData)com.communicate.nio.server.Activator.getService(IGridData.class.getName());
		}
		if(gridCache == null){
			gridCache = (ICacheData)com.communicate.nio.server.Activator.getService(ICacheData.class.getName());
		}
		if(alarmData == null){
			alarmData = (IAlarmData)com.communicate.nio.server.Activator.getService(IAlarmData.class.getName());
		}
		if(grid == null || alarmData == null || gridCache==null){
			throw new SystemException("无法取得依赖服:grid="+grid+";alarmData="+alarmData+";gridCache="+gridCache);
		}
	}
}

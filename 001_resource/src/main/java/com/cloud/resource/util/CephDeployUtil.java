/*
 * Generates ceph-ansible inventory and group_vars files under a fixed directory, wipes LVM and
 * partition state on target disks over ssh, creates journal partitions on cache disks for
 * filestore, and runs the add-osd playbook for one host. Each shell step goes through
 * RunCommandUtil.exec with a timeout and is judged by the "ret", "istimeout", "stdout" and
 * "stderr" entries of the returned map, with most failures raised as SystemException. Arguments
 * are wrapped by shellQuote before being joined into command strings. Other helpers push the
 * deploy node's ssh public key to hosts through events, add missing hosts to /etc/hosts, and check
 * cluster health before a deploy. configMonitorNode and configOsdNode both overwrite the same
 * hosts file, so the later call decides its content.
 */
package com.cloud.resource.util;

import com.cloud.resource.active.Activator;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.ezmorph.bean.MorphDynaBean;
import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CephDeployUtil {
	private static final Logger logger = LoggerFactory
			.getLogger(CephDeployUtil.class);

	/**
	 * Base directory for every generated file and the working directory of the playbook run.
	 */
	private static final String CEPH_BASIC_PATH = "/var/opt/ceph-ansible";
	public static boolean IS_AUTH_INIT = false;
	/**
	 * 部署Monitor节点时配置相关的配置文件
	 */
	public static void configMonitorNode(Map<String,String> clutserInfo ,List<String> MonHostList) {
		// 配置ceph-ansible host文件
		StringBuffer sb = new StringBuffer();
		// The same block of monitor ids is used for both the mons and mgrs groups, so every
		// monitor host is also listed as a manager.
		for(String hostId:MonHostList){
			sb.append(hostId + " \n");
		}
		String hostsTemp = "[mons] \n"+
		                    sb.toString()+" \n"+
		                    "[mgrs]  \n"+
		                    sb.toString()+"  \n";
		// Replaces the whole inventory file rather than appending to it.
		FileUtil.writeStrToFile(hostsTemp, CEPH_BASIC_PATH+"/hosts");
		
				
		// 配置all.yml
		String deployType = clutserInfo.get("cephcluster.deploy.type"); // 集群部署类型
		// The cluster CIDR feeds both monitor_address_block and public_network, and the deploy
		// type goes straight into osd_objectstore.
		String allYmlTemp = "ntp_service_enabled: false \n" + 
							        "ceph_origin: distro \n" + 
							        "monitor_address_block: "+clutserInfo.get("cephcluster.cidr")+" \n" + 
							        "public_network: "+clutserInfo.get("cephcluster.cidr")+" \n" +
							        "osd_objectstore: "+deployType+"  \n" + 
							        "ceph_conf_overrides: \n" + 
							        "  global: \n" + 
							        "    auth cluster required : cephx \n" + 
							        "    auth service required : cephx \n" + 
							        "    auth client required : cephx \n" ;
		// Only filestore gets a journal size in the overrides; bluestore output leaves that line
		// out.
		if("filestore".equals(deployType)){
		    allYmlTemp += "    osd_journal_size : "+clutserInfo.get("cephcluter.journal.size")+" \n";
		}
		allYmlTemp += "    mon_clock_drift_allowed : 2 \n" +
						"    mon_clock_drift_warn_backoff : 30 \n" + 
						"    mds_cache_memory_limit : 8G \n" + 
						"    mon_allow_pool_delete : true \n" +
						"dashboard_enabled: false";
		FileUtil.writeStrToFile(allYmlTemp, CEPH_BASIC_PATH+"/group_vars/all.yml");
		
	}

	/**
	 * 部署OSD节点时配置相关的配置文件
	 */
	public static void configOsdNode(Map<String,String> hostMap,String deployType,
										List<Map<String,String>> diskList,
										List<String> MonHostList) {
		String hostId = hostMap.get("host.id");
		// 配置ceph-ansible host文件
		StringBuffer device = new StringBuffer();
		StringBuffer osdYml = new StringBuffer();
		// For bluestore the data disks become a devices variable on the host line, e.g. data disks
		// /dev/sdb and /dev/sdc on node1 give node1 devices="['/dev/sdb','/dev/sdc']".
		if("bluestore".equals(deployType)){
			device.append(hostId+" devices=\"[");
			for(Map<String,String> disk:diskList){
				//只处理用作data的盘
				if("data".equals(disk.get("disk.useas"))){
					// Each data disk is wiped of LVM and partition data before it is listed.
					clearLvmAndPartInfo(disk.get("disk.device"), hostId);
					device.append("'"+disk.get("disk.device")+"',");
				}
			}
			// Drops the trailing comma left by the loop before the list is closed.
			device.replace(device.length()-1, device.length(), "");
			device.append("]\"");
		}else if("filestore".equals(deployType)){
			// For filestore the host is listed bare and its disks go into osds.yml as lvm_volumes
			// pairs of data disk and journal partition.
			device.append(hostId);
			JSONArray js = getPartDiskListByHost(hostMap,diskList);
			osdYml.append("lvm_volumes: "+js.toString()+" \n");
		}
		
		// Both object store branches end osds.yml with automatic disk discovery turned off.
		osdYml.append("osd_auto_discovery: false");
		
		StringBuffer sb = new StringBuffer();
		for(String id:MonHostList){
			sb.append(id + " \n");
		}
		// This inventory holds only the mons and osds groups, so any mgrs group written by
		// configMonitorNode is gone after this call.
		String hostsTemp = "[mons] \n"+
							sb.toString()+" \n"+
							"[osds]  \n"+
							device.toString()+"  \n";

		FileUtil.writeStrToFile(osdYml.toString(), CEPH_BASIC_PATH+"/group_vars/osds.yml");
		FileUtil.writeStrToFile(hostsTemp, CEPH_BASIC_PATH+"/hosts");
		// 执行部署
		Map<String, Object> retMap = RunCommandUtil.exec("cd "+CEPH_BASIC_PATH+" && ansible-playbook -i hosts infrastructure-playbooks/add-osd.yml --limit "+shellQuote(hostId), 1200*1000L);
		if((Integer)retMap.get("ret")==0){
			logger.error("OSD节点"+hostId+"部署成功");
		}else{
			// A timeout is reported separately from other failures; istimeout is compared as the
			// string "true".
			if("true".equals(retMap.get("istimeout"))){
	    		logger.error("OSD节点"+hostId+"部署超时,错误输出:"+retMap.get("stderr"));
	    		throw new SystemException("OSD节点"+hostId+"部署超时,请稍后重试");
	    	}
			logger.error("OSD节点"+hostId+"部署失败,错误输出:"+retMap.get("stderr"));
			throw new SystemException("OSD节点"+hostId+"部署失败:"+retMap.get("stderr"));
		}
		
	}
	
	
	/**
	 * 为当前OSD节点创建对应的分区
	 * @param hostMap
	 * @param diskList
	 * @return
	 */
	public static JSONArray getPartDiskListByHost(Map<String,String> hostMap,List<Map<String, String>> diskList){
		JSONArray js = new JSONArray();
		
		String hostId = hostMap.get("host.id");
		String remoteIp = hostMap.get("host.register.address");
		// Journal partition size in gigabytes; a missing or non-numeric value makes parseInt
		// throw.
		int journalSize = Integer.parseInt(hostMap.get("host.journal.size"));
			
		// 将数据盘和缓存盘分组
		List<Map<String, String>> cacheDiskList = new ArrayList<Map<String, String>>();
		List<Map<String, String>> dataDiskList = new ArrayList<Map<String, String>>();
		// Disks marked neither data nor cache are ignored; both kinds are wiped before
		// partitioning.
		for (Map<String,String> disk :diskList) {
			if ("data".equals(disk.get("disk.useas"))) {
				dataDiskList.add(disk);
				clearLvmAndPartInfo(disk.get("disk.device"), hostId);
			} else if ("cache".equals(disk.get("disk.useas"))) {
				cacheDiskList.add(disk);
				clearLvmAndPartInfo(disk.get("disk.device"), hostId);
			}
		}
		
		// 为缓存分区，并获取分区路径。将数据盘和缓存盘拼成对应的json串
		List<String> partList = new ArrayList<String>();
		// readyPart counts data disks whose journals were assigned to earlier cache disks, so
		// later cache disks only cover the remainder.
		int readyPart = 0;
		int dataDisk = dataDiskList.size();
		
		for (Map<String, String> cacheDisk : cacheDiskList) {
			String devicePath = cacheDisk.get("disk.device");
			//根据timeout来判断是否可继续执行命令
			String lsblkCmd ="ssh "+shellQuote(remoteIp)+ " "+shellQuote("lsblk "+shellQuote(devicePath)+" | grep "+shellQuote(devicePath.replace("/dev/", ""))+" |wc -l");
			Map<String, Object> retMap = RunCommandUtil.exec(lsblkCmd, 10*1000L);
			if("true".equals(retMap.get("istimeout"))){
				logger.error(hostId+"获取缓存盘已分区列表超时,错误输出:"+retMap.get("stderr"));
				throw new SystemException(hostId+"获取缓存盘已分区列表超时");
			}
			if((Integer)retMap.get("ret") == 0){
				// Subtracting one removes the whole-disk line, leaving the number of existing
				// partitions.
				int hasPart = Integer.parseInt(((String) retMap.get("stdout")).trim())-1;
				int nowPart = 0; //本次需要新建的分区数
				float cacheSize = Float.parseFloat(cacheDisk.get("disk.size")); //当前缓存盘大小G
				// Cast truncates, e.g. a 105G cache disk with 10G journals allows 10 partitions.
				int maxPart = (int) (cacheSize/journalSize); //当前缓存盘最大可用分区
				
				// Example: 12 data disks, first cache disk maxPart 10 and hasPart 0 gives
				// readyPart 10 and nowPart 10; a second empty cache disk then takes the else
				// branch with nowPart 12-10-0=2.
				if ((dataDisk - readyPart)>maxPart) { //尚未分配分区的数据盘数>当前盘最大分区数
					readyPart += maxPart;
					nowPart = maxPart - hasPart;
				}else{
					// In this branch the remaining data disks all fit on this cache disk, so
					// readyPart is not advanced.
					nowPart = dataDisk - readyPart - hasPart;
				}
				// nowPart is zero when the disk already holds the partitions needed, and then
				// fdisk is skipped.
				if(nowPart!=0){
					String fdiskCommand = "";
					// With existing partitions the script must not start with g, since that would
					// replace the partition table and its partitions.
					if(hasPart>0){
						fdiskCommand += "echo \"";
					}else{
						//如果没有分区，就用fdisk的g命令建立gpt分区表
						fdiskCommand += "echo \" g\n";
					}
					boolean flag = false;
					// flag is set when the new partitions exactly fill the disk, e.g. 10
					// partitions of 10G on a 100G disk; the last one then takes the default end
					// sector instead of a size.
					if((journalSize * nowPart) == cacheSize){
						flag = true;
					}
					// Each iteration feeds fdisk one n command plus its answers.
					for(int i=1;i<=nowPart;i++){
						fdiskCommand +="n\n\n\n"; //分区号、起始扇区使用默认值
						if(i==nowPart && flag){
							fdiskCommand +="\n";  //最后一个分区若占用磁盘剩余全部空间，END扇区使用默认值
						}else{
							fdiskCommand +="+"+journalSize+"G\n"; //END扇区定义为journalSize G
						}
					}
					// w writes the table; the echoed script is piped into fdisk, and the whole
					// pipe is quoted again so ssh runs it on the remote host.
					fdiskCommand +="w\n\" | fdisk "+shellQuote(devicePath);
					fdiskCommand = "ssh "+shellQuote(remoteIp)+" "+shellQuote(fdiskCommand);
					logger.error("fdiskCommand!!!!!!!="+fdiskCommand);
					// 执行分区，不删除已存在的分区，只在剩余空间继续分区
					Map<String, Object> fdiskMap = RunCommandUtil.exec(fdiskCommand,10*1000L);
					if("true".equals(fdiskMap.get("istimeout"))){
						logger.error(hostId+"执行缓存盘分区失败,错误输出:"+fdiskMap.get("stderr"));
						throw new SystemException(hostId+"执行缓存盘失败分区超时");
					}
					if((Integer)fdiskMap.get("ret")!=0){
						logger.error(hostId+"执行缓存盘分区失败,错误输出:"+fdiskMap.get("stderr"));
						throw new SystemException(hostId+"执行缓存盘分区失败:"+fdiskMap.get("stderr"));
					}
				}
				// 更新分区列表信息
				String getPartCommand = "ssh "+shellQuote(remoteIp)+" "+shellQuote("lsblk -l -o  NAME "+ shellQuote(devicePath) + " | tail  -n +3");
				Map<String, Object> partMap = RunCommandUtil.exec(getPartCommand,10*1000L);
				
				if((Integer)partMap.get("ret")==0){
					String partStr = (String) partMap.get("stdout");
					// Names are appended across cache disks, so index t pairs data disk t with the
					// t-th partition overall.
					List<String> data = Arrays.asList(partStr.replaceAll("\r", "").replaceAll(" ", "").split("\n"));
					partList.addAll(data);
					logger.error("partList="+partList+"  length="+partList.size());
					// Once enough partitions exist, data disks are paired with partitions in order
					// and the loop stops; if the cache disks run out first, js is returned empty.
					if (dataDisk <= partList.size()) { // 分区已够用，跳出循环
						for (int t = 0; t < dataDisk; t++) {
							Map<String ,String> map = new HashMap<String ,String>();
							map.put("data", dataDiskList.get(t).get("disk.device"));
							// lsblk gives bare names, so the /dev/ prefix is added.
							map.put("journal", "/dev/"+partList.get(t));
							js.add(map);
						}
						break;
					}
				}else{
					if("true".equals(partMap.get("istimeout"))){
						logger.error(hostId+"获取缓存盘分区列表超时,错误输出:"+partMap.get("stderr"));
						throw new SystemException(hostId+"获取缓存盘分区列表超时");
					}
					logger.error(hostId+"获取缓存盘分区列表错误,错误输出:"+partMap.get("stderr"));
					throw new SystemException(hostId+"获取缓存盘分区列表错误:"+partMap.get("stderr"));
				}
			}else{
				logger.error(hostId+"获取缓存盘已分区列表错误,错误输出:"+retMap.get("stderr"));
				throw new SystemException(hostId+"获取缓存盘已分区列表错误:"+retMap.get("stderr"));
			}
		}
		logger.error("&&&&&&&&&&&&&&&&&&js="+js.toString());
		return js;		
	}
	
	
	
	/**
	 * 清除对应数据盘或者日志盘上的分区信息和lvm信息
	 * @param blockDevice
	 * @param hostId
	 */
	public static void clearLvmAndPartInfo(String blockDevice,String hostId) {
		List<String> partList = new ArrayList<String>();
		//1.获取lvm映射列表 
		Map<String, Object> partMap = RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("lsblk "+shellQuote(blockDevice)+" -o MAJ:MIN,TYPE")+" | grep lvm | awk '{print $1}'",30*1000L);
		
		if("true".equals(partMap.get("istimeout"))){
			logger.error(hostId+"获取LVM分区列表超时,错误输出:"+partMap.get("stderr"));
			throw new SystemException(hostId+"获取lvm分区列表超时");
		}
		if((Integer)partMap.get("ret")!=0){
			logger.error(hostId+"获取LVM分区列表超时,错误输出:"+partMap.get("stderr"));
			throw new SystemException(hostId+"获取LVM分区列表错误:"+partMap.get("stderr"));
		}
		logger.info(hostId+"&&&&&&&&&&&&&&&&&&&&&&&&&&&LVM分区集合partMap="+partMap.get("stdout"));
		String partStdout = (String) partMap.get("stdout");
		// Empty output yields an empty list, so neither wipe loop runs.
		partList = partStdout.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(partStdout.replaceAll("\r", "").trim().split("\n"));
		
		for (String part : partList) {		
		    logger.info(hostId+"&&&&&&&&&&&&&&&&&&&&&&&&&&&待擦除的dm设备号="+part);
			//lsblk命令查询出来类似这样的----253:0 ,截取:后面的dm盘号
			String dmNum = part.substring(part.lastIndexOf(":")+1);
			// Zeroes the first 2M of each device-mapper device; the result is not checked.
			RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("dd if=/dev/zero "+shellQuote("of=/dev/dm-"+dmNum)+" count=1 bs=2M"), 30*1000L); //快速擦除指定dm设备
		}
		
		try {
			// Pauses between zeroing and removing the device-mapper entries.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			logger.error("sleep", e);
		}
		for (String part : partList) {
			logger.info(hostId+"&&&&&&&&&&&&&&&&&&&&&&&&&&&待擦除的dm设备号="+part);
			//lsblk命令查询出来类似这样的----253:0 ,截取:后面的dm盘号
			String dmNum = part.substring(part.lastIndexOf(":")+1);
			//2.移除devicemapper
			for(int i=0;i<3;i++){ // 最多重试3次
				String cleanCmd = "ssh "+shellQuote(hostId)+" "+shellQuote("dmsetup remove "+shellQuote("/dev/dm-"+dmNum));
				Map<String, Object> resultMap = RunCommandUtil.exec(cleanCmd, 6*1000L);
				if((Integer)resultMap.get("ret") == 0){
					break;
				}else{
					logger.error(cleanCmd+"失败，errorInfo:"+resultMap.get("stdout"));
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.error("sleep", e);
				}
			}	
		} 	
		//3.清除lvm分区历史
		checkPvVg(blockDevice,hostId);
		// Only when LVM children were found is the disk rechecked; any lvm-type line still present
		// raises an error.
		if(!partList.isEmpty()){
			Map<String, Object> lvmMap = RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("lsblk "+shellQuote(blockDevice)+" -o TYPE")+" | grep lvm",30*1000L);
			if(lvmMap.get("stdout")!=null&&lvmMap.get("stdout").toString().indexOf("lvm")!=-1){
				logger.info(hostId+"清除裸设备LVM分区信息失败,lvmMap="+lvmMap.get("stdout"));
				throw new SystemException(hostId+"清除裸设备LVM分区信息失败");
			}
		}	
	}
	
	/**
	 * If pvdisplay reports a PV UUID, removes the volume group's device-mapper entries, the volume
	 * group and the physical volume, all forced and unchecked; the disk head is zeroed in every
	 * case.
	 */
	private static void checkPvVg(String blockDevice,String hostId){
		Map<String, Object> pvMap = RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("pvdisplay "+shellQuote(blockDevice)),30*1000L);
		if(pvMap.get("stdout")!=null&&pvMap.get("stdout").toString().indexOf("PV UUID")!=-1){
			logger.info(hostId+",磁盘["+blockDevice+"]对应pv信息="+pvMap.get("stdout"));
			Map<String, Object> vgMap = RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("pvdisplay "+shellQuote(blockDevice))+" | grep 'VG Name' | awk  '{print $3}'", 30*1000L);
			String vgName = (String) vgMap.get("stdout");
			
			if(vgName !=null && !"".equals(vgName.trim())){
				logger.info(hostId+",磁盘["+blockDevice+"]对应vg名称="+vgName);
				// The glob sits outside the inner quotes, so the remote shell expands it against
				// /dev/mapper; snapshot entries are removed before the rest.
				RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("dmsetup remove "+shellQuote("/dev/mapper/"+vgName.trim())+"*.snap.*"),30*1000L);//存在快照的写法
				RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("dmsetup remove "+shellQuote("/dev/mapper/"+vgName.trim())+"*"),30*1000L);
				RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("vgremove  "+shellQuote(vgName.trim())+" --force"), 30*1000L);
			}
			RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("pvremove  "+shellQuote(blockDevice)+" --force"), 30*1000L);
		}
		//擦除磁盘头部数据
		RunCommandUtil.exec("ssh "+shellQuote(hostId)+" "+shellQuote("dd if=/dev/zero "+shellQuote("of="+blockDevice)+" bs=1 count=2M"), 30*1000L);
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally, e.g. it's becomes 'it'\''s'; null becomes the text null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	
	/**
	 * Sends an OPERATE_SSHKEY_EVENT carrying the key to each target in order, sharing one content
	 * map; the first null reply or RET of "1" throws, and targets already handled keep the key.
	 */
	public static void configMonitorNodeSshPubKeyAccess(List<String> targetIds,String pubKey){
		BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
		String target = null;
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("host.pubKey", pubKey);
		for (String targetId : targetIds) {
			target = targetId;
			BaseEventObject eventObject = new BaseEventObject("OPERATE_SSHKEY_EVENT",content);
			eventObject.setTargetID(targetId);
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			if(retMap == null || "1".equals(retMap.get("RET")))
				throw new SystemException(target + "节点配置SSH免密认证失败");
		}
	}
	
	/**
	 * /etc/hosts is read once before the loop, so a host id repeated in the list is appended more
	 * than once.
	 */
	public static void configDeployHostsFile(List<Map<String, String>> osdHostList){
		Map<String, Object> resultMap = RunCommandUtil.exec("cat /etc/hosts", 5*1000L);
		String stdout = (String) resultMap.get("stdout");
		
		IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		for (Map<String, String> host : osdHostList) {
			String hostId = host.get("host.id");
			String ipaddress = host.get("host.register.address");
			if(!Pattern.compile("(?m)(^|\\s)" + Pattern.quote(hostId) + "(\\s|$)").matcher(stdout).find()){
				RunCommandUtil.exec("echo "+shellQuote(ipaddress)+" "+shellQuote(hostId)+" >> /etc/hosts", 5*1000L);
			}
			
		}
	}

	/**
	 * Ensures /root/.ssh exists, creates a config disabling strict host key checking only when
	 * none exists, generates a key if needed, and returns the public key or null.
	 */
	public static String getHostSshPubKey() {
		String sshKey = null;
		try {
			File configFileDir = new File("/root/.ssh");
			if(!configFileDir.exists()) configFileDir.mkdir();
			
			File configFile = new File("/root/.ssh/config");
			if(!configFile.exists()) {
				configFile.createNewFile();
				FileUtil.writeStrToFile("StrictHostKeyChecking no", "/root/.ssh/config", true);
			}
			
			File pubKeyFile = new File("/root/.ssh/id_rsa.pub");
			if(!pubKeyFile.exists()) {
				// expect answers each ssh-keygen prompt with Enter, taking the default key path
				// and an empty passphrase.
				String command = "expect -c  ' \n" +
						"  spawn /usr/bin/ssh-keygen \n" +
						"  expect \"*id_rsa):\"\n" +
						"  send \\r\n" +
						"  expect \"Enter passphrase\" \n" +
						"  send \\r\n" +
						"  expect \"Enter same\"\n" +
						"  send \\r\n" +
						"  expect eof\n" +
						"'";
				RunCommandUtil.exec(command, 5*1000L);
			}
			
			String stdout = FileUtil.readFileToStr("/root/.ssh/id_rsa.pub");
			// Content without ssh-rsa leaves the result null rather than throwing.
			if(stdout!=null && stdout.indexOf("ssh-rsa")>=0) sshKey = stdout.trim();
		} catch (Exception e) {
			logger.error("采集部署节点主机ssh免密访问公钥失败!", e);
			throw new SystemException("采集部署节点主机ssh免密访问公钥异常");
		}
		return sshKey;
	}
	
	/**
	 * Requires both a HEALTH_OK health report and equal total, up and in OSD counts; any other
	 * result throws.
	 */
	public static void checkCephClusterState(String hostId){
		String checkHealthCmd = "ssh "+shellQuote(hostId)+" ceph health ";
		Map<String, Object> healthMap = RunCommandUtil.exec(checkHealthCmd, 10*1000L);
		String healthStr = (String) healthMap.get("stdout");
		if((Integer)healthMap.get("ret") == 0){
			if(!healthStr.contains("HEALTH_OK")){
	    		throw new SystemException("CEPH集群健康状态为:"+healthStr+",请先恢复CEPH集群状态为HEALTH_OK再部署");
	    	}
		}else{
			throw new SystemException(hostId+"节点获取CEPH集群健康状态异常:"+healthMap.get("stderr"));
		}
		//检查CEPH集群是否存在未运行的OSD
		String checkAllOsdCmd = "ssh "+shellQuote(hostId)+" ceph osd stat -f json-pretty ";
		Map<String, Object> osdInfoMap = RunCommandUtil.exec(checkAllOsdCmd, 10*1000L);
		if((Integer)osdInfoMap.get("ret") == 0){
			String infoStr = (String) osdInfoMap.get("stdout");
			Map<String, Object> jsonData = JsonUtil.toMap(infoStr.trim());
			// The parsed JSON yields the nested osdmap object as a MorphDynaBean, whose counters
			// are read as Integers.
			MorphDynaBean bean = (MorphDynaBean) jsonData.get("osdmap");
			int numOsds = (Integer) bean.get("num_osds");
			int numUpOsds = (Integer) bean.get("num_up_osds");
			int numInOsds = (Integer) bean.get("num_in_osds");
			// Example: num_osds 6, num_up_osds 5, num_in_osds 6 fails this check and blocks the
			// deploy.
			if(!(numOsds==numUpOsds&&numOsds==numInOsds&&numUpOsds==numInOsds))
	    		throw new SystemException("CEPH集群中存在未运行OSD节点,请先恢复所有OSD节点状态再部署");
		}else{
			throw new SystemException(hostId+"获取CEPH运行状态OSD数量异常:"+osdInfoMap.get("stderr"));
		}
	}	
}

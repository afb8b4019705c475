/*
 * Copies a virtual machine template's disks to cache storages and later deletes those cached
 * copies. vmTempCacheToStorage handles one storage at a time. It records a tempcache resource in
 * the grid, marks the VM's operation lock and queues an offline-clone job inside one transaction.
 * cleanTempCache takes the tempcache records for the VM, rebuilds the same cached disk ids and
 * runs a blocking delete job for each one before removing the record. Failures are logged against
 * a system log entry per storage or cache and do not stop the remaining items.
 */
package com.cloud.resource.util;

import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟机缓存任务
 */
public class VmTempCacheUtil {

	public static final Logger log = LoggerFactory.getLogger(VmTempCacheUtil.class);
	
	/**
	 * 虚拟机缓存至存储
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void vmTempCacheToStorage(IGridData grid, List<String> cahcheStorageList, String vmId, String diskMD5){
		Map<String, String> vmInfo = grid.getResInfo(vmId);
		// The same transaction object is started and then committed or rolled back once per
		// storage, so a failed storage does not undo storages already committed.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		String tempCacheId;
		for(String storageId: cahcheStorageList){
			// A fresh id per storage means each target storage gets its own tempcache record and
			// log entry.
			tempCacheId = SystemUtil.getUUID();
			String logId = SystemLogUtil.saveLog("system", vmId, "", "",
					"缓存虚拟机模板", "实际参数：cahcheStorageId="+storageId+",tempCacheId="+tempCacheId, "3", "", "");
			try{
				trans.start();
				Map<String, String> newVmStorage = grid.getResInfo(storageId);
				Map<String, String> sourceVmStorage = grid.getResInfo(vmInfo.get("vm.storageid"));
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("vm.state", vmInfo.get("vm.state"));
				params.put("sourcevm.id", vmId);

				List<String> hosts = new ArrayList<String>();
				// 已绑定主机则使用绑定主机，否则查找能同时访问源存储和目标存储的主机
				if (vmInfo.containsKey("vm.host.bind")) {
					hosts.add(vmInfo.get("vm.host.bind"));
					params.put("vm.host.bind", vmInfo.get("vm.host.bind"));
				} else {
					List<String> sourceHosts = DataUtil.findHostListByStorage(vmInfo.get("vm.storageid"));
					List<String> targetHosts = DataUtil.findHostListByStorage(storageId);
					// retainAll keeps only hosts that can reach both storages: source hosts
					// [h1,h2] and target hosts [h2,h3] leave [h2].
					sourceHosts.retainAll(targetHosts);
					if (sourceHosts.size() == 0) {
						// Thrown inside the try, so it rolls back this storage only and the loop
						// moves on to the next one.
						throw new SystemException("未找到能同时访问克隆源(模板/虚拟机)和目标存储的物理主机,请检查存储主机关系及在线情况!");
					}
					hosts = sourceHosts;
				}

				List<Map<String,Object>> vdiskParams = new ArrayList<Map<String,Object>>();
				List<Map<String, String>> sourceVmDisks = grid.searchRes("vdisk.vmid",vmId);
				String newDiskId;
				for(Map<String, String> sourceVmDisk: sourceVmDisks){
					// Disk ids follow the rule later used by cleanTempCache: vmId "abc" with name
					// "vda" gives "abc_vda", while name "hda" with devname "sdb" gives "abc_sdb".
					newDiskId = vmId+"_"+sourceVmDisk.get("vdisk.name");
					if(!sourceVmDisk.get("vdisk.name").startsWith("vd")){
						newDiskId = vmId+"_"+sourceVmDisk.get("vdisk.devname");
					}
					// Hashtable rejects null values, so a missing size or file type throws here
					// and rolls back this storage; devname is therefore copied only when present.
					Map<String, Object> diskParam = new Hashtable<String, Object>();
					diskParam.put("vdisk.id", newDiskId);
					diskParam.put("vdisk.name", sourceVmDisk.get("vdisk.name"));
					diskParam.put("vdisk.size", sourceVmDisk.get("vdisk.size"));
					diskParam.put("vdisk.file.type", sourceVmDisk.get("vdisk.file.type"));
					// Disks are flagged as sub-disks only when the source VM's qemu type is
					// "parent".
					if("parent".equals(vmInfo.get("vm.qemu.type"))){
						diskParam.put("vdisk.issub", "true");
					}else{
						diskParam.put("vdisk.issub", "false");
					}
					diskParam.put("vdisk.storage.path", newVmStorage.get("storage.location"));
					// The source path is the source storage location joined with the original disk
					// id, not the new one.
					diskParam.put("vdisk.sourcepath", sourceVmStorage.get("storage.location")+File.separator+sourceVmDisk.get("vdisk.id"));
					if(sourceVmDisk.containsKey("vdisk.devname")){
						diskParam.put("vdisk.devname", sourceVmDisk.get("vdisk.devname"));
					}
					vdiskParams.add(diskParam);
				}
				grid.addRes(tempCacheId, "虚拟机模板["+vmInfo.get("vm.name")+"]的缓存对象", "tempcache", "虚拟机模板["+vmInfo.get("vm.name")+"]的缓存对象");
				grid.setAttribute(tempCacheId, "tempcache.tempid", "String", vmId);
				grid.setAttribute(tempCacheId, "tempcache.storageid", "String", storageId);
				// The record is created with state "1" before the clone job runs, and its initial
				// MD5 is the digest passed in by the caller.
				grid.setAttribute(tempCacheId, "tempcache.state", "String", "1");
				grid.setAttribute(tempCacheId, "tempcache.initmd5", "String", diskMD5);
				
				Map<String, Object> jobParams = new HashMap<String, Object>();
				jobParams.put("sourceVmStorageIsNeedVgAsyc", "forbidden");
				jobParams.put("host_list", hosts);
				jobParams.put("clone_jobargs", params);
				jobParams.put("storageId", storageId);
				jobParams.put("storage.location", newVmStorage.get("storage.location"));
				jobParams.put("storage.file.type", newVmStorage.get("storage.file.type"));
				jobParams.put("target.storage.type", newVmStorage.get("storage.type"));
				jobParams.put("source.storage.type", sourceVmStorage.get("storage.type"));
				jobParams.put("vdisk_jobargs", vdiskParams);
				// Lock value 11 tells other operations the VM is being cached; it is set in every
				// iteration, so it stays 11 while there are several storages.
				grid.setAttribute(vmId, "vm.optlock", "Long", "11");//域对象11为缓存虚拟机模板
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				jobThread.addJob("vmOffLineClone", jobParams, "缓存虚拟机模板", logId);
				// Committing after queuing the job means the grid writes and the queued job belong
				// to the same successful pass.
				trans.commit();
			}catch(Exception e){
				trans.rollback();
				log.error("缓存虚拟机模板业务层异常:", e);
				try{
					// Any failure while recording the error is swallowed so the loop can still
					// reach the remaining storages.
					DataUtil.handleExceptionAndSysLog(e, logId);
				} catch (Exception e1) {}
			}
		}
	}
	
	/**
	 * 清除对应缓存模板
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void cleanTempCache(IGridData grid, List<Map<String, String>> tempCacheList, String vmId){
		for(Map<String, String> data: tempCacheList){
			String tempVmId = data.get("tempcache.tempid");
			String storageId = data.get("tempcache.storageid");
			String cacheId = data.get("tempcache.id");
			// This is a substring test, not equality: a tempid of "ab" also matches vmId "abc".
			if(vmId.contains(tempVmId)){
				String startid = SystemUtil.getUUID();
				String sysLogId = SystemLogUtil.saveLog("system", cacheId, "", "", "删除缓存模板磁盘",
						"实际参数："+data, "2", startid, "");
				try{
					Map<String, String> dbStorage = grid.getResInfo(storageId);
					// Every cached disk id is built the same way as when the cache was made;
					// vmId + "_vda" is used when no disk of the template is found.
					List<Map<String, String>> cacheDisks = grid.searchRes("vdisk.vmid", vmId);
					List<String> diskIds = new ArrayList<String>();
					for(Map<String, String> cacheDisk: cacheDisks){
						String diskName = cacheDisk.get("vdisk.name");
						diskIds.add(vmId+"_"+(diskName.startsWith("vd") ? diskName : cacheDisk.get("vdisk.devname")));
					}
					if(diskIds.isEmpty()){
						// Falls back to the first-disk id when the VM has no disks left in the
						// grid.
						diskIds.add(vmId+"_vda");
					}
					List<String> scheduleHostIds = DataUtil.findHostListByStorage(storageId);
					for(String diskId: diskIds){
						Map<String, Object> jobparams = new HashMap<String, Object>();
						Map<String, Object> dbVDisk = new HashMap<String,Object>();
						dbVDisk.put("vdisk.id", diskId);
						dbVDisk.put("vdisk.file.type", dbStorage.get("storage.file.type"));
						jobparams.put("scheduleHostIds", scheduleHostIds);
						jobparams.put("vdisk", dbVDisk);
						jobparams.put("storage", dbStorage);
						
						Map<String, Object> jobargs = new HashMap<String, Object>();
						jobargs.put("jobparams", jobparams);
						jobargs.put("startid", startid);

						// Runs synchronously with a limit of 105000, one job per disk, all sharing
						// the same startid.
						JobRunUtil.executeJob("deleteVDisk", jobargs, 105000L);
					}
					// The cache record is removed only when no earlier step in this try has
					// thrown, so a failed delete keeps the record.
					grid.deleteResInfo(cacheId);
				}catch(Exception e){
					log.error("删除缓存模板磁盘异常", e);
					try{
						DataUtil.handleExceptionAndSysLog(e, sysLogId);
					}catch(Exception e1){}
				}
			}
		}
	}
	
}

/*
 * Handles the create, restore, delete, list and describe operations for virtual machine snapshots
 * whose records live in the grid resource store reached through IGridData. Create, restore and
 * delete follow the same path. They read the snapshot, its VM and the VM's storage, check state,
 * and write a system log entry. They then set the VM's "vm.optlock" attribute and hand the disk
 * work to a job through a Hashtable holding "snapshot_jobargs", "vdisk_jobargs", "startid" and
 * either a chosen host or a "host_list" of candidates. Snapshots are linked through
 * "snapshot.parentid": on non-file storage it points at the VM, and on file storage it points at
 * the earlier snapshot in the chain. Failures are logged with result code "1" and rethrown as
 * SystemException carrying the original message.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmSnapShot;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmSnapshot;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 虚拟机快照 */
public class VmSnapShotImpl implements IVmSnapShot {
	private static final Logger logger= LoggerFactory.getLogger(VmSnapShotImpl.class);
	
	/**
	 * Works in three stages: validation with no store writes, a transaction that stores the
	 * snapshot record, and then locking the VM and queuing the "vmSnapshot" job; an exception in
	 * any stage stops the later ones.
	 */
	@Override
	public Map<String, Object> createVmSnapshot(Map<String, Object> params) {
		String vmId=(String)params.get("snapshot.vmid");
		String snapshotName=(String)params.get("snapshot.name");
		String snapshotDesc=(String)params.get("snapshot.desc");
		ITransactionManager trans=DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		
		/** 快照创建在虚拟机所在存储层，预先查询出vm的基本数据信息 */
		String vmName=""; 
		String vmState="";
		String snapshotLocation="";
		String snapshotStorageFileType="";
		String snapshotId="";
		String vmHostBind="";
		String vmHostId = "";
		String storageId="";
		/** 快照的父ID */
		String parentid="";
		// tempName is the snapshot name given to the job; it equals snapshotName except on file
		// storage, where it becomes "snap." plus the name.
		String tempName="";
		String memoryLocation="";
		// Stays null unless the VM has neither a bound host nor a current host; in that case it
		// holds the storage's candidate hosts for the job.
		List<String> jobhosts = null;
		
		Map<String, String> vm=new HashMap<String, String>();
		List<Map<String, String>> vmDisks = new ArrayList<Map<String,String>>();
		try {
			/** 快照生成新的ID */	
			snapshotId = SystemUtil.getUUID();
			// Written back into params so that every failure log, which prints params, includes
			// the id of the snapshot that was attempted.
			params.put("snapshot.id", snapshotId);
			/** 如果没有输入快照名称，自动使用系统生成的名称 */
			if (snapshotName==null||"".equals(snapshotName)){
				snapshotName = VmSnapshot.genSnapname(vmId);
			}
			/** 参数合法性校验 */
			if(snapshotName.length()>30){
				throw new SystemException("快照名称长度不能大于30");
			}
			Map snapshotMap=new HashMap();
			snapshotMap.put("snapshot.vmid", vmId);
			snapshotMap.put("snapshot.name", snapshotName);
			VmSnapshot.checkNameLimitParam("快照名称", snapshotMap, "snapshot", true);
			ResParamUtil.checkLenthParam("快照描述", snapshotDesc);
			
			vm=grid.getResInfo(vmId);
			tempName = snapshotName;
			/** 校验是否超出了创建的最大限制 */
			String clusterId = vm.get("vm.clusterid");
			Map<String, String> cluster = grid.getResInfo(clusterId);
			// The limit is read from the VM's cluster configuration as a string and is only parsed
			// at the count check below, where a missing or non-numeric value throws
			// NumberFormatException and is reported through the catch.
			String maxsnapshotnum=cluster.get("cluster.config.maxsnapshotnum");
			
			/** 快照存放在虚拟机所在存储层 */
			storageId = vm.get("vm.storageid");
			Map<String, String> snapshotStorage = grid.getResInfo(storageId);
			vmState=vm.get("vm.state");
			vmName=vm.get("vm.name");
			ResParamUtil.checkResId("快照存储ID", storageId);
			/** 云主机绑定主机ID */
			vmHostBind=vm.get("vm.host.bind");
			/** 云主机所在主机id */
			vmHostId=vm.get("vm.hostid");
			
			/** 判断是否是FCSAN、ISCSI类型存储 */
			if("FCSAN".equals(snapshotStorage.get("storage.type")) || "ISCSI".equals(snapshotStorage.get("storage.type"))){
				/** 获取执行快照的主机 */
				String snapHostId=VmSnapshot.getSnapshotHostId(vmId);
				// On FCSAN or ISCSI storage, a non-empty host from getSnapshotHostId replaces the
				// VM's current host as the job target.
				if (!("").equals(snapHostId)) {
					vmHostId = snapHostId;
				}
			}
			
			// Candidate hosts are fetched only when both the bound host and the current host are
			// null or empty; the same bound, current, candidate-list order is applied again when
			// the job arguments are built.
			if ((vmHostBind==null||"".equals(vmHostBind)) && (vmHostId==null||"".equals(vmHostId))) {
				jobhosts=DataUtil.findHostListByStorage(storageId);
			}
			// Only state "1" (running, per the message) and "0" (stopped) pass; state "1" also
			// triggers the QGA, install-log and session checks below.
			if(!"1".equals(vmState)&&!"0".equals(vmState)){
				throw new SystemException("虚拟机状态不是运行或停止状态");
			}
			/** 子镜像虚拟机不允许创建快照 */
			if("sub".equals(vm.get("vm.qemu.type"))){
				throw new SystemException("子镜像虚拟机适用于运行测试环境,禁止使用快照");
			}
			/** 在线快照要求虚拟机支持个性化(已安装QGA) */
			if("1".equals(vmState)){
				if(!"true".equals(vm.get("vm.personable"))){
					throw new SystemException("请先安装QGA，检测支持个性化后再使用虚拟机在线快照功能。");
				}else{
					/**针对全新安装的虚拟机,需存在成功的关机记录才能创建在线快照 */
					String queryIsInstallVmSql = "select * from cloud_system_log where  OPERATE_TYPE = '全新安装虚拟机' and OPERATE_RESULT = '0' and OBJ_ID=?";
					List<Map> dataList = grid.searchData(new Object[]{vmId}, queryIsInstallVmSql);
					if(!dataList.isEmpty()){
						String querySql = "select * from cloud_system_log where  OPERATE_TYPE like '%关机%' and OPERATE_RESULT = '0' and OBJ_ID=?";
						List<Map> resList = grid.searchData(new Object[]{vmId}, querySql);
						if(resList.isEmpty()){
							throw new SystemException("针对全新安装的虚拟机,请在操作系统内部正常关机后,再启动虚拟机才能使用在线快照");
						}
					}
				}
			}
			/** 检测虚拟机是否存在异常会话 */
			if("1".equals(vmState))
				DataUtil.checkVmHostSessionAvailable(vmId);
			
			/** 检测虚拟机是否被锁定 */
			DataUtil.checkVmLocked(vm);	
			snapshotLocation = snapshotStorage.get("storage.location");
			snapshotStorageFileType = snapshotStorage.get("storage.file.type");	
			
			/** vm现有快照列表 */
			List<Map<String, String>> vmSnapShotList = grid.searchRes("snapshot.vmid", vmId);
			/** 超出限制后不允许新建 */
			if (Integer.valueOf(maxsnapshotnum)<vmSnapShotList.size()+1) {
				throw new SystemException("虚拟机 " + vmName + " 的快照数量已达上限，不能创建快照");
			}
			/** 文件型存储的虚拟机只允许创建一个快照 */
			if("file".equals(snapshotStorageFileType) && vmSnapShotList.size()>=1){
				throw new SystemException("虚拟机 " + vmName + "所在存储文件类型为FILE类型,快照数量上限为1个,请删除现有快照再创建.");
			}
			
			// Sets the chain link stored as snapshot.parentid: the VM id for block-style storage,
			// or the root found by getFileSnapRootName among the VM's existing snapshots for file
			// storage.
			if(!"file".equals(snapshotStorageFileType)){
				/** 不是文件型快照的直接挂在vm.id下 */
				parentid=vmId;
			}else{
				/** 文件型快照的父ID取自快照根 */
				tempName = "snap."+snapshotName;
				parentid =  VmSnapshot.getFileSnapRootName(vmSnapShotList, vmId);
			}
			/** 内存文件存放路径，只有在JOB中才能知道是否是带内存快照 */
			Map<String, String> memory_storage = grid.getResInfo("mirrors_storage");
			memoryLocation = memory_storage.get("storage.location");
			vmDisks = grid.searchRes("vdisk.vmid", vmId);
			// This first pass rejects shared or disabled disks before any size is summed, so one
			// such disk anywhere in the list stops creation.
			for (Map<String, String> vdisk : vmDisks) {
				if("sharedisk".equals(vdisk.get("vdisk.dev.type"))){
					throw new SystemException("该虚拟机含有共享磁盘,请先卸载共享磁盘");
				}
				/** 对于非可用状态磁盘不允许做快照 */
				if ("false".equals(vdisk.get("vdisk.enable"))) {
					throw new SystemException("该虚拟机磁盘"+vdisk.get("vdisk.name")+"为不可用状态,请先删除该磁盘");
				}
			}
			
			Long vmdisksize = 0L;
			for (Map<String, String> vdisk : vmDisks) {
				/** 统计该虚拟机所有磁盘的空间大小,判断存储空间是否足够 */
				if("disk".equals(vdisk.get("vdisk.dev.type"))){
					vmdisksize += Long.parseLong(vdisk.get("vdisk.size"));
				}
			}
			
			DataUtil.checkCephOptAllow(storageId);
			// The long total is narrowed through Integer.parseInt, which throws
			// NumberFormatException above 2147483647; that exception is caught below and rethrown
			// as a SystemException.
			DataUtil.checkStorageSizeEnough(storageId, Integer.parseInt(String.valueOf(vmdisksize)));	

		} catch (Exception e) {
			// Nothing has been written to the store at this point, so the failure path only logs
			// with result "1" and rethrows.
			logger.error("创建虚拟机快照业务异常",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
					"创建虚拟机快照",
					"实际参数："+params.toString(),
					"1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}

		// The record is stored with snapshot.enable false, and restoreVmSnapshot refuses snapshots
		// whose enable value is not "true".
		try {
			trans.start();
			Date createTime=new Date();		
			grid.addRes(snapshotId, snapshotName, "snapshot",  snapshotDesc);
			Map<String, Object> attrMap=new HashMap<String, Object>();
			attrMap.put("snapshot.id", snapshotId);
			
			// ismemcontains is only preset for running VMs, as a string, because whether memory
			// was saved is decided inside the job.
			if ("1".equals(vmState)) {
				/** 默认字符串型 */
				attrMap.put("snapshot.ismemcontains", "false");
			}
			attrMap.put("snapshot.name", snapshotName);
			attrMap.put("snapshot.desc", snapshotDesc);
			attrMap.put("snapshot.vmid", vmId);
			// File-type snapshots record the snapshot they follow; others record the VM.
			attrMap.put("snapshot.parentid", parentid);
			attrMap.put("snapshot.enable", false);
			attrMap.put("snapshot.createtime", new Timestamp(createTime.getTime()));
			grid.setAttributes(snapshotId, attrMap);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("创建虚拟机快照业务异常",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():SystemUtil.getStackTrace(e);
		
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
					"创建虚拟机快照",
					"实际参数："+params.toString(),
					"1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		// startid is a new UUID logged with result "3"; it is then replaced by the id returned
		// from addJob, which is the one the caller receives.
		String startid=SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
				"创建虚拟机快照",
				"实际参数："+params.toString(),
				"3", startid, "");
		try {
			// The lock value 5 is set only after the record is committed, and it is reset to "0"
			// in the catch if queuing fails.
			grid.setAttribute(vmId, "vm.optlock", "Long", "5");//加快照锁
			Map<String, Object> jobParams=new Hashtable<String, Object>();
			Map<String, Object> paramsMap=new HashMap<String, Object>();
			paramsMap.put("vmId", vmId);
			paramsMap.put("vmName", vmName);
			paramsMap.put("vmState", vmState);
			paramsMap.put("memoryLocation", memoryLocation);
			
			paramsMap.put("snapshotLocation", snapshotLocation);
			paramsMap.put("snapshotStorageFileType",snapshotStorageFileType);
			paramsMap.put("snapshotId", snapshotId);
			/**传递快照名 文件型快照的全名称为snap.xxx */
			paramsMap.put("snapshotName", tempName);
			paramsMap.put("osFamily", vm.get("vm.os.family"));
			
			// Host choice: the bound host goes in as "vmHostBind", otherwise the current host as
			// "vmHost", otherwise the candidate list as "host_list" at the job level.
			if(!("").equals(vmHostBind) && vmHostBind!=null){
				paramsMap.put("vmHostBind", vmHostBind);
			}else if(!("").equals(vmHostId) && vmHostId!=null){
				paramsMap.put("vmHost", vmHostId);
			}else{
				jobParams.put("host_list", jobhosts);
			}
			jobParams.put("snapshot_jobargs", paramsMap);
			jobParams.put("vdisk_jobargs", vmDisks);
			jobParams.put("startid", startid);
			JobThreadUtil jobThread= (JobThreadUtil)SpringUtil.getBean("jobThread");
			startid=jobThread.addJob("vmSnapshot", jobParams,"创建虚拟机快照" ,logId);

		} catch (Exception e) {
			logger.error("创建虚拟机快照业务异常",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():SystemUtil.getStackTrace(e);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");//失败释放快照锁
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
					"创建虚拟机快照",
					"实际参数："+params.toString(),
					"1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		// The result carries "startid" and a nested "result" map that holds only the new snapshot
		// id.
		Map resultMap=new HashMap();
		Map<String, Object> resMap=new HashMap<String, Object>();
		resMap.put("snapshot.id", snapshotId );
		resultMap.put("startid", startid);
		resultMap.put("result", resMap);
		return resultMap;
	}

	/**
	 * The snapshot restores only when all of these hold: the VM is stopped, the snapshot is
	 * enabled, no memory file is present on file storage, the Ceph check passes, the snapshot is
	 * at least one minute old, and the VM is not locked.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, Object> restoreVmSnapshot(Map<String, Object> params) {
		String snapShotId=(String) params.get("snapshot.id");
		IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		
		String snapShotName="";
		String startid = "";
		String vmId=null;
		String hostId = "";
		String storageId = "";
		String memoryLocation="";
		
		List<String> jobletHosts=null;
		Map<String, String> snapShotMap= new HashMap<String, String>();
		// Starts as an empty map, so the failure log's vm.get("vm.name") returns null instead of
		// throwing when the failure happened before the VM was read.
		Map<String, String> vm= new HashMap<String, String>();
		Map<String, String> snapShotStorage = new HashMap<String, String>();
		
		/**
		 * 快照编号、虚拟机状态校验
		 * */
		try {
			 ResParamUtil.checkResId("快照编号",snapShotId);
			 snapShotMap=grid.getResInfo(snapShotId);
			 snapShotName=snapShotMap.get("snapshot.name");
			 vmId=snapShotMap.get("snapshot.vmid");
			 vm=grid.getResInfo(vmId);
			 storageId = vm.get("vm.storageid");
			 snapShotStorage = grid.getResInfo(storageId);
			 String state=vm.get("vm.state");
			 if (!"0".equals(state)) {
				 throw new SystemException("虚拟机不是停止状态,不能恢复快照");
			 }
			 // A missing snapshot.enable makes Boolean.valueOf return false, so such snapshots are
			 // treated as unavailable.
			 boolean enable=Boolean.valueOf(snapShotMap.get("snapshot.enable"));
			 if (!enable) {
				 throw new SystemException("该快照不可用");
			 }
			if (vm.get("vm.memfile.path")!=null&&!("").equals(vm.get("vm.memfile.path")) 
					&& "file".equals(snapShotStorage.get("storage.file.type"))) {
				throw new SystemException("当前虚拟机为带内存关机状态,FILE类存储虚拟机不能恢复快照");
			}
			DataUtil.checkCephOptAllow(storageId);	
			/** 快照创建1分钟后才允许恢复 */
			String createTime=snapShotMap.get("snapshot.createtime");
			Calendar cal=Calendar.getInstance();
		    // snapshot.createtime must match "yyyy-MM-dd HH:mm:ss"; a value that does not parse
		    // throws ParseException, which the catch reports.
		    cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createTime));
		    long current=System.currentTimeMillis();
		    // Integer division truncates, so a snapshot created 59 seconds ago gives 59000/1000/60
		    // = 0 and is refused, while one created 61 seconds ago gives 1 and passes.
		    long minutes =(current- cal.getTimeInMillis())/1000/60;
		    if (minutes<1) {
				throw new SystemException("快照创建1分钟内不允许恢复,请稍后再试");
			}
		    /** 校验该虚拟机是否被锁定 */
			DataUtil.checkVmLocked(vm);
			/** 优先使用虚拟机绑定的主机 */
			hostId=vm.get("vm.host.bind");
			
			if("FCSAN".equals(snapShotStorage.get("storage.type"))||"ISCSI".equals(snapShotStorage.get("storage.type"))){
				hostId= VmSnapshot.getSnapshotHostId(vmId);
			
			}
			
			// When no host is chosen, the storage's candidate hosts go to the job as "host_list".
			if (hostId==null||"".equals(hostId)) {
				 jobletHosts=DataUtil.findHostListByStorage(storageId);
			}
		} catch (Exception e) {
			logger.error("恢复虚拟机快照业务异常:",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():"恢复虚拟机快照业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vm.get("vm.name"), params.get("handlers_ip"),
					"恢复虚拟机快照",
					"实际参数："+params.toString(),
					"1", startid,e.getMessage());
			throw new SystemException(errorInfo);
		}	
		
		/**
		 * 开始执行恢复job
		 * */
		String logId=  SystemLogUtil.saveLog(params.get("handlers"), vmId, vm.get("vm.name"), params.get("handlers_ip"),
				"恢复虚拟机快照",
				"实际参数："+params.toString(),
				"3", startid, "");
		try {
			// Lock value 6 marks a restore in progress; the catch below resets it to "0".
			grid.setAttribute(vmId, "vm.optlock", "Long", "6");//加恢复快照的锁
			Map<String, Object> jobParams=new Hashtable<String, Object>();
			String snapShotLocation=snapShotStorage.get("storage.location");
			String snapShotStorageFileType=snapShotStorage.get("storage.file.type");
			/** 增加内存相关路径 */
			Map<String, String> memory_storage = grid.getResInfo("mirrors_storage");
			memoryLocation = memory_storage.get("storage.location");
			List<Map<String, String>> vmDisks = grid.searchRes("vdisk.vmid", vmId);
			/**
			 * 恢复快照对应的磁盘
			 */
			List<Map<String, String>> restoreSnapDisks = new ArrayList<Map<String, String>>();
			// With a comma-separated suffix list, only disks whose id equals vmId plus one of the
			// suffixes are restored; for suffixes "a,b", only disks with id vmId+"a" or vmId+"b"
			// are included. Without a list, every disk of the VM is restored.
			if(snapShotMap.get("snapshot.disksuffixlist")!=null&&!"".equals(snapShotMap.get("snapshot.disksuffixlist"))){
				List<String> disksuffixlist =Arrays.asList(snapShotMap.get("snapshot.disksuffixlist").split(","));
				out:for(Map<String, String> vdisk:vmDisks){
					for(String suffix:disksuffixlist){
						if((vmId+suffix).equals(vdisk.get("vdisk.id"))){
							restoreSnapDisks.add(vdisk);
							continue out;
						}
					}
				}
			}else{
				restoreSnapDisks = vmDisks;
			}
			
			Map<String, Object> paramsMap=new HashMap<String, Object>();
			if(hostId!=null&&!"".equals(hostId)){
				paramsMap.put("hostId", hostId);
			}else{
				jobParams.put("host_list", jobletHosts);
			}
			
			String memsnap=snapShotMap.get("snapshot.ismemcontains");
			List<Map> snapShot=null;
			List<String> snapList=new ArrayList<String>();
			List<String> snapName=new ArrayList<String>();
			String tempId=snapShotId;
			snapList.add(tempId);
			snapName.add(snapShotName);
			// Follows the parentid links downward from the chosen snapshot, taking the first child
			// at each step: if S1 has child S2 and S2 has child S3, snapList becomes [S1, S2, S3].
			do {
				snapShot=grid.searchAttribute("snapshot.parentid", tempId);
				if (snapShot.size()>0) {
					String ID=(String) snapShot.get(0).get("ID");
					snapList.add(ID);
					snapName.add((String) grid.getAttibuteValue(ID, "snapshot.name"));
					tempId=ID;
				}
			} while (snapShot.size()>0);
			
			paramsMap.put("vmId", vmId);
			paramsMap.put("storageLocation", snapShotLocation);			
			paramsMap.put("snapShotStorageFileType",snapShotStorageFileType);
			// The same snapshot id is passed under both "snapShoId" and "snapShotId1".
			paramsMap.put("snapShoId",  snapShotId);
			paramsMap.put("snapShotId1",  snapShotId);
			paramsMap.put("memsnap", memsnap);
			paramsMap.put("snapShotName", snapShotName);
			paramsMap.put("snapList", snapList);
			paramsMap.put("memoryLocation", memoryLocation);
			
			jobParams.put("snapshot_jobargs", paramsMap);
			jobParams.put("vdisk_jobargs", restoreSnapDisks);
			jobParams.put("startid", startid);
			JobThreadUtil jobThread= (JobThreadUtil)SpringUtil.getBean("jobThread");
			// The job is queued before the LV cleanup below, and the cleanup covers every disk of
			// the VM, not only the restored subset.
			startid=jobThread.addJob("snapRestore", jobParams,"恢复虚拟机快照" ,logId);
			
			if("FCSAN".equals(snapShotStorage.get("storage.type"))|| "ISCSI".equals(snapShotStorage.get("storage.type"))){

				/** 查询出该虚机所有磁盘名 */
				List<String> lvIdList = new ArrayList<String>();
				for (Map<String, String> vdiskMap : vmDisks) {
					String snapId = snapShotMap.get("snapshot.id");
					String snapLvName ="";
					// The LV name is the disk id, then ".snap.", then the first 8 characters of
					// the snapshot id; snapshot id "1234abcd-..." gives "<diskid>.snap.1234abcd".
					// An id shorter than 8 characters throws StringIndexOutOfBoundsException.
					snapLvName=vdiskMap.get("vdisk.id")+".snap."+snapId.substring(0, 8);
					lvIdList.add(snapLvName);
				}
				
				/** 删除主机上快照临时卷及快照相关的dm临时镜像设备 */
				DataUtil.syncLvDmClean(storageId, lvIdList, "true");
			}
			
		} catch (Exception e) {
			logger.error("恢复虚拟机快照业务异常:",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():"恢复虚拟机快照业务层异常";
			// This also runs when the LV cleanup fails after the job is already queued; the lock
			// is reset to "0" in either case.
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");//job执行过程出现任何异常，释放快照锁
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vm.get("vm.name"), params.get("handlers_ip"),
					"恢复虚拟机快照",
					"实际参数："+params.toString(),
					"1", startid,e.getMessage());
			throw new SystemException(errorInfo);
		}
		
		Map<String, Object> resultMap=new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Validates the request, logs with result "2", sets lock 18, runs the "deleteSnapshot" job,
	 * optionally cleans up LVs, then removes the metadata in a transaction, and resets the lock in
	 * a finally block.
	 */
	@Override
	public Map<String, Object> deleteVmSnapshot(Map<String, Object> params) {
		/**
		 * 参数提取
		 * */

		IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		String startid = SystemUtil.getUUID();
		Map<String, Object> jobParams=new Hashtable<String, Object>();
		
		//快照id.快照名称、云主机id、云主机名、存储位置、存储数据类型(FILE、BLOCK、LVM等)、存储lv路径、是否带内存快照
		String snapShotId = null; String vmId = null; String vmName = null; String snapShotLocation = null;
		String snapShotStorageFileType = null; String snapShotName = null;  String vmHostBind = null;
		 //存储id、vm的状态
		String vmHostId = null; String snapShotStorageId = null; String state = null; String memoryLocation="";
		String memsnap="";
		/** 父快照id */
		String parentid=null;
		
		List<String> jobhosts = null;
		List<Map<String, String>> vmDisks = null;
		Map<String, String> snapShot = null;
		List<Map<String, String>> restoreSnapDisks = new ArrayList<Map<String, String>>();
		Map<String, String> storageMap = null;
		
		/**
		 * 快照编号、虚拟机状态校验
		 * */
		try {
			/** 属性提取 */
			snapShotId = (String) params.get("snapshot.id");
			ResParamUtil.checkResId("快照ID", snapShotId);
			Map<String, String> vmSnapShot=grid.getResInfo(snapShotId);
			vmId = vmSnapShot.get("snapshot.vmid");
			/** 唯一传递的快照名 */
			snapShotName = vmSnapShot.get("snapshot.name");
			Map<String, String> vm = grid.getResInfo(vmId);
			
			snapShotStorageId=vm.get("vm.storageid");
			storageMap = grid.getResInfo(snapShotStorageId);
			/** 如果是fcsan或iscsi存储的话，获取快照绑定主机 */
			vmHostId = vm.get("vm.hostid");
			vmHostBind = vm.get("vm.host.bind");
			// On FCSAN or ISCSI storage the snapshot host becomes the target; if there is none and
			// the bound host is exactly "", the VM's current host is used instead.
			if("FCSAN".equals(storageMap.get("storage.type"))|| "ISCSI".equals(storageMap.get("storage.type"))){
				String snapHostId= VmSnapshot.getSnapshotHostId(vmId);
				if (!("").equals(snapHostId)) {
					vmHostBind = snapHostId;
				}else if("".equals(vmHostBind)){
					vmHostBind = vmHostId;
				}
			}
			
			
			if((vmHostBind==null||"".equals(vmHostBind))){
				jobhosts=DataUtil.findHostListByStorage(snapShotStorageId);
			}

			state = vm.get("vm.state");
			/**file类存储中非停止状态的虚拟机不允许删除可用快照*/
			if("true".equals(vmSnapShot.get("snapshot.enable"))
					&& !"0".equals(state) && "file".equals(storageMap.get("storage.file.type"))){
				throw new SystemException("file类存储中的虚拟机只能离线状态删除快照!");
			}
			if (vm.get("vm.memfile.path")!=null&&!("").equals(vm.get("vm.memfile.path")) && "0".equals(state) && "file".equals(storageMap.get("storage.file.type")) ) {
				throw new SystemException("当前虚拟机为带内存关机状态,FILE类存储虚拟机不能删除快照");
			}
			vmName = vm.get("vm.name");
			/** 传递到后台做异步删除 */
			memsnap = vmSnapShot.get("snapshot.ismemcontains");
			/** 校验该虚拟机是否被锁定 */
			DataUtil.checkVmLocked(vm);
			// Re-reads the same snapshot record; this copy supplies parentid and the snapshot id
			// for LV names after the validation block.
			snapShot = grid.getResInfo(snapShotId);
			/** 检测存储是否允许操作 */
			DataUtil.checkCephOptAllow(snapShotStorageId);
			Map<String, String> snapShotStorage = grid.getResInfo(snapShotStorageId);
			snapShotLocation=snapShotStorage.get("storage.location");
			snapShotStorageFileType=snapShotStorage.get("storage.file.type");
			vmDisks = grid.searchRes("vdisk.vmid", vmId);
			/**
			 * 快照对应的磁盘
			 */
			if(vmSnapShot.get("snapshot.disksuffixlist")!=null&&!"".equals(vmSnapShot.get("snapshot.disksuffixlist"))){
				List<String> disksuffixlist =Arrays.asList(vmSnapShot.get("snapshot.disksuffixlist").split(","));
				out:for(Map<String, String> vdisk:vmDisks){
					String vdiskId = vdisk.get("vdisk.id");
					for(String suffix:disksuffixlist){
						// A suffix is matched against the last four characters of the disk id,
						// unlike restore, which matches vmId plus the suffix; a disk id shorter
						// than four characters throws here and fails validation.
						if(suffix.equals(vdiskId.subSequence(vdiskId.length()-4, vdiskId.length()))){
							restoreSnapDisks.add(vdisk);
							continue out;
						}
					}
				}
			}else{
				restoreSnapDisks = vmDisks;
			}
		} catch (Exception e) {
			logger.error("删除虚拟机快照业务异常:",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():"删除虚拟机快照业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
					"删除虚拟机快照",
					"实际参数："+params.toString(),
					"1", "",e.getMessage());
			throw new SystemException(errorInfo);
		} 

		String sysLogId=SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
				"删除虚拟机快照",
				"实际参数："+params.toString(),
				"2", startid, "");
		
		/**
		 * 开始删除快照job
		 * */
		String snapFoot = null;
		try {
			
			Map<String, Object> paramsMap=new HashMap<String, Object>();
			paramsMap.put("vmId", vmId);
			paramsMap.put("vmName", vmName);
			paramsMap.put("vmState", state);
			paramsMap.put("memsnap", memsnap);
			paramsMap.put("memoryLocation", memoryLocation);
			paramsMap.put("snapShotLocation",snapShotLocation);
			paramsMap.put("snapShotStorageFileType",snapShotStorageFileType);
			paramsMap.put("snapShotId",  snapShotId);
			paramsMap.put("snapShotName", snapShotName);
			// On file storage, the first of the VM's snapshots with snapshot.foot "true" is sent
			// to the job as "snapFoot", and its record is also deleted from the metadata
			// afterwards.
			if("file".equals(snapShotStorageFileType)){
				List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", vmId);
				for (Map<String, String> snap : snapShots) {
					if(snap.get("snapshot.foot")!=null && "true".equals(snap.get("snapshot.foot"))){
						snapFoot = snap.get("snapshot.id");
						paramsMap.put("snapFoot", snapFoot);
						break;
					}
				}
			}
			parentid = snapShot.get("snapshot.parentid");
			
			// file型快照拼接规则
			if ("file".equals(snapShotStorageFileType)) {
				// snapShotId0 is "vm" plus the VM id on file storage. Otherwise it is "vm" plus
				// the first 8 characters of the parent when the parent is a VM, "." plus the first
				// 8 characters of the parent snapshot's id when the parent is a snapshot, and ""
				// when the parent is neither.
				paramsMap.put("snapShotId0", "vm"+vmId);
			}else if (grid.getAttibuteValue(parentid, "snapshot.id")==null && grid.getAttibuteValue(parentid, "vm.id")!=null) {
				//第一个快照
				paramsMap.put("snapShotId0", "vm"+parentid.substring(0, 8));
			}else if (grid.getAttibuteValue(parentid, "snapshot.id")!=null) {
				paramsMap.put("snapShotId0", "."+grid.getAttibuteValue(parentid, "snapshot.id").toString().substring(0, 8));
			}else{
				paramsMap.put("snapShotId0", "");
			}
			if(!("").equals(vmHostBind)&&vmHostBind!=null){
				paramsMap.put("vmHostBind", vmHostBind);
			}else{
				jobParams.put("host_list", jobhosts);
			}
			
			
			jobParams.put("snapshot_jobargs", paramsMap);
			jobParams.put("vdisk_jobargs", restoreSnapDisks);
			jobParams.put("startid", startid);
			// Lock 18 is set just before the job, after the log entry, so validation failures
			// never leave the VM locked.
			grid.setAttribute(vmId, "vm.optlock",  "18");// job开始前加锁
			
			// Unlike create and restore, which queue with addJob, this calls executeJob with a
			// timeout of 20*60*1000 = 1,200,000 ms (20 minutes), and the metadata removal below
			// runs only after it returns.
			JobRunUtil.executeJob("deleteSnapshot", jobParams,20*60*1000l);
			
			if("FCSAN".equals(storageMap.get("storage.type"))|| "ISCSI".equals(storageMap.get("storage.type"))){
			
				/** 查询出该虚机所有磁盘名 */
				List<String> lvIdList = new ArrayList<String>();
				for (Map<String, String> vdiskMap : vmDisks) {
					String snapId = snapShot.get("snapshot.id");
					String snapLvName = "";
					snapLvName=vdiskMap.get("vdisk.id")+".snap."+snapId.substring(0, 8);
					lvIdList.add(snapLvName);
				}
				
				/** 删除主机上快照临时卷及快照相关的dm临时镜像设备 */
				DataUtil.syncLvDmClean(storageMap.get("storage.id"), lvIdList, "true");
			}
			
		} catch (Exception e) {
			// The catch resets the lock and passes the error to handleExceptionAndSysLog without
			// rethrowing, so whether metadata removal still runs depends on whether that call
			// throws.
			grid.setAttribute(vmId, "vm.optlock",  "Long", "0");// job失败解锁
			logger.error("删除虚拟快照JOB异常",e);
			
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		
		
		ITransactionManager trans=DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		
		try {
			trans.start();				
			
			/**将子快照的父ID指向本快照的父ID(file类快照) */
			if("file".equals(snapShotStorageFileType)) {
				// On file storage, the first snapshot whose parentid points at the deleted one is
				// relinked to the deleted snapshot's own parent, so the chain skips the removed
				// link.
				List<Map<String, String>> snapShot0 = grid.searchRes("snapshot.parentid", snapShotId);
				if(snapShot0.size()>0){
					Map<String, String> temp=snapShot0.get(0);
					grid.setAttribute(temp.get("snapshot.id"), "snapshot.parentid", parentid);
				}
			}
			/**
			 * 在元数据中删除快照
			 * */
			grid.deleteResInfo(snapShotId);
			if(snapFoot!=null && !"".equals(snapFoot)){
				grid.deleteResInfo(snapFoot);
			}
			
			trans.commit();		
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除虚拟机快照元数据异常:",e);
			// After rollback, the snapshot is marked disabled outside the transaction, so
			// restoreVmSnapshot will refuse it.
			grid.setAttribute(snapShotId, "snapshot.enable", Boolean.valueOf(false));
			String errorInfo=e.getMessage()!=null ? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
					"删除虚拟机快照",
					"实际参数："+params.toString(),
					"1", startid,errorInfo);
			throw new SystemException(e.getMessage());
		}finally{
			// Runs on both success and failure, so the VM lock is always back to "0" after the
			// metadata step.
			grid.setAttribute(vmId, "vm.optlock",  "Long", "0");// 操作完后解锁
		}

		Map<String, Object> resultMap=new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}	

	/**
	 * Returns the VM's snapshot records under the key "result"; only the VM id is checked, and
	 * failures are logged without an object id.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map<String, Object> getVmSnapshot(Map<String, Object> params) {
		Map<String, Object> rmap = new HashMap<String, Object>();
		List<Map<String, String>> rlist = new  ArrayList<Map<String, String>>();
		String vmId=(String)params.get("snapshot.vmid");
		IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		
		try {
			ResParamUtil.checkResId("虚拟机ID", vmId);	
			rlist = grid.searchRes("snapshot.vmid", vmId);
			rmap.put("result", rlist);
		} catch (Exception e) {
			logger.error("获取虚拟机快照列表异常:",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"查询虚拟机快照",
					"实际参数："+params.toString(),
					"1", "",errorInfo);
			throw new SystemException(errorInfo);
		}
		
		return rmap;
	}

	/**
	 * Only the description can change, and only when the "snapshot.desc" key is present; the
	 * method returns null on success.
	 */
	@Override
	public Map<String, Object> modifyVmSnapshot(Map<String, Object> params) {
		String snapShotId = (String) params.get("snapshot.id");
		String snapShotDesc = (String) params.get("snapshot.desc");
		ITransactionManager trans=DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
				
		try {
			trans.start();
			Map<String, Object> attrMap=new HashMap<String, Object>();
			ResParamUtil.checkResId("快照ID", snapShotId);
			
			// A key that is present with a null value still goes through the length check and is
			// written.
			if(params.containsKey("snapshot.desc")){
				ResParamUtil.checkLenthParam("快照描述", snapShotDesc);
				attrMap.put("snapshot.desc", snapShotDesc);
			}
			
			IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
			attrMap.put("snapshot.id", snapShotId);
			grid.setAttributes(snapShotId, attrMap);			
			// The success log is written inside the transaction, before commit, so a commit
			// failure produces both a success entry and a failure entry.
			SystemLogUtil.saveLog(params.get("handlers"), snapShotId, "", params.get("handlers_ip"),
					"修改虚拟机快照信息",
					"实际参数："+params.toString(),
					"0", "","");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改虚拟机快照信息异常:",e);
			String errorInfo=e.getMessage()!=null ? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), snapShotId, "", params.get("handlers_ip"),
					"修改虚拟机快照信息异常",
					"实际参数："+params.toString(),
					"1", "",errorInfo);
			throw new SystemException(errorInfo);
		}
	
		return null;
	}

	
}

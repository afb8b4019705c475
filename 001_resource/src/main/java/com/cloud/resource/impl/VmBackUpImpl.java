/*
 * Validates and launches virtual machine backup operations (create, restore and delete), and also
 * lists backups and edits their descriptions, all against resource records read from and written
 * to an IGridData service obtained through Activator. Each mutating method follows the same
 * sequence: a validation block whose failures are logged with result "1" and rethrown as
 * SystemException, then a system log entry whose id is passed to later steps, then grid writes
 * inside a DatabaseUtil transaction or a job dispatch. Create and restore set the VM's vm.optlock
 * attribute before queuing an asynchronous job on the "jobThread" bean, and set it back to "0" if
 * any step of that dispatch block throws. Delete runs its job through JobRunUtil and then removes
 * the backup record.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmBackUp;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmBackup;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟机备份实现类
 * 
 */
public class VmBackUpImpl implements IVmBackUp {

	private static final Logger logger = LoggerFactory.getLogger(VmBackUpImpl.class);

	/**
	 * 创建虚拟机备份
	 */
	@Override
	public Map<String, Object> createVmBackUp(Map<String, Object> params) {
		// Declared outside the try so the catch can log the VM id and name once loading has
		// succeeded, and empty strings before that.
		Map<String, String> dbVm = null;  
		List<Map<String, String>> vmDisks = null;
		// Filled during validation and used later only as the scheduling host list when the VM is
		// stopped.
		List<String> vmAndBackupStorageHostList = null;
		
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkResId("虚拟机编号",
					params.get("backup.vmid"));
			// getResInfo returns the VM's attributes as a map keyed by names such as "vm.state"
			// and "vm.storageid".
			dbVm = grid.getResInfo( params.get("backup.vmid").toString());
			
			//检查虚拟机状态为停止或运行
			if (!("0".equals(dbVm.get("vm.state")) || "1".equals(dbVm.get("vm.state")))) {
				throw new SystemException("虚拟机状态不是停止或运行状态，不能备份");
			}
			
			if("sub".equals(dbVm.get("vm.qemu.type"))){
				throw new SystemException("子镜像虚拟机适用于运行测试环境,禁止使用备份");
			}
			
			// For a running VM with a successful fresh-install log entry, at least one successful
			// log entry whose type contains 关机 must also exist, or online backup is refused. A
			// running VM with no install record passes this check.
			if("1".equals(dbVm.get("vm.state"))) {
				String queryIsInstallVmSql = "select * from cloud_system_log where  OPERATE_TYPE = '全新安装虚拟机' and OPERATE_RESULT = '0' and OBJ_ID=?";
				List<Map> dataList = grid.searchData(new Object[] { dbVm.get("vm.id")}, queryIsInstallVmSql);
				if (!dataList.isEmpty()) {
					String querySql = "select * from cloud_system_log where  OPERATE_TYPE like '%关机%' and OPERATE_RESULT = '0' and OBJ_ID=?";
					List<Map> resList = grid.searchData(new Object[] { dbVm.get("vm.id")}, querySql);
					if (resList.isEmpty()) {
						throw new SystemException("针对全新安装的虚拟机,请在操作系统内部正常关机后,再启动虚拟机才能在线备份");
					}
				}
			}
			// The lock check runs only after the state and sub-image checks have passed.
			DataUtil.checkVmLocked(dbVm);
			Map<String, String> vmStorage = grid.getResInfo(dbVm.get("vm.storageid"));
			// On file-type storage, any existing snapshot of the VM blocks the backup.
			if("file".equals(vmStorage.get("storage.file.type"))){
				List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", (String)params.get("backup.vmid"));
				if(snapShots != null && snapShots.size() > 0) {
					throw new SystemException("file存储中的虚拟机必须先删除快照,才能备份");
				}
			}
			
			// A null, empty or whitespace-only name is replaced by a generated one based on the VM
			// id; any other name is validated as given.
			if(params.get("backup.name") == null || params.get("backup.name").toString().trim().equals("")){
				params.put("backup.name", VmBackup.getBackupName(params.get("backup.vmid").toString()));
			}else{
				ResParamUtil.checkNameLimitParam("备份名称", params.get("backup.name"),"backup",true);
			}
			
			//查找虚拟机所属集群
			Map<String, String> dbCluster = grid.getResInfo(dbVm.get("vm.clusterid"));
			//检查和修改备份的存储
			// A blank target falls back to the cluster's default storage, after checking it
			// against the VM's storage type. A cluster without a default is an error.
			if (params.get("backup.storage") == null
					|| "".equals(params.get("backup.storage").toString().trim())) {
				if(dbCluster.get("cluster.storage.defaultid") == null || "".equals(dbCluster.get("cluster.storage.defaultid"))){
					throw new SystemException("虚拟机所属集群未设置默认主存储");
				}else {
					DataUtil.checkStorageType(dbVm.get("vm.storageid"), dbCluster.get("cluster.storage.defaultid"));
					params.put("backup.storage", dbCluster.get("cluster.storage.defaultid"));
				}
			}
			// Reads the type of the chosen target, which may be the cluster default substituted
			// just above.
			String storageType = (String) grid.getAttibuteValue((String) params.get("backup.storage"), "storage.type");
			//非NFS存储需校验存储编号
			if(!"NFS".equals(storageType)) {
				if("1".equals(dbVm.get("vm.state"))){
					DataUtil.checkStorageType(dbVm.get("vm.storageid"),
							(String) params.get("backup.storage"));
				}
				ResParamUtil.checkResId("存储编号", params.get("backup.storage"));
			}

			if(params.get("backup.desc") != null){
				ResParamUtil.checkLenthParam("备份描述", params.get("backup.desc"));
			}else{
				params.put("backup.desc", params.get("backup.desc") == null ? "" :params.get("backup.desc") );
			}
				
			//检查备份数量上限
			List<Map<String, String>> vmBackUpList =  grid.searchRes("backup.vmid", dbVm.get("vm.id"));
			String maxbackupnum = dbCluster.get("cluster.config.maxbackupnum");
			// Counts the new backup as well: with maxbackupnum "3" and 3 existing backups, 3 < 4
			// rejects; with 2 existing, 3 < 3 is false and the backup proceeds. A missing or
			// non-numeric setting makes Integer.valueOf throw, and the catch below reports it.
			if(Integer.valueOf(maxbackupnum) < vmBackUpList.size() + 1){
				throw new SystemException("该虚拟机的备份数量已达上限，不能备份");
			}
			
			//备份磁盘不能大于存储剩余容量
			Long vmdisksize = 0L;
			vmDisks = grid.searchRes("vdisk.vmid", dbVm.get("vm.id"));
			// Any shared disk or disabled disk rejects the whole backup; the remaining disk sizes
			// are summed to check free space on the target.
			for (Map<String, String> vdisk : vmDisks) {
				if("sharedisk".equals(vdisk.get("vdisk.dev.type"))){
					throw new SystemException("该虚拟机含有共享磁盘,请先卸载共享磁盘");
				}
				if ("false".equals(vdisk.get("vdisk.enable"))) {
					throw new SystemException("该虚拟机磁盘"+vdisk.get("vdisk.name")+"为不可用状态,请先删除该磁盘");
				}
				vmdisksize = vmdisksize + Long.parseLong(vdisk.get("vdisk.size"));
			}
			//清理不可用盘
			Iterator<Map<String, String>> iterator = vmDisks.iterator();
			while (iterator.hasNext()) {
				String enable = iterator.next().get("vdisk.enable");
				if ("false".equals(enable)) {
					iterator.remove();
				}
			}
			
			DataUtil.checkCephOptAllow(dbVm.get("vm.storageid"));
			DataUtil.checkCephOptAllow((String) params.get("backup.storage"));
			
			DataUtil.checkStorageSizeEnough(params.get("backup.storage"),
					vmdisksize.intValue());
			// Keeps the hosts that reach the VM's storage and also reach the backup storage; a
			// stopped VM's job is scheduled on these hosts.
			List<String> vmHostList = DataUtil.findHostListByStorage(dbVm.get("vm.storageid").toString());
			vmAndBackupStorageHostList = DataUtil.findHostListByStorage(vmHostList, params.get("backup.storage").toString());

			// The backup id is generated only after every check has passed, so failed validations
			// create no id.
			params.put("backup.id", SystemUtil.getUUID());

		} catch (Exception e) {
			logger.error("创建虚拟机备份业务校验异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			// A saveLog entry with result "1" and an empty start id records the failed validation.
			// Only the message is rethrown, so the original stack trace survives only in the
			// logger output.
			SystemLogUtil.saveLog(params.get("handlers"), (dbVm == null) ? "" : dbVm.get("vm.id"),
					(dbVm == null) ? "" : dbVm.get("vm.name"),
					params.get("handlers_ip"), "创建虚拟机备份",
					"实际参数：" + params.toString(), "1", "", errorInfo);

			throw new SystemException(e.getMessage());
		}

		// Pre-generated so the log entry with result "2" and the job arguments share one id. It is
		// replaced by the value returned from addJob.
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm
				.get("vm.id"), dbVm.get("vm.name"), params
				.get("handlers_ip"), "创建虚拟机备份", "实际参数："
				+ params.toString(), "2", startid, "");

		ITransactionManager trans = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		// The record and its attributes are written in one transaction, so a failure rolls back
		// both together.
		try {
			trans.start();

			grid.addRes(params.get("backup.id").toString(), params.get("backup.name").toString(), "backup", params.get("backup.desc").toString());
			Map<String, Object> attrMap = new HashMap<String, Object>();
			attrMap.put("backup.id", params.get("backup.id").toString());
			attrMap.put("backup.name", params.get("backup.name"));
			attrMap.put("backup.desc", params.get("backup.desc"));
			attrMap.put("backup.vmid", params.get("backup.vmid"));
			attrMap.put("backup.storage", params.get("backup.storage"));
			attrMap.put("backup.createtime", new Timestamp((new Date()).getTime()));
			//备份状态 false:备份中
			attrMap.put("backup.enable", false);
			grid.setAttributes(params.get("backup.id").toString(), attrMap);
			
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("创建虚拟机备份操作DB异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}

		try {
			// optlock "3" marks the VM as busy with a backup while the job runs. If this block
			// throws, the catch sets optlock back to "0" and deletes the backup record that was
			// just committed.
			grid.setAttribute(dbVm.get("vm.id"), "vm.optlock", "Long", "3");
			Map<String, Object> jobparams = new HashMap<String, Object>();

			grid.getResInfo(dbVm.get("vm.storageid"));
			// A stopped VM ("0") may run the job on any host that reaches both storages; a running
			// VM is pinned to its current host.
			if("0".equals(dbVm.get("vm.state"))){
				jobparams.put("scheduleHostIds", vmAndBackupStorageHostList);
			}else {
				jobparams.put("hostId", dbVm.get("vm.hostid"));
			}
			jobparams.put("vmstate", dbVm.get("vm.state"));
			jobparams.put("vm", dbVm);
			jobparams.put("vm.disks", vmDisks);
			jobparams.put("vmStorage", grid
					.getResInfo(dbVm.get("vm.storageid").toString()));
			jobparams.put("backupStorage", grid
					.getResInfo(params.get("backup.storage").toString()));
			// The full request map goes to the job, including the generated id and the resolved
			// name, description and storage.
			jobparams.put("webParams", params);

			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil
					.getBean("jobThread");
			startid = jobThread.addJob("vmBackUpCreate", jobargs, "创建虚拟机备份",
					logId);
		} catch (Exception e) {
			logger.error("创建虚拟机备份JOB异常:", e);
			grid.setAttribute(dbVm.get("vm.id"), "vm.optlock", "Long", "0");
			// A separate transaction is used because the first one has already committed. A failed
			// cleanup is only logged, so the original job error is still the one reported.
			ITransactionManager cleanTrans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
			try {
				cleanTrans.start();
				grid.deleteResInfo(params.get("backup.id").toString());
				cleanTrans.commit();
			} catch (Exception ex) {
				cleanTrans.rollback();
				logger.error("创建虚拟机备份清理DB异常:", ex);
			}
			DataUtil.handleExceptionAndSysLog(e, logId);
		}

		// Only the job start id is returned; progress has to be followed through that id.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	/**
	 * 恢复虚拟机备份
	 */
	@Override
	public Map<String, Object> restoreVmBackUp(Map<String, Object> params) {

		Map<String, String> dbVm = null;
		Map<String, String> dbBackup = null;
		List<Map<String, String>> dbSnapShots= null;
		List<String> vmAndBackupStorageHostList = null;
		
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

		try {
			ResParamUtil.checkResId("备份编号", params.get("backup.id"));
			
			// The backup record supplies the VM id and the storage that holds the backup data.
			dbBackup = grid.getResInfo(params.get("backup.id").toString());
			dbVm = grid.getResInfo(dbBackup.get("backup.vmid").toString());
			grid.getResInfo(dbVm.get("vm.storageid"));
			
			// Unlike create, restore refuses any VM with snapshots, whatever its storage type.
			dbSnapShots = grid.searchRes("snapshot.vmid", dbBackup.get("backup.vmid"));		
			if(dbSnapShots != null && dbSnapShots.size() > 0) {
				throw new SystemException("虚拟机必须先删除快照,才能恢复备份");
			}

			DataUtil.checkCephOptAllow(dbVm.get("vm.storageid"));
			DataUtil.checkCephOptAllow(dbBackup.get("backup.storage"));
			
			// Restore accepts only a stopped VM ("0"), while create also accepts a running one.
			if (!"0".equals(dbVm.get("vm.state"))) {
				throw new SystemException("虚拟机状态不是停止状态，不能恢复");
			}
			
			DataUtil.checkVmLocked(dbVm);

			List<String> vmHostList = DataUtil.findHostListByStorage(dbVm.get("vm.storageid").toString());
			vmAndBackupStorageHostList = DataUtil.findHostListByStorage(vmHostList, dbBackup.get("backup.storage").toString());
			
		} catch (Exception e) {
			logger.error("恢复虚拟机备份业务校验异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			// The failure log takes the VM id from the request parameters, because dbVm may not
			// have been loaded.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("backup.vmid"),
					(dbVm == null) ? "" : dbVm.get("vm.name"),
					params.get("handlers_ip"), "恢复虚拟机备份",
					"实际参数：" + params.toString(), "1", "", errorInfo);

			throw new SystemException(e.getMessage());
		}

		String startid = null;
		// Logged with result code "3". The start id is still null at this point because no job
		// exists yet.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm
				.get("vm.id"), dbVm.get("vm.name"), params
				.get("handlers_ip"), "恢复虚拟机备份", "实际参数："
				+ params.toString(), "3", startid, "");

		try {
			// optlock "4" marks a restore in progress. There is no database record to clean up, so
			// the catch only resets the lock to "0".
			grid.setAttribute(dbVm.get("vm.id"), "vm.optlock", "Long", "4");
			List<Map<String, String>> vmDisks = grid.searchRes("vdisk.vmid", dbVm.get("vm.id"));
			List<Map<String, String>> restoreBackUpDisks = new ArrayList<Map<String, String>>();
			List<String> disksuffixlist = new ArrayList<String>();
			// When the backup lists disk suffixes, only disks whose id equals backup.vmid + suffix
			// are restored. For example, vmid "abc" with the list "-1,-2" selects "abc-1" and
			// "abc-2" and skips other disks. A missing or empty list restores every disk of the
			// VM.
			if (dbBackup.get("backup.disksuffixlist") != null && !"".equals(dbBackup.get("backup.disksuffixlist"))) {
				disksuffixlist = Arrays
						.asList(dbBackup.get("backup.disksuffixlist").split(","));
				for (Map<String, String> vdisk : vmDisks) {
					for (String suffix : disksuffixlist) {
						if ((dbBackup.get("backup.vmid") + suffix).equals(vdisk.get("vdisk.id"))) {
							restoreBackUpDisks.add(vdisk);
							break;
						}
					}
				}
			} else {
				restoreBackUpDisks = vmDisks;
			}
			
			
			Map<String, Object> jobparams = new HashMap<String, Object>();
			
			// Restore always schedules on the shared host list, since only stopped VMs reach this
			// point.
			jobparams.put("scheduleHostIds", vmAndBackupStorageHostList);
			jobparams.put("clusterId", dbVm.get("vm.clusterid"));
			
			jobparams.put("backup", dbBackup);
			jobparams.put("vm", dbVm);
			jobparams.put("vm.disks", restoreBackUpDisks);
			jobparams.put("vmStorage", grid
					.getResInfo(dbVm.get("vm.storageid")));
			jobparams.put("backupStorage", grid
					.getResInfo(dbBackup.get("backup.storage")));

			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil
					.getBean("jobThread");
			startid = jobThread.addJob("vmBackUpRestore", jobargs, "恢复虚拟机备份",
					logId);
		} catch (Exception e) {
			grid.setAttribute(dbVm.get("vm.id"), "vm.optlock", "Long", "0");
			logger.error("恢复虚拟机备份JOB异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * 删除虚拟机备份
	 */
	@Override
	public Map<String, Object> deleteVmBackUp(Map<String, Object> params) {

		Map<String, String> dbVm = null;
		Map<String, String> dbVmBack = null;

		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkResId("虚拟机备份编号", params.get("backup.id"));
			dbVmBack = grid .getResInfo(params.get("backup.id").toString());
			
			dbVm = grid.getResInfo(dbVmBack.get("backup.vmid").toString());
			// Deletion checks only the VM lock, not its state.
			DataUtil.checkVmLocked(dbVm);

			DataUtil.checkCephOptAllow(dbVmBack.get("backup.storage"));
		} catch (Exception e) {
			logger.error("删除虚拟机备份校验异常", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"),
							(dbVm == null) ? "" : dbVm.get("vm.id"), (dbVmBack == null) ? "" : dbVmBack
									.get("backup.name"), params
									.get("handlers_ip"), "删除虚拟机备份", "实际参数："
									+ params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// Shared by the log entry with result "2" and the job arguments; unlike create, this id is
		// never replaced.
		String startid = SystemUtil.getUUID();

		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
				dbVmBack.get("backup.name"),
				params.get("handlers_ip"), "删除虚拟机备份",
				"实际参数："+ params.toString(), "2", startid, "");

		try {
			List<Map<String, String>> vmDisks = new ArrayList<Map<String, String>>();
			vmDisks = grid.searchRes("vdisk.vmid", dbVm.get("vm.id"));
			List<Map<String, String>> deleteBackUpDisks = new ArrayList<Map<String, String>>();
			List<String> disksuffixlist = new ArrayList<String>();
			
			// Uses the same suffix matching as restore: a missing or empty list selects every disk
			// of the VM.
			if (dbVmBack.get("backup.disksuffixlist") != null && !"".equals(dbVmBack.get("backup.disksuffixlist"))) {
				disksuffixlist = Arrays
					.asList(dbVmBack.get("backup.disksuffixlist").split(","));
				for (Map<String, String> vdisk : vmDisks) {
					for (String suffix : disksuffixlist) {
						if((dbVmBack.get("backup.vmid")+suffix).equals(vdisk.get("vdisk.id"))){
							deleteBackUpDisks.add(vdisk);
							break;
						}	
					}
				}
			}else {
				deleteBackUpDisks = vmDisks;
			}
			
			Map<String, String> dbStorage = grid
					.getResInfo(dbVmBack.get("backup.storage"));

			Map<String, Object> jobparams = new HashMap<String, Object>();
			
			jobparams.put("clusterId", dbVm.get("vm.clusterid"));
			
			// The scheduling hosts come only from the backup's own storage, not from the VM's
			// storage.
			jobparams.put("scheduleHostIds", DataUtil.findHostListByStorage(dbStorage.get("storage.id")));
			jobparams.put("storage", dbStorage);
			jobparams.put("backup", dbVmBack);
			jobparams.put("vdisks", deleteBackUpDisks);

			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			// Runs through JobRunUtil.executeJob with 150000L as its third argument, instead of
			// the job thread queue that create and restore use.
			JobRunUtil.executeJob("vmBackUpDelete", jobargs, 150000L);
			//清理FCSAN/ISCSI存储上的备份LV
			if("FCSAN".equals(dbStorage.get("storage.type")) || "ISCSI".equals(dbStorage.get("storage.type"))) {
				List<String> lvIdList = new ArrayList<String>();
				for(Map<String,String> vdiskMap:vmDisks){
					String buckupId = dbVmBack.get("backup.id");
					// The name is built for every VM disk, not only the matched subset: disk "d1"
					// and backup id "1234abcd-…" give "d1.bak.1234abcd". substring(0, 8) needs a
					// backup id of at least eight characters.
					String backupLvName = vdiskMap.get("vdisk.id")+".bak."+(buckupId.substring(0,8));
					lvIdList.add(backupLvName);
				}
				DataUtil.syncLvDmClean(dbStorage.get("storage.id"), lvIdList,"true");
			}
		} catch (Exception e) {
			logger.error("删除虚拟备份JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}

		// The backup record is removed in its own transaction after the job block. A failure here
		// is logged with the shared start id and rethrown.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			grid.deleteResInfo(dbVmBack.get("backup.id"));// 删除数据库中的虚拟机备份信息
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除虚拟机备份DB异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"),
					dbVm.get("vm.id"), (dbVmBack == null) ? "" : dbVmBack
							.get("backup.name"), params
							.get("handlers_ip"), "删除虚拟机备份", "实际参数："
							+ params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		// Success returns null rather than a result map.
		return null;
	}

	/**
	 * 获取虚拟机备份列表
	 */
	@Override
	public Map<String, Object> getVmBackUp(Map<String, Object> params) {
		Map<String, Object> rmap = new HashMap<String, Object>();
		List<Map<String, String>> rlist = new ArrayList<Map<String, String>>();
		String vmId = (String) params.get("backup.vmid");

		try {
			ResParamUtil.checkResId("虚拟机ID", vmId);
			IGridData grid = (IGridData) Activator
					.getReferenceService(IGridData.class.getName());

			rlist = grid.searchRes("backup.vmid", vmId);
			// The matching backup records are returned under the "result" key after
			// DataUtil.addNametoResInfo processes them.
			rmap.put("result", DataUtil.addNametoResInfo(rlist));
			return rmap;
		} catch (Exception e) {
			logger.error("获取虚拟机备份列表异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params
					.get("backup.vmid"), "", params.get("handlers_ip"),
					"获取虚拟机备份列表", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * 修改虚拟机备份描述
	 */
	@Override
	public Map<String, Object> modifyVmBackUp(Map<String, Object> params) {

		ITransactionManager trans = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// The transaction starts before validation, so a validation failure goes through the
			// same rollback and logging path as a write failure.
			trans.start();
			
			ResParamUtil.checkResId("备份编号", params.get("backup.id"));
			ResParamUtil.checkLenthParam("备份描述", params.get("backup.desc"));

			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

			// Only the id and description are written; backup.name from the request is used only
			// in the failure log.
			Map<String, Object> attrMap = new HashMap<String, Object>();
			attrMap.put("backup.id", params.get("backup.id"));
			attrMap.put("backup.desc", params.get("backup.desc"));
			grid.setAttributes(params.get("backup.id").toString(), attrMap);
			
			trans.commit();
			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改虚拟机备份信息异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"),
					params.get("backup.id"), params.get("backup.name"),
					params.get("handlers_ip"), "修改虚拟机备份", "实际参数："
							+ params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
}

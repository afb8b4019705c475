package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmMigrate;
import com.cloud.resource.impl.fun.VmVnic;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.FileUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IMonitorData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VM implementation: force-stop, soft-stop, migrate and move a virtual
 * machine, with their validation and job submission.
 */
public class VmImpl implements IVm {

	private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);
	
	@Override
	public Map destroy(Map params) {
		IGridData gd = getGridData();
		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());
		Map<String, String> vmInfoMap = null;
		String vmId = null;
		String vmName = null;
		String title = "";
		boolean checkVmSave = false;
		try {
			// The name returned by the id check is used only in the failure log. The success log
			// takes vm.name from the stored record.
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfoMap = gd.getResInfo(vmId);
			if (!"1".equals(vmInfoMap.get("vm.state"))) {
				throw new SystemException("虚拟机不是运行状态");
			}
			// An optlock of "8" is the value this method and shutdown set below. A VM already
			// holding it skips the lock check, so a forced power-off can be repeated on a VM whose
			// earlier stop is still locked.
			if(!"8".equals(vmInfoMap.get("vm.optlock"))){//已处于强制停止锁时不再校验锁
				DataUtil.checkVmLocked(vmInfoMap);
			}
			DataUtil.checkVmHostSessionAvailable(vmId);
			if (params.get("vm.mem.shutdown") != null&& "true".equals((String) params.get("vm.mem.shutdown"))) {
				checkVmSave = true;
				title = "-带内存";
				Map<String, String> vmMonitor = monitor.searchComputeCurrentData(vmId, "vm");
				Double memory = 0.0;
				// With no monitor data, memory stays 0 and the host disk check is skipped
				// entirely, so the save-with-memory path goes ahead unchecked.
				if (null != vmMonitor && vmMonitor.size() > 0) {
					// Used memory is divided by 1024*1024 and free file system space by 1024^3.
					// For example, MEMORY_USED "4194304" gives 4.0, and 10737418240 free gives 10,
					// so shutdown is allowed. The integer division truncates, so 1.9 units free
					// counts as 1.
					memory = (Double
							.parseDouble((String) vmMonitor.get("MEMORY_USED")))
							/ (1024 * 1024);
					// 获取主机文件系统数据
					List<Map> hostDiskDatas = monitor.searchHostRootDisk();
					if (null != hostDiskDatas && hostDiskDatas.size() > 0) {

						for (Map hostDisk : hostDiskDatas) {
							if (vmInfoMap.get("vm.hostid").equals(
									hostDisk.get("MACHINEID"))) {
								// 主机物理文件系统大小
								long capacity = Long.parseLong((String) hostDisk
										.get("CAPACITY"));
								// 主机物理文件已使用大小
								long allocation = Long.parseLong((String) hostDisk
										.get("ALLOCATION"));
								long residueCapacity = (capacity - allocation)
										/ (1024 * 1024 * 1024);
								// 判断虚拟机内存大小是否超过主机物理文件系统剩余大小
								if (capacity != 0 && memory > residueCapacity) {
									throw new SystemException(
											"虚拟机使用内存大小已超过宿主机文件系统,无法带内存关闭");
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("强制停止虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "强制掉电" + title, "实际参数："
							+ params.toString(), "1", "", errorInfo);
			// Any failure, including a malformed number from the monitor data, is logged and
			// rethrown with only its message. The lock has not been taken yet, so nothing needs
			// releasing.
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();//进度id
		String logId = SystemLogUtil.saveLog(params.get("handlers"),
				vmId, vmInfoMap.get("vm.name"), params.get("handlers_ip"),
				"强制掉电" + title, "实际参数：" + params.toString(), "2",
				startid, "");
		try {
			// The lock is set before the job is built, so the catch below can always reset it to
			// "0".
			gd.setAttribute(vmId, "vm.optlock", "Long", "8");//设置锁
			Map<String, Object> jobargs = new HashMap<String, Object>();
			Map<String, Object> jobparams = new HashMap<String, Object>();
			//提交job的参数信息
			jobparams.put("vmId", vmId);
			jobparams.put("vm.hostid", vmInfoMap.get("vm.hostid"));
			jobparams.put("vm.clusterid", vmInfoMap.get("vm.clusterid"));
			jobargs.put("jobparams", jobparams);//作业参数
			jobargs.put("startid", startid);
			// The plain power-off runs its job inline. Then state, host, lock and token are reset
			// right here. The save-with-memory variant is only queued, so the lock stays "8" and
			// the returned startid is replaced by the id from addJob.
			if (!checkVmSave) {
				JobRunUtil.executeJob("vmDestroy", jobargs);
				gd.setAttribute(vmId, "vm.state", "Long", "0");
				gd.setAttribute(vmId, "vm.hostid", "String", "");
				gd.setAttribute(vmId, "vm.optlock", "Long", "0");
				FileUtil.deleteTokenByVmId(vmId);
			} else {
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil
						.getBean("jobThread");
				//提交一个虚拟机强制掉电-带内存的工作job
				startid = jobThread.addJob("vmSave", jobargs, "强制掉电-带内存",
						logId);
			}
		} catch (Exception e) {
			logger.error("强制停止虚拟机job调用异常:", e);
			gd.setAttribute(vmId, "vm.optlock", "Long", "0");
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	/**
	 * note:虚拟机正常关机
	 */
	@Override
	public Map shutdown(Map params) {
		IGridData gd = getGridData();
		Map<String, String> dbVm = null ;
		String personable = "false";
		try {
			String vmId = (String) params.get("vm.id");
			ResParamUtil.checkResId("虚拟机编号",params.get("vm.id"));
			dbVm = gd.getResInfo(params.get("vm.id").toString());
			if (!"1".equals(dbVm.get("vm.state"))){
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmLocked(dbVm);
			DataUtil.checkVmHostSessionAvailable(vmId);
			// personable is passed to the job as "true" only when the stored flag is exactly
			// "true", and as "false" otherwise.
			if (dbVm.containsKey("vm.personable") && "true".equals(dbVm.get("vm.personable"))) {
				personable = "true";
			}
		} catch (Exception e) {
			logger.error("虚拟机软关机参数验证异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm!=null?dbVm.get("vm.name"):"", params.get("handlers_ip"), "虚拟机软关机", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"),
				params.get("vm.id"),dbVm!=null?dbVm.get("vm.name"):"", params.get("handlers_ip"), "虚拟机软关机", "实际参数：" + params.toString(), "2",startid, "");
		try {
			// The lock is keyed by the id stored in the record, not the request parameter.
			gd.setAttribute(dbVm.get("vm.id"), "vm.optlock", "Long","8");//设置锁
			Map<String, Object> jobargs = new HashMap<String, Object>();
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", dbVm.get("vm.id"));
			jobparams.put("vm.hostid", dbVm.get("vm.hostid"));
			jobparams.put("personable", personable);
			jobargs.put("stopparams", jobparams);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("vmStop", jobargs);
		} catch (Exception e) {
			logger.error("停止虚拟机业务异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("startid", startid);
		return resultMap;
	}


	/**
	 * note:跨主机迁移虚拟机，校验参数后提交迁移job
	 */
	@Override
	public Map<String, Object> migrateToHost(Map<String, Object> params) {
		IGridData gd = getGridData();
		String startid = null;
		String vmId = null;
		String targetHost = null;
		Map<String, String> targetHostMap = null;
		String vmName = null;
		String sourceHost = null;
		Map<String, String> vmInfo = null;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			// Migration validation runs before the VM record is read. A rejected request is
			// therefore logged with the name from the id check.
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			VmMigrate.validateVmMigrateToHost(params);// migrate验证
			vmInfo = gd.getResInfo(vmId);
			vmName = vmInfo.get("vm.name");
			sourceHost = vmInfo.get("vm.hostid");
			targetHost = (String) params.get("vm.targethost");
			targetHostMap = gd.getResInfo(targetHost);
		} catch (Exception e) {
			logger.error("跨主机迁移业务参数校验异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : "跨主机迁移业务参数校验异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "跨主机迁移", "实际参数："
							+ params.toString(), "1", "", errorInfo);
			throw new SystemException(errorInfo);
		}
		String logId = SystemLogUtil.saveLog(params.get("handlers"),
				vmId, vmName, params.get("handlers_ip"), "跨主机迁移", "实际参数："
						+ params.toString(), "3", "", "");
		try {
			// The lock is taken before the storage, disk and vnic lookups. A failure in any of
			// them reaches the catch that releases it.
			gd.setAttribute(vmId, "vm.optlock", "Long", "1");//设置锁
			Map<String, String> vmStorageMap = gd.getResInfo(vmInfo.get("vm.storageid"));
			List<Map<String, String>> vdiskList = gd.searchRes("vdisk.vmid", vmId);
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("targetHostId", targetHost);
			jobparams.put("hostId", sourceHost);// 源主机hostId
			jobparams.put("targetHostIp", targetHostMap.get("host.register.address"));
			jobparams.put("vmId", vmId);
			jobparams.put("vmStorage", vmStorageMap);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			List<Map<String, String>> vnics = gd.searchRes("vnic.vmid", vmId);
			// Only vnics whose isovshybrid flag is exactly "true" get a port created on the target
			// host. This happens before the migration job is queued.
			for (Map<String, String> vnicInfo : vnics) {
				if (vnicInfo.get("vnic.isovshybrid") != null && "true".equals(vnicInfo.get("vnic.isovshybrid"))) {
					VmVnic.setVnicOvsHybrid(vmId, vnicInfo.get("vnic.macaddress"), targetHostMap.get("host.id"), "", vnicInfo.get("vnic.portid"), "create");
				}
			}
			startid = jobThread.addJob("vmMigrateOnHost", jobargs, "跨主机迁移", logId);
		} catch (Exception e) {
			logger.error("跨主机迁移业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
			gd.setAttribute(vmId, "vm.optlock", "Long", "0");//释放锁
		}
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * note:跨存储迁移虚拟机，校验参数后提交迁移job
	 */
	@Override
	public Map<String, String> migrateToStorage(Map<String, String> params) {
		IGridData grid = getGridData();
		String startid = null;
		String vmId = null;
		Map<String, String> vmInfo = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("vm.id",params.get("vm.id"));
			vmId = params.get("vm.id");
			// Validation and the host session check both run before the lock is taken. Rejections
			// here throw without touching optlock.
			VmMigrate.validateMigrateToStorge(params);// migrate
			vmInfo = grid.getResInfo(vmId);
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("跨存储迁移虚拟机业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : "跨主机迁移业务参数校验异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "跨存储迁移虚拟机", "实际参数："
							+ params.toString(), "1", startid, errorInfo);
			throw new SystemException(errorInfo);
		}
		String logId = SystemLogUtil.saveLog(
				params.get("handlers"), vmId, vmInfo
						.get("vm.name"), params.get("handlers_ip"),
				"跨存储迁移", "实际参数：" + params.toString(), "3", "", "");
		try {
			// The lock value differs from the other operations, so a running job can be told apart
			// by the lock value. It is reset to "0" if queueing fails.
			grid.setAttribute(vmId, "vm.optlock", "Long", "2");
			Map<String, Object> jobparams = new HashMap<String, Object>();
			List<Map<String, String>> vdiskList = grid.searchRes(
					"vdisk.vmid", vmId);
			String targetStorageId = params.get("vm.targetstorage");

			Map<String, String> sourceStorage = grid.getResInfo(vmInfo
					.get("vm.storageid"));
			Map<String, String> targetStorage = grid
					.getResInfo(targetStorageId);
			jobparams.put("targetStorageId", targetStorageId);
			jobparams.put("sourceStorage", sourceStorage);
			jobparams.put("targetStorage", targetStorage);
			jobparams.put("hostId", vmInfo.get("vm.hostid"));// 主机hostId
			jobparams.put("vm", vmInfo);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			// startid is still null here. The returned id comes only from addJob, so the result
			// holds null if queueing fails and the handler returns.
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil
					.getBean("jobThread");
			startid = jobThread.addJob("vmMigrateOnStorage", jobargs,
					"跨存储迁移虚拟机", logId);
		} catch (Exception e) {
			logger.error("跨存储迁移虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	/**
	 * function:移动虚拟机
	 */
	@Override
	public Map<String, String> moveToStorage(Map<String, String> params) {
		IGridData grid = getGridData();
		String startid = null;
		String vmId = "";
		Map<String, String> vmInfo = new HashMap<String, String>();
		String vmName = "";
		String hostId = "";
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = params.get("vm.id");
			vmInfo = grid.getResInfo(vmId);
			// The host used for the job and the session check comes from move validation, not from
			// the VM's own vm.hostid.
			hostId = VmMigrate.validateMoveToStorge(params);// move
			DataUtil.checkHostSessionAvailable(hostId);
		} catch (Exception e) {
			logger.error("移动虚拟机业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : "移动虚拟机业务参数校验异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "移动虚拟机", "实际参数："
							+ params.toString(), "1", startid, errorInfo);
			throw new SystemException(errorInfo);
		}
		String logId = SystemLogUtil.saveLog(
				params.get("handlers"), vmId, vmInfo
						.get("vm.name"), params.get("handlers_ip"),
				"移动虚拟机", "实际参数：" + params.toString(), "3", "", "");
		try {
			// The move uses its own lock value. It is released to "0" if building or queueing the
			// job fails.
			grid.setAttribute(vmId, "vm.optlock", "Long", "14");
			Map<String, Object> jobparams = new HashMap<String, Object>();
			List<Map<String, String>> vdiskList = grid.searchRes(
					"vdisk.vmid", vmId);
			String targetStorageId = params.get("vm.targetstorage");
			Map<String, String> sourceStorage = grid.getResInfo(vmInfo
					.get("vm.storageid"));
			Map<String, String> targetStorage = grid
					.getResInfo(targetStorageId);

			String jobName = "vmMoveOnStorage";
			// 判断是否为本地存储迁移
			if ("true".equals(params.get("local.storage.migrate"))) {
				VmMigrate.sourceAccessTargetHostBySSH(
						targetStorage.get("storage.local.hostid"), 
						sourceStorage.get("storage.local.hostid"));
				Map<String, String> sourceHost = grid.getResInfo(
						sourceStorage.get("storage.local.hostid"));
				jobparams.put("sourceHostIp", sourceHost.get("host.register.address"));
				jobName = "vmMoveOnLocalStorage";
			}
			
			jobparams.put("targetStorageId", targetStorageId);
			jobparams.put("sourceStorage", sourceStorage);
			jobparams.put("targetStorage", targetStorage);
			jobparams.put("hostId", hostId);// 主机hostId
			jobparams.put("vm", vmInfo);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			// startid is still null at this point. The id returned to the caller comes from addJob
			// below.
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			startid = jobThread.addJob(jobName, jobargs, "移动虚拟机", logId);
		} catch (Exception e) {
			logger.error("移动虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("startid", startid);
		return resultMap;
	}

}

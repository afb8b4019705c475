/*
 * Validates and carries out snapshot operations on virtual disks, working through the grid
 * resource store. Create, restore and delete each check the disk, its storage and any attached VM,
 * then hand the storage-side work to a background job; list and modify only read or update grid
 * records. Create writes the snapshot record in a transaction before queuing its job, whereas
 * delete starts its job first and removes the record afterward. Thin-disk snapshots are linked
 * through snapshot.parentid in a chain rooted at the VM id: create appends to the end of the
 * chain, restore walks forward from the chosen snapshot, and delete relinks the child on file
 * storage. Failures in each phase are written to the system log and rethrown as SystemException.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVDiskSnapShot;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IMonitorData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from the logger; each method looks up the grid service on every call, so
 * nothing is shared between requests.
 */
public class VDiskSnapShotImpl implements IVDiskSnapShot {
	private static final Logger logger = LoggerFactory.getLogger(VDiskSnapShotImpl.class);

	/**
	 * Runs in three phases: validation gathers disk, storage, VM and host data; a transaction adds
	 * the snapshot record; then the job is queued with the VM's optlock set. Returns the job's
	 * startid plus the snapshot id under result. A generated id is written back into params.
	 */
	@Override
	public Map<String, Object> createVDiskSnapShot(final Map<String, Object> params) {
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String vdiskId = "";
		String vdiskName = "";
		String snapShotDesc = "";
		String vmId = "";
		String snapShotName = "";
		String scheduleHost = "";
		String parentId = "";
		String snapShotId = "";
		String memoryLocation = "";
		String snapshotLocation = "";
		String snapshotStorageFileType = "";
		boolean isThin = false;
		Map<String, String> dbVDisk = new HashMap<String, String>();
		Map<String, String> dbVm = new HashMap<String, String>();
		try {
			// 判断id是否已存在
			if (params.containsKey("snapshot.id") && !"".equals(params.get("snapshot.id"))) {
				// A caller-supplied id is accepted only if the grid holds no record for it.
				snapShotId = (String) params.get("snapshot.id");
				Map<String, String> snapShot = grid.getResInfo(snapShotId);
				if (snapShot != null && snapShot.size() > 0) {
					throw new SystemException("快照编号已存在");
				}
			} else {
				// Writing the UUID back into params makes later log entries, which print params,
				// show the id actually used.
				snapShotId = SystemUtil.getUUID();
				params.put("snapshot.id", snapShotId);
			}
			// 判断id是否存在
			ResParamUtil.checkResId("虚拟磁盘", params.get("snapshot.vdiskid"));
			vdiskId = (String) params.get("snapshot.vdiskid");
			dbVDisk = grid.getResInfo(vdiskId);
			vdiskName = dbVDisk.get("vdisk.name");
			// Boolean.valueOf yields false for a missing or non-"true" value, so a disk without
			// vdisk.isthin is treated as thick.
			isThin = Boolean.valueOf(dbVDisk.get("vdisk.isthin"));
			// The snapshot is placed on the disk's own storage; its location and file type are
			// passed on to the job.
			Map<String, String> snapshotStorage = grid.getResInfo(dbVDisk.get("vdisk.storageid"));
			snapshotLocation = snapshotStorage.get("storage.location");
			snapshotStorageFileType = snapshotStorage.get("storage.file.type");
			// 如果磁盘已挂载
			if (dbVDisk.containsKey("vdisk.vmid") && !"".equals(dbVDisk.get("vdisk.vmid"))) {
				vmId = dbVDisk.get("vdisk.vmid");
				dbVm = grid.getResInfo(vmId);
			}
			// 判断参数
			if (params.containsKey("snapshot.desc")) {
				ResParamUtil.checkLenthParam("快照描述", params.get("snapshot.desc"));
				snapShotDesc = (String) params.get("snapshot.desc");
			}
			// 判断快照名称是否重复
			if (!params.containsKey("snapshot.name")) {
				// start falls in 0..899, so the generated names are spread across the range
				// instead of always beginning at 100.
				int start = (int) (Math.random() * 900);
				Exception lastError = null;
				for (int attempt = 0; attempt < 900; attempt++) {
					try {
						// Each three-digit name from 100 to 999 is tried once, from a random
						// start, until checkNameLimitParam stops throwing.
						String random = String.valueOf((start + attempt) % 900 + 100);
						ResParamUtil.checkNameLimitParam("虚拟磁盘快照", random, "snapshot", false);
						snapShotName = random;
						break;
					} catch (Exception e) {
						lastError = e;
						continue;
					}
				}
				// If all 900 candidates are rejected, the name stays empty and the last
				// rejection's message is rethrown.
				if ("".equals(snapShotName)) {
					throw new SystemException(lastError.getMessage());
				}

			} else {
				// A supplied name goes through the local checker below, which enforces the
				// character set, the length limit and uniqueness among snapshot names.
				checkSnapNameLimitParam("虚拟磁盘快照", params.get("snapshot.name"), "snapshot");
				snapShotName = (String) params.get("snapshot.name");
			}
			// 判断虚拟磁盘是否支持快照
			if ("sharedisk".equals(dbVDisk.get("vdisk.dev.type"))) {
				throw new SystemException("共享磁盘不允许生成快照");
			}
			// 精简磁盘只支持在线快照
			if (isThin && (dbVm == null || dbVm.size() <= 0 || !"1".equals(dbVm.get("vm.state")))) {
				throw new SystemException("精简磁盘仅支持在线快照,请挂载到虚拟机并启动后再生成快照");
			}
			// 若磁盘已挂载到虚拟机上
			if (dbVm != null && dbVm.size() > 0) {
				String vmState = dbVm.get("vm.state");
				// 判断虚拟机状态
				if ("0".equals(vmState) || "1".equals(vmState)) {
					long mem = Long.valueOf(dbVm.get("vm.memory.maxmem"));
					double memory = 0;
					// The monitoring check runs only when the VM is in state "1" and maxmem /
					// 1024, using integer division, exceeds 16: 17408 gives 17 and qualifies,
					// while 16400 gives 16 and does not.
					if ("1".equals(vmState) && (mem / 1024) > 16) {
						// 计算内存使用量
						IMonitorData monitor = (IMonitorData) Activator
								.getReferenceService(IMonitorData.class.getName());
						Map<String, String> vmMonitor = monitor.searchComputeCurrentData(vmId, "vm");
						if (vmMonitor == null || vmMonitor.size() == 0) {
							throw new SystemException("该虚拟机监控异常,无法获取当前内存使用量");
						}
						// MEMORY_USED is divided by 1024 twice; for example 18874368 becomes 18.0,
						// which exceeds 16 and rejects the request.
						memory = Double.parseDouble(vmMonitor.get("MEMORY_USED")) / 1024.0 / 1024.0 ;
						if (memory > 16) {
							throw new SystemException("虚拟机当前已用内存超过16G,不建议创建快照");
						}
					}
					// 在线快照
					if ("1".equals(vmState)) {
						// In state "1" the job runs on the VM's own host once its session check
						// passes; in state "0" it runs on the first host the storage lookup
						// returns.
						DataUtil.checkVmHostSessionAvailable(vmId);
						scheduleHost = dbVm.get("vm.hostid");
					} else {
						scheduleHost = DataUtil.findHostListByStorage(dbVDisk.get("vdisk.storageid")).get(0);
					}
					List<Map<String, String>> snapShots = grid.searchRes("snapshot.vdiskid", vdiskId);
					// parentId starts at the VM id, which is the root of a thin disk's chain.
					parentId = vmId;
					// 沿快照链找到最新的快照作为父节点
					if (isThin && snapShots.size() > 0) {
						// Each inner pass moves parentId to the snapshot whose parent it currently
						// points at, and repeating the pass once per snapshot reaches the end of
						// the chain whatever the list order. Example: chain vm→A→B listed as [B,
						// A]. Pass one skips B and reaches A; pass two reaches B, so B becomes the
						// new parent.
						for (int i = 0; i < snapShots.size(); i++) {

							for (Map<String, String> snapShot : snapShots) {
								parentId = parentId.equals(snapShot.get("snapshot.parentid"))
										? snapShot.get("snapshot.id") : parentId;
							}
						}
					}
				} else {
					throw new SystemException("虚拟机状态不是运行或停止状态");
				}
			} else {
				// An unattached disk is handled by the first host that can reach its storage.
				scheduleHost = DataUtil.findHostListByStorage(dbVDisk.get("vdisk.storageid")).get(0);
			}
			// 判断快照存储空间
			Long vmdisksize = 0L;
			// Space is reserved for the full disk size on a disk-type device, unless the disk is
			// both thin and block-backed. Shared disks were already rejected, and other device
			// types add 0.
			if ("disk".equals(dbVDisk.get("vdisk.dev.type")) && (!isThin || !"block".equals(dbVDisk.get("vdisk.file.type")))) {
					vmdisksize += Long.parseLong(dbVDisk.get("vdisk.size"));
			}
			// The long total passes through Integer.parseInt, so a size above Integer.MAX_VALUE
			// throws NumberFormatException and lands in the catch below.
			DataUtil.checkStorageSizeEnough(dbVDisk.get("vdisk.storageid"), Integer.parseInt(String.valueOf(vmdisksize)));
			// Memory state files go to the storage record with the fixed id mirrors_storage,
			// whatever storage the disk itself uses.
			Map<String, String> memory_storage = grid.getResInfo("mirrors_storage");
			memoryLocation = memory_storage.get("storage.location");
		} catch (Exception e) {
			logger.error("创建虚拟磁盘快照业务异常", e);
			// Uses the stack trace when the exception has no message, so the log entry still
			// carries detail.
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"), "创建虚拟磁盘快照",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			// The rethrown exception carries e.getMessage() itself, not errorInfo.
			throw new SystemException(e.getMessage());
		}
		try {
			trans.start();
			Date createTime = new Date();
			// The record and its attributes share one transaction, so a failure rolls both back
			// before any job is queued.
			grid.addRes(snapShotId, snapShotName, "snapshot", snapShotDesc);
			Map<String, Object> attrMap = new HashMap<String, Object>();
			// 快照ID
			attrMap.put("snapshot.id", snapShotId);
			// snapshot.ismemcontains is written only for a thick disk on a VM in state "1".
			// Otherwise the attribute is absent, and restore and delete then read memsnap as null.
			if ("1".equals(dbVm.get("vm.state")) && !isThin) {
				attrMap.put("snapshot.ismemcontains", "true");
			}
			// 快照名称
			attrMap.put("snapshot.name", snapShotName);
			// 快照描述
			attrMap.put("snapshot.desc", snapShotDesc);
			// 源磁盘ID
			attrMap.put("snapshot.vdiskid", vdiskId);
			// 父节点ID
			if (isThin) {
				// Only thin snapshots receive snapshot.parentid, so only they take part in the
				// chain walked above.
				attrMap.put("snapshot.parentid", parentId);
			}
			// 快照是否应用
			attrMap.put("snapshot.enable", false);
			// 快照创建时间
			attrMap.put("snapshot.createtime", new Timestamp(createTime.getTime()));
			grid.setAttributes(snapShotId, attrMap);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("创建虚拟磁盘快照业务异常", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"), "创建虚拟磁盘快照",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// startid is generated before the pending log entry so that the log and the job share it;
		// addJob's return value then replaces it in the result.
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"),
				"创建虚拟磁盘快照", "实际参数：" + params.toString(), "3", startid, "");
		try {
			if (!"".equals(vmId)) {
				// The lock value "5" is set before queuing and reset to "0" in the catch if
				// queuing throws.
				grid.setAttribute(vmId, "vm.optlock", "Long", "5");
			}
			// jobParams is a Hashtable, which rejects null values; each value put into it here is
			// a freshly built list or map, or the generated startid.
			Map<String, Object> jobParams = new Hashtable<String, Object>();
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			// 创建虚拟机快照JOB
			paramsMap.put("vmId", vmId);
			// vmState is null for an unattached disk, because dbVm stays empty in that case.
			paramsMap.put("vmState", dbVm.get("vm.state"));
			paramsMap.put("isThin", isThin);
			paramsMap.put("memoryLocation", memoryLocation);
			// 快照所在存储地址
			paramsMap.put("snapshotLocation", snapshotLocation);
			// 快照所在存储类型
			paramsMap.put("snapshotStorageFileType", snapshotStorageFileType);
			// 快照ID和名称
			paramsMap.put("snapshotId", snapShotId);
			paramsMap.put("snapshotName", snapShotName);
			List<String> hosts = new ArrayList<String>();
			List<Map<String, String>> VDisks = new ArrayList<Map<String, String>>();
			hosts.add(scheduleHost);
			VDisks.add(dbVDisk);
			jobParams.put("host_list", hosts);
			jobParams.put("snapshot_jobargs", paramsMap);
			jobParams.put("vdisk_jobargs", VDisks);
			jobParams.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			// Passing logId lets the queued job relate its progress to the pending log entry saved
			// above.
			startid = jobThread.addJob("vmSnapshot", jobParams, "创建虚拟机快照", logId);
		} catch (Exception e) {
			logger.error("创建虚拟磁盘快照业务异常", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"), "创建虚拟磁盘快照",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map resultMap = new HashMap();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("snapshot.id", snapShotId);
		resultMap.put("startid", startid);
		resultMap.put("result", dataMap);
		return resultMap;
	}

	/**
	 * Restoring requires an attached VM to be in state "0" and to pass checkVmLocked; an
	 * unattached disk skips both checks. Queues a snapRestore job for the hosts that reach the
	 * disk's storage and returns the job's startid.
	 */
	@Override
	public Map<String, Object> restoreVDiskSnapShot(final Map<String, Object> params) {
		String snapShotId = (String) params.get("snapshot.id");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String snapShotName = "";
		String startid = "";
		String vmId = "";
		String vdiskId = "";
		String storageId = "";
		String memoryLocation ="";
		Map<String, String> snapShotMap = new HashMap<String, String>();
		Map<String, String> vm = new HashMap<String, String>();
		Map<String, String> dbVDisk = new HashMap<String, String>();
		try {
			// 判断快照ID是否存在
			ResParamUtil.checkResId("快照编号", snapShotId);
			snapShotMap = grid.getResInfo(snapShotId);
			snapShotName = snapShotMap.get("snapshot.name");
			vdiskId = snapShotMap.get("snapshot.vdiskid");
			dbVDisk = grid.getResInfo(vdiskId);
			if (dbVDisk.containsKey("vdisk.vmid") && !"".equals(dbVDisk.get("vdisk.vmid"))) {
				vmId = dbVDisk.get("vdisk.vmid");
				// 判断虚拟机是否为停止状态
				vm = grid.getResInfo(vmId);
				String state = vm.get("vm.state");
				if (!"0".equals(state)) {
					throw new SystemException("虚拟机不是停止状态,不能恢复快照");
				}
				DataUtil.checkVmLocked(vm);
			}
			storageId = dbVDisk.get("vdisk.storageid");
		} catch (Exception e) {
			logger.error("恢复虚拟磁盘快照业务异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : "恢复虚拟磁盘快照业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, dbVDisk.get("vdisk.name"), params.get("handlers_ip"),
					"恢复虚拟磁盘快照", "实际参数：" + params.toString(), "1", startid, e.getMessage());
			throw new SystemException(errorInfo);
		}

		// The pending entry is keyed to the VM id and name, which are empty or null for an
		// unattached disk.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vm.get("vm.name"), params.get("handlers_ip"),
				"恢复虚拟磁盘快照", "实际参数：" + params.toString(), "3", startid, "");
		try {
			// 恢复快照过程中虚拟机不可用
			if (!"".equals(vmId)) {
				grid.setAttribute(vmId, "vm.optlock", "Long", "6");
			}
			Map<String, Object> jobParams = new Hashtable<String, Object>();
			// 获取快照所在存储的地址
			Map<String, String> snapShotStorage = grid.getResInfo(storageId);
			String snapShotLocation = snapShotStorage.get("storage.location");
			// 获取快照所在存储的类型
			String snapShotStorageFileType = snapShotStorage.get("storage.file.type");
			// 内存文件所在存储
			Map<String, String> memory_storage =grid.getResInfo("mirrors_storage");
			memoryLocation = memory_storage.get("storage.location");
			List<Map<String, String>> vmDisks = new ArrayList<Map<String, String>>();
			vmDisks.add(dbVDisk);
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			// 调度主机
			List<String> hosts = DataUtil.findHostListByStorage(storageId);
			jobParams.put("host_list", hosts);
			// 是否包含内存
			String memsnap = snapShotMap.get("snapshot.ismemcontains");
			List<Map> snapShot = null;
			List<String> snapList = new ArrayList<String>();
			List<String> snapName = new ArrayList<String>();
			String tempId = snapShotId;
			snapList.add(tempId);
			snapName.add(snapShotName);
			// Starting at the chosen snapshot, follows the first child found through
			// snapshot.parentid until a snapshot has no child. For a chain A→B→C, restoring A
			// collects ids [A, B, C] and their names; only the names reach the job, under
			// snapList.
			do {
				snapShot = grid.searchAttribute("snapshot.parentid", tempId);
				if (snapShot.size() > 0) {
					String ID = (String) snapShot.get(0).get("ID");
					snapList.add(ID);
					snapName.add((String) grid.getAttibuteValue(ID, "snapshot.name"));
					tempId = ID;
				}
			} while (snapShot.size() > 0);
			paramsMap.put("vmId", vmId);
			paramsMap.put("storageLocation", snapShotLocation);
			paramsMap.put("snapShotStorageFileType", snapShotStorageFileType);
			paramsMap.put("snapShoId", snapShotId);
			paramsMap.put("memsnap", memsnap);
			paramsMap.put("snapShotName", snapShotName);
			paramsMap.put("snapList", snapName);
			paramsMap.put("memoryLocation", memoryLocation);
			jobParams.put("snapshot_jobargs", paramsMap);
			jobParams.put("vdisk_jobargs", vmDisks);
			jobParams.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			startid = jobThread.addJob("snapRestore", jobParams, "恢复虚拟磁盘快照", logId);
		} catch (Exception e) {
			logger.error("恢复虚拟磁盘快照业务异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : "恢复虚拟磁盘快照业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, dbVDisk.get("vdisk.name"), params.get("handlers_ip"),
					"恢复虚拟磁盘快照", "实际参数：" + params.toString(), "1", startid, e.getMessage());
			throw new SystemException(errorInfo);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Unlike create, this method starts its job through JobRunUtil.executeJob and only afterwards
	 * removes the snapshot record in a transaction. The startid it returns is the UUID generated
	 * at the top.
	 */
	@Override
	public Map<String, Object> deleteVDiskSnapShot(final Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String snapShotId = "";
		String vdiskId = "";
		String vdiskName = "";
		String vmId = "";
		String snapShotName = "";
		String state = "";
		boolean isFileStorage = false;
		String snapShotStorageId = "";
		String memsnap = "";
		String snapShotLocation ="";
		String snapShotStorageFileType = "";
		String memoryLocation ="";
		String parentId="";
		Map<String, String> dbVDisk = new HashMap<String, String>();
		Map<String, String> dbVm = new HashMap<String, String>();
		Map<String, String> dbSnapShot = new HashMap<String, String>();
		String startid = SystemUtil.getUUID();
		try {
			// 判断快照ID是否存在
			snapShotId = (String) params.get("snapshot.id");
			ResParamUtil.checkResId("快照ID", snapShotId);
			dbSnapShot = grid.getResInfo(snapShotId);
			vdiskId = dbSnapShot.get("snapshot.vdiskid");
			dbVDisk = grid.getResInfo(vdiskId);
			vdiskName = dbVDisk.get("vdisk.name");
			if (dbVDisk.containsKey("vdisk.vmid") && !"".equals(dbVDisk.get("vdisk.vmid"))) {
				vmId = dbVDisk.get("vdisk.vmid");
				dbVm = grid.getResInfo(vmId);
				state = dbVm.get("vm.state");
				// The lock check runs only for an attached disk; otherwise state stays "".
				DataUtil.checkVmLocked(dbVm);
			}
			snapShotName = dbSnapShot.get("snapshot.name");
			snapShotStorageId = dbVDisk.get("vdisk.storageid");
			Map<String, String> snapShotStorage = grid.getResInfo(snapShotStorageId);
			if ("file".equals(snapShotStorage.get("storage.file.type"))) {
				isFileStorage = true;
			}
			// On file storage the VM must be in state "0". An unattached disk has state "", so it
			// is rejected here as well.
			if (isFileStorage && !"0".equals(state)) {
				throw new SystemException("file存储中的虚拟机必须先停机,才能删除快照");
			}
			memsnap = dbSnapShot.get("snapshot.ismemcontains");
			snapShotLocation = snapShotStorage.get("storage.location");
			snapShotStorageFileType = snapShotStorage.get("storage.file.type");
			Map<String, String> memory_storage =grid.getResInfo("mirrors_storage");
			memoryLocation = memory_storage.get("storage.location");
		} catch (Exception e) {
			logger.error("删除虚拟磁盘快照业务异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : "删除虚拟磁盘快照业务层异常";
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"), "删除虚拟磁盘快照",
					"实际参数：" + params.toString(), "1", startid, e.getMessage());
			throw new SystemException(errorInfo);
		}
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"),
				"删除虚拟磁盘快照", "实际参数：" + params.toString(), "2", startid, "");
		try {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			Map<String, Object> jobParams = new HashMap<String, Object>();
			paramsMap.put("vmId", vmId);
			paramsMap.put("memsnap", memsnap);
			// The file-storage flag is handed to the job under the key thinpool.
			paramsMap.put("thinpool", isFileStorage);
			paramsMap.put("memoryLocation", memoryLocation);
			paramsMap.put("snapShotLocation", snapShotLocation);
			paramsMap.put("snapShotStorageFileType", snapShotStorageFileType);
			paramsMap.put("snapShotId", snapShotId);
			paramsMap.put("snapShotName", snapShotName);
			// 父快照名称
			parentId = dbSnapShot.get("snapshot.parentid");
			// Sets the name of the preceding chain element. Non-file storage always uses
			// "vm"+vmId. On file storage, a parent with no snapshot name that equals the VM id
			// gives "vm"+parentId, and a named parent gives ".snap."+name (parent "s1" gives
			// ".snap.s1"). Any other case gives "".
			if(!isFileStorage){
				paramsMap.put("snapShotName0", "vm" + vmId);
			}else if( grid.getAttibuteValue(parentId,"snapshot.name")==null && vmId.equals(parentId)){
				paramsMap.put("snapShotName0", "vm" + parentId);
			}else if( grid.getAttibuteValue(parentId,"snapshot.name") !=null) {
				paramsMap.put("snapShotName0", ".snap." + grid.getAttibuteValue(parentId,"snapshot.name"));
			}else {
				paramsMap.put("snapShotName0", "");
			}
			// 子快照名称
			List<Map<String, String>> snapShot1 = grid.searchRes("snapshot.parentid", snapShotId);
			if (snapShot1.size() > 0) {
				paramsMap.put("snapShotName1", snapShot1.get(0).get("snapshot.name"));
			}
			// 调度主机
			List<String> hosts = new ArrayList<String>();
			// A VM in state "1" has the job run on its own host; otherwise every host the storage
			// lookup returns is used.
			if ("1".equals(state)) {
				hosts.add(dbVm.get("vm.hostid"));
			} else {
				 hosts = DataUtil.findHostListByStorage(snapShotStorageId);
			}
			jobParams.put("host_list", hosts);
			List<Map<String, String>> VDisks = new ArrayList<Map<String, String>>();
			VDisks.add(dbVDisk);
			jobParams.put("snapshot_jobargs", paramsMap);
			jobParams.put("vdisk_jobargs", VDisks);
			jobParams.put("startid", startid);
			JobRunUtil.executeJob("deleteSnapshot", jobParams);
		} catch (Exception e) {
			logger.error("删除虚拟快照JOB异常", e);
			// If handleExceptionAndSysLog returns instead of throwing, the record deletion below
			// still runs.
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			// On file storage the child is reattached to the deleted snapshot's parent, which
			// keeps the chain connected: deleting B from vm→A→B→C sets C's parent to A.
			if (isFileStorage) {
				List<Map<String, String>> snapShot0 = grid.searchRes("snapshot.parentid", snapShotId);
				if (snapShot0.size() > 0) {
					Map<String, String> temp = snapShot0.get(0);
					grid.setAttribute(temp.get("snapshot.id"), "snapshot.parentid", parentId);
				}
			}
			grid.deleteResInfo(snapShotId);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除虚拟磁盘快照DB异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskName, params.get("handlers_ip"), "删除虚拟磁盘快照",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Collects the snapshots of every disk whose vdisk.vmid is the given VM, querying each disk's
	 * snapshot.vdiskid. A VM with no disks yields an empty list under result.
	 */
	@Override
	public Map<String, Object> getVDiskSnapShot(final Map<String, Object> params) {
		// 返回参数
		Map<String, Object> rmap = new HashMap<String, Object>();
		List<Map<String, String>> rlist = new ArrayList<Map<String, String>>();
		String vmId = (String) params.get("snapshot.vmid");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			// 判断虚拟机ID是否存在
			ResParamUtil.checkResId("虚拟机ID", vmId);
			// 虚拟磁盘快照记在其磁盘下(snapshot.vdiskid)
			for (Map<String, String> vdisk : grid.searchRes("vdisk.vmid", vmId)) {
				rlist.addAll(grid.searchRes("snapshot.vdiskid", vdisk.get("vdisk.id")));
			}
			rmap.put("result", rlist);
		} catch (Exception e) {
			logger.error("获取虚拟磁盘快照列表异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询虚拟磁盘快照",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(errorInfo);
		}
		return rmap;
	}

	/**
	 * Writes snapshot.desc only when that key is present, but snapshot.id is written on every
	 * successful path, so a call without a description still updates the record. The success log
	 * is saved inside the transaction, and the method returns null.
	 */
	@Override
	public Map<String, Object> modifyVDiskSnapShot(final Map<String, Object> params) {
		String snapShotId = (String) params.get("snapshot.id");
		String snapShotDesc = (String) params.get("snapshot.desc");
		// The transaction starts before validation, so a failed id or length check is rolled back
		// and logged like a write failure.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			Map<String, Object> attrMap = new HashMap<String, Object>();
			// 判断快照ID是否存在
			ResParamUtil.checkResId("快照ID", snapShotId);
			// 判断参数
			if (params.containsKey("snapshot.desc")) {
				ResParamUtil.checkLenthParam("快照描述", snapShotDesc);
				// 快照描述
				attrMap.put("snapshot.desc", snapShotDesc);
			}
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			attrMap.put("snapshot.id", snapShotId);
			grid.setAttributes(snapShotId, attrMap);
			SystemLogUtil.saveLog(params.get("handlers"), snapShotId, "", params.get("handlers_ip"), "修改虚拟磁盘快照信息",
					"实际参数：" + params.toString(), "0", "", "");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改虚拟磁盘快照信息异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), snapShotId, "", params.get("handlers_ip"), "修改虚拟磁盘快照信息异常",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(errorInfo);
		}
		return null;
	}

	/**
	 * 校验名称是否合法
	 * @param paramName 参数名称
	 * @param paramValue 值
	 * @param resType 资源类型 如 storage
	 */
	@SuppressWarnings("unchecked")
	public static void checkSnapNameLimitParam(final String paramName, final Object paramValue,final String resType) {
		// paramValue is cast to String, so a non-String value fails with ClassCastException before
		// the blank check completes.
		if (paramValue == null || paramValue.equals("") || ((String)paramValue).trim().equals("")) {
			throw new SystemException(paramName+",不能为空");
		} else if (!isMatch("[A-Za-z0-9_-]+", paramValue.toString())) {
			throw new SystemException(paramName+",只能为 字母、数字、下划线、中横杠的组合");
		} else if (paramValue.toString().length()>150) {
			throw new SystemException(paramName+",长度不超过150个字符");
		}
		IGridData gd = ((IGridData)Activator.getReferenceService("com.grid.gridinfo.IGridData"));
		// Uniqueness is checked against every record's resType+".name" attribute (for example
		// snapshot.name), not only the snapshots of the current disk.
		List list = gd.searchAttribute(resType+".name", paramValue.toString());
		if (list != null && list.size() > 0) {
			// 判断名称是否重复
			throw new SystemException(paramName + ":'" + paramValue + "'已存在");
		}
	}

    /**
     * Compiles the pattern on every call; matches() anchors it to the entire string, unlike
     * find().
     */
    public static boolean isMatch(String regex, String orginal){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        return matcher.matches();
    }

}

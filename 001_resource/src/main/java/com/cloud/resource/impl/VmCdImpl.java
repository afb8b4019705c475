/*
 * Implements mounting, unmounting and querying the virtual CD image of a VM, reading VM, image and
 * image-storage records through the grid service looked up from Activator. Each method runs in two
 * phases: first it validates the input and VM state, writing a failure log entry and rethrowing on
 * any error. Then it picks a path by the VM's `vm.state`. For a running VM ("1"; query also takes
 * "2" and "3") it writes a pending log entry with a fresh startid and runs a named job against the
 * VM's host. Otherwise it reads or writes the stored `vm.cdrom.imageid` attribute directly and
 * logs success.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmCd;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * vm模块光盘功能实现类，包含挂载镜像、卸载镜像、查询已挂载镜像
 */
public class VmCdImpl implements IVmCd {
	private static final Logger logger = LoggerFactory.getLogger(VmCdImpl.class);

	/**
	 * 挂载光盘
	 */
	@Override
	public Map<String, Object> addImage(Map<String, Object> params) {
		// Stays empty for a stopped VM; only the running path adds `startid` so the caller can
		// follow the job.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, String> dbVm = null;
		Map<String, String> dbImg = null;
		// Every resource read and attribute write in this method goes through this grid handle,
		// which is looked up again on each call.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			ResParamUtil.checkResId("镜像编号", params.get("image.id"));

			// 获取虚拟机信息
			dbVm = grid.getResInfo(params.get("vm.id").toString());
			// 获取镜像信息
			dbImg = grid.getResInfo(params.get("image.id").toString());

			// 检查虚拟机状态
			DataUtil.checkVmLocked(dbVm);
			// The vcsTools check comes first. A running VM whose boot device is `cdrom` refuses
			// the literal image id `vcsTools`. Any other running VM must pass the host session
			// check, stopped VMs ("0") pass, and every other state is rejected. After this block
			// the state is therefore only "0" or "1".
			if (dbVm.get("vm.bios.bootdev") != null && "cdrom".equals(dbVm.get("vm.bios.bootdev"))
					&& "vcsTools".equals(params.get("image.id"))
					&& "1".equals(dbVm.get("vm.state"))) {
				throw new SystemException("当前运行虚拟机已有一个光驱被使用中,无法挂载vcsTools镜像");
			} else if ("1".equals(dbVm.get("vm.state"))) {
				DataUtil.checkVmHostSessionAvailable(params.get("vm.id").toString());
			} else if (!"0".equals(dbVm.get("vm.state"))) {
				throw new SystemException("只有'运行'或'停止'状态的虚拟机才能挂载镜像");
			}
		} catch (Exception e) {
			logger.error("挂载光盘镜像业务校验异常");
			// Falls back to the stack trace when the message is null, but the rethrown
			// `SystemException` below carries only `e.getMessage()`.
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// The VM id comes from `params` and the name is guarded because `dbVm` may still be
			// null if the failure happened at or before the lookup; "1" is the status written on
			// failure paths.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm == null ? "" : dbVm.get("vm.name"), params.get("handlers_ip"), "挂载光盘镜像",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// The pending log entry (status "2") shares `startid` with the job, which ties the log to
		// the asynchronous mount.
		if ("1".equals(dbVm.get("vm.state"))) {
			String startid = SystemUtil.getUUID();
			String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
					dbVm.get("vm.name"), params.get("handlers_ip"), "挂载光盘镜像",
					"实际参数：" + params.toString(), "2", startid, "");
			try {
				Map<String, Object> jobparams = new HashMap<String, Object>();
				jobparams.put("hostId", dbVm.get("vm.hostid"));
				Map<String, String> dbMirrorsStorage = grid.getResInfo("mirrors_storage");
				if (dbMirrorsStorage == null || dbMirrorsStorage.isEmpty()) {
					throw new SystemException("挂载虚拟光盘镜像失败:镜像存储不存在");
				}
				// For example, with storage location `/data/iso` and file name `a.iso`, this gives
				// `/data/iso/a.iso` on a Unix host.
				jobparams.put("imagePath", dbMirrorsStorage.get("storage.location") + File.separator
						+ dbImg.get("image.filename"));
				jobparams.put("vmId", dbVm.get("vm.id"));
				// Mount always targets device `hdc`, whereas `removeImage` looks up the VM's CDROM
				// disk name.
				jobparams.put("vdiskName", "hdc");
				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				JobRunUtil.executeJob("mountImage", jobargs);

				// The stored image id changes only after `executeJob` returns without an
				// exception.
				grid.setAttribute(dbVm.get("vm.id"), "vm.cdrom.imageid", "String",
						(String) params.get("image.id"));
			} catch (Exception e) {
				logger.error("挂载光盘镜像调用job异常", e);
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
			resultMap.put("startid", startid);
		} else if ("0".equals(dbVm.get("vm.state"))) {
			try {
				grid.setAttribute(dbVm.get("vm.id"), "vm.cdrom.imageid", "String",
						(String) params.get("image.id"));
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
						dbVm.get("vm.name"), params.get("handlers_ip"), "挂载光盘镜像",
						"实际参数：" + params.toString(), "0", "", "");
			} catch (Exception e) {
				logger.error("挂载光盘镜像异常:", e);
				String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
						dbVm.get("vm.name"), params.get("handlers_ip"), "挂载光盘镜像",
						"实际参数：" + params.toString(), "1", "", errorInfo);
				throw new SystemException(e.getMessage());
			}
		}
		return resultMap;
	}

	/**
	 * 卸载光盘
	 */
	@Override
	public Map<String, Object> removeImage(Map<String, Object> params) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, String> dbVm = null;
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {

			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));

			dbVm = grid.getResInfo(params.get("vm.id").toString());
			// 检查虚拟机状态
			DataUtil.checkVmLocked(dbVm);
			if ("1".equals(dbVm.get("vm.state"))) {
				DataUtil.checkVmHostSessionAvailable(params.get("vm.id").toString());

			} else if (!"0".equals(dbVm.get("vm.state"))) {
				throw new SystemException("只有'运行'或'停止'状态的虚拟机才能卸载镜像");

			}

		} catch (Exception e) {
			logger.error("卸载光盘镜像业务校验异常");
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm == null ? "" : dbVm.get("vm.name"), params.get("handlers_ip"), "卸载光盘镜像",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		if ("1".equals(dbVm.get("vm.state"))) {
			String startid = SystemUtil.getUUID();
			String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
					dbVm.get("vm.name"), params.get("handlers_ip"), "卸载光盘镜像",
					"实际参数：" + params.toString(), "2", startid, "");
			try {
				Map<String, Object> jobparams = new HashMap<String, Object>();
				jobparams.put("hostId", dbVm.get("vm.hostid"));
				jobparams.put("vmId", dbVm.get("vm.id"));

				// 默认光驱设备名，存在CDROM类型的虚拟磁盘时取其名称
				String vidskname = "hdc";
				// Returns this VM's disks. The first disk whose device type equals `CDROM`,
				// ignoring case, supplies the name; if there is none, `hdc` is kept.
				List<Map<String, String>> vmDisks = grid.searchRes("vdisk.vmid",
						params.get("vm.id").toString());
				for (int i = 0; i < vmDisks.size(); i++) {
					Map<String, String> map = vmDisks.get(i);
					String vdiskType = map.get("vdisk.dev.type");
					if ("CDROM".equals(vdiskType.toUpperCase())) {
						vidskname = map.get("vdisk.name");
						break;
					}
				}
				jobparams.put("vdiskName", vidskname);

				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				JobRunUtil.executeJob("umountImage", jobargs);
				// Clearing the attribute to an empty string is what `mountImageSearch` treats as
				// no image mounted.
				grid.setAttribute(dbVm.get("vm.id"), "vm.cdrom.imageid", "String", "");
				// `startid` reaches the result only if both the job call and the attribute reset
				// complete without an exception.
				resultMap.put("startid", startid);
			} catch (Exception e) {
				logger.error("卸载光盘镜像调用job异常", e);
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		} else {
			try {
				grid.setAttribute(dbVm.get("vm.id"), "vm.cdrom.imageid", "String", "");
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
						dbVm.get("vm.name"), params.get("handlers_ip"), "卸载光盘镜像",
						"实际参数：" + params.toString(), "0", "", "");
			} catch (Exception e) {
				logger.error("卸载光盘镜像异常:", e);
				String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
						dbVm.get("vm.name"), params.get("handlers_ip"), "卸载光盘镜像",
						"实际参数：" + params.toString(), "1", "", errorInfo);
				throw new SystemException(e.getMessage());
			}
		}
		return resultMap;
	}

	/**
	 * 查询虚拟光驱已挂载的镜像
	 */
	@Override
	public Map<String, Object> mountImageSearch(Map<String, Object> params) {
		// `dataMap` always echoes `vm.id` from `params` and is returned wrapped under the `result`
		// key.
		Map<String, Object> resMap = new HashMap<String, Object>();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("vm.id", params.get("vm.id"));
		Map<String, String> dbVm = null;
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			dbVm = grid.getResInfo(params.get("vm.id").toString());

			// States "1", "2" and "3" are answered by a live query on the host, so these need an
			// available host session; any other state is answered from the stored attribute.
			if ("1".equals(dbVm.get("vm.state")) || "3".equals(dbVm.get("vm.state"))
					|| "2".equals(dbVm.get("vm.state"))) {
				DataUtil.checkVmHostSessionAvailable(params.get("vm.id").toString());
			}
		} catch (Exception e) {
			logger.error(" 获取虚拟光驱镜像业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm == null ? "" : dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟光驱镜像",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		if ("1".equals(dbVm.get("vm.state")) || "3".equals(dbVm.get("vm.state"))
				|| "2".equals(dbVm.get("vm.state"))) {
			String startid = SystemUtil.getUUID();
			String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
					dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟光驱镜像",
					"实际参数：" + params.toString(), "2", startid, "");
			try {
				Map<String, Object> jobparams = new HashMap<String, Object>();
				jobparams.put("hostId", dbVm.get("vm.hostid"));
				jobparams.put("vm.id", dbVm.get("vm.id"));
				jobparams.put("imageType", "hdc");
				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				// Only `vm.cd.srcmage` is copied from the job result; if the job returns null,
				// `dataMap` holds just `vm.id`.
				Map<String, Object> retjo = JobRunUtil.executeJob("mountImageSearch", jobargs);
				if (retjo != null) {
					dataMap.put("vm.cd.srcmage", retjo.get("vm.cd.srcmage"));
				}
			} catch (Exception e) {
				logger.error("获取虚拟光驱镜像job异常:", e);
				DataUtil.handleExceptionAndSysLog(e, sysLogId);
			}
		} else {
			try {
				// A null or blank stored id returns early with only `vm.id`, skipping the success
				// log entry.
				String cdImageId = dbVm.get("vm.cdrom.imageid");
				if (cdImageId == null || "".equals(cdImageId.trim())) {
					resMap.put("result", dataMap);
					return resMap;
				}

				Map<String, String> imageInfo = grid.getResInfo(cdImageId);
				// If the image record is missing or has no file name, no path is added, but
				// success is still logged.
				if (imageInfo != null) {
					if (imageInfo.get("image.filename") != null
							&& !"".equals(imageInfo.get("image.filename"))) {
						Map<String, String> dbMirrorsStorage = grid.getResInfo("mirrors_storage"); // 镜像目录信息
						if (dbMirrorsStorage == null || dbMirrorsStorage.isEmpty()) {
							throw new SystemException("挂载虚拟光盘镜像失败:镜像存储不存在");
						}
						// Builds the path the same way `addImage` builds `imagePath`, so the two
						// agree for the same image.
						dataMap.put("vm.cd.srcmage", dbMirrorsStorage.get("storage.location")
								+ File.separator + imageInfo.get("image.filename"));
					}
				}
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
						dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟光驱镜像",
						"实际参数：" + params.toString(), "0", "", "");
			} catch (Exception e) {
				logger.error("获取虚拟光驱镜像异常:", e);
				String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"),
						dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟光驱镜像",
						"实际参数：" + params.toString(), "1", "", errorInfo);
				throw new SystemException(e.getMessage());
			}
		}
		resMap.put("result", dataMap);
		return resMap;
	}
}

package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmStart;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.cloud.xml.domain.VMDomain;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each operation validates first; a validation failure is logged with status "1" and rethrown to
 * the caller. After that, an in-progress log with status "2" is written under a new startid and
 * the job is run. Job failures are recorded against that log and are not rethrown, so the caller
 * gets the startid either way.
 */
public class VmImpl implements IVm {

	private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

	@Override
	public Map<String, Object> start(Map params) {
		IGridData grid = getGridData();
		String vmId = null;
		String vmName = null;
		String domainxml = null;
		Map<String, String> vmInfo = null;
		Map<String, Object> special = new HashMap<>();
		boolean sriov = false;
		int sriov_nic = 0;
		String scheduleHostId = null;
		boolean unLockCheckLock = false;
		List<String> pciInfo = new ArrayList<String>();
		String storageLocation = "";
		String storageFileType = "";
		String storageType = "";
		String title = "";
		String logId, startid;
		try {
			// The state attribute may come back as a non-String, so it is turned into text before
			// the comparisons below; for example, Long 0 becomes "0".
			Object vmState = grid.getAttibuteValue((String) params.get("vm.id"), "vm.state");
			String vmStateStr = (vmState instanceof String) ? (String) vmState : (vmState + "");
			String oldHostId = (String) grid.getAttibuteValue((String) params.get("vm.id"), "vm.hostid");
			vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			// An HA start is accepted only in states "-1" or "-10". Every other start type needs
			// state "0".
			if ("ha-start".equals(params.get("startType"))) {
				if (!"-1".equals(vmStateStr) && !"-10".equals(vmStateStr)) {
					throw new SystemException("虚拟机只能为'故障检测中'或'待自启动'状态才能被HA启动");
				}
			} else {
				// 非停止状态，不允许启动
				if (!"0".equals(vmStateStr)) {
					grid.getResInfo(vmId);
					throw new SystemException("虚拟机不是停止状态");
				}
			}
			vmInfo = grid.getResInfo(vmId);
			// A memory-file path means a restore. The start lock check is skipped, the log title
			// gets a suffix, and a vmRestore job is queued later instead of vmStart.
			if (vmInfo.containsKey("vm.memfile.path")) {
				title = "-从内存文件恢复";
			} else {
				VmStart.vmStartLockCheck(vmId);
				// This is set only after the lock check passes, so the catch below releases
				// optlock and resets vm.hostid only when this call reached that point.
				unLockCheckLock = true;
			}
			// sriovCheck returns text shaped like "flag,count". For example, "true,2" gives
			// sriov=true and sriov_nic=2.
			sriov = Boolean.valueOf(VmStart.sriovCheck(vmId, grid, vmInfo).toString().split(",")[0]);
			sriov_nic = Integer.parseInt(VmStart.sriovCheck(vmId, grid, vmInfo).toString().split(",")[1]);
			// 模板不允许启动
			if ("true".equals(vmInfo.get("vm.istemplate"))) {
				throw new SystemException("模板虚拟机不能启动");
			}
			// The host must be picked before the SR-IOV and CPU checks, because both read the
			// chosen host's attributes.
			scheduleHostId = VmStart.findStartHost(vmInfo, params, oldHostId);
			Map<String, String> host = grid.getResInfo(scheduleHostId);
			if (sriov) {
				if (!"true".equals(host.get("host.sriov.enable"))) {
					throw new SystemException("该虚拟机网卡开启了高速模式,主机" + scheduleHostId + "条件不满足");
				}
			}
			if ("windows".equals(vmInfo.get("vm.os.family")) && "svm".equals(host.get("host.cputype"))) {
				special.put("CPU_VT_TYPE", "svm");// AMD服务器的CPU
			}
			String uuid = null;
			Map<String, String> storage = grid.getResInfo(vmInfo.get("vm.storageid"));
			storageType = storage.get("storage.type");
			// Only CEPH storage passes its storage.id to the XML builder as "uuid".
			if ("CEPH".equals(storageType)) {
				uuid = storage.get("storage.id");
			}
			storageLocation = storage.get("storage.location");
			storageFileType = storage.get("storage.file.type");
			// A blank or whitespace-only location fails here, before any XML is built or the VM's
			// networks are touched.
			if (storageLocation == null || storageLocation.trim().equals("")) {
				throw new SystemException("存储" + vmInfo.get("vm.storageid") + "未绑定卷组");
			}
			if (sriov) {
				pciInfo = VmStart.getPCIInfo(params, vmInfo, scheduleHostId, sriov_nic);
			}
			if (uuid != null) {
				special.put("uuid", uuid);
			}
			if (sriov) {
				special.put("sriov", pciInfo);
			}
			VmStart.sdnNetCardDel(vmId, scheduleHostId);
			VMDomain vmDomain = new VMDomain();
			// The scheduled host travels to createVmXml through the special map along with the
			// uuid, SR-IOV PCI list and CPU type entries.
			special.put("vm.hostid", scheduleHostId);
			domainxml = vmDomain.createVmXml(vmId, false, special);
			// Every run of four underscores in the generated XML becomes a colon.
			domainxml = domainxml.replace("____", ":");
			logId = null;
			startid = null;
		} catch (Exception e) {
			// vm.hostid is put back to its earlier value when it is non-blank, and cleared
			// otherwise.
			if (unLockCheckLock) {
				// 参数校验时候有异常，设置为未锁定
				grid.setAttribute(vmId, "vm.optlock", "Long", "0");
				if (vmInfo.get("vm.hostid") != null && !"".equals(vmInfo.get("vm.hostid").trim())) {
					grid.setAttribute(vmId, "vm.hostid", "String", vmInfo.get("vm.hostid"));
				} else {
					grid.setAttribute(vmId, "vm.hostid", "String", "");
				}
			}
			logger.error("启动虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName, params.get("handlers_ip"), "启动虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			// Only the message is kept, so the caller gets a SystemException whose text matches
			// the saved log.
			throw new SystemException(e.getMessage());
		}

		try {
			// startid ties the status "2" log entry to the job that carries it in jobargs.
			startid = SystemUtil.getUUID();
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "启动虚拟机" + title,
					"实际参数：" + params.toString() + " domainXml:" + domainxml, "2", startid, "");

			List<Map<String, String>> vdiskList = getGridData().searchRes("vdisk.vmid", vmId);

			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmBootXml", domainxml);
			jobparams.put("vmId", vmId);
			jobparams.put("vm.clusterid", vmInfo.get("vm.clusterid"));
			jobparams.put("vm.hostid", scheduleHostId);
			jobparams.put("storageLocation", storageLocation);
			jobparams.put("storageFileType", storageFileType);
			jobparams.put("storageType", storageType);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("startid", startid);
			jobargs.put("startparams", jobparams);
			// A normal start runs vmStart directly, then marks the VM running with state 1, the
			// current heartbeat time and the new host. A restore only queues vmRestore, replaces
			// startid with the id addJob returns, and leaves vm.state unchanged here.
			if (!vmInfo.containsKey("vm.memfile.path")) {
				JobRunUtil.executeJob("vmStart", jobargs);
				grid.setAttribute(vmId, "vm.state", "Long", "1");
				grid.setAttribute(vmId, "vm.hearttime", "Long", System.currentTimeMillis() + "");
				grid.setAttribute(vmId, "vm.hostid", "String", scheduleHostId);
			} else {
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				startid = jobThread.addJob("vmRestore", jobargs, "启动虚拟机" + title, logId);
			}
			// Event通知，在相应Listener中处理domxml入库保存到镜像存储
			try {
				// Failure to publish the DOMXMLSAVE event is only logged and does not undo or fail
				// the start.
				Map<String, Object> context = new HashMap<>();
				context.put("vmId", vmId);
				context.put("hostId", scheduleHostId);
				context.put("domainxml", domainxml);
				BaseEventObject eventObject = new BaseEventObject("DOMXMLSAVE", new HashMap<String, Object>());
				BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
				eventObject.setContext(context);
				// 发布事件消息
				eventUtilInstance.postEvent(eventObject);
			} catch (Exception e2) {
				logger.error("启动虚拟机成功后异步事件通知Listener处理domxml保存到镜像存储出错:", e2);
			}
		} catch (Exception e) {
			logger.error("启动虚拟机业务层", e);
			// After a failed start job, vm.hostid is cleared; the state attributes set above are
			// not reverted here.
			grid.setAttribute(vmId, "vm.hostid", "String", "");
			// 记录异常
			DataUtil.handleExceptionAndSysLog(e, logId);
		} finally {
			// optlock is reset to 0 on every path past validation, restores included.
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
		}

		// The personable and vnic steps run even when the start job failed, because that failure
		// is swallowed above.
		if ("true".equals(vmInfo.get("vm.personable"))) {
			VmStart.vnicPersonable(vmInfo, grid, params, scheduleHostId);
			VmStart.vnicPersonableHost(vmInfo, grid, params, scheduleHostId);
		}

		/* 设置虚拟机网卡策略 */
		List<Map<String, String>> vnicList = grid.searchRes("vnic.vmid", vmId);
		List<Map<String, Object>> vnicJobParamList = new ArrayList<Map<String, Object>>();
		// With no vnics on the VM, no policy call is made.
		if (vnicList.size() > 0) {
			VmStart.setVnicPolicy(vnicList, vnicJobParamList, vmInfo, params, scheduleHostId);
		}

		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);

		return resultMap;
	}

	@Override
	public Map restart(Map params) {
		IGridData grid = getGridData();
		Map<String, String> dbVm = null;
		String personable = "false";

		try {
			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			dbVm = grid.getResInfo((String) params.get("vm.id"));
			// Restart needs state "1" and an unlocked VM.
			if (!"1".equals(dbVm.get("vm.state"))) {
				throw new SystemException("虚拟机不是运行状态");
			}
			DataUtil.checkVmLocked(dbVm);
			// personable is passed to the job as the text "true" or "false", never as null.
			if (dbVm.containsKey("vm.personable") && "true".equals(dbVm.get("vm.personable"))) {
				personable = "true";
			}
		} catch (Exception e) {
			logger.error("重启虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), "", params.get("handlers_ip"), "重启虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"),
				"重启虚拟机", "实际参数：" + params.toString(), "2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", dbVm.get("vm.id"));
			// Restart keeps the VM on its current host; no scheduling is done.
			jobparams.put("hostId", dbVm.get("vm.hostid"));
			jobparams.put("personable", personable);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("startid", startid);
			jobargs.put("startparams", jobparams);
			JobRunUtil.executeJob("vmReStart", jobargs);
		} catch (Exception e) {
			logger.error("重启虚拟机业务层", e);
			// 记录异常
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * The grid service is looked up again on every call rather than cached.
	 */
	private IGridData getGridData() {
		IGridData gd = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		return gd;
	}

	@Override
	public Map<String, Object> getDomainXml(Map params) {
		String vmId = (String) params.get("vm.id");
		Map<String, String> vmInfo = null;
		Map<String, Object> ret = new HashMap<String, Object>();
		String vmName = null;

		try {
			vmName = ResParamUtil.checkResId("vm.id", vmId);
			vmInfo = getGridData().getResInfo(vmId);
			if (!"1".equals(vmInfo.get("vm.state"))) {
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("获取DomainXML参数校验异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "获取DomainXML",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"), params.get("handlers_ip"),
				"获取DomainXML", "实际参数：" + params.toString(), "2", startid, "");
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vm.hostid", vmInfo.get("vm.hostid"));
			jobparams.put("vmId", vmId);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> retjo = JobRunUtil.executeJob("vmDomXml", jobargs);

			String value = (String) retjo.get("domxml");
			value = value.trim().replaceAll("\r\n", "");
			value = value.trim().replaceAll("\n", "");
			ret.put("result", retjo.get("domxml"));
		} catch (Exception e) {
			logger.error("获取DomainXML业务层异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return ret;
	}

	@Override
	public Map<String, Object> sleep(Map<String, Object> params) {
		IGridData gd = getGridData();
		String vmId = null;
		Map<String, String> vmInfoMap = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfoMap = gd.getResInfo(vmId);
			if (!"1".equals(vmInfoMap.get("vm.state"))) {
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmLocked(vmInfoMap);
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("休眠虚拟机业务校验异常:" + e.getMessage(), e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "休眠虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfoMap.get("vm.name"), params.get("handlers_ip"),
				"休眠虚拟机", "实际参数：" + params.toString(), "2", startid, "");
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", vmId);
			jobparams.put("vm.hostid", vmInfoMap.get("vm.hostid"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("suspendparams", jobparams);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("vmSuspend", jobargs);
			// State 2 is the suspended state that resume requires; it is set only when executeJob
			// returns without throwing.
			gd.setAttribute(vmId, "vm.state", "Long", "2");
		} catch (Exception e) {
			logger.error("休眠虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	@Override
	public Map<String, Object> resume(Map<String, Object> params) {
		IGridData gd = getGridData();
		String vmId = null;
		Map<String, String> vmInfoMap = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfoMap = gd.getResInfo(vmId);
			if (!"2".equals(vmInfoMap.get("vm.state"))) {
				throw new SystemException("虚拟机不是休眠状态");
			}
			DataUtil.checkVmLocked(vmInfoMap);
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("唤醒虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "唤醒虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfoMap.get("vm.name"), params.get("handlers_ip"),
				"唤醒虚拟机", "实际参数：" + params.toString(), "2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", vmId);
			jobparams.put("vm.hostid", vmInfoMap.get("vm.hostid"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> result = JobRunUtil.executeJob("vmResume", jobargs);
			// "timeout" and "runError" throw into the catch below, so they are only logged. "no
			// domain" marks the VM stopped with state 0, and any other message marks it running
			// with state 1.
			if ("timeout".equals(result.get("msg"))) {
				throw new SystemException("唤醒虚拟机超时！");
			} else if ("runError".equals(result.get("msg"))) {
				throw new SystemException("唤醒虚拟机失败，请在任务跟踪中查看详情！");
			} else if ("no domain".equals(result.get("msg"))) {
				gd.setAttribute(vmId, "vm.state", "Long", "0");
			} else {
				gd.setAttribute(vmId, "vm.state", "Long", "1");
			}
		} catch (Exception e) {
			logger.error("唤醒虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		return resultMap;
	}
}

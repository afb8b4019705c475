/*
 * Changes a VM's vCPU settings in three steps. First it validates parameters and state, writing
 * `vm.hyperv.enable` immediately when requested. Next, only for a running VM whose requested vCPU
 * count differs from the stored one, it runs a `setvcpu` job; otherwise it just logs success.
 * Last, it writes the attributes returned by `VmCpu.checkModifyVcpuParam` inside a database
 * transaction.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmCpu;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmCpu;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmCpuImpl implements IVmCpu {
	private static final Logger logger = LoggerFactory.getLogger(VmCpuImpl.class);

	@Override
	public Map<String, String> modifyVmCpu(Map params) {

		String vmId = "";
		Map<String, String> vmInfo = null;
		String vmName = null;
		Map<String, Object> updateAttributes = null;
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			// The value returned by `checkResId` is used as the VM name in every log entry; `vmId`
			// stays "" until after the parameter checks, so an early failure logs an empty id.
			vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			// Produces the attribute map written in the transaction at the end. A failure here
			// aborts the call before anything is written.
			updateAttributes = VmCpu.checkModifyVcpuParam(params);
			vmId = (String) params.get("vm.id");
			vmInfo = grid.getResInfo(vmId);
			if ("1".equals(vmInfo.get("vm.state"))) {
				DataUtil.checkVmHostSessionAvailable(vmId);
			}

			// Enabling requires the stopped state "0"; disabling, or enabling while stopped, is
			// written at once, before the job and outside the transaction. `String.valueOf` lets
			// both `Boolean.TRUE` and the string "true" count as enabling.
			if (params.containsKey("vm.hyperv.enable")) {
				if (!"0".equals(vmInfo.get("vm.state"))
						&& "true".equals(String.valueOf(params.get("vm.hyperv.enable")))) {
					throw new SystemException("只有虚拟机停止状态，才能开启虚拟化支持");
				} else {
					grid.setAttribute(vmId, "vm.hyperv.enable", "Boolean",
							params.get("vm.hyperv.enable").toString());
				}
			}
		} catch (Exception e) {
			logger.error("变更CPU业务校验异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
					"变更CPU", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// A startid is generated on every call and always returned, even when no job runs.
		String startid = SystemUtil.getUUID();
		String logId = null;
		try {
			// For example, stored "2", requested "4" and state "1" runs `setvcpu` with `cpuNum` 4;
			// an equal count or a non-running VM only writes a success log entry (status "0").
			if (!params.get("vm.vcpu.num").equals(vmInfo.get("vm.vcpu.num"))
					&& "1".equals(vmInfo.get("vm.state"))) {
				logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
						params.get("handlers_ip"), "变更CPU", "实际参数：" + params.toString(), "2", startid, "");
				// Unlike the CD jobs, `startid` goes inside `jobparams` and that map is passed to
				// `executeJob` directly, not wrapped in `jobargs`.
				Map<String, Object> jobparams = new HashMap<String, Object>();
				jobparams.put("startid", startid);
				jobparams.put("vmId", vmId);
				jobparams.put("cpuNum", Integer.parseInt(params.get("vm.vcpu.num").toString()));
				// The host check runs after the pending log entry is written, so this failure
				// reaches the handler with a valid `logId`.
				if (vmInfo.get("vm.hostid") == null || "".equals(vmInfo.get("vm.hostid"))) {
					throw new SystemException("虚拟机的宿主机数据为空");
				}
				jobparams.put("hostId", vmInfo.get("vm.hostid"));
				JobRunUtil.executeJob("setvcpu", jobparams);
			} else {
				logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
						params.get("handlers_ip"), "变更CPU", "实际参数：" + params.toString(), "0", "", "");
			}

		} catch (Exception e) {
			logger.error("变更CPU调job异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// Attributes from `checkModifyVcpuParam` are written after the job step and rolled back
		// together if any write fails.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			grid.setAttributes(vmId, updateAttributes);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("变更CPU业务保存到数据库异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map resultMap = new HashMap();
		resultMap.put("startid", startid);
		return resultMap;
	}
}

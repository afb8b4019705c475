/*
 * Changes a virtual machine's memory: it validates the request, may start an asynchronous setvmem
 * job, then writes the changed attributes to the grid inside a database transaction. The job runs
 * only when the requested vm.memory.actual differs from the stored value and the VM state is "1".
 * Otherwise only a status "0" log entry is written. The returned map holds startid when a job was
 * started and is null otherwise.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmMem;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmMem;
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

public class VmMemImpl implements IVmMem {
	private static final Logger logger = LoggerFactory.getLogger(VmMemImpl.class);
	
	@Override
	public Map<String, String> modifyVmMem(Map params) {
		String vmId =null;
		String vmName =null;
		Map<String, String> dbVm =null;
		Map<String, Object> updateAttributes =null;
		
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		
		try {
			// The value checkResId returns is kept as vmName and used as the name in every log
			// entry.
			vmName =ResParamUtil.checkResId("虚拟机编号",params.get("vm.id"));
			// The attributes written at the end come from VmMem.checkModifyMemParam and are
			// applied whether or not a job runs.
			updateAttributes =VmMem.checkModifyMemParam(params);
			vmId =(String) params.get("vm.id");
			dbVm =grid.getResInfo(vmId);
			
		} catch (Exception e) {
			logger.error("变更内存业务校验异常", e);
			String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName , params.get("handlers_ip"), "变更内存", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		Map resultMap = null;
		String startid =SystemUtil.getUUID(); 
		String logId =null;
		try {
			if ((!params.get("vm.memory.actual").equals(dbVm.get("vm.memory.actual")))
					&& "1".equals(dbVm.get("vm.state"))) {
				logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName , params.get("handlers_ip"),
						"变更内存",
						new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");
				// The session check runs after the status "2" entry exists, so a failure here
				// reaches handleExceptionAndSysLog with that logId.
				DataUtil.checkVmHostSessionAvailable(vmId);
				resultMap =new HashMap();
				resultMap.put("startid", startid);
				// Unlike the floppy jobs, startid sits directly inside this flat parameter map.
				Map<String,Object> jobparams =new HashMap<String,Object>();
				jobparams.put("startid", startid);
				jobparams.put("vmId", vmId);
				// For example, "2048" becomes 2048, while a non-numeric value throws and goes to
				// the catch below.
				jobparams.put("memSize", Integer.parseInt(params.get("vm.memory.actual").toString()));
				
				if(dbVm.get("vm.hostid") == null || "".equals(dbVm.get("vm.hostid"))) {
					throw new SystemException("虚拟机的宿主机数据为空");
				}
				jobparams.put("hostId", dbVm.get("vm.hostid"));
				JobRunUtil.executeJob("setvmem",jobparams);
			} else {
				logId = SystemLogUtil.saveLog(params.get("handlers"),vmId, vmName , params.get("handlers_ip"),
						"变更内存",
						new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");
			}
		} catch (Exception e) {
			logger.error("变更内存调job异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		
		// The attribute write happens after the job call, in its own transaction; a failure rolls
		// it back and is logged against the same logId.
		ITransactionManager trans =DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			grid.setAttributes(vmId, updateAttributes);
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			logger.error("变更内存业务层异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		
		return resultMap;
	}

}

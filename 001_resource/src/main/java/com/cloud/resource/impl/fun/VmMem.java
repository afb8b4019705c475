/*
 * Validates a requested memory change for a virtual machine and returns only the attributes that
 * must be updated. It loads the VM and its cluster from the grid service. It then checks the VM's
 * state, elastic flag and lock, and checks the requested maximum and actual memory against the
 * cluster limit and against each other. For a running VM it then checks host capacity when memory
 * grows, or monitored in-VM usage when it shrinks or stays the same.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IMonitorData;
import com.system.SystemException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟机内存更新
 * 
 */
public class VmMem {
	
	private static final Logger logger = LoggerFactory.getLogger(VmMem.class);
	
	/**
	 * 校验虚拟机内存更新
	 * 
	 * @param params 变更参数
	 * @return 需要更新的属性
	 */
	public static Map<String, Object> checkModifyMemParam(Map<String, Object> params) {
		
		// Values equal to the stored ones are never added, so an unchanged request returns an
		// empty map.
		Map<String, Object> updateAttributes = new HashMap<String, Object>();
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class
						.getName());
		// 查询虚拟机
		String vmId = (String) params.get("vm.id");
		Map<String, String> vmInfo = grid.getResInfo(vmId);
		
		// 判断当前虚拟机是运行或停止的才能操作
		if (!"1".equals(vmInfo.get("vm.state")) && !"0".equals(vmInfo.get("vm.state"))){
			throw new SystemException("只有停止或运行状态的虚拟机，才能变更内存");	
		}
		// 是否开启弹性调度
		if ("true".equals(vmInfo.get("vm.elastic"))){
			throw new SystemException("虚拟机开启了弹性调度,不能变更内存");	
		}
		
		String maxmem = null;
		// 查询集群
		Map<String, String> clusterInfo = grid.getResInfo(vmInfo.get("vm.clusterid"));
			
		if(params.containsKey("vm.memory.maxmem")) {
			// 最大可扩展内存
			ResParamUtil.checkIntegerParam("最大可扩展内存", params.get("vm.memory.maxmem"));
			maxmem = ((String) params.get("vm.memory.maxmem"));
			if(Integer.parseInt(maxmem) < 1){
				throw new SystemException("最大可扩展内存,必须为正整数");	
			}
			
			// 不能大于集群最大内存
			if(Integer.parseInt(maxmem) > Integer.parseInt(clusterInfo.get("cluster.config.maxmem"))){
				throw new SystemException("最大可扩展内存,不能大于集群配置最大内存");	
			}
			
			// 有变化
			if (!maxmem.equals(vmInfo.get("vm.memory.maxmem"))) {
				
				// 只有虚拟机停止状态
				if (!"0".equals(vmInfo.get("vm.state"))){
					throw new SystemException("只有虚拟机停止状态，才能变更内存最大可扩展内存");	
				}
				
				// A different maximum is accepted only when state is "0"; resending the stored
				// maximum passes even on a running VM.
				updateAttributes.put("vm.memory.maxmem",
						Long.parseLong((String) params.get("vm.memory.maxmem")));
			}
		}
		
		// With no maximum in the request, the stored maximum drives the Windows equality check and
		// the ceiling check below.
		if (maxmem == null) {// 最大可扩展内存如果没传，取实际数据中最大值数据
			maxmem = vmInfo.get("vm.memory.maxmem");
		}
		
		// 当前实际分配内存
		ResParamUtil.checkIntegerParam("当前实际分配内存", params.get("vm.memory.actual"));
		String newActualmem = ((String) params.get("vm.memory.actual"));
		// 如果是windows虚拟机,内存上下限必须相等
		if ("windows".equals(vmInfo.get("vm.os.family")) && !maxmem.equals(newActualmem)) {
			throw new SystemException("windows虚拟机最大内存和当前内存必须一致!");
		}
				
		// 不能大于最大可扩展内存
		if(Integer.parseInt(newActualmem) > Integer.parseInt(maxmem)){
			throw new SystemException("当前实际分配内存,不能大于最大可扩展内存");	
		}
				
		if(Integer.parseInt(newActualmem) < 1){
			throw new SystemException("当前实际分配内存,必须为正整数");	
		}
		
		DataUtil.checkVmLocked(vmInfo);
		
		// 有变化
		if (!params.get("vm.memory.actual").equals(vmInfo.get("vm.memory.actual"))) {
			// The raw request string is compared with the stored string, so "2048" against "2048"
			// adds nothing.
			updateAttributes.put("vm.memory.actual", Long.parseLong((String) params.get("vm.memory.actual")));
		}
		
		// 如果是运行状态的虚拟机，校验内存余量
		if ("1".equals(vmInfo.get("vm.state"))) {
			// Example: stored 2048 and requested 3072 give 1024 to check against the host; zero or
			// a negative difference takes the monitor branch instead.
			long addMemSize = Long.parseLong(newActualmem) - Long.parseLong(vmInfo.get("vm.memory.actual"));
			
			// 校验宿主机资源是否满足
			if (addMemSize > 0) {// 内存增加量大于0才需要校验
				DataUtil.checkHostResEnough(0, addMemSize,
						null, vmInfo.get("vm.hostid"));
			} else {
				// 校验虚拟机MEM空间
				IMonitorData monitor = (IMonitorData) Activator
						.getReferenceService(IMonitorData.class.getName());
				
				Map<String, String> monitorMap = monitor.searchComputeCurrentData(vmId, "vm");
				
				// Missing monitor data, or a MEMORY_USED value that is not all digits, skips the
				// usage check and lets the shrink through.
				if (monitorMap != null && ResParamUtil.isMatch("^\\d+$", monitorMap.get("MEMORY_USED"))) {
					
					Object memUsedSizeObj = monitorMap.get("MEMORY_USED");
					
					// Example: a MEMORY_USED of 2097152 becomes 2048, which is then compared with
					// the requested actual memory.
					long memUsedSize = (Long.parseLong(memUsedSizeObj.toString()))/(1024);// 已使用内存大小
					
					if (Long.parseLong(newActualmem) < memUsedSize) {
						throw new SystemException("变更后内存不能小于虚拟机系统内部已使用内存");
					}
				}
			}
		}
		
		return updateAttributes;
	
	}
	
}

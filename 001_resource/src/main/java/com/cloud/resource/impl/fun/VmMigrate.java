/*
 * Validates three kinds of virtual machine moves, and each throws SystemException at the first
 * rule that fails: a live move to another storage, a cold move to another storage, and a live move
 * to another host. The validators read VM, storage, disk, NIC and host records from the grid data
 * service. Both storage validators check in the same order: VM state, sub-image type, lock,
 * snapshots, same storage, shared disks, storage topology, then total disk size against free
 * space. The host validator and the cold-move validator may write results back into the caller's
 * parameter map. A separate helper relays an SSH public key from a source host to a target host
 * through two events.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IScheduleRuleData;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmMigrate {

	/**
	 * Live storage move: passes only for a running VM (state "1") and returns the VM id unchanged.
	 * It writes nothing to the parameter map.
	 */
	public static String validateMigrateToStorge(Map<String, String> paraMap){
		IGridData gridData=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		String vmId=paraMap.get("vm.id");
		Map<String, String> vm=gridData.getResInfo(vmId);
		String targetStorageId=paraMap.get("vm.targetstorage");
		ResParamUtil.checkResId("目标存储编号", targetStorageId);
		if(!"1".equals(vm.get("vm.state"))){
			throw new SystemException("源虚拟机不是运行状态，无法迁移");
		}
		if("sub".equals(vm.get("vm.qemu.type"))){
			throw new SystemException("子镜像虚拟机适用于运行测试环境,禁止跨存储迁移");
		}
		DataUtil.checkVmLocked(vm);
		//验证虚拟机是否存在快照
		List<Map<String, String>> snapshotList=gridData.searchRes("snapshot.vmid", vmId);
		if(snapshotList!=null&&snapshotList.size()>0){
			throw new SystemException("必须先删除虚拟机快照,才能执行跨存储迁移");
		}
		//验证如果目标存储等于源存储
		if(targetStorageId.equals(vm.get("vm.storageid"))){
			throw new SystemException("目标存储不能为虚拟机当前所在存储");
		}
		//判断是否存在共享磁盘
		List<Map<String, String>> shareDiskList =gridData.searchResById1(vmId, "vm_sharedisk_mount");
		if(shareDiskList!=null&&shareDiskList.size()>0){
			throw new SystemException("虚拟机挂载了共享磁盘,需要先卸载共享磁盘才能跨存储迁移");
		}
		Map<String, String> sourceStorage=gridData.getResInfo(vm.get("vm.storageid"));
		Map<String, String> targetStorage=gridData.getResInfo(targetStorageId);
		// A CEPH source is rejected here, so for a live move the later checkCephOptAllow call on
		// the source storage only runs for non-CEPH sources.
		if("CEPH".equals(sourceStorage.get("storage.type"))){
			throw new SystemException("ceph存储上的虚拟机不允许跨存储迁移");
		}
		if(!"main".equals(targetStorage.get("storage.use.type"))){
			throw new SystemException("目标存储只能是主存储");
		}
		String hostId=vm.get("vm.hostid");
		//校验存储类型、宿主机对目标存储的可用性及ceph操作限制
		DataUtil.checkStorageType(vm.get("vm.storageid"),targetStorageId);
		DataUtil.checkHostStorageAvailable(hostId,targetStorageId);
		DataUtil.checkCephOptAllow(vm.get("vm.storageid"));
		DataUtil.checkCephOptAllow(targetStorageId);
		List<Map<String, String>> vdiskList=gridData.searchRes("vdisk.vmid", vmId);
		// Sums the vdisk.size values of all the VM's disks. For example, disks of 20 and 50 give
		// 70, which is checked against the target storage. A non-numeric size throws
		// NumberFormatException, and an empty disk list checks 0.
		int vmStorageSize=0;
		for(Map<String, String> vdisk:vdiskList){
			vmStorageSize=vmStorageSize+Integer.parseInt(vdisk.get("vdisk.size"));
		}
		DataUtil.checkStorageSizeEnough(targetStorageId, vmStorageSize);
		return vmId;
	}
	
	/**
	 * Cold storage move: passes only for a stopped VM (state "0"). It returns the first host that
	 * can reach both storages, or "" when there is none, so the caller must handle an empty host
	 * id.
	 */
	public static String validateMoveToStorge(Map<String, String> paraMap){
		IGridData gridData=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		String vmId=paraMap.get("vm.id");
		Map<String, String> vm=gridData.getResInfo(vmId);
		
		String targetStorageId=paraMap.get("vm.targetstorage");
		ResParamUtil.checkResId("目标存储编号", targetStorageId);
		//1.虚拟机状态必须为停止状态
		if(!"0".equals(vm.get("vm.state"))){
			throw new SystemException("虚拟机不是停止状态，无法移动");
		}
		if("sub".equals(vm.get("vm.qemu.type"))){
			throw new SystemException("子镜像虚拟机适用于运行测试环境,禁止移动");
		}
		DataUtil.checkVmLocked(vm);
		//2.不能存在虚拟机快照和共享磁盘
		List<Map<String, String>> snapshotList=gridData.searchRes("snapshot.vmid", vmId);
		if(snapshotList!=null&&snapshotList.size()>0){
			throw new SystemException("必须先删除虚拟机快照,才能执行移动");
		}
		//验证如果目标存储等于源存储
		if(targetStorageId.equals(vm.get("vm.storageid"))){
			throw new SystemException("目标存储不能为虚拟机当前所在存储");
		}
		//判断是否存在共享磁盘
				List<Map<String, String>> shareDiskList =gridData.searchResById1(vmId, "vm_sharedisk_mount");
				if(shareDiskList!=null&&shareDiskList.size()>0){
					throw new SystemException("虚拟机挂载了共享磁盘,需要先卸载共享磁盘才能移动");
				}
		
		//3.存储之间的拓扑关系
		//目标存储须为主存储（模板虚拟机除外）
		Map<String, String> sourceStorage=gridData.getResInfo(vm.get("vm.storageid"));
		Map<String, String> targetStorage=gridData.getResInfo(targetStorageId);
		// Template VMs skip the main-storage rule; any other VM needs the target's
		// storage.use.type to be "main".
		if("main".equals(targetStorage.get("storage.use.type"))||"true".equals(vm.get("vm.istemplate"))){
		}else{
			throw new SystemException("目标存储只能是主存储");
		}
		boolean sourceIsLocalStorage=false;
		boolean targetIsLocalStorage=false;
		// 源存储和目标存储同为本地存储且所在主机不一致时，标记需要进行本地存储数据迁移
		// 否则取源存储关联主机中可访问目标存储的主机
		List<String> hostList=new ArrayList<>();
		List<String> passhostList=new ArrayList<>();
		// Only LOCALFILE and LOCALBLOCK count as local storage; every other type takes the
		// host-intersection branch below.
		sourceIsLocalStorage = ("LOCALFILE".equals(sourceStorage.get("storage.type")) || "LOCALBLOCK".equals(sourceStorage.get("storage.type")));
		targetIsLocalStorage = ("LOCALFILE".equals(targetStorage.get("storage.type")) || "LOCALBLOCK".equals(targetStorage.get("storage.type")));
		if(sourceIsLocalStorage&&targetIsLocalStorage){
			boolean isSameHostId=(sourceStorage.get("storage.local.hostid").equals(targetStorage.get("storage.local.hostid")));
			// Example: source local on host A and target local on host B gives ["B"] and sets
			// local.storage.migrate to "true". Both on host A gives ["A"] and leaves the flag
			// unset.
			if(!isSameHostId){
				hostList.add(targetStorage.get("storage.local.hostid"));
				paraMap.put("local.storage.migrate", "true");

				passhostList = hostList;
			}else{
				hostList.add(targetStorage.get("storage.local.hostid"));
				passhostList = hostList;
			}
		}else{
			// Hosts attached to the source storage are filtered to those that can also reach the
			// target storage. The result may be empty.
			hostList=DataUtil.findHostListByStorage(vm.get("vm.storageid"));
			passhostList = DataUtil.findHostListByStorage(hostList, targetStorageId);
		}
		
		DataUtil.checkCephOptAllow(vm.get("vm.storageid"));
		DataUtil.checkCephOptAllow(targetStorageId);
		List<Map<String, String>> vdiskList=gridData.searchRes("vdisk.vmid", vmId);
		int vmStorageSize=0;
		for(Map<String, String> vdisk:vdiskList){
			vmStorageSize=vmStorageSize+Integer.parseInt(vdisk.get("vdisk.size"));
		}
		DataUtil.checkStorageSizeEnough(targetStorageId, vmStorageSize);
		return passhostList.isEmpty()?"":passhostList.get(0);
	}

	/******************************************************************************
	*功能描述：验证虚拟机是否满足跨主机热迁移
	******************************************************************************/
	public static void validateVmMigrateToHost(Map<String, Object> paraMap){
		IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
		
		// The target cluster id is validated before the VM record is read; the string
		// concatenation on the next line turns a null value into "null".
		ResParamUtil.checkResId("目标集群", paraMap.get("vm.targetcluster"));
		String targetCluster=""+paraMap.get("vm.targetcluster");
		String vmId=(String) paraMap.get("vm.id");
		Map<String, String> vm= grid.getResInfo(vmId);
		//跨集群时，目标集群须绑定各网卡子网对应的网桥
		if(!targetCluster.equals(vm.get("vm.clusterid"))){
			List<Map<String, String>> vnicList=grid.searchRes("vnic.vmid", vmId);
			for(Map<String, String> vnic:vnicList){
				if(!DataUtil.checkClusterPortgroupLink(targetCluster, String.valueOf(vnic.get("vnic.portgroupid")))){
					throw new SystemException("目标集群上不存在网卡"+vnic.get("vnic.name")+"对应子网所绑定的网桥");
				}
			}
		}
		// The state check runs after the network check, so a missing bridge in another cluster is
		// reported even for a stopped VM.
		if(!"1".equals(vm.get("vm.state"))){
			throw new SystemException("只有运行状态的虚拟机才能跨主机迁移");
		}
		
		DataUtil.checkVmLocked(vm);
		
		String targetHost=(String) paraMap.get("vm.targethost");
		if(targetHost==null||"".equals(targetHost)){//虚机迁出，跳过验证
			Map<String, String> hostInfo=grid.getResInfo(vm.get("vm.hostid"));
			// Candidates come from the cluster of the VM's current host and must reach the VM's
			// storage. The first candidate other than the current host is written into
			// vm.targethost. The checks in the else branch (host state, binding, resources) are
			// not run for this picked host.
			List<String> targetHostIds=DataUtil.findHostListByComputeAndStorageRes(vm,hostInfo.get("host.clusterid"),vm.get("vm.storageid"));
			for (String targetHostId : targetHostIds) {
				if(!vm.get("vm.hostid").equals(targetHostId)){
					targetHost=targetHostId;
					break;
				}
			}
			if(targetHost!=null&&!"".equals(targetHost)){
				paraMap.put("vm.targethost", targetHost);
			}else{
				throw new SystemException("尝试将虚拟机"+vm.get("vm.name")+"迁出,但无法找到符合条件的主机");
			}
		}else{
			if(vm.get("vm.hostid").equals(targetHost)){
				throw new SystemException("目标主机不能为宿主机");
			}
			Map<String, String> cluster =grid.getResInfo(vm.get("vm.clusterid"));
			String scheduleType=cluster.get("cluster.schedule.type");
			// Placement rules apply only when the VM's cluster uses the vmschedule or hostschedule
			// type.
			if("vmschedule".equals(scheduleType)||"hostschedule".equals(scheduleType)){
				DataUtil.checkVmToHostScheduleRule(targetHost,vm.get("vm.id"),scheduleType);
			}
			
			Map<String, String> targetHostInfo = grid.getResInfo(targetHost);
			if(!"1".equals(targetHostInfo.get("host.state"))){
				throw new SystemException("目标主机未运行");
			}
			// A VM bound to a host may move only to that exact host; an empty or missing binding
			// allows any host.
			if(vm.get("vm.host.bind")!=null&&!"".equals(vm.get("vm.host.bind"))){
				if(!targetHost.equals(vm.get("vm.host.bind"))){
					throw new SystemException("虚拟机已绑定主机'"+vm.get("vm.host.bind")+"',不能往主机"+targetHost+"迁移");
				}
			}
			String vmStorageId=vm.get("vm.storageid");
			DataUtil.checkHostStorageAvailable(targetHost, vmStorageId);
			//验证虚机是否存在会话连接
			DataUtil.checkVmHostSessionAvailable(vmId);
			// CPU count and actual memory are parsed as long. Only non-empty bridge ids are
			// collected, so NICs without a bridge do not affect the target host resource check.
			long vmCpuNum=Long.parseLong(vm.get("vm.vcpu.num"));
			long vmMemSize=Long.parseLong(vm.get("vm.memory.actual"));
			List<Map<String, String>> vmVnicList=grid.searchRes("vnic.vmid",vm.get("vm.id"));
			List<String> brIds=new ArrayList<String>();
			for(Map<String, String> vnicMap:vmVnicList){
				if(vnicMap.get("vnic.bridgeid")!=null&&!"".equals(vnicMap.get("vnic.bridgeid"))){
					brIds.add(vnicMap.get("vnic.bridgeid"));
				}
			}
			DataUtil.checkHostResEnough(vmCpuNum, vmMemSize, brIds, targetHost);
		}
		
	}
	
	/**
	 * Blocks a move when a VM linked to this one by a "link" rule is running on this VM's current
	 * host. Only the first rule returned decides whether any check happens.
	 */
	private static void scheduleCheck(Map<String, String> vm) {
		IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
		String vmId=vm.get("vm.id");
		IScheduleRuleData schedule=(IScheduleRuleData) Activator.getReferenceService(IScheduleRuleData.class.getName());
		Map<String,Object> ruleParams=new HashMap<>();
		ruleParams.put("rule.objid1", vmId);
		List<Map> rules=schedule.searchVmRule(ruleParams);
		if(rules.size()>0&&"link".equals(rules.get(0).get("RULETYPE"))){
			//查询与该虚拟机存在关联规则且处于运行状态的虚拟机所在主机
			String sql="SELECT DISTINCT m2.ATTRVALUE FROM\tmodelattribute m1,modelattribute m2 WHERE m1.ID IN (SELECT REPLACE (CONCAT(OBJID1, OBJID2), ?, '') AS ID FROM schedule_rule WHERE (objid1 = ? OR objid2 = ?) AND RULETYPE = 'link') AND m1.ATTRNAME = 'vm.state' AND m1.ATTRVALUE = '1' AND m2.ATTRNAME = 'vm.hostid' AND m1.ID = m2.ID;";
			List<Map> scheduleHosts=grid.searchData(new Object[]{vmId,vmId,vmId}, sql);
			for(Map hosts: scheduleHosts){
				String linkhost=(String)hosts.get("ATTRVALUE");
				if(linkhost.equals(vm.get("vm.hostid"))){
					throw new SystemException("虚拟机"+vmId+"所在主机上运行有关联的虚拟机,不允许迁移");
				}
			}
		}
		
	}

	/**
	 * Two events, in order: the source host is asked for its public key, then the target host is
	 * asked to write it. The target is only contacted after the source returns a key that contains
	 * the source host id.
	 */
	public static void sourceAccessTargetHostBySSH (String sourceHostId,String targetHostId){

		BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
		Map<String,Object> content = new HashMap<>();
		BaseEventObject eventObject = new BaseEventObject("OPERATE_SSHKEY_EVENT", content);
		eventObject.setTargetID(sourceHostId);

		Map<String,Object> retMap = eventUtilInstance.sendEvent(eventObject);
		// A null reply or RET "1" counts as failure; any other RET value is accepted.
		if(retMap == null || "1".equals(retMap.get("RET"))){
			throw  new SystemException(sourceHostId+"节点生成SSH免密Key失败");
		}

		String pubKey = (String) retMap.get("MESSAGE");

		if(pubKey == null || pubKey.indexOf(sourceHostId)==-1){
			throw new SystemException("源主机免密KEY格式错误");
		}

		// The same content map from the first event now also carries the key, and a new event
		// addressed to the target host is built from it.
		content.put("host.pubKey", pubKey);
		eventObject = new BaseEventObject("OPERATE_SSHKEY_EVENT", content);
		eventObject.setTargetID(targetHostId);

		Map<String,Object> targetMap = eventUtilInstance.sendEvent(eventObject);

		if(targetMap == null || "1".equals(targetMap.get("RET"))){
			throw  new SystemException(targetHostId+"节点写入SSH免密Key失败");
		}
	}
}

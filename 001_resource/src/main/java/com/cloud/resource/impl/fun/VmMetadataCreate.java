/*
 * Checks a virtual machine creation request and then records the machine, its disks and its NICs
 * as resources and attributes in an IGridData store. validateParamsData reads cluster, storage and
 * image records from the grid and rejects the request with SystemException when CPU, memory, disk
 * or NIC values break their limits. createVmDBDataByParams adds the VM resource and its
 * attributes, then calls createVDiskDBData and createVnicDBData with the same parameter map. The
 * creation methods do not repeat most of these checks, so validation is expected to run first. For
 * example, disk naming relies on the 26-disk limit and bridge NICs rely on a valid port group.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmMetadataCreate {

	private static final Logger logger = LoggerFactory.getLogger(VmMetadataCreate.class);
	/**
	 * 校验用户参数
	 */
	public static void validateParamsData(Map<String, Object> params ,IGridData grid){
		ResParamUtil.checkAddIdParam("虚拟机编号", params.get("vm.id"));
		ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm", true);
		if(params.containsKey("vm.desc")){
			ResParamUtil.checkLenthParam("虚拟机描述", params.get("vm.desc"));
		}
		ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));
		ResParamUtil.checkResId("存储编号", params.get("vm.storageid"));

		// The cluster record supplies the maxcpucore and maxmem ceilings that the CPU and memory
		// checks below compare against.
		String clusterId = (String)params.get("vm.clusterid");
		Map<String, String> clusterInfo = grid.getResInfo(clusterId);
		String storageId = (String)params.get("vm.storageid");
		grid.getResInfo(storageId);

		if(params.containsKey("vm.host.bind")){
			ResParamUtil.checkResId("绑定主机编号", params.get("vm.host.bind"));
		}
		ResParamUtil.checkResId("操作系统编码", params.get("vm.os.product"));
		// The image record is kept so that the memory checks can apply the windows rule from
		// image.os.family.
		Map<String, String> imageInfo = grid.getResInfo((String)params.get("vm.os.product"));
		if(params.containsKey("vm.istemplate")){
			ResParamUtil.checkBooleanParam("是否为模板", params.get("vm.istemplate"));
		}

		//cpu最大可扩展,大于等于1,且不大于关联集群配置的最大cpu
		ResParamUtil.checkIntegerParam("虚拟CPU最大可扩展核数", params.get("vm.vcpu.maxnum"));
		// The value is cast to String and parsed again at each comparison. With a cluster
		// maxcpucore of 8, a maxnum of 4 passes, 0 fails the first check and 16 fails the second.
		String maxnum = (String)params.get("vm.vcpu.maxnum");
		if(Integer.parseInt(maxnum) < 1){
			throw new SystemException("CPU最大可扩展核数,必须为正整数");
		}
		if(Integer.parseInt(maxnum) > Integer.parseInt(clusterInfo.get("cluster.config.maxcpucore").toString())){
			throw new SystemException("CPU最大可扩展核数,不能大于集群配置cpu最大核数");
		}

		//虚拟cpu核数,大于等于1,且不大于cpu最大核数,且不大于关联集群配置的最大cpu
		ResParamUtil.checkIntegerParam("虚拟CPU核数", params.get("vm.vcpu.requestnum"));
		// The requested cores must lie between 1 and maxnum, and also under the cluster ceiling.
		// With maxnum 4, a request of 2 passes and 6 fails.
		String requestCpuNum = params.get("vm.vcpu.requestnum").toString();
		if(Integer.parseInt(maxnum) < Integer.parseInt(requestCpuNum)){
			throw new SystemException("虚拟CPU核数,不能大于虚拟CPU最大可扩展核数");
		}
		if(Integer.parseInt(requestCpuNum) < 1){
			throw new SystemException("虚拟CPU核数,必须为正整数");
		}
		if(Integer.parseInt(requestCpuNum) > Integer.parseInt(clusterInfo.get("cluster.config.maxcpucore").toString())){
			throw new SystemException("虚拟CPU核数,不能大于集群配置cpu最大核数");
		}

		// If either topology key is present, both must be integers, with sockets in 1..8 and cores
		// per socket in 1..32. Their product must equal maxnum exactly, not the requested cores.
		// For example, 2 sockets times 4 cores passes only when maxnum is 8.
		if(params.containsKey("vm.vcpu.socket.num") || params.containsKey("vm.vcpu.core.num")){
			ResParamUtil.checkIntegerParam("CPU插槽数", params.get("vm.vcpu.socket.num"), 1, 8);
			ResParamUtil.checkIntegerParam("每插槽核数", params.get("vm.vcpu.core.num"), 1, 32);
			if(Integer.parseInt(params.get("vm.vcpu.socket.num").toString())
					* Integer.parseInt(params.get("vm.vcpu.core.num").toString())
					!= Integer.parseInt(maxnum)){
				throw new SystemException("'CPU插槽数'与'每插槽核数'乘集必须等于CPU最大可扩展核数");
			}
		}

		//最大可扩展内存,正整数,且不大于关联集群配置的最大内存数
		ResParamUtil.checkIntegerParam("最大可扩展内存", params.get("vm.memory.maxmem"));
		// The memory ceiling follows the same pattern as the CPU ceiling. It must be at least 1
		// and no more than the cluster's cluster.config.maxmem.
		String maxmem = (String)params.get("vm.memory.maxmem");
		if(Integer.parseInt(maxmem) < 1){
			throw new SystemException("最大可扩展内存,必须为正整数");
		}
		if(Integer.parseInt(maxmem) > Integer.parseInt(clusterInfo.get("cluster.config.maxmem").toString())){
			throw new SystemException("最大可扩展内存,不能大于集群配置最大内存数");
		}

		//初始分配内存,正整数,不大于最大可扩展内存
		ResParamUtil.checkIntegerParam("初始分配内存", params.get("vm.memory.requestmem"));
		String requestmem = params.get("vm.memory.requestmem").toString();
		// For windows images the two memory values are compared as strings, so they must be
		// textually identical, not just equal numbers. This check runs before the numeric checks
		// below.
		if("windows".equals(imageInfo.get("image.os.family"))) {
			if(!maxmem.equals(requestmem)) {
				throw new SystemException("windows虚拟机最大内存和当前内存必须一致!");
			}
		}
		if(Integer.parseInt(requestmem) > Integer.parseInt(maxmem)){
			throw new SystemException("初始分配内存,不能大于最大可扩展内存");
		}
		if(Integer.parseInt(requestmem) < 1){
			throw new SystemException("初始分配内存,必须为正整数");
		}

		//磁盘元数据校验
		ArrayList<String> newResIdList = new ArrayList<String>(); //生成编号检测  虚拟机,磁盘
		newResIdList.add((String)params.get("vm.id"));

		@SuppressWarnings("unchecked")
		List<Map<String, String>> vmVdisks = (List<Map<String, String>>)params.get("vdisks");
		// A missing or empty vdisks list goes to the else branch and fails, so every VM needs at
		// least one disk.
		if(vmVdisks != null && vmVdisks.size() > 0){
			// The cap of 26 matches createVDiskDBData, which names disks vda through vdz, one
			// letter per disk.
			if(vmVdisks.size() > 26){
				throw new SystemException("单个虚拟机磁盘数量不能超过26");
			}

			for (Map<String, String> vdisk : vmVdisks) {
				if(newResIdList.contains(vdisk.get("vdisk.id"))){
					throw new SystemException("元数据参数中资源编号不能重复");
				}
				newResIdList.add(vdisk.get("vdisk.id"));

				ResParamUtil.checkAddIdParam("磁盘编号", vdisk.get("vdisk.id"));
				if(vdisk.containsKey("vdisk.name")){
					ResParamUtil.checkLenthParam("磁盘名称", vdisk.get("vdisk.name"));
				}
				ResParamUtil.checkIntegerParam("磁盘容量", vdisk.get("vdisk.size"));
				if(vdisk.containsKey("vdisk.drivertype")){
					ResParamUtil.checkEnumParam("驱动类型", vdisk.get("vdisk.drivertype"), "virtio,ide");
				}
				if(vdisk.containsKey("vdisk.realsize")){
					ResParamUtil.checkIntegerParam("磁盘真实容量", vdisk.get("vdisk.realsize"));
				}
			}

			@SuppressWarnings("unchecked")
			List<Map<String, String>> vmVnics = (List<Map<String, String>>)params.get("vnics");
			// NICs are optional. When present there may be at most 20, and each one is checked on
			// its own.
			if(vmVnics != null && vmVnics.size() > 0){
				if(vmVnics.size() > 20){
					throw new SystemException("单个虚拟机网卡数量不能超过20");
				}
				for (Map<String, String> vnic : vmVnics) {
					if(vnic.containsKey("vnic.id")){
						ResParamUtil.checkAddIdParam("网卡编号", vnic.get("vnic.id"));
					}
					// The network type must be bridge or sdn. It selects which port fields are
					// required below and what createVnicDBData stores.
					ResParamUtil.checkEnumParam("网络类型", vnic.get("vnic.network.type"), "bridge,sdn");
					if("sdn".equals(vnic.get("vnic.network.type"))) {
						ResParamUtil.checkNotNullParam("sdn网络编号", vnic.get("vnic.portgroupid"));
						// For sdn NICs, an empty Neutron model is rejected. The openstack model
						// also requires a port id and a MAC address in the same format as the
						// general MAC check.
						if("".equals(NeutronSdk.getNeutronModel())) {
							throw new SystemException("Neutron信息未配置");
						}
						if("openstack".equals(NeutronSdk.getNeutronModel())) {
							ResParamUtil.checkNotNullParam("端口编号", vnic.get("vnic.portid"));
							ResParamUtil.checkNotNullParam("mac地址", vnic.get("vnic.macaddress"));
							if(!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", vnic.get("vnic.macaddress"))) {
								throw new SystemException("mac地址不合法");
							}
						}
					} else {
						// For bridge NICs the port group must be a resource id. createVnicDBData
						// later reads that port group's bridge id and VLAN.
						ResParamUtil.checkResId("子网编号", vnic.get("vnic.portgroupid"));
					}
					// The MAC pattern expects six hex pairs joined by colons or hyphens, such as
					// 52:54:00:12:34:56.
					if(vnic.containsKey("vnic.macaddress")){
						ResParamUtil.checkNotNullParam("mac地址", vnic.get("vnic.macaddress"));
						if(!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}",vnic.get("vnic.macaddress"))){
							throw new SystemException("mac地址不合法");
						}
					}

					String ipreg ="(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
					if(vnic.containsKey("vnic.ipaddress")){
						ResParamUtil.checkNotNullParam("IP地址", vnic.get("vnic.ipaddress"));
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.ipaddress").toString())){
							throw new SystemException("IP地址格式不正确");
						}
					}
					if(vnic.containsKey("vnic.gateway")){
						ResParamUtil.checkNotNullParam("网关地址", vnic.get("vnic.gateway"));
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.gateway").toString())){
							throw new SystemException("网关地址格式不正确");
						}
					}
					// The netmask is checked with the same dotted-quad pattern, so prefix notation
					// such as /24 is not accepted.
					if(vnic.containsKey("vnic.netmask")){
						ResParamUtil.checkNotNullParam("子网掩码", vnic.get("vnic.netmask"));
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.netmask").toString())){
							throw new SystemException("个网卡,子网掩码格式不正确");
						}
					}
					if(vnic.containsKey("vnic.dns")){
						ResParamUtil.checkNotNullParam("DNS地址", vnic.get("vnic.dns"));
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.dns").toString())){
							throw new SystemException("DNS地址格式不正确");
						}
					}
				}
			}
		}else{
			throw new SystemException("虚拟机元数据中至少需要1块磁盘");
		}
	}

	/**
	 * 创建虚拟机信息
	 */
	public static void createVmDBDataByParams(Map params ,IGridData grid){
		String vmId = (String)params.get("vm.id");
		// When no description is given, the fixed text openstack接入 is stored as the description.
		String desc = params.containsKey("vm.desc")?(String)params.get("vm.desc"):"openstack接入";
		//临时虚机和虚拟路由不做编号和名称校验
		String type = params.get("vm.type") == null ? "" : (String)params.get("vm.type");
		if(!type.contains("temp") && !type.contains("vroute")) {
			ResParamUtil.checkAddIdParam("虚拟机编号", vmId);
			ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm", true);
		}
		// The resource is added first because every later setAttribute call is keyed by vmId.
		grid.addRes(vmId, params.get("vm.name").toString(), "vm", desc);
		// State and optlock both start at 0 for a newly created machine.
		grid.setAttribute(vmId, "vm.state", "Long", "0");
		grid.setAttribute(vmId, "vm.optlock", "Long", "0");
				
		// The OS bit width and family are copied from the image record, not taken from the
		// request.
		Map<String, String> imageInfo = grid.getResInfo((String)params.get("vm.os.product"));
		grid.setAttribute(vmId, "vm.os.bits", "Long", imageInfo.get("image.bit"));
		grid.setAttribute(vmId, "vm.os.family", "String", imageInfo.get("image.os.family"));
		grid.setAttribute(vmId, "vm.os.product", "String", (String)params.get("vm.os.product"));
		
		// The type defaults to vm when the key is absent. istemplate below defaults to false in
		// the same way.
		if(params.containsKey("vm.type")){
			grid.setAttribute(vmId, "vm.type", "String", (String)params.get("vm.type"));
		}else{
			grid.setAttribute(vmId, "vm.type", "String", "vm");
		}
		if(params.containsKey("vm.personable")){
			grid.setAttribute(vmId, "vm.personable", "Boolean", (String)params.get("vm.personable"));
		}
		if(params.containsKey("vm.istemplate")){
			grid.setAttribute(vmId, "vm.istemplate", "Boolean", (String)params.get("vm.istemplate"));
		}else{
			grid.setAttribute(vmId, "vm.istemplate", "Boolean", "false");
		}

		grid.setAttribute(vmId, "vm.qemu.type", "String", "common");
		grid.setAttribute(vmId, "vm.connection.type", "String", "VNC");
		
		grid.setAttribute(vmId, "vm.clusterid", "String", (String)params.get("vm.clusterid"));
		grid.setAttribute(vmId, "vm.storageid", "String", (String)params.get("vm.storageid"));
		if(params.containsKey("vm.host.bind")){
			grid.setAttribute(vmId, "vm.host.bind", "String", (String)params.get("vm.host.bind"));
		}

		grid.setAttribute(vmId, "vm.vncpasswd", "String", "111111");
		
		//默认加入HA
		grid.setAttribute(vmId, "vm.ha.enable", "Boolean", "true");
		
		// The thin provisioning flag is inherited from the storage record's storage.thin value.
		Map<String, String> storageInfo = grid.getResInfo((String)params.get("vm.storageid"));
		grid.setAttribute(vmId, "vm.isthinprovision", "Boolean", storageInfo.get("storage.thin"));
		
		grid.setAttribute(vmId, "vm.elastic", "Boolean", "false");
		grid.setAttribute(vmId, "vm.bios.bootdev", "String", "disk");
		grid.setAttribute(vmId, "vm.hyperv.enable", "Boolean", "false");
		
		// The elastic rate is fixed at 1. The current vcpu.num starts equal to the requested
		// cores, while maxnum is stored separately.
		grid.setAttribute(vmId, "vm.vcpu.elasticrate", "Real", "1");
		grid.setAttribute(vmId, "vm.vcpu.requestnum", "Long", (String)params.get("vm.vcpu.requestnum"));
		grid.setAttribute(vmId, "vm.vcpu.maxnum", "Long", (String)params.get("vm.vcpu.maxnum"));
		grid.setAttribute(vmId, "vm.vcpu.num", "Long", (String)params.get("vm.vcpu.requestnum"));
		// Presence of socket.num alone decides whether core.num is written. Validation requires
		// both keys together.
		if(params.containsKey("vm.vcpu.socket.num")){
			grid.setAttribute(vmId, "vm.vcpu.socket.num", "Long", (String)params.get("vm.vcpu.socket.num"));
			grid.setAttribute(vmId, "vm.vcpu.core.num", "Long", (String)params.get("vm.vcpu.core.num"));
		}
		grid.setAttribute(vmId, "vm.memory.maxmem", "Long", (String)params.get("vm.memory.maxmem"));
		grid.setAttribute(vmId, "vm.memory.requestmem", "Long", (String)params.get("vm.memory.requestmem"));
		
		// Actual memory starts at the requested memory, not at the maximum.
		grid.setAttribute(vmId, "vm.memory.actual", "Long", (String)params.get("vm.memory.requestmem"));

		if(params.containsKey("vm.md5")){
			grid.setAttribute(vmId, "vm.md5", "String", (String)params.get("vm.md5"));
		}
		
		// 虚拟磁盘信息创建
		createVDiskDBData(params, vmId, grid);
		
		//虚拟网卡信息创建
		createVnicDBData(params, vmId, grid);
	}
	
	/**
	 * 创建虚拟磁盘信息
	 */
	@SuppressWarnings("unchecked")
	private static void createVDiskDBData(Map params, String vmId, IGridData grid) {

		List<Map<String, String>> vdiskList = (List<Map<String, String>>)params.get("vdisks");
		String storageId = (String)params.get("vm.storageid");
		// The storage record supplies the file type that every disk of this VM inherits.
		Map<String, String> storageInfo = grid.getResInfo(storageId);
		
		// 设备名从vda开始依次分配
		int diskNameCharNum = 97;
		// The counter starts at 97, the char code of 'a', so the first disk gets vda, the second
		// vdb and so on. Disk order in the request therefore sets device names.
		for(Map<String, String> vdiskMap : vdiskList) {
			String devName = new StringBuilder("vd").append((char)diskNameCharNum).toString();
			diskNameCharNum = diskNameCharNum + 1;
			String diskName = null;
			if(vdiskMap.containsKey("vdisk.name")){
				//磁盘名称不为空
				diskName = vdiskMap.get("vdisk.name");
			}else{
				//磁盘名称由系统分配：  磁盘设备名
				diskName = devName;
			}
			
			//生成vdisk信息
			String vdiskId = vdiskMap.get("vdisk.id");
			// The name given in vdisk.name is used when present, otherwise the device name such as
			// vdb. The description is always empty.
			grid.addRes(vdiskId, diskName, "vdisk", "");
			grid.setAttribute(vdiskId, "vdisk.devname", "String", devName);
			grid.setAttribute(vdiskId, "vdisk.vmid", "String", vmId);
			grid.setAttribute(vdiskId, "vdisk.storageid", "String", storageId);
			grid.setAttribute(vdiskId, "vdisk.dev.type", "String", "disk");
			//根据存储池的文件类型设置v_disk文件类型
			grid.setAttribute(vdiskId, "vdisk.file.type", "String", storageInfo.get("storage.file.type"));
			grid.setAttribute(vdiskId, "vdisk.size", "Long", vdiskMap.get("vdisk.size"));
			// Each disk created here is marked as not being a sub disk.
			grid.setAttribute(vdiskId, "vdisk.issub", "Boolean", "false");
			if(vdiskMap.containsKey("vdisk.drivertype")) {
				grid.setAttribute(vdiskId, "vdisk.drivertype", "String", vdiskMap.get("vdisk.drivertype"));
			}
			if(vdiskMap.containsKey("vdisk.realsize")) {
				grid.setAttribute(vdiskId, "vdisk.realsize", "Long", vdiskMap.get("vdisk.realsize"));
			}
		}
	}
	
	/**
	 * 创建虚拟网卡信息
	 */
	@SuppressWarnings("unchecked")
	private static void createVnicDBData(Map params, String vmId, IGridData grid) {
		List<Map<String, String>> vmVnics = (List<Map<String, String>>)params.get("vnics");
		// A missing or empty NIC list adds nothing.
		if(vmVnics == null || vmVnics.size() == 0){
			return;
		}
		// NIC names follow list position, giving vnic1, vnic2 and so on, whatever ids they carry.
		int j = 1;
		for(Map<String, String> vnicMap : vmVnics) {
			// A UUID is generated only as a fallback and is replaced when the request supplies
			// vnic.id.
			String vnicId = SystemUtil.getUUID();
			if(vnicMap.containsKey("vnic.id")){
				vnicId = vnicMap.get("vnic.id");
			}
			String vnicName = new StringBuilder("vnic").append(j).toString();
			j = j + 1;
			grid.addRes(vnicId, vnicName, "vnic", "");
			grid.setAttribute(vnicId, "vnic.network.type", "String", vnicMap.get("vnic.network.type"));
			grid.getResInfo(vnicMap.get("vnic.portgroupid"));
			grid.setAttribute(vnicId, "vnic.vmid", "String", vmId);
			grid.setAttribute(vnicId, "vnic.portgroupid", "String", vnicMap.get("vnic.portgroupid"));
			// An sdn NIC stores the port id and MAC from the request. A bridge NIC instead copies
			// the bridge id from its port group, plus the VLAN only when it is non-null and not
			// blank after trimming.
			if("sdn".equals(vnicMap.get("vnic.network.type"))) {
				grid.setAttribute(vnicId, "vnic.portid", "String", vnicMap.get("vnic.portid"));
				grid.setAttribute(vnicId, "vnic.macaddress", "String", vnicMap.get("vnic.macaddress"));
			} else {
				Map<String, String> portgroupInfo = grid.getResInfo(vnicMap.get("vnic.portgroupid"));
				grid.setAttribute(vnicId, "vnic.bridgeid", "String", portgroupInfo.get("portgroup.bridgeid"));
				if(portgroupInfo.get("portgroup.vlanid") != null && !"".equals(portgroupInfo.get("portgroup.vlanid").trim())){
					grid.setAttribute(vnicId, "vnic.vlanid", "String", portgroupInfo.get("portgroup.vlanid"));
				}
			}
			// The addressing fields are copied only when their keys are present, already checked
			// as dotted quads by validateParamsData.
			if(vnicMap.containsKey("vnic.ipaddress")){
				grid.setAttribute(vnicId, "vnic.ipaddress", "String", vnicMap.get("vnic.ipaddress"));
			}
			if(vnicMap.containsKey("vnic.gateway")){
				grid.setAttribute(vnicId, "vnic.gateway", "String", vnicMap.get("vnic.gateway"));
			}
			if(vnicMap.containsKey("vnic.netmask")){
				grid.setAttribute(vnicId, "vnic.netmask", "String", vnicMap.get("vnic.netmask"));
			}
			if(vnicMap.containsKey("vnic.dns")){
				grid.setAttribute(vnicId, "vnic.dns", "String", vnicMap.get("vnic.dns"));
			}
		}
	}
	
}

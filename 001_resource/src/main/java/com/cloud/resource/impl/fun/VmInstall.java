/*
 * Checks a request map for a new virtual machine against the grid records of its image, cluster
 * and storage, then writes the machine, its disks and its NICs into the grid as resources with
 * typed attributes. validateVmBuildParams is meant to run first: it adds the defaults for
 * vm.ha.enable and vm.connection.type to the map, and buildVmDBDataByParams later reads them. The
 * build creates the VM record and its attributes, then calls createVDiskDBData, then
 * createVnicDBData when the map has vnics, and finally VmInfoModify.modifyVmIps. The methods share
 * no fields; each looks up IGridData through Activator, and the params map is the only state
 * passed between them.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.job.util.MacAddressUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmInstall {

	private final static Logger logger = LoggerFactory
			.getLogger(VmInstall.class);

	/**
	 * Stops at the first failing rule by throwing SystemException and otherwise returns normally.
	 * It changes the caller's map by adding defaults. Numeric values are read by casting to String
	 * and calling Integer.parseInt, so they are expected as strings.
	 */
	public static void validateVmBuildParams(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());

		
			ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"),
					"vm", true);
			ResParamUtil.checkLenthParam("虚拟机描述", params.get("vm.desc"));
			ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));

			ResParamUtil.checkResId("安装源", params.get("vm.source.image"));
			// The image record is loaded here because the Windows memory rule further down reads
			// its os family.
			Map<String, String> imageInfo = grid.getResInfo((String) params
					.get("vm.source.image"));

			ResParamUtil.checkResId("存储编号", params.get("vm.storageid"));
			String clusterId = (String) params.get("vm.clusterid");
			Map<String, String> cluster = grid.getResInfo(clusterId);
			String storageId = (String) params.get("vm.storageid");
			Map<String, String> storage = grid.getResInfo(params
					.get("vm.storageid").toString());
			
			// The storage record must have use type "main"; a missing value fails this check too.
			if(!"main".equals(storage.get("storage.use.type"))){
				throw new SystemException("只能选择用途为'主存储'的存储");
			}

			if (params.containsKey("vm.appid")) {
				ResParamUtil.checkResId("应用编号", params.get("vm.appid"));
			}
			if (params.containsKey("vm.host.bind")) {
				ResParamUtil.checkResId("绑定主机", params.get("vm.host.bind"));
			}
			if (params.containsKey("vm.ha.enable")) {
				ResParamUtil.checkBooleanParam("是否开启HA",
						params.get("vm.ha.enable"));
			} else {
				// The default is stored as the string "true", which the build later writes as a
				// Boolean attribute.
				params.put("vm.ha.enable", "true");
			}

			if (params.containsKey("vm.connection.type")) {
				ResParamUtil.checkEnumParam("远程连接方式",
						params.get("vm.connection.type"), "VNC,SPICE");
			} else {
				params.put("vm.connection.type", "VNC");
			}

			// cpu参数校验
			ResParamUtil.checkIntegerParam("虚拟CPU最大可扩展核数",
					params.get("vm.vcpu.maxnum"));
			String maxnum = (String) params.get("vm.vcpu.maxnum");
			if (Integer.parseInt(maxnum) < 1) {
				throw new SystemException("CPU最大可扩展核数,必须为正整数");
			}
			// Compares against the cluster's core limit; for example, maxnum 8 on a cluster whose
			// maxcpucore is 4 is rejected.
			if (Integer.parseInt(maxnum) > Integer.parseInt(cluster.get(
					"cluster.config.maxcpucore").toString())) {

				throw new SystemException("CPU最大可扩展核数,不能大于集群配置cpu最大核数");
			}

			ResParamUtil.checkIntegerParam("虚拟CPU核数",
					params.get("vm.vcpu.requestnum"));
			String requestCpuNum = params.get("vm.vcpu.requestnum").toString();
			// The requested count may not exceed maxnum; for example, a request of 4 with a maxnum
			// of 2 fails.
			if (Integer.parseInt(maxnum) < Integer.parseInt(requestCpuNum)) {
				throw new SystemException("虚拟CPU核数,不能大于虚拟CPU最大可扩展核数");
			}
			if (Integer.parseInt(requestCpuNum) < 1) {
				throw new SystemException("虚拟CPU核数,必须为正整数");
			}
			if (Integer.parseInt(requestCpuNum) > Integer.parseInt(cluster.get(
					"cluster.config.maxcpucore").toString())) {
				throw new SystemException("虚拟CPU核数,不能大于集群配置cpu最大核数");
			}

			// If either key is present, both are range-checked (sockets 1 to 8, cores 1 to 32),
			// and their product must equal maxnum; for example, maxnum 8 accepts 2 sockets of 4
			// cores but rejects 2 sockets of 2 cores.
			if (params.containsKey("vm.vcpu.socket.num")
					|| params.containsKey("vm.vcpu.core.num")) {
				ResParamUtil.checkIntegerParam("CPU插槽数",
						params.get("vm.vcpu.socket.num"), 1, 8);
				ResParamUtil.checkIntegerParam("每插槽核数",
						params.get("vm.vcpu.core.num"), 1, 32);

				if (Integer.parseInt(params.get("vm.vcpu.socket.num")
						.toString())
						* Integer.parseInt(params.get("vm.vcpu.core.num")
								.toString()) != Integer.parseInt(maxnum)) {
					throw new SystemException("'CPU插槽数'与'每插槽核数'乘集必须等于CPU最大可扩展核数");
				}
			}

			// 内存参数校验
			ResParamUtil.checkIntegerParam("最大可扩展内存",
					params.get("vm.memory.maxmem"));
			String maxmem = (String) params.get("vm.memory.maxmem");
			if (Integer.parseInt(maxmem) < 1) {
				throw new SystemException("最大可扩展内存,必须为正整数");
			}
			if (Integer.parseInt(maxmem) > Integer.parseInt(cluster.get(
					"cluster.config.maxmem").toString())) {
				throw new SystemException("最大可扩展内存,不能大于集群配置最大内存数");
			}
			ResParamUtil.checkIntegerParam("初始分配内存",
					params.get("vm.memory.requestmem"));
			String requestmem = params.get("vm.memory.requestmem").toString();

			if ("windows".equals(imageInfo.get("image.os.family"))
					&& !maxmem.equals(requestmem)) {
				throw new SystemException("windows虚拟机最大内存和当前内存必须一致!");
			}

			if (Integer.parseInt(requestmem) > Integer.parseInt(maxmem)) {
				throw new SystemException("初始分配内存,不能大于最大可扩展内存");
			}
			if (Integer.parseInt(requestmem) < 1) {
				throw new SystemException("初始分配内存,必须为正整数");
			}

			// 磁盘信息校验
			Object vdisks = params.containsKey("vm.vdisks") ? params
					.get("vm.vdisks") : params.get("vdisks");
			if (vdisks == null || !(vdisks instanceof List)
					|| ((List) vdisks).isEmpty()) {
				throw new SystemException("必须至少添加1块虚拟机磁盘");
			}
			List<Map<String, Object>> vdiskList = (List<Map<String, Object>>) vdisks;
			// The limit of 21 fits the disk naming in createVDiskDBData, where the characters 97
			// to 117 give vda to vdu.
			if (vdiskList.size() > 21) {
				throw new SystemException("最多只能添加21块磁盘");
			}
			// The sizes of all disks are summed and checked against the storage as one total; for
			// example, disks of 20 and 50 check for 70 of free space.
			Integer allVdiskSize = 0;
			for (Map<String, Object> vdiski : vdiskList) {
				String vdisksize = (String) vdiski.get("vdisk.size");
				ResParamUtil.checkIntegerParam("磁盘容量", vdisksize, 0, Integer.MAX_VALUE);
				allVdiskSize +=Integer.valueOf(vdisksize);
			}
			DataUtil.checkStorageSizeEnough(storageId,allVdiskSize);
			DataUtil.checkCephOptAllow(storageId);
			
			// 虚拟机网卡校验
			Object vnics = params.get("vnics");
			// With no NIC list, validation ends successfully; the build likewise skips NICs when
			// the key is absent.
			if (vnics == null || !(vnics instanceof List)) {
				return;
			}
			List<Map<String, Object>> vnicList = (List<Map<String, Object>>) vnics;
			if (vnicList.size() > 6) {
				throw new SystemException("单个虚拟机网卡数量不能超过6个");
			}
			Set<String> requestIps = new HashSet<String>();
			for (Map<String, Object> vnic : vnicList) {
				// Each NIC's portgroup must be linked to the chosen cluster; String.valueOf turns
				// a missing id into the text "null" before the lookup.
				if (!DataUtil.checkClusterPortgroupLink(
						cluster.get("cluster.id"),
						String.valueOf(vnic.get("vnic.portgroupid")))) {
					throw new SystemException("目标集群上不存在虚拟机网卡所在子网绑定的网桥");
				}

				// 是否开启高速模式
				if (vnic.containsKey("vnic.sriov.enable")) {
					ResParamUtil.checkBooleanParam("是否开启网卡高速模式",
							vnic.get("vnic.sriov.enable"));
					//当开启高速模式时，不校验子网编号
					if (!"true".equals(vnic.get("vnic.sriov.enable"))) {
						ResParamUtil.checkResId("子网编号",
								vnic.get("vnic.portgroupid"));
					}		
				}else{
					ResParamUtil.checkResId("子网编号",
							vnic.get("vnic.portgroupid"));
				}

				// An address is rejected if it is already marked used or if it appears twice in
				// this request. An empty string never enters the duplicate set but is still passed
				// to checkIpIsUsed.
				if (vnic.containsKey("vnic.ipaddress")) {
					String ipAddress = (String) vnic.get("vnic.ipaddress");
					if (IpInfoUtil.checkIpIsUsed(ipAddress)
							|| (!"".equals(ipAddress) && !requestIps.add(ipAddress))) {
						throw new SystemException("IP地址"
								+ vnic.get("vnic.ipaddress") + "已被使用");
					}
				}
			}

	
	}

	/**
	 * Expects parameters already validated, plus a scheduleHostId that validation does not check.
	 * Returns the new VM id. Any exception is logged and rethrown as SystemException, and grid
	 * writes made before the failure are not undone here.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static String buildVmDBDataByParams(Map params) {
		try {
			IGridData grid = (IGridData) Activator
					.getReferenceService(IGridData.class.getName());

			// add virtual server
			String vmname = (String) params.get("vm.name");
			String vmId = grid.addRes(vmname, "vm",
					(String) params.get("vm.desc"));
			grid.setAttribute(vmId, "vm.state", "Long", "3");
			grid.setAttribute(vmId, "vm.optlock", "Long", "12");

			String sourceImageId = (String) params.get("vm.source.image");
			Map<String, String> imageInfo = grid.getResInfo(sourceImageId);

			grid.setAttribute(vmId, "vm.os.bits", "Long",
					imageInfo.get("image.bit"));
			grid.setAttribute(vmId, "vm.os.family", "String",
					imageInfo.get("image.os.family"));
			// vm.os.product and vm.source.image both store the image id.
			grid.setAttribute(vmId, "vm.os.product", "String", sourceImageId);

			grid.setAttribute(vmId, "vm.istemplate", "Boolean", "false");
			grid.setAttribute(vmId, "vm.source.image", "String", sourceImageId);
			grid.setAttribute(vmId, "vm.qemu.type", "String",
					"common");

			grid.setAttribute(vmId, "vm.connection.type", "String",
					(String) params.get("vm.connection.type"));

			grid.setAttribute(vmId, "vm.clusterid", "String",
					(String) params.get("vm.clusterid"));
			grid.setAttribute(vmId, "vm.storageid", "String",
					(String) params.get("vm.storageid"));
			if (params.containsKey("vm.host.bind")) {
				grid.setAttribute(vmId, "vm.host.bind", "String",
						(String) params.get("vm.host.bind"));
			}
			if (params.containsKey("vm.appid")) {
				grid.setAttribute(vmId, "vm.appid", "String",
						(String) params.get("vm.appid"));
			}

			// 默认vnc密码为111111
			grid.setAttribute(vmId, "vm.vncpasswd", "String", "111111");
			grid.setAttribute(vmId, "vm.ha.enable", "Boolean",
					(String) params.get("vm.ha.enable"));

			Map<String, String> storageInfo = grid.getResInfo((String) params
					.get("vm.storageid"));
			// Thin provisioning is taken from the storage record, not from the request.
			grid.setAttribute(vmId, "vm.isthinprovision", "Boolean",
					storageInfo.get("storage.thin"));
			grid.setAttribute(vmId, "vm.elastic", "Boolean", "false");
			grid.setAttribute(vmId, "vm.bios.bootdev", "String", "disk");

			Map<String, String> host = grid.getResInfo((String) params
					.get("scheduleHostId"));
			String hostcpu_type = host.get("host.cputype");
			// Hyper-V is enabled only for a Windows image on a host whose cputype is "svm"; every
			// other combination writes false.
			if ("windows".equals(imageInfo.get("image.os.family"))
					&& "svm".equals(hostcpu_type)) {
				grid.setAttribute(vmId, "vm.hyperv.enable", "Boolean", "true");
			} else {
				grid.setAttribute(vmId, "vm.hyperv.enable", "Boolean", "false");
			}
			grid.setAttribute(vmId, "vm.vcpu.elasticrate", "Real", "1");
			grid.setAttribute(vmId, "vm.vcpu.requestnum", "Long",
					(String) params.get("vm.vcpu.requestnum"));
			grid.setAttribute(vmId, "vm.vcpu.maxnum", "Long",
					(String) params.get("vm.vcpu.maxnum"));
			// The current vCPU count starts at the requested count, just as vm.memory.actual
			// starts at the requested memory.
			grid.setAttribute(vmId, "vm.vcpu.num", "Long",
					(String) params.get("vm.vcpu.requestnum"));
			// Only the socket key decides this branch, and the core count is written with it.
			if (params.containsKey("vm.vcpu.socket.num")) {
				grid.setAttribute(vmId, "vm.vcpu.socket.num", "Long",
						(String) params.get("vm.vcpu.socket.num"));
				grid.setAttribute(vmId, "vm.vcpu.core.num", "Long",
						(String) params.get("vm.vcpu.core.num"));
			}

			grid.setAttribute(vmId, "vm.memory.maxmem", "Long",
					(String) params.get("vm.memory.maxmem"));
			grid.setAttribute(vmId, "vm.memory.requestmem", "Long",
					(String) params.get("vm.memory.requestmem"));
			grid.setAttribute(vmId, "vm.memory.actual", "Long",
					(String) params.get("vm.memory.requestmem"));
			grid.setAttribute(vmId, "vm.personalhostname.enable", "Boolean",
					"true");
			// create virtual disk
			createVDiskDBData(params, vmId);

			
			// Disks are written before NICs, and modifyVmIps runs only after both exist.
			if (params.containsKey("vnics")) {
				createVnicDBData(params, vmId);
			}

			VmInfoModify.modifyVmIps(vmId);
			return vmId;
		} catch (Exception e) {
			logger.error("生成虚拟机网格数据异常：", e);
			throw new SystemException(e);
		}
	}

	/**
	 * Copies vm.vdisks into vdisks so that either key works. Each disk gets the name vd plus a
	 * letter from 'a' upward, in list order, and the id vmId_name; for example, the second disk of
	 * vm X is X_vdb.
	 */
	private static void createVDiskDBData(Map params, String vmId) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());

		// vm.vdisks存在时作为磁盘列表使用
		if (params.containsKey("vm.vdisks")) {
			params.put("vdisks", params.get("vm.vdisks"));
		}

		List<Map> vdiskList = (List<Map>) params.get("vdisks");
		String storageId = (String) params.get("vm.storageid");
		Map<String, String> storageInfo = grid
				.getResInfo(storageId);
		String s = storageInfo.get("storage.thin");
		// 97 is the character code of 'a'.
		int diskNameCharNum = 97;
		for (Map vdiskMap : vdiskList) {
			String diskName = "vd" + ((char) (diskNameCharNum));
			
			String vdiskId = vmId + "_" + diskName;
			grid.addRes(vdiskId, diskName, "vdisk", "");

			diskNameCharNum = diskNameCharNum + 1;

			grid.setAttribute(vdiskId, "vdisk.vmid", "String", vmId);

			grid.setAttribute(vdiskId, "vdisk.storageid", "String", storageId);
			grid.setAttribute(vdiskId, "vdisk.dev.type", "String", "disk");
			String filetype = "";

			// The file type is network for CEPH storage; otherwise it is file when the storage is
			// thin ("true") and block when it is not.
			if ("CEPH".equals(storageInfo.get("storage.type"))) {
				filetype = "network";
			} else {
				filetype = "true".equals(storageInfo.get("storage.thin")) ? "file"
						: "block";
			}
			grid.setAttribute(vdiskId, "vdisk.file.type", "String", filetype);
			grid.setAttribute(vdiskId, "vdisk.size", "Long",
					(String) vdiskMap.get("vdisk.size"));
			grid.setAttribute(vdiskId, "vdisk.issub", "Boolean", "false");
			grid.setAttribute(vdiskId, "vdisk.devname", "String", diskName);
		}
	}

	/**
	 * Gives each NIC a fresh UUID and the name vnic1, vnic2 and so on in list order. Missing vnics
	 * gives an empty list and nothing is written.
	 */
	private static void createVnicDBData(Map params, String vmId) {
		List<Map> vnics = new ArrayList<Map>();
		if (params.containsKey("vnics")) {
			vnics = (List<Map>) params.get("vnics");
		}
		int j = 1;
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());

		// Only the first non-SR-IOV NIC that has a non-empty gateway stores one; for example, if
		// vnic1 and vnic2 both supply gateways, only vnic1 keeps its gateway.
		Boolean gateWayFlag = false;
		for (Map vnicMap : vnics) {
			String vnicId = SystemUtil.getUUID();
			String vnicName = "vnic" + j;
			grid.addRes(vnicId, vnicName, "vnic", "");
			// The portgroup record is fetched for every NIC, including SR-IOV ones that do not use
			// it.
			Map<String, String> portGroupInfo = grid.getResInfo(((String) vnicMap
					.get("vnic.portgroupid")));

			String ip = "";
			String netmask = "";
			// The address is marked used with "1" before the SR-IOV branch, so this applies to
			// every NIC carrying a non-empty address.
			if (vnicMap.containsKey("vnic.ipaddress")
					&& !"".equals(vnicMap.get("vnic.ipaddress"))) {
				ip = String.valueOf(vnicMap.get("vnic.ipaddress"));

				// 标记ip已使用
				IpInfoUtil.updateIp(ip, "1");
			}

			if (vnicMap.containsKey("vnic.netmask")
					&& !"".equals(vnicMap.get("vnic.netmask"))) {
				netmask = String.valueOf(vnicMap.get("vnic.netmask"));
			}

			grid.setAttribute(vnicId, "vnic.vmid", "String", vmId);
			
			// An SR-IOV NIC stores only its VM id and the flag. It gets no portgroup, VLAN,
			// bridge, IP, netmask, gateway or MAC attributes.
			if("true".equals(vnicMap.get("vnic.sriov.enable"))){
				grid.setAttribute(vnicId, "vnic.sriov.enable", "Boolean",(String) vnicMap.get("vnic.sriov.enable"));
			}else{
				grid.setAttribute(vnicId, "vnic.portgroupid", "String",
						(String) vnicMap.get("vnic.portgroupid"));
				grid.setAttribute(vnicId, "vnic.vlanid", "String",
						portGroupInfo.get("portgroup.vlanid"));
				grid.setAttribute(vnicId, "vnic.bridgeid", "String",
						portGroupInfo.get("portgroup.bridgeid"));

				grid.setAttribute(vnicId, "vnic.ipaddress", "String", ip);
				if (vnicMap.containsKey("vnic.gateway")
						&& !"".equals(vnicMap.get("vnic.gateway"))
						&& !gateWayFlag) {
					grid.setAttribute(vnicId, "vnic.gateway", "String", vnicMap
							.get("vnic.gateway") + "");
					gateWayFlag = true;
				}
				grid.setAttribute(vnicId, "vnic.netmask", "String", netmask);
				// A new random MAC is generated for each NIC, with "QEMU" as the argument.
				String macAddress = MacAddressUtil
						.createRandomMacAddress("QEMU");
				grid.setAttribute(vnicId, "vnic.macaddress", "String",
						macAddress);
			}
		
			
			j++;
		}
	}

}

/*
 * Validates a request to build a virtual machine from an existing virtual disk, then records the
 * new machine, its system disk and its network cards as resources in the grid data store.
 * validateVmCloneParams checks the parameter map against the target cluster, storage, OS image and
 * source disk. It also writes defaults for storage, HA and connection type back into the map.
 * cloneGridData must run after it, since it reads those filled-in keys and parses numbers without
 * checking them again. cloneGridData returns a table describing the disk copy to perform.
 * getVlanIdBySdnNetId picks a VLAN id for a network, either reusing one already on a card of that
 * network or drawing a random one not yet stored.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.job.util.MacAddressUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚机克隆
 * 
 */
public class VmCloneFromVdisk {
	private static final Logger logger = LoggerFactory.getLogger(VmCloneFromVdisk.class);

	/**
	 * 克隆虚机参数验证
	 * 
	 * @param params
	 */
	public static void validateVmCloneParams(Map params) {
		// Each explicit SystemException stops validation at the first bad value, and any defaults
		// already written into params stay there.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

		// vm.id is optional here, but cloneGridData calls toString on it unconditionally, so it
		// must be present by the time cloning runs.
		if (params.containsKey("vm.id")) {
			ResParamUtil.checkAddIdParam("虚拟机编号", params.get("vm.id"));
		}
		ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm", true);
		ResParamUtil.checkLenthParam("虚拟机描述", params.get("vm.desc"));
		ResParamUtil.checkResId("克隆源(虚拟磁盘)编号", params.get("vm.source.vdiskid"));
		ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));
		// The cluster record supplies the default storage and, later, the CPU and memory ceilings.
		Map<String, String> cluster = grid.getResInfo(params.get("vm.clusterid").toString());

		// When no storage is given, the cluster's default main storage is used and written back
		// into params so later checks and cloneGridData see it; a missing or empty default is
		// rejected.
		if (params.containsKey("vm.storageid")) {
			ResParamUtil.checkResId("所在存储", params.get("vm.storageid"));
		} else {
			String defaultStorage = cluster.get("cluster.storage.defaultid");
			if (defaultStorage == null || "".equals(defaultStorage)) {
				throw new SystemException("你选择的集群未设置默认主存储");
			}
			ResParamUtil.checkResId("集群默认主存储编号", defaultStorage);
			params.put("vm.storageid", defaultStorage);
		}
		Map<String, String> storage = grid.getResInfo(params.get("vm.storageid").toString());
		// This runs after defaulting, so both the explicit and the default storage must have use
		// type "main".
		if (!"main".equals(storage.get("storage.use.type"))) {
			throw new SystemException("只能选择用途为'主存储'的存储");
		}
		if (params.containsKey("vm.host.bind")) {
			ResParamUtil.checkResId("绑定主机", params.get("vm.host.bind"));
		}
		if (params.containsKey("vm.appid")) {
			ResParamUtil.checkResId("应用编号", params.get("vm.appid"));
		}
		ResParamUtil.checkResId("操作系统编码", params.get("vm.os.product"));
		Map<String, String> imageInfo = grid.getResInfo((String) params.get("vm.os.product"));

		// HA defaults to true and the connection type to VNC; both defaults are stored in params
		// for cloneGridData.
		if (params.containsKey("vm.ha.enable")) {
			ResParamUtil.checkBooleanParam("是否开启HA", params.get("vm.ha.enable"));
		} else {
			params.put("vm.ha.enable", true);
		}
		if (params.containsKey("vm.connection.type")) {
			ResParamUtil.checkEnumParam("远程连接方式", params.get("vm.connection.type"), "VNC,SPICE");
		} else {
			params.put("vm.connection.type", "VNC");
		}

		ResParamUtil.checkIntegerParam("虚拟CPU最大可扩展核数", params.get("vm.vcpu.maxnum"));
		// The cast requires the caller to pass the value as a String; a numeric object would throw
		// ClassCastException.
		String maxnum = (String)params.get("vm.vcpu.maxnum");
		if(Integer.parseInt(maxnum) < 1){
			throw new SystemException("CPU最大可扩展核数,必须为正整数");
		}
		// Example: with a cluster maximum of 16 cores and maxnum 8, a request of 4 passes, while a
		// request of 12 fails the check below because it exceeds maxnum.
		if(Integer.parseInt(maxnum) > Integer.parseInt(cluster.get("cluster.config.maxcpucore").toString())){
			throw new SystemException("CPU最大可扩展核数,不能大于集群配置cpu最大核数");
		}
		
		ResParamUtil.checkIntegerParam("虚拟CPU核数", params.get("vm.vcpu.requestnum"));
		String requestCpuNum = params.get("vm.vcpu.requestnum").toString();
		if(Integer.parseInt(maxnum) < Integer.parseInt(requestCpuNum)){
			throw new SystemException("虚拟CPU核数,不能大于虚拟CPU最大可扩展核数");
		}
		if(Integer.parseInt(requestCpuNum) < 1){
			throw new SystemException("虚拟CPU核数,必须为正整数");
		}
		if(Integer.parseInt(requestCpuNum) > Integer.parseInt(cluster.get("cluster.config.maxcpucore").toString())){
			throw new SystemException("虚拟CPU核数,不能大于集群配置cpu最大核数");
		}
		
		// If either topology key appears, both must be valid and their product must equal maxnum,
		// e.g. 2 sockets × 4 cores for a maxnum of 8.
		if(params.containsKey("vm.vcpu.socket.num")||params.containsKey("vm.vcpu.core.num")){
			ResParamUtil.checkIntegerParam("CPU插槽数", params.get("vm.vcpu.socket.num"), 1, 8);
			ResParamUtil.checkIntegerParam("每插槽核数", params.get("vm.vcpu.core.num"), 1, 32);
			if(Integer.parseInt(params.get("vm.vcpu.socket.num").toString())*Integer.parseInt(params.get("vm.vcpu.core.num").toString())!=Integer.parseInt(maxnum)){
				throw new SystemException("'CPU插槽数'与'每插槽核数'乘集必须等于CPU最大可扩展核数");
			}
		}

		ResParamUtil.checkIntegerParam("最大可扩展内存", params.get("vm.memory.maxmem"));
		String maxmem = (String)params.get("vm.memory.maxmem");
		if(Integer.parseInt(maxmem) < 1){
			throw new SystemException("最大可扩展内存,必须为正整数");
		}
		if(Integer.parseInt(maxmem) > Integer.parseInt(cluster.get("cluster.config.maxmem").toString())){
			throw new SystemException("最大可扩展内存,不能大于集群配置最大内存数");
		}
		
		ResParamUtil.checkIntegerParam("初始分配内存", params.get("vm.memory.requestmem"));
		String requestmem = params.get("vm.memory.requestmem").toString();
		
		// For Windows images the raw strings of maximum and initial memory must be identical; this
		// runs before the numeric range checks.
		if ("windows".equals(imageInfo.get("image.os.family"))&&!maxmem.equals(requestmem)) {
			throw new SystemException("windows虚拟机最大内存和当前内存必须一致!");
		}
		if(Integer.parseInt(requestmem) > Integer.parseInt(maxmem)){
			throw new SystemException("初始分配内存,不能大于最大可扩展内存");
		}
		if(Integer.parseInt(requestmem) < 1){
			throw new SystemException("初始分配内存,必须为正整数");
		}
		

		ResParamUtil.checkIntegerParam("虚拟机系统盘大小", params.get("vm.vdisk.size"));
		int vmdisksize = Integer.parseInt(params.get("vm.vdisk.size").toString());
		// Only the target storage is checked for free space, against the requested system disk
		// size.
		DataUtil.checkStorageSizeEnough(params.get("vm.storageid").toString(), vmdisksize);
		Map<String, String> sourceVdisk = grid.getResInfo(params.get("vm.source.vdiskid").toString());
		Map<String, String> sourceStorage = grid.getResInfo(sourceVdisk.get("vdisk.storageid"));
		
		// Source and target storage must agree on storage type and on the thin-provisioning flag,
		// which is compared as a string.
		DataUtil.checkStorageType(sourceVdisk.get("vdisk.storageid"), (String) params.get("vm.storageid"));
		if (!storage.get("storage.thin").equals(sourceStorage.get("storage.thin"))) {
			throw new SystemException("源虚拟精简支持性与目标存储不一致");
		}
		//云盘类型存储不支持克隆操作
		DataUtil.checkCephOptAllow(sourceVdisk.get("vdisk.storageid"));
		DataUtil.checkCephOptAllow((String) params.get("vm.storageid"));

		// A null vnics list is accepted and skips all card checks; otherwise at most 20 cards are
		// allowed.
		if (params.containsKey("vnics")) {
			List<Map> vnics = (List<Map>) params.get("vnics");
			if(vnics != null && vnics.size() > 20){
				throw new SystemException("网卡数量不能超过20");
			}
			// Matches a dotted quad with each octet from 0 to 255; the same pattern is reused for
			// IP address, gateway, netmask and DNS.
			String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
			for (int i = 0; vnics != null && i < vnics.size(); i++) {
				Map vnic = vnics.get(i);
				if (vnic.containsKey("vnic.id")) {
					ResParamUtil.checkAddIdParam("虚拟网卡", vnic.get("vnic.id"));
				}
				if (vnic.containsKey("vnic.network.type")) {
					ResParamUtil.checkEnumParam("网络类型", vnic.get("vnic.network.type"), "bridge,sdn");
				}
				// SDN cards need a network id, and further fields depend on the configured Neutron
				// model: an empty model is rejected, "openstack" needs a port id and a MAC, and
				// "plugin" needs a security group.
				if("sdn".equals(vnic.get("vnic.network.type"))){
					ResParamUtil.checkNotNullParam("sdn网络编号", vnic.get("vnic.portgroupid"));
					
					if("".equals(NeutronSdk.getNeutronModel())){
						throw new SystemException("Neutron信息未配置");
					}
					if("openstack".equals(NeutronSdk.getNeutronModel())){
						ResParamUtil.checkNotNullParam("端口编号", vnic.get("vnic.portid"));
						ResParamUtil.checkNotNullParam("mac地址", vnic.get("vnic.macaddress"));
						// Six hex pairs separated by colons or hyphens, e.g. 52:54:00:12:34:56.
						if (!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", (String) vnic.get("vnic.macaddress"))) {
							throw new SystemException("mac地址不合法");
						}
					}else if("plugin".equals(NeutronSdk.getNeutronModel())){
						ResParamUtil.checkNotNullParam("安全组编号", vnic.get("vnic.securitygroup"));
					}
				}
				if (vnic.containsKey("vnic.sriov.enable")) {
					// Card positions in these messages are zero-based, so the first card is
					// reported as 0.
					ResParamUtil.checkBooleanParam("第" + i + "个网卡,是否开启网卡高速模式", vnic.get("vnic.sriov.enable"));
				}
				// A subnet resource id is required only for cards that are neither SR-IOV nor SDN;
				// these are the cards whose port group cloneGridData reads for bridge and VLAN.
				if (!"true".equals(vnic.get("vnic.sriov.enable")) && !"sdn".equals(vnic.get("vnic.network.type"))) {
					ResParamUtil.checkResId("第" + i + "个网卡,子网编号", vnic.get("vnic.portgroupid"));
				}

				if (vnic.containsKey("vnic.macaddress")) {
					ResParamUtil.checkNotNullParam("mac地址", vnic.get("vnic.macaddress"));
					if (!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", (String) vnic.get("vnic.macaddress"))) {
						throw new SystemException("mac地址不合法");
					}
				}

				if (vnic.containsKey("vnic.ipaddress")) {
					ResParamUtil.checkNotNullParam("第" + i + "个网卡,IP地址", vnic.get("vnic.ipaddress"));
					if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.ipaddress").toString())){
						throw new SystemException("第" + i + "个网卡,IP地址格式不正确");
					}
				}
				if (vnic.containsKey("vnic.gateway")) {
					ResParamUtil.checkNotNullParam("第" + i + "个网卡,网关地址", vnic.get("vnic.gateway"));
					if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.gateway").toString())){
						throw new SystemException("第" + i + "个网卡,网关地址格式不正确");
					}
				}
				if (vnic.containsKey("vnic.netmask")) {
					ResParamUtil.checkNotNullParam("第" + i + "个网卡,子网掩码", vnic.get("vnic.netmask"));
					if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.netmask").toString())){
						throw new SystemException("第" + i + "个网卡,子网掩码格式不正确");
					}
				}

				if (vnic.containsKey("vnic.dns")) {
					ResParamUtil.checkNotNullParam("第" + i + "个网卡,DNS地址", vnic.get("vnic.dns"));
					if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.dns").toString())){
						throw new SystemException("第" + i + "个网卡,DNS地址格式不正确");
					}
				}

			}
		}

	}

	/**
	 * 克隆虚机
	 * 
	 * @param sourceVdiskStorage
	 * @param newVmStorage
	 * @param params
	 * @return
	 */
	public static Map<String, String> cloneGridData(Map<String, String> sourceVdisk, Map<String, String> sourceVdiskStorage, Map<String, String> newVmStorage,
			Map params) {
		// Relies on validateVmCloneParams having run on the same map; for example, it parses the
		// vCPU and memory strings and casts vm.vdisk.size to String without checking them.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

		String newVmid = params.get("vm.id").toString();
		// The description falls back to "openstack_clone" when none is given.
		grid.addRes(newVmid, params.get("vm.name").toString(), "vm", params.get("vm.desc") != null ? params.get("vm.desc").toString() : "openstack_clone");
		
		Map<String, String> imageInfo = grid.getResInfo((String) params.get("vm.os.product"));
		Map<String, Object> vmAttrMap = new HashMap<String, Object>();
		vmAttrMap.put("vm.state", Long.parseLong("4"));// 设置虚拟机为创建中STATE_CREATING("4")状态
		vmAttrMap.put("vm.optlock", 0L);
		// The image record must carry a numeric image.bit, or Long.parseLong throws.
		vmAttrMap.put("vm.os.bits", Long.parseLong(imageInfo.get("image.bit")));
		vmAttrMap.put("vm.os.family", imageInfo.get("image.os.family"));
		vmAttrMap.put("vm.os.product", (String) params.get("vm.os.product"));
		vmAttrMap.put("vm.istemplate", false);
		vmAttrMap.put("vm.qemu.type", "common");
		vmAttrMap.put("vm.connection.type", params.get("vm.connection.type"));
		vmAttrMap.put("vm.clusterid", params.get("vm.clusterid"));
		vmAttrMap.put("vm.storageid", params.get("vm.storageid"));
		if (params.containsKey("vm.host.bind")) {
			vmAttrMap.put("vm.host.bind", params.get("vm.host.bind"));
		}
		if (params.containsKey("vm.appid")) {
			vmAttrMap.put("vm.appid", params.get("vm.appid"));
		}
		vmAttrMap.put("vm.vncpasswd", "111111");
		// The thin flag comes from the target storage, which validation has already required to
		// match the source.
		Map<String, String> targetStorage = grid.getResInfo((String) params.get("vm.storageid"));
		vmAttrMap.put("vm.ha.enable", Boolean.parseBoolean(params.get("vm.ha.enable").toString()));
		vmAttrMap.put("vm.isthinprovision", Boolean.parseBoolean(targetStorage.get("storage.thin")));
		vmAttrMap.put("vm.bios.bootdev", "disk");
		vmAttrMap.put("vm.hyperv.enable", false);
		vmAttrMap.put("vm.vcpu.elasticrate", 1);
		vmAttrMap.put("vm.vcpu.requestnum", Long.parseLong(params.get("vm.vcpu.requestnum").toString()));
		vmAttrMap.put("vm.vcpu.maxnum", Long.parseLong(params.get("vm.vcpu.maxnum").toString()));
		// The current vCPU count and actual memory start equal to the requested values, not the
		// maximums.
		vmAttrMap.put("vm.vcpu.num", Long.parseLong(params.get("vm.vcpu.requestnum").toString()));
		if(params.containsKey("vm.vcpu.socket.num")){
			vmAttrMap.put("vm.vcpu.socket.num", Long.parseLong(params.get("vm.vcpu.socket.num").toString()));
			vmAttrMap.put("vm.vcpu.core.num", Long.parseLong(params.get("vm.vcpu.core.num").toString()));
		}
		vmAttrMap.put("vm.memory.maxmem", Long.parseLong(params.get("vm.memory.maxmem").toString()));
		vmAttrMap.put("vm.memory.requestmem", Long.parseLong(params.get("vm.memory.requestmem").toString()));
		vmAttrMap.put("vm.memory.actual", Long.parseLong(params.get("vm.memory.requestmem").toString()));
		grid.setAttributes(newVmid, vmAttrMap);// 设置属性


		Map<String, String> sourceVmDisk = grid.getResInfo(params.get("vm.source.vdiskid").toString());
		// The system disk id is derived from the VM id; for example, VM "abc" gets disk "abc_vda".
		String newDiskId = newVmid + "_vda";
		grid.addRes(newDiskId, "vda", "vdisk", sourceVmDisk.get("vdisk.desc"));
		Map<String, Object> diskAttrMap = new HashMap<String, Object>();
		diskAttrMap.put("vdisk.vmid", newVmid);
		diskAttrMap.put("vdisk.devname", "vda");
		diskAttrMap.put("vdisk.storageid", params.get("vm.storageid"));
		diskAttrMap.put("vdisk.dev.type", "disk");
		diskAttrMap.put("vdisk.file.type", sourceVmDisk.get("vdisk.file.type"));
		// The grid record stores the requested size, while the returned diskParam carries the
		// source disk's own size.
		diskAttrMap.put("vdisk.size", Long.parseLong((String) params.get("vm.vdisk.size")));
		// The driver type is copied only when the source disk has a non-empty value.
		if (sourceVmDisk.containsKey("vdisk.drivertype") && !"".equals(sourceVmDisk.get("vdisk.drivertype"))) {
			diskAttrMap.put("vdisk.drivertype", sourceVmDisk.get("vdisk.drivertype"));
		}
		grid.setAttributes(newDiskId, diskAttrMap);// 设置属性

		// Hashtable rejects null values, so a missing source size, file type or storage location
		// throws NullPointerException while this table is filled.
		Map<String, String> diskParam = new Hashtable<String, String>();
		diskParam.put("vdisk.id", newDiskId);
		diskParam.put("vdisk.name", "vda");
		diskParam.put("vdisk.size", sourceVmDisk.get("vdisk.size"));
		diskParam.put("vdisk.file.type", sourceVmDisk.get("vdisk.file.type"));
		diskParam.put("vdisk.storage.path", newVmStorage.get("storage.location"));
		// Example: source location "/data/s1" and disk id "d1" give "/data/s1/d1" on a system
		// where the separator is "/".
		diskParam.put("vdisk.sourcepath", sourceVdiskStorage.get("storage.location") + File.separator + sourceVmDisk.get("vdisk.id"));
		diskParam.put("vdisk.devname", "vda");

		if (params.containsKey("vnics")) {
			List<Map> vnics = (List<Map>) params.get("vnics");
			if(vnics != null && vnics.size() > 20){
				throw new SystemException("网卡数量不能超过20");
			}
			// A supplied vnic.id is reused, otherwise a UUID is generated; name and description
			// use the 1-based position, so the third card becomes "vnic3".
			for (int i = 0; vnics != null && i < vnics.size(); i++) {
				Map<String, Object> vnic = vnics.get(i);
				String newVnicId = null;
				if (vnic.containsKey("vnic.id")) {
					newVnicId = (String) vnic.get("vnic.id");
				} else {
					newVnicId = SystemUtil.getUUID();
				}
				grid.addRes(newVnicId, "vnic" + (i + 1), "vnic", "vnic" + (i + 1));
				Map<String, Object> vnicAttrMap = new HashMap<String, Object>();
				vnicAttrMap.put("vnic.vmid", newVmid);
				vnicAttrMap.put("vnic.portgroupid", vnic.get("vnic.portgroupid"));

				Map<String, String> portGroup = null;
				// Bridge and VLAN are taken from the port group only for plain bridge cards, and
				// the VLAN only when the port group has a non-empty one.
				if (!"true".equals(vnic.get("vnic.sriov.enable")) && !"sdn".equals(vnic.get("vnic.network.type"))) {
					portGroup = grid.getResInfo(vnic.get("vnic.portgroupid").toString());
					vnicAttrMap.put("vnic.bridgeid", portGroup.get("portgroup.bridgeid"));
					if (portGroup.containsKey("portgroup.vlanid") && !"".equals(portGroup.get("portgroup.vlanid"))) {
						vnicAttrMap.put("vnic.vlanid", portGroup.get("portgroup.vlanid"));
					}
				}

				// The SR-IOV flag is stored only when it is "true"; other cards get no such key.
				if ("true".equals(vnic.get("vnic.sriov.enable"))) {
					vnicAttrMap.put("vnic.sriov.enable", Boolean.parseBoolean((String) vnic.get("vnic.sriov.enable")));
				}
				if("sdn".equals(vnic.get("vnic.network.type"))){
					vnicAttrMap.put("vnic.network.type", "sdn");
					vnicAttrMap.put("vnic.portid", vnic.get("vnic.portid"));
				}

				if (vnic.containsKey("vnic.ipaddress")) {
					vnicAttrMap.put("vnic.ipaddress", vnic.get("vnic.ipaddress"));
				}
				if (vnic.containsKey("vnic.gateway")) {
					vnicAttrMap.put("vnic.gateway", vnic.get("vnic.gateway"));
				}
				if (vnic.containsKey("vnic.netmask")) {
					vnicAttrMap.put("vnic.netmask", vnic.get("vnic.netmask"));
				}
				if (vnic.containsKey("vnic.dns")) {
					vnicAttrMap.put("vnic.dns", vnic.get("vnic.dns"));
				}
				if (vnic.containsKey("vnic.macaddress")) {
					vnicAttrMap.put("vnic.macaddress", (String) vnic.get("vnic.macaddress"));
				} else {
					// When no MAC is supplied, a random one is generated by MacAddressUtil with
					// the argument "QEMU".
					vnicAttrMap.put("vnic.macaddress", MacAddressUtil.createRandomMacAddress("QEMU"));
				}
				if(vnic.containsKey("vnic.securitygroup")){
					vnicAttrMap.put("vnic.securitygroup", vnic.get("vnic.securitygroup"));
				}
				grid.setAttributes(newVnicId, vnicAttrMap);// 设置属性
			}
		}

		// The returned map describes only the system disk copy; the cards exist only as grid
		// records.
		return diskParam;
	}

	/**
	 * Returns the VLAN of the first grid card attached to networkId. If there is none, or it is
	 * blank, the method draws a random id that no stored vnic.vlanid uses.
	 */
	private static String getVlanIdBySdnNetId(String networkId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String vlanId = null;
		List<Map<String, String>> sdnVnics = grid.searchRes("vnic.portgroupid", networkId);
		if (sdnVnics.size() > 0) {
			vlanId = sdnVnics.get(0).get("vnic.vlanid");
		}

		if (vlanId == null || "".equals(vlanId.trim())) {
			// Collects every distinct vnic.vlanid value in modelattribute, across all cards, as
			// the set of taken ids.
			List<Map> vlanIds = grid.searchData(null, "SELECT DISTINCT ATTRVALUE FROM modelattribute WHERE ATTRNAME='vnic.vlanid';");

			List<String> exiStsVlanids = new ArrayList<String>();
			for (Map existsVlanId : vlanIds) {
				exiStsVlanids.add((String) existsVlanId.get("ATTRVALUE"));
			}
			int countNum = 0;
			do {
				countNum++;
				int max = 4000;
				int min = 3000;
				SecureRandom random = new SecureRandom();
				// Gives a value from 3000 to 4000; for example, a draw of 2500 gives 2500 % 1001 =
				// 498, then 498 + 3000 = 3498.
				int ran = random.nextInt(max) % (max - min + 1) + min;

				if (!exiStsVlanids.contains(String.valueOf(ran))) {
					vlanId = String.valueOf(ran);
				}
			} while (countNum < 100 && (vlanId == null || "".equals(vlanId)));
		}
		return vlanId;
	}
}

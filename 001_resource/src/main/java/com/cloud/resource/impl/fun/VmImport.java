/*
 * Validates and registers a virtual machine imported from a metadata XML. validateVmImportParams
 * runs first: it checks the request map, writes the cluster's default storage into it when none
 * was given, and returns the storage id. validateVmImportXML needs that storage id. It parses the
 * XML into a vmData map, and validateVMModle overlays the request's cluster, storage, source path,
 * "startid" and name onto that map. It then checks disks, CPU, memory and NICs against the storage
 * and the cluster. importGridData writes the VM, disk and NIC resources to the grid and returns
 * one parameter map per disk, with source paths checked by resolveDiskSourcePath.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.xml.domain.VmMedatDataXml;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmImport {

	private static final Logger logger = LoggerFactory.getLogger(VmImport.class);
	
	/**
	 * 验证导入虚拟机时所有的输入参数
	 * @param params : 输入参数map
	 * @return  : 返回存储ID
	 */
	public static String validateVmImportParams(Map<String, Object> params){
		// The grid service is looked up again on every call and serves every resource lookup in
		// this method.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// 检查名称合法性，验证集群、源文件所在主机是否存在
		ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm", true);
		ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));
		ResParamUtil.checkResId("源文件所在主机编号", params.get("vm.sourcehost"));
		// Only a host state of "1" passes; any other value, or a missing "host.state" key, rejects
		// the import as a host that is not running.
		String vmSourcehost = (String) params.get("vm.sourcehost");
		Map<String, String> hostInfoMap = grid.getResInfo(vmSourcehost);
		if (!"1".equals(hostInfoMap.get("host.state"))) {
			throw new SystemException("源主机不是运行状态，无法导入");
		}
		ResParamUtil.checkNotNullParam("源文件路径", params.get("vm.sourcepath"));
		// The cluster record is needed only to supply a default storage when the caller gave none.
		Map<String, String> cluster = grid.getResInfo(params.get("vm.clusterid").toString());
		// An explicit storage id is validated as given. Otherwise the cluster default is copied
		// into params, so later steps, including validateVmImportXML, read "vm.storageid" from
		// params either way; a blank or whitespace-only default throws.
		if(params.containsKey("vm.storageid")){
			ResParamUtil.checkResId("所在存储", params.get("vm.storageid"));
		}else{
			String defaultStorage = cluster.get("cluster.storage.defaultid");
			if(defaultStorage == null || "".equals(defaultStorage.trim())){
				throw new SystemException("你选择的集群未设置默认主存储");
			}else{
				ResParamUtil.checkResId("集群默认主存储编号", defaultStorage);
				params.put("vm.storageid", defaultStorage);
			}
		}
		// The source host is checked against the chosen storage before the path format, so a bad
		// host/storage pairing fails even when the path is well formed.
		DataUtil.checkHostStorageAvailable((String)params.get("vm.sourcehost"),(String)params.get("vm.storageid"));
		
		String sourcePath=(String) params.get("vm.sourcepath");
		// The path must start with "/", then one letter, digit, "_" or "-", then at least one more
		// of those or "/" or ".". "/data/vm01" matches, "/a" fails (too short) and "/.x" fails.
		// Because "/" is allowed inside, "/data//vm" passes the pattern, so the "//" check is done
		// separately.
		String sourcePathRegex =  "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
		
		if(ResParamUtil.isMatch(sourcePathRegex, sourcePath) && sourcePath.indexOf("//")== -1){
			// The Ceph check runs only after the path is accepted, and the returned id is the same
			// value now stored in params.
			DataUtil.checkCephOptAllow((String) params.get("vm.storageid"));
			return (String) params.get("vm.storageid");
		}else{
			throw new SystemException("源路径格式为/******,不能有//,且只能包含字母、数字、中横杠和下划线和'.'");
		}
	}
	
	/**
	 * 验证导入虚拟机xml文件中的vm参数
	 * @param params : 输入参数map
	 * @param metadataxml : 导入虚拟机的xml内容
	 * @return  : 从xml生成并校验后的虚拟机数据
	 */
	public static Map<String, Object> validateVmImportXML(Map<String, Object> params,String metadataxml){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// A null, empty or whitespace-only XML skips everything below and throws at the final
		// else.
		if(metadataxml !=null && !metadataxml.trim().equals("")){
			Map<String, Object> vmData = VmMedatDataXml.generateVmDataFromXml(metadataxml);
			// First NIC pass, before any other check. SR-IOV NICs are skipped because they are not
			// tied to a port group; every other NIC's port group id must resolve to a non-empty
			// grid record, or the error names that id.
			List<Map<String, String>> vmDataVnics = (List)vmData.get("vm.vnics");
			if (vmDataVnics != null && vmDataVnics.size() > 0) {
				for (Map<String, String> vnic : vmDataVnics) {
					if ("true".equals(vnic.get("vnic.sriov.enable"))) {
						continue;
					}
					Map<String, String> dbPortgroup = grid.getResInfo(vnic.get("vnic.portgroupid"));
					if (dbPortgroup != null && !dbPortgroup.isEmpty()) {
						continue;
					}
					throw new SystemException("子网编号："+'\''+vnic.get("vnic.portgroupid")+'\''+"不存在");
				}
			}
			logger.info("vmData {}", vmData);
			logger.info("metadataxml {}", metadataxml);
			// This runs before the disk sum so that each disk already carries the target storage
			// id, and vmData already has "vm.storageid" from params.
			validateVMModle(params,vmData,grid);
			List<Map<String, String>> vdisks = (List)vmData.get("vm.vdisks");
			// 统计磁盘总大小，检查存储空间是否足够
			int vmdisksize = 0;
			for (Map<String, String> vdisk : vdisks) {
				if ("disk".equals(vdisk.get("vdisk.dev.type"))) {
					vmdisksize = vmdisksize + Integer.parseInt(vdisk.get("vdisk.size").toString());
				}
			}
			DataUtil.checkStorageSizeEnough(params.get("vm.storageid").toString(), vmdisksize);  
			
			grid.getResInfo(params.get("vm.storageid").toString());
			String osProduct = (String) vmData.get("vm.os.product");
			// The product codes are rewritten before validation, for example "centos_7_64" becomes
			// "centos_70_64" and "win10_64" becomes "win_10_64"; any other value passes unchanged.
			osProduct = osProduct.equals("centos_6_64")?"centos_60_64":osProduct;
			osProduct = osProduct.equals("centos_7_64")?"centos_70_64":osProduct;
			osProduct = osProduct.equals("centos_8_64")?"centos_80_64":osProduct;
			osProduct = osProduct.equals("redhat_6_64")?"redhat_60_64":osProduct;
			osProduct = osProduct.equals("redhat_7_64")?"redhat_70_64":osProduct;
			osProduct = osProduct.equals("redhat_8_64")?"redhat_80_64":osProduct;
			osProduct = osProduct.equals("win10_64")?"win_10_64":osProduct;
			vmData.put("vm.os.product", osProduct);
			
			ResParamUtil.checkResId("操作系统编码", vmData.get("vm.os.product"));
			// The image record is kept for the Windows memory rule further down.
			Map<String, String> imageInfo = grid.getResInfo((String) vmData.get("vm.os.product"));
			
			if(vmData.containsKey("vm.host.bind")){
				ResParamUtil.checkResId("绑定主机", vmData.get("vm.host.bind"));
			}
			if(vmData.containsKey("vm.appid")){
				ResParamUtil.checkResId("应用编号", vmData.get("vm.appid"));
			}
			
			// HA defaults to Boolean true and the connection type to "VNC"; given values must be a
			// boolean and one of VNC or SPICE respectively.
			if(vmData.containsKey("vm.ha.enable")){
				ResParamUtil.checkBooleanParam("是否开启HA", vmData.get("vm.ha.enable"));
			}else{
				vmData.put("vm.ha.enable", true);
			}
			
			if(vmData.containsKey("vm.connection.type")){
				ResParamUtil.checkEnumParam("远程连接方式", vmData.get("vm.connection.type"),"VNC,SPICE");
			}else{
				vmData.put("vm.connection.type", "VNC");
			}
			
			// 根据虚拟机CPU最大可扩展核数和cpu核数后判断是否在集群范围内
			Map<String, String> cluster = grid.getResInfo(params.get("vm.clusterid").toString());
			// The maximum CPU count must be an integer from 1 up to the cluster's
			// "cluster.config.maxcpucore". The current count must then be at least 1 and not
			// exceed either the maximum or the cluster limit.
			ResParamUtil.checkIntegerParam("虚拟CPU最大可扩展核数", vmData.get("vm.vcpu.maxnum")); 
			
			String maxnum=(String)vmData.get("vm.vcpu.maxnum");
			if(Integer.parseInt(maxnum) < 1){
				throw new SystemException("虚拟CPU最大可扩展核数,必须为正整数");
			}
			
			if(Integer.parseInt(maxnum) > Integer.parseInt(cluster.get("cluster.config.maxcpucore").toString())){
				throw new SystemException("虚拟CPU最大可扩展核数,不能大于集群配置cpu最大核数");
			}
			
			ResParamUtil.checkIntegerParam("虚拟CPU核数", vmData.get("vm.vcpu.num"));    
			String requestCpuNum = vmData.get("vm.vcpu.num").toString();
			if(Integer.parseInt(maxnum) < Integer.parseInt(requestCpuNum)){
				throw new SystemException("虚拟CPU核数,不能大于虚拟CPU最大可扩展核数");
			}
			
			if(Integer.parseInt(requestCpuNum) < 1){
				throw new SystemException("虚拟CPU核数,必须为正整数");
			}
			
			if(Integer.parseInt(requestCpuNum) > Integer.parseInt(cluster.get("cluster.config.maxcpucore").toString())){
				throw new SystemException("虚拟CPU核数,不能大于集群配置cpu最大核数");
			}
			
			// If either topology key is present, sockets must be 1 to 8 and cores 1 to 32, and
			// their product must equal the maximum CPU count: 2 sockets by 4 cores requires a
			// maxnum of 8.
			if(vmData.containsKey("vm.vcpu.socket.num") || vmData.containsKey("vm.vcpu.core.num")){
				ResParamUtil.checkIntegerParam("CPU插槽数",vmData.get("vm.vcpu.socket.num"),1,8);
				ResParamUtil.checkIntegerParam("每插槽核数",vmData.get("vm.vcpu.core.num"),1,32);
				if((Integer.parseInt(vmData.get("vm.vcpu.socket.num").toString()) *  Integer.parseInt(vmData.get("vm.vcpu.core.num").toString())) != (Integer.parseInt(vmData.get("vm.vcpu.maxnum").toString()))){
					throw new SystemException("虚拟机CPU插槽数与每插槽核数的乘积必须等于虚拟机最大可扩展数");
				}
			}
			
			// The maximum memory must be an integer from 1 up to the cluster's
			// "cluster.config.maxmem"; the initial memory is checked after it.
			ResParamUtil.checkIntegerParam("最大可扩展内存", vmData.get("vm.memory.maxmem"));  
			String maxmem = (String)vmData.get("vm.memory.maxmem");
			if(Integer.parseInt(maxmem) < 1){
				throw new SystemException("最大可扩展内存,必须为正整数");
			}
			
			if(Integer.parseInt(maxmem) > Integer.parseInt(cluster.get("cluster.config.maxmem").toString())){
				throw new SystemException("最大可扩展内存,不能大于集群配置最大内存数");
			}
			
			ResParamUtil.checkIntegerParam("初始分配内存", vmData.get("vm.memory.requestmem"));  
			String requestmem = (String)vmData.get("vm.memory.requestmem");

			// This compares strings, so for a Windows image "4096" and "04096" count as different
			// even though both parse to the same number.
			if("windows".equals(imageInfo.get("image.os.family")) && !maxmem.equals(requestmem)){
				throw new SystemException("windows虚拟机最大内存和当前内存必须一致!");
			}
			
			if(Integer.parseInt(requestmem) > Integer.parseInt(maxmem)){
				throw new SystemException("初始分配内存,不能大于最大可扩展内存");
			}
			
			if(Integer.parseInt(requestmem) < 1){
				throw new SystemException("初始分配内存,必须为正整数");
			}
			// Second NIC pass: at most 20 NICs; non-SR-IOV NICs need a bridge id and a valid port
			// group id. The index i in the messages is zero-based.
			if(vmData.containsKey("vm.vnics")){ 
				List<Map> vnics = (List)vmData.get("vm.vnics");
				//最多不能超过20个网卡
				if(vnics != null && vnics.size() > 20){
					throw new SystemException("网卡数量不能超过20");
				}
				String ipreg = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
				for(int i=0;vnics!=null && i<vnics.size();i++){
					Map vnic = vnics.get(i);
					if(!"true".equals(vnic.get("vnic.sriov.enable"))){
						ResParamUtil.checkNotNullParam("网卡网桥", vnic.get("vnic.bridgeid"));    
						ResParamUtil.checkResId("第"+i+"个网卡,子网编号", vnic.get("vnic.portgroupid"));   
					}
					// Each address field is checked only when its key is present, but a present
					// key with an empty value is rejected before the format check.
					if(vnic.containsKey("vnic.ipaddress")){
						ResParamUtil.checkNotNullParam("第"+i+"个网卡,IP地址", vnic.get("vnic.ipaddress"));  
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.ipaddress").toString())){
							throw new SystemException("第"+i+"个网卡,IP地址格式不正确");
						}
					}
					if(vnic.containsKey("vnic.gateway")){
						ResParamUtil.checkNotNullParam("第"+i+"个网卡,网关地址", vnic.get("vnic.gateway"));   
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.gateway").toString())){
							throw new SystemException("第"+i+"个网卡,网关地址格式不正确");
						}
					}
					if(vnic.containsKey("vnic.netmask")){
						ResParamUtil.checkNotNullParam("第"+i+"个网卡,子网掩码", vnic.get("vnic.netmask"));  
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.netmask").toString())){
							throw new SystemException("第"+i+"个网卡,子网掩码格式不正确");
						}
					}
					if(vnic.containsKey("vnic.dns")){
						ResParamUtil.checkNotNullParam("第"+i+"个网卡,DNS地址", vnic.get("vnic.dns"));  
						if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.dns").toString())){
							throw new SystemException("第"+i+"个网卡,DNS地址格式不正确");
						}						
					}
				}
			}
			// The returned map is the parsed XML data, mutated in place with defaults, normalized
			// codes and the request's values.
			return vmData;
		}else{
			throw new SystemException("导入虚拟机XML文件不能为空");
		}
	}
	
	/**
	 * 根据输入参数和从XML获取的客户端虚拟机对象信息验证客户端传递过来的虚拟机信息是否正确
	 * @param params : 输入参数map
	 * @param vmData : 从XML获取的客户端虚拟机对象信息
	 * @param gd :  数据库客户端
	 */
	@SuppressWarnings("unchecked")
	public static void validateVMModle(Map<String, Object> params,Map<String, Object> vmData,IGridData gd){
		// Storage and source path are built by string concatenation, so a missing key becomes the
		// text "null" rather than null.
		vmData.put("vm.clusterid", (String)params.get("vm.clusterid"));  
		vmData.put("vm.storageid", ""+params.get("vm.storageid"));
		vmData.put("vm.sourcepath", ""+params.get("vm.sourcepath"));
		// Only a state of "1" is kept, and then a host id must be valid; any other state,
		// including a missing one, is reset to the integer 0.
		Object state = vmData.get("vm.state");
		if(state != null && state.equals("1")){    
			ResParamUtil.checkResId("vm.hostid", vmData.get("vm.hostid"));
		}else{
			vmData.put("vm.state", 0);    
		}
		vmData.put("vm.optlock", 0);     
		// A bound host or application id that has no grid record is dropped silently rather than
		// rejected; only surviving ids reach the checks below.
		if(vmData.get("vm.host.bind") != null){
			Map m = gd.getResInfo((String)vmData.get("vm.host.bind"));
			if(m==null || m.isEmpty()){
				vmData.remove("vm.host.bind");    
			}
		}
		if(vmData.get("vm.appid") != null){
			Map m = gd.getResInfo((String)vmData.get("vm.appid"));
			if(m==null || m.isEmpty()){
				vmData.remove("vm.appid");     
			}
		}
		// Every disk is pointed at the target storage, overwriting whatever storage the XML named.
		List<Map<String,String>> vdisks = (List<Map<String,String>>)vmData.get("vm.vdisks");
		
		if(vdisks != null && vdisks.size() > 0){
			for(Map<String,String> vdi:vdisks){
				vdi.put("vdisk.storageid", (String)vmData.get("vm.storageid"));
			}
		}
		if(vmData.containsKey("vm.appid")){
			ResParamUtil.checkResId("应用编号对象编号", vmData.get("vm.appid"));
		}
		if(vmData.containsKey("vm.host.bind")){
			ResParamUtil.checkResId("绑定主机", vmData.get("vm.host.bind"));
		}
		//替换ID、说明和名称
		vmData.put("vm.desc", "从虚拟机"+vmData.get("vm.id")+"导入");    
		vmData.put("vm.sourceid", vmData.get("vm.id"));
		vmData.put("vm.id", ""+params.get("startid"));
		vmData.put("vm.name", ""+params.get("vm.name"));
	}

	/**
	 * 用客户端vm对象和存储信息生成虚拟机、磁盘、网卡对象保存到GD
	 * @param vmData : vm的客户端对象
	 * @param newVmStorage: 新虚拟机所在存储的信息
	 * @return : 磁盘导入参数列表
	 */
	public static List<Map<String,String>> importGridData(Map<String, Object> vmData,Map<String, String> newVmStorage){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// The VM resource is created first, because every attribute, disk and NIC below is keyed
		// to its id; a missing description becomes "".
		String newVmid = vmData.get("vm.id").toString();
		grid.addRes(newVmid, vmData.get("vm.name").toString(), "vm", vmData.get("vm.desc") != null ?vmData.get("vm.desc").toString():"");  

		Map<String, Object> vmAttrMap = new HashMap<>();
		// State is fixed at 6 and the lock at 0 here regardless of what validateVMModle set.
		// Numbers are stored as Long, so "vm.vcpu.requestnum" and "vm.memory.actual" must be
		// present and numeric or parsing throws.
		vmAttrMap.put("vm.state", Long.parseLong("6"));
		vmAttrMap.put("vm.optlock", 0L);
		vmAttrMap.put("vm.os.bits", Long.parseLong(""+vmData.get("vm.os.bits")));
		vmAttrMap.put("vm.os.family", vmData.get("vm.os.family"));
		vmAttrMap.put("vm.os.product", vmData.get("vm.os.product"));
		vmAttrMap.put("vm.istemplate", false);
		vmAttrMap.put("vm.source.vm", vmData.get("vm.source.vm"));
		vmAttrMap.put("vm.source.image", vmData.get("vm.source.image"));
		vmAttrMap.put("vm.qemu.type", vmData.get("vm.qemu.type"));
		vmAttrMap.put("vm.connection.type", vmData.get("vm.connection.type"));
		vmAttrMap.put("vm.clusterid", vmData.get("vm.clusterid"));
		vmAttrMap.put("vm.storageid", vmData.get("vm.storageid"));
		if(vmData.containsKey("vm.host.bind")){
			vmAttrMap.put("vm.host.bind", vmData.get("vm.host.bind"));
		}
		if(vmData.containsKey("vm.appid")){
			vmAttrMap.put("vm.appid", vmData.get("vm.appid"));
		}
		vmAttrMap.put("vm.ha.enable", Boolean.parseBoolean(vmData.get("vm.ha.enable").toString()));
		// A missing "storage.thin" becomes the text "null", which parses to false.
		vmAttrMap.put("vm.isthinprovision", Boolean.parseBoolean(newVmStorage.get("storage.thin")+""));
		vmAttrMap.put("vm.bios.bootdev", "disk");
		vmAttrMap.put("vm.hyperv.enable", false);
		vmAttrMap.put("vm.vcpu.requestnum", Long.parseLong(vmData.get("vm.vcpu.requestnum").toString()));
		vmAttrMap.put("vm.vcpu.maxnum", Long.parseLong(vmData.get("vm.vcpu.maxnum").toString()));
		vmAttrMap.put("vm.vcpu.num", Long.parseLong(vmData.get("vm.vcpu.num").toString()));
		
		// Socket and core counts are copied as a pair whenever the socket key exists.
		if(vmData.containsKey("vm.vcpu.socket.num")){
			vmAttrMap.put("vm.vcpu.socket.num", Long.parseLong(vmData.get("vm.vcpu.socket.num").toString()));
			vmAttrMap.put("vm.vcpu.core.num", Long.parseLong(vmData.get("vm.vcpu.core.num").toString()));
		}
		
		if(vmData.containsKey("vm.personable")){
			vmAttrMap.put("vm.personable", Boolean.valueOf((String)vmData.get("vm.personable")));
		}
		if(vmData.containsKey("vm.uefienable")){
			vmAttrMap.put("vm.uefienable", Boolean.valueOf((String)vmData.get("vm.uefienable")));
		}
		vmAttrMap.put("vm.memory.maxmem", Long.parseLong(vmData.get("vm.memory.maxmem").toString()));
		vmAttrMap.put("vm.memory.requestmem", Long.parseLong(vmData.get("vm.memory.requestmem").toString()));
		vmAttrMap.put("vm.memory.actual", Long.parseLong(vmData.get("vm.memory.actual").toString()));
		grid.setAttributes(newVmid, vmAttrMap);

		List<Map<String,String>> vdiskParams = new ArrayList();
		List<Map<String,String>> sourceVmDisks = (List)vmData.get("vm.vdisks");    
		for(Map<String,String> sourceVmDisk : sourceVmDisks){
			// Disk ids combine the new VM id and the disk name: VM "vm-100" with disk "vda" yields
			// "vm-100_vda".
			String newDiskId = newVmid + "_" + sourceVmDisk.get("vdisk.name");
			grid.addRes(newDiskId, sourceVmDisk.get("vdisk.name"), "vdisk", sourceVmDisk.get("vdisk.desc"));
			Map<String, Object> diskAttrMap = new HashMap<>();
			diskAttrMap.put("vdisk.vmid", newVmid);
			if(sourceVmDisk.containsKey("vdisk.devname")){
				diskAttrMap.put("vdisk.devname", sourceVmDisk.get("vdisk.devname"));    
			}
			diskAttrMap.put("vdisk.storageid", vmData.get("vm.storageid"));
			diskAttrMap.put("vdisk.dev.type", "disk");
			diskAttrMap.put("vdisk.file.type", newVmStorage.get("storage.file.type"));
			diskAttrMap.put("vdisk.size", Long.parseLong(sourceVmDisk.get("vdisk.size")));
			diskAttrMap.put("vdisk.issub", Boolean.parseBoolean(sourceVmDisk.get("vdisk.issub")));
			if(sourceVmDisk.containsKey("vdisk.devname")){
				diskAttrMap.put("vdisk.devname", sourceVmDisk.get("vdisk.devname"));
			}
			if(sourceVmDisk.containsKey("vdisk.drivertype") && !"".equals(sourceVmDisk.get("vdisk.drivertype"))){
				diskAttrMap.put("vdisk.drivertype", sourceVmDisk.get("vdisk.drivertype"));
			}
			grid.setAttributes(newDiskId, diskAttrMap);
			// Hashtable rejects null values, so the disk size, "issub", the storage file type and
			// the storage location must all be present or put throws NullPointerException.
			Map<String, String> diskParam = new Hashtable();
			diskParam.put("vdisk.id", newDiskId);
			diskParam.put("vdisk.size", sourceVmDisk.get("vdisk.size"));
			diskParam.put("vdisk.file.type", newVmStorage.get("storage.file.type"));
			diskParam.put("vdisk.issub", sourceVmDisk.get("vdisk.issub"));
			diskParam.put("vdisk.storage.path", newVmStorage.get("storage.location"));
			// The source file is located by the old disk id from the XML, not by the new disk id.
			diskParam.put("vdisk.sourcepath", resolveDiskSourcePath(String.valueOf(vmData.get("vm.sourcepath")), String.valueOf(sourceVmDisk.get("vdisk.id"))));
			vdiskParams.add(diskParam);
		}
		if(vmData.containsKey("vm.vnics")){ 
			List<Map> vnics = (List)vmData.get("vm.vnics");
			//最多不能超过20个网卡
			if(vnics != null && vnics.size() > 20){
				throw new SystemException("网卡数量不能超过20");
			}
			
			// NIC resources are created with ids returned by addRes and named vnic1, vnic2 and so
			// on, one-based unlike the validation messages.
			for(int i=0;i<vnics.size();i++){
				Map vnic = vnics.get(i);
				String newVnicId = grid.addRes("vnic"+(i+1), "vnic", "vnic"+(i+1));
				Map<String, Object> vnicAttrMap = new HashMap<>();
				vnicAttrMap.put("vnic.vmid", newVmid);
				if("true".equals(vnic.get("vnic.sriov.enable"))){
					vnicAttrMap.put("vnic.sriov.enable", true);
				} else {
					// The bridge and VLAN come from the current port group record, not from the
					// XML; only the MAC address is taken from the source.
					Map<String, String> portGroup = grid.getResInfo((String)vnic.get("vnic.portgroupid"));
					if(portGroup==null || portGroup.isEmpty()){
						throw new SystemException("子网‘"+vnic.get("vnic.portgroupid")+"’不存在");   
					}else{
						vnicAttrMap.put("vnic.portgroupid", vnic.get("vnic.portgroupid"));
						vnicAttrMap.put("vnic.bridgeid", portGroup.get("portgroup.bridgeid"));
						if (portGroup.get("portgroup.vlanid") != null) { 
							vnicAttrMap.put("vnic.vlanid", portGroup.get("portgroup.vlanid"));
						}					
						vnicAttrMap.put("vnic.macaddress", vnic.get("vnic.macaddress"));
					}
				} 
				if(vnic.containsKey("vnic.ispersonalized")){
					vnicAttrMap.put("vnic.ispersonalized", vnic.get("vnic.ispersonalized"));
				}
				// Gateway, netmask and DNS are copied only along with an IP address. Each
				// addressed NIC rewrites "vm.firstip", so with several the last one wins.
				if(vnic.containsKey("vnic.ipaddress")){
					vnicAttrMap.put("vnic.ipaddress", vnic.get("vnic.ipaddress"));
					vnicAttrMap.put("vnic.gateway", vnic.get("vnic.gateway"));
					vnicAttrMap.put("vnic.netmask", vnic.get("vnic.netmask"));
					vnicAttrMap.put("vnic.dns", vnic.get("vnic.dns"));
					grid.setAttribute(newVmid, "vm.firstip", "String", (String)vnic.get("vnic.ipaddress"));
				}
				grid.setAttributes(newVnicId, vnicAttrMap);
			}	
			// Both branches return the same disk list, which is empty when the XML had no disks.
			return vdiskParams;
		}else{
			return vdiskParams;
		}
	}

	/**
	 * 拼接磁盘源文件路径，并确认其位于源文件路径之内
	 * @param sourceDir : 源文件路径
	 * @param diskId : 磁盘编号
	 * @return : 磁盘源文件路径
	 */
	private static String resolveDiskSourcePath(String sourceDir, String diskId){
		// "/data/src" with "disk1" resolves to "/data/src/disk1" and is accepted. "../etc/x"
		// normalizes outside the base, an absolute id resolves to itself, and "." equals the base,
		// so all three throw.
		Path base = Paths.get(sourceDir).normalize();
		Path resolved = base.resolve(diskId).normalize();
		if(!resolved.startsWith(base) || resolved.equals(base)){
			throw new SystemException("磁盘文件'"+diskId+"'不在源文件路径内");
		}
		// The returned path is built from the unnormalized sourceDir and the raw id, not from the
		// resolved path.
		return sourceDir+File.separator+diskId;
	}
	
}

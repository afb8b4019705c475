/*
 * Validates a VM metadata XML import request and then writes the VM, its disks and its NICs as
 * grid resources. validateParamsData parses the XML into a VM data map and checks its MD5
 * signature. It also checks that the VM id is not already present, then resolves the storage, port
 * groups and optional host and app bindings against the grid. Its returned map is meant as the
 * params of importVmDBDataByParams, which adds the VM record with typed attributes and defaults
 * before calling createVDiskDBData and createVnicDBData.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.xml.domain.VmMedatDataXml;
import com.grid.gridinfo.IGridData;
import com.job.util.MacAddressUtil;
import com.platform.util.MD5Util;
import com.platform.util.SystemUtil;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmMetadataImport {
	private static final Logger logger = LoggerFactory.getLogger(VmMetadataImport.class);
	
	public static Map<String , Object> validateParamsData(Map<String , Object> params,IGridData grid){
	    	
	    	if(params.get("vm.metadataxml") == null || "".equals(params.get("vm.metadataxml"))){
	    		throw new SystemException("vm.metadataxml不能为空");
	    	}
	    	
	    	if(params.containsKey("vm.storageid") && (params.get("vm.storageid") == null || "".equals(params.get("vm.storageid")))) {
	    		throw new SystemException("目标存储,不能为空");
	    	}
	    	if(params.containsKey("vm.vnics") && (params.get("vm.vnics") == null || "".equals(params.get("vm.vnics")))) {
	    		throw new SystemException("子网,不能为空");
	    	}
	    	
	    	// The XML is parsed before the signature check, so a malformed document fails here,
	    	// ahead of any signature error.
	    	Map<String, Object> vmData = VmMedatDataXml.generateVmDataFromXml(params.get("vm.metadataxml").toString());
	    	
	    	String paramXmlString = params.get("vm.metadataxml").toString();
	    	int encryStart = paramXmlString.indexOf("<vm.encrypt>");
	    	int encryEnd = paramXmlString.indexOf("</vm.encrypt>");
	    	if(encryStart < 0 || encryEnd < encryStart){
	    		throw new SystemException("数据不合法");
	    	}
	    	// The signed text is the raw XML with the whole vm.encrypt element swapped for an
	    	// empty tag, e.g. "<x/><vm.encrypt>abc</vm.encrypt>" becomes "<x/><vm.encrypt/>". The
	    	// MD5 of that text must equal the vm.encrypt value, so any other edit to the XML fails
	    	// the check.
	    	String encryString = paramXmlString.substring(encryStart, encryEnd+"</vm.encrypt>".length());
	        String noSignXml = paramXmlString.replace(encryString, "<vm.encrypt/>");  
	        // The name override comes from params, not the XML, and is applied after the signed
	        // text is built, so renaming on import does not affect the signature.
	        if(params.containsKey("vm.name")){
	        	if(params.get("vm.name") == null || "".equals(params.get("vm.name"))){
	    	    	throw new SystemException("虚拟机名称,不能为空");
	    	    }
	        	vmData.put("vm.name", params.get("vm.name"));
	        }
	    	
	    	ResParamUtil.checkNameLimitParam("虚拟机名称",vmData.get("vm.name"),"vm");
	    	
	    	if(vmData.get("vm.encrypt") == null || "".equals(vmData.get("vm.encrypt"))){
	    		throw new SystemException("数据不合法");
	    	}else{
	    		String encrypt = vmData.get("vm.encrypt").toString();
	    		// The signature is removed so that importVmDBDataByParams does not store it as a
	    		// VM attribute.
	    		vmData.remove("vm.encrypt");
	    		logger.error("无签名xml："+noSignXml+"，签名："+encrypt);
	    		if(!encrypt.equals(MD5Util.getMD5(noSignXml))){
	    			logger.error("元数据与签名不一致");
	    			throw new SystemException("元数据xml不合法");
	    		}
	    	}
	    	ResParamUtil.checkNotNullParam("虚拟机编号",vmData.get("vm.id"));
	    	// Any non-empty record under the metadata VM id blocks the import, because the
	    	// imported VM keeps its original id.
	    	Map<String , String> dbVm = grid.getResInfo(vmData.get("vm.id").toString());
	    	if(dbVm != null && !dbVm.isEmpty()){
	    		throw new SystemException("虚拟机'"+dbVm.get("vm.id")+"'已存在，不能导入");
	    	}
	    	
	    	ResParamUtil.checkResId("集群编号",params.get("vm.clusterid"));
	    	vmData.put("vm.clusterid", params.get("vm.clusterid"));
	    	
	    	
	    	// An explicit storage id wins; otherwise the cluster's default storage is used, and it
	    	// must both be set and resolve to an existing grid record.
	    	if(params.containsKey("vm.storageid") && params.get("vm.storageid") != null){
	    		ResParamUtil.checkResId("存储编号",params.get("vm.storageid"));
		    	vmData.put("vm.storageid", params.get("vm.storageid"));
	    	}else{
	    		Map<String , String> dbCluster = grid.getResInfo(vmData.get("vm.clusterid").toString());
	    		if(!dbCluster.containsKey("cluster.storage.defaultid") || dbCluster.get("cluster.storage.defaultid") == null || "".equals(dbCluster.get("cluster.storage.defaultid").trim())){
	    			throw new SystemException("当前集群未设置默认主存储");
	    		}
	    		Map<String , String> dbDefStorage = grid.getResInfo(dbCluster.get("cluster.storage.defaultid"));
	    		if(dbDefStorage == null || dbDefStorage.isEmpty()){
	    			logger.error("当前集群设置的默认主存储不存在");
	    			throw new SystemException("当前集群未设置默认主存储");
	    		}
	    		vmData.put("vm.storageid", dbCluster.get("cluster.storage.defaultid"));
	    	}
	    	
	    	// Here vm.vnics in the parsed data is a list of NIC maps, while params vm.vnics is a
	    	// map from NIC id to port group id chosen by the caller.
	    	List<Map<String,String>> vmDataVnics = (List<Map<String,String>>)vmData.get("vm.vnics");
	    	if(vmDataVnics != null && vmDataVnics.size() > 0){
	    		if(vmDataVnics.size() > 20){
	            	throw new SystemException("单个虚拟机网卡数量不能超过20");
	            }
	    		for(Map<String,String> vnic : vmDataVnics){
	    			// SR-IOV NICs are exempt, so a request whose NICs are all SR-IOV needs no
	    			// vm.vnics parameter.
	    			if("true".equals(vnic.get("vnic.sriov.enable"))){
	    				//sriov网卡跳过子网校验
	    				continue;
	    			}
	    			if(params.get("vm.vnics") == null) {
	    				throw new SystemException("网卡与元数据文件中网卡不一致");
	    			}
	    			Map<String , String> paramVnics = (Map<String , String>)params.get("vm.vnics");
	    			if(!paramVnics.containsKey(vnic.get("vnic.id"))) {
	    				throw new SystemException("网卡与元数据文件中网卡不一致，数据不合法");
	    			}
	    			String paramPortgroupId = paramVnics.get(vnic.get("vnic.id"));
		    		ResParamUtil.checkNotNullParam("子网编号",paramPortgroupId);
		    		Map<String , String> dbPortgroup = grid.getResInfo(paramPortgroupId);
		    		if(dbPortgroup != null && !dbPortgroup.isEmpty()){
		    			// The NIC map is updated in place, so the returned vmData carries the
		    			// resolved port group id that createVnicDBData later reads.
		    			vnic.put("vnic.portgroupid", dbPortgroup.get("portgroup.id"));
		    			if(!dbPortgroup.get("portgroup.bridgeid").equals(vnic.get("vnic.bridgeid"))){
		    				throw new SystemException("网桥与元数据文件中："+"'"+vnic.get("vnic.bridgeid")+"'不一致");
		    			}
		    			// When the metadata names a VLAN it must match the port group; when it
		    			// names none, the port group's VLAN is copied in.
		    			if(vnic.get("vnic.vlanid") != null){
		    				if(!vnic.get("vnic.vlanid").equals(dbPortgroup.get("portgroup.vlanid"))){
			    				throw new SystemException("VLAN号与元数据文件中："+"'"+vnic.get("vnic.vlanid")+"'不一致");
			    			}
		    			}else{
		    				if(dbPortgroup.containsKey("portgroup.vlanid")){
		    					vnic.put("vnic.vlanid",dbPortgroup.get("portgroup.vlanid"));
		    				}
		    			}
		    		}else{
		    			throw new SystemException("子网编号："+"'"+paramPortgroupId+"'不存在");
		    		}	    		
	    		}
	    	}
	    	
	        List<Map<String,String>>  vdisks = (List<Map<String,String>>)vmData.get("vm.vdisks");
	        if(vdisks != null && vdisks.size() >0){
	        	// The cap of 26 matches the single-letter device names vda through vdz that
	        	// createVDiskDBData assigns.
	        	if(vdisks.size() > 26){
	        		throw new SystemException("单个虚拟机磁盘数量不能超过26");
	        	}
	        	for(Map<String,String> vdi : vdisks){
	        		// Every disk is put on the one VM storage, whether it came from params or from
	        		// the cluster default.
	        		vdi.put("vdisk.storageid", vmData.get("vm.storageid").toString());
	        		if(vdi.containsKey("vdisk.drivertype")){
	        			ResParamUtil.checkEnumParam("驱动类型", vdi.get("vdisk.drivertype"), "virtio,ide");
	        		}
	        	}
	        	
	          
	           // A host or app binding that no longer resolves is dropped quietly instead of
	           // failing the import.
	           if(vmData.get("vm.host.bind")!=null){
	        	   Map<String,String> dbhost = grid.getResInfo((String) vmData.get("vm.host.bind"));
	        	   if(dbhost==null || dbhost.isEmpty()) {          	    				
	    				vmData.remove("vm.host.bind");
	        	   }
	           }
	            if (vmData.get("vm.appid") != null) {
					Map<String, String> dbapp = grid.getResInfo((String) vmData.get("vm.appid"));
					if (dbapp == null || dbapp.isEmpty()) {
						vmData.remove("vm.appid");
					}
				}
	            return vmData;
	        }else{
	        	// Metadata with no disks is rejected, so the returned map always has at least one
	        	// disk.
	        	throw new SystemException("虚拟机元数据中至少需要1块磁盘");
	        }
	    }
	    
	    /**
	     * 根据参数创建vm的数据库数据
	     * @param params
	     * @param gd
	     * @return
	     */
		public static String importVmDBDataByParams(Map params,IGridData gd) {   
			// params is expected to be the map returned by validateParamsData, so vm.id, vm.name,
			// vm.storageid and vm.memory.requestmem are present.
			String vmid = (String) params.get("vm.id");
			gd.addRes(vmid, params.get("vm.name").toString(), "vm", "导入虚拟机元数据");
			// HA defaults to enabled; if params carry vm.ha.enable, the loop below writes that
			// value instead.
			if(!params.containsKey("vm.ha.enable"))
				gd.setAttribute(vmid, "vm.ha.enable","Boolean","true");
			// Only keys with the vm. prefix become attributes; the type is chosen by key:
			// elasticRate is Real, the two flags are Boolean, and vcpu, memory and optlock keys
			// are Long.
			for (Object vmPropKey : params.keySet()) {
				if (vmPropKey != null) {
					String key = (String) vmPropKey;
					if (key.startsWith("vm.")) {
						Object attrvalue = params.get(key);
						if (attrvalue == null) {
							attrvalue = "";
						}
						// createtime is never copied from the metadata.
						if("vm.createtime".equals(key)){
							continue;
						}
						if (key.equals("vm.vcpu.elasticRate")) { 
							gd.setAttribute(vmid, key, "Real", attrvalue.toString()); 
						} 
						else if (key.equals("vm.ha.enable") || key.equals("vm.isthinprovision")) {
							gd.setAttribute(vmid, key, "Boolean", params.get(key).toString());
						} else if (key.startsWith("vm.vcpu.")
								|| key.startsWith("vm.memory.")
								|| key.equals("vm.optlock")) {
							gd.setAttribute(vmid, key, "Long", attrvalue.toString());
						} else if(key.equals("vm.vdisks") || key.equals("vm.vnics") || "vm.state".equals(key)){
							continue;
						}else{
							gd.setAttribute(vmid, key, attrvalue);
						}
					}
				}
			}
			gd.setAttribute(vmid, "vm.state", "Long", String.valueOf(params.get("vm.state")));
			if(params.containsKey("vm.optlock")){
				gd.setAttribute(vmid, "vm.optlock","Long", params.get("vm.optlock").toString());
			}
			// With a source image, OS bits and family come from the image record and the image id
			// becomes the OS product; otherwise the three values come from params.
			Object sourceImageId = params.get("vm.source.image");
			if (sourceImageId != null) {
				String sourceImageId2 = (String) sourceImageId;
				Map<String, String> image = gd.getResInfo(sourceImageId2);
				gd.setAttribute(vmid, "vm.os.bits", "Long", image.get("image.bit"));
				gd.setAttribute(vmid, "vm.os.family", image.get("image.os.family"));
				gd.setAttribute(vmid, "vm.os.product", sourceImageId2);
			} else {
				gd.setAttribute(vmid, "vm.os.bits", params.get("vm.os.bits"));
				gd.setAttribute(vmid, "vm.os.family", params.get("vm.os.family"));
				gd.setAttribute(vmid, "vm.os.product",params.get("vm.os.product"));
			}
			gd.setAttribute(vmid, "vm.hostid", params.get("vm.hostid") == null ? "" : params.get("vm.hostid"));
			String storageId = (String) params.get("vm.storageid");
			// A non-blank thin flag on the storage overrides any vm.isthinprovision written by the
			// loop.
			Map<String, String> storageMap = gd.getResInfo(storageId);
			String storageThin = storageMap.get("storage.thin");
			if (storageThin != null && !storageThin.trim().equals("")) {
				gd.setAttribute(vmid, "vm.isthinprovision","Boolean", storageThin);
			} 

			if (params.get("vm.bios.bootdev") == null) {
				gd.setAttribute(vmid, "vm.bios.bootdev", "cd");
			} else {
				gd.setAttribute(vmid, "vm.bios.bootdev", params.get("vm.bios.bootdev"));
			}

			// Actual memory starts equal to the requested memory.
			gd.setAttribute(vmid, "vm.memory.actual", "Long",params.get("vm.memory.requestmem").toString());

			// The qemu and connection types get defaults only when the key is absent.
			if (!params.containsKey("vm.qemu.type")) {
				gd.setAttribute(vmid, "vm.qemu.type", "common");
			}

			if (!params.containsKey("vm.connection.type")) {
				gd.setAttribute(vmid, "vm.connection.type", "VNC");
			}
			logger.error("vmId==="+"createVdisk"+vmid);
			// 添加磁盘的记录
			createVDiskDBData(params, vmid);
			createVnicDBData(params, vmid);
			return vmid;

		}
	    

		/**
		 * 创建虚拟磁盘记录
		 * 
		 * @param params
		 * @param vmId
		 */
		@SuppressWarnings("unchecked")
		private static void createVDiskDBData(Map params, String vmId) {
			// The grid service is looked up from the Activator here, not taken from the caller's
			// gd.
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

			List<Map> vdiskList = null;
			// The vm.vdisks list is copied under the vdisks key, which is what the loop reads.
			if(params.containsKey("vm.vdisks")){
				params.put("vdisks", params.get("vm.vdisks"));
			}
			vdiskList = (List<Map>) params.get("vdisks");
			String storageId = (String) params.get("vm.storageid");
			// The storage record is read once; its file type is given to every disk.
			Map<String, String> storageInfo = grid.getResInfo(storageId);

			// vd* 名字从 a开始
			int diskNameCharNum = 97;
			for (Map vdiskMap : vdiskList) {
				// Names count up from 97, the code of 'a', so the first disk is vda, the second
				// vdb, and so on.
				String diskName = new StringBuilder("vd").append((char) (diskNameCharNum)).toString();
				String vdiskId = (String) vdiskMap.get("vdisk.id");
				// Disks keep the ids from the metadata, unlike NICs, which get new ids.
				grid.addRes(vdiskId, diskName, "vdisk", "");
				diskNameCharNum++;
				grid.setAttribute(vdiskId, "vdisk.vmid", "String", vmId);
				grid.setAttribute(vdiskId, "vdisk.storageid", "String", storageId);
				grid.setAttribute(vdiskId, "vdisk.dev.type", "String", "disk");
				// 与存储类型一致
				grid.setAttribute(vdiskId, "vdisk.file.type", "String",	storageInfo.get("storage.file.type"));
				grid.setAttribute(vdiskId, "vdisk.size", "Long", (String) vdiskMap.get("vdisk.size"));
				// Every imported disk is marked as not a sub disk.
				grid.setAttribute(vdiskId, "vdisk.issub", "Boolean", "false");

				if (vdiskMap.containsKey("vdisk.drivertype")) {
					grid.setAttribute(vdiskId, "vdisk.drivertype", "String", (String) vdiskMap.get("vdisk.drivertype"));
				}
				if (vdiskMap.containsKey("vdisk.devname")) {
					grid.setAttribute(vdiskId, "vdisk.devname", "String", (String) vdiskMap.get("vdisk.devname"));
				}

			}
		}
		
		// 创建虚拟网卡记录
		@SuppressWarnings("unchecked")
		private static void createVnicDBData(Map params, String vmId) {
			// With no vm.vnics key the list stays empty, so no NIC records are written.
			List<Map> vnics = new ArrayList<Map>();
			if(params.containsKey("vm.vnics")){
				vnics = (List<Map>) params.get("vm.vnics");
			}

			int j = 1;
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			for (Map vnicMap : vnics) {
				// Each NIC gets a fresh UUID and the name vnic1, vnic2, and so on, in list order.
				String vnicId = SystemUtil.getUUID();
				String vnicName = "vnic" + j;
				grid.addRes(vnicId, vnicName, "vnic", "");
				// VLAN and bridge are taken from the port group record, not from the NIC map.
				Map<String, String> portGroupInfo = grid.getResInfo((String) vnicMap.get("vnic.portgroupid"));
				grid.setAttribute(vnicId, "vnic.vmid", "String", vmId);
				grid.setAttribute(vnicId, "vnic.portgroupid", "String", (String) vnicMap.get("vnic.portgroupid"));
				grid.setAttribute(vnicId, "vnic.vlanid", "String", portGroupInfo.get("portgroup.vlanid"));
				grid.setAttribute(vnicId, "vnic.bridgeid", "String", portGroupInfo.get("portgroup.bridgeid"));
				// A missing or blank MAC gets a random QEMU MAC; any other value is kept as given.
				if (vnicMap.get("vnic.macaddress") == null || "".equals(vnicMap.get("vnic.macaddress"))) {
					grid.setAttribute(vnicId, "vnic.macaddress", "String", MacAddressUtil.createRandomMacAddress("QEMU"));
				} else {
					grid.setAttribute(vnicId, "vnic.macaddress", "String", (String) vnicMap.get("vnic.macaddress"));
				}
				j++;
			}
		}
}

/*
 * Checks a request to clone a virtual machine and then writes the clone's resource records.
 * validateVmCloneParams reads the source VM, cluster and storage through the grid service, rejects
 * invalid input with SystemException, and fills defaults into the same params map. cloneGridData
 * then reads that completed map to create the VM, disk and vnic records, and returns the per-disk
 * copy parameters. checkVmTempContainsCache runs inside validation and may add a cache storage
 * that cloneGridData later uses as the system disk's copy source. automaticIps and addIpToVnic
 * fill vnic maps with free addresses from the ip_info table.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.job.util.MacAddressUtil;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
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
 * 虚拟机克隆参数校验及克隆数据生成
 */
public class VmClone {
    private static final Logger logger = LoggerFactory.getLogger(VmClone.class);

    /**
     * <p>校验虚拟机克隆参数</p>
     * <p>@param params</p>
     */
    public static void validateVmCloneParams(Map params){
        // The grid service is the source for every resource read below (source VM, storages,
        // cluster, snapshots, disks).
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // cloneNum stays 1 unless vm.num is given; it later scales the storage-space check and
        // counts against the parent image's sub-VM limit.
        int cloneNum = 1;//克隆虚拟机数量
        // Set only when a non-empty hostname was supplied, so the numbered hostnames are checked
        // only in that case.
        boolean flag = false;// 是否填写了主机名

        if(params.containsKey("vm.id")){
            ResParamUtil.checkAddIdParam("虚拟机编号", params.get("vm.id"));
        }
        ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm", true);

        // 校验主机名
        if ((params.get("vm.os.hostname") == null) || "".equals(params.get("vm.os.hostname"))) {
            // A missing hostname becomes "", so cloneGridData's later test for a non-empty
            // hostname skips it.
            params.put("vm.os.hostname", "");
        }else{
        	ResParamUtil.checkNameLimitParam("主机名", params.get("vm.os.hostname"), "vm", false);
        	flag = true;
        }
        //克隆虚拟机数量
        if(params.containsKey("vm.num")){
        	ResParamUtil.checkIntegerParam("克隆虚拟机数量",  params.get("vm.num"),1,100);
            // Parsed only after checkIntegerParam has limited the value to 1..100.
            cloneNum = Integer.parseInt(params.get("vm.num").toString());
            if (cloneNum>1){
                // Each clone is named with a numeric suffix, so each suffixed name is checked
                // against the limit; for name "web" and 3 clones this checks web1, web2 and web3.
                for (int i=1;i<=cloneNum;i++){
                     ResParamUtil.checkNameLimitParam("虚拟机名称", ""+params.get("vm.name")+i, "vm", true);
                 }

                 if (flag){
                     for (int i=1;i<=cloneNum;i++) {
                         ResParamUtil.checkNameLimitParam("主机名", ""+params.get("vm.os.hostname") + i, "vm", false);
                     }
                 }
            }
        }else{
        	// Stored as the String "1" because the online-clone check below casts vm.num to
        	// String.
        	params.put("vm.num", "1");
        }

        //描述
        ResParamUtil.checkLenthParam("虚拟机描述", params.get("vm.desc"));
        //云主机编号、集群编号、所在存储编号
        ResParamUtil.checkResId("克隆源编号", params.get("vm.source.vm"));
        // The source VM's current storage decides the snapshot rule below.
        String sourceVmId = (String)params.get("vm.source.vm");
        String sourceStorageId = (String) grid.getAttibuteValue(sourceVmId, "vm.storageid");
        Map<String, String> sourcevm = grid.getResInfo(sourceVmId);
        

        // 若源虚拟机在线，则克隆数量只支持1
        if ("1".equals(sourcevm.get("vm.state"))) {
        	// A running source (state "1") may be cloned only once per request.
        	if(Integer.parseInt(((String) params.get("vm.num"))) > 1){
        		throw new SystemException("在线克隆不允许克隆数量超过1台");
        	}
        }
        // 克隆file存储上的虚拟机前检测是否有快照
        Map<String, String> sourceStorageInfo = grid.getResInfo(sourceStorageId);
        // On storage whose file type is "file", any snapshot of the source VM blocks the clone.
        if ("file".equals(sourceStorageInfo.get("storage.file.type"))) {
        	List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", sourceVmId);
        	
        	if((snapShots != null) && (snapShots.size() > 0)){
        		throw new SystemException("file存储中的虚拟机必须先删除快照,才能被克隆");
        	}
        }
        // 集群编号
        ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));
        // The cluster map supplies the CPU and memory caps and the port-group link check for the
        // vnics.
        Map<String, String> cluster =grid.getResInfo(params.get("vm.clusterid").toString());
        //所在存储编号,设置了集群默认存储后可以不用传存储编号
        if (params.containsKey("vm.storageid")){
        	ResParamUtil.checkResId("所在存储", params.get("vm.storageid"));
        }else{
            // Without an explicit storage the cluster's default storage is used and written back
            // into params, so every later step and cloneGridData read the same vm.storageid.
            String defaultStorage = cluster.get("cluster.storage.defaultid");
            if(defaultStorage==null || "".equals(defaultStorage)){
                throw new SystemException("你选择的集群未设置默认主存储");
            }
            ResParamUtil.checkResId("集群默认主存储编号", defaultStorage);
            params.put("vm.storageid", defaultStorage);
        }
        Map<String, String> storage = grid.getResInfo(params.get("vm.storageid").toString());
        // The target storage must have use type "main"; its thin flag is then copied into params.
        if(!"main".equals(storage.get("storage.use.type"))){
        	throw new SystemException("只能选择用途为'主存储'的存储");
        }
        params.put("vm.isthinprovision", storage.get("storage.thin"));
        // Must run after vm.storageid is settled above, because the cache lookup compares hosts of
        // each cache storage with the target storage.
        checkVmTempContainsCache(params);
        // 评估在线克隆时,目标存储是否满足要求
        if ("1".equals(sourcevm.get("vm.state"))) {
            // For an online clone, the host now running the source must be able to reach the
            // target storage.
            DataUtil.checkHostStorageAvailable(sourcevm.get("vm.hostid"), 
            									(String) params.get("vm.storageid")
			);
        }

        // 绑定主机
        if(params.containsKey("vm.host.bind")){
            ResParamUtil.checkResId("绑定主机", params.get("vm.host.bind"));
        }
        //应用
        if(params.containsKey("vm.appid")){
            ResParamUtil.checkResId("应用编号", params.get("vm.appid"));
        }
        //高可用
        if(params.containsKey("vm.ha.enable")){
            ResParamUtil.checkBooleanParam("是否开启HA", params.get("vm.ha.enable"));
        }else{
            // HA defaults to Boolean true; cloneGridData parses it through toString, so both
            // Boolean and "true"/"false" strings work.
            params.put("vm.ha.enable", true);
        }
        //远程连接方式
        if(params.containsKey("vm.connection.type")){
            ResParamUtil.checkEnumParam("远程连接方式", params.get("vm.connection.type"), "VNC,SPICE");
        }else{
            //默认VNC
            params.put("vm.connection.type", "VNC");
        }
        //自动分配IP
        if(params.containsKey("vm.automatic.ip")){
        	ResParamUtil.checkBooleanParam("自动分配IP", params.get("vm.automatic.ip"));
        }
        //虚拟CPU
        ResParamUtil.checkIntegerParam("虚拟CPU最大可扩展核数", params.get("vm.vcpu.maxnum"));
        // The max core count is cast to String, so it must arrive as text.
        String maxnum = (String) params.get("vm.vcpu.maxnum");
        if (Integer.parseInt(maxnum) < 1) {
        	throw new SystemException("CPU最大可扩展核数,必须为正整数");
		}
        // The max core count must lie between 1 and the cluster's maxcpucore.
        if (Integer.parseInt(maxnum) > Integer.parseInt(cluster.get("cluster.config.maxcpucore").toString())) {
			throw new SystemException("CPU最大可扩展核数,不能大于集群配置cpu最大核数");
		}
               
        ResParamUtil.checkIntegerParam("虚拟CPU核数", params.get("vm.vcpu.requestnum"));
        String requestCpuNum = params.get("vm.vcpu.requestnum").toString();
        // The requested core count must satisfy 1 <= requested <= max <= cluster maxcpucore.
        if (Integer.parseInt(maxnum) < Integer.parseInt(requestCpuNum)) {
        	throw new SystemException("虚拟CPU核数,不能大于虚拟CPU最大可扩展核数");
		}
        if (Integer.parseInt(requestCpuNum) < 1) {
        	throw new SystemException("虚拟CPU核数,必须为正整数");
		}
        if (Integer.parseInt(requestCpuNum) > Integer.parseInt(cluster.get("cluster.config.maxcpucore").toString())) {
			throw new SystemException("虚拟CPU核数,不能大于集群配置cpu最大核数");
		}
        
        // Giving either topology key requires both; their product must equal the max core count,
        // e.g. 2 sockets × 4 cores per socket for a max of 8.
        if(params.containsKey("vm.vcpu.socket.num") || params.containsKey("vm.vcpu.core.num")){
        	ResParamUtil.checkIntegerParam("CPU插槽数", params.get("vm.vcpu.socket.num"), 1, 8);
        	ResParamUtil.checkIntegerParam("每插槽核数", params.get("vm.vcpu.core.num"), 1, 32);
            if (Integer.parseInt(params.get("vm.vcpu.socket.num").toString()) 
            		*  Integer.parseInt(params.get("vm.vcpu.core.num").toString())
            			!= Integer.parseInt(maxnum)) {
				throw new SystemException("'CPU插槽数'与'每插槽核数'乘集必须等于CPU最大可扩展核数");
			}
        }
        //最大可扩展内存
        ResParamUtil.checkIntegerParam("最大可扩展内存", params.get("vm.memory.maxmem"));
        // Max memory must lie between 1 and the cluster's maxmem.
        String maxmem = (String) params.get("vm.memory.maxmem");
        if (Integer.parseInt(maxmem) < 1) {
        	throw new SystemException("最大可扩展内存,必须为正整数");
		}
        if (Integer.parseInt(maxmem) > Integer.parseInt(cluster.get("cluster.config.maxmem").toString())) {
			throw new SystemException("最大可扩展内存,不能大于集群配置最大内存数");
		}
        //初始分配内存
        ResParamUtil.checkIntegerParam("初始分配内存", params.get("vm.memory.requestmem"));
        String requestmem = params.get("vm.memory.requestmem").toString();
        
        // For a windows source the two memory values are compared as strings, so the texts must
        // match exactly, not only the numbers.
        if ("windows".equals(sourcevm.get("vm.os.family"))
        		&&(!maxmem.equals(requestmem))) {
			throw new SystemException("windows虚拟机最大内存和当前内存必须一致!");
		}
        
        // Requested memory must satisfy 1 <= requested <= max.
        if (Integer.parseInt(requestmem) > Integer.parseInt(maxmem)) {
        	throw new SystemException("初始分配内存,不能大于最大可扩展内存");
		}
        if (Integer.parseInt(requestmem) < 1) {
        	throw new SystemException("初始分配内存,必须为正整数");
		}
        //获取母版云主机硬盘大小，用来检测目标存储大小是否够用
        List<Map<String,String>> vdisks = grid.searchRes("vdisk.vmid", params.get("vm.source.vm").toString());
        // vmdisksize sums every "disk"-type vdisk of the source, with CD-ROMs skipped;
        // sourceSysDiskSize keeps the size of the disk taken as the system disk.
        int vmdisksize = 0;
        int sourceSysDiskSize = 0;
        for (Map<String,String> vdisk:vdisks){
            if("disk".equals(vdisk.get("vdisk.dev.type"))){ //cdrom暂不考虑
                // The system disk is a vdisk whose id ends in "_vda", or whose devname is "vda",
                // or the only vdisk; if several match, the last one's size is kept.
                if(vdisk.get("vdisk.id").endsWith("_vda") || "vda".equals(vdisk.get("vdisk.devname")) || vdisks.size()==1){
                    sourceSysDiskSize = Integer.parseInt(vdisk.get("vdisk.size").toString());
                    vmdisksize += sourceSysDiskSize;
                }else{
                    vmdisksize += Integer.parseInt(vdisk.get("vdisk.size").toString());
                }
            }
        }
        
        //自定义系统盘大小
        if (params.containsKey("vm.sysdisk.size")) {
        	// A custom system disk size needs target storage of file type "block", and it may only
        	// grow the source's system disk.
        	if(!"block".equals(storage.get("storage.file.type"))){
        		throw new SystemException("存储文件类型为block的虚拟机才可以自定义系统盘");
        	}
        	ResParamUtil.checkIntegerParam("虚拟机系统盘大小", params.get("vm.sysdisk.size"));
            String sysDiskSize = (String) params.get("vm.sysdisk.size");
            if(Integer.parseInt(sysDiskSize) < sourceSysDiskSize) {
    			throw new SystemException("系统磁盘大小,不能小于源虚拟机/模板系统盘大小");
    		}
            // Only the growth is added. With source disks vda 40 and vdb 100, vmdisksize is 140; a
            // custom size of 60 makes it 160, and 3 clones require 480 on the target storage.
            vmdisksize += Integer.parseInt(sysDiskSize) - sourceSysDiskSize;
        }
        
        
        //检查存储空间是否足够
        DataUtil.checkStorageSizeEnough(params.get("vm.storageid").toString(), vmdisksize*cloneNum);

        //检测绑定主机目前是否可以同时访问源虚拟机 和 目标存储
        if(params.containsKey("vm.host.bind")) {
        	// The bind host must reach both the source VM's storage and the target storage; a
        	// failure of either check is rethrown as one combined message.
        	String bindhost = (String) params.get("vm.host.bind");
        	
        	try {
        		DataUtil.checkHostStorageAvailable(bindhost, sourcevm.get("vm.storageid"));        		
        		DataUtil.checkHostStorageAvailable(bindhost, (String) params.get("vm.storageid"));
			} catch (Exception e) {
				throw new SystemException("绑定主机" + bindhost + "当前无法同时访问克隆源(模板/虚拟机)和目标存储的物理主机,请检查存储主机关系及在线情况");
			}
        	
        }
        
        //检查含有共享磁盘的vm,禁止被克隆
        List shareDiskList = grid.searchResById1(params.get("vm.source.vm").toString(), "vm_sharedisk_mount");

        // A source with any mounted shared disk cannot be cloned.
        if(shareDiskList !=null && shareDiskList.size()>0){
            throw new SystemException("源虚拟机,编号："+params.get("vm.source.vm")+",挂载了虚拟共享磁盘,禁止被克隆");
        }
        
        // 快速克隆检查
        if ("parent".equals(sourcevm.get("vm.qemu.type"))) {
			// Fast cloning from a parent image needs the parent stopped (state "0").
			if (!"0".equals(sourcevm.get("vm.state"))) {
				throw new SystemException("父镜像被克隆虚拟机必须是停止状态");
			}
			
			ISysCode sysCode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName()); 
			String subvm_max_forparent = sysCode.getGlobalParamValue("subvm_max_forparent");
			// The global subvm_max_forparent limit applies only when it is non-blank; a blank or
			// missing value skips both limit checks.
			if ((subvm_max_forparent!=null) && (!"".equals(subvm_max_forparent.trim())) && cloneNum > Integer.parseInt(subvm_max_forparent)) {
				throw new SystemException("父镜像"+ sourcevm.get("vm.name") +"映射的子镜像虚拟机数超限");
			}
			
			if((subvm_max_forparent!=null) && (!"".equals(subvm_max_forparent.trim()))){				
				Map<String, String> searchParams = new HashMap<String, String>();
				searchParams.put("vm.source.vm", sourcevm.get("vm.id"));
				searchParams.put("vm.qemu.type", "sub");
				List subVmList = grid.searchResByType(searchParams, "vm");
				//克隆虚拟机后,子虚拟机总数大于父虚拟机 映射子镜像上限
				if (subVmList != null) {
					// Existing sub VMs of this parent plus the new clones must stay within the
					// limit; with limit 10, 8 existing and 3 new, the total of 11 is rejected.
					if ((subVmList.size() + cloneNum) > Integer.parseInt(subvm_max_forparent)){
						throw new SystemException("父镜像"+ sourcevm.get("vm.name") +"映射的子镜像虚拟机数超限");
					}
				}
			}
			
			if ("CEPH".equals(storage.get("storage.type"))) {
				throw new SystemException("通过父镜像快速克隆,不能用于CEPH类型存储");
			}
            // A fast clone must stay on the parent's own storage, and that storage must not be
            // CEPH.
            if(sourcevm.get("vm.storageid") != null && !sourcevm.get("vm.storageid").equals(params.get("vm.storageid"))) {
                throw new SystemException("通过父镜像快速克隆,目标存储必须是父镜像所在存储");
            }
        } else {
			// Outside fast cloning, a sub VM cannot be a source, and the source must be stopped
			// ("0") or running ("1").
			if ("sub".equals(sourcevm.get("vm.qemu.type"))) {
				throw new SystemException("被克隆虚拟机是由父镜像模板创建的子镜像虚拟机禁止克隆");
			}
			if (!"0".equals(sourcevm.get("vm.state")) && (!"1".equals(sourcevm.get("vm.state")))) 
			{
				throw new SystemException("被克隆虚拟机["+sourcevm.get("vm.name")+"]不是停止或者运行状态");
		    }
			// 全新安装的虚拟机, 需在系统内正常关机过才能在线克隆
			if ("1".equals(sourcevm.get("vm.state"))) {
				// An online clone of a VM that has a successful fresh-install entry in the system
				// log also needs a successful log entry whose operate type contains the shutdown
				// text.
				String queryIsInstallVmSql = "select * from cloud_system_log where  OPERATE_TYPE = '全新安装虚拟机' and OPERATE_RESULT = '0' and OBJ_ID=?";
				List<Map> dataList = grid.searchData(new Object[]{sourcevm.get("vm.id")}, queryIsInstallVmSql);
				if (!dataList.isEmpty()) {
					String querySql = "select * from cloud_system_log where  OPERATE_TYPE like '%关机%' and OPERATE_RESULT = '0' and OBJ_ID=?";
					List<Map> resList = grid.searchData(new Object[]{sourcevm.get("vm.id")}, querySql);
					if (resList.isEmpty()) {
						throw new SystemException("针对全新安装的虚拟机,请在操作系统内部正常关机后,再启动虚拟机才能在线克隆");
					}
				}
			}
		}
        
        //当源虚拟机处于在线状态时，检测源虚拟机, 目标存储类型和精简支持性是否一致
        if (!"0".equals(sourcevm.get("vm.state"))) {
        	// Whenever the source is not stopped, its storage type must match the target storage,
        	// and its thin-provision flag must equal the target storage's.
        	DataUtil.checkStorageType(sourcevm.get("vm.storageid"), (String) params.get("vm.storageid"));
        }
        if(!"0".equals(sourcevm.get("vm.state")) && (!storage.get("storage.thin").equals(sourcevm.get("vm.isthinprovision")))){
        	throw new SystemException("源虚拟精简支持性与目标存储不一致");
        }
        
        //检测ceph下的虚拟机是否能被克隆
        DataUtil.checkCephOptAllow(sourcevm.get("vm.storageid"));
        // Both the source storage and the target storage must pass the CEPH operation check.
        DataUtil.checkCephOptAllow((String) params.get("vm.storageid"));
        
        // 检查母版云主机锁定状态, 0和11以外的锁定状态禁止克隆
        ISysCode syscode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
		Map<String, String> codeInfo = syscode.getSysCodeMap("vm_optlock");
		// A null lock state, "0" or "11" allows the clone; any other state fails with its
		// description looked up from the vm_optlock code map.
		if (sourcevm.get("vm.optlock") != null && (!"0".equals(sourcevm.get("vm.optlock"))) && (!"11".equals(sourcevm.get("vm.optlock")))){
            String lockInfo = codeInfo.get(sourcevm.get("vm.optlock"));
            throw new SystemException("被克隆虚拟机"+sourcevm.get("vm.name") +"已被锁定，锁定原因为:'"+ lockInfo+"'");
        }

        //网卡设置
        if(params.containsKey("vnics")){
        	@SuppressWarnings("unchecked")
			List<Map> vnics = (List<Map>) params.get("vnics");
        	// Validation allows at most 6 vnics per VM.
        	if (vnics != null && vnics.size() > 6) {
        		throw new SystemException("单个虚拟机网卡数量不能超过6个");
			}
            String ipreg="(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
            for(int i=0; vnics!=null && i<vnics.size(); i++){
            	Map vnic = vnics.get(i);
            	// Each vnic's port group must be linked to the target cluster; this check runs
            	// first for every vnic, whatever its network type.
            	if (!DataUtil.checkClusterPortgroupLink(cluster.get("cluster.id"), String.valueOf(vnic.get("vnic.portgroupid")))) {
            		throw new SystemException("目标集群上不存在虚拟机所选网卡子网绑定的网桥");
				}
            	if(vnic.containsKey("vnic.id")){
                    ResParamUtil.checkAddIdParam("虚拟网卡", vnic.get("vnic.id"));
                }
            	// 网络类型
            	if(vnic.containsKey("vnic.network.type")){
            		ResParamUtil.checkEnumParam("网络类型", vnic.get("vnic.network.type"), "bridge,sdn");//sdn类型
            	}
                // sdn网络检测
                if ("sdn".equals(vnic.get("vnic.network.type"))) {
                	ResParamUtil.checkNotNullParam("sdn网络编号", vnic.get("vnic.portgroupid"));
            		// An sdn vnic needs a configured Neutron model. The "openstack" model also
            		// needs a port id and a well-formed MAC address, and the "plugin" model needs
            		// a security group.
            		if ("".equals(NeutronSdk.getNeutronModel())) {
            			throw new SystemException("Neutron信息未配置");
            		}
            		if ("openstack".equals(NeutronSdk.getNeutronModel())) {
            			ResParamUtil.checkNotNullParam("端口编号", vnic.get("vnic.portid"));
                    	ResParamUtil.checkNotNullParam("mac地址", vnic.get("vnic.macaddress"));
                    	if (!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", 
                    					(String) vnic.get("vnic.macaddress"))
            								) {
            				throw new SystemException("mac地址不合法");
            			}
					} else if("plugin".equals(NeutronSdk.getNeutronModel())){
						ResParamUtil.checkNotNullParam("安全组编号", vnic.get("vnic.securitygroup"));
					}
				}
            	if(vnic.containsKey("vnic.sriov.enable")){
                	ResParamUtil.checkBooleanParam("第"+i+"个网卡,是否开启网卡高速模式", vnic.get("vnic.sriov.enable"));
                }
            	// A vnic without SR-IOV that is not sdn must name an existing port-group resource.
            	if(!"true".equals(vnic.get("vnic.sriov.enable")) && !"sdn".equals(vnic.get("vnic.network.type"))){
                	//普通网卡
                	ResParamUtil.checkResId("第"+i+"个网卡,子网编号", vnic.get("vnic.portgroupid"));
            	}
            	
                if(vnic.containsKey("vnic.macaddress")){
                	ResParamUtil.checkNotNullParam("mac地址", vnic.get("vnic.macaddress"));
                	if (!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", 
            					(String) vnic.get("vnic.macaddress"))
        						) {
        				throw new SystemException("mac地址不合法");
        			}
                }
                if(vnic.containsKey("vnic.ipaddress")){
                	ResParamUtil.checkNotNullParam("第"+i+"个网卡,IP地址", vnic.get("vnic.ipaddress"));
                	if(!ResParamUtil.isMatch(ipreg, vnic.get("vnic.ipaddress").toString())){
                		throw new SystemException("第"+i+"个网卡,IP地址格式不正确");
                	}
                }
                // An empty gateway string is accepted and skips the format check; the IP address
                // and netmask are checked whenever their keys are present.
                if(vnic.containsKey("vnic.gateway") && !"".equals(vnic.get("vnic.gateway"))){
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
                
                // DNS is optional; it is checked only when non-null and non-empty.
                String dns = (String) vnic.get("vnic.dns");
                if(dns!=null && !"".equals(dns) && 
                		!ResParamUtil.isMatch(ipreg, dns)){
                	throw new SystemException("第"+i+"个网卡,DNS地址格式不正确");
                }
            }
        }
    }

    /**
     * <p>根据源虚拟机生成克隆虚拟机的资源数据</p>
     * <p>@return 各磁盘的克隆参数</p>
     */
    public static List<Map<String, Object>> cloneGridData(Map<String, String> sourcevm, 
															Map<String, String> sourceVmStorage, 
															Map<String, String> newVmStorage, 
															Map params){

        // Expects params already completed by validateVmCloneParams (vm.id, storage id, HA flag,
        // connection type and so on).
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        // 创建虚拟机
        String newVmid = params.get("vm.id").toString();
        // The new VM resource is created first, with its description defaulting to "", so the
        // attributes below attach to an existing id.
        grid.addRes(newVmid,  params.get("vm.name").toString(), "vm", 
        				params.get("vm.desc") != null ? params.get("vm.desc").toString() : "");

        // 设置vm属性
        Map<String, Object> vmAttrMap = new HashMap<String, Object>();
        // The clone starts in state 4 with no lock; the remaining OS fields are copied from the
        // source.
        vmAttrMap.put("vm.state", Long.parseLong("4"));
        vmAttrMap.put("vm.optlock", 0L);
        vmAttrMap.put("vm.os.bits", Long.parseLong(sourcevm.get("vm.os.bits")));
        vmAttrMap.put("vm.os.family", sourcevm.get("vm.os.family"));
        vmAttrMap.put("vm.os.product", sourcevm.get("vm.os.product"));
        vmAttrMap.put("vm.istemplate",  false);
        vmAttrMap.put("vm.source.vm", params.get("vm.source.vm"));  // 模板的vmid
        vmAttrMap.put("vm.source.image", sourcevm.get("vm.source.image"));
        // 若克隆源为父镜像, 则克隆后为sub类型, 否则沿用克隆源的类型
        String qemuType = "parent".equals(sourcevm.get("vm.qemu.type")) ? "sub" : sourcevm.get("vm.qemu.type");
        vmAttrMap.put("vm.qemu.type", qemuType); 
        vmAttrMap.put("vm.connection.type",  params.get("vm.connection.type"));
        vmAttrMap.put("vm.clusterid", params.get("vm.clusterid"));
        vmAttrMap.put("vm.storageid", params.get("vm.storageid"));
        if(params.containsKey("vm.host.bind")){
        	vmAttrMap.put("vm.host.bind", params.get("vm.host.bind"));
        }
        if(params.containsKey("vm.appid")){
            vmAttrMap.put("vm.appid", params.get("vm.appid"));
        }
        // Each clone gets its own new VNC password instead of the source's.
        vmAttrMap.put("vm.vncpasswd", generateVncPassword());
        vmAttrMap.put("vm.personable", params.get("vm.personable"));
        vmAttrMap.put("vm.ha.enable", Boolean.parseBoolean(params.get("vm.ha.enable").toString()));
        // Thin provisioning follows the target storage, not the source VM.
        vmAttrMap.put("vm.isthinprovision", Boolean.parseBoolean(newVmStorage.get("storage.thin")));
        vmAttrMap.put("vm.bios.bootdev", "disk");
        vmAttrMap.put("vm.hyperv.enable", false);
        vmAttrMap.put("vm.vcpu.elasticrate", 1);
        vmAttrMap.put("vm.vcpu.requestnum", Long.parseLong(params.get("vm.vcpu.requestnum").toString()));
        vmAttrMap.put("vm.vcpu.maxnum", Long.parseLong(params.get("vm.vcpu.maxnum").toString()));
        // The current core count starts equal to the requested count, and actual memory starts
        // equal to requested memory.
        vmAttrMap.put("vm.vcpu.num", Long.parseLong(params.get("vm.vcpu.requestnum").toString()));
        
        if(params.containsKey("vm.vcpu.socket.num")){
        	vmAttrMap.put("vm.vcpu.socket.num", Long.parseLong(params.get("vm.vcpu.socket.num").toString()));
	        vmAttrMap.put("vm.vcpu.core.num", Long.parseLong(params.get("vm.vcpu.core.num").toString()));
        }
        
        vmAttrMap.put("vm.memory.maxmem", Long.parseLong(params.get("vm.memory.maxmem").toString()));
        vmAttrMap.put("vm.memory.requestmem", Long.parseLong(params.get("vm.memory.requestmem").toString()));
        vmAttrMap.put("vm.memory.actual", Long.parseLong(params.get("vm.memory.requestmem").toString()));  // 实际内存
        
        // The hostname is stored only when non-empty, matching the "" default set during
        // validation.
        if ((params.get("vm.os.hostname") != null) && !"".equals(params.get("vm.os.hostname"))) {
        	vmAttrMap.put("vm.os.hostname", params.get("vm.os.hostname").toString());
        }
        grid.setAttributes(newVmid, vmAttrMap);
        
        //获取虚拟机各磁盘大小,设置虚拟机
        List<Map<String, Object>> vdiskParams = new ArrayList<Map<String, Object>>();
        // One disk record is created for each source vdisk; CD-ROMs are included here even though
        // the size check skipped them.
        List<Map<String, String>> sourceVmDisks = grid.searchRes("vdisk.vmid", params.get("vm.source.vm").toString());
        for(Map<String, String> sourceVmDisk : sourceVmDisks){
            // The new disk id joins the new VM id and the disk name, e.g. VM "vm01" with disk
            // "vda" gives "vm01_vda".
            String newDiskId = newVmid + "_" + sourceVmDisk.get("vdisk.name");

            //创建云磁盘
            grid.addRes(newDiskId,  sourceVmDisk.get("vdisk.name"), "vdisk", sourceVmDisk.get("vdisk.desc"));

            Map<String, Object> diskAttrMap = new HashMap<String, Object>();
            diskAttrMap.put("vdisk.vmid", newVmid);
            if(sourceVmDisk.containsKey("vdisk.devname")){
            	diskAttrMap.put("vdisk.devname", sourceVmDisk.get("vdisk.devname"));
            }

            // Every cloned disk lands on the target storage and takes the target's file type.
            diskAttrMap.put("vdisk.storageid", params.get("vm.storageid"));
            diskAttrMap.put("vdisk.dev.type", "disk");
            diskAttrMap.put("vdisk.file.type", newVmStorage.get("storage.file.type"));
            //设置云磁盘的大小
            diskAttrMap.put("vdisk.size", Long.parseLong(sourceVmDisk.get("vdisk.size")));
            // Only the system disk, found by the same rule as in validation, takes the custom
            // size; all other disks keep the source size.
            if(params.containsKey("vm.sysdisk.size") && (sourceVmDisk.get("vdisk.id").endsWith("_vda") || "vda".equals(sourceVmDisk.get("vdisk.devname")) || sourceVmDisks.size() ==1)){
                //如果变更了系统盘大小，则重新设置硬盘大小
                diskAttrMap.put("vdisk.size", Long.parseLong((String)params.get("vm.sysdisk.size")));
            }
            
            // 设置驱动类型
            if (sourceVmDisk.containsKey("vdisk.drivertype") && !"".equals(sourceVmDisk.get("vdisk.drivertype"))) {
            	diskAttrMap.put("vdisk.drivertype", sourceVmDisk.get("vdisk.drivertype"));
			}
            
            // Disks cloned from a parent image are marked as sub disks, with their backing file at
            // the parent disk's path on the source storage.
            if("parent".equals(sourcevm.get("vm.qemu.type"))){
            	diskAttrMap.put("vdisk.issub", true);
            	diskAttrMap.put("vdisk.backupfile", sourceVmStorage.get("storage.location")+File.separator+sourceVmDisk.get("vdisk.id"));
            }else{
            	diskAttrMap.put("vdisk.issub", false);
            }

            grid.setAttributes(newDiskId, diskAttrMap);

            // 设置磁盘信息
            Map<String, Object> diskParam = new Hashtable<String, Object>();
            // diskParam is a Hashtable, which rejects null values, so each value put here must be
            // non-null.
            diskParam.put("vdisk.id", newDiskId);
            diskParam.put("vdisk.name", sourceVmDisk.get("vdisk.name"));
            // This keeps the source size string; a custom system size travels separately as
            // vdisk.sysdisk.size.
            diskParam.put("vdisk.size", sourceVmDisk.get("vdisk.size"));
            
            if (params.containsKey("vm.sysdisk.size")
            		&& (sourceVmDisk.get("vdisk.id").endsWith("_vda") || "vda".equals(sourceVmDisk.get("vdisk.devname")) || sourceVmDisks.size() ==1)) {
            	diskParam.put("vdisk.sysdisk.size", params.get("vm.sysdisk.size"));
			}
            
            // The file type describes the copy source's storage, while storage.path names the
            // target storage's location.
            diskParam.put("vdisk.file.type", sourceVmStorage.get("storage.file.type"));
            if("parent".equals(sourcevm.get("vm.qemu.type"))){
                diskParam.put("vdisk.issub", "true");
            }else{
                diskParam.put("vdisk.issub", "false");
            }
            diskParam.put("vdisk.storage.path", newVmStorage.get("storage.location"));
            
            if (params.containsKey("tempcache.storageid")
            		&& (sourceVmDisk.get("vdisk.id").endsWith("_vda") || "vda".equals(sourceVmDisk.get("vdisk.devname")) || sourceVmDisks.size() ==1)) {
            	// When checkVmTempContainsCache chose a cache, the system disk's copy source names
            	// the cached disk id on the cache storage instead of this source disk.
            	diskParam.put("vdisk.sourcepath", grid.getResInfo((String) params.get("tempcache.storageid")).get("storage.location")
												+ File.separator
												+ params.get("tempcache.diskid"));				
			} else {
				// Without a chosen cache, each disk is copied from its own file on the source
				// storage.
				diskParam.put("vdisk.sourcepath", sourceVmStorage.get("storage.location")
						+ File.separator
						+ sourceVmDisk.get("vdisk.id"));	
			}
            if(sourceVmDisk.containsKey("vdisk.devname")){
                diskParam.put("vdisk.devname", sourceVmDisk.get("vdisk.devname"));
            }
            vdiskParams.add(diskParam);
        }

        // 配置网卡
        if (params.containsKey("vnics")) {
        	
        	@SuppressWarnings("unchecked")
            List<Map> vnics = (List<Map>) params.get("vnics");
            // This method accepts up to 20 vnics, while validation allows at most 6.
            if((vnics!=null) && (vnics.size() >20)) {
                throw new SystemException("网卡数量不能超过20");
            }
            for(int i=0; vnics!=null && i<vnics.size(); i++){
                Map<String,Object> vnic=vnics.get(i);
                String newVnicId = null;
                // A caller-supplied vnic id is kept; otherwise a UUID is generated, and the vnic
                // is named by its 1-based position.
                if (vnic.containsKey("vnic.id")) {
					newVnicId = (String) vnic.get("vnic.id");
				} else {
					newVnicId = SystemUtil.getUUID();
				}
                grid.addRes(newVnicId,  "vnic"+(i+1), "vnic", "vnic"+(i+1));
                
                //初始化云网卡数据
                Map<String, Object> vnicAttrMap = new HashMap<String, Object>();
                vnicAttrMap.put("vnic.vmid", newVmid);
                vnicAttrMap.put("vnic.portgroupid", vnic.get("vnic.portgroupid"));
                Map<String, String> portGroup = null;
                // For a bridged vnic, the bridge and the optional VLAN come from its port-group
                // record; SR-IOV and sdn vnics skip this lookup.
                if(!"true".equals(vnic.get("vnic.sriov.enable")) && !"sdn".equals(vnic.get("vnic.network.type"))){
                	portGroup = grid.getResInfo(vnic.get("vnic.portgroupid").toString());
                	vnicAttrMap.put("vnic.bridgeid", portGroup.get("portgroup.bridgeid"));
                	if (portGroup.containsKey("portgroup.vlanid") && !"".equals(portGroup.get("portgroup.vlanid"))) {
						vnicAttrMap.put("vnic.vlanid", portGroup.get("portgroup.vlanid"));
					}	
                }
                //只有存在该属性,才加载该属性, 目前只用于sriov类型网卡
                if("true".equals(vnic.get("vnic.sriov.enable"))){
                    vnicAttrMap.put("vnic.sriov.enable", Boolean.parseBoolean((String) vnic.get("vnic.sriov.enable")));
                }
                //sdn类型网卡记录网络类型和端口id
                if ("sdn".equals(vnic.get("vnic.network.type"))) {
                	vnicAttrMap.put("vnic.network.type", "sdn");
					vnicAttrMap.put("vnic.portid", vnic.get("vnic.portid"));
                }

                // 设置网卡属性
                if(vnic.containsKey("vnic.ipaddress")){
                    // Each vnic with an IP overwrites vm.firstip, so the last such vnic in the
                    // list sets it.
                    vnicAttrMap.put("vnic.ipaddress", vnic.get("vnic.ipaddress"));
                    // 设置vm.firstip为克隆虚拟机ip
                    grid.setAttribute(newVmid, "vm.firstip", "String", (String) vnic.get("vnic.ipaddress"));
                }
                if(vnic.containsKey("vnic.gateway")){
                	String gateway = (String)vnic.get("vnic.gateway");
                	// 已有网卡设置了网关时, 不再设置网关
                	List<Map<String, String>> vnicsList = grid.searchRes("vnic.vmid", newVmid);
                	boolean flag = false;
                	for(Map<String, String> vnicMap : vnicsList){
                		if(vnicMap.get("vnic.gateway")!= null && !"".equals(vnicMap.get("vnic.gateway"))){
                			flag = true;
                			break;
                		}
                	}
                	if(!flag){
                		vnicAttrMap.put("vnic.gateway", (gateway == null) ? "" : gateway);
                	}
                }
                if(vnic.containsKey("vnic.netmask")){
                	vnicAttrMap.put("vnic.netmask", vnic.get("vnic.netmask"));
                }
                if(vnic.containsKey("vnic.dns")){
                	vnicAttrMap.put("vnic.dns", vnic.get("vnic.dns"));
                }
                //设置mac地址,如果存在,使用目标地址
                if(vnic.containsKey("vnic.macaddress")){
                	// A missing MAC address is replaced by a randomly generated one, so every
                	// stored vnic has a MAC.
                	vnicAttrMap.put("vnic.macaddress", (String) vnic.get("vnic.macaddress"));
                }else{
                	// 否则随机生成一个mac地址
                	vnicAttrMap.put("vnic.macaddress", MacAddressUtil.createRandomMacAddress("QEMU"));
                }
                if(vnic.containsKey("vnic.securitygroup")){
                	// 克隆存在安全组属性,则将安全组属性放入克隆后的虚拟机网卡属性里面
                	vnicAttrMap.put("vnic.securitygroup", vnic.get("vnic.securitygroup"));
                }
                // The attributes are stored at the end of each iteration, which is what lets the
                // gateway search in later iterations see this vnic.
                grid.setAttributes(newVnicId, vnicAttrMap);
            }
        }

        //重新生成主网卡的gateway，netmask,dns等信息
        VmInfoModify.modifyVmIps(newVmid);

        // The caller receives one parameter map per disk, in the order the source disks were
        // returned.
        return vdiskParams;
    }

    /**
     * 随机生成虚拟机VNC连接密码(VNC密码最长8位)
     * @return
     */
    private static String generateVncPassword() {
        // The 56-character alphabet leaves out I, O, l, o, 0 and 1; the 8 characters give 56^8
        // possible passwords.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * 通过sdn网络统一内部一致的vlanId
     * @param networkId
     * @return
     */
    private static String getVlanIdBySdnNetId(String networkId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String vlanId = null;
		// 若存在已创建的该网段,则使用该网段Id
		List<Map<String, String>> sdnVnics = grid.searchRes("vnic.portgroupid", networkId);
		// The VLAN id of the first vnic already on this network is reused, so all vnics of one
		// network share a VLAN.
		if (sdnVnics.size() > 0) {
			vlanId = sdnVnics.get(0).get("vnic.vlanid");
		}
		
		// 不存在则随机分配一个vlanId,且保证内部不重复
		if (vlanId == null || "".equals(vlanId.trim())) {
			
			// Every VLAN id stored on any vnic counts as taken.
			List<Map> vlanIds = grid.searchData(null, "SELECT DISTINCT ATTRVALUE FROM modelattribute WHERE ATTRNAME='vnic.vlanid';");
			List<String> exiStsVlanids = new ArrayList<String>();
			for (Map existsVlanId: vlanIds) {
				exiStsVlanids.add((String) existsVlanId.get("ATTRVALUE"));
			}
			
			// 取得随机数最大100次,防止死循环
			int countNum = 0;
			do {
				countNum++;
				int max = 4000;
		        int min = 3000;
		        SecureRandom random = new SecureRandom();
		        // nextInt(4000) yields 0..3999, and mod 1001 plus 3000 maps it into 3000..4000.
		        int ran = random.nextInt(max) % (max - min + 1) + min;
		        
		        // 生成的值未被使用时才取用
		        if (!exiStsVlanids.contains(String.valueOf(ran))) {
					vlanId = String.valueOf(ran);
				}
	        	
			} while (!((countNum >= 100) || ((vlanId != null) && !"".equals(vlanId))));
		}
		
		return vlanId;
	}

	/**
     * 通过传入的已配置好vlanId的网卡,自动分配Ip等信息
     * @param vnics
     */
	@SuppressWarnings("rawtypes")
	public static List<Map> automaticIps(List<Map> vnics) {
		// The input maps are filled in place; the returned list holds those same map objects in
		// input order.
		List<Map> aotoVnicList = new ArrayList<Map>();
		for (Map vnic: vnics) {
			aotoVnicList.add(addIpToVnic(vnic));	
		}
		return aotoVnicList;
	}

    /**
     * <p>为网卡自动分配一个未使用的ip</p>
     * <p>@param vnic</p>
	 * @return 分配了ip信息的网卡
     */
    public static Map addIpToVnic(Map vnic){	
		// Only free addresses of this vnic's port group are considered.
		String portGroupId = (String) vnic.get("vnic.portgroupid");
		
	    DBAccessOperate db = null;
	    String querySql = " SELECT * FROM ip_info WHERE ISUSED = '0' AND PORT_GROUP_ID = :PORT_GROUP_ID  ORDER BY INET_ATON(IPADDRESS) ASC FOR UPDATE";
        String updateSql = "UPDATE ip_info SET  isused = '1' WHERE ipaddress = ?";
        Map param = new HashMap();
        param.put("PORT_GROUP_ID", portGroupId);
        db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        
        try {
        	//查询未使用的ip
        	List<Map> data = db.query(querySql, param);
        	// With no free address the vnic is returned unchanged and no row is updated.
        	if(data.size() > 0){
        		
        	Map ipInfo = data.get(0);
        	vnic.put("vnic.ipaddress", ipInfo.get("IPADDRESS"));
        	vnic.put("vnic.gateway", ipInfo.get("GATEWAY"));
        	vnic.put("vnic.portgroupid", ipInfo.get("PORT_GROUP_ID"));
        	vnic.put("vnic.netmask", ipInfo.get("NETMASK"));
        	vnic.put("vnic.dns", ipInfo.get("DNSADDRESS"));
        	
        	// Marks the chosen address as used, so the next call gets the next free one. The clone's
        	// transaction holds the rows locked (FOR UPDATE) until it commits, so a concurrent clone
        	// waits and then reads the address as used.
        	db.setSQL(updateSql);
        	db.setParameters(new Object[]{ipInfo.get("IPADDRESS")});
        	db.executeUpdate();
        	
        	}
		} catch (Exception e) {
			// Any database error is rethrown as a SystemException carrying only the original
			// message.
			throw new SystemException(e.getMessage());
		}finally {
			// The database access is closed on both success and failure.
			if(db!=null)
				db.close();
		}
        
        return vnic;
    }

	/**
	 * 检查母板虚拟机是否有缓存关系存在
	 */
	public static void checkVmTempContainsCache(Map params){
    	// Only called after params holds vm.source.vm and the final vm.storageid.
    	IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        String sourceVmId = (String) params.get("vm.source.vm");
        String sourceStorageId = (String) grid.getAttibuteValue(sourceVmId, "vm.storageid");
        String type = (String) grid.getAttibuteValue(sourceVmId, "vm.type");
        // Cache lookup applies only to a source on "mirrors_storage" whose type contains "temp";
        // any other source leaves params untouched.
        if ("mirrors_storage".equals(sourceStorageId) && ((type != null) && (type.contains("temp")))) {
            Map<String, String> queryParam = new HashMap<String, String>();
            queryParam.put("tempcache.tempid", sourceVmId);
            queryParam.put("tempcache.state", "0");
			List<Map<String, String>> tempCacheList = grid.searchResByType(queryParam, "tempcache");
			
            // The tempcache records in state "0" are tried in order; an exception on one record is
            // swallowed, so the next record is tried.
            for (Map<String, String> tempCache : tempCacheList) {
            	String tempStorageId = tempCache.get("tempcache.storageid");
				try {
					ResParamUtil.checkResId("缓存存储编号", tempStorageId);
					// 查询存储主机关系,  判断在线主机是否能在缓存存储和目标存储挂在
					List<String> sourceHosts = DataUtil.findHostListByStorage(tempStorageId);
					List<String> targetHosts = DataUtil.findHostListByStorage((String) params.get("vm.storageid"));
					// retainAll keeps only the hosts that can mount both the cache storage and the
					// target storage.
					sourceHosts.retainAll(targetHosts);
					if (sourceHosts.size() > 0) {
						// The first cache sharing a host wins; its storage and its "_vda" disk id
						// become the system disk's copy source in cloneGridData.
						params.put("tempcache.storageid", tempStorageId);
						params.put("tempcache.diskid", tempCache.get("tempcache.tempid") + "_vda");
						return;
					}
					
				} catch (Exception e) {}
            }
        }
	}

}

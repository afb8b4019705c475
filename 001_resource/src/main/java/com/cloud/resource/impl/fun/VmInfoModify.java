/*
 * Validation rules for converting between VMs, templates and parent or child disk images, plus one
 * routine that refreshes a VM's IP list. Each method reads records from the IGridData service. The
 * validators throw SystemException on the first rule that fails, so the order of checks decides
 * which message the user sees. Only modifyVmIps writes to the grid.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关于虚拟机模板转换的ResService级别校验
 */
public class VmInfoModify {
    private static final Logger logger = LoggerFactory.getLogger(VmInfoModify.class);
    
    /**
     * Works only on the given map and makes no grid lookups. A template is rejected if its image
     * type is "parent" or its storage id is "mirrors_storage".
     */
    public static void validateTempToVm(Map<String,String> vmInfo) {
        
        /*描述：   父镜像虚拟机模板，不能直接转化为虚拟机 */
        String qemuType = vmInfo.get("vm.qemu.type");
        if( "parent".equals(qemuType)){
            throw new SystemException("父镜像不能转换为虚拟机");
        }
        //模板在"镜像存储"中不能转换为虚拟机
        if("mirrors_storage".equals(vmInfo.get("vm.storageid"))){
        	throw new SystemException("'镜像存储'中的模板不能转换为虚拟机，你可以将虚拟机移动到主存储，然后再转换为虚拟机");
        }
        
    }
 
    /**
     * The checks run in a fixed order: exactly one disk, then that disk's file type is "block",
     * then the template is not a "sub" image. With zero disks or two disks, the first check fails.
     */
    public static void tempToParentQemu(Map<String,String> vmInfo) {
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
         //描述：   标记为父镜像的模板，有且只能有一块磁盘             
        String vmId = vmInfo.get("vm.id");
        List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmId);
        if( vdiskList.size() != 1 )
            throw new SystemException("标记为父镜像的模板，有且只能有一块磁盘");
            
        //描述：   只有文件类型为block的存储（FCSAN、ISCSI、LOCALBLOCK）才支持父镜像
        Map vdisk = vdiskList.get(0);
        if( !"block".equals( vdisk.get("vdisk.file.type") ) )
            throw new SystemException("文件类型为block的存储（FCSAN、ISCSI、LOCALBLOCK）才支持父镜像");
            
        //描述：    子镜像类型虚拟机模板，不能标记为父镜像      
        if( "sub".equals(vmInfo.get("vm.qemu.type")) )
            throw new SystemException("子镜像类虚拟机模板，不能标记为父镜像");
     }
    
    /**
     * Finds VMs of type "sub" whose vm.source.vm is this VM. Any match blocks the change back to a
     * normal image. A null result is treated the same as no matches.
     */
    public static void parentToTempQemu(Map<String,String> vmInfo) {
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        
        String vmId = vmInfo.get("vm.id");
        Map<String,String> searchParams = new HashMap<String,String>();
        searchParams.put("vm.source.vm", vmId);
        searchParams.put("vm.qemu.type", "sub");
        List subVmList = grid.searchResByType(searchParams, "vm");
        if( subVmList != null && subVmList.size() > 0){
            throw new SystemException("父镜像存在子镜像,不能转变为普通镜像");
        }
        
    }
    
    /**
     * Validates turning a VM into a template. The VM must be stopped and of type "common". It must
     * belong to no application and have no NICs, backups, snapshots or mounted shared disks. It
     * may have at most one disk.
     */
    public static void validateVmToTemp(Map<String,String> vmInfo) {
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        
        String vmId = vmInfo.get("vm.id");
        
        //描述：    虚拟机停止后才能转换为模板
        if( !"0".equals( vmInfo.get("vm.state") ) )
            throw new SystemException("虚拟机停止后才能转换为模板");
        
        //描述：    只有普通镜像类型虚拟机才能转换为模板
        if( !"common".equals( vmInfo.get("vm.qemu.type") ) )
            throw new SystemException("只有普通镜像类型虚拟机才能转换为模板");
        
        //描述：    虚拟机加入应用后不能转换为模板
        if( vmInfo.containsKey("vm.appid") && !"".equals(vmInfo.get("vm.appid")) ){
            // This app record is read only to put the application name into the error message.
            Map<String,String> app = grid.getResInfo(vmInfo.get("vm.appid"));
            throw new SystemException("虚拟机已加入应用"+app.get("app.name")+",不能转换为模板");
        }
        
        //描述：   必须先删除虚拟机网卡才能转换为模板
        List<Map<String,String>> network = grid.searchRes("vnic.vmid", vmId);
        if( network.size() > 0 )
            throw new SystemException("必须先删除虚拟机网卡才能转换为模板");
        
        //描述：   必须先删除虚拟机备份才能转换为模板
        List<Map<String,String>> backups = grid.searchRes("backup.vmid", vmId);
        if( backups.size() > 0 )
            throw new SystemException("必须先删除虚拟机备份才能转换为模板");
        
        //描述：   必须先删除虚拟机快照才能转换为模板
        List<Map<String,String>> snapshots = grid.searchRes("snapshot.vmid", vmId);
        if( snapshots.size() > 0 )
            throw new SystemException("必须先删除虚拟机快照才能转换为模板");
        
        //描述：   虚拟机磁盘为一个才能转换为模板
        List<Map<String,String>> disks = grid.searchRes("vdisk.vmid", vmId);
        // Only more than one disk fails. A VM with no disks passes this check.
        if( disks.size() > 1 )
            throw new SystemException("虚拟机磁盘数量大于1个,请先删除多余数据磁盘,只保留系统磁盘后再转换为模板");

        //描述：   必须先卸载共享磁盘才能转换为模板
        List<Map<String,String>> sharedisks = grid.searchResById1(vmId,"vm_sharedisk_mount");
        if( sharedisks.size() > 0 )
            throw new SystemException("请先卸载共享磁盘,然后再转换为模板");
    }
    
    
    /**
     * Rebuilds the vm.ips attribute from the VM's NIC addresses, keeping the grid order and
     * joining them with commas. For example, two NICs with addresses A and B give "A,B,", and the
     * trailing comma is cut before the value is stored.
     */
    public static void modifyVmIps(String vmId) {
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        List<Map<String,String>> vnicList = grid.searchRes("vnic.vmid", vmId);
        String ips = "";
        if(vnicList!=null &&vnicList.size()>0){
            for( Map<String,String> vnic : vnicList ){
                if(vnic.get("vnic.ipaddress")!=null && !"".equals(vnic.get("vnic.ipaddress"))){
                    ips += vnic.get("vnic.ipaddress")+",";
                }
            }
            // If NICs exist but none has an address, vm.ips is left unchanged rather than deleted.
            if(!"".equals(ips)){
                grid.setAttribute(vmId, "vm.ips", "String", ips.substring(0,ips.length()-1));
            }
        }else{
            // This branch runs only when the VM has no NICs at all, or the search returned null.
            // In that case the attribute is removed.
            grid.deleteAttribute(vmId, "vm.ips");
        }
        
    }
    
}

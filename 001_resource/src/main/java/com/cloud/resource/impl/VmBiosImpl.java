/*
 * Changes a virtual machine's BIOS boot device attribute on the grid inside a transaction. It
 * saves an audit entry on success or failure and rolls back and rethrows a SystemException on any
 * error.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmBios;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚机修改BIOS
 */
public class VmBiosImpl implements IVmBios
{
    private static final Logger logger = LoggerFactory.getLogger(VmBiosImpl.class);
    
    /**
     * Returns null. The boot device changes only when vm.bios.bootdev is present. The VM's
     * vm.state must then be "0". The value must be "disk", "cdrom" or the ID of one of this VM's
     * disks. Without the key, the method only validates the VM id and logs success.
     */
    @Override
    public Map<String, String> modifyVmBios(Map params)
    {
        /*************修改启动设备**************/
        String resName = "";
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try
        {
            trans.start();
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            resName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            String id = (String) params.get("vm.id");
            Map<String,String> vmInfo = grid.getResInfo(id);
            /*修改启动设备*/
            if (params.containsKey("vm.bios.bootdev"))
            {
            	if(!"0".equals(vmInfo.get("vm.state"))){
            		throw new SystemException("只有虚拟机停止状态，设置启动设备才生效");
            	}
            	String bootDev = (String)params.get("vm.bios.bootdev");
            	if(bootDev == null || "".equals(bootDev)){
            		throw new SystemException("启动设备参数值不能为空'");
            	}
            	if(!"disk".equals(bootDev) && !"cdrom".equals(bootDev)){
            		// A disk belongs to the VM when its vdisk.vmid equals the VM id. For example,
            		// "vd-1" is accepted only if one of those disks has the ID "vd-1".
            		List<Map> vmDisks =  grid.searchAttribute("vdisk.vmid", id);
            		boolean bootDevIsVmDisk = false;
            		for (Map vdisk : vmDisks)
                    {
            			if(bootDev.equals(vdisk.get("ID"))){
            			    bootDevIsVmDisk = true;
                            break;
            			}
                    }
            		if(!bootDevIsVmDisk){
            			throw new SystemException("启动设备只能为:'disk,cdrom,虚拟机磁盘编号'之一");
            		}
            	}
                grid.setAttribute(id, "vm.bios.bootdev", "String", params.get("vm.bios.bootdev").toString());
            }
            
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), resName, params.get("handlers_ip"), "变更BIOS", "实际参数："
                + params.toString(), "0", "", "");
            trans.commit();
            return null;
        }
        catch (Exception e)
        {
            trans.rollback();
            logger.error("变更BIOS业务层异常", e);
            // Uses the stack trace when the exception has no message, so the failure audit entry
            // always carries error text.
            String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), resName, params.get("handlers_ip"), "变更BIOS", "实际参数："
                + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }

}

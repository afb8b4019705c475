/*
 * Implements the IVmDisk operations on virtual disks: listing, creating, attaching, resizing,
 * editing, detaching and deleting them. Disk, VM and storage records are read and written through
 * the IGridData service from the Activator, and host-side work is handed to jobs through
 * JobRunUtil or JobThreadUtil. Every write method except editVdiskInfo runs in phases. It
 * validates inside a try whose catch writes a failed system-log entry and rethrows a
 * SystemException, then writes a system log carrying a fresh startid. It then makes grid writes
 * inside an ITransactionManager transaction and submits a job, and errors in those later phases go
 * to DataUtil.handleExceptionAndSysLog with that log id. The class keeps no state of its own
 * beyond the logger; all shared state lives in the grid records.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmDisk;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmDisk;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *@类功能说明： 虚拟机磁盘实现类
 */
public class VmDiskImpl implements IVmDisk {

    private static final Logger logger = LoggerFactory.getLogger(VmDiskImpl.class);
    
    /**
     * Looks up the IGridData service through the Activator registry; the public methods below
     * repeat the same lookup inline rather than calling this helper.
     */
    private IGridData getGridData() {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        return grid;
    }

    /**
     * Lists the disks of one VM. The required params are vmId and diskType, and diskType must be
     * "disk" or "sharedisk"; the caller also supplies handlers and handlers_ip, which are used
     * only for failure logging. The result map holds the matching disk records under "result"
     * after DataUtil.addNametoResInfo has processed them.
     */
    @Override
    public Map<String, Object> searchVdisks(Map params) {
        Map<String, Object> resMap = new HashMap<String, Object>();
        Map<String, String> vmInfo = null;
        try {
            // Both checks run before the enum check, so a missing diskType is reported as missing
            // rather than as out of range.
            ResParamUtil.checkNotNullParam("虚拟机编号", params.get("vmId"));
            ResParamUtil.checkNotNullParam("磁盘类型", params.get("diskType"));
            ResParamUtil.checkResId("虚拟机编号", params.get("vmId"));
            ResParamUtil.checkEnumParam("磁盘类型", params.get("diskType"), "disk,sharedisk");
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            // The VM record is read before the search so the catch block can put the VM name into
            // the failure log; if this read itself fails, vmInfo stays null and an empty name is
            // logged.
            vmInfo = grid.getResInfo((String)params.get("vmId"));
            List<Map<String, String>> resultList = null;
            // Local disks are found by their own vdisk.vmid attribute, while shared disks carry no
            // single owner and are found through the vm_sharedisk_mount relation, searched from
            // the VM side.
            if("disk".equals(params.get("diskType"))) {
                resultList = grid.searchRes("vdisk.vmid", params.get("vmId").toString());
            } else {
                resultList = grid.searchResById1(params.get("vmId").toString(), "vm_sharedisk_mount");
            }
            resMap.put("result", DataUtil.addNametoResInfo(resultList));
            return resMap;
        } catch (Exception e) {
            logger.error("获取虚拟机磁盘业务异常：", e);
            // The exception message is logged when present; otherwise the full stack trace is
            // used, so the log entry never has a null error text.
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vmId"), vmInfo == null ? "" : vmInfo.get("vm.name"), 
                    params.get("handlers_ip"), "获取虚拟机磁盘", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }
    
    /**
     * Adds a new empty local disk to an existing VM and returns only the startid of the attach
     * job. Validation, the grid write and the job run in that order; the record is written with
     * vdisk.enable false and switched to true only after the job call returns or its failure has
     * been handed to handleExceptionAndSysLog.
     */
    @Override
    public Map<String, String> addVdisk(Map params){
        Map<String,String> tempVDisk = new HashMap<String,String>();
        Map<String,String> dbVm = null;//数据库中目标虚拟机信息
        Map<String,String> dbStorage = null;//数据库中目标存储信息
        IGridData  grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            // 参数校验
            ResParamUtil.checkResId("虚拟机编号", params.get("vdisk.vmid"));
            ResParamUtil.checkLenthParam("磁盘描述", params.get("vdisk.desc"));
            ResParamUtil.checkIntegerParam("磁盘容量", params.get("vdisk.size"));
            
            // The VM record drives every later step: its storage id, state, host id, cluster id
            // and thin-provision flag all go into the job parameters.
            dbVm = grid.getResInfo(params.get("vdisk.vmid").toString());
            DataUtil.checkVmLocked(dbVm);
            // vdisk.size has already passed checkIntegerParam, so Integer.valueOf is expected to
            // succeed here; zero and negative sizes are rejected just below.
            int addVdiskSize = Integer.valueOf(params.get("vdisk.size").toString()).intValue();
            if(addVdiskSize <= 0) {
                throw new SystemException("磁盘容量必须大于0");
            }
            // The free-space check uses the VM's own storage because the new disk is always placed
            // there, never on a storage the caller names.
            DataUtil.checkStorageSizeEnough(dbVm.get("vm.storageid"), addVdiskSize);
            //当前虚拟机的状态必须为启动或停止状态
            if(!"1".equals(dbVm.get("vm.state")) && !"0".equals(dbVm.get("vm.state"))){
                throw new SystemException("虚拟机状态不是运行或停止状态");
            }
            // A running VM ("1") also needs a usable host session, since the attach job is then
            // sent to that VM's host; a stopped VM ("0") skips this check.
            if("1".equals(dbVm.get("vm.state"))){
                DataUtil.checkVmHostSessionAvailable(dbVm.get("vm.id"));
            }
            
            List<Map<String, String>> vdisks = grid.searchRes("vdisk.vmid", params.get("vdisk.vmid").toString());
            // Two limits apply: local disks alone must stay under 16, and local plus shared disks
            // must also stay under 16. For example, 10 local disks and 6 mounted shared disks give
            // 16, so the second check rejects the request.
            if(vdisks.size() >= 16) {
                throw new SystemException("单个虚拟机磁盘数量不能超过16个");
            }
            List<String> shareDiskList = grid.getRelationidById1(params.get("vdisk.vmid").toString(), "vm_sharedisk_mount");
            if((vdisks.size() + shareDiskList.size()) >= 16) {
                throw new SystemException("单个虚拟机磁盘数量不能超过16(含虚拟共享磁盘)");
            }
            // The disk id is the VM id, an underscore and the generated disk name, so for VM "vm7"
            // and name "vdc" the id is "vm7_vdc". The same generated name is also stored as the
            // device name.
            String newDiskName = VmDisk.genNewDiskName(dbVm.get("vm.id"));
            String newDiskId = dbVm.get("vm.id") + "_" + newDiskName;
            tempVDisk.put("vdisk.id",newDiskId);
            tempVDisk.put("vdisk.name",newDiskName);
            tempVDisk.put("vdisk.size",addVdiskSize + "");
            // A missing description is stored as an empty string, so later reads of vdisk.desc do
            // not see null for disks made here.
            tempVDisk.put("vdisk.desc",params.get("vdisk.desc") == null ? "" : params.get("vdisk.desc").toString());
            tempVDisk.put("vdisk.devname",newDiskName);
        } catch (Exception e) {
            // Any validation failure, including NumberFormatException from the size parse, is
            // logged with the VM name when the VM record was already loaded and is rethrown as
            // SystemException carrying the original message.
            logger.error("添加虚拟磁盘业务校验异常");
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vdisk.vmid"), 
                    dbVm == null ? "" : dbVm.get("vm.name"), 
                    params.get("handlers_ip"), "添加虚拟机磁盘", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        // startid links the system-log entry written here with the attachDisk job, and it is the
        // only value returned to the caller.
        String startid = SystemUtil.getUUID();
        String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), 
                params.get("handlers_ip"), "添加虚拟机磁盘", "实际参数："+params.toString(), "2", startid, "");
        // The storage record is read outside the transaction because it is only read; it supplies
        // the file type stored on the disk and the location and type sent to the job.
        dbStorage = grid.getResInfo(dbVm.get("vm.storageid"));
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // The record and all its attributes are written in one transaction, so a failure rolls
            // back the whole record instead of leaving a disk with only some of its attributes.
            trans.start();
            //1.把虚拟磁盘记录插入二级索引
            grid.addRes(tempVDisk.get("vdisk.id"), 
                         tempVDisk.get("vdisk.name"),
                         "vdisk",
                         tempVDisk.get("vdisk.desc"));
    	    //2.建立关联关系
            grid.setAttribute(tempVDisk.get("vdisk.id"), 
                               "vdisk.storageid",
                                "String",
                                dbVm.get("vm.storageid"));
            grid.setAttribute(tempVDisk.get("vdisk.id"),
                                "vdisk.vmid",
                                "String",
                                dbVm.get("vm.id"));
            grid.setAttribute(tempVDisk.get("vdisk.id"),
                              "vdisk.dev.type",
                              "String",
                              "disk");        
            grid.setAttribute(tempVDisk.get("vdisk.id"),
                    "vdisk.file.type",
                    "String",
                    dbStorage.get("storage.file.type"));
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.size","Long",String.valueOf(tempVDisk.get("vdisk.size")));
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.issub","Boolean","false");
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.devname","String",tempVDisk.get("vdisk.devname"));
            // vdisk.enable is written through the three-argument overload with a boolean, unlike
            // the typed string overload used for the other attributes, and it marks the disk
            // unusable while the attach job is pending.
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.enable",false);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("添加虚拟机磁盘操作DB异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        try {
            Map<String,Object> jobparams = new HashMap<String,Object>();
            // A stopped VM has no host, so the job may be scheduled on any host of the VM's
            // storage; a running VM must be handled on the host it is running on.
            if("0".equals(dbVm.get("vm.state"))){
                jobparams.put("scheduleHostIds", DataUtil.findHostListByStorage(dbVm.get("vm.storageid")));
            }else{
                jobparams.put("hostId", dbVm.get("vm.hostid"));
            }
            jobparams.put("clusterId",dbVm.get("vm.clusterid"));
            jobparams.put("vm.id",dbVm.get("vm.id"));
            jobparams.put("vm.state",dbVm.get("vm.state"));
            // The thin-provision flag is copied from the VM record, so the new disk follows the
            // VM's provisioning mode rather than a per-disk choice.
            jobparams.put("vm.thinprovision",dbVm.get("vm.isthinprovision"));
            jobparams.put("storage.location",dbStorage.get("storage.location"));
            jobparams.put("vdisk.size",tempVDisk.get("vdisk.size").toString());
            jobparams.put("vdisk.id",tempVDisk.get("vdisk.id").toString());
            jobparams.put("vdisk.name",tempVDisk.get("vdisk.name"));
            jobparams.put("vdisk.devname",tempVDisk.get("vdisk.devname"));
            jobparams.put("storage.type",dbStorage.get("storage.file.type"));
            jobparams.put("storage.file.type",dbStorage.get("storage.file.type"));
            String storageId = dbStorage.get("storage.id");
            // For CEPH storage, the job receives the monitor address and a storage id with "_"
            // plus the location removed once. For id "poolA_loc1" and location "loc1", it gets
            // "poolA". replaceFirst treats that text as a regular expression.
            if("CEPH".equals(dbStorage.get("storage.type"))) {
                jobparams.put("monitor",dbStorage.get("storage.ceph.monitorip"));  
                storageId = storageId.replaceFirst("_" + dbStorage.get("storage.location"), "");
            }else {
                jobparams.put("monitor","");
            }
            jobparams.put("storage.id", storageId);
            Map<String,Object> jobargs = new HashMap<String,Object>(); 
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);
            // attachDisk is the same job name that createVdisk uses; here it receives a real VM id
            // and state so it can attach the new disk to the VM.
            JobRunUtil.executeJob("attachDisk", jobargs);
        } catch (Exception e) {
            logger.error("添加虚拟磁盘JOB运行异常");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        // This write sits outside both try blocks, so it runs whenever execution gets past the job
        // phase, and it makes the disk visible to the enable checks in extendVdisk, editVdiskInfo
        // and mountVdisk.
        grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.enable",true);
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("startid", startid);
        return resultMap;
    }

    // 从镜像添加磁盘
    @Override
    public Map<String, Object> addVdiskByImg(Map params) {
        // Adds a disk to an existing VM from an image file at vdisk.sourcepath on host
        // vdisk.sourcehostid. Unlike addVdisk, the grid record is written before the operation
        // log, the import job is queued through JobThreadUtil, and the VM's vm.optlock attribute
        // is set before the job is submitted.
        Map<String, String> storageInfo = null;
        Map<String, String> vmInfo = null;
        String vmId = null;
        String newDiskId = null;
        String newDiskName = null;
        String sourceFilePath = null;
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            // Parameter validation is delegated to VmDisk.validateAddVdiskByImgParams, so the
            // checks that addVdisk does inline are not repeated here.
            VmDisk.validateAddVdiskByImgParams(params);
            vmId = (String) params.get("vdisk.vmid");
            vmInfo = grid.getResInfo(vmId);
            newDiskName = VmDisk.genNewDiskName(vmId);
            newDiskId = vmId + "_" + newDiskName;
            // With the IDE driver, only the generated names "vda" and "vdb" are accepted. If the
            // VM's next free name is "vdc", the request fails before anything is written.
            if ("ide".equals(params.get("vdisk.drivertype"))
                    && (!"vda".equals(newDiskName) && !"vdb".equals(newDiskName))) {
                throw new SystemException("IDE驱动仅能使用'vda和vdb'作为设备名");
            }
            // All spaces are removed from the source path, so "/images/my disk.qcow2" becomes
            // "/images/mydisk.qcow2" before it reaches the job.
            sourceFilePath = ((String) params.get("vdisk.sourcepath")).replaceAll(" ", "");
            storageInfo = grid.getResInfo(vmInfo.get("vm.storageid"));
        } catch (Exception e) {
            logger.error("从镜像添加虚拟磁盘业务校验异常", e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);// 记录系统日志
            // The failure log uses the disk id and name, which are still null when validation
            // fails before they are computed.
            SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, params.get("handlers_ip"),
                    "从镜像添加虚拟磁盘", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        // No size or enable attribute is written here; the record holds only identity, placement
        // and type attributes, and the import job receives the size limit as storageLeftSize
        // instead.
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            grid.addRes(newDiskId, newDiskName, "vdisk", (String) params.get("vdisk.desc"));
            grid.setAttribute(newDiskId, "vdisk.devname", "String", newDiskName);
            grid.setAttribute(newDiskId, "vdisk.vmid", "String", vmId);
            grid.setAttribute(newDiskId, "vdisk.storageid", "String", vmInfo.get("vm.storageid"));
            grid.setAttribute(newDiskId, "vdisk.dev.type", "String", "disk");
            grid.setAttribute(newDiskId, "vdisk.file.type", "String", storageInfo.get("storage.file.type"));
            grid.setAttribute(newDiskId, "vdisk.issub", "Boolean", "false");
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("从镜像添加虚拟磁盘操作DB异常", e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);// 记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, params.get("handlers_ip"),
                    "从镜像添加虚拟磁盘", "实际参数：" + params.toString() + " ", "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        String startid = SystemUtil.getUUID();
        // The operation log is written only after the record commits, with its own status code and
        // the startid; a commit failure is logged and rethrown before this point.
        String logId = SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, params.get("handlers_ip"),
                "从镜像添加虚拟磁盘", "实际参数：" + params.toString(), "3", startid, "");
        // Before these maps are filled, vm.optlock on the VM is set to "10". Only the failure path
        // below resets it to "0", and the job receives no unlock instruction in its parameters.
        Map<String, Object> jobargs = new HashMap<String, Object>();
        Map<String, Object> buildparams = new HashMap<String, Object>();
        // 加锁
        grid.setAttribute(vmId, "vm.optlock", "Long", "10");
        try {
            buildparams.put("storagetype", storageInfo.get("storage.type"));
            buildparams.put("storageFileType", storageInfo.get("storage.file.type"));
            buildparams.put("storageLocation", storageInfo.get("storage.location"));
            buildparams.put("sourceFilePath", sourceFilePath);
            buildparams.put("hostId", (String) params.get("vdisk.sourcehostid"));
            buildparams.put("vdiskId", newDiskId);
            buildparams.put("storageId", vmInfo.get("vm.storageid"));
            // The free space passed to the job is total size minus used size, so a 500 storage
            // with 120 used gives 380. Both values are parsed as long, and a missing value throws
            // NumberFormatException into the catch.
            long storageLeftSize = Long.parseLong(storageInfo.get("storage.size"))
                    - Long.parseLong(storageInfo.get("storage.usedsize"));
            buildparams.put("storageLeftSize", storageLeftSize);
            jobargs.put("installparams", buildparams);
            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
            // The startid returned by addJob replaces the UUID made earlier, so the caller
            // receives the queued job's id; if addJob fails, the earlier UUID is returned.
            startid = jobThread.addJob("heterogenousvmimport", jobargs, "从镜像添加虚拟磁盘", logId);
        } catch (Exception e) {
            logger.error("从镜像创添加拟磁盘JOB运行异常:", e);
            // 虚拟磁盘状态设置为不可用。
            grid.setAttribute(newDiskId, "vdisk.enable", "Boolean", "false");
            // 解锁
            grid.setAttribute(vmId, "vm.optlock", "Long", "0");
            // Before this call the disk is marked unusable and the VM lock is cleared, so that
            // state no longer depends on the failed job.
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        // The new disk id is returned under result so the caller can track the disk before the
        // import finishes.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("vdisk.id", newDiskId);
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }
    
    /**
     * 
     *@方法功能说明：磁盘扩容
     *@param params
     *@return  Map<String,String>
     */
    @Override
    public Map<String, String> extendVdisk(Map params) {
        // Grows a local data disk to the absolute size in vdisk.size. Validation covers the disk
        // and its VM, the extendDisk job receives full copies of the disk, storage and VM records
        // and the raw request, and the stored size is updated after the job call.
        Map<String, String> dbVdisk = null;
        Map<String, String> dbVm = null;
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            ResParamUtil.checkResId("虚拟磁盘编号", params.get("vdisk.id"));
            ResParamUtil.checkIntegerParam("磁盘容量", params.get("vdisk.size"));
            dbVdisk = grid.getResInfo(params.get("vdisk.id").toString());
            // vdisk.vmid may be empty for a disk that has no VM; in that case dbVm is whatever
            // getResInfo returns for that id, and the checks below test for null, empty map or a
            // missing vm.id before using it.
            dbVm = grid.getResInfo(dbVdisk.get("vdisk.vmid"));
            // Only the literal string "false" blocks the operation, so a disk with no vdisk.enable
            // attribute passes.
            if ("false".equals(dbVdisk.get("vdisk.enable"))) {
                throw new SystemException("该磁盘不可用!");
            }
            if (dbVm != null && !dbVm.isEmpty()) {
                // 虚拟机拍摄快照后
                List<Map> snapShot = grid.searchAttribute("snapshot.vmid", dbVm.get("vm.id"));
                if (snapShot.size() != 0) {
                    throw new SystemException("该虚拟机含有快照,不允许进行磁盘扩容操作");
                }
            }
            if(dbVm.get("vm.id") != null){
                //增加资源锁校验
                DataUtil.checkVmLocked(dbVm);
                //当前虚拟机的状态必须为启动或停止状态
                if(!"1".equals(dbVm.get("vm.state")) && !"0".equals(dbVm.get("vm.state"))){
                    throw new SystemException("虚拟机状态不是运行或停止状态");
                }
                if("1".equals(dbVm.get("vm.state"))){
                    DataUtil.checkVmHostSessionAvailable(dbVm.get("vm.id"));
                }           
            }
            // At most 9 characters are allowed, so the largest accepted value is 999999999; the
            // difference computed below therefore also fits in an int for the Integer.parseInt
            // call.
            if (params.get("vdisk.size").toString().length() > 9) {
                throw new SystemException("磁盘容量,不超过9位字符");
            }
            // Shared disks and the "vda" system disk are refused by name and type before any size
            // arithmetic.
            if ("sharedisk".equals(dbVdisk.get("vdisk.dev.type"))) {
                throw new SystemException("共享磁盘不允许扩容");
            }
            // 系统磁盘判断
            if ("vda".equals(dbVdisk.get("vdisk.name"))) {
                throw new SystemException("系统磁盘不支持扩容");
            }
            // 目标磁盘的容量应该比 原磁盘大
            long extendSize = Long.parseLong(params.get("vdisk.size").toString())
                    - Long.parseLong(dbVdisk.get("vdisk.size"));
            // The new size is absolute, not an increment: requesting 200 for a 100 disk gives an
            // extension of 100, and requesting 100 or less is rejected.
            if (extendSize <= 0) {
                throw new SystemException("扩容后的磁盘容量必须大于原磁盘容量");
            }
            // Only the extra amount is checked against the disk's storage, not the full new size.
            DataUtil.checkStorageSizeEnough(dbVdisk.get("vdisk.storageid"), Integer.parseInt(String.valueOf(extendSize)));
        } catch (Exception e) {
            logger.error("扩容虚拟磁盘业务校验异常", e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vdisk.id"),
                    dbVdisk == null ? "" : dbVdisk.get("vdisk.name"), params.get("handlers_ip"), "扩容虚拟磁盘",
                    "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        String startid = SystemUtil.getUUID();
        String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), dbVdisk.get("vdisk.id"), dbVdisk.get("vdisk.name"),
                                                params.get("handlers_ip"), "扩容虚拟磁盘","实际参数：" + params.toString(), "2", startid, "");
        try {
            Map<String, String> dbStorage = grid.getResInfo(dbVdisk.get("vdisk.storageid"));
            Map<String, Object> jobparams = new HashMap<String, Object>();
            jobparams.put("clusterId", dbVm.get("vm.clusterid"));
            // A VM state of null is treated like a stopped VM, so the job can run on any host of
            // the disk's storage and is told vmState "0".
            if ("0".equals(dbVm.get("vm.state")) || dbVm.get("vm.state") == null) {
                jobparams.put("scheduleHostIds", DataUtil.findHostListByStorage(dbVdisk.get("vdisk.storageid")));
                jobparams.put("vmState", "0");
            }
            // A running VM pins the job to its current host; a state that is neither "0", "1" nor
            // null leaves both hostId and vmState unset.
            if ("1".equals(dbVm.get("vm.state"))) {
                jobparams.put("hostId", dbVm.get("vm.hostid"));
                jobparams.put("vmState", "1");
            }
            jobparams.put("vdisk", dbVdisk);
            jobparams.put("storage", dbStorage);
            jobparams.put("vm", dbVm);
            // The raw request params go to the job as webparams, so the job can read the requested
            // size directly.
            jobparams.put("webparams", params);
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);
            JobRunUtil.executeJob("extendDisk", jobargs);
        } catch (Exception e) {
            logger.error("扩容虚拟磁盘业务层异常", e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        // The new size is written in its own try after the job call, outside any transaction,
        // using the requested string exactly as given.
        try {
            // 数据库操作
            grid.setAttribute(dbVdisk.get("vdisk.id"), "vdisk.size", "Long", params.get("vdisk.size").toString());
        } catch (Exception e) {
            logger.error("扩容虚拟磁盘业务层异常", e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("startid", startid);
        return resultMap;
    }
    
    /**
     * 
     *@方法功能说明： 编辑虚拟机磁盘名称\设备名等信息
     *@param params
     *@return  Map<String,String>
     */
    @Override
    public Map<String, String> editVdiskInfo(Map params) {
        // Changes a disk's name, device name, description or driver type. Unlike the other write
        // methods, all reads, checks, writes and the success log run inside one transaction, so
        // any rule failure rolls back the changes made so far. The method always returns null.
        String vdiskId = null;
        String vdiskName = null;
        Map<String,String> dbVm = null;//数据库中目标虚拟机信息
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // The transaction is started before any grid access so that every attribute write
            // below belongs to it.
            trans.start();
            // 参数校验
            vdiskId = (String) params.get("vdisk.id");
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            // The return value of checkResId is kept as vdiskName and used both as the current
            // name in the comparison below and as the name in the system logs.
            vdiskName = ResParamUtil.checkResId("虚拟磁盘编号", vdiskId);
            Map<String,String> vdiskInfo = grid.getResInfo(vdiskId);
            if("false".equals(vdiskInfo.get("vdisk.enable"))){
                throw new SystemException("该磁盘不可用!");
            }
            // vdisk.name is mandatory even when only another field is being changed, so callers
            // must always send it.
            if(params.get("vdisk.name") == null) {
                throw new SystemException("磁盘名称不能为空!");
            }
            // Only a name that differs from vdiskName goes through the name rules, so resending
            // the unchanged name is accepted without them.
            if(params.containsKey("vdisk.name") && !vdiskName.equals(params.get("vdisk.name"))) {
                String newVdiskName = (String) params.get("vdisk.name");
                ResParamUtil.checkNameLimitParam("虚拟磁盘名称", newVdiskName, null);
                if("vda".equals(vdiskName)) {
                    throw new SystemException("虚拟机系统磁盘名称不能修改!");
                }
                
                // The 20-character limit is applied after checkNameLimitParam, so a name can pass
                // the general check and still be rejected here.
                if(newVdiskName.length() > 20) {
                    throw new SystemException("虚拟磁盘名称长度不能超过20个字符!");
                }
                // Uniqueness is enforced only among disks of the same VM; a disk with no VM may
                // share a name with any other disk.
                String vmId = vdiskInfo.get("vdisk.vmid");
                if(vmId == null || "".equals(vmId)) {//单个磁盘,磁盘名称可以重复,不需要做校验
                } else {
                    List<Map<String, String>>  vmDisks = grid.searchRes("vdisk.vmid", vmId);
                    for (Map<String, String> vdisk : vmDisks) {
                        if(newVdiskName.equals(vdisk.get("vdisk.name"))) {
                            throw new SystemException("同一虚拟机上,磁盘名称不能重复");
                        }
                    }
                }
                
                grid.setAttribute(vdiskId, "vdisk.name", "String", newVdiskName);
            }
            
            // An omitted or unchanged device name is skipped; a changed one must match vd[a-z],
            // which allows "vda" through "vdz".
            String devName = (String) params.get("vdisk.devname");
            //设备名称编辑
            if(devName != null) {
                if(!devName.equals(vdiskInfo.get("vdisk.devname"))) {
                    if(ResParamUtil.isMatch("vd[a-z]", devName)) {
                        String vmId = vdiskInfo.get("vdisk.vmid");
                        if(vmId == null || "".equals(vmId)) {//单个磁盘,设备名可以重复,不需要做校验
                        } else {
                            dbVm = grid.getResInfo(vmId);
                            // Device names can only change while the VM is stopped ("0"); the VM
                            // record loaded here also becomes the subject of the system logs.
                            if(!"0".equals(dbVm.get("vm.state"))) {
                                throw new SystemException("只能虚拟机停止状态下变更磁盘设备名称");
                            }
                            List<Map<String, String>>  vmDisks = grid.searchRes("vdisk.vmid", vmId);
                            // The loop covers every disk of the VM, including this one, but since
                            // the new device name differs from the current one, this disk cannot
                            // match itself.
                            for (Map<String, String> vdisk : vmDisks) {
                                if(devName.equals(vdisk.get("vdisk.devname"))) {
                                    throw new SystemException("同一虚拟机上,磁盘设备名不能重复");
                                }
                            }
                        }
                        
                        grid.setAttribute(vdiskId, "vdisk.devname", "String", devName);
                    } else {
                        throw new SystemException("磁盘设备名范围只能在vda-vdz");
                    }
                }
            }
            
            // Description and driver type are validated whenever their keys are present, but
            // written only when the value differs from the stored one; driver type must be "ide"
            // or "virtio".
            if (params.containsKey("vdisk.desc")) {
                ResParamUtil.checkLenthParam("磁盘描述", params.get("vdisk.desc"));
                if (!params.get("vdisk.desc").equals(vdiskInfo.get("vdisk.desc"))) {
                    grid.setAttribute(vdiskId, "vdisk.desc", "String", params.get("vdisk.desc").toString());
                }
            }
            if(params.containsKey("vdisk.drivertype")) {
                ResParamUtil.checkEnumParam("磁盘驱动类型", params.get("vdisk.drivertype"), "ide,virtio");
                if (!params.get("vdisk.drivertype").equals(vdiskInfo.get("vdisk.drivertype"))) {
                    grid.setAttribute(vdiskId, "vdisk.drivertype", "String", params.get("vdisk.drivertype").toString());
                }
            }
            
            // The record is read back after the writes so that the IDE rule checks the combined
            // result. For example, changing only the driver to "ide" on a disk whose device name
            // is "vdc" is rejected and rolled back.
            Map<String,String> newDiskInfo = grid.getResInfo(vdiskId);
            if("ide".equals(newDiskInfo.get("vdisk.drivertype")) && !"vda".equals(newDiskInfo.get("vdisk.devname"))
                    && !"vdb".equals(newDiskInfo.get("vdisk.devname"))  && !"vdd".equals(newDiskInfo.get("vdisk.devname"))) {
                throw new SystemException("IDE驱动类型仅支持vda,vdb,vdd作为设备号");
            }
            
            // A success log is written before commit, naming the VM when one was loaded for a
            // device-name change and the disk otherwise.
            SystemLogUtil.saveLog(params.get("handlers"), dbVm == null ? params.get("vdisk.id"): dbVm.get("vm.id"),
                    dbVm == null ? vdiskName : dbVm.get("vm.name"), 
                    params.get("handlers_ip"), "修改虚拟磁盘信息", "实际参数："+params.toString(), "0", "", "");
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("修改虚拟磁盘信息业务层异常",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), dbVm == null ? params.get("vdisk.id"): dbVm.get("vm.id"),
                    dbVm == null ? vdiskName : dbVm.get("vm.name"), 
                    params.get("handlers_ip"), "修改虚拟磁盘信息", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return null;
    }
    
    /**
     * (non-Javadoc)
     * @see com.cloud.resource.IVmDisk#deleteVdisk(java.util.Map)
     *@方法功能说明： 删除虚拟机磁盘
     *@param params 参数集
     *@return  Map<String,String>
     */
    @Override
    public Map<String, String> deleteVdisk(Map params) {
        // Deletes a disk: validation, an optional cleanup job on the VM's old storage, unmount
        // from a running VM, the deleteVDisk job, multipath cleanup for FCSAN or ISCSI storage,
        // and finally removal of the grid record in its own transaction.
        Map<String,String> dbVm = null;
        Map<String,String> dbVDisk = null;
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            ResParamUtil.checkResId("虚拟磁盘编号", params.get("vdisk.id"));
            dbVDisk = grid.getResInfo(params.get("vdisk.id").toString());
            // A disk without vdisk.vmid skips all VM-related checks; only the shared-disk mount
            // check and the last-disk rule below still apply.
            String vmId = dbVDisk.get("vdisk.vmid");
            if(vmId == null || "".equals(vmId)) {//如果vmid为空,说明这是个孤岛磁盘,可以随意删除
            } else {
                dbVm = grid.getResInfo(vmId);
                //1.增加资源锁校验
                if(dbVm.get("vm.id") != null){
                    DataUtil.checkVmLocked(dbVm);
                }
                // vdisk.name is dereferenced directly here, so a VM-attached disk record without a
                // name throws a NullPointerException, which the catch then logs and rethrows.
                if(dbVDisk.get("vdisk.name").equals("vda")
                        || "vda".equals(dbVDisk.get("vdisk.devname"))) {
                        throw new SystemException("该磁盘为虚拟机第一块磁盘vda（系统盘）不能删除");
                }
                if(dbVDisk.get("vdisk.dev.type").equals("sharedisk")) {
                    throw new SystemException("该磁盘为共享磁盘,不能删除");
                }

                //判断快照是否有该磁盘
                List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", dbVDisk.get("vdisk.vmid"));
                // The last four characters of the disk id are matched against snapshot and backup
                // disk lists. For id "vm7_vdc" the suffix is "_vdc", and any snapshot or backup
                // whose list contains "_vdc" blocks deletion.
                String devName = dbVDisk.get("vdisk.id");
                devName = devName.substring(devName.length() - 4, devName.length());
                for (Map<String, String> snapShot : snapShots) {
                    String diskList = snapShot.get("snapshot.disksuffixlist");
                    if (diskList.contains(devName)) {
                        throw new SystemException("该磁盘含有快照,不允许删除");
                    }
                }
                // Backups are checked the same way as snapshots, using the same four-character
                // suffix against backup.disksuffixlist.
                List<Map<String, String>> backups = grid.searchRes("backup.vmid", dbVDisk.get("vdisk.vmid"));
                for (Map<String, String> backup : backups) {
                    String diskList = backup.get("backup.disksuffixlist");
                    if (diskList.contains(devName)) {
                        throw new SystemException("该磁盘含有备份,不允许删除");
                    }
                }
            }
            //共享磁盘挂载了不允许删除
            if(dbVDisk.get("vdisk.dev.type").equals("sharedisk")) {
                // A shared disk can only be deleted after no VM has a vm_sharedisk_mount relation
                // to it, searched from the disk side.
                List<Map<String, String>> vms = grid.searchResById2(params.get("vdisk.id").toString(), "vm_sharedisk_mount");
                if(vms != null && vms.size() > 0) {
                    throw new SystemException("当前磁盘已被虚拟机挂载，不能删除");
                }
            }
            
            //只能从最大数量的磁盘开始删除
            boolean validateFlag = VmDisk.validateDeleteDisk(params);
            // VmDisk.validateDeleteDisk decides the last-disk rule from the raw params; a false
            // result rejects the request.
            if (validateFlag == false) {
                throw new SystemException("删除磁盘只能从最后一个开始删除");
            }
        } catch (Exception e) {
            logger.error("删除虚拟磁盘校验异常",e);
            SystemLogUtil.saveLog(params.get("handlers"), dbVm == null ? params.get("vdisk.id"): dbVm.get("vm.id"),
                    dbVm == null ? (dbVDisk == null ? "" : dbVDisk.get("vdisk.name")) : dbVm.get("vm.name"),
                    params.get("handlers_ip"), "删除虚拟磁盘", "实际参数："+params.toString(), "1", "", e.getMessage());
            throw new SystemException(e.getMessage());
        }
        
        //删除虚拟机老存储磁盘先直接删除；
        if(dbVm != null && dbVm.containsKey("vm.oldstorageid")) {
            // When the VM still records an old storage id, a separate deleteVDisk job runs first
            // against that storage with its own log entry and startid, flagged by oldStorage true;
            // its failure does not stop the main delete.
            String startid = SystemUtil.getUUID();
            String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), dbVm == null ? params.get("vdisk.id"): dbVm.get("vm.id"),
                    dbVm == null ? dbVDisk.get("vdisk.name") : dbVm.get("vm.name"),
                    params.get("handlers_ip"), "删除旧存储虚拟磁盘", 
                            "实际参数："+params.toString(), "2", startid, "");
            try {
                //调用执行删除底层虚拟磁盘方法
                //根据本地盘目标存储主机池。挂载共享盘通过虚拟机按找cluster。
                Map<String,String> dbStorage = grid.getResInfo(dbVm.get("vm.oldstorageid"));
                Map<String,Object> jobparams = new HashMap<String,Object>();
                List<String> hosts = DataUtil.findHostListByStorage(dbVm.get("vm.oldstorageid"));
                jobparams.put("scheduleHostIds", hosts);
                jobparams.put("vdisk",dbVDisk);
                jobparams.put("storage",dbStorage);
                jobparams.put("oldStorage", true);
                Map<String,Object> jobargs = new HashMap<String,Object>(); 
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);
                JobRunUtil.executeJob("deleteVDisk", jobargs, 105000L);
            } catch (Exception e) {
                logger.error("删除旧存储虚拟磁盘JOB异常",e);
                DataUtil.handleExceptionAndSysLog(e, sysLogId);
            }
        }
        
        // This startid, not the one used for the old-storage job, is the value returned to the
        // caller.
        String startid = SystemUtil.getUUID();
        String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), dbVm == null ? params.get("vdisk.id"): dbVm.get("vm.id"),
                                                dbVm == null ? dbVDisk.get("vdisk.name") : dbVm.get("vm.name"),
                                                params.get("handlers_ip"), "删除虚拟磁盘", "实际参数："+params.toString(), "2", startid, "");
        try {
            Map<String,String> dbStorage = grid.getResInfo(dbVDisk.get("vdisk.storageid"));
            Map<String,Object> jobparams = new HashMap<String,Object>();
            Map<String,Object> jobargs = new HashMap<String,Object>();
            //1.卸载虚拟磁盘
            if(dbVm != null && "1".equals(dbVm.get("vm.state"))){
                // A running VM gets an umountVDisk job first; that job's parameters stay in the
                // same maps, so the later deleteVDisk call also carries vmId, hostId and the other
                // umount keys.
                jobparams.put("vmId",dbVm.get("vm.id"));
                jobparams.put("hostId", dbVm.get("vm.hostid"));
                jobparams.put("vm.state", dbVm.get("vm.state"));
                jobparams.put("storage.location",dbStorage.get("storage.location"));
                jobparams.put("vdiskId", dbVDisk.get("vdisk.id"));
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);
                JobRunUtil.executeJob("umountVDisk", jobargs);
            }
            //2.调用执行删除底层虚拟磁盘方法
            //根据本地盘目标存储主机池。挂载共享盘通过虚拟机按找cluster。
            List<String> hosts = DataUtil.findHostListByStorage(dbVDisk.get("vdisk.storageid"));
            // For a running VM, the storage host list is replaced by the VM's own host, so
            // deletion runs where the disk was just unmounted.
            if(dbVm != null && "1".equals(dbVm.get("vm.state"))){
                hosts.clear();
                hosts.add(dbVm.get("vm.hostid"));
            }
            jobparams.put("scheduleHostIds", hosts);
            jobparams.put("vdisk",dbVDisk);
            jobparams.put("storage",dbStorage);
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);
            // The same jobargs map is submitted again with the updated jobparams; the third
            // argument is passed to JobRunUtil unchanged.
            JobRunUtil.executeJob("deleteVDisk", jobargs, 105000L);
            //FCSAN,ISCSI清理多路径
            if("FCSAN".equals(dbStorage.get("storage.type")) || "ISCSI".equals(dbStorage.get("storage.type"))){
                // For FCSAN and ISCSI storage, the deleted disk id is passed as a one-element list
                // to DataUtil.syncLvDmClean.
                List<String> lvIdList = new ArrayList<String>();
                lvIdList.add(dbVDisk.get("vdisk.id"));
                DataUtil.syncLvDmClean(dbVDisk.get("vdisk.storageid"), lvIdList, "false");
            } 
        } catch (Exception e) {
            logger.error("删除虚拟磁盘JOB异常",e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        //3.删除磁盘数据库信息
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        // The record is deleted after the jobs, in its own transaction, and this step runs whether
        // or not the job phase failed, as long as execution reaches it.
        try {
            trans.start();
            grid.deleteResInfo(dbVDisk.get("vdisk.id"));
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("删除虚拟磁盘DB异常",e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("startid", startid);
        return resultMap;
    }
    
    /**
     * (non-Javadoc)
     * @see com.cloud.resource.IVmDisk#createVdisk(java.util.Map)
     *@方法功能说明： 创建虚拟机磁盘
     *@param params 参数集
     *@return  Map<String,Object>
     */
    @Override
    public Map<String, Object> createVdisk(Map params) {
        // Creates a disk that belongs to no VM on a given storage, either local or shared. It
        // follows the same disabled-record, attachDisk job, then enable order as addVdisk, but
        // schedules the job across the storage's hosts with an empty VM id.
        Map<String,String> tempVDisk = new HashMap<String,String>();
        Map<String,String> dbStorage = null;//数据库中目标存储信息
        String newDiskId = null;
        String newDiskName = null;
        IGridData  grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            // 参数校验
            if (params.containsKey("vdisk.id")) {
                // A caller-supplied id is checked by checkAddIdParam and used as is; otherwise a
                // UUID is generated.
                newDiskId = (String) params.get("vdisk.id");
                ResParamUtil.checkAddIdParam("磁盘编号", newDiskId);
            } else {
                newDiskId = SystemUtil.getUUID();
            }
            newDiskName = (String) params.get("vdisk.name");
            ResParamUtil.checkNameLimitParam("磁盘名称", newDiskName, "vdisk");
            ResParamUtil.checkLenthParam("磁盘描述", params.get("vdisk.desc"));
            ResParamUtil.checkIntegerParam("磁盘容量", params.get("vdisk.size"));
            /*
             * 创建本地磁盘时判断名称不能是vda;单独创建共享磁盘没有类型只有前缀
             * share_xxx*/
            if ("disk".equals(params.get("vdisk.dev.type")) && "vda".equals(newDiskName)) {
                throw new SystemException("添加本地磁盘名称不能为vda");
            }
            // The storage comes from vdisk.storageid when that key is present, else from
            // diskimg.storageid, and either id must pass checkResId.
            if(params.containsKey("vdisk.storageid") == true) {
                ResParamUtil.checkResId("存储编号", params.get("vdisk.storageid"));
                dbStorage = grid.getResInfo((String)params.get("vdisk.storageid"));
            } else {
                ResParamUtil.checkResId("存储编号", params.get("diskimg.storageid"));
                dbStorage = grid.getResInfo((String)params.get("diskimg.storageid"));
            }
            ResParamUtil.checkEnumParam("磁盘类型", params.get("vdisk.dev.type"), "disk,sharedisk");      
            // Only generated ids get the "share_" prefix, so UUID "abc" becomes "share_abc" for a
            // shared disk, while a caller-given id is kept unchanged.
            if ("sharedisk".equals(params.get("vdisk.dev.type")) && !params.containsKey("vdisk.id")) {
                newDiskId = "share_" + newDiskId;
            }
            int addVdiskSize = Integer.valueOf(params.get("vdisk.size").toString()).intValue();
            if(addVdiskSize <= 0) {
                throw new SystemException("磁盘容量必须大于0");
            }
            // The space check uses the id stored on the storage record rather than the raw request
            // value.
            DataUtil.checkStorageSizeEnough(dbStorage.get("storage.id"), addVdiskSize);
            tempVDisk.put("vdisk.id",newDiskId);
            tempVDisk.put("vdisk.name",newDiskName);
            tempVDisk.put("vdisk.size",addVdiskSize + "");
            tempVDisk.put("vdisk.desc",params.get("vdisk.desc") == null ? "" : params.get("vdisk.desc").toString());
        } catch (Exception e) {
            logger.error("创建虚拟磁盘业务校验异常",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, 
                    params.get("handlers_ip"), "创建虚拟磁盘", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        
        String startid = SystemUtil.getUUID();
        String logId = SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, 
                params.get("handlers_ip"), "创建虚拟磁盘", "实际参数："+params.toString(), "2", startid, "");
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            //1.把虚拟磁盘记录插入二级索引
            grid.addRes(tempVDisk.get("vdisk.id"), 
                         tempVDisk.get("vdisk.name"),
                         "vdisk",
                         tempVDisk.get("vdisk.desc"));
            //2.建立关联关系
            grid.setAttribute(tempVDisk.get("vdisk.id"), 
                               "vdisk.storageid",
                                "String",
                                dbStorage.get("storage.id"));
            grid.setAttribute(tempVDisk.get("vdisk.id"),
                              "vdisk.dev.type",
                              "String",
                              (String)params.get("vdisk.dev.type"));
            // Shared disks get the "scsi" driver type and local disks get "virtio";
            // createVdiskByImg applies the same rule.
            if ("sharedisk".equals(params.get("vdisk.dev.type"))) {
                grid.setAttribute(tempVDisk.get("vdisk.id"),
                                  "vdisk.drivertype",
                                  "String",
                                  "scsi");
            } else {
                grid.setAttribute(tempVDisk.get("vdisk.id"),
                                  "vdisk.drivertype",
                                  "String",
                                  "virtio");
            }
            grid.setAttribute(tempVDisk.get("vdisk.id"),
                    "vdisk.file.type",
                    "String",
                    dbStorage.get("storage.file.type"));
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.size","Long",String.valueOf(tempVDisk.get("vdisk.size")));
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.issub","Boolean","false");
            // The record is committed with vdisk.enable false and is enabled only after the job
            // phase, in the same way as in addVdisk.
            grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.enable",false);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("创建虚拟磁盘操作DB异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        try {
            Map<String,Object> jobparams = new HashMap<String,Object>();
            //共享磁盘:创建时即为将要分配的存储.不需要考虑虚拟机类型;
            jobparams.put("scheduleHostIds", DataUtil.findHostListByStorage(dbStorage.get("storage.id")));
            // An empty VM id and state "0" tell attachDisk there is no VM, so the job only needs
            // to create the disk on the storage.
            jobparams.put("vm.id","");
            jobparams.put("vm.state","0");
            jobparams.put("storage.location",dbStorage.get("storage.location"));
            jobparams.put("vdisk.size",tempVDisk.get("vdisk.size").toString());
            jobparams.put("vdisk.id",tempVDisk.get("vdisk.id").toString());
            jobparams.put("vdisk.name",tempVDisk.get("vdisk.name"));
            jobparams.put("storage.type",dbStorage.get("storage.type"));
            jobparams.put("storage.file.type",dbStorage.get("storage.file.type"));
            jobparams.put("storage.id", dbStorage.get("storage.id"));
            // Unlike addVdisk and mountVdisk, the CEPH case here passes the storage id unchanged,
            // with only the monitor address added.
            if("CEPH".equals(dbStorage.get("storage.type"))) {
                jobparams.put("monitor",dbStorage.get("storage.ceph.monitorip"));  
            }else {
                jobparams.put("monitor","");
            }
            Map<String,Object> jobargs = new HashMap<String,Object>(); 
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);
            JobRunUtil.executeJob("attachDisk", jobargs);
        } catch (Exception e) {
            logger.error("创建虚拟磁盘JOB运行异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        // This write sits outside the try blocks, like the one in addVdisk, and runs after the job
        // phase.
        grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.enable",true);
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        // The returned disk id already carries any "share_" prefix added above.
        dataMap.put("vdisk.id", newDiskId);
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }
    
    /**
     * 根据镜像创建虚拟磁盘
     */
    @Override
    public Map<String, Object> createVdiskByImg(Map params) {
        // Creates a disk that belongs to no VM from an image file, combining createVdisk's id and
        // driver rules with addVdiskByImg's import job. No vm.optlock is involved, and a failed
        // job submission marks the disk unusable.
        Map<String,String> storageInfo = null;
        String newDiskId = null;
        String newDiskName = null;
        String sourceFilePath = null;
        IGridData  grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            VmDisk.validateCreateVdiskByImgParams(params);
            // As in createVdisk, a caller id is used as is, a UUID is generated otherwise, and
            // only the generated id of a shared disk gets the "share_" prefix.
            if(params.containsKey("vdisk.id")) {
                newDiskId = (String) params.get("vdisk.id");
            }else {
                newDiskId = SystemUtil.getUUID();
            }
            newDiskName = (String) params.get("vdisk.name");
            // Spaces are stripped from the source path exactly as in addVdiskByImg.
            sourceFilePath = ((String) params.get("vdisk.sourcepath")).replaceAll(" ", "");
            storageInfo = grid.getResInfo((String)params.get("vdisk.storageid"));
            if ("sharedisk".equals(params.get("vdisk.dev.type")) && !params.containsKey("vdisk.id")) {
                newDiskId = "share_" + newDiskId;
            }
        } catch (Exception e) {
            logger.error("从镜像创建虚拟磁盘业务校验异常",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, 
                    params.get("handlers_ip"), "从镜像创建虚拟磁盘", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        
        // A commit failure here is logged and rethrown, so the caller gets an exception and no
        // import job is queued.
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            //1.把虚拟磁盘记录插入二级索引
            grid.addRes(newDiskId, 
                         newDiskName,
                         "vdisk",
                         (String)params.get("vdisk.desc"));
            //2.建立关联关系
            grid.setAttribute(newDiskId, 
                               "vdisk.storageid",
                                "String",
                                (String)params.get("vdisk.storageid"));
            grid.setAttribute(newDiskId,
                              "vdisk.dev.type",
                              "String",
                              (String)params.get("vdisk.dev.type"));    
            if ("sharedisk".equals(params.get("vdisk.dev.type"))) {
                grid.setAttribute(newDiskId,
                                  "vdisk.drivertype",
                                  "String",
                                  "scsi");
            } else {
                grid.setAttribute(newDiskId,
                                  "vdisk.drivertype",
                                  "String",
                                  "virtio");
            }
            grid.setAttribute(newDiskId,
                    "vdisk.file.type",
                    "String",
                    storageInfo.get("storage.file.type"));
            grid.setAttribute(newDiskId, "vdisk.issub","Boolean","false");
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("从镜像创建虚拟磁盘操作DB异常",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, 
                    params.get("handlers_ip"), "从镜像创建虚拟磁盘", "实际参数："+params.toString()+" ", "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        String startid = SystemUtil.getUUID();
        // The operation log is written only after the record commits, carrying the startid that
        // the queued job id later replaces.
        String logId = SystemLogUtil.saveLog(params.get("handlers"), newDiskId, newDiskName, 
                params.get("handlers_ip"), "从镜像创建虚拟磁盘", "实际参数："+params.toString(), "3", startid, "");
        Map<String, Object> jobargs = new HashMap<String, Object>();
        Map<String, Object> buildparams = new HashMap<String, Object>();
        try {
            buildparams.put("storagetype", storageInfo.get("storage.type"));
            buildparams.put("storageFileType",storageInfo.get("storage.file.type"));
            buildparams.put("storageLocation", storageInfo.get("storage.location"));
            buildparams.put("sourceFilePath",sourceFilePath);
            buildparams.put("hostId", (String) params.get("vdisk.sourcehostid"));
            buildparams.put("vdiskId", newDiskId);
            buildparams.put("storageId", params.get("vdisk.storageid"));
            //阵列存储判断剩余空间充足(阵列快照都必须产生克隆的磁盘卷，需要空间充足)
            long storageLeftSize = Long.parseLong(
                    storageInfo.get("storage.size")) - Long.parseLong(
                            storageInfo.get("storage.usedsize"));
            // Free space is total minus used size, for example 1000 - 250 = 750, parsed as long;
            // the existing note explains why array storage needs this space.
            buildparams.put("storageLeftSize", storageLeftSize);
            jobargs.put("installparams", buildparams);
            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
        // The id returned by addJob becomes the returned startid, as in addVdiskByImg.
        startid = jobThread.addJob("heterogenousvmimport", jobargs, "从镜像创建虚拟磁盘", logId);}
        catch (Exception e) {
            // On failure the disk is set to vdisk.enable false; on success no enable attribute is
            // written here.
            logger.error("从镜像创建虚拟磁盘JOB运行异常:", e);
            //虚拟磁盘状态设置为不可用。
            grid.setAttribute(newDiskId, "vdisk.enable", "Boolean", "false");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("vdisk.id", newDiskId);
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }

    /**
     * (non-Javadoc)
     * @see com.cloud.resource.IVmDisk#mountVdisk(java.util.Map)
     *@方法功能说明：挂载磁盘到指定虚拟机
     * 1、共享磁盘可以挂载到多个虚拟机
     * 2、mountShareDisk共享和普通磁盘
     *@param params 参数集
     *@return  Map<String,String>
     */
    @Override
    public Map<String, String> mountVdisk(Map params) {
        // Attaches an existing disk to a VM. A shared disk gains a vm_sharedisk_mount relation,
        // while a local disk gets its vdisk.vmid and vdisk.devname set. A job runs only when the
        // VM is running; for a stopped VM only the grid records change.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String handlers_ip = (String)params.get("handlers_ip");
        String handlers = (String)params.get("handlers");
        String vmId = (String)params.get("vdisk.vmid");
        String vmName = null;
        String vDiskId = (String)params.get("vdisk.id");
        Map<String,String> storage = null;
        Map<String,String> vmInfo = null;
        Map<String,String> vDiskInfo = null;
        List<Map<String,String>> vDiskList = null;
        try {
            // 参数校验
            ResParamUtil.checkResId("虚拟机编号", vmId);
            
            // The VM is read and lock-checked before the disk id is validated, and a VM in state
            // "-2" is rejected with the unavailable message.
            vmInfo = grid.getResInfo(vmId);
            vmName = vmInfo.get("vm.name");
            DataUtil.checkVmLocked(vmInfo);
            if("-2".equals(vmInfo.get("vm.state"))){
                throw new SystemException("虚拟机不可用");
            }
            
            ResParamUtil.checkResId("虚拟磁盘编号", vDiskId);
            // Mounting allows up to 20 local disks (at least 21 is rejected) and up to 25 local
            // plus shared disks, both higher than the 16 enforced by addVdisk.
            List<Map<String, String>> vdisks = grid.searchRes("vdisk.vmid", params.get("vdisk.vmid").toString());
            if(vdisks.size() >= 21) {
                throw new SystemException("单个虚拟机本地磁盘的数量不能超过21块");
            }
            //判断给的盘符是否可用;本地盘默认为vda,添加本地盘开始从vdb开始;
            if(params.containsKey("vdisk.devname")) {
                // A key that is present but blank is rejected outright, while an absent key lets a
                // name be chosen later.
                String devName = (String) params.get("vdisk.devname");
                if(devName == null || devName.trim().equals("")){
                    throw new SystemException("挂载磁盘设备名范围只能在vdb-vdz");
                }
                // The pattern also accepts "vda", even though the messages mention vdb-vdz; a name
                // already used by a disk on the same VM is rejected.
                if(ResParamUtil.isMatch("vd[a-z]", devName)){
                    // This reads the same vdisk.vmid value as vmId, which has already passed
                    // checkResId.
                    String vmId2 = (String)params.get("vdisk.vmid");
                    if(vmId2 == null || "".equals(vmId2)) {//单个磁盘,设备名可以重复,不需要做校验
                    } else {
                        List<Map<String, String>>  vmDisks = grid.searchRes("vdisk.vmid", vmId2);
                        for (Map<String, String> vdisk : vmDisks) {
                            if(devName.equals(vdisk.get("vdisk.devname"))){
                                throw new SystemException("磁盘设备名"+devName+",已存在");
                            }
                        }
                    }
                }else{
                    throw new SystemException("磁盘设备名范围只能在vdb-vdz");
                }
            }

            vDiskInfo = grid.getResInfo(vDiskId);

            //共享磁盘专项校验
            if("sharedisk".equals(vDiskInfo.get("vdisk.dev.type"))) {
                // A shared disk may be mounted on many VMs, but not twice on the same one; a local
                // disk must not already name a VM in vdisk.vmid.
                if(grid.isExistRelation(vmId, vDiskId, "vm_sharedisk_mount")) {
                    throw new SystemException("共享磁盘已挂载到当前虚拟机");
                }
            }else {
                String vdiskVmId = vDiskInfo.get("vdisk.vmid");
                if(null != vdiskVmId && !"".equals(vdiskVmId.trim())) {
                    throw new SystemException("当前磁盘已挂载到虚拟机");
                }
            }
            vDiskList = grid.searchRes("vdisk.vmid",vmId);
            List<String> shareDiskList = grid.getRelationidById1(vmId, "vm_sharedisk_mount");
            if(vDiskList.size() + shareDiskList.size() >= 26) {
                throw new SystemException("单个虚拟机磁盘数量不能超过26(含虚拟共享磁盘)");
            }
            // Only the literal "false" blocks mounting, as in extendVdisk and editVdiskInfo.
            if("false".equals(vDiskInfo.get("vdisk.enable"))){
                throw new SystemException("该磁盘不可用!");
            }
            //判定磁盘和虚拟机的存储ID
            if(!vmInfo.get("vm.storageid").equals(vDiskInfo.get("vdisk.storageid"))){
                // The disk must be on the VM's own storage; no data is moved between storages
                // here.
                throw new SystemException("虚拟磁盘必须与虚拟机在同一存储");
            }
            storage = grid.getResInfo(vmInfo.get("vm.storageid"));
            if("1".equals(vmInfo.get("vm.state"))){
                DataUtil.checkVmHostSessionAvailable(vmId);
            }
            // Snapshots recorded against this disk itself block mounting, separately from VM
            // snapshots.
            List<Map<String,String>> diskSnapshots = grid.searchRes("snapshot.vdiskid", vDiskId);
            if(diskSnapshots.size() > 0){
                throw new SystemException("该磁盘含有磁盘快照,禁止挂载到虚拟机");
            }
        } catch (Exception e) {
            logger.error("虚拟磁盘挂载到虚拟机业务层异常",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, 
                    "虚拟磁盘挂载到虚拟机", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        // logId is set only inside the job phase; if that phase fails before saveLog, the later
        // failure handlers receive null.
        String startid = SystemUtil.getUUID();
        String logId = null;
        String devName = null;
        try {
            Map<String,Object> jobparams = new HashMap<String,Object>();
            Map<String,Object> jobargs = new HashMap<String,Object>();
            //如果当前虚拟机处于启动状态，需要将虚拟磁盘挂载到虚拟机中
            if("1".equals(vmInfo.get("vm.state"))){
                // On a running VM, a shared disk always gets a new name from genNewShareDiskName,
                // and a local disk uses the requested device name or the next generated one.
                if("sharedisk".equals(vDiskInfo.get("vdisk.dev.type"))) {
                    devName = VmDisk.genNewShareDiskName(vmId);
                } else {
                    if(params.containsKey("vdisk.devname")) {
                        devName = (String)params.get("vdisk.devname");
                    } else {
                        devName = VmDisk.genNewDiskName(vmId);
                    }
                }
                logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟磁盘挂载到虚拟机", "实际参数："+params.toString(), "2", startid, "");
                jobparams.put("vmId", vmId);
                jobparams.put("hostId", vmInfo.get("vm.hostid"));
                jobparams.put("vdiskId", vDiskId);
                // The CEPH storage id is trimmed the same way as in addVdisk, but here the monitor
                // address is sent for every storage type.
                String storageId = storage.get("storage.id");
                if("CEPH".equals(storage.get("storage.type"))) {
                    storageId = storageId.replaceFirst("_" + storage.get("storage.location"), "");
                }
                jobparams.put("storageId", storageId);
                jobparams.put("monitor",storage.get("storage.ceph.monitorip"));  
                jobparams.put("storageLocation",storage.get("storage.location"));
                jobparams.put("storageType",storage.get("storage.type"));
                jobparams.put("storageFileType",storage.get("storage.file.type"));
                //共享磁盘或直接指定盘符
                jobparams.put("vdiskDevType", vDiskInfo.get("vdisk.dev.type"));
                jobparams.put("vdiskName",devName);
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);
                // mountShareDisk is used for both shared and local disks; vdiskDevType tells the
                // job which kind it is handling.
                JobRunUtil.executeJob("mountShareDisk",jobargs);
            } else {
                // A stopped VM needs no host work, so only a log entry is written and the grid
                // update below completes the mount.
                logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟磁盘挂载到虚拟机", "实际参数："+params.toString(), "0", "", "");
            }
        } catch (Exception e) {
            logger.error("虚拟磁盘挂载到虚拟机job调用异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        //2.更新数据库中虚拟磁盘信息
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            if("sharedisk".equals(vDiskInfo.get("vdisk.dev.type"))) {
                grid.addRelation(vmId, vDiskId, "vm_sharedisk_mount");
            } else {
                // For a stopped VM no device name was chosen in the job phase, so one is chosen
                // here the same way; for a running VM the name sent to the job is the one stored.
                if(devName == null && "disk".equals(vDiskInfo.get("vdisk.dev.type"))) {
                    devName = params.containsKey("vdisk.devname") ? (String)params.get("vdisk.devname") : VmDisk.genNewDiskName(vmId);
                }
                // vdisk.vmid is set for any non-shared type, but the device name is written only
                // for type "disk".
                grid.setAttribute(vDiskId, "vdisk.vmid", "String",vmId);
                if("disk".equals(vDiskInfo.get("vdisk.dev.type"))) {
                    grid.setAttribute(vDiskId, "vdisk.devname", "String", devName);
                }
                
            }

            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("虚拟磁盘挂载到虚拟机保存至数据库层异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        // The startid is returned even for a stopped VM, where no job was started with it.
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("startid", startid);
        return resultMap;
    }
    
    /**
     * (non-Javadoc)
     * @see com.cloud.resource.IVmDisk#umountVdisk(java.util.Map)
     *@方法功能说明：将磁盘从指定虚拟机上卸载
     *@param params 参数集
     *@return  Map<String,String>
     */
    @Override
    public Map<String, String> umountVdisk(Map params) {
        // Detaches a disk from a VM: validation, an umountVDisk job when the VM is running, then
        // removal of the grid link. It returns null rather than a startid.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String handlers_ip = (String)params.get("handlers_ip");
        String handlers = (String)params.get("handlers");
        String vmId = (String)params.get("vdisk.vmid");
        String vmName = null;
        String vDiskId = (String)params.get("vdisk.id");
        Map<String,String> vm = null;
        Map<String,String> vdisk = null;
        Map<String,String> storage = null;
        try {
            // 参数校验
            ResParamUtil.checkResId("虚拟机编号", vmId);
            ResParamUtil.checkResId("虚拟磁盘编号", vDiskId);
            vm = grid.getResInfo(vmId);
            vmName = vm.get("vm.name");
            DataUtil.checkVmLocked(vm);
            // Only stopped ("0") or running ("1") VMs qualify; any other state, including null, is
            // rejected.
            if(!("0".equals(vm.get("vm.state")) || "1".equals(vm.get("vm.state")))) {
                throw new SystemException("只能在运行或停止状态卸载虚拟磁盘");
            }
            vdisk = grid.getResInfo(vDiskId);
            // The system disk is recognised by either its name or its device name being "vda".
            if("vda".equals(vdisk.get("vdisk.name")) || "vda".equals(vdisk.get("vdisk.devname"))) {
                throw new SystemException("系统盘不允许卸载");
            }
            //快照存在，那么不能卸载磁盘
            List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", vmId);
            // Any snapshot of the VM blocks detaching, even one that does not include this disk.
            if(snapShots.size() > 0){
                throw new SystemException("该虚拟磁盘所属虚拟机存在快照,不允许卸载磁盘");
            }
            // The storage record is needed only for the location sent to the umount job.
            storage = grid.getResInfo(vm.get("vm.storageid"));
        } catch (Exception e) {
            logger.error("虚拟磁盘从虚拟机卸载业务校验异常",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, 
                    "虚拟磁盘从虚拟机卸载校验", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        
        // The startid is created but not returned, since this method returns null.
        String startid = SystemUtil.getUUID();
        String logId = null;
        try {
            Map<String,Object> jobparams = new HashMap<String,Object>();
            Map<String,Object> jobargs = new HashMap<String,Object>();
            // A running VM needs the disk unmounted on its host first; a stopped VM only gets a
            // log entry before the grid update.
            if("1".equals(vm.get("vm.state"))){
                //1.将虚拟磁盘从虚拟机上卸载
                logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟磁盘从虚拟机卸载", "实际参数："+params.toString(), "2", startid, "");
                jobparams.put("vmId",vmId);
                jobparams.put("hostId", vm.get("vm.hostid"));
                jobparams.put("vm.state", vm.get("vm.state"));
                jobparams.put("storage.location",storage.get("storage.location"));
                jobparams.put("vdiskId", vDiskId);
                
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);
                JobRunUtil.executeJob("umountVDisk", jobargs);
            } else {
                logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟磁盘从虚拟机卸载", "实际参数："+params.toString(), "0", "", "");
            }
        } catch (Exception e) {
            logger.error("虚拟磁盘从虚拟机卸载job调用异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        //去掉关联
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            // A shared disk loses its vm_sharedisk_mount relation, as mountVdisk added it. A local
            // disk is cleared to "", which the null-or-empty checks in deleteVdisk, editVdiskInfo
            // and mountVdisk treat as a disk with no VM.
            if("sharedisk".equals(vdisk.get("vdisk.dev.type"))) {
                grid.deleteRelation(vmId, vDiskId, "vm_sharedisk_mount");
            } else {
                grid.setAttribute(vDiskId, "vdisk.vmid", "String","");
                grid.setAttribute(vDiskId, "vdisk.devname", "String","");
            }
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("虚拟磁盘从虚拟机卸载操作数据库异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        return null;
    }
    
    /**
     * Searches disk records by the remaining params, with paging when page.startnum or
     * page.everypagenum is present. Either way the list is taken from result and replaced with the
     * output of DataUtil.addNametoResInfo.
     */
    @Override
    public Map<String, Object> searchVdisk(Map<String, String> params) {
        String handlers_ip = params.get("handlers_ip");
        String handlers = params.get("handlers");
        Map<String, Object> resMap = new HashMap<String, Object>();
        // handlers and handlers_ip are removed from the caller's map before it is passed to the
        // search, so they are not used as criteria; the caller's map is changed as a side effect.
        params.remove("handlers_ip");
        params.remove("handlers");
        try {
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            if (params.containsKey("page.startnum") || 
                    params.containsKey("page.everypagenum")) {// 存在分页参数时，查询分页信息
                resMap = grid.searchResForPage(params, "vdisk");
            } else {
                List<Map<String, String>> list = grid.searchResBylike(params, "vdisk");
                resMap.put("result", list);
            }
            // The paged call returns its own map, which becomes resMap, so it must hold its rows
            // under "result" for this step to work.
            List<Map<String, String>> resList = (List)resMap.get("result");
            resMap.put("result", DataUtil.addNametoResInfo(resList));
            return resMap;
        } catch (Exception e) {
            logger.error("查询虚拟磁盘业务异常：",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(handlers, params.get("vmId"), "", handlers_ip, 
                    "查询虚拟机磁盘", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }

    /**
     * Lists the disks of several VMs in one query against the modelattribute table, joined with
     * current machine data for used disk size. It returns one map per disk with the VM id, used
     * size, disk id, name and size.
     */
    @Override
    public Map<String, Object> searchVmsVdisks(Map params) {
        Map<String, Object> resMap = new HashMap<String, Object>();
        List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS); 
        try {
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            List<String> idList = (List<String>) params.get("vdisk.vmids");
            // An empty or missing vdisk.vmids list is rejected, which also keeps the placeholder
            // trimming below from running on an empty string.
            if (idList == null || idList.isEmpty()) {
                throw new SystemException("虚拟机ID集合参数vdisk.vmids不能为空");
            }
            // One "?," is appended per id and the last comma is cut off, so three ids give
            // "IN(?,?,?)", and the ids are passed as bind values rather than being joined into the
            // SQL text.
            StringBuffer pi = new StringBuffer();
            String query = "select t.*,m.disk_used_size from modelattribute t LEFT JOIN mem_db.m_machinedata_current m on  " +
                    "t.ATTRVALUE=m.machineid where ATTRNAME='vdisk.vmid' and ATTRVALUE IN(";
            for (String s : idList) {
                pi.append("?,");
            }
            String pr = pi.toString();
            pr = pr.substring(0, pr.length() - 1);
            query += (pr + ")");
            // The rows come back with upper-case column names such as ATTRVALUE, ID and
            // DISK_USED_SIZE, which are mapped below to the dotted keys used elsewhere.
            List<Map> vdisksList = grid.searchData(idList.toArray(), query);
            for (Map map : vdisksList) {
                Map<String, Object> tansMap = new HashMap<String, Object>();
                tansMap.put("vm.id", map.get("ATTRVALUE"));
                tansMap.put("vm.diskusedsize", map.get("DISK_USED_SIZE"));
                tansMap.put("vdisk.id", map.get("ID"));
                // Each disk needs two further attribute reads, one for the name and one for the
                // size, so the number of grid calls grows with the number of disks found.
                tansMap.put("vdisk.name", grid.getAttibuteValue(map.get("ID").toString(), "vdisk.name"));
                tansMap.put("vdisk.size", grid.getAttibuteValue(map.get("ID").toString(), "vdisk.size"));
                result.add(tansMap);
            }
            resMap.put("result", result);
            return resMap;
        } catch (Exception e) {
            logger.error("批量查询虚拟磁盘业务异常：",e);
            String errorInfo = null != e.getMessage() ? e.getMessage() : SystemUtil.getStackTrace(e);//记录系统日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", 
                    params.get("handlers_ip"), "批量查询虚拟机磁盘", "实际参数："+params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }finally {
            if (db != null) {
                db.close();
            }
        }
    }

}

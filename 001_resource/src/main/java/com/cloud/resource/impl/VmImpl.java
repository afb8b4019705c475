package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.IVmBackUp;
import com.cloud.resource.IVmSnapShot;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmDelete;
import com.cloud.resource.impl.fun.VmVnic;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search and delete for VMs. Neither method touches the grid until its parameters have been read,
 * so failures can still be logged with the caller's handlers and IP.
 */
public class VmImpl implements IVm {

    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    /**
     * These sort fields go through grid.searchSortForPage instead of the normal paged search.
     */
    static List<String> fullSearchFieldName = new ArrayList<String>();

    static {
        fullSearchFieldName.add("vm.vcpu.num");
        fullSearchFieldName.add("vm.memory.actual");
        fullSearchFieldName.add("vm.firstip");
        fullSearchFieldName.add("vdisk.size");
        fullSearchFieldName.add("vm.hostid");
    }

    @Override
    public Map<String, Object> search(Map params) {
        // Read before the non-paged branch removes them from params, so the catch block can still
        // log them.
        String handlers_ip = (String) params.get("handlers_ip");
        String handlers = (String) params.get("handlers");
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            //分页查询
            if (params.containsKey("page.startnum") || params.containsKey("page.everypagenum")) {
                String searchOrderby = (String) params.get("search.orderby");
                //模糊排序查询
                if (fullSearchFieldName.contains(searchOrderby) || "true".equals(params.get("vm.hostid.isfullstr"))) {
                    String orderbyType = "DESC";
                    if ("vm.firstip".equals(searchOrderby)) {
                        // Sorting by first IP also sets obj.ip and obj.type="vm.id" and uses
                        // ascending order.
                        params.put("obj.ip", true);
                        params.put("obj.type", "vm.id");
                        orderbyType = "ASC";
                    }
                    resMap = grid.searchSortForPage(params, orderbyType);
                } else {
                    //常规排序查询
                    resMap = grid.searchResForPage(params, "vm");
                }
            } else {
                // Removed so the like search does not treat the caller identity as filter fields.
                params.remove("handlers_ip");
                params.remove("handlers");
                List<Map<String, String>> list = grid.searchResBylike(params,"vm");
                resMap.put("result", list);
            }

            List<Map<String, String>> vms = (List<Map<String, String>>) resMap.get("result");
            Map<String, String> insertMap = new HashMap<String, String>();
            for (Map<String, String> vmi : vms) {
                // The VNC password is stripped from every returned row.
                vmi.remove("vm.vncpasswd");
                List<Map<String, String>> list = grid.searchRes("vnic.vmid", vmi.get("vm.id"));
                String mix = "";
                int i = 0;
                // Joins the non-empty vnic IPs with commas. i counts only the IPs that were
                // appended, so skipping an empty one can leave a trailing comma. With IPs a, "", c
                // you get "a," and then "c," because i=1 is not size-1=2. That gives "a,c,", which
                // the trim below turns into "a,c".
                for (Map<String, String> map : list) {
                    if (map.get("vnic.ipaddress") == null || "".equals(map.get("vnic.ipaddress"))) {
                        continue; 
                    }
                    if (list.size() == 1) {
                        mix += map.get("vnic.ipaddress");
                    } else {
                        mix += i == (list.size() - 1) ? map.get("vnic.ipaddress") : map.get("vnic.ipaddress") + ",";
                        i++;
                    }
                }
                if (mix.length() > 0 && ",".equals(mix.substring(mix.length() - 1, mix.length()))) {
                    mix = mix.substring(0, mix.length() - 1);
                }
                vmi.put("vm.ipaddress", mix);
                if (!vmi.containsKey("vm.ips")) {
                    insertMap.put(vmi.get("vm.id"), mix);
                }
            }

            List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
            // Replaces the result list with the copy returned by DataUtil.addNametoResInfo.
            resMap.put("result", DataUtil.addNametoResInfo(resList));
            return resMap;
        } catch (Exception e) {
            logger.error("查询虚拟机业务层异常：", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // Any failure is logged with result "1" and the original parameters, then rethrown as
            // SystemException.
            SystemLogUtil.saveLog(handlers,"","",handlers_ip,"查询虚拟机","实际参数："+params.toString(),"1" , "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }


    @Override
    public Map<String, Object> delete(Map<String, Object> params) {
        String vmId = null;
        String vmName = null;
        IGridData grid = getGridData();
        Map<String, String> vmInfo = null;
        String storageId = null;
        List<String> scheduleHostIds = null;
        List<Map<String, String>> vmBackups = new ArrayList<Map<String, String>>();
        List<Map<String, String>> vmSnapshots = new ArrayList<Map<String, String>>();
        List<Map<String, String>> vdiskList = null;
        // This is validation only; nothing is deleted yet. Backups and snapshots are looked up
        // before validateDeleteParams runs. Any failure here logs result "1" and aborts the
        // delete.
        try {
            vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
            vmId = (String) params.get("vm.id");
            vmBackups = grid.searchRes("backup.vmid", vmId);
            vmSnapshots = grid.searchRes("snapshot.vmid", vmId);
            vmInfo = VmDelete.validateDeleteParams(params, grid);
            storageId = vmInfo.get("vm.storageid");
            scheduleHostIds = DataUtil.findHostListByStorage(storageId);
            DataUtil.checkCephOptAllow(storageId);
            vdiskList = getGridData().searchRes("vdisk.vmid", vmId);
        } catch (Exception e) {
            logger.error("删除虚拟机业务校验异常",e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"),vmId,vmName,params.get("handlers_ip"),"删除虚拟机","实际参数："+params.toString(),"1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        String clusterIdstr = (String) params.get("vm.clusterid");
        // If the VM has no storage id, the cluster's default storage is used and written back into
        // params.
        if (storageId == null) {
            Map<String,String> cluster = grid.getResInfo(clusterIdstr);
            storageId = cluster.get("cluster.storage.defaultid");
            params.put("vm.storageid", storageId);
        }
        // Backups are removed before any disk. A failure on any backup aborts the whole delete, so
        // the VM's disks and DB rows stay in place.
        if (vmBackups.size()>0) {
            try {
                IVmBackUp vmBackup = (IVmBackUp) Activator.getReferenceService(IVmBackUp.class.getName());
                for (Map<String,String> backup:vmBackups) {
                    Map<String,Object> deleteBackupParams = new HashMap<String,Object>();
                    deleteBackupParams.put("backup.id",backup.get("backup.id"));
                    deleteBackupParams.put("backup.vmid",vmId);
                    deleteBackupParams.put("handlers_ip",params.get("handlers_ip"));
                    deleteBackupParams.put("handlers",params.get("handlers"));
                    vmBackup.deleteVmBackUp(deleteBackupParams);
                    String backupStrageId = backup.get("backup.storage");
                    Map<String,String> backStorageMap = grid.getResInfo(backupStrageId);
                    // The extra LV cleanup only runs for FCSAN/ISCSI backup storage that differs
                    // from the VM's own storage.
                    if (("FCSAN".equals(backStorageMap.get("storage.type")) || "ISCSI".equals(backStorageMap.get("storage.type")))
                            && !backupStrageId.equals(storageId)) {
                        List<String> lvIdList = new ArrayList<String>();
                        for (Map<String, String> vdiskMap : vdiskList) {
                            //删除与存储待删除目标备份文件
                            String buckupId = backup.get("backup.id");
                            // The backup LV name is the vdisk id, then ".bak.", then the first 8
                            // characters of the backup id. For example, vdisk v1 and backup
                            // 1234abcd-ef... give "v1.bak.1234abcd". A backup id shorter than 8
                            // characters throws here and aborts the delete.
                            String backupLvName = vdiskMap.get("vdisk.id") + ".bak." + buckupId.substring(0, 8);
                            lvIdList.add(backupLvName);
                        }
                        DataUtil.syncLvDmClean(backupStrageId, lvIdList, "true");
                    }
                }
            } catch (Exception e) {
                logger.error("删除虚拟机备份异常",e);
                String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
                SystemLogUtil.saveLog(params.get("handlers"), vmId,vmName,params.get("handlers_ip"),"删除虚拟机","实际参数："+params.toString(),"1", "", errorInfo);
                throw new SystemException(e.getMessage());
            }
        }
        // This records that snapshots were deleted. Block storage below then uses it to find the
        // host that ran the snapshot deletion.
        boolean deleteSnap =false;
        if (vmSnapshots.size()>0) {
            deleteSnap =true;
            try {
                IVmSnapShot vmSnapshot = (IVmSnapShot) Activator.getReferenceService(IVmSnapShot.class.getName());
                for (Map<String,String> snapShot:vmSnapshots) {
                    Map<String,Object> deleteSnapshotParams = new HashMap<String,Object>();
                    deleteSnapshotParams.put("snapshot.id",snapShot.get("snapshot.id"));
                    deleteSnapshotParams.put("handlers_ip",params.get("handlers_ip"));
                    deleteSnapshotParams.put("handlers",params.get("handlers"));
                    vmSnapshot.deleteVmSnapshot(deleteSnapshotParams);
                }
            } catch (Exception e) {
                logger.error("删除虚拟机快照异常",e);
                String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
                SystemLogUtil.saveLog(params.get("handlers"), vmId,vmName,params.get("handlers_ip"),"删除虚拟机","实际参数："+params.toString(),"1", "", errorInfo);
                throw new SystemException(e.getMessage());
            }
        }

        // A VM that still has disks on its old storage first gets a vmDelete job against that
        // storage, using that storage's hosts. Failures go to DataUtil.handleExceptionAndSysLog
        // instead of the outer log.
        if (vmInfo.containsKey("vm.oldstorageid")) {
            String startid = SystemUtil.getUUID();
            String logId = "";
            if (vdiskList != null && vdiskList.size() > 0) {
                // Result "2" together with startid ties this log entry to the job's run steps.
                // Result "0" below is written when there are no disks and no job runs.
                logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "旧存储虚拟机删除", "实际参数：" + params.toString(),"2", startid, "");
                try {
                    Map<String, Object> jobparams = new HashMap<String, Object>();
                    jobparams.put("vmId", vmId);
                    jobparams.put("storageId", vmInfo.get("vm.oldstorageid"));
                    List<String> scheduleHostIdsByOldStorage = DataUtil.findHostListByStorage(vmInfo.get("vm.oldstorageid"));
                    Map<String, String> storage = grid.getResInfo(vmInfo.get("vm.oldstorageid"));
                    String storageLocation = storage.get("storage.location");
                    String storageType = storage.get("storage.file.type");
                    if (storageLocation == null || storageLocation.trim().equals("")) {
                        throw new SystemException("存储" + vmInfo.get("vm.oldstorageid") + "未绑定卷组");
                    }

                    jobparams.put("storage.location", storageLocation);
                    String clusterId = vmInfo.get("vm.clusterid");
                    jobparams.put("clusterId", clusterId);
                    jobparams.put("storageType", storageType);
                    jobparams.put("vdiskList", vdiskList);
                    jobparams.put("scheduleHostIds", scheduleHostIdsByOldStorage);
                    Map<String, Object> jobargs = new HashMap<String, Object>();
                    jobargs.put("jobparams", jobparams);
                    jobargs.put("startid", startid);
                    JobRunUtil.executeJob("vmDelete", jobargs, 120000L);
                    // 快存储虚机磁盘删除后计算lv待删除新状态集合
                    if ("FCSAN".equals(storage.get("storage.type")) || "ISCSI".equals(storage.get("storage.type"))) {
                        List<String> lvIdList = new ArrayList<String>();
                        for (Map<String, String> vdiskMap : vdiskList) {
                            lvIdList.add(vdiskMap.get("vdisk.id"));
                        }
                        DataUtil.syncLvDmClean(vmInfo.get("vm.oldstorageid"), lvIdList, "false");
                    }
                } catch (Exception e) {
                    logger.error("删除旧存储虚拟机job调用异常:", e);
                    DataUtil.handleExceptionAndSysLog(e, logId);
                }
            } else {
                logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "旧存储虚拟机删除", "实际参数：" + params.toString(),"0", "", "");
            }
        }

        // This startid is the one returned to the caller. When the VM has no disks, no job uses
        // it.
        String startid = SystemUtil.getUUID();
        String logId = "";
        if (vdiskList != null && vdiskList.size() > 0) {
            logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "虚拟机删除", "实际参数：" + params.toString(),"2", startid, "");
            try {
                Map<String, Object> jobparams = new HashMap<String, Object>();
                jobparams.put("vmId", vmId);
                jobparams.put("storageId", vmInfo.get("vm.storageid"));
                Map<String, String> storage = grid.getResInfo(storageId);
                String storageLocation = storage.get("storage.location");
                String storageType = storage.get("storage.file.type");
                if (storageLocation == null || storageLocation.trim().equals("")) {
                    throw new SystemException("存储" + storageId + "未绑定卷组");
                }
                String delSnapHostId = "";
                // For block storage after snapshot deletion, the disk job gets vm.hostid. Its
                // value is the run_host of the most recent successful "删除快照" step for this VM, or
                // "" if there is none.
                if (deleteSnap && ("FCSAN".equals(storage.get("storage.type")) || "ISCSI".equals(storage.get("storage.type")))) {
                    String sql = "select run.run_host from cloud_system_log log,jobrunstep run where run.startid=log.jobstartid and run.step_name='删除快照' and log.obj_id=? and log.operate_result='0' and log.operate_type='删除虚拟机快照'"
                            + "  order by log.record_time desc limit 1";
                    List<Map> resultList = grid.searchData(new Object[] { vmId }, sql);
                    if (resultList != null && resultList.size() == 1) {
                        delSnapHostId = (String) resultList.get(0).get("RUN_HOST");
                    }
                    jobparams.put("vm.hostid", delSnapHostId);
                }
                jobparams.put("storage.location", storageLocation);
                String clusterId = vmInfo.get("vm.clusterid");
                jobparams.put("clusterId", clusterId);
                jobparams.put("storageType", storageType);
                jobparams.put("vdiskList", vdiskList);
                jobparams.put("scheduleHostIds", scheduleHostIds);
                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);
                // optlock is set before the job and reset to 0 in finally, so it is released even
                // when the job or the LV sync fails.
                grid.setAttribute(vmId, "vm.optlock", "Long", "16");
                JobRunUtil.executeJob("vmDelete", jobargs, 120000L);
                //快存储虚机磁盘删除后计算lv待删除新状态集合
                if ("FCSAN".equals(storage.get("storage.type")) || "ISCSI".equals(storage.get("storage.type"))) {
                    List<String> lvIdList = new ArrayList<String>();
                    for (Map<String, String> vdiskMap : vdiskList) {
                        lvIdList.add(vdiskMap.get("vdisk.id"));
                    }
                    DataUtil.syncLvDmClean(storageId, lvIdList, "false");
                }
            } catch (Exception e) {
                logger.error("删除虚拟机job调用异常:", e);
                DataUtil.handleExceptionAndSysLog(e, logId);
            } finally {
                grid.setAttribute(vmId, "vm.optlock", "Long", "0");
            }
        } else {
            logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "虚拟机删除", "实际参数：" + params.toString(),"0", "", "");
        }

        // 删除与虚拟机匹配的Neutron网络中的端口
        List<Map<String,String>> networkCards = grid.searchRes("vnic.vmid",vmId);
        for (Map nic :networkCards) {
            try {
                // Only sdn vnics with a port id qualify, and only when Neutron runs in "plugin"
                // mode.
                if ("sdn".equals(nic.get("vnic.network.type")) && nic.get("vnic.portid")!= null && !"".equals(nic.get("vnic.portid")) && "plugin".equals(NeutronSdk.getNeutronModel())) {
                    String oldHost = "";
                    // The port's binding host has to be read before the port is deleted, because
                    // after that the port can no longer be queried. It stays "" unless Neutron
                    // answers "200".
                    if ("true".equals(nic.get("vnic.isovshybrid"))) {
                        Map<String, Object> rest = new HashMap<String, Object>();
                        rest.put("id", nic.get("vnic.portid"));
                        Map<String, Object> neutron = NeutronSdk.get(rest, "ports", "获取端口");
                        if ("200".equals(neutron.get("status"))) {
                            MorphDynaBean port = (MorphDynaBean)neutron.get("port");
                            oldHost = (String)port.get("binding:host_id");
                        }
                    }
                    Map<String, Object> restParams = new HashMap<String, Object>();
                    restParams.put("id", nic.get("vnic.portid"));
                    NeutronSdk.delete(restParams,"ports", "删除端口");
                    if ("true".equals(nic.get("vnic.isovshybrid"))) {
                        try {
                            VmVnic.setVnicOvsHybrid(vmId, (String) nic.get("vnic.macaddress"), oldHost, "", (String) nic.get("vnic.portid"), "delete");
                        } catch (Exception e) {
                            // 容错：端口状态修改失败不影响整个删除流程
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("删除Neutron端口失败:",e);
            }
        }

        // 从数据库中删除与当前虚拟机相关的数据
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        // All VM rows are removed in one transaction, and any failure rolls back the whole
        // removal. The error is reported against the last log entry written above.
        try {
            trans.start(); 
            VmDelete.deleteAllVmDataFromDb(vmId, grid);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("从数据库中删除虚拟机信息异常:", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> retMap = new HashMap<String, Object>();
        retMap.put("startid", startid);
        return retMap;
    }

}

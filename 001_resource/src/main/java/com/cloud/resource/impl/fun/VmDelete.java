/*
 * Supports VM deletion and cleanup after a VM moves to other storage. validateDeleteParams checks
 * the VM's state, its lock, any child images and any scheduling rules, then returns the VM record
 * to the caller. deleteAllVmDataFromDb removes the VM's relations, releases NIC IP addresses, and
 * deletes the NIC, disk and VM records. migrateStorageRollback saves a log entry and starts an
 * asynchronous "vmDelete" job for the VM's disks on the old storage. For FCSAN and ISCSI storage
 * it also syncs the LVs. It then removes the migration marker attributes from the VM inside a
 * transaction.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IScheduleRuleData;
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

public class VmDelete {
    private static final Logger logger = LoggerFactory.getLogger(VmDelete.class);

    /**
     * Throws SystemException on the first failed rule. On success it returns the VM record it
     * already loaded, so the caller does not need to look it up again.
     */
    public static Map<String, String> validateDeleteParams(Map params, IGridData grid) {
        String vmIdstr = (String) params.get("vm.id");
        Map<String, String> vmInfo = grid.getResInfo(vmIdstr);
        // Only states "0" and "-2" pass; the message names them as stopped and creation-failed.
        if (!"0".equals(vmInfo.get("vm.state")) && !"-2".equals(vmInfo.get("vm.state"))) {
            throw new SystemException("只有状态为'停止'、'创建失败'的虚拟机才能被删除！");
        }
        DataUtil.checkVmLocked(vmInfo);

        String vmName = vmInfo.get("vm.name");

        Map<String, String> searchParams = new HashMap<String, String>();
        // These criteria find VMs that use this VM as their source and have type "sub". The search
        // runs only when this VM's type is "parent".
        searchParams.put("vm.source.vm", vmIdstr);
        searchParams.put("vm.qemu.type", "sub");
        if (vmInfo.get("vm.qemu.type").equals("parent")) {
            List<Map<String, String>> vmList = grid.searchResByType(searchParams, "vm");
            if (vmList.size() > 0) {
                throw new SystemException("虚拟机:" + vmName + "有子镜像存在，不允许删除");
            }
        }

        IScheduleRuleData schedule = (IScheduleRuleData) Activator.getReferenceService(IScheduleRuleData.class.getName());

        Map<String, Object> ruleParams = new HashMap<String, Object>();
        ruleParams.put("rule.objid1", vmIdstr);
        // A scheduling rule whose "rule.objid1" is this VM blocks deletion until the rule is
        // removed.
        List<Map> rules = schedule.searchVmRule(ruleParams);

        if (rules.size() > 0) {
            throw new SystemException("虚拟机:" + vmName + "有存在调度规则,请先删除规则");
        }
        return vmInfo;
    }

    /**
     * Deletion order is relations, then NICs, then disks, and the VM record last.
     */
    public static void deleteAllVmDataFromDb(String vmId, IGridData grid) {
        //查询删除该虚拟机相关联的信息
        grid.deleteAllRelationsById1(vmId);

        List<Map<String, String>> networkCards = grid.searchRes("vnic.vmid", vmId);
        List<Map<String, String>> disks = grid.searchRes("vdisk.vmid", vmId);

        for (Map nic : networkCards) {
            // A NIC with no IP, or an empty one, is deleted without touching the IP pool;
            // otherwise the IP is marked "0" through IpInfoUtil.
            if (nic.containsKey("vnic.ipaddress") && !ResParamUtil.isNullOrEmpty(nic.get("vnic.ipaddress").toString())) {
                IpInfoUtil.updateIp(nic.get("vnic.ipaddress").toString(), "0");
            }

            grid.deleteResInfo(nic.get("vnic.id").toString());
        }

        if (disks.size() > 0) {
            for (Map disk : disks) {
                grid.deleteResInfo(disk.get("vdisk.id").toString());
            }
        }

        grid.deleteResInfo(vmId);
    }

    /**
     * 虚拟机跨存储迁移成功后，显示虚拟机 解除原存储磁盘的绑定
     */
    public static void migrateStorageRollback(Map<String, Object> params, IGridData grid) {
        // logId keeps its initial value unless the log is saved, and the same value is passed to
        // the exception handler below.
        String logId = "";
        String startid = SystemUtil.getUUID();
        Map<String, String> vmInfo = null;
        String oldstorageId = null;
        List<String> scheduleHostIds = null;

        try {
            ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            String vmId = (String) params.get("vm.id");
            vmInfo = grid.getResInfo(vmId);
            oldstorageId = vmInfo.get("vm.oldstorageid");
            //原存储所connnstorage下挂载的物理机
            scheduleHostIds = DataUtil.findHostListByStorage(oldstorageId);

            List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmInfo.get("vm.id"));
            // If the VM has no disks, no log or job is created, but the migration attributes are
            // still removed below.
            if (vdiskList != null && vdiskList.size() > 0) {
                //创建日志，等待后续实际job异步执行结果再更新
                logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"), params.get("handlers_ip"),
                        "释放虚拟机原存储磁盘", "实际参数：" + params.toString(), "2", startid, "");

                Map jobparams = new HashMap();
                jobparams.put("vmId", vmId);
                jobparams.put("storageId", oldstorageId);

                Map<String, String> storage = grid.getResInfo(oldstorageId);
                String storageLocation = storage.get("storage.location");
                String storageType = storage.get("storage.file.type");
                // A storage without a location cannot be cleaned; the exception goes to the catch
                // below, which records it against the log.
                if (storageLocation == null || storageLocation.trim().equals("")) {
                    throw new SystemException("存储" + oldstorageId + "未绑定卷组");
                }

                jobparams.put("storage.location", storageLocation);

                String clusterId = vmInfo.get("vm.clusterid");
                jobparams.put("clusterId", clusterId);
                jobparams.put("storageType", storageType);
                jobparams.put("vdiskList", vdiskList);
                jobparams.put("scheduleHostIds", scheduleHostIds);
                Map jobargs = new HashMap();
                jobargs.put("jobparams", jobparams);
                // startid is shared by the log entry and the job arguments, which links the job's
                // result to the log.
                jobargs.put("startid", startid);

                JobRunUtil.executeJob("vmDelete", jobargs);

                //lv同步到实例   如原存储&存储类型
                if ("FCSAN".equals(storage.get("storage.type")) || "ISCSI".equals(storage.get("storage.type"))) {
                    List<String> lvIdList = new ArrayList<>();
                    for (Map<String, String> vdiskMap : vdiskList)
                        lvIdList.add(vdiskMap.get("vdisk.id"));
                    DataUtil.syncLvDmClean(oldstorageId, lvIdList, "false");
                }
            }
        } catch (Exception e) {
            // Errors are logged and handled but not rethrown, so the attribute cleanup below
            // always runs.
            logger.error("虚拟机跨存储迁移成功后释放原存储上磁盘job异常", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        // A separate transaction removes both attributes together; on failure it rolls back and
        // only logs, and the method still returns normally.
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            //删除虚拟机属性
            grid.deleteAttribute(vmInfo.get("vm.id"), "vm.oldstorageid");
            grid.deleteAttribute(vmInfo.get("vm.id"), "vm.migratestorage.time");
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("删除虚拟磁盘DB异常", e);
        }

    }
}

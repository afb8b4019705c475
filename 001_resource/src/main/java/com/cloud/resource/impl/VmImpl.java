/*
 * Implements the VM service behind IVm by checking requests against VM, host, storage and vNIC
 * records held in the IGridData service, recording each operation through SystemLogUtil and
 * handing the work on hosts to named jobs. Most public methods run in phases: a validation block
 * whose failures are logged with result "1" and rethrown as SystemException, then a phase that
 * logs the operation, sets vm.optlock and starts a job, and in some methods a database phase
 * inside an ITransactionManager start/commit/rollback. Synchronous jobs go through
 * JobRunUtil.executeJob and return a result map. Queued jobs go through the "jobThread"
 * JobThreadUtil bean, whose addJob returns the start id handed back to the caller. The grid
 * attributes vm.state, vm.optlock and vm.hostid are the shared state that most operations check
 * before running and update around their jobs.
 */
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
import com.cloud.resource.impl.fun.VmInstall;
import com.cloud.xml.domain.VMDomain;
import java.security.SecureRandom;
import net.sf.json.JSONArray;
import com.cloud.resource.impl.fun.IpInfoUtil;
import com.cloud.resource.impl.fun.VmClone;
import com.cloud.resource.impl.fun.VmCloneFromVdisk;
import com.cloud.resource.impl.fun.VmConnection;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.SpringUtil;
import com.cloud.resource.impl.fun.VmStart;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.cloud.resource.impl.fun.VmMigrate;
import com.cloud.resource.util.FileUtil;
import com.grid.gridinfo.IMonitorData;
import java.util.Iterator;
import com.cloud.resource.impl.fun.VmInfoModify;
import com.cloud.resource.impl.fun.VmImport;
import com.cloud.resource.impl.fun.VmPersonalizedOs;
import com.cloud.xml.domain.VmMedatDataXml;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.math.BigDecimal;
import com.cloud.resource.impl.fun.CustomTableUtil;
import com.cloud.resource.impl.fun.HeterogenousVmImport;
import com.cloud.resource.impl.fun.VmDisk;
import com.cloud.resource.impl.fun.VmTemplate;
import org.osgi.framework.ServiceException;
import com.platform.database.DBAccessOperate;

public class VmImpl implements IVm {
    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    /**
     * Order-by fields that make search use grid.searchSortForPage instead of the plain paged
     * search. The static block below fills the list once, and in this class it is only read, by
     * search.
     */
    static List<String> fullSearchFieldName = new ArrayList<String>();

    static {
        fullSearchFieldName.add("vm.vcpu.num");
        fullSearchFieldName.add("vm.memory.actual");
        fullSearchFieldName.add("vm.firstip");
        fullSearchFieldName.add("vdisk.size");
        fullSearchFieldName.add("vm.hostid");
    }

    /**
     * Builds the VM list in three steps. With a page key present it runs a paged search, choosing
     * the sorted variant for the listed fields or when vm.hostid.isfullstr is "true"; otherwise it
     * runs an unpaged like-search. It then blanks secrets and joins vNIC addresses for each row,
     * and finally adds display names through DataUtil.addNametoResInfo. Any exception is logged
     * with result "1" and rethrown as SystemException.
     */
    @Override
    public Map<String, Object> search(Map params) {
        // Both handler values are read before the try block, so the catch can still log them after
        // the unpaged branch has removed them from params.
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
                    // Sorted paging defaults to descending order. Only vm.firstip flips it to
                    // ascending, and that key also adds the obj.ip and obj.type hints to the query
                    // parameters.
                    String orderbyType = "DESC";
                    if ("vm.firstip".equals(searchOrderby)) {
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
                // The caller's identity fields are taken out of params so that only search
                // criteria are handed to searchResBylike. The unpaged result is wrapped under
                // "result" so the loop below can read both branches the same way.
                params.remove("handlers_ip");
                params.remove("handlers");
                List<Map<String, String>> list = grid.searchResBylike(params,"vm");
                resMap.put("result", list);
            }

            // Each branch leaves the row list under "result", so this cast works for paged and
            // unpaged searches alike.
            List<Map<String, String>> vms = (List<Map<String, String>>) resMap.get("result");
            Map<String, String> insertMap = new HashMap<String, String>();
            for (Map<String, String> vmi : vms) {
                // The VNC password is stripped from every returned row before anything else is
                // added to it.
                vmi.remove("vm.vncpasswd");
                List<Map<String, String>> list = grid.searchRes("vnic.vmid", vmi.get("vm.id"));
                String mix = "";
                // i counts only the non-empty addresses, but the comma test compares i with the
                // full list size. Example with three NICs holding "a", "" and "c": "a" gives "a,"
                // with i=1, the empty one is skipped, and "c" is not at index 2, so the result is
                // "a,c,". The trailing comma is removed after the loop, giving "a,c".
                int i = 0;
                for (Map<String, String> map : list) {
                    if (map.get("vnic.ipaddress") == null || "".equals(map.get("vnic.ipaddress"))) {
                        continue; 
                    }
                    // With exactly one NIC the address is appended without any separator logic.
                    if (list.size() == 1) {
                        mix += map.get("vnic.ipaddress");
                    } else {
                        mix += i == (list.size() - 1) ? map.get("vnic.ipaddress") : map.get("vnic.ipaddress") + ",";
                        i++;
                    }
                }
                // This trims a single trailing comma, which appears when an empty address was
                // skipped before the last one.
                if (mix.length() > 0 && ",".equals(mix.substring(mix.length() - 1, mix.length()))) {
                    mix = mix.substring(0, mix.length() - 1);
                }
                vmi.put("vm.ipaddress", mix);
                if (!vmi.containsKey("vm.ips")) {
                    insertMap.put(vmi.get("vm.id"), mix);
                }
            }

            List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
            // The rows are replaced by the list DataUtil.addNametoResInfo returns, so the caller
            // sees whatever that helper adds.
            resMap.put("result", DataUtil.addNametoResInfo(resList));
            return resMap;
        } catch (Exception e) {
            logger.error("查询虚拟机业务层异常：", e);
            // When the exception has no message the stack trace is used as the logged error text.
            // Most validation catches in this class follow the same pattern.
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(handlers,"","",handlers_ip,"查询虚拟机","实际参数："+params.toString(),"1" , "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }


    /**
     * Deletes a VM in a fixed order: validation, then its backups, then its snapshots, then its
     * disks on a former storage, then its disks on the current storage, then Neutron ports, and
     * finally its database records in one transaction. A validation, backup or snapshot failure
     * aborts with a result "1" log entry. Later failures are passed to
     * DataUtil.handleExceptionAndSysLog. The returned map holds the start id of the main
     * disk-delete job.
     */
    @Override
    public Map<String, Object> delete(Map<String, Object> params) {
        // These locals are declared outside the try because the later phases use the values
        // gathered during validation.
        String vmId = null;
        String vmName = null;
        IGridData grid = getGridData();
        Map<String, String> vmInfo = null;
        String storageId = null;
        List<String> scheduleHostIds = null;
        List<Map<String, String>> vmBackups = new ArrayList<Map<String, String>>();
        List<Map<String, String>> vmSnapshots = new ArrayList<Map<String, String>>();
        List<Map<String, String>> vdiskList = null;
        try {
            // The value checkResId returns is kept as vmName for the log entries written in the
            // backup and snapshot catches.
            vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
            vmId = (String) params.get("vm.id");
            vmBackups = grid.searchRes("backup.vmid", vmId);
            vmSnapshots = grid.searchRes("snapshot.vmid", vmId);
            // VmDelete.validateDeleteParams returns the VM record. Its vm.storageid and
            // vm.oldstorageid decide which storages get delete jobs.
            vmInfo = VmDelete.validateDeleteParams(params, grid);
            storageId = vmInfo.get("vm.storageid");
            // These are the hosts that can reach the VM's storage. They become scheduleHostIds for
            // the main vmDelete job.
            scheduleHostIds = DataUtil.findHostListByStorage(storageId);
            // Disks are listed here, before anything is removed, so that every later phase works
            // from the same vdisk set.
            DataUtil.checkCephOptAllow(storageId);
            vdiskList = getGridData().searchRes("vdisk.vmid", vmId);
        } catch (Exception e) {
            logger.error("删除虚拟机业务校验异常",e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"),vmId,vmName,params.get("handlers_ip"),"删除虚拟机","实际参数："+params.toString(),"1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        // When the VM record has no storage id, the cluster's default storage is used instead. It
        // is also written back into params, so it appears in later logged parameters. The cluster
        // id comes from the request, not from the VM record.
        String clusterIdstr = (String) params.get("vm.clusterid");
        if (storageId == null) {
            Map<String,String> cluster = grid.getResInfo(clusterIdstr);
            storageId = cluster.get("cluster.storage.defaultid");
            params.put("vm.storageid", storageId);
        }
        // Each backup is deleted through the IVmBackUp service. When the backup sits on FCSAN or
        // ISCSI storage other than the VM's own, the backup volume names for every VM disk are
        // also passed to DataUtil.syncLvDmClean with "true". Any failure aborts the whole delete
        // before snapshots or disks are touched.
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
                    if (("FCSAN".equals(backStorageMap.get("storage.type")) || "ISCSI".equals(backStorageMap.get("storage.type")))
                            && !backupStrageId.equals(storageId)) {
                        List<String> lvIdList = new ArrayList<String>();
                        for (Map<String, String> vdiskMap : vdiskList) {
                            //删除与存储待删除目标备份文件
                            String buckupId = backup.get("backup.id");
                            // The backup volume name is the vdisk id plus ".bak." plus the first
                            // eight characters of the backup id. For example, vdisk "vm1_vda" with
                            // backup "abcdef123456" gives "vm1_vda.bak.abcdef12". A backup id
                            // shorter than eight characters makes substring throw, which lands in
                            // the catch below.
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
        // The flag remembers that snapshots were deleted, so the main disk job can later be routed
        // to the host that ran the last snapshot deletion.
        boolean deleteSnap =false;
        if (vmSnapshots.size()>0) {
            deleteSnap =true;
            try {
                // Snapshots are deleted one by one through the IVmSnapShot service. The first
                // failure stops the loop and aborts the delete with a result "1" log entry.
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

        // A VM that still has a former storage (vm.oldstorageid) first gets a separate vmDelete
        // job on that storage, using its own start id, log entry and host list. Its failures go to
        // the handler with the old-storage log id.
        if (vmInfo.containsKey("vm.oldstorageid")) {
            // This start id belongs only to the old-storage job and is not returned to the caller.
            String startid = SystemUtil.getUUID();
            String logId = "";
            // With no disks there is nothing to remove on the old storage, so only a result "0"
            // log entry is written.
            if (vdiskList != null && vdiskList.size() > 0) {
                logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "旧存储虚拟机删除", "实际参数：" + params.toString(),"2", startid, "");
                try {
                    Map<String, Object> jobparams = new HashMap<String, Object>();
                    jobparams.put("vmId", vmId);
                    jobparams.put("storageId", vmInfo.get("vm.oldstorageid"));
                    List<String> scheduleHostIdsByOldStorage = DataUtil.findHostListByStorage(vmInfo.get("vm.oldstorageid"));
                    Map<String, String> storage = grid.getResInfo(vmInfo.get("vm.oldstorageid"));
                    String storageLocation = storage.get("storage.location");
                    String storageType = storage.get("storage.file.type");
                    // A storage without a location cannot be cleaned, so the job is refused with a
                    // message naming the storage.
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
                        // On FCSAN or ISCSI storage the deleted disk ids are passed to
                        // syncLvDmClean with "false", unlike the "true" used for backup volumes
                        // above.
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

        // This start id is the one the method returns, even when no disk job runs.
        String startid = SystemUtil.getUUID();
        String logId = "";
        // The main job runs only when the VM has disks; otherwise a result "0" entry is logged and
        // the lock is never set.
        if (vdiskList != null && vdiskList.size() > 0) {
            logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "虚拟机删除", "实际参数：" + params.toString(),"2", startid, "");
            try {
                Map<String, Object> jobparams = new HashMap<String, Object>();
                jobparams.put("vmId", vmId);
                jobparams.put("storageId", vmInfo.get("vm.storageid"));
                // Storage details come from storageId, which may be the cluster default chosen
                // above, while the job's storageId parameter comes from the VM record.
                Map<String, String> storage = grid.getResInfo(storageId);
                String storageLocation = storage.get("storage.location");
                String storageType = storage.get("storage.file.type");
                if (storageLocation == null || storageLocation.trim().equals("")) {
                    throw new SystemException("存储" + storageId + "未绑定卷组");
                }
                // For FCSAN or ISCSI storage whose snapshots were just removed, the host that ran
                // the newest successful snapshot-delete step for this VM is looked up, and the
                // disk job is pinned to it through vm.hostid. When no row is found the value stays
                // "".
                String delSnapHostId = "";
                if (deleteSnap && ("FCSAN".equals(storage.get("storage.type")) || "ISCSI".equals(storage.get("storage.type")))) {
                    String sql = "select run.run_host from cloud_system_log log,jobrunstep run where run.startid=log.jobstartid and run.step_name='删除快照' and log.obj_id=? and log.operate_result='0' and log.operate_type='删除虚拟机快照'"
                            + "  order by log.record_time desc limit 1";
                    // The VM id is bound as a query parameter. The query orders by record time and
                    // keeps one row, so at most one host is returned.
                    List<Map> resultList = grid.searchData(new Object[] { vmId }, sql);
                    // Only a single-row result is used. An empty or null result leaves
                    // delSnapHostId as an empty string.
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
                // vm.optlock is held at 16 while the delete job runs. The finally block puts it
                // back to 0 whether the job succeeds or fails.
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
            // No disks means no job, so the operation is logged with result "0" and the returned
            // start id refers to no running job.
            logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"),params.get("handlers_ip"), "虚拟机删除", "实际参数：" + params.toString(),"0", "", "");
        }

        // 删除与虚拟机匹配的Neutron网络中的端口
        List<Map<String,String>> networkCards = grid.searchRes("vnic.vmid",vmId);
        // Each NIC is handled in its own try, so a failed port deletion is logged and the loop
        // goes on to the next NIC. Only SDN NICs with a non-empty port id are touched, and only
        // when NeutronSdk reports the "plugin" model.
        for (Map nic :networkCards) {
            try {
                if ("sdn".equals(nic.get("vnic.network.type")) && nic.get("vnic.portid")!= null && !"".equals(nic.get("vnic.portid")) && "plugin".equals(NeutronSdk.getNeutronModel())) {
                    String oldHost = "";
                    // For OVS hybrid NICs the port's binding:host_id is read before the port is
                    // deleted, because it is passed as the old host to VmVnic.setVnicOvsHybrid
                    // with "delete" afterwards.
                    if ("true".equals(nic.get("vnic.isovshybrid"))) {
                        Map<String, Object> rest = new HashMap<String, Object>();
                        rest.put("id", nic.get("vnic.portid"));
                        Map<String, Object> neutron = NeutronSdk.get(rest, "ports", "获取端口");
                        // The host is taken only from a "200" response. Otherwise oldHost stays
                        // empty and is passed on that way.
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
        // The grid records are removed last, after the disk jobs and port cleanup, inside one
        // transaction that rolls back as a whole if VmDelete.deleteAllVmDataFromDb throws.
        try {
            trans.start(); 
            VmDelete.deleteAllVmDataFromDb(vmId, grid);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("从数据库中删除虚拟机信息异常:", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        // The caller gets only the main delete job's start id. The old-storage job's id is
        // recorded in its own log entry.
        Map<String, Object> retMap = new HashMap<String, Object>();
        retMap.put("startid", startid);
        return retMap;
    }

    /**
     * Installs a new VM: validates the parameters, picks a host, checks SR-IOV and PCI resources,
     * saves the VM to the database and runs the install job.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> install(Map params) {
        // These locals are filled during validation and read by the PCI, database and job phases
        // that follow.
        String vmId = null;
        String domainxml = null;
        IGridData grid = getGridData();
        String scheduleHostId = null;
        // sriov marks that at least one requested vNIC has vnic.sriov.enable "true", and sriov_nic
        // counts them. The count is later compared with the number of PCI devices found on the
        // host.
        boolean sriov = false;
        String uuid = null;
        int sriov_nic = 0;
        // special collects the extra inputs for VMDomain.createVmXml: install_hostcputype, uuid,
        // pciInfo and vm.hostid.
        Map<String, Object> special = new HashMap<String, Object>();
        Map<String, String> host = null;
        try {
            // Parameter validation runs first. Like every check in this block, a failure is logged
            // with result "1" and rethrown before any record is created.
            VmInstall.validateVmBuildParams(params);

            // The requested CPU and memory figures are copied into vmInfo for the host filter used
            // when no host is bound.
            Map<String, String> vmInfo = new HashMap<String, String>();
            vmInfo.put("vm.vcpu.num",      (String) params.get("vm.vcpu.requestnum"));
            vmInfo.put("vm.memory.actual", (String) params.get("vm.memory.requestmem"));
            vmInfo.put("vm.memory.maxmem", (String) params.get("vm.memory.maxmem"));
            
            // With a bound host, the checks run against that one host: enough CPU and memory for
            // the request, the bridges behind the non-SR-IOV port groups, access to the VM storage
            // and to "mirrors_storage", and SR-IOV support when any NIC asks for it.
            if (params.containsKey("vm.host.bind")){ //指定主机
                scheduleHostId = (String) params.get("vm.host.bind");
                // Non-numeric CPU or memory values make parseLong throw, which ends in the
                // validation catch with result "1".
                long vmCpuNum   = Long.parseLong((String) params.get("vm.vcpu.requestnum"));
                long vmMemSize  = Long.parseLong((String) params.get("vm.memory.requestmem"));
                // The bound-host path accepts the NIC list under vm.vnics or, failing that, vnics.
                // The unbound path below reads only vm.vnics.
                Object vnics = params.containsKey("vm.vnics") ? params.get("vm.vnics") : params.get("vnics");
                List<String> brIds = new ArrayList<String>();
                List<String> portGroupIds = new ArrayList<String>();
                if (vnics != null && vnics instanceof List) {
                    List<Map<String, Object>> vnicList = (List<Map<String, Object>>) vnics;
                    // Only NICs without SR-IOV contribute port groups, so only their bridges are
                    // part of the host resource check.
                    for (Map<String, Object> vnic : vnicList) {
                        if (!"true".equals(vnic.get("vnic.sriov.enable"))) {
                            portGroupIds.add((String)vnic.get("vnic.portgroupid"));
                        }
                    }
                    //通过portGroupId 获取brids
                    List<Map<String, String>> portGroupList =  grid.searchResByIds(portGroupIds);
                    // Each port group record supplies the bridge id that
                    // DataUtil.checkHostResEnough checks on the host.
                    for(Map<String, String> portGroupMap : portGroupList) {
                        brIds.add(portGroupMap.get("portgroup.bridgeid"));
                    }
                }
                DataUtil.checkHostResEnough(vmCpuNum, vmMemSize, brIds, scheduleHostId);
                DataUtil.checkHostStorageAvailable(scheduleHostId, (String) params.get("vm.storageid"));
                DataUtil.checkHostStorageAvailable(scheduleHostId, "mirrors_storage");
                if (vnics != null && vnics instanceof List) {
                    List<Map<String,Object>> vnicList = (List<Map<String,Object>>) vnics;
                    for (Map<String,Object> vnic : vnicList) {
                        if (vnic.containsKey("vnic.sriov.enable") && "true".equals(vnic.get("vnic.sriov.enable"))) {
                            sriov_nic++;
                            sriov = true;
                        }
                    }
                }
                // SR-IOV NICs need the bound host to have host.sriov.enable set to "true";
                // otherwise the install is refused.
                if (sriov) {
                    host = grid.getResInfo(scheduleHostId);
                    //增加高速网络检测
                    if (!"true".equals(host.get("host.sriov.enable"))) {
                        throw new SystemException("该虚拟机网卡开启了高速模式"+",主机"+scheduleHostId+"条件不满足");
                    }
                }
            } else { //没有指定主机
                // Without a bound host, SR-IOV NICs are rejected outright, as the message asks for
                // a host binding. Otherwise a host is picked from the candidates.
                Object vnics = params.get("vm.vnics");
                if (vnics != null && vnics instanceof List) {
                    List<Map<String,Object>> vnicList = (List<Map<String,Object>>) vnics;
                    for (Map<String,Object> vnic : vnicList) {
                        if (vnic.containsKey("vnic.sriov.enable") && "true".equals(vnic.get("vnic.sriov.enable"))) {
                            sriov_nic++;
                            sriov = true;
                        }
                    }
                }
                if (sriov) {
                    throw new SystemException("该虚拟机网卡开启了高速模式,须绑定主机");
                }
                // Candidates must have the compute and storage resources in the cluster and also
                // reach "mirrors_storage". The second call narrows the first list.
                List<String> resultHostIds = DataUtil.findHostListByComputeAndStorageRes(vmInfo, (String) params.get("vm.clusterid"), (String) params.get("vm.storageid"));
                resultHostIds = DataUtil.findHostListByStorage(resultHostIds, "mirrors_storage");

                Map<String, String> clusterInfo = grid.getResInfo((String) params.get("vm.clusterid"));
                String startPolicy = clusterInfo.get("cluster.config.vmstartpolicy");
                // "balance" takes the first candidate, so the order DataUtil returns decides the
                // pick. Any other policy picks at random. An empty list makes get(0) or nextInt(0)
                // throw, which the validation catch logs with result "1".
                if ("balance".equals(startPolicy)) {//均衡策略
                    scheduleHostId = resultHostIds.get(0);
                } else { //随机数策略
                    // nextInt(n) returns 0 to n-1. For example, with three candidates idx is 0, 1
                    // or 2.
                    SecureRandom rand= new SecureRandom();
                    int idx = rand.nextInt(resultHostIds.size());
                    scheduleHostId = resultHostIds.get(idx);
                }
            }
            // The chosen host goes into params, which VmInstall.buildVmDBDataByParams receives
            // later.
            params.put("scheduleHostId", scheduleHostId);

            // The host record is re-read because the unbound path has not loaded it. An "svm" CPU
            // type is passed to the XML builder.
            host = grid.getResInfo(scheduleHostId);
            if (host.get("host.cputype") != null && "svm".equals(host.get("host.cputype"))) {
                special.put("install_hostcputype", "svm");
            }
            Map<String, String> storage = grid.getResInfo((String) params.get("vm.storageid"));
            String storageType = storage.get("storage.type");
            // For CEPH storage the storage id is passed to createVmXml as uuid.
            if ("CEPH".equals(storageType)) {
                uuid = storage.get("storage.id");
            }
        } catch(Exception e) {
            logger.error("全新安装虚拟机业务校验异常",e);
            String errorInfo = e.getMessage() !=null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers") ,  "", params.get("vm.name") , params.get("handlers_ip") , "全新安装虚拟机", "实际参数：" + params.toString() ,"1", "",errorInfo);
            throw new SystemException(e.getMessage());
        }

        // For SR-IOV the getAvilableSriovPci job lists free PCI devices on the chosen host. A
        // first entry of "Not Found VF" means none are free, and fewer devices than SR-IOV NICs is
        // also refused. For example, two SR-IOV NICs and one device fails.
        List<String> pciInfo = new ArrayList<String>();
        if (sriov) {
            try {
               String startid = SystemUtil.getUUID();
               // vmId is still null here, because the VM record is created only in the transaction
               // below.
               SystemLogUtil.saveLog(params.get("handlers") ,  vmId , params.get("vm.name") , params.get("handlers_ip") , "查询主机PCI信息", "实际参数：" + scheduleHostId ,"2", startid, "");
               Map<String, Object> jobargs = new HashMap<String, Object>();
               jobargs.put("startid", startid);
               jobargs.put("hostId", scheduleHostId);
               Map<String, Object> result = JobRunUtil.executeJob("getAvilableSriovPci", jobargs);
               List<String> pci = (List<String>)result.get("PCI");
               // An empty device list makes get(0) throw, which is caught and logged the same way
               // as the explicit errors.
               if ("Not Found VF".equals(pci.get(0))) {
                   throw new SystemException("主机"+scheduleHostId+"无满足条件的PCI设备");
               }
               // The job result is converted through JSONArray.fromObject into the list that
               // becomes special's pciInfo.
               pciInfo = (List<String>)JSONArray.fromObject(result.get("PCI"));
               if (pciInfo.size() < sriov_nic) {
                   throw new SystemException("该虚拟机高速网卡设备数量为"+sriov_nic+",主机"+scheduleHostId+"PCI设备个数不足");
               }
            } catch(Exception e) {
                logger.error("全新安装虚拟机业务获取PCI信息异常",e);
                String errorInfo = e.getMessage() !=null ? e.getMessage() : SystemUtil.getStackTrace(e);
                SystemLogUtil.saveLog(params.get("handlers") ,  "", params.get("vm.name") , params.get("handlers_ip") , "全新安装虚拟机", "实际参数：" + params.toString() ,"1", "",errorInfo);
                throw new SystemException(e.getMessage());
            }
        }

        // The VM records and the domain XML are produced in one transaction. If createVmXml fails
        // after buildVmDBDataByParams, the rollback removes the new records.
        ITransactionManager trans =DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            // The new VM id comes back from VmInstall.buildVmDBDataByParams and is used by every
            // later step.
            vmId = VmInstall.buildVmDBDataByParams(params);
            if (uuid != null) {
                special.put("uuid", uuid);
            }
            if (pciInfo.size() > 0) {
                special.put("pciInfo", pciInfo);
            }
            VMDomain vmDomain = new VMDomain();
            special.put("vm.hostid", scheduleHostId);
            domainxml = vmDomain.createVmXml(vmId,true, special);
            // Every "____" in the generated XML is turned into ":" before the XML is logged and
            // passed to the install job.
            domainxml = domainxml.replace("____", ":");
            trans.commit();
        } catch(Exception e) {
            trans.rollback();
            logger.error("全新安装虚拟机保存到数据库异常",e);
            String errorInfo = e.getMessage() !=null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers") ,  vmId , params.get("vm.name") , params.get("handlers_ip") , "全新安装虚拟机", "实际参数：" + params.toString() ,"1", "" ,errorInfo);
            throw new SystemException(e.getMessage());
        }

        // This start id is returned to the caller and shared by the install job. The logged
        // parameters include the full domain XML.
        String startid = SystemUtil.getUUID();
        String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, params.get("vm.name"), params.get("handlers_ip"), "全新安装虚拟机", "实际参数：" + params.toString() + " domainXml:" + domainxml, "2", startid, "");

        try {
            // For each SDN vNIC a Neutron port is created on the chosen host with the port group
            // as network_id and the VM as device_id. A failure marks the VM with vm.state -2.
            List<Map<String, String>> vnicList= grid.searchRes("vnic.vmid", vmId);
            for (Map<String, String> vnic : vnicList) {
                //sdn 网络类型需要到neutron里注册port
                if ("sdn".equals(vnic.get("vnic.network.type"))) {
                    Map<String, Object> restParam = new HashMap<>();
                    restParam.put("network_id", vnic.get("vnic.portgroupid"));
                    restParam.put("binding:host_id", scheduleHostId);
                    restParam.put("device_id", vmId);
                    restParam.put("device_owner", "compute:nova");

                    // The Neutron model is checked inside the loop, so a VM with no SDN NICs
                    // installs without Neutron configured.
                    if (!"plugin".equals(NeutronSdk.getNeutronModel())) {
                        throw new SystemException("Neutron信息未配置正确");
                    }
                    NeutronSdk.post(restParam, "ports", "创建端口");

                }
            }
        } catch (Exception e) {
            logger.error("全新安装虚拟机业务层异常:",e);
            grid.setAttribute(vmId, "vm.state", "Long", "-2");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        // While vmInstall runs, vm.optlock is 12 and vm.state is 3. Success sets state 1 and
        // records the host, failure sets state -2, and the finally block clears the lock in both
        // cases.
        try {
            grid.setAttribute(vmId, "vm.optlock", "Long", "12");
            grid.setAttribute(vmId, "vm.state", "Long", "3");

            String clusterIdstr = (String) params.get("vm.clusterid");
            // The VM record is re-read after the transaction, so the storage details come from
            // what was actually stored.
            Map<String, String> vmInfo = grid.getResInfo(vmId);
            Map<String, String> storageInfo = grid.getResInfo(vmInfo.get("vm.storageid"));
            List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmId);
            Map<String, Object> buildparams = new HashMap<String, Object>();
            buildparams.put("vmId", vmId);
            buildparams.put("storageId", vmInfo.get("vm.storageid"));
            buildparams.put("storagetype", storageInfo.get("storage.type"));
            buildparams.put("storageFileType", storageInfo.get("storage.file.type"));
            buildparams.put("storage.location", storageInfo.get("storage.location"));
            buildparams.put("clusterId", clusterIdstr);
            buildparams.put("vmBuildXml", domainxml);
            buildparams.put("thinProvision", storageInfo.get("storage.thin"));
            buildparams.put("vdiskList", vdiskList);
            buildparams.put("vm.hostid", scheduleHostId);
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("installparams", buildparams);
            jobargs.put("startid", startid);
            JobRunUtil.executeJob("vmInstall", jobargs);
            grid.setAttribute(vmId, "vm.state", "Long", "1");
            grid.setAttribute(vmId, "vm.hostid", "String", scheduleHostId);
        } catch (Exception e) {
            logger.error("全新安装虚拟机业务层异常:",e);
            grid.setAttribute(vmId, "vm.state", "Long", "-2");
            DataUtil.handleExceptionAndSysLog(e, logId);
        } finally {
            grid.setAttribute(vmId, "vm.optlock", "Long", "0");
        }
        // The caller gets the install start id and, under "result", the new vm.id.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("vm.id", vmId);
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }

	
	/**
	 * Clones a VM or template vm.num times. Each clone gets its own log entry, transaction, locks
	 * and queued job, so a failed iteration is rolled back and logged while the others still go
	 * ahead. The result lists vm.id, vm.name and jobstartid for the clones that reached commit.
	 * Only the validation of the request is logged with result "1" and rethrown.
	 */
	@Override
	public Map<String, Object> clone(Map params) {
		// 参数检查
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		try {
			VmClone.validateVmCloneParams(params);
		} catch (Exception e) {
			logger.error("克隆虚拟机业务校验异常",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", params.get("vm.name"), params.get("handlers_ip"), "克隆虚拟机", "实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		IGridData grid = getGridData();
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
		// vm.num is parsed after validation. Its value sets the number of loop iterations and
		// whether names get numeric suffixes.
		int CloneNum = Integer.parseInt(params.get("vm.num").toString());
		Map<String, String> Sourcevm =grid.getResInfo(params.get("vm.source.vm").toString());
		Map<String, String> sourceVmStorage = null;
		// An explicit tempcache.storageid replaces the source VM's storage as the clone source
		// storage, both for the job parameters and for host selection.
		if(params.containsKey("tempcache.storageid")){
			sourceVmStorage = grid.getResInfo((String)params.get("tempcache.storageid"));
		}else{
			sourceVmStorage = grid.getResInfo(Sourcevm.get("vm.storageid"));
		}
		Map<String, String> newVmStorage = grid.getResInfo(params.get("vm.storageid").toString());
		// Any vm.personable value other than "true", including a missing one, is normalised to
		// "false" before it is copied to the clones.
		String personable = Sourcevm.get("vm.personable");
		if(!"true".equals(personable)) personable = "false";
		params.put("vm.personable", personable);
		// The source state and id are put into params, which reach the job as clone_jobargs.
		params.put("vm.state",Sourcevm.get("vm.state"));
		params.put("sourcevm.id",Sourcevm.get("vm.id"));
		String logType = "";
		// Sources with qemu type "parent" add "-快速" to the log titles and job names of every
		// clone.
		if("parent".equals(Sourcevm.get("vm.qemu.type"))){
			logType = "-快速";
		}
		List<Map> vnics = new ArrayList<Map>();
		if(params.containsKey("vnics")){
			vnics = (List)params.get("vnics");
		}
		// Names come from these prefixes. For example, "web" with vm.num 3 gives web1, web2 and
		// web3, while vm.num 1 keeps "web". Host names get the suffix only when there are several
		// clones and the prefix is not an empty string.
		String prefix_name=params.get("vm.name")+"";
		String prefix_osName=(String)params.get("vm.os.hostname");
		for(int i = 1; i <= CloneNum; i++){
			// A caller-supplied vm.id is used only for the first clone. The i == 1 test matters
			// because params.vm.id is overwritten with each clone's id further down.
			String newVmId = SystemUtil.getUUID();	 
			if(params.containsKey("vm.id") && i == 1){
				newVmId = (String)params.get("vm.id");
			}
			String newVmName = prefix_name+(CloneNum > 1?i:"");
			String newHostName = prefix_osName + (CloneNum > 1 && !"".equals(prefix_osName)?i:"");
			// Each clone gets its own result "3" log entry, whose id is passed to addJob and to
			// the failure handler.
			String logId = SystemLogUtil.saveLog(params.get("handlers"), newVmId, newVmName, params.get("handlers_ip"), "克隆虚拟机"+logType, "实际参数："+params.toString(), "3", "", "");
			try {				
				trans.start();
					// 如果要自动分配IP
					if(!vnics.isEmpty() && CloneNum>1 && "true".equals((String)params.get("vm.automatic.ip"))){
						List<Map> networkList = VmClone.automaticIps(vnics);
						params.put("vnics", networkList);
					}
					// 修改IP的状态
					if(params.containsKey("vnics")){
						// Every requested address is marked through IpInfoUtil.updateIp with "1"
						// before the clone is created.
						List<Map> vnicsList = (List)params.get("vnics");
						for(Map vnic : vnicsList){
							if(vnic.containsKey("vnic.ipaddress")){
								IpInfoUtil.updateIp(String.valueOf(vnic.get("vnic.ipaddress")),"1");
							}
						}
					}
					// Host choice: a running source (state "1") can only be cloned on its current
					// host; otherwise a bound host wins; otherwise the hosts that reach both the
					// source and target storage are used. An empty intersection fails with a
					// message that depends on whether the source is on local storage.
					List<String> hosts = new ArrayList<String>();
					if(("1").equals(Sourcevm.get("vm.state"))){
						hosts.add(Sourcevm.get("vm.hostid"));// 运行中的源虚拟机只能在其所在宿主机上克隆
					}else if(params.containsKey("vm.host.bind")){
						hosts.add((String)params.get("vm.host.bind"));
					}else{
						List<String> sourceHosts = DataUtil.findHostListByStorage(params.get("tempcache.storageid")!=null?(String)params.get("tempcache.storageid"):Sourcevm.get("vm.storageid"));
						List<String> targetHosts = DataUtil.findHostListByStorage((String)params.get("vm.storageid"));
						// retainAll narrows sourceHosts in place to the hosts that also reach the
						// target storage.
						sourceHosts.retainAll(targetHosts);
						if(sourceHosts.size()==0){
							String sStoreType = sourceVmStorage.get("storage.type");
							if("LOCALBLOCK".equals(sStoreType) || "LOCALFILE".equals(sStoreType)){
								throw new SystemException("物理机本地存储上的模板/虚拟机只能克隆到本机所在的存储上。你可以选择将模板移动到镜像存储，这样就可以克隆虚拟机到任意节点的存储上了。");
							}else{
								throw new SystemException("未找到能同时访问克隆源(模板/虚拟机)和目标存储的物理主机,请检查存储主机关系及在线情况!");
							}
						}else{
							// A "parent" source passes only the first shared host, while other
							// sources pass the whole shared list to the job.
							if("parent".equals(Sourcevm.get("vm.qemu.type"))){
								hosts.add(sourceHosts.get(0));
							}else{
								hosts = sourceHosts;
							}
						}
					}
					
					// params is rewritten with this clone's name, host name and id before
					// VmClone.cloneGridData reads it to create the grid records.
					params.put("vm.name", newVmName);
					params.put("vm.os.hostname", newHostName);
					params.put("vm.id", newVmId);
					// VmClone.cloneGridData creates the new VM's grid data inside the transaction
					// and returns the per-disk parameters the job needs.
					List vdiskParams = VmClone.cloneGridData(Sourcevm, sourceVmStorage, newVmStorage, params);				
					grid.setAttribute(params.get("vm.source.vm").toString(),"vm.optlock", "Long", 11+"");// 11=虚拟机克隆：正在做为克隆源				
					grid.setAttribute(newVmId,"vm.optlock", "Long", 13+"");// 13=虚拟机克隆：正在克隆成新的虚拟机
					/**
					 * job参数
					 */
					Map<String,Object> jobParams = new HashMap<String, Object>();
					/**
					 * 模板是否存在于共享块设备上，如果是则job内重新扫描更改为激活状态；
					 */
					String sourceVmStorageIsNeedVgAsyc = "forbidden";
					// When the source and target storage locations differ, the source location is
					// passed to the job. The rescan flag becomes "need" only when the source
					// storage file type is "block"; otherwise it stays "forbidden".
					if(!sourceVmStorage.get("storage.location").equals(newVmStorage.get("storage.location"))){//模板所在存储与虚拟机不同
						jobParams.put("sourceVm.storage.location", sourceVmStorage.get("storage.location"));//模板存储路径
						if("block".equals(sourceVmStorage.get("storage.file.type"))){
							sourceVmStorageIsNeedVgAsyc = "need";
						}
					}
					jobParams.put("sourceVmStorageIsNeedVgAsyc", sourceVmStorageIsNeedVgAsyc);//是否需要重新扫描

					jobParams.put("host_list", hosts);
					jobParams.put("clone_jobargs", params);
					jobParams.put("storageId", newVmStorage.get("storage.id"));//新虚拟机存储
					jobParams.put("storage.location", newVmStorage.get("storage.location"));//新虚拟机存储路径
					jobParams.put("storage.file.type", newVmStorage.get("storage.file.type"));//新虚拟机存储文件类型
					jobParams.put("target.storage.type", newVmStorage.get("storage.type"));
					jobParams.put("source.storage.type", sourceVmStorage.get("storage.type"));
					jobParams.put("vdisk_jobargs", vdiskParams);
					String startid = "";
					// A stopped source (state "0") uses the vmOffLineClone job; every other state
					// uses vmClone.
					if("0".equals(Sourcevm.get("vm.state"))){
						startid = jobThread.addJob("vmOffLineClone", jobParams, "克隆虚拟机"+logType,logId);						
					}else{
						startid = jobThread.addJob("vmClone", jobParams, "克隆虚拟机"+logType,logId);
					}
					// Every clone's start id except the last gets a trailing comma. For example,
					// three clones give "id1,", "id2," and "id3", which join into a
					// comma-separated list.
					startid += (i!=CloneNum)?",":"";
					Map<String, String> cloneJobData = new HashMap<String, String>();
					cloneJobData.put("vm.id",newVmId);
					cloneJobData.put("vm.name",newVmName);
					cloneJobData.put("jobstartid", startid);
					dataList.add(cloneJobData);
					trans.commit();
			} catch (Exception e) {
				// The rollback undoes only this iteration's records. The loop continues with the
				// next clone.
				trans.rollback();
				logger.error("克隆虚拟机业务层异常:", e);
				DataUtil.handleExceptionAndSysLog(e,logId);
			}
		}
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("result",dataList);
		return resultMap;
	}


	/**
	 * Creates one VM from an existing virtual disk. After validation it picks the hosts that can
	 * reach the source disk's storage and the target storage, builds grid data and locks the new
	 * VM inside a transaction, then queues a vmCloneFromVdisk job. The result holds vm.id, vm.name
	 * and jobstartid, and is empty when this phase fails.
	 */
	@Override
	public Map<String, Object> clonevmFromVdisk(Map params) {
		Map<String, String> cloneJobData = new HashMap<String, String>();
		try {
			VmCloneFromVdisk.validateVmCloneParams(params);
		} catch (Exception e) {
			logger.error("从磁盘克隆虚拟机业务校验异常",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", params.get("vm.name"), params.get("handlers_ip"), "从磁盘克隆虚拟机", "实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		IGridData grid = getGridData();
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
		// The source disk, its storage and the target storage are read before the log entry,
		// outside any catch, so a failed lookup here is not written to the system log.
		Map<String, String> sourcevDisk = grid.getResInfo(params.get("vm.source.vdiskid").toString());
		Map<String, String> sourceVdiskStorage = grid.getResInfo(sourcevDisk.get("vdisk.storageid").toString());
		Map<String, String> newVmStorage = grid.getResInfo(params.get("vm.storageid").toString());
		// A caller-supplied vm.id replaces the generated UUID.
		String newVmId = SystemUtil.getUUID();	 
		if(params.containsKey("vm.id")){
			newVmId = (String)params.get("vm.id");
		}
		String newVmName = (String)params.get("vm.name");
		String logId = SystemLogUtil.saveLog(params.get("handlers"), newVmId, newVmName, params.get("handlers_ip"), "从磁盘克隆虚拟机", "实际参数："+params.toString(), "3", "", "");
		try {

			// A bound host is used alone. Otherwise the intersection of hosts that reach both
			// storages is used, and an empty intersection is refused.
			List<String> hosts = new ArrayList<String>();
			if(params.containsKey("vm.host.bind")){
				hosts.add((String)params.get("vm.host.bind"));
			}else{
				List<String> sourceHosts = DataUtil.findHostListByStorage(sourcevDisk.get("vdisk.storageid"));
				List<String> targetHosts = DataUtil.findHostListByStorage((String)params.get("vm.storageid"));
				sourceHosts.retainAll(targetHosts);
				if(sourceHosts.size()==0){
					throw new SystemException("未找到能同时访问克隆源(磁盘)和目标存储的物理主机,请检查存储主机关系及在线情况");
				}else{
					hosts = sourceHosts;
				}
			}
			
			// The transaction starts only after host selection, so the grid data and the 13 lock
			// on the new VM are created together.
			trans.start();
				params.put("vm.id", newVmId);
				Map<String, String> vdiskParam = VmCloneFromVdisk.cloneGridData(sourcevDisk, sourceVdiskStorage, newVmStorage, params);				
				grid.setAttribute(newVmId,"vm.optlock", "Long", 13+"");// 13=虚拟机克隆：正在克隆成新的虚拟机			
				/**
				 * job参数
				 */
				Map<String,Object> jobParams = new HashMap<String, Object>();
				/**
				 * 源磁盘所在存储与新虚拟机存储不同时，job内需要重新扫描共享块设备；
				 * 否则不扫描
				 */
				String sourceStorageIsNeedVgAsyc = "forbidden";
				// Unlike clone, a different source location always sets the rescan flag to "need",
				// whatever the storage file type.
				if(!sourceVdiskStorage.get("storage.location").equals(newVmStorage.get("storage.location"))){//模板所在存储与虚拟机不同
					jobParams.put("sourceVm.storage.location", sourceVdiskStorage.get("storage.location"));//模板存储路径
					sourceStorageIsNeedVgAsyc = "need";
				}
				jobParams.put("sourceStorageIsNeedVgAsyc", sourceStorageIsNeedVgAsyc);//是否需要重新扫描

				jobParams.put("host_list", hosts);
				jobParams.put("clone_jobargs", params);
				jobParams.put("storage.location", newVmStorage.get("storage.location"));//新虚拟机存储路径
				jobParams.put("storage.file.type", newVmStorage.get("storage.file.type"));//新虚拟机存储文件类型
				jobParams.put("vdisk_jobargs", vdiskParam);
				String startid = jobThread.addJob("vmCloneFromVdisk", jobParams, "从磁盘克隆虚拟机",logId);
				cloneJobData.put("vm.id",newVmId);
				cloneJobData.put("vm.name",newVmName);
				cloneJobData.put("jobstartid", startid);
				trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("从磁盘克隆虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("result", cloneJobData);
		return resultMap;
	}

	/**
	 * Returns remote console details for a running VM. After validation, the vmVnc job reports the
	 * console setting from the host. The text decides VNC or SPICE, and the port is taken from its
	 * third colon-separated field.
	 */
	@Override
	public Map<String, Object> getConnectionData(Map params) {
		String vmId = null;
		IGridData grid = getGridData();
		Map<String, String> vmInfo = null;
		String vmName = null;
		try {
			// The running-state check and the host session check both have to pass before any job
			// is started.
			vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfo = grid.getResInfo(vmId);
			//检查虚拟机状态是否为运行状态
			if(!"1".equals(vmInfo.get("vm.state"))){
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("获取远程连接信息参数校验异常",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName, params.get("handlers_ip"), "获取远程连接信息", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "获取远程连接信息", "实际参数："+params.toString(), "2", startid, "");
		Map<String,Object> returnData = new HashMap<String, Object>();
		try {
			// 调job拿到vnc信息
			Map<String, Object> jobparams = new HashMap<String, Object>();
			String hostId = vmInfo.get("vm.hostid");
			jobparams.put("vm.hostid", hostId);
			jobparams.put("vmId", vmId);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("startid", startid);
			jobargs.put("jobparams", jobparams);
			// The job's vncInfo text has to contain "vnc" or "spice". An empty or unrecognised
			// value is reported as a failure to get the port.
			Map<String, Object> retjo = JobRunUtil.executeJob("vmVnc", jobargs);
			String value = (String) retjo.get("vncInfo");
			String connectionType = "";
			if(value == null || "".equals(value)){
				throw new SystemException("job未能从宿主机上取到远程连接端口");
			}else if(value.indexOf("vnc") >=0){
				connectionType = "VNC";
			}else if(value.indexOf("spice") >=0){
				connectionType = "SPICE";
			}else{
				throw new SystemException("job未能从宿主机上取到远程连接端口:"+value);
			}
			// 取宿主机信息
			Map<String, String> host = getGridData().getResInfo(hostId);
			// The returned host address is the host's registered address.
			String ip = host.get("host.register.address");
			returnData.put("vm.hostip", ip);
			returnData.put("vm.name", vmInfo.get("vm.name"));
			// 截取port
			value = value.trim().replaceAll("\n", "");
			// Newlines are removed and the text is split on ':'. The third field, at index 2,
			// holds the port number or display number.
			String[] strInfo = value.split(":");
			returnData.put("vm.connection.type", connectionType);
			// SPICE uses the field as the port. VNC adds 5900, so a field of "3" gives port 5903,
			// and the result is then passed through VmConnection.getConnectionUrl.
			if("SPICE".equals(connectionType)){
				returnData.put("vm.vncport", strInfo[2]);
			}else{
				returnData.put("vm.vncport", 5900 + Integer.valueOf(strInfo[2]));
				returnData.put("vm.id", vmId);
				returnData = VmConnection.getConnectionUrl(returnData);
			}
		} catch (Exception e) {
			logger.error("获取虚拟机远程连接信息业务层异常",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		// If getConnectionUrl already returned a map with a "result" key it is returned as-is;
		// otherwise the data is wrapped under "result".
		if(returnData.containsKey("result")){
			ret = returnData;
		}else{
			ret.put("result",returnData);
		}
		return ret;
	}


	/**
	 * Starts a stopped VM, or a VM in state -1 or -10 when startType is "ha-start". The validation
	 * phase locks the VM, picks a host, checks SR-IOV and storage, and builds the domain XML. The
	 * second phase runs vmStart synchronously, or queues vmRestore when a memory file exists, and
	 * posts a DOMXMLSAVE event. Afterwards NIC personalisation and NIC policy are applied.
	 */
	@Override
	public Map<String, Object> start(Map params) {
		IGridData grid = getGridData();
		String vmId = null;
		String vmName = null;
		String domainxml = null;
		Map<String, String> vmInfo = null;
		Map<String, Object> special = new HashMap<>();
		boolean sriov = false;
		int sriov_nic = 0;
		String scheduleHostId = null;
		// The flag is set only after VmStart.vmStartLockCheck succeeds, so the catch releases the
		// lock only when this call took it.
		boolean unLockCheckLock = false;
		List<String> pciInfo = new ArrayList<String>();
		String storageLocation = "";
		String storageFileType = "";
		String storageType = "";
		String title = "";
		String logId, startid;
		try {
			// The grid may return the state as a non-String value, so it is turned into text. For
			// example, a Long 0 becomes "0".
			Object vmState = grid.getAttibuteValue((String) params.get("vm.id"), "vm.state");
			String vmStateStr = (vmState instanceof String) ? (String) vmState : (vmState + "");
			String oldHostId = (String) grid.getAttibuteValue((String) params.get("vm.id"), "vm.hostid");
			vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			// An HA start accepts only states -1 and -10. Every other start needs state 0, the
			// stopped state.
			if ("ha-start".equals(params.get("startType"))) {
				if (!"-1".equals(vmStateStr) && !"-10".equals(vmStateStr)) {
					throw new SystemException("虚拟机只能为'故障检测中'或'待自启动'状态才能被HA启动");
				}
			} else {
				// 非停止状态，不允许启动
				if (!"0".equals(vmStateStr)) {
					grid.getResInfo(vmId);
					throw new SystemException("虚拟机不是停止状态");
				}
			}
			vmInfo = grid.getResInfo(vmId);
			// A VM with vm.memfile.path is restored from its memory file. It skips the start lock
			// check and gets "-从内存文件恢复" added to the log title.
			if (vmInfo.containsKey("vm.memfile.path")) {
				title = "-从内存文件恢复";
			} else {
				VmStart.vmStartLockCheck(vmId);
				unLockCheckLock = true;
			}
			// VmStart.sriovCheck returns text of the form "flag,count", for example "true,2",
			// which is split into the SR-IOV flag and the NIC count. The check is called once for
			// each part.
			sriov = Boolean.valueOf(VmStart.sriovCheck(vmId, grid, vmInfo).toString().split(",")[0]);
			sriov_nic = Integer.parseInt(VmStart.sriovCheck(vmId, grid, vmInfo).toString().split(",")[1]);
			// 模板不允许启动
			if ("true".equals(vmInfo.get("vm.istemplate"))) {
				throw new SystemException("模板虚拟机不能启动");
			}
			// The start host comes from VmStart.findStartHost, which is given the host id the VM
			// had before this call.
			scheduleHostId = VmStart.findStartHost(vmInfo, params, oldHostId);
			Map<String, String> host = grid.getResInfo(scheduleHostId);
			if (sriov) {
				if (!"true".equals(host.get("host.sriov.enable"))) {
					throw new SystemException("该虚拟机网卡开启了高速模式,主机" + scheduleHostId + "条件不满足");
				}
			}
			// Windows guests on hosts with "svm" CPU type pass CPU_VT_TYPE to the XML builder.
			if ("windows".equals(vmInfo.get("vm.os.family")) && "svm".equals(host.get("host.cputype"))) {
				special.put("CPU_VT_TYPE", "svm");// AMD服务器的CPU
			}
			String uuid = null;
			Map<String, String> storage = grid.getResInfo(vmInfo.get("vm.storageid"));
			storageType = storage.get("storage.type");
			if ("CEPH".equals(storageType)) {
				uuid = storage.get("storage.id");
			}
			storageLocation = storage.get("storage.location");
			storageFileType = storage.get("storage.file.type");
			// A storage without a location is refused before any PCI lookup or XML generation.
			if (storageLocation == null || storageLocation.trim().equals("")) {
				throw new SystemException("存储" + vmInfo.get("vm.storageid") + "未绑定卷组");
			}
			if (sriov) {
				pciInfo = VmStart.getPCIInfo(params, vmInfo, scheduleHostId, sriov_nic);
			}
			if (uuid != null) {
				special.put("uuid", uuid);
			}
			if (sriov) {
				special.put("sriov", pciInfo);
			}
			// VmStart.sdnNetCardDel runs for the chosen host before the domain XML is generated.
			VmStart.sdnNetCardDel(vmId, scheduleHostId);
			VMDomain vmDomain = new VMDomain();
			special.put("vm.hostid", scheduleHostId);
			domainxml = vmDomain.createVmXml(vmId, false, special);
			domainxml = domainxml.replace("____", ":");
			// Both variables are assigned here so the compiler sees them as definitely assigned
			// after the try. The catch always throws, and they get their real values in the next
			// phase.
			logId = null;
			startid = null;
		} catch (Exception e) {
			if (unLockCheckLock) {
				// 参数校验时候有异常，设置为未锁定
				grid.setAttribute(vmId, "vm.optlock", "Long", "0");
				// The catch puts back the host id the VM record had before validation, or an empty
				// string when it had none, together with the released lock.
				if (vmInfo.get("vm.hostid") != null && !"".equals(vmInfo.get("vm.hostid").trim())) {
					grid.setAttribute(vmId, "vm.hostid", "String", vmInfo.get("vm.hostid"));
				} else {
					grid.setAttribute(vmId, "vm.hostid", "String", "");
				}
			}
			logger.error("启动虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName, params.get("handlers_ip"), "启动虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		try {
			// The start id and the result "2" log entry are created only after validation
			// succeeds. The logged parameters include the domain XML.
			startid = SystemUtil.getUUID();
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "启动虚拟机" + title,
					"实际参数：" + params.toString() + " domainXml:" + domainxml, "2", startid, "");

			List<Map<String, String>> vdiskList = getGridData().searchRes("vdisk.vmid", vmId);

			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmBootXml", domainxml);
			jobparams.put("vmId", vmId);
			jobparams.put("vm.clusterid", vmInfo.get("vm.clusterid"));
			jobparams.put("vm.hostid", scheduleHostId);
			jobparams.put("storageLocation", storageLocation);
			jobparams.put("storageFileType", storageFileType);
			jobparams.put("storageType", storageType);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("startid", startid);
			jobargs.put("startparams", jobparams);
			// A normal start runs vmStart and then records state 1, the heartbeat time and the
			// host. A memory-file restore queues vmRestore instead, takes its start id, and leaves
			// the state for the job to change.
			if (!vmInfo.containsKey("vm.memfile.path")) {
				JobRunUtil.executeJob("vmStart", jobargs);
				grid.setAttribute(vmId, "vm.state", "Long", "1");
				grid.setAttribute(vmId, "vm.hearttime", "Long", System.currentTimeMillis() + "");
				grid.setAttribute(vmId, "vm.hostid", "String", scheduleHostId);
			} else {
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				startid = jobThread.addJob("vmRestore", jobargs, "启动虚拟机" + title, logId);
			}
			// Event通知，在相应Listener中处理domxml入库保存到镜像存储
			try {
				// The DOMXMLSAVE event carries the VM id, host id and domain XML. A failure while
				// posting it is only logged and does not affect the start result.
				Map<String, Object> context = new HashMap<>();
				context.put("vmId", vmId);
				context.put("hostId", scheduleHostId);
				context.put("domainxml", domainxml);
				BaseEventObject eventObject = new BaseEventObject("DOMXMLSAVE", new HashMap<String, Object>());
				BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
				eventObject.setContext(context);
				// 发布事件消息
				eventUtilInstance.postEvent(eventObject);
			} catch (Exception e2) {
				logger.error("启动虚拟机成功后异步事件通知Listener处理domxml保存到镜像存储出错:", e2);
			}
		} catch (Exception e) {
			logger.error("启动虚拟机业务层", e);
			// A failed start clears vm.hostid so the VM is not left attached to the chosen host.
			grid.setAttribute(vmId, "vm.hostid", "String", "");
			// 记录异常
			DataUtil.handleExceptionAndSysLog(e, logId);
		} finally {
			// The lock is cleared in both outcomes, including after a vmRestore job has only been
			// queued.
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
		}

		// For personable VMs the two personalisation steps run after the lock is released and
		// outside any catch, so their exceptions reach the caller directly.
		if ("true".equals(vmInfo.get("vm.personable"))) {
			VmStart.vnicPersonable(vmInfo, grid, params, scheduleHostId);
			VmStart.vnicPersonableHost(vmInfo, grid, params, scheduleHostId);
		}

		/* 设置虚拟机网卡策略 */
		List<Map<String, String>> vnicList = grid.searchRes("vnic.vmid", vmId);
		List<Map<String, Object>> vnicJobParamList = new ArrayList<Map<String, Object>>();
		// The NIC policy is applied only when the VM has vNICs. The job parameter list starts
		// empty and is passed to VmStart.setVnicPolicy.
		if (vnicList.size() > 0) {
			VmStart.setVnicPolicy(vnicList, vnicJobParamList, vmInfo, params, scheduleHostId);
		}

		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);

		return resultMap;
	}

	/**
	 * Restarts a running, unlocked VM by running vmReStart on its current host. It passes whether
	 * the VM is personable and does not change vm.optlock or vm.state itself.
	 */
	@Override
	public Map restart(Map params) {
		IGridData grid = getGridData();
		Map<String, String> dbVm = null;
		String personable = "false";

		try {
			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			dbVm = grid.getResInfo((String) params.get("vm.id"));
			if (!"1".equals(dbVm.get("vm.state"))) {
				throw new SystemException("虚拟机不是运行状态");
			}
			DataUtil.checkVmLocked(dbVm);
			if (dbVm.containsKey("vm.personable") && "true".equals(dbVm.get("vm.personable"))) {
				personable = "true";
			}
		} catch (Exception e) {
			logger.error("重启虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), "", params.get("handlers_ip"), "重启虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"),
				"重启虚拟机", "实际参数：" + params.toString(), "2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", dbVm.get("vm.id"));
			// The job targets the host recorded in the VM record, not a newly scheduled one.
			jobparams.put("hostId", dbVm.get("vm.hostid"));
			jobparams.put("personable", personable);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("startid", startid);
			jobargs.put("startparams", jobparams);
			JobRunUtil.executeJob("vmReStart", jobargs);
		} catch (Exception e) {
			logger.error("重启虚拟机业务层", e);
			// 记录异常
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Looks up the IGridData service through Activator on every call. Methods that call it more
	 * than once get a fresh lookup each time.
	 */
	private IGridData getGridData() {
		IGridData gd = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		return gd;
	}

	/**
	 * Fetches the live domain XML of a running VM through the vmDomXml job and returns it on one
	 * line under "result".
	 */
	@Override
	public Map<String, Object> getDomainXml(Map params) {
		String vmId = (String) params.get("vm.id");
		Map<String, String> vmInfo = null;
		Map<String, Object> ret = new HashMap<String, Object>();
		String vmName = null;

		try {
			vmName = ResParamUtil.checkResId("vm.id", vmId);
			vmInfo = getGridData().getResInfo(vmId);
			if (!"1".equals(vmInfo.get("vm.state"))) {
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("获取DomainXML参数校验异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "获取DomainXML",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfo.get("vm.name"), params.get("handlers_ip"),
				"获取DomainXML", "实际参数：" + params.toString(), "2", startid, "");
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vm.hostid", vmInfo.get("vm.hostid"));
			jobparams.put("vmId", vmId);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> retjo = JobRunUtil.executeJob("vmDomXml", jobargs);

			String value = (String) retjo.get("domxml");
			// Windows line breaks are removed first, then bare newlines. For example,
			// "<a>\r\n<b/>\n</a>" becomes "<a><b/></a>".
			value = value.trim().replaceAll("\r\n", "");
			value = value.trim().replaceAll("\n", "");
			ret.put("result", value);
		} catch (Exception e) {
			logger.error("获取DomainXML业务层异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return ret;
	}

	/**
	 * Suspends a running, unlocked VM whose host session is available. It runs vmSuspend on the
	 * VM's host and sets vm.state to 2 only after the job returns without an exception.
	 */
	@Override
	public Map<String, Object> sleep(Map<String, Object> params) {
		IGridData gd = getGridData();
		String vmId = null;
		Map<String, String> vmInfoMap = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfoMap = gd.getResInfo(vmId);
			if (!"1".equals(vmInfoMap.get("vm.state"))) {
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmLocked(vmInfoMap);
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("休眠虚拟机业务校验异常:" + e.getMessage(), e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "休眠虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfoMap.get("vm.name"), params.get("handlers_ip"),
				"休眠虚拟机", "实际参数：" + params.toString(), "2", startid, "");
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", vmId);
			jobparams.put("vm.hostid", vmInfoMap.get("vm.hostid"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("suspendparams", jobparams);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("vmSuspend", jobargs);
			// State 2 is the value resume requires before it wakes a VM.
			gd.setAttribute(vmId, "vm.state", "Long", "2");
		} catch (Exception e) {
			logger.error("休眠虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Wakes a VM in state 2 with the vmResume job. The job's msg field decides the outcome:
	 * "timeout" and "runError" become exceptions, "no domain" sets state 0 because no running
	 * domain was found, and anything else sets state 1.
	 */
	@Override
	public Map<String, Object> resume(Map<String, Object> params) {
		IGridData gd = getGridData();
		String vmId = null;
		Map<String, String> vmInfoMap = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfoMap = gd.getResInfo(vmId);
			if (!"2".equals(vmInfoMap.get("vm.state"))) {
				throw new SystemException("虚拟机不是休眠状态");
			}
			DataUtil.checkVmLocked(vmInfoMap);
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("唤醒虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "唤醒虚拟机",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmInfoMap.get("vm.name"), params.get("handlers_ip"),
				"唤醒虚拟机", "实际参数：" + params.toString(), "2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", vmId);
			jobparams.put("vm.hostid", vmInfoMap.get("vm.hostid"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> result = JobRunUtil.executeJob("vmResume", jobargs);
			if ("timeout".equals(result.get("msg"))) {
				throw new SystemException("唤醒虚拟机超时！");
			} else if ("runError".equals(result.get("msg"))) {
				throw new SystemException("唤醒虚拟机失败，请在任务跟踪中查看详情！");
			} else if ("no domain".equals(result.get("msg"))) {
				// A missing domain is recorded as stopped rather than as a failure.
				gd.setAttribute(vmId, "vm.state", "Long", "0");
			} else {
				gd.setAttribute(vmId, "vm.state", "Long", "1");
			}
		} catch (Exception e) {
			logger.error("唤醒虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/*
	 * VM implementation: force-stop, soft-stop, migrate and move a virtual
	 * machine, with their validation and job submission.
	 */
	
	@Override
	public Map destroy(Map params) {
		// Forces a running VM off. The plain path runs vmDestroy synchronously and then clears the
		// state, host, lock and token files. The memory-saving path first checks that the used
		// memory fits in the host's free root-disk space, then queues a vmSave job and keeps the 8
		// lock set.
		IGridData gd = getGridData();
		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());
		Map<String, String> vmInfoMap = null;
		String vmId = null;
		String vmName = null;
		String title = "";
		boolean checkVmSave = false;
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfoMap = gd.getResInfo(vmId);
			if (!"1".equals(vmInfoMap.get("vm.state"))) {
				throw new SystemException("虚拟机不是运行状态");
			}
			// The shutdown method also sets lock 8, so a forced stop can still be issued while a
			// soft shutdown holds the VM.
			if(!"8".equals(vmInfoMap.get("vm.optlock"))){//已处于强制停止锁时不再校验锁
				DataUtil.checkVmLocked(vmInfoMap);
			}
			DataUtil.checkVmHostSessionAvailable(vmId);
			// Only the exact text "true" turns on the memory-saving path and the "-带内存" log title.
			if (params.get("vm.mem.shutdown") != null&& "true".equals((String) params.get("vm.mem.shutdown"))) {
				checkVmSave = true;
				title = "-带内存";
				// Without monitor data the memory stays 0.0, so the free-space check is skipped.
				Map<String, String> vmMonitor = monitor.searchComputeCurrentData(vmId, "vm");
				Double memory = 0.0;
				if (null != vmMonitor && vmMonitor.size() > 0) {
					// MEMORY_USED is divided by 1024*1024 before the comparison. For example,
					// "8388608" becomes 8.0.
					memory = (Double
							.parseDouble(vmMonitor.get("MEMORY_USED")))
							/ (1024 * 1024);
					// 获取主机文件系统数据
					List<Map> hostDiskDatas = monitor.searchHostRootDisk();
					if (null != hostDiskDatas && hostDiskDatas.size() > 0) {

						// Only the root-disk entry whose MACHINEID equals the VM's host is
						// checked. The break stops at the first match.
						for (Map hostDisk : hostDiskDatas) {
							if (vmInfoMap.get("vm.hostid").equals(
									hostDisk.get("MACHINEID"))) {
								// 主机物理文件系统大小
								long capacity = Long.parseLong((String) hostDisk
										.get("CAPACITY"));
								// 主机物理文件已使用大小
								long allocation = Long.parseLong((String) hostDisk
										.get("ALLOCATION"));
								// Integer division truncates the free space. For example,
								// 6442450943 free bytes give 5, so 5.5 units of used memory would
								// be refused.
								long residueCapacity = (capacity - allocation)
										/ (1024 * 1024 * 1024);
								// 判断虚拟机内存大小是否超过主机物理文件系统剩余大小
								if (capacity != 0 && memory > residueCapacity) {
									throw new SystemException(
											"虚拟机使用内存大小已超过宿主机文件系统,无法带内存关闭");
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("强制停止虚拟机业务校验异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "强制掉电" + title, "实际参数："
							+ params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();//进度id
		String logId = SystemLogUtil.saveLog(params.get("handlers"),
				vmId, vmInfoMap.get("vm.name"), params.get("handlers_ip"),
				"强制掉电" + title, "实际参数：" + params.toString(), "2",
				startid, "");
		try {
			// Lock 8 is set before either job path. The catch clears it again if starting the job
			// fails.
			gd.setAttribute(vmId, "vm.optlock", "Long", "8");//设置锁
			Map<String, Object> jobargs = new HashMap<String, Object>();
			Map<String, Object> jobparams = new HashMap<String, Object>();
			//提交job的参数信息
			jobparams.put("vmId", vmId);
			jobparams.put("vm.hostid", vmInfoMap.get("vm.hostid"));
			jobparams.put("vm.clusterid", vmInfoMap.get("vm.clusterid"));
			jobargs.put("jobparams", jobparams);//作业参数
			jobargs.put("startid", startid);
			// The synchronous path records the stopped state immediately. The queued vmSave path
			// returns the queued job's start id instead of the generated one.
			if (!checkVmSave) {
				JobRunUtil.executeJob("vmDestroy", jobargs);
				gd.setAttribute(vmId, "vm.state", "Long", "0");
				gd.setAttribute(vmId, "vm.hostid", "String", "");
				gd.setAttribute(vmId, "vm.optlock", "Long", "0");
				FileUtil.deleteTokenByVmId(vmId);
			} else {
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil
						.getBean("jobThread");
				//提交一个虚拟机强制掉电-带内存的工作job
				startid = jobThread.addJob("vmSave", jobargs, "强制掉电-带内存",
						logId);
			}
		} catch (Exception e) {
			logger.error("强制停止虚拟机job调用异常:", e);
			gd.setAttribute(vmId, "vm.optlock", "Long", "0");
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	/**
	 * note:虚拟机正常关机
	 */
	@Override
	public Map shutdown(Map params) {
		// Soft-stops a running, unlocked VM by setting lock 8 and running vmStop with the
		// personable flag. Unlike destroy, it writes neither vm.state nor the lock after the job
		// returns.
		IGridData gd = getGridData();
		Map<String, String> dbVm = null ;
		String personable = "false";
		try {
			String vmId = (String) params.get("vm.id");
			ResParamUtil.checkResId("虚拟机编号",params.get("vm.id"));
			dbVm = gd.getResInfo(params.get("vm.id").toString());
			if (!"1".equals(dbVm.get("vm.state"))){
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmLocked(dbVm);
			DataUtil.checkVmHostSessionAvailable(vmId);
			if (dbVm.containsKey("vm.personable") && "true".equals(dbVm.get("vm.personable"))) {
				personable = "true";
			}
		} catch (Exception e) {
			logger.error("虚拟机软关机参数验证异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// dbVm may still be null when the failure happened before the record was read, so the
			// name falls back to an empty string.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm!=null?dbVm.get("vm.name"):"", params.get("handlers_ip"), "虚拟机软关机", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"),
				params.get("vm.id"),dbVm!=null?dbVm.get("vm.name"):"", params.get("handlers_ip"), "虚拟机软关机", "实际参数：" + params.toString(), "2",startid, "");
		try {
			gd.setAttribute(dbVm.get("vm.id"), "vm.optlock", "Long","8");//设置锁
			Map<String, Object> jobargs = new HashMap<String, Object>();
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("vmId", dbVm.get("vm.id"));
			jobparams.put("vm.hostid", dbVm.get("vm.hostid"));
			jobparams.put("personable", personable);
			jobargs.put("stopparams", jobparams);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("vmStop", jobargs);
		} catch (Exception e) {
			logger.error("停止虚拟机业务异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("startid", startid);
		return resultMap;
	}


	/**
	 * note:跨主机迁移虚拟机，校验参数后提交迁移job
	 */
	@Override
	public Map<String, Object> migrateToHost(Map<String, Object> params) {
		// Live-migrates a VM to another host. After VmMigrate.validateVmMigrateToHost it sets lock
		// 1, prepares OVS hybrid ports on the target host, and queues vmMigrateOnHost with the
		// source and target hosts, the storage record and the disks. The returned start id comes
		// from addJob.
		IGridData gd = getGridData();
		String startid = null;
		String vmId = null;
		String targetHost = null;
		Map<String, String> targetHostMap = null;
		String vmName = null;
		String sourceHost = null;
		Map<String, String> vmInfo = null;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			VmMigrate.validateVmMigrateToHost(params);// migrate验证
			vmInfo = gd.getResInfo(vmId);
			vmName = vmInfo.get("vm.name");
			sourceHost = vmInfo.get("vm.hostid");
			targetHost = (String) params.get("vm.targethost");
			targetHostMap = gd.getResInfo(targetHost);
		} catch (Exception e) {
			logger.error("跨主机迁移业务参数校验异常：", e);
			// Here a missing message is replaced by fixed text rather than the stack trace, and
			// the same text is rethrown.
			String errorInfo = e.getMessage() != null ? e.getMessage() : "跨主机迁移业务参数校验异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "跨主机迁移", "实际参数："
							+ params.toString(), "1", "", errorInfo);
			throw new SystemException(errorInfo);
		}
		// The result "3" entry is written without a start id, because the queued job supplies one.
		String logId = SystemLogUtil.saveLog(params.get("handlers"),
				vmId, vmName, params.get("handlers_ip"), "跨主机迁移", "实际参数："
						+ params.toString(), "3", "", "");
		try {
			gd.setAttribute(vmId, "vm.optlock", "Long", "1");//设置锁
			Map<String, String> vmStorageMap = gd.getResInfo(vmInfo.get("vm.storageid"));
			List<Map<String, String>> vdiskList = gd.searchRes("vdisk.vmid", vmId);
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("targetHostId", targetHost);
			jobparams.put("hostId", sourceHost);// 源主机hostId
			jobparams.put("targetHostIp", targetHostMap.get("host.register.address"));
			jobparams.put("vmId", vmId);
			jobparams.put("vmStorage", vmStorageMap);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			List<Map<String, String>> vnics = gd.searchRes("vnic.vmid", vmId);
			// Each OVS hybrid vNIC is registered on the target host with "create" before the job
			// is queued. A failure here releases the lock, and the job is not queued.
			for (Map<String, String> vnicInfo : vnics) {
				if (vnicInfo.get("vnic.isovshybrid") != null && "true".equals(vnicInfo.get("vnic.isovshybrid"))) {
					VmVnic.setVnicOvsHybrid(vmId, vnicInfo.get("vnic.macaddress"), targetHostMap.get("host.id"), "", vnicInfo.get("vnic.portid"), "create");
				}
			}
			startid = jobThread.addJob("vmMigrateOnHost", jobargs, "跨主机迁移", logId);
		} catch (Exception e) {
			logger.error("跨主机迁移业务层异常:", e);
			gd.setAttribute(vmId, "vm.optlock", "Long", "0");//释放锁
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * note:跨存储迁移虚拟机，校验参数后提交迁移job
	 */
	@Override
	public Map<String, String> migrateToStorage(Map<String, String> params) {
		// Moves a VM's disks to another storage while keeping the VM record. It validates through
		// VmMigrate.validateMigrateToStorge, sets lock 2, and queues vmMigrateOnStorage with the
		// source and target storage records, the VM record and its disks.
		IGridData grid = getGridData();
		String startid = null;
		String vmId = null;
		Map<String, String> vmInfo = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("vm.id",params.get("vm.id"));
			vmId = params.get("vm.id");
			VmMigrate.validateMigrateToStorge(params);// migrate
			vmInfo = grid.getResInfo(vmId);
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("跨存储迁移虚拟机业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : "跨主机迁移业务参数校验异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "跨存储迁移虚拟机", "实际参数："
							+ params.toString(), "1", startid, errorInfo);
			throw new SystemException(errorInfo);
		}
		String logId = SystemLogUtil.saveLog(
				params.get("handlers"), vmId, vmInfo
						.get("vm.name"), params.get("handlers_ip"),
				"跨存储迁移", "实际参数：" + params.toString(), "3", "", "");
		try {
			grid.setAttribute(vmId, "vm.optlock", "Long", "2");
			Map<String, Object> jobparams = new HashMap<String, Object>();
			List<Map<String, String>> vdiskList = grid.searchRes(
					"vdisk.vmid", vmId);
			String targetStorageId = params.get("vm.targetstorage");

			Map<String, String> sourceStorage = grid.getResInfo(vmInfo
					.get("vm.storageid"));
			Map<String, String> targetStorage = grid
					.getResInfo(targetStorageId);
			jobparams.put("targetStorageId", targetStorageId);
			jobparams.put("sourceStorage", sourceStorage);
			jobparams.put("targetStorage", targetStorage);
			jobparams.put("hostId", vmInfo.get("vm.hostid"));// 主机hostId
			jobparams.put("vm", vmInfo);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			// startid is still null when it is put into jobargs. The value the caller receives is
			// the one addJob returns.
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil
					.getBean("jobThread");
			startid = jobThread.addJob("vmMigrateOnStorage", jobargs,
					"跨存储迁移虚拟机", logId);
		} catch (Exception e) {
			logger.error("跨存储迁移虚拟机业务层异常:", e);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	/**
	 * function:移动虚拟机
	 */
	@Override
	public Map<String, String> moveToStorage(Map<String, String> params) {
		// Moves a VM to other storage through a host chosen by VmMigrate.validateMoveToStorge,
		// under lock 14. When local.storage.migrate is "true" it first checks SSH access between
		// the two local storage hosts and switches to the vmMoveOnLocalStorage job, adding the
		// source host's address.
		IGridData grid = getGridData();
		String startid = null;
		String vmId = "";
		Map<String, String> vmInfo = new HashMap<String, String>();
		String vmName = "";
		String hostId = "";
		try {
			vmName = ResParamUtil.checkResId("vm.id", params.get("vm.id"));
			vmId = params.get("vm.id");
			vmInfo = grid.getResInfo(vmId);
			hostId = VmMigrate.validateMoveToStorge(params);// move
			// The host session check applies to the host returned by validation, not to the VM's
			// current host.
			DataUtil.checkHostSessionAvailable(hostId);
		} catch (Exception e) {
			logger.error("移动虚拟机业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : "移动虚拟机业务参数校验异常";
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "移动虚拟机", "实际参数："
							+ params.toString(), "1", startid, errorInfo);
			throw new SystemException(errorInfo);
		}
		String logId = SystemLogUtil.saveLog(
				params.get("handlers"), vmId, vmInfo
						.get("vm.name"), params.get("handlers_ip"),
				"移动虚拟机", "实际参数：" + params.toString(), "3", "", "");
		try {
			grid.setAttribute(vmId, "vm.optlock", "Long", "14");
			Map<String, Object> jobparams = new HashMap<String, Object>();
			List<Map<String, String>> vdiskList = grid.searchRes(
					"vdisk.vmid", vmId);
			String targetStorageId = params.get("vm.targetstorage");
			Map<String, String> sourceStorage = grid.getResInfo(vmInfo
					.get("vm.storageid"));
			Map<String, String> targetStorage = grid
					.getResInfo(targetStorageId);

			String jobName = "vmMoveOnStorage";
			// 判断是否为本地存储迁移
			if ("true".equals(params.get("local.storage.migrate"))) {
				VmMigrate.sourceAccessTargetHostBySSH(
						targetStorage.get("storage.local.hostid"), 
						sourceStorage.get("storage.local.hostid"));
				Map<String, String> sourceHost = grid.getResInfo(
						sourceStorage.get("storage.local.hostid"));
				// The local move job also needs the registered address of the host that owns the
				// source local storage.
				jobparams.put("sourceHostIp", sourceHost.get("host.register.address"));
				jobName = "vmMoveOnLocalStorage";
			}
			
			jobparams.put("targetStorageId", targetStorageId);
			jobparams.put("sourceStorage", sourceStorage);
			jobparams.put("targetStorage", targetStorage);
			jobparams.put("hostId", hostId);// 主机hostId
			jobparams.put("vm", vmInfo);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			startid = jobThread.addJob(jobName, jobargs, "移动虚拟机", logId);
		} catch (Exception e) {
			logger.error("移动虚拟机业务层异常:", e);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("startid", startid);
		return resultMap;
	}

    /**
     * Applies a partial update of VM attributes inside one transaction. Each key present in params
     * is validated and written in turn, and a failing check rolls back every attribute written
     * before it. Success is logged with result "0" before commit, failure with result "1", and the
     * method returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> modifyVmInfo(final Map<String, Object> params) {

        // resName holds the value checkResId returns. The rename step compares it with the
        // requested name.
        String resName = "";
        String id = null;
        Map<String, String> vmInfo = new HashMap<>();

        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        // 参数有效性检查（调用共用方法，先检查再修改属性）
        try {
            trans.start();

            // # 检查必须参数
            resName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            id = (String) params.get("vm.id");
            vmInfo = grid.getResInfo(id);

            // ## vm.name 虚拟机名称
            if (params.containsKey("vm.name") && !resName.equals(params.get("vm.name"))) {
                // The name is validated and written only when it differs from that returned value.
                ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm");
                grid.setAttribute(id, "vm.name", "String", params.get("vm.name").toString());
            }

            // ## vm.appid 虚拟机所属应用编号
            if (params.containsKey("vm.appid") && !"".equals(params.get("vm.appid"))) {
                // A VM that already belongs to another app can only be moved when vm.appname is
                // also supplied. For example, a VM in app A with vm.appid B and no app name is
                // refused, naming app A.
                if (!"".equals(vmInfo.get("vm.appid")) && vmInfo.get("vm.appid") != null) {
                    if (("".equals(params.get("vm.appname")) || params.get("vm.appname") == null) && !params.get("vm.appid").equals(vmInfo.get("vm.appid"))) {
                        String appName = (String) grid.getAttibuteValue(vmInfo.get("vm.appid"), "app.name");
                        throw new SystemException("虚拟机已属于应用" + appName);
                    }
                }
            }

            // ## vm.desc 虚拟机描述【可选】
            if (params.containsKey("vm.desc")) {
                ResParamUtil.checkLenthParam("虚拟机描述", params.get("vm.desc"));
                grid.setAttribute(id, "vm.desc", "String", params.get("vm.desc").toString());
            }

            // 原存储编号
            if (params.containsKey("vm.oldstorageid") && !"".equals(params.get("vm.oldstorageid"))) {
                // 若存在快照，不能切回原存储系统
                List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", id);
                // Switching back to the former storage requires no snapshots, no backups and the
                // stopped state, checked in that order.
                if (!snapShots.isEmpty()) {
                    throw new SystemException("虚拟机含有快照,请删除快照再切回原存储");
                }
                // 若存在备份，不能切回原存储系统
                List<Map<String, String>> vmBackUpList = grid.searchRes("backup.vmid", id);
                if (!vmBackUpList.isEmpty()) {
                    throw new SystemException("虚拟机含有备份,请删除备份再切回原存储");
                }

                // 只能停止状态切回原存储
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("虚拟机不是停止状态,禁止切回原存储");
                }

                ResParamUtil.checkResId("原存储编号", params.get("vm.oldstorageid"));
                Map<String, String> oldStorageMap = grid.getResInfo((String) params.get("vm.oldstorageid"));

                // 设置虚拟机对象属性
                grid.setAttribute(id, "vm.storageid", "String", params.get("vm.oldstorageid").toString());
                // The current storage id becomes the new vm.oldstorageid, so a second switch swaps
                // the two ids back.
                grid.setAttribute(id, "vm.oldstorageid", "String", vmInfo.get("vm.storageid").toString());

                // 设置虚拟机关联磁盘的属性
                List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", id);
                // Every disk of the VM is moved to the former storage id and takes that storage's
                // file type.
                for (Map<String, String> vdisk : vdiskList) {
                    grid.setAttribute(vdisk.get("vdisk.id"), "vdisk.storageid", "String", params.get("vm.oldstorageid").toString());
                    // 设置虚拟机磁盘类型
                    grid.setAttribute(vdisk.get("vdisk.id"), "vdisk.file.type", "String", oldStorageMap.get("storage.file.type"));
                }
            }

            // vm.appid 虚拟机所属应用编号
            if (params.containsKey("vm.appid") && !"".equals(params.get("vm.appid"))) {
                // A non-empty app id is validated before it is written. An empty vm.appid, handled
                // below, detaches the VM and removes vm.appname.
                ResParamUtil.checkResId("应用编号", params.get("vm.appid"));

                // 设置虚拟机应用编号
                grid.setAttribute(id, "vm.appid", "String", params.get("vm.appid").toString());

                // vm.appname【可选】
                if (params.containsKey("vm.appname") && !"".equals(params.get("vm.appname"))) {

                    // 设置虚拟机关联应用名称
                    grid.setAttribute(id, "vm.appname", "String", params.get("vm.appname").toString());
                }
            }

            // 解除与应用的关联关系
            if (params.containsKey("vm.appid") && "".equals(params.get("vm.appid"))) {
                // 设置虚拟机应用编号
                grid.setAttribute(id, "vm.appid", "String", params.get("vm.appid").toString());

                // 去除虚拟机关联应用名称
                grid.deleteAttribute(id, "vm.appname");
            }

            // vm.clusterid 虚拟机所属集群编号
            if (params.containsKey("vm.clusterid") && !"".equals(params.get("vm.clusterid"))) {
                ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));
                // Cluster, log redirection, connection type and the disk fast mode can only be
                // changed while the VM is stopped (state "0").
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只能在停止状态修改虚拟机所属集群");
                }

                // 设置虚拟机所属集群编号
                grid.setAttribute(id, "vm.clusterid", "String", params.get("vm.clusterid").toString());
            }

            // ## vm.ha.enable 虚拟机是否开启HA
            if (params.containsKey("vm.ha.enable")) {
                ResParamUtil.checkBooleanParam("是否开启HA", params.get("vm.ha.enable"));

                // 设置虚拟机是否开启HA属性
                grid.setAttribute(id, "vm.ha.enable", "Boolean", params.get("vm.ha.enable").toString());

            }

            // ##vm.redirectenable虚拟机日志重定向属性
            if (params.containsKey("vm.redirectenable")) {
                ResParamUtil.checkBooleanParam("是否开启虚拟机日志重定向", params.get("vm.redirectenable"));
                // 只能在停止状态下修改虚拟机日志重定向
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只能在停止状态修改虚拟机日志重定向");
                }

                // 设置虚拟机是否开启虚拟机日志重定向属性
                grid.setAttribute(id, "vm.redirectenable", "Boolean", params.get("vm.redirectenable").toString());
            }

            // ## vm.os.product 操作系统
            if (params.containsKey("vm.os.product")) {
                ResParamUtil.checkResId("操作系统", params.get("vm.os.product"));

                // 设置虚拟机操作系统
                grid.setAttribute(id, "vm.os.product", params.get("vm.os.product"));
            }

            // ## vm.connection.type 远程连接方式
            if (params.containsKey("vm.connection.type")) {
                ResParamUtil.checkEnumParam("远程连接方式", params.get("vm.connection.type"), "VNC,SPICE");
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只能在停止状态修改虚拟机远程连接方式");
                }

                // 设置虚拟机远程连接方式
                grid.setAttribute(id, "vm.connection.type", "String", params.get("vm.connection.type").toString());
            }

            // ## vm.optlock 狀態鎖
            if (params.containsKey("vm.optlock")) {
                // Unlocking accepts only "unlock" and is refused while any system log entry for
                // this VM has operate result "2", which this class writes for operations in
                // progress.
                if (!"unlock".equals(params.get("vm.optlock"))) {
                    throw new SystemException("解锁参数值只能为'unlock'");
                }

                Map searchParms = new HashMap();
                searchParms.put("OBJ_ID", id);
                searchParms.put("OPERATE_RESULT", "2");
                List<Map> sysLogList = SystemLogUtil.search(searchParms);

                if (sysLogList != null && sysLogList.size() > 0) {
                    throw new SystemException("虚拟机存在'执行中'的任务,不能解锁");
                }
                // 解除锁定
                grid.setAttribute(id, "vm.optlock", "String", "0");

                // 状态值大于1或锁定值为99时，将虚拟机回置为停止状态
                try {
                    // After unlocking, a state above 1 or a lock value of 99 resets the state to
                    // "0". For example, state "2" becomes "0", and state "1" with lock 5 stays. A
                    // state that does not parse is only logged.
                    if (Integer.parseInt(vmInfo.get("vm.state")) > 1 || "99".equals(vmInfo.get("vm.optlock"))) {
                        grid.setAttribute(id, "vm.state", "String", "0");
                    }
                } catch (Exception e) {
                    logger.error("解锁回置虚拟机状态异常:", e);
                }
            }

            // ##vm.vdisk.dataplane
            if (params.containsKey("vm.vdisk.dataplane")) {
                // 停止状态 并且 存储为FCSAN 才可打开磁盘高速模式
                // 虚拟机当前状态
                String state = vmInfo.get("vm.state");
                String storageid = vmInfo.get("vm.storageid");
                Map<String, String> storageMap = grid.getResInfo(storageid);
                String storageType = storageMap.get("storage.type");
                ResParamUtil.checkBooleanParam("是否开启磁盘高速模式", params.get("vm.vdisk.dataplane"));

                // The disk fast mode needs state "0" and storage type "FCSAN" together; failing
                // either is refused.
                if (!"0".equals(state.toString()) || !"FCSAN".equals(storageType)) {
                    throw new SystemException("开启磁盘高速模式虚拟机状态应为停止状态并且仅只有FCSAN存储的虚拟机可用。!!!");
                }
                // 设置虚拟机是否开启磁盘高速模式属性
                grid.setAttribute(id, "vm.vdisk.dataplane", "Boolean", params.get("vm.vdisk.dataplane").toString());
            }

            // ## vm.uefienable 是否启用UEFI启动模式
            if (params.containsKey("vm.uefienable")) {
                ResParamUtil.checkBooleanParam("是否启用UEFI启动模式", params.get("vm.uefienable"));

                // 设置虚拟机是否启用UEFI启动模式
                grid.setAttribute(id, "vm.uefienable", "Boolean", params.get("vm.uefienable").toString());
            }

            // The cluster id is read once from the VM record. It is used for the host binding
            // check and for the cluster limits read below.
            String vmclusterId = vmInfo.get("vm.clusterid");

            // ## vm.host.bind是否绑定主机
            if (params.containsKey("vm.host.bind")) {

                // 存在内存文件时不允许解绑或修改绑定主机
                if (vmInfo.get("vm.memfile.path") != null && !"".equals(vmInfo.get("vm.memfile.path"))) {
                    // A VM stopped with a memory file keeps its host binding; neither unbinding
                    // nor rebinding is allowed.
                    throw new SystemException("虚拟机为带内存关机状态,不允许解绑或者修改绑定主机");
                }

                // 判断是否需要解绑主机
                if (params.get("vm.host.bind") != null && !"".equals(params.get("vm.host.bind").toString().trim())) {
                    // A non-blank host must be in the VM's cluster and reach the VM's storage
                    // before it is stored. A null or blank value clears the binding to "".
                    ResParamUtil.checkResId("绑定主机", params.get("vm.host.bind"));

                    String hostId = params.get("vm.host.bind").toString();
                    Map<String, String> hostInfo = grid.getResInfo(hostId);
                    // 绑定的主机和虚拟机的集群是否一致
                    if (vmclusterId != null && !vmclusterId.equals(hostInfo.get("host.clusterid"))) {
                        throw new SystemException("绑定主机必须与虚拟机在同一集群");
                    }
                    // 判断主机是否共享虚拟机的存储
                    DataUtil.checkHostStorageAvailable(hostId, vmInfo.get("vm.storageid"));
                    grid.setAttribute(id, "vm.host.bind", "String", params.get("vm.host.bind").toString());
                } else {
                    grid.setAttribute(id, "vm.host.bind", "String", "");
                }

            }

            // The cluster record is loaded whenever this method runs. Only the elastic memory
            // check below reads it.
            Map<String, String> clusterInfo = grid.getResInfo(vmclusterId);
            // ## vm.istemplate 是否为虚拟机模板
            if (params.containsKey("vm.istemplate")) {
                ResParamUtil.checkBooleanParam("是否为虚拟机模板", params.get("vm.istemplate"));

                // Conversion checks run only when the flag actually changes, but vm.hostid is
                // cleared whenever vm.istemplate is supplied.
                String old_istemplate = vmInfo.get("vm.istemplate");
                // #虚拟机转模板
                if ("false".equals(old_istemplate) && "true".equals(params.get("vm.istemplate"))) {
                    // 虚拟机转模板条件检查
                    VmInfoModify.validateVmToTemp(vmInfo);
                }
                if ("true".equals(old_istemplate) && "false".equals(params.get("vm.istemplate"))) {
                    // 模板转虚拟机条件检查
                    VmInfoModify.validateTempToVm(vmInfo);
                }

                // 设置虚拟机是否为模板
                grid.setAttribute(id, "vm.istemplate", "Boolean", params.get("vm.istemplate").toString());

                // 清空虚拟机所在主机
                grid.setAttribute(id, "vm.hostid", "String", "");
            }

            // ## vm.elastic 是否为开启弹性调度
            if (params.containsKey("vm.elastic")) {
                ResParamUtil.checkBooleanParam("是否为开启弹性调度", params.get("vm.elastic"));
                // Enabling elastic scheduling needs four integer values with fixed bounds. For
                // example, requestnum 2 allows vm.vcpu.num 2 to 4, within vm.vcpu.maxnum, and
                // requestmem 4096 allows maxmem 4096 to 8192, within the cluster maximum.
                String elastic = (String) params.get("vm.elastic");
                // #设置虚拟机是否开启弹性调度
                if ("true".equals(elastic)) {
                    // 是否有值
                    if (!params.containsKey("vm.vcpu.num")) {
                        throw new SystemException("弹性调度开启时必须设置预分配CPU数");
                    }
                    if (!params.containsKey("vm.vcpu.requestnum")) {
                        throw new SystemException("弹性调度开启时必须设置初始CPU数");
                    }
                    if (!params.containsKey("vm.memory.requestmem")) {
                        throw new SystemException("弹性调度开启时必须设置初始内存");
                    }
                    if (!params.containsKey("vm.memory.maxmem")) {
                        throw new SystemException("弹性调度开启时必须设置最大内存");
                    }

                    String cpuNum = (String) params.get("vm.vcpu.num");
                    String cpuRequestNum = (String) params.get("vm.vcpu.requestnum");
                    String maxMem = (String) params.get("vm.memory.maxmem");
                    String requestMem = (String) params.get("vm.memory.requestmem");

                    // 整数校验
                    ResParamUtil.checkIntegerParam("预分配CPU数", cpuNum);
                    ResParamUtil.checkIntegerParam("初始CPU数", cpuRequestNum);
                    ResParamUtil.checkIntegerParam("最大内存", maxMem);
                    ResParamUtil.checkIntegerParam("初始内存", requestMem);

                    // 判断预分配CPU数不能大于两倍的初始CPU数
                    if (Double.valueOf((String) params.get("vm.vcpu.num")) > 2 * Double.valueOf((String) params.get("vm.vcpu.requestnum"))) {
                        throw new SystemException("预分配CPU不能大于2倍初始CPU");
                    }
                    // 判断预分配CPU数不能小于初始CPU数
                    if (Double.valueOf((String) params.get("vm.vcpu.num")) < Double.valueOf((String) params.get("vm.vcpu.requestnum"))) {
                        throw new SystemException("预分配CPU不能小于初始CPU");
                    }

                    // 预分配CPU数不能大于虚拟机最大可扩展cpu数
                    if (Double.valueOf((String) params.get("vm.vcpu.num")) > Double.valueOf(vmInfo.get("vm.vcpu.maxnum"))) {
                        throw new SystemException("预分配CPU不能大于虚拟机最大可扩展CPU数");
                    }

                    // Both values are parsed as int, so the cluster's cluster.config.maxmem has to
                    // be an integer string.
                    if (Integer.parseInt(maxMem) > Integer.parseInt(clusterInfo.get("cluster.config.maxmem"))) {
                        throw new SystemException("最大内存,不能大于集群配置最大内存");
                    }
                    // 最大内存不能大于两倍的初始分配内存
                    if (Double.valueOf((String) params.get("vm.memory.maxmem")) > 2 * Double.valueOf((String) params.get("vm.memory.requestmem"))) {
                        throw new SystemException("最大内存不能大于2倍初始内存");
                    }
                    // 判断最大内存数不能小于初始
                    if (Double.valueOf((String) params.get("vm.memory.maxmem")) < Double.valueOf((String) params.get("vm.memory.requestmem"))) {
                        throw new SystemException("最大内存不能小于初始内存");
                    }

                    // The stored rate is the initial CPU count over the preallocated count. For
                    // example, 2 over 4 gives 0.5.
                    double rate = Double.valueOf((String) params.get("vm.vcpu.requestnum")) / Double.valueOf((String) params.get("vm.vcpu.num"));

                    grid.setAttribute(id, "vm.elastic", "Boolean", params.get("vm.elastic").toString());
                    grid.setAttribute(id, "vm.vcpu.num", "Long", params.get("vm.vcpu.num").toString());
                    grid.setAttribute(id, "vm.vcpu.requestnum", "Long", params.get("vm.vcpu.requestnum").toString());
                    grid.setAttribute(id, "vm.memory.requestmem", "Long", params.get("vm.memory.requestmem").toString());
                    // vm.memory.actual is set to the initial memory, the same value as
                    // vm.memory.requestmem.
                    grid.setAttribute(id, "vm.memory.actual", "Long", params.get("vm.memory.requestmem").toString());
                    grid.setAttribute(id, "vm.memory.maxmem", "Long", params.get("vm.memory.maxmem").toString());
                    grid.setAttribute(id, "vm.vcpu.elasticrate", "Real", String.valueOf(rate));

                } else {
                    // Disabling elastic scheduling writes only the flag; the CPU and memory values
                    // are left as they are.
                    grid.setAttribute(id, "vm.elastic", "Boolean", params.get("vm.elastic").toString());
                }

            }

            // ## vm.qemu.type 镜像类型
            if (params.containsKey("vm.qemu.type")) {
                ResParamUtil.checkEnumParam("镜像类型", params.get("vm.qemu.type"), "common,parent");

                // The conversion helpers run only for a real common-to-parent or parent-to-common
                // change. The new type is written in every case.
                String old_qumuType = vmInfo.get("vm.qemu.type");
                // 设置虚拟机是否为模板镜像
                if ("common".equals(old_qumuType) && "parent".equals(params.get("vm.qemu.type"))) {
                    // 普通镜像转模板镜像
                    VmInfoModify.tempToParentQemu(vmInfo);
                } else if ("parent".equals(old_qumuType) && "common".equals(params.get("vm.qemu.type"))) {
                    // 模板镜像转普通镜像
                    VmInfoModify.parentToTempQemu(vmInfo);
                }
                grid.setAttribute(id, "vm.qemu.type", "String", params.get("vm.qemu.type").toString());
            }

            // 写入系统日志
            SystemLogUtil.saveLog(params.get("handlers"), id, resName, params.get("handlers_ip"), "修改虚拟机信息", "实际参数：" + params.toString() + ";修改前虚拟机信息:" + vmInfo.toString(),
                    "0", "", "");

            // The success log entry is written inside the transaction, before the commit.
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("修改虚拟机信息业务层异常", e);
            // 写入系统日志
            String errorInfo = null;
            if (e.getMessage() != null) {
                errorInfo = e.getMessage();
            } else {
                errorInfo = SystemUtil.getStackTrace(e);
            }
            SystemLogUtil.saveLog(params.get("handlers"), id, resName, params.get("handlers_ip"), "修改虚拟机信息", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return null;
    }

    /**
     * @description 修改远程连接密码
     */
    @Override
    public Map<String, Object> modifyVncPwd(Map<String, Object> params) {
        // Changes the VNC password. The new value must be 6 to 20 letters, digits or underscores.
        // For a running VM the old password must be set and not "111111", the host session must be
        // available, and the vncPWDModify job applies the change. The stored vm.vncpasswd is then
        // updated in its own transaction for states 0 and 1.
        IGridData gridData = (IGridData) Activator.getReferenceService(IGridData.class
                .getName());
        String vmName = "";
        // 参数中新的远程连接密码
        String vncNewPwd = (String)params.get("vm.vnc.newpwd");
        String vmId = (String)params.get("vm.id");
        // The start id is created before validation, but it is returned only for a running VM.
        String startid = SystemUtil.getUUID();
        Map<String, String> vm = null;
        try {
            vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            ResParamUtil.checkResId("虚拟机编号",vmId);
            // 参数不能为空
            ResParamUtil.checkNotNullParam("远程连接新密码", params.get("vm.vnc.newpwd"));
            vm = gridData.getResInfo(vmId);

            // Length is checked before characters. For example, "abc12" is too short and "abc_123"
            // passes both checks.
            if(vncNewPwd.length()<6||vncNewPwd.length()>20){
                throw new SystemException("远程连接密码长度须在6-20位之间");
            }
            // 只能有阿拉伯数字，字母和下划线
            String reg ="[0-9A-Za-z_]{1,}";
            Pattern pattern=Pattern.compile(reg);
            Matcher matcher=pattern.matcher(vncNewPwd);
            if (!matcher.matches()) {
                throw new SystemException("远程连接密码只能是数字，字母和下划线组成");
            }
            // Only a running VM is changed online. A stopped VM just gets the stored value updated
            // below.
            if("1".equals(vm.get("vm.state"))){
                String vncpassword = vm.get("vm.vncpasswd");
                // 在线修改vnc密码，必须非初始化111111
                if(vncpassword == null || "".equals(vncpassword) || "111111".equals(vncpassword)){
                    throw new SystemException("虚拟机未初始化过VNC密码,只能离线变更VNC密码");
                }
                DataUtil.checkVmHostSessionAvailable(vmId);
            }
        } catch (Exception e) {
            logger.error("修改远程连接密码异常",e);
            String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
            // The new password is removed from params before params.toString() is logged, in both
            // the failure path and the success path.
            params.remove("vm.vnc.newpwd");
            SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
                    "修改远程连接密码", "实际参数："+ params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        String sysLogId = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // 保存系统日志
        try{
            params.remove("vm.vnc.newpwd");
            // A running VM gets a result "2" log entry and the job. Any other state gets a result
            // "0" entry and no job, and the returned map stays empty.
            if("1".equals(vm.get("vm.state"))){
                // 保存系统日志
                sysLogId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
                        "修改远程连接密码", "实际参数："+ params.toString(), "2", startid, "");
                // 直接返回线程id
                resultMap.put("startid", startid);
                // 调用job处理
                Map<String,Object> jobparams = new HashMap<String,Object>();
                Map<String,Object> jobargs = new HashMap<String,Object>();
                jobparams.put("vmId", vmId);
                jobparams.put("vncNewPwd", vncNewPwd);
                jobparams.put("hostId", vm.get("vm.hostid"));
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);
                JobRunUtil.executeJob("vncPWDModify", jobargs);
            }else{
                sysLogId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
                        "修改远程连接密码", "实际参数："+ params.toString(), "0", startid, "");
            }
        } catch (Exception e){
            logger.error("修改虚拟机远程连接密码异常",e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        // 保存DB
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();

            // The stored password is written only for states 0 and 1. Other states are logged but
            // keep the old value.
            if("0".equals(vm.get("vm.state"))
                    || "1".equals(vm.get("vm.state"))){
                // 状态为0或1时直接修改DB
                gridData.setAttribute(vmId,"vm.vncpasswd","String", vncNewPwd);
            }
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("修改虚拟机远程连接密码DB异常:",e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        return resultMap;
    }

    /**
     * @description 导出虚拟机
     */
    @Override
    public Map<String, Object> exportVm(Map<String, Object> params){
        // Exports a stopped, unlocked VM to a directory on a target host. After the path, storage,
        // host and snapshot checks, it sets lock 9 and state 5, builds the VM metadata XML, and
        // queues vmExport. If queuing fails, both values go back to 0.
        IGridData gridData = getGridData();
        String vmId = null;
        String vmTragetHostId = null;
        String targetPath = "";
        Map<String, String> vmInfo = null;
        String vmName = null;
        Map<String,Object> jobparams = new HashMap<String,Object>();
        // 校验业务逻辑
        try{
            // 目标虚拟机id号不能为空
            Object vmIdO = params.get("vm.id");
            vmName = ResParamUtil.checkResId("虚拟机ID", vmIdO);
            vmId = (String)vmIdO;

            vmTragetHostId = (String)params.get("vm.targethost");
            ResParamUtil.checkResId("vm.targethost(目标主机)", vmTragetHostId);

            // 主机路径不能为空
            Object targetLocation = params.get("vm.targethostpath");
            ResParamUtil.checkNotNullParam("主机路径", targetLocation);
            targetPath = (String)targetLocation;

            // 是否压缩导出参数须为布尔值
            ResParamUtil.checkBooleanParam("是否压缩导出参数", params.get("vm.compress.enable"));

            vmInfo = gridData.getResInfo(vmId);
            String storageId = vmInfo.get("vm.storageid");
            Map<String, String> storage = gridData.getResInfo(storageId);
            // VMs on "file" storage must have no snapshots before they can be exported.
            if("file".equals(storage.get("storage.file.type"))){
                List<Map<String,String>> snapShots = gridData.searchRes("snapshot.vmid", vmId);
                if(snapShots!=null && snapShots.size()>0){
                    throw new SystemException("file存储中的虚拟机必须先删除快照,才能导出");
                }
            }
            // The path must start with "/" and have at least two allowed characters after it, and
            // "//" is rejected separately. For example, "/data/export" passes, while "/a",
            // "data/x" and "/data//x" fail.
            String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
            if(!ResParamUtil.isMatch(cnWordsLinux, targetPath) || targetPath.indexOf("//") != -1){
                throw new SystemException("目标路径格式为/******,不能有//,且只能包含字母、数字和下划线和中横杠和'.'");
            }

            // State 5 is tested before the stopped check, so a repeated export gets its own
            // message.
            if("5".equals(vmInfo.get("vm.state"))){
                throw new SystemException("导出中，不能重复导出");
            }

            // 如果虚机状态非0,返回
            if (!"0".equals(vmInfo.get("vm.state"))){
                throw new SystemException("停止的虚拟机才能被导出");
            }
            // 虚机是否被锁定
            DataUtil.checkVmLocked(vmInfo);

            // 校验远程主机可用
            Map<String, String> hostInfoMap = gridData.getResInfo(vmTragetHostId);
            // 主机是否可用
            HostImpl.hostRunningValidate(vmTragetHostId,hostInfoMap);
            // 校验主机上是否挂载了存储
            DataUtil.checkHostStorageAvailable(vmTragetHostId, storageId);
            //校验ceph存储种运维接口是否启用
            DataUtil.checkCephOptAllow(storageId);

            jobparams.put("vm.hostid", vmTragetHostId);

            // 业务校验通过
        }
        catch (Exception e){
            logger.error("导出虚拟机业务校验异常",e);
            // 保存系统日志
            String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName, params.get("handlers_ip"), "导出虚拟机", "实际参数："+ params.toString(), "1", "", errorInfo);
            // 返回前台
            throw new SystemException(e.getMessage());
        }
        // 保存系统日志
        String logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName, params.get("handlers_ip"), "导出虚拟机", "实际参数："+ params.toString(), "3", "", "");
        // This start id goes into jobargs but is replaced by the one addJob returns.
        String startid = SystemUtil.getUUID();

        // 出错时解除虚机锁定
        try {
            // 业务数据库操作
            gridData.setAttribute(vmId,"vm.optlock","Long", "9");
            // 导出中
            gridData.setAttribute(vmId,"vm.state","Long", "5");

            // By this point lock 9 and state 5 are set. The catch puts both back to 0 if building
            // the arguments or queuing the job fails.
            jobparams.put("hostId", vmTragetHostId);
            jobparams.put("vmId", vmId);

            //创建XML并添加所有的虚拟机信息
            String xml = VmMedatDataXml.buildVmMetaDataXml(vmId);

            List<Map<String, String>> vdisks = gridData.searchRes("vdisk.vmid",vmId);
            //添加虚拟机路径信息
            String storageId = vmInfo.get("vm.storageid");
            // The storage record is read twice, once for the location and once for the file type.
            String storageLocation = gridData.getResInfo(storageId).get("storage.location");
            String storageFileType = gridData.getResInfo(storageId).get("storage.file.type");

            jobparams.put("storageLocation", storageLocation);
            jobparams.put("storageFileType", storageFileType);
            jobparams.put("vdisks", vdisks);
            jobparams.put("vmMetaDataXml", xml);
            jobparams.put("targetPath", targetPath);
            jobparams.put("thintype", vmInfo.get("vm.isthinprovision"));
            jobparams.put("compressEnable", params.get("vm.compress.enable"));
            // A VM without vm.istemplate is exported as "false".
            jobparams.put("istemplate", vmInfo.get("vm.istemplate") == null ? "false" : vmInfo.get("vm.istemplate"));

            // 执行job
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("startid", startid);
            jobargs.put("jobparams", jobparams);
            JobThreadUtil  jobThread = (JobThreadUtil)SpringUtil.getBean("jobThread");
            startid = jobThread.addJob("vmExport", jobargs, "导出虚拟机", logId);

        }catch (Exception e) {
            logger.error("导出虚拟机业务层异常",e);
            gridData.setAttribute(vmId,"vm.optlock","Long", "0");
            gridData.setAttribute(vmId,"vm.state","Long", "0");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("startid", startid);
        return resultMap;
    }

    /**
     *  导入虚拟机
     *
     * */
    @Override
    public Map<String, Object> importVm(Map<String, Object> params) {
        // Imports a VM in two job passes. A synchronous vmImport with operType "getMetadataxml"
        // reads metadata.xml from the source path on the source host, and
        // VmImport.validateVmImportXML turns it into vmData. The grid records are then created in
        // a transaction, and a queued vmImport with operType "import" copies the disks under lock
        // 10. Failure of the queued job sets lock 0 and state -2.
        IGridData grid = getGridData();
        String startid = SystemUtil.getUUID();
        // The start id is put into params before validation, so the first job and the failure log
        // share it.
        params.put("startid", startid);
        String metadataxml = null;
        Map<String, Object> vmData = null;
        String storageid = "";
        String storageLocation = "";
        String storageFileType = "";
        Map<String, Object> jobargs = new HashMap<String, Object>();
        Map<String, Object> jobparams = new HashMap<String, Object>();
        //在JOB中读取metadata.xml
        try {
            // 校验参数
            storageid = VmImport.validateVmImportParams(params);
            // The target storage comes from the validation result and must have a location.
            Map<String, String> storageMap = grid.getResInfo(storageid);
            storageLocation = storageMap.get("storage.location");
            storageFileType = storageMap.get("storage.file.type");
            if ( storageLocation==null || storageLocation.trim().equals("")){
                throw new SystemException("存储"+storageid+"未绑定卷组");
            }
            jobparams.put("sourcehost", (String) params.get("vm.sourcehost"));
            jobparams.put("path", (String) params.get("vm.sourcepath"));
            // For example, a source path "/backup/vm1" on a Unix host becomes
            // "/backup/vm1/metadata.xml".
            jobparams.put("sourcepath", ((String) params.get("vm.sourcepath") + File.separator + "metadata.xml"));
            jobparams.put("operType", "getMetadataxml");
            jobargs.put("startid", startid);
            jobargs.put("import_jobargs", jobparams);
            Map<String, Object> jobResultMap = JobRunUtil.executeJob("vmImport", jobargs);

            metadataxml = (String)jobResultMap.get("metadataxml");
            vmData = VmImport.validateVmImportXML(params,metadataxml);
        }catch (Exception e) {
            String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"),params.get("vm.sourceId") , params.get("vm.name"),
                    params.get("handlers_ip"), "导入虚拟机","实际参数："+ params.toString(), "1", startid, errorInfo);
            logger.error("导入虚拟机业务校验异常",e);
            throw new SystemException(e.getMessage());
        }

        // 保存元数据信息
        String newVmName = (String)vmData.get("vm.name");
        // The new VM's id and name come from the parsed metadata, not from the request.
        String newVmId = (String)vmData.get("vm.id");
        String logId = "";
        Map<String, String> newVmStorage = null; List<Map<String, String>> vdisks = null;
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            newVmStorage = grid.getResInfo(vmData.get("vm.storageid").toString());
            // VmImport.importGridData returns the disk list that is passed to the second job.
            vdisks = VmImport.importGridData(vmData,newVmStorage);
            // The result "3" entry is written inside the transaction, so a rollback path logs a
            // separate result "1" entry instead.
            logId = SystemLogUtil.saveLog(params.get("handlers"), newVmId, newVmName,
                    params.get("handlers_ip"),"导入虚拟机","实际参数："+ params.toString(),"3", startid, "");
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("导入虚拟机保存元数据失败:",e);
            String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"),newVmId , newVmName,
                    params.get("handlers_ip"), "导入虚拟机", "实际参数："+ params.toString()+" ", "1", "", errorInfo);
            throw new SystemException("导入虚拟机保存元数据失败");
        }
        try {
            JobThreadUtil  jobThread = (JobThreadUtil)SpringUtil.getBean("jobThread");
            grid.setAttribute(newVmId,"vm.optlock","Long", "10");

			/*
			传递参数有源主机、目标存储信息和源镜像vdisk.
			 */
            jobparams.clear();
            // Both maps are cleared and reused, so the second job gets none of the first pass's
            // keys, start id included. addJob returns the new start id.
            jobargs.clear();
            jobparams.put("sourcehost", (String) params.get("vm.sourcehost"));
            jobparams.put("storageLocation", storageLocation);
            jobparams.put("storageFileType", storageFileType);
            jobparams.put("vdisks", vdisks);
            jobparams.put("operType", "import");
            jobargs.put("import_jobargs", jobparams);

            startid = jobThread.addJob("vmImport", jobargs, "导入虚拟机", logId);
        } catch (Exception e) {
            logger.error("导入虚拟机调用job失败:",e);
            grid.setAttribute(newVmId,"vm.optlock","Long", "0");
            grid.setAttribute(newVmId,"vm.state","Long", "-2");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("startid", startid);
        return resultMap;
    }

    /**
     * @description 虚拟机个性化检测
     */
    @Override
    public Map<String, String> personableCheck(Map<String, Object> params) {
        // Checks whether a VM's guest OS supports personalisation. The OS must match the
        // VmPersonalizedOs list, and the VM must be running or be a redhat_58 guest. The
        // vmPersonalCheck job then decides vm.personable, and any NICs not yet personalised are
        // passed to VmVnic.vnicPersonalize. The returned map carries no data; the outcome is
        // stored in vm.personable.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class
                .getName());
        Map<String, String> resMap = new HashMap<String, String>();
        // This id check sits outside any catch, so its failure reaches the caller without a system
        // log entry.
        ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
        Map<String, String> vm = grid.getResInfo((String)params.get("vm.id"));
        // 使用自定义操作系统的虚拟机不支持个性化
        String os = vm.get("vm.os.product");
        String state = vm.get("vm.state");
        String osFamily = vm.get("vm.os.family");
        if("otheros".equals(osFamily)){
            throw new SystemException("使用自定义操作系统的虚拟机不支持个性化！");
        }
        List<String> osList = VmPersonalizedOs.supportOsList;
        Iterator<String> iterator = osList.iterator();
        boolean isPersonable  = false;
        // Matching is a case-insensitive substring test. For example, the product "CentOS_7_x64"
        // matches a list entry "centos". The loop does not stop at the first match, but the result
        // is the same.
        while (iterator.hasNext()) {
            String os_temp = iterator.next();
            os_temp = os_temp.toLowerCase();
            String lowerOsStr = os.toLowerCase();
            if (lowerOsStr.contains(os_temp)) {
                isPersonable = true;
            }
        }
        if(isPersonable){
            if(os.contains("redhat_58") || "1".equals(state)){
                String hostId = vm.get("vm.hostid");
                // A redhat_58 guest may be checked without a known host. Other guests need the
                // running VM's host id.
                if(!os.contains("redhat_58") && (hostId == null || "".equals(hostId))){
                    throw new SystemException("未找到虚拟机所在宿主机");
                }
                String startid = SystemUtil.getUUID();
                // 保存系统日志
                String logId = SystemLogUtil.saveLog(params.get("handlers"), vm.get("vm.id"),vm.get("vm.name"),
                        params.get("handlers_ip"), "检测个性化支持","实际参数："+ params.toString(),"2", startid, "");
                try {
                    Map<String,Object> jobargs = new HashMap<String,Object>();
                    jobargs.put("vmId", vm.get("vm.id"));
                    jobargs.put("hostId", hostId);
                    jobargs.put("os", os);
                    jobargs.put("osFamily", osFamily);
                    jobargs.put("startid", startid);

                    Map<String,Object> res = JobRunUtil.executeJob("vmPersonalCheck", jobargs);

                    // A job status of "1" stores vm.personable "false" and throws. The catch below
                    // then stores "false" again and hands the error to the handler.
                    if("1".equals(res.get("status"))){
                        grid.setAttribute(vm.get("vm.id"),"vm.personable","Boolean", "false");
                        throw new SystemException("该虚拟机不支持个性化,请点击安装QGA按钮安装QGA组件.");
                    }

                    grid.setAttribute(vm.get("vm.id"), "vm.personable", "Boolean", "true");
                    // 改变vm的返回值
                    vm.put("vm.personable","true");

                } catch (Exception e){
                    logger.error("检测个性化支持业务层异常",e);
                    grid.setAttribute(vm.get("vm.id"),"vm.personable","Boolean", "false");
                    DataUtil.handleExceptionAndSysLog(e, logId);
                }


                // NIC personalisation runs after the check in its own try, and its failures are
                // only logged.
                try {
                    List<Map<String, String>> vnics = grid.searchRes("vnic.vmid", vm.get("vm.id"));
                    List<Map<String, String>> temp = new ArrayList<Map<String, String>>();
                    for (Map<String, String> vnic : vnics) {
                        // NICs already marked vnic.ispersonalized "true" are skipped, so only the
                        // remaining ones are passed on as vnicList.
                        if ("true".equals(vnic.get("vnic.ispersonalized"))) {
                            continue;
                        }
                        temp.add(vnic);
                    }
                    if (temp.size() > 0) {
                        params.put("vnicList", temp);
                        // 对尚未个性化的网卡进行个性化
                        VmVnic.vnicPersonalize(vm, "", params);
                    }
                }catch (Exception e){
                    logger.error("个性化业务层异常",e);
                }
            }else{
                throw new SystemException(os + "操作系统只能在启动状态下进行个性化检测");
            }

        }else{
            throw new SystemException("该虚拟机操作系统'"+os+"'暂未列入个性化支持清单");
        }
        return resMap;
    }


    /**
     * Sets CPU, memory, disk I/O and network weights for a running VM through the vmSetWeight job
     * on its host. Each weight is optional, its value is converted where needed, and blank ones
     * are passed as "". The method returns null.
     */
    @Override
    public Map<String, Object> setWeight(Map<String, Object> params) {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // 获取参数
        String vmId = "";
        String hostId = "";
        String cpu_Weight = "";
        String mem_Weight = "";
        String diskio_Weight = "";
        String vnic_Weight = "";

        Map<String, String> vmMap = new HashMap<String, String>();
        List<String> vmMacList = new ArrayList<String>();

        try {
            ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            vmId = (String)params.get("vm.id");
            vmMap = grid.getResInfo(vmId);
            if (!"1".equals(vmMap.get("vm.state"))){
            	throw new SystemException("虚拟机不是运行状态");
            }
            //根据虚拟机编号，拿出所在物理机编号
            hostId = vmMap.get("vm.hostid");
            // The CPU weight is passed on unchecked and unconverted.
            cpu_Weight = (String) params.get("vm.cpu.weight");
            if (params.get("vm.diskio.weight") != null && !"".equals(params.get("vm.diskio.weight"))){
            	ResParamUtil.checkIntegerParam("磁盘权重", params.get("vm.diskio.weight"), 1, 1000);
            	diskio_Weight = (String) params.get("vm.diskio.weight");
            }
            if (params.get("vm.mem.weight") != null && !"".equals(params.get("vm.mem.weight"))){
            	ResParamUtil.checkIntegerParam("内存权重", params.get("vm.mem.weight"), 1, 100);
            	// The memory weight is a percentage, 1 to 100, of the VM's memory. curmem is
            	// vm.memory.actual times 1024*1024, multiplied by weight/102400. For example, 4096
            	// at weight 50 gives 4294967296 × 0.00048828125 = 2097152.
            	Long curmem = Long.parseLong(vmMap.get("vm.memory.actual")) * 1024 * 1024;
            	BigDecimal memBig = new BigDecimal((String)params.get("vm.mem.weight"));
            	BigDecimal curmemBig = new BigDecimal(curmem);
            	// 102400 has only the prime factors 2 and 5, so the BigDecimal divide without a
            	// scale ends in an exact decimal. longValue truncates any fraction.
            	mem_Weight = String.valueOf(curmemBig.multiply(memBig.divide(new BigDecimal(100 * 1024))).longValue());
            }
            if (params.get("vm.vnic.weight") != null && !"".equals(params.get("vm.vnic.weight"))){
            	ResParamUtil.checkIntegerParam("网络带宽权重", params.get("vm.vnic.weight"), 1, 1000);
            	long net = Long.parseLong((String) params.get("vm.vnic.weight"));
            	// The network weight is multiplied by 1024. For example, 100 becomes "102400".
            	vnic_Weight = String.valueOf(net * 1024);
            }
            List<Map<String, String>> vnicList = grid.searchRes("vnic.vmid", vmId);
            if (vnicList != null && vnicList.size() > 0) {
                for (Map<String, String> vnic : vnicList) {
                    if (vnic.get("vnic.macaddress") != null && !"".equals(vnic.get("vnic.macaddress"))) {
                        vmMacList.add(vnic.get("vnic.macaddress"));
                    }
                }
            }
            // A VM without any MAC address passes null instead of an empty list.
            vmMacList = vmMacList.size() == 0? null : vmMacList;
        } catch (Exception e) {
            logger.error("虚拟机权重设置业务校验异常:", e);
            String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),"虚拟机权重设置",
                    "实际参数：" + params.toString(),"1","",errorInfo);
            throw new SystemException(e.getMessage());
        }
        // 参数校验通过,写入操作日志,开始job运行
        String startid = SystemUtil.getUUID();
        String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),"虚拟机权重设置",
                "实际参数：" + params.toString(), "2", startid, "");
        try {
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("hostId", hostId);
            jobargs.put("vmId", vmId);
            jobargs.put("vmMacList", vmMacList);
            jobargs.put("cpuWeight", cpu_Weight);
            jobargs.put("memWeight", mem_Weight);
            jobargs.put("diskioWeight", diskio_Weight);
            jobargs.put("vnicWeight", vnic_Weight);
            jobargs.put("startid", startid);
            JobRunUtil.executeJob("vmSetWeight", jobargs);
        } catch (Exception e) {
            logger.error("虚拟机权重设置JOB异常", e);
            // Job failures are recorded against sysLogId and rethrown; on success the method returns
            // null.
            DataUtil.handleExceptionAndSysLog(e,sysLogId);
        }
        return null;
    }

    /**
     * Backs up a file from inside a VM's disk to a path on a host, with the VM running or stopped.
     * After host, storage, path and snapshot checks, it sets lock 3 and queues vmFileBackup with a
     * domain XML and the disk list. Failure to queue the job clears the lock.
     */
    @Override
    public Map<String, Object> vmFileBackup(Map<String, Object> params) {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String state = "";

        String vmId = "";
        String vmhost = "";
        String sourcepath = "";
        String targetpath = "";
        // 卷组名
        String storageLocation = "";
        String storageFileType = "";
        Map<String, String> vm = new HashMap<String, String>();

        try {
            vmId = (String) params.get("vm.id");
            ResParamUtil.checkResId("虚拟机编号", vmId);
            ResParamUtil.checkNotNullParam("源文件路径", params.get("file.sourcepath"));
            ResParamUtil.checkNotNullParam("备份路径", params.get("file.targetpath"));
            ResParamUtil.checkResId("主机编号", params.get("host.id"));
            sourcepath = (String) params.get("file.sourcepath");
            targetpath = (String) params.get("file.targetpath");
            vm = grid.getResInfo(vmId);
            state = vm.get("vm.state");
            vmhost = vm.get("vm.hostid");
            DataUtil.checkHostSessionAvailable((String)params.get("host.id"));
            DataUtil.checkHostStorageAvailable((String)params.get("host.id"),vm.get("vm.storageid"));
            // For a running VM the backup host has to be the VM's current host.
            if ("1".equals(state)) {
                if (!vmhost.equals((String) params.get("host.id"))) {
                    throw new SystemException("虚拟机运行中,备份主机只能选择" + vmhost);
                }
            }
            // From here on vmhost is the requested host, whatever the VM's state.
            vmhost = (String) params.get("host.id");
            if (!"1".equals(state) && !"0".equals(state)) {
                throw new SystemException("只能在运行或停止状态备份虚拟机内部文件");
            }
            DataUtil.checkVmLocked(vm);
            List<String> hostIds = DataUtil.findHostListByStorage(vm.get("vm.storageid"));
            if(!hostIds.contains(vmhost)) {
            	throw new SystemException("目标主机未关联虚拟机" + vm.get("vm.name") + "所在存储");
            }
            String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
            if(!ResParamUtil.isMatch(cnWordsLinux, targetpath) || targetpath.indexOf("//") != -1){
                throw new SystemException("目标路径格式为/******,不能有//,且只能包含字母、数字和下划线和'.'和中横杠");
            }
            // A path starting with "/" is checked as a Linux path. Anything else must be a C:
            // drive path, which is wrapped for the job. For example, C:\Windows\temp becomes
            // 'win:C:\Windows\temp'.
            if(sourcepath.startsWith("/")){
                if(!ResParamUtil.isMatch(cnWordsLinux, sourcepath) || sourcepath.indexOf("//") != -1){
                    throw new SystemException("Linux路径格式为/******,不能有//,且只能包含字母、数字、下划线和'.'和中横杠");
                }
            }else{
                // The pattern needs "C:" or "c:", one or more backslashes, then letters, digits,
                // backslashes, underscores or dots. Other drives and spaces are rejected.
                String cnWordsWindows = "(^[cC]:[\\\\]+[a-zA-Z\\\\0-9_.]+$)";
                if(!ResParamUtil.isMatch(cnWordsWindows, sourcepath) || sourcepath.indexOf("//") != -1){
                    throw new SystemException("Windows路径格式如C:\\\\driver\\\\user,且只能包含字母、数字、下划线和'.',不包含空格,只支持系统盘");
                }
                sourcepath = "'win:" + sourcepath + "'";
            }
            // 查询存储和卷组
            Map<String, String> storageMap = grid.getResInfo(vm.get("vm.storageid"));
            storageLocation = storageMap.get("storage.location");
            storageFileType = storageMap.get("storage.file.type");
            if("file".equals(storageFileType)){
                // 校验文件存储虚拟机无快照
                List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", vmId);
                if(snapShots != null && snapShots.size() > 0){
                    throw new SystemException("file类存储虚拟机，存在快照时，不支持内部文件备份");
                }
            }
            if (storageLocation == null || storageLocation.trim().equals("")) {
                throw new SystemException("存储" + vm.get("vm.storageid") + "未绑定卷组");
            }
        } catch (Exception e) {
            logger.error("虚拟机内部文件备份业务校验异常:", e);
            String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), vm.get("vm.id"), vm.get("vm.name"), params.get("handlers_ip"),"虚拟机内部文件备份",
                    "实际参数：" + params.toString(),"1","",errorInfo);
            throw new SystemException(e.getMessage());
        }
        // startid starts empty and is passed that way in jobargs. Lock 3 is set after validation
        // and before the log entry is written.
        String startid = "";
        // 校验通过,上锁，写入操作日志,开始job运行
        grid.setAttribute(vmId, "vm.optlock", "Long", "3");
        String logId=SystemLogUtil.saveLog(params.get("handlers"), vm.get("vm.id"), vm.get("vm.name"), params.get("handlers_ip"),"虚拟机内部文件备份",
                "实际参数：" + params.toString(),"3","","");
        try {
            List<Map<String, String>> vdiskList = getGridData().searchRes("vdisk.vmid", vmId);
            Map<String, Object> jobargs = new HashMap<String, Object>();
            Map<String,String> storage=grid.getResInfo(vm.get("vm.storageid"));
            String storageType=storage.get("storage.type");
            if("CEPH".equals(storageType)){
            	jobargs.put("uuid",storage.get("storage.id"));
            }
            VMDomain vmDomain = new VMDomain();
            // Here the XML is built while jobargs holds at most uuid. The restore method builds it
            // only after the storage and disk keys are added.
            String domainxml = vmDomain.createVmXml(vmId, false, jobargs);
            jobargs.put("storageLocation", storageLocation);
            jobargs.put("storageFileType", storageFileType);
            jobargs.put("vdiskList", vdiskList);
            jobargs.put("isFileBackup", "true");
            jobargs.put("vmDomainXml", domainxml);
            jobargs.put("state",state);
            jobargs.put("vmId", vmId);
            jobargs.put("hostId", vmhost);
            jobargs.put("sourcepath", sourcepath);
            jobargs.put("targetpath", targetpath);
            jobargs.put("startid", startid);
            JobThreadUtil jobThread = (JobThreadUtil)SpringUtil.getBean("jobThread");
            startid = jobThread.addJob("vmFileBackup", jobargs, "虚拟机内部文件备份", logId);
        } catch (Exception e) {
            logger.error("虚拟机内部文件备份业务层异常", e);
            // 任务运行异常解锁
            grid.setAttribute(vmId, "vm.optlock", "Long", "0");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("startid",startid);
        return resultMap;
    }

    /**
     * 虚拟机内部文件恢复
     */
	@Override
	public Map<String, Object> vmFileRestore(Map<String, Object> params) {
		// Restores a file from a host path into a stopped VM's disk under lock 4 by queuing
		// vmFileRestore. It mirrors vmFileBackup with the roles of the paths swapped: the source
		// must be a Linux path, and the target may be a Linux path or a C: drive path.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String state = "";

        String vmId = "";
        String vmhost = "";
        String sourcepath = "";
        String targetpath = "";
        // 卷组名
        String storageLocation = "";
        String storageFileType = "";
        Map<String, String> vm = new HashMap<String, String>();
        try {
            vmId = (String) params.get("vm.id");
            ResParamUtil.checkResId("虚拟机编号", vmId);
            ResParamUtil.checkNotNullParam("源文件路径", params.get("file.sourcepath"));
            ResParamUtil.checkNotNullParam("目标路径", params.get("file.targetpath"));
            ResParamUtil.checkResId("主机编号", params.get("host.id"));

            vm = grid.getResInfo(vmId);

            String osProduct = vm.get("vm.os.product");
            // Guests whose product contains centos_82 or redhat_82 are refused before any host
            // checks.
            if(osProduct.contains("centos_82") || osProduct.contains("redhat_82")){
                throw new SystemException("centos8.2/redhat8.2暂不支持内部文件恢复。");
            }
            state = vm.get("vm.state");
            vmhost = (String) params.get("host.id");
            sourcepath = (String) params.get("file.sourcepath");
            targetpath = (String) params.get("file.targetpath");
            vmhost = (String) params.get("host.id");
            DataUtil.checkHostSessionAvailable((String)params.get("host.id"));
            DataUtil.checkHostStorageAvailable(vmhost,vm.get("vm.storageid"));
            // Only a stopped VM can be restored into, unlike backup, which also accepts a running
            // VM.
            if (!"0".equals(state)) {
                throw new SystemException("只能在停止状态恢复虚拟机内部文件");
            }
            DataUtil.checkVmLocked(vm);
            List<String> hostIds = DataUtil.findHostListByStorage(vm.get("vm.storageid"));
            if(!hostIds.contains(vmhost)) {
            	throw new SystemException("目标主机未关联虚拟机" + vm.get("vm.name") + "所在存储");
            }
            
            String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
            if(!ResParamUtil.isMatch(cnWordsLinux, sourcepath) || sourcepath.indexOf("//") != -1){
                throw new SystemException("源路径格式为/******,不能有//,且只能包含字母、数字和下划线和'.'和中横杠");
            }
            if (targetpath.startsWith("/")) {
                if (!ResParamUtil.isMatch(cnWordsLinux, targetpath) || targetpath.indexOf("//") != -1) {
                    throw new SystemException("Linux路径格式为/******,不能有//,且只能包含字母、数字和下划线和'.'和中横杠");
                }
            }else{
                String cnWordsWindows = "(^[cC]:[\\\\]+[a-zA-Z\\\\0-9_.]+$)";
                if(!ResParamUtil.isMatch(cnWordsWindows, targetpath) || targetpath.indexOf("//") != -1){
                    throw new SystemException("Windows路径格式如C:\\\\driver\\\\user,且只能包含字母、数字、下划线和'.',不包含空格，只支持系统盘");
                }
                // A Windows target is wrapped the same way as the backup source, for example
                // 'win:C:\data'.
                targetpath = "'win:" + targetpath + "'";
            }
            // 查询存储和卷组
            Map<String, String> storageMap = grid.getResInfo(vm.get("vm.storageid"));
            storageLocation = storageMap.get("storage.location");
            storageFileType = storageMap.get("storage.file.type");
            if("file".equals(storageFileType)){
                // 校验文件存储虚拟机无快照
                List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", vmId);
                if(snapShots != null && snapShots.size() > 0){
                    throw new SystemException("file类存储虚拟机，存在快照时，不支持内部文件恢复");
                }
            }
            if (storageLocation == null || storageLocation.trim().equals("")) {
                throw new SystemException("存储" + vm.get("vm.storageid") + "未绑定卷组");
            }
        } catch (Exception e) {
            logger.error("虚拟机内部文件恢复业务校验异常:", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), vm.get("vm.id"), vm.get("vm.name"), params.get("handlers_ip"),
                    "虚拟机内部文件恢复", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        String startid = "";
        // 校验通过，上锁，写入操作日志,开始job运行
        grid.setAttribute(vmId, "vm.optlock", "Long", "4");
        String logId=SystemLogUtil.saveLog(params.get("handlers"), vm.get("vm.id"), vm.get("vm.name"), params.get("handlers_ip"),"虚拟机内部文件恢复",
                "实际参数：" + params.toString(),"3","","");
        try {
            List<Map<String, String>> vdiskList = getGridData().searchRes("vdisk.vmid", vmId);
            Map<String, Object> jobargs = new HashMap<String, Object>();
            Map<String,String> storage=grid.getResInfo(vm.get("vm.storageid"));
            String storageType=storage.get("storage.type");
            if("CEPH".equals(storageType)){
            	jobargs.put("uuid",storage.get("storage.id"));
            }
            VMDomain vmDomain = new VMDomain();
            jobargs.put("isFileBackup", "true");
            jobargs.put("storageLocation", storageLocation);
            jobargs.put("storageFileType", storageFileType);
            jobargs.put("vdiskList", vdiskList);
            // The XML builder receives jobargs after isFileBackup, the storage location, the file
            // type and the disk list are set.
            String domainxml = vmDomain.createVmXml(vmId, false, jobargs);
            jobargs.put("vmDomainXml", domainxml);
            jobargs.put("state",state);
            jobargs.put("vmId", vmId);
            jobargs.put("hostId", vmhost);
            jobargs.put("targetpath", targetpath);
            jobargs.put("sourcepath", sourcepath);
            jobargs.put("startid", startid);
            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
            startid = jobThread.addJob("vmFileRestore", jobargs, "虚拟机内部文件恢复", logId);

        } catch (Exception e) {
            logger.error("虚拟机内部文件恢复业务层异常", e);
            // 任务运行异常解锁
            grid.setAttribute(vmId, "vm.optlock", "Long", "0");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("startid", startid);
        return resultMap;
	}

    /**
     * Creates a VM from a disk image file on a source host. After validation, template-type
     * requests run an offline personalisation check and may record an md5 sum. The VM records are
     * then built in a transaction, and a heterogenousvmimport job is queued with the target
     * storage's free space. Failure to queue the job sets lock 0 and state -2.
     */
    @Override
    public Map<String, Object> importHeterogenous(Map<String, Object> params) {
        String vmId = null;
        IGridData grid = this.getGridData();
        String logId = null;
        String sourceFilePath = null;
        try{
        	HeterogenousVmImport.validateHeterogenousImportParams(params);
        	String sourcepath = (String) params.get("vm.sourcepath");
        	// Spaces are removed from the path passed to the job. For example, "/data/my disk.img"
        	// becomes "/data/mydisk.img". The template check still uses the original path.
        	sourceFilePath = sourcepath.replaceAll(" ", "");
        	// Any vm.type containing "temp" is treated as a template import and marks the request
        	// as personable.
        	if(params.get("vm.type")!=null && ((String)params.get("vm.type")).indexOf("temp")>=0){
        		Map<String,String> imageInfo = grid.getResInfo((String) params.get("vm.os.product"));
        		Map<String, Object> res = VmTemplate.templateOfflinePersonableCheck(sourcepath, (String) params.get("vm.sourcehost"),imageInfo.get("image.os.family"));
        		params.put("personable", true);
        		if(res.containsKey("md5Sum")) {
        			params.put("vm.md5", res.get("md5Sum"));
        		}
        	}
        } catch (Exception e) {
            logger.error("校验从磁盘镜像创建虚拟机参数异常:", e);

            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), vmId, params.get("vm.name"), params.get("handlers_ip"),
            		"从磁盘镜像创建虚拟机", "实际参数：" + params.toString(), "1", "", errorInfo);

            throw new SystemException(e.getMessage());
        }
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();

            // HeterogenousVmImport.buildHeterogenousVmDBDataByParams returns the new VM id used by
            // the job, the log and the result.
            vmId = HeterogenousVmImport.buildHeterogenousVmDBDataByParams(params);

            trans.commit();
        } catch (Exception e) {
        	trans.rollback();
            logger.error("从磁盘镜像创建虚拟机,生成元数据异常:", e);

            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), vmId, params.get("vm.name"), params.get("handlers_ip"),
            		"从磁盘镜像创建虚拟机", "实际参数：" + params.toString() + " ", "1", "", errorInfo);

            throw new SystemException(e.getMessage());
        }

        String startid = SystemUtil.getUUID();
        logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, params.get("vm.name"), params.get("handlers_ip"),
        		"从磁盘镜像创建虚拟机", "实际参数：" + params.toString(), "3", startid, "");

        Map<String, Object> jobargs = new HashMap<String, Object>();
        Map<String, Object> buildparams = new HashMap<String, Object>();
        try{
        	Map<String,String> storageInfo = grid.getResInfo((String) params.get("vm.storageid"));
        	if("seconds".equals(storageInfo.get("storage.use.type"))){
        	}
            buildparams.put("storagetype", storageInfo.get("storage.type"));
            buildparams.put("storageFileType", storageInfo.get("storage.file.type"));
            buildparams.put("storageLocation", storageInfo.get("storage.location"));
            buildparams.put("sourceFilePath", sourceFilePath);
            buildparams.put("hostId", (String) params.get("vm.sourcehost"));
            // The system disk id is the VM id plus "_vda".
            buildparams.put("vdiskId", vmId + "_vda");
            buildparams.put("storageId", params.get("vm.storageid"));
            // Free space is storage.size minus storage.usedsize. For example, 500 and 120 give
            // 380, in the units the storage record uses.
            long storageLeftSize = Long.parseLong(storageInfo.get("storage.size")) - Long.parseLong(storageInfo.get("storage.usedsize"));
            buildparams.put("storageLeftSize", storageLeftSize);

            jobargs.put("installparams", buildparams);

            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
            startid = jobThread.addJob("heterogenousvmimport", jobargs,
            		"从磁盘镜像创建虚拟机", logId);
        }catch(Exception e){
        	 grid.setAttribute(vmId, "vm.optlock", "Long", "0");
        	 grid.setAttribute(vmId, "vm.state", "Long", "-2");
             logger.error("从磁盘镜像创建虚拟机业务层异常:", e);
             DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("vm.id", vmId);
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }

    /**
     * Drops the handler fields and passes the rest to CustomTableUtil.updateCustomTable. The same
     * map is returned.
     */
    @Override
    public Map<String, Object> updateCustomTable(Map<String, Object> filterData) {
    	IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
    	filterData.remove("handlers_ip");
    	filterData.remove("handlers");
    	CustomTableUtil.updateCustomTable(filterData);
    	return filterData;
    }

    /**
     * Reads a custom table layout. An empty or missing type defaults to "vm_table", and flag is
     * passed through unchanged.
     */
    @Override
    public Map<String, Object> searchCustomTable(Map<String, Object> params) {
        Map<String, Object> resMap = new HashMap<String, Object>();
    	IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String type = "";
        if("".equals((String)params.get("type")) || (String)params.get("type")==null) {
        	type = "vm_table";
        } else {
        	type = (String)params.get("type");
        }
    	String flag = (String) params.get("flag");
    	List<Map<String, String>> list = CustomTableUtil.searchCustomTable(type, flag);
        resMap.put("result", list);
        return resMap;
    }

    /**
     * Rescues a stopped, unlocked VM in one of two ways. The "image" way points the CD-ROM at a
     * rescue image, sets boot from CD-ROM, and then calls start. The "template" way queues
     * vmRescue to copy the source template's vda into a new disk under locks 13 and 11, and adds
     * that disk to the grid.
     */
    @Override
    public Map<String, Object> rescueVm(Map<String, Object> params){
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        Map<String, String> vmMap = new HashMap<String, String>();
        Map<String, String> tempVDisk = new HashMap<String, String>();
        Map<String, String> dbStorage = null;
        String vmId = null;
        String rescueType = null;
        String os = null;
        // Windows image rescue uses the fixed image id "rescue_windows", which must already have a
        // file attached.
        String rescue_windows = "rescue_windows";

        try {
            ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            ResParamUtil.checkNotNullParam("虚拟机救援方式", params.get("rescueType"));
        	vmId = (String)params.get("vm.id");
        	rescueType = (String)params.get("rescueType");
            vmMap = grid.getResInfo(vmId);
            os = vmMap.get("vm.os.family");

            DataUtil.checkVmLocked(vmMap);
            if(!"0".equals(vmMap.get("vm.state"))){
                throw new SystemException("虚拟机不是停止状态");
            }
            // VMs with qemu type "sub" cannot be rescued.
            if("sub".equals(vmMap.get("vm.qemu.type"))){
                throw new SystemException("子镜像虚拟机禁止救援操作");
            }

            if("image".equals(rescueType) && "windows".equals(os)){
            	Map<String,String> image_info = grid.getResInfo(rescue_windows);
            	if(image_info.get("image.filename") == null || "".equals(image_info.get("image.filename"))){
            		throw new SystemException("windows救援镜像【"+rescue_windows+"】还未关联文件,请先关联镜像文件");
            	}
            }else if("template".equals(rescueType)){
                String sourcevmid = vmMap.get("vm.source.vm");
                Map<String, String> sourceMap = grid.getResInfo(sourcevmid);
                // Template rescue needs the VM's source VM to exist, be stopped and be unlocked.
                if(sourceMap == null || sourceMap.isEmpty()){
                    throw new SystemException("虚拟机不是通过克隆方式创建,无法通过模板救援虚拟机");
                }
                if(!"0".equals(sourceMap.get("vm.state"))){
                    throw new SystemException("模板虚拟机"+sourcevmid+"状态不是停止状态");
                }
                DataUtil.checkVmLocked(sourceMap);

                //生成救援磁盘信息
                String newDiskName = VmDisk.genNewDiskName(vmId);
                // The new disk id is the VM id, "_", and the name VmDisk.genNewDiskName returns.
                // For example, VM "abc" and name "X" give "abc_X".
                String newDiskId = vmId + "_" + newDiskName;
                tempVDisk.put("vdisk.id", newDiskId);
                tempVDisk.put("vdisk.name", "救援磁盘");
                tempVDisk.put("vdisk.desc", "救援磁盘");
                tempVDisk.put("vdisk.devname", newDiskName);
                List<Map<String, String>> vdisks = grid.searchRes("vdisk.vmid", sourcevmid);
                Map<String,String> sourceVmStorage = grid.getResInfo(sourceMap.get("vm.storageid"));
                // Size, file type and source path come from the source's "vda" disk. The path is
                // the source storage location plus the disk id. Without a vda these keys stay
                // unset.
                for(Map<String, String> vdisk : vdisks){
                    if("vda".equals(vdisk.get("vdisk.devname"))){
                        tempVDisk.put("vdisk.size", vdisk.get("vdisk.size"));
                        tempVDisk.put("vdisk.file.type", vdisk.get("vdisk.file.type"));
                        tempVDisk.put("vdisk.sourcepath", sourceVmStorage.get("storage.location") + File.separator + vdisk.get("vdisk.id"));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("救援虚拟机业务校验异常:", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmMap.get("vm.name"),
                    params.get("handlers_ip"), "虚拟机救援", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        //复制磁盘模式
        String startid = "";
        String logId = "";
        if("template".equals(rescueType)){
            try {
                logId = SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"),
                        params.get("handlers_ip"), "虚拟机救援", "实际参数：" + params.toString(), "2", "", "");

                grid.setAttribute(vmId, "vm.optlock", "Long", "13");
                grid.setAttribute(vmMap.get("vm.source.vm"), "vm.optlock", "Long", "11");

                Map<String, Object> jobparams = new HashMap<String, Object>();
                // Validation already required state "0", so this branch always passes the
                // storage's host list rather than a single host.
                if("0".equals(vmMap.get("vm.state"))){
                    jobparams.put("scheduleHostIds", DataUtil.findHostListByStorage(vmMap.get("vm.storageid")));
                }else{
                    jobparams.put("hostId", vmMap.get("vm.hostid"));
                }
                dbStorage = grid.getResInfo(vmMap.get("vm.storageid"));
                jobparams.put("storageId", dbStorage.get("storage.id"));
                jobparams.put("storage.location", dbStorage.get("storage.location"));
                jobparams.put("storage.file.type", dbStorage.get("storage.file.type"));
                tempVDisk.put("vdisk.storage.path", dbStorage.get("storage.location"));
                jobparams.put("tempVDisk", tempVDisk);

                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);

                JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
                startid = jobThread.addJob("vmRescue", jobargs, "救援虚拟机", logId);
            } catch (Exception e) {
                logger.error("复制虚拟机救援磁盘JOB运行异常" + e);
                // Both locks are released if queuing the copy job fails.
                grid.setAttribute(vmId, "vm.optlock", "Long", "0");
                grid.setAttribute(vmMap.get("vm.source.vm"), "vm.optlock", "Long", "0");
                DataUtil.handleExceptionAndSysLog(e, logId);
            }
        }

        //数据库操作
        try {
            trans.start();
            // Every type other than "image", not only "template", takes the disk-record branch.
            if("image".equals(rescueType)){
            	if("windows".equals(os)){
            		grid.setAttribute(vmId, "vm.cdrom.imageid", "String", rescue_windows);
            	}else{
                    grid.setAttribute(vmId, "vm.cdrom.imageid", "String", vmMap.get("vm.source.image"));
            	}
                grid.setAttribute(vmId, "vm.bios.bootdev", "String", "cdrom");
            }else{
                grid.addRes(tempVDisk.get("vdisk.id"), tempVDisk.get("vdisk.name"), "vdisk", tempVDisk.get("vdisk.desc"));
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.storageid", "String", dbStorage.get("storage.id"));
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.vmid", "String", vmId);
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.dev.type", "String", "disk");
                String fileType = "";
                // CEPH disks get file type "network". Other storage gets "file" for
                // thin-provisioned VMs and "block" otherwise.
                if("CEPH".equals(dbStorage.get("storage.type"))){
                    fileType = "network";
                }else{
                    fileType = "true".equals(vmMap.get("vm.isthinprovision")) ? "file" : "block";
                }
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.file.type", "String", fileType);
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.size", "Long", String.valueOf(tempVDisk.get("vdisk.size")));
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.issub", "Boolean", "false");
                grid.setAttribute(tempVDisk.get("vdisk.id"), "vdisk.devname", "String", tempVDisk.get("vdisk.devname"));
            }
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("虚拟机救援数据库操作异常", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        //启动光盘救援
        if("image".equals(rescueType)){
            // The image rescue ends by calling start with the same params, so the start checks,
            // and the start failure handling, apply as well.
            start(params);
        }

        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        // vdisk.id is null in the result for an image rescue, since no disk is created.
        dataMap.put("vdisk.id", tempVDisk.get("vdisk.id"));
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }

	/**
	 * Measures a VM's actual disk usage with the vmFindDisk job. This works only on storage with
	 * use type "seconds" or thin provisioning. For a template, the real size is also stored in GiB
	 * on the VM's "_vda" disk.
	 */
	@Override
	public Map<String, Object> actualsize(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		 Map<String, String> dbStorage = null;
         Map<String, Object> jobparams = new HashMap<String, Object>();
         String vmId = (String)params.get("vm.id");
         Map<String, String> vmMap = new HashMap<String, String>();
         Map<String, Object> resultMap = new HashMap<String, Object>();
         // The VM record is read before the log entry, outside any catch.
         vmMap = grid.getResInfo(vmId);
         long diskSize = 0L;
         String logId = "";
         String startid = SystemUtil.getUUID();
         try {
             logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmMap.get("vm.name"),
                     params.get("handlers_ip"), "获取精简虚拟机实际容量", "实际参数：" + params.toString(), "2", startid, "");
          // 1、 找到虚拟机所有的磁盘
              jobparams.put("vmId", vmId);
              dbStorage = grid.getResInfo(vmMap.get("vm.storageid"));
              //2、存储为seconds 或者 是精简存储时才允许获取实际容量。
              if(!"seconds".equals(dbStorage.get("storage.use.type")) && !"true".equals(dbStorage.get("storage.thin"))){
              	throw new ServiceException("只有虚拟机所在存储不是精简存储，不能获取实际容量。");
              }
             //3、找到磁盘所在的所有主机,通过存储id（与存储在同一底层网络的主机id列表）
              List<String> hostIds = DataUtil.findHostListByStorage(vmMap.get("vm.storageid"));

              jobparams.put("storage.location", dbStorage.get("storage.location"));
              jobparams.put("storage.file.type", dbStorage.get("storage.file.type"));
              List<Map<String, String>> vdiskList = this.getGridData().searchRes("vdisk.vmid", vmId);
              if (( vdiskList== null) || (vdiskList.size() <=0)) throw new ServiceException("虚拟机没有磁盘。");
              jobparams.put("hostIds", hostIds);
              jobparams.put("vdiskList", vdiskList);
              Map<String, Object> jobargs = new HashMap<String, Object>();
              jobargs.put("jobparams", jobparams);
              jobargs.put("startid", startid);
              Map<String, Object> result = JobRunUtil.executeJob("vmFindDisk", jobargs);
              String actualSize = (String)result.get("vm.actual.size");
              // Sizes reported in MB or KB are shown as "1GB".
              if(actualSize.indexOf("MB") >= 0 || actualSize.indexOf("KB") >= 0){
            	  result.put("vm.actual.size", "1GB");
              }
              // vm.real.size must come back as a Long, which also becomes the input for the
              // template size below.
              diskSize = (Long) result.get("vm.real.size");
              resultMap.put("result", result);
         } catch (Exception e) {
             logger.error("获取精简虚拟机实际容量异常:", e);
             DataUtil.handleExceptionAndSysLog(e, logId);
         }
         ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
         try {

        	 // 模板的实际容量写入数据库
        	 if("true".equals(vmMap.get("vm.istemplate"))){
        		 trans.start();
        		 // Bytes are converted to GiB, with a minimum of 1, then rounded half-up to one
        		 // decimal. For example, 3758096384 gives 3.5, 536870912 gives 1, and 2254857830
        		 // gives 2.1.
        		 double diskRealSize = diskSize;
                 diskRealSize = diskRealSize / 1024.0 / 1024.0 / 1024.0; 
                 // Anything at or below 1 GiB is stored as 1, including 0.
                 if(diskRealSize <= 1){
                 	diskRealSize = 1;
                 }
                 diskRealSize = new BigDecimal(diskRealSize).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        		 // The value is written to the disk whose id is the VM id plus "_vda".
        		 grid.setAttribute(vmMap.get("vm.id")+"_vda", "vdisk.realsize", "Real",  diskRealSize + "");
        		 trans.commit();
        	 }
		}catch (Exception e) {
			trans.rollback();
			logger.error("将磁盘realsize写入数据库异常:", e);
            throw new ServiceException("将磁盘realsize写入数据库异常。");
		}
		return resultMap;
	}

	/**
	 * Turns USB 3.0 on or off. "true" sets the attribute, "false" removes it, and any other value
	 * changes nothing. The result is the VM record as read before the change.
	 */
	@Override
	public Map<String, Object> enableUsb3(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map resInfo = null;
		try {
			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			String vmId = (String)params.get("vm.id");
			resInfo = grid.getResInfo(vmId);
			trans.start();
			String usb3Enable = (String) params.get("vm.usb3.enable");
			if("true".equals(usb3Enable)) {
		        grid.setAttribute(vmId, "vm.usb3.enable", "Boolean", "true");
			}
			if("false".equals(usb3Enable)) {
				grid.deleteAttribute(vmId, "vm.usb3.enable");
			}
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("保存USB3.0信息到虚拟机操作异常", e);
            throw new SystemException(e.getMessage());
		}
		resultMap.put("result", resInfo);
		return resultMap;
	}

	/**
	 * Releases a VM's disks on its former storage after a storage migration. It requires
	 * vm.oldstorageid and an unlocked VM, then calls VmDelete.migrateStorageRollback outside any
	 * catch. The returned start id is empty.
	 */
	@Override
	public Map<String, Object> migrateStorageRollback(
			Map<String, Object> params) {

		Map<String, String> dbVm = null;
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		try {
			// 1. 读取配置数据
			ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			dbVm = grid.getResInfo(params.get("vm.id").toString());
			if(dbVm.get("vm.oldstorageid") == null || "".equals(dbVm.get("vm.oldstorageid"))) {
				throw new SystemException("当前虚拟机原存储不存在,无法释放原存储上的虚拟机磁盘");
			}
			// 2. 校验数据
			DataUtil.checkVmLocked(dbVm);
		} catch (Exception e) {
			logger.error("虚拟机跨存储迁移释放原存储上磁盘业务异常", e); // 记录异常
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm != null ? dbVm.get("vm.name") : null, params.get("handlers_ip"), "虚拟机跨存储迁移释放原存储上磁盘",
					"实际参数：" + params.toString(), "1", "",
					e.getMessage());
			throw new SystemException(e.getMessage()); // 抛出系统异常
		}

		// 逻辑层
		VmDelete.migrateStorageRollback(params, grid);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", "");
		return resultMap;
	}

	/**
	 * Reads the live migration bandwidth and downtime limit of a running, unlocked VM through the
	 * vmFindMigrationPolicyConfig job. The figures are cut out of the job's text output and
	 * converted.
	 */
	@Override
	public Map<String, Object> getmigrateconf(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		String vmId = (String) params.get("vm.id");
		Map<String, String> vmMap = new HashMap<String, String>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> migrateconfMap = new HashMap<String, Object>();

		vmMap = grid.getResInfo(vmId);

		String logId = "";
		String startid = SystemUtil.getUUID();
		try {
			// The log entry is written before the state check, so a refused request still leaves
			// an entry, and its failure goes through the handler.
			logId = SystemLogUtil.saveLog(params.get("handlers"),
					params.get("vm.id"), vmMap.get("vm.name"),
					params.get("handlers_ip"), "获得跨主机迁移策略配置",
					"实际参数：" + params.toString(),
					"2", startid, "");
			// 状态校验
			if (!"1".equals(vmMap.get("vm.state"))
					|| !"0".equals(vmMap.get("vm.optlock"))) {
				throw new SystemException("当前虚拟机不为运行状态或者虚拟机已加锁,不可获得跨主机迁移策略配置");
			}
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("vmId", vmId);
			jobargs.put("hostId", vmMap.get("vm.hostid"));
			jobargs.put("startid", startid);
			Map<String, Object> policyConfigMap = JobRunUtil.executeJob("vmFindMigrationPolicyConfig", jobargs);

			String info = (String)policyConfigMap.get("data");
			// Each number sits between its label and its unit, with the label length (14 and 15
			// characters) skipped. For example, "max-bandwidth: 33554432 bytes/second" gives
			// 33554432.
			String bandwidth = info.substring(info.indexOf("max-bandwidth:")+14, info.indexOf("bytes/second")).trim();
			String downtime = info.substring(info.indexOf("downtime-limit:")+15, info.indexOf("milliseconds")).trim();
			
			migrateconfMap.put("vm.id", vmId);
			// Bytes per second become MiB per second, for example 33554432 becomes 32.
			// Milliseconds become whole seconds by integer division, so 300 becomes 0.
			migrateconfMap.put("vm.migrate.bandwidth", Long.parseLong(bandwidth)/1024/1024);
			migrateconfMap.put("vm.migrate.maxdowntime", Long.parseLong(downtime)/1000);
			resultMap.put("result", migrateconfMap);
			resultMap.put("startid", startid);
		} catch (Exception e) {
			logger.error("获得跨主机迁移策略配置异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return resultMap;
	}

	/**
	 * Sets the live migration bandwidth and downtime limit of a running VM with the
	 * vmSetMigrationPolicyConfig job. The values are passed exactly as given, with no unit
	 * conversion here.
	 */
	@Override
	public Map<String, Object> setmigrateconf(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		String vmId = (String) params.get("vm.id");
		Map<String, String> vmMap = new HashMap<String, String>();
		Map<String, Object> resultMap = new HashMap<String, Object>();

		vmMap = grid.getResInfo(vmId);

		String logId = "";
		String startid = SystemUtil.getUUID();
		try {
			logId = SystemLogUtil.saveLog(params.get("handlers"),
					params.get("vm.id"), vmMap.get("vm.name"),
					params.get("handlers_ip"), "配置跨主机迁移策略",
					"实际参数：" + params.toString(),
					"2", startid, "");
			// 状态校验
			if (!"1".equals(vmMap.get("vm.state"))) {
				throw new SystemException("当前虚拟机不为运行状态,不可配置跨主机迁移策略");
			}
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("vmId", vmId);
			jobargs.put("hostId", vmMap.get("vm.hostid"));
			jobargs.put("downtimeLimit", params.get("vm.migrate.maxdowntime"));
			jobargs.put("maxBandwidth", params.get("vm.migrate.bandwidth"));
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("vmSetMigrationPolicyConfig", jobargs);
			resultMap.put("startid", startid);
		} catch (Exception e) {
			logger.error("配置跨主机迁移策略异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return resultMap;
	}

	/**
	 * Resets the guest administrator password of a running, personable VM through the
	 * cloudVmPwdModify job on its host. The new password must be 6 to 20 characters long.
	 */
	@Override
	public Map<String, Object> pwdModify(Map<String, Object> params) {
		String vmId = (String) params.get("vm.id");
		// 日志中不记录明文密码
		Map<String, Object> logParams = new HashMap<String, Object>(params);
		if (logParams.containsKey("pwd")) {
			logParams.put("pwd", "******");
		}
		Map<String, String> vmInfo = null;
		Map<String, String> vmStorage = null;
		List<Map<String, String>> vmDisks = null;
		Map<String,Object> ret = new HashMap<String, Object>();
		IGridData gd = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		String vmName = null;
		String scheduleHostIds = null;
		String newpwd = null;
		try {
			// 参数校验
			vmName = ResParamUtil.checkResId("vm.id", vmId);
			vmInfo = gd.getResInfo(vmId);
			if (!"1".equals(vmInfo.get("vm.state"))) {
				throw new SystemException("虚拟机不是运行状态");
			}
			newpwd = (String) params.get("pwd");
			if (newpwd == null || "".equals(newpwd)) {
				throw new SystemException("新密码不能为空");
			}
			if (newpwd.length()<6||newpwd.length()>20){
				throw new SystemException("密码长度须在6-20位之间");
			}
			if (!"true".equals(vmInfo.get("vm.personable"))) {// 判断是否安装了个性化组件
				throw new SystemException("虚拟机未安装个性化组件不支持重置管理员密码");
			}
			// 参数校验
			DataUtil.checkVmHostSessionAvailable(vmId);

			// scheduleHostIds holds only the VM's current host id, as a single string.
			scheduleHostIds = vmInfo.get("vm.hostid");
			vmStorage = gd.getResInfo(vmInfo.get("vm.storageid"));
			vmDisks = gd.searchRes("vdisk.vmid", vmId);
		} catch (Exception e) {
			logger.error("修改虚拟机用户密码业务层异常", e); // 记录异常
			String errorInfo = e.getMessage() != null ? e.getMessage()
					: SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
					params.get("handlers_ip"), "更改虚拟机系统用户密码", "实际参数："
							+ logParams.toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage()); // 抛出系统异常
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId,
				vmInfo.get("vm.name"), params.get("handlers_ip"),
				"更改虚拟机系统用户密码", "实际参数：" + logParams.toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("scheduleHostIds", scheduleHostIds);
			jobparams.put("vmId", vmId);
			jobparams.put("vm.os.family", vmInfo.get("vm.os.family"));
			jobparams.put("vmStorage", vmStorage);
			jobparams.put("vmDisks", vmDisks);
			jobparams.put("newpwd", newpwd);
			jobparams.put("vmState", vmInfo.get("vm.state"));

			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("cloudVmPwdModify", jobargs);
			ret.put("startid", startid);
		} catch (Exception e) {
			logger.error("更改虚拟机系统用户密码job调用异常", e); // 记录异常
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return ret;
	}

	/**
	 * Starts or ends a bulk-start run by rewriting vm.state directly in the model tables. "start"
	 * sets every non-template VM in state 0 to -10, and "over" sets every VM in state -10 back to
	 * 0. State -10 is one of the two states start accepts for "ha-start". The method returns null.
	 */
	@Override
	public Map<String, Object> startAllVm(Map<String, Object> params) {
		IGridData referenceService = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		ITransactionManager debug = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		// The operation name used in logs changes to the end-task wording when type is "over".
		String operate = "启动所有虚拟机";
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			debug.start();
			/********** 参数合法性校验 ********/
			//获取类型(启动或者终止)
			String type =String.valueOf(params.get("type"));
			//检验type是否为空
			if(!params.containsKey("type")){
				// String.valueOf turns a missing type into "null", so missing and invalid types
				// are caught by these two checks.
				throw new SystemException("操作类型不能为空");
			}
			//检验type的范围
			if(!"start".equals(type)&&!"over".equals(type)){
				throw new SystemException("操作类型只能为启动或终止");
			}
			//如果结束批量启动任务，将虚拟机生命周期从-10改为0
			if("over".equals(type)){
				operate = "终止启动任务";
				// This update has no VM filter, so every VM in state -10 is reset to 0.
				String sql = "UPDATE MODELATTRIBUTE SET ATTRVALUE='0' WHERE ATTRNAME='vm.state' AND ATTRVALUE='-10'";
				db.setSQL(sql);
				db.executeUpdate();
			}else{
				//type为start，表示批量启动：将非模板且生命周期为0的虚拟机改为-10
				String sql = "UPDATE modelattribute SET attrvalue = '-10' WHERE"
						+"\tattrname = 'vm.state' AND id IN ("
						+ "SELECT m1.id FROM (SELECT id FROM modelattribute WHERE ATTRNAME = 'vm.istemplate'"
						+"\tAND ATTRVALUE = 'false') s1,"
						+ "(SELECT id FROM modelattribute WHERE"
						+"\tATTRNAME = 'vm.state' AND ATTRVALUE = '0') s2,"
						+ "modelelement m1 WHERE 1 = 1"
						+"\tAND m1.id = s1.id"
						+"\tAND m1.id = s2.id)";
				// Only ids found in both subqueries are updated: those with vm.istemplate 'false'
				// and those with vm.state '0', joined with modelelement. Templates and VMs in
				// other states keep their state.
				db.setSQL(sql);
				db.executeUpdate();
			}
			
			SystemLogUtil.saveLog(params.get("handlers"),
					"", "", params.get("handlers_ip"),
					operate, "实际参数：" + params.toString(),
					"0", "", "");
			debug.commit();// 提交事务
		} catch (Exception e) {
			// 回滚事务
			debug.rollback();
			logger.error(operate+"异常："
					, e);
			// 异常日志记录并抛出页面异常
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"),
					"", "", params.get("handlers_ip"),
					operate, "实际参数：" + params.toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		} finally {
			// The database access object is closed in every outcome, after the commit or the
			// rollback.
			if (db != null) {
				db.close();
			}
		}
		return null;
	}
}

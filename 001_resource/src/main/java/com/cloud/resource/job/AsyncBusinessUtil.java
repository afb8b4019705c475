/*
 * Runs the follow-up work for finished asynchronous jobs. handleBusiness finds the job's resource
 * id through the system task log record keyed by JOBSTARTID, then picks one handler by job name.
 * Each handler fetches the IGridData service from Activator and updates resource attributes such
 * as vm.state, vm.hostid, storage ids, snapshot or backup flags and the vm.optlock operation lock.
 * Many handlers search the task log again and pull values out of LOG_CONTENT by splitting it on
 * commas and matching "key=" tokens. Exceptions thrown by a handler are caught in handleBusiness,
 * then logged and written to the system log.
 */
package com.cloud.resource.job;

import com.cloud.resource.IHost;
import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.ClusterUpdate;
import com.cloud.resource.impl.fun.IpInfoUtil;
import com.cloud.resource.impl.fun.VmSnapshot;
import com.cloud.resource.impl.fun.VmVnic;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and only handleBusiness is public, so each private handler is reached
 * through its job-name dispatch.
 */
public class AsyncBusinessUtil {
    /**
     * 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(AsyncBusinessUtil.class);

    /**
     * 处理所有异步业务后续处理
     */
    public static void handleBusiness(Boolean isSuccess, String jobstartid, String jobname, Map<String, Object> retMap) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Any exception from getObjid or a handler ends in the catch below, so no failure reaches
        // the caller; it is recorded instead.
        try {
            //根据 jobstartid 从系统任务日志中找出 objid
            String objid = getObjid(jobstartid, jobname);
            // getObjid has already logged the reason (no log record, or a blank OBJ_ID), so the
            // job is dropped without touching any resource.
            if (objid == null) {
                return;
            }
            // vmClone and vmOffLineClone both use handleCloneBusiness. These two tests are
            // separate ifs ahead of the else-if chain, so the chain is still evaluated afterwards,
            // but none of its names matches a clone job.
            if ("vmClone".equals(jobname)) {//快速克隆,要同步进行克隆后续操作 isSuccess 克隆是否成功
                handleCloneBusiness(isSuccess, objid, jobstartid);
            }
            if ("vmOffLineClone".equals(jobname)) {//快速克隆,要同步进行克隆后续操作  isSuccess 克隆是否成功
                handleCloneBusiness(isSuccess, objid, jobstartid);
            }
            // Only the first matching branch of this chain runs. A job name not listed here
            // changes nothing and still returns normally.
            if ("vmCloneFromVdisk".equals(jobname)) {//根据磁盘创建  isSuccess 克隆是否成功
                handleCloneFromVdiskBusiness(isSuccess, objid);
            } else if ("vmMigrateOnHost".equals(jobname)) { //迁移到主机  isSuccess 迁移是否成功
                // The storage-migration and storage-move handlers take only jobstartid and read
                // OBJ_ID from the log themselves.
                handleVmMigratetoHostBusiness(isSuccess, jobstartid, objid);
            } else if ("vmMigrateOnStorage".equals(jobname) || "vmMigrateOnLocalStorage".equals(jobname)) {//迁移到存储  isSuccess 迁移是否成功
                handleVmMigratetoStorageBusiness(isSuccess, jobstartid);
            } else if ("vmImport".equals(jobname)) {//导入模板（模板库）  异步下载操作，isSuccess 导入是否成功
                handleImportVmBusiness(isSuccess, objid);
            } else if ("vmSnapshot".equals(jobname)) {//创建快照
                handleSnapShotCreateBusiness(isSuccess, objid, jobstartid);
            } else if ("snapRestore".equals(jobname)) {//快照恢复
                handleSnapShotRestoreBusiness(isSuccess, objid, jobstartid);
            } else if ("vmBackUpCreate".equals(jobname)) {//创建备份
                handleCreateVmBackUpBusiness(isSuccess, objid, jobstartid);
            } else if ("vmBackUpRestore".equals(jobname)) {//备份恢复
                handleBackupRestoreBusiness(isSuccess, objid, jobstartid);
            } else if ("vmExport".equals(jobname)) {//导出模板(模板库)
                handleVmExportBusiness(isSuccess, objid);
            } else if ("vnicPersonalized".equals(jobname)) {//网卡个性化
                handleVnicPersonalized(isSuccess, objid, jobstartid);
            } else if ("vmPersonalCheck".equals(jobname)) {//虚拟机个性化检测
                handlePersonableCheck(isSuccess, objid);
            } else if ("vmFileBackup".equals(jobname)) {//虚拟机文件备份
                handleVmFileBackup(isSuccess, objid);
            } else if ("vmFileRestore".equals(jobname)) {//虚拟机文件恢复
                handleVmFileRestore(isSuccess, objid);
                //开始移动存储活动
            } else if ("vmMoveOnStorage".equals(jobname) || "vmMoveOnLocalStorage".equals(jobname)) {
                handleVmMovetoStorageBusiness(isSuccess, jobstartid);
            } else if ("heterogenousvmimport".equals(jobname)) {
                // Only this handler receives retMap; it reads "vdiskSize" from it as a Long.
                handleHeterogenousVm(isSuccess, objid, retMap);
            } else if ("phyHostShutdown".equals(jobname)) {
                // Host shutdown and reboot do not use isSuccess; they only rewrite the task log
                // record.
                handleHostStopBusiness(isSuccess, objid, jobstartid);
            } else if ("phyHostReboot".equals(jobname)) {
                handleHostRebootBusiness(isSuccess, objid, jobstartid);
            } else if ("phyHostUpgrade".equals(jobname)) {
                // 主机升级无后续处理
            } else if ("vmRescue".equals(jobname)) {
                handleRescueVm(isSuccess, objid);
            } else if ("deployAgent".equals(jobname)) {
                handleDeployAgentBusiness(isSuccess, objid);
            } else if ("vmSave".equals(jobname)) {
                handleVmSaveBusiness(isSuccess, objid);
            } else if ("vmRestore".equals(jobname)) {
                handleVmRestoreBusiness(isSuccess, objid);
            } else if ("createBridge".equals(jobname)) {
                handleCreateBridge(isSuccess, objid);
            }
        } catch (Exception e) {
            //异步业务后续处理异常
            logger.error("异步业务后续处理异常：", e);
            SystemLogUtil.saveLog("system", "server", "server", "0.0.0.0", "异步业务后续处理",
                    new StringBuilder("异步业务job=").append(jobname).append(",jobstartid=").append(jobstartid).toString(),
                    "1", "", SystemUtil.getStackTrace(e));
        }
    }

    /**
     * 虚拟机恢复后处理
     * */
    private static void handleVmRestoreBusiness(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Reverses handleVmSaveBusiness. Example: a VM saved while on host H1 has hostid "",
        // vm.host.bind H1 and lock 15. A successful restore sets state 1, copies H1 back into
        // vm.hostid and drops vm.memfile.path.
        if (isSuccess) {
            //更新虚拟机信息
            Map<String, String> vmInfoMap = iGridData.getResInfo(objid);
            iGridData.setAttribute(objid, "vm.state", "Long", "1");
            iGridData.setAttribute(objid, "vm.hearttime", "Long", "" + System.currentTimeMillis());
            iGridData.setAttribute(objid, "vm.hostid", "String", vmInfoMap.get("vm.host.bind"));
            iGridData.deleteAttribute(objid, "vm.memfile.path");
        }
        // The lock is cleared whether or not the restore worked. This also ends the value 15 left
        // by a successful save.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
    }

    /**
     * 虚拟机保存后处理
     * */
    private static void handleVmSaveBusiness(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The VM map is fetched before vm.hostid is blanked, so the host the VM ran on can be
        // copied into vm.host.bind for the later restore.
        if (isSuccess) {
            //更新虚拟机信息
            Map<String, String> vmInfoMap = iGridData.getResInfo(objid);
            iGridData.setAttribute(objid, "vm.state", "Long", "0");
            iGridData.setAttribute(objid, "vm.hostid", "String", "");
            iGridData.setAttribute(objid, "vm.host.bind", "String", vmInfoMap.get("vm.hostid"));
            // The memory file path is built from the VM id. For a VM "v1" it is
            // /var/lib/libvirt/vmmemfile/v1.mem.
            iGridData.setAttribute(objid, "vm.memfile.path", "String",
                    new StringBuilder("/var/lib/libvirt/vmmemfile/").append(objid).append(".mem").toString());
            //设置虚拟机锁
            iGridData.setAttribute(objid, "vm.optlock", "Long", "15");
        } else {
            //定义执行操作为空闲状态
            iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        }
    }

    /**
     * 主机部署后续业务处理
     * @param isSuccess 是否成功
     * @param objid 主机编号
     */
    private static void handleDeployAgentBusiness(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Deployment state is "3" on failure and "2" on success. This call uses the three-argument
        // setAttribute with no type name.
        if (!isSuccess) {
            iGridData.setAttribute(objid, "host.deploy.state", "3");
        } else {
            iGridData.setAttribute(objid, "host.deploy.state", "2");
            Map<String, String> hostInfoMap = iGridData.getResInfo(objid);
            // host.desc is read as the target cluster id. If it is null or empty, the host goes to
            // "default_cluster". The chosen cluster's maximum compute resources are recomputed
            // after the host joins.
            if (hostInfoMap.get("host.desc") != null && !"".equals(hostInfoMap.get("host.desc"))) {
                iGridData.setAttribute(objid, "host.clusterid", hostInfoMap.get("host.desc"));
                ClusterUpdate.updateMaxComputeRes(hostInfoMap.get("host.desc"));
            } else {
                iGridData.setAttribute(objid, "host.clusterid", "default_cluster");
                ClusterUpdate.updateMaxComputeRes("default_cluster");
            }
            // host.desc is cleared only after it has been used for the cluster assignment above.
            iGridData.setAttribute(objid, "host.desc", "");
        }
    }

    /**
     * 虚拟机救援后续业务处理
     * */
    private static void handleRescueVm(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The VM's info is read before any change, because vm.source.vm is needed later to unlock
        // the original VM even when the rescue failed.
        Map<String, String> objInfo = iGridData.getResInfo(objid);
        if (isSuccess) {
            //查询出挂在救援虚拟机下的所有磁盘
            List<Map<String, String>> vdisks = iGridData.searchRes("vdisk.vmid", objid);
            //遍历恢复所有系统 磁盘
            for (Map<String, String> vdisk : vdisks) {
                // The disk named "vda" on the rescued VM is detached by clearing its vm id and
                // device name. The disk named "救援磁盘" is then given device name "vda". Both tests
                // run for every disk.
                if ("vda".equals(vdisk.get("vdisk.devname"))) {
                    iGridData.setAttribute(vdisk.get("vdisk.id"), "vdisk.vmid", "String", "");
                    iGridData.setAttribute(vdisk.get("vdisk.id"), "vdisk.devname", "String", "");
                }
                if ("救援磁盘".equals(vdisk.get("vdisk.name"))) {
                    iGridData.setAttribute(vdisk.get("vdisk.id"), "vdisk.devname", "String", "vda");
                }
            }
            //恢复所有网卡个性化配置状态
            List<Map<String, String>> vnicList = iGridData.searchRes("vnic.vmid", objid);
            // Every vnic of the VM gets vnic.ispersonalized reset to false, and hostname
            // personalization is disabled as well.
            for (Map<String, String> vnic : vnicList) {
                iGridData.setAttribute(vnic.get("vnic.id"), "vnic.ispersonalized", "Boolean", "false");
            }
            //恢复虚拟机名称个性化
            iGridData.setAttribute(objid, "vm.personalhostname.enable", "Boolean", "false");
        }
        //恢复救援虚拟机锁为空闲状态
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        //恢复原始虚拟机锁为空闲状态
        iGridData.setAttribute(objInfo.get("vm.source.vm"), "vm.optlock", "Long", "0");
        //启动虚拟机
        IVm iVm = (IVm) Activator.getReferenceService(IVm.class.getName());
        // The VM is started on either outcome, with "system" as operator and operator IP.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("vm.id", objid);
        params.put("handlers", "system");
        params.put("handlers_ip", "system");
        iVm.start(params);
    }

    /**
     * 通过jobstartid 获取系统任务表中的该任务记录
     * 返回 该任务对应的 OBJ_ID
     * @param jobstartid 异步操作批次号
     * @param jobname 任务名称
     * @return 资源编号，找不到时返回null
     */
    private static String getObjid(String jobstartid, String jobname) {
        // Only the first log record for the jobstartid is used. Returns null when there is no
        // record, or when OBJ_ID is null or blank after trimming. A non-blank id is returned as
        // stored, without trimming.
        String objid = null;//资源编号
        //查看此次是哪个任务，并获取该任务的资源编号（即这次是对哪个虚拟机执行的任务）
        Map searchParms = new HashMap();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        // Each failure case is written both to the logger and to the system log under the job name
        // and jobstartid, then null is returned.
        if (sysLogList == null || sysLogList.size() == 0) {
            logger.error(new StringBuilder("异步业务后续处理，无法找到jobstartid=").append(jobstartid).append("，对应的系统任务日志").toString());
            SystemLogUtil.saveLog("system", "server", "server", "0.0.0.0", "异步业务后续处理", new StringBuilder("异步业务job=").append(jobname).append(",jobstartid=").append(jobstartid).toString(), "1", "",
                    new StringBuilder("异步业务后续处理，无法找到jobstartid=").append(jobstartid).append("，对应的系统任务日志").toString());
            return null;
        }
        Object obj = sysLogList.get(0).get("OBJ_ID");
        if (obj == null || "".equals(obj.toString().trim())) {
            logger.error(new StringBuilder("异步业务后续处理，无法找到jobstartid=").append(jobstartid).append("，对应的系统任务日志中的资源编号").toString());
            SystemLogUtil.saveLog("system", "server", "server", "0.0.0.0", "异步业务后续处理", new StringBuilder("异步业务job=").append(jobname).append(",jobstartid=").append(jobstartid).toString(), "1", "",
                    new StringBuilder("异步业务后续处理，无法找到jobstartid=").append(jobstartid).append("，对应的系统任务日志中的资源编号").toString());
            return null;
        }
        objid = obj.toString();
        return objid;
    }

    /**
     * 快速克隆后，虚拟机锁解锁
     */
    private static void handleCloneBusiness(Boolean isSuccess, String objid, String jobstartid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        //释放锁的时候同时也要处理 网卡信息
        Map<String, String> objInfo = iGridData.getResInfo(objid);
        // 从系统日志内容中获取临时缓存编号
        Map searchParms = new HashMap();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        // getObjid has already found a record for the same jobstartid before this handler is
        // reached, so the first record is read without a size check.
        String content = (String) sysLogList.get(0).get("LOG_CONTENT");
        String[] contStr = content.split(",");
        String tempCacheId = null;
        // Finds the first comma-separated token containing "tempCacheId=" and removes the key. For
        // example, the token " tempCacheId=T9" gives "T9".
        for (String str : contStr) {
            if (str != null && str.indexOf("tempCacheId=") >= 0) {
                tempCacheId = str.replaceAll("tempCacheId=", "").trim();
                break;
            }
        }
        // Whether a temporary cache was used is decided by the literal substring "cahcheStorageId"
        // in the log content, not by tempCacheId.
        if (!content.contains("cahcheStorageId")) { // 未使用临时缓存，需要将原始虚拟机解锁
            if (isSuccess) {
                // Without a temporary cache, the clone's state becomes 0 on success and -2 on
                // failure, and its own lock is released.
                iGridData.setAttribute(objid, "vm.state", "Long", "0");
            } else {
                iGridData.setAttribute(objid, "vm.state", "Long", "-2");
            }
            iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
            //获取源虚拟机编号
            String sourceVm = objInfo.get("vm.source.vm");
            // 检查是否是其它虚拟机
            boolean isUnLockSourceVm = true;
            // Scans the running thread-pool jobs. Example: VMs B and C are both being cloned from
            // A. When B finishes while C's vmClone job is still listed, A stays locked. When C
            // finishes, its own entry is skipped because its obj_id equals objid, so A is
            // unlocked.
            Map<String, Object> poolInfo = JobThreadUtil.getThreadPoolInfo();
            List<Map<String, Object>> joblist = (List<Map<String, Object>>) poolInfo.get("jobList");
            for (Map<String, Object> jobThreadInfo : joblist) {
                //是否是克隆任务
                if ("vmClone".equals(jobThreadInfo.get("threadJobId"))) {
                    Map cloneThreadParams = (Map) jobThreadInfo.get("threadParams");
                    Map clone_jobargs = (Map) cloneThreadParams.get("clone_jobargs");
                    Object osourceVm = clone_jobargs.get("vm.source.vm");
                    String other_obj_id = (String) jobThreadInfo.get("obj_id");
                    if (!objid.equals(other_obj_id) && sourceVm.equals(osourceVm)) { //被克隆的源虚拟机，且目标虚拟机不是此虚拟机，不能解锁源虚拟机
                        //不可进行源虚拟机解锁
                        isUnLockSourceVm = false;
                    }
                }
            }
            if (isUnLockSourceVm) {
                //源虚拟机解锁
                iGridData.setAttribute(sourceVm, "vm.optlock", "Long", "0");
            }
            //获取该虚拟机的所有网卡信息
            List<Map<String, String>> vnicList = iGridData.searchRes("vnic.vmid", objid);
            // Only vnics with a non-empty vnic.ipaddress are considered, and only on failure.
            // Their IP is released with status "0" and the vnic record is deleted. On success,
            // vnics are left untouched.
            for (Map<String, String> map : vnicList) {
                //是否已经关联Ip
                if (map.containsKey("vnic.ipaddress") && !"".equals(map.get("vnic.ipaddress"))) {
                    //如果失败就要回收，则回收网卡数据
                    if (!isSuccess) {
                        //回收ip
                        IpInfoUtil.updateIp(map.get("vnic.ipaddress"), "0");
                        //删除该网卡信息
                        iGridData.deleteResInfo(map.get("vnic.id"));
                    }
                }
            }
            // Returning here keeps the temporary-cache branch below from running for a clone that
            // did not use one.
            return;
        }
        // If the content has the cache marker but no tempCacheId token was found, neither branch
        // runs and nothing is updated.
        if (content.contains("cahcheStorageId") && tempCacheId != null) {
            // 存在临时缓存，更新临时缓存状态
            if (isSuccess) {
                // The temporary cache state becomes "0" on success and "-1" on failure.
                iGridData.setAttribute(tempCacheId, "tempcache.state", "String", "0");
            } else {
                iGridData.setAttribute(tempCacheId, "tempcache.state", "String", "-1");
            }
            //是否解锁，默认true解锁
            boolean isUnLockSourceVm = true;
            // In this branch objid itself stays locked while a running vmClone job has objid both
            // as its obj_id and as its clone_jobargs source VM.
            Map<String, Object> poolInfo = JobThreadUtil.getThreadPoolInfo();
            List<Map<String, Object>> joblist = (List<Map<String, Object>>) poolInfo.get("jobList");
            for (Map<String, Object> jobThreadInfo : joblist) {
                //是否是克隆任务
                if ("vmClone".equals(jobThreadInfo.get("threadJobId"))) {
                    Map cloneThreadParams = (Map) jobThreadInfo.get("threadParams");
                    Map clone_jobargs = (Map) cloneThreadParams.get("clone_jobargs");
                    Object osourceVm = clone_jobargs.get("vm.source.vm");
                    String other_obj_id = (String) jobThreadInfo.get("obj_id");
                    if (objid.equals(other_obj_id) && objid.equals(osourceVm)) {
                        //不可进行解锁
                        isUnLockSourceVm = false;
                    }
                }
            }
            if (isUnLockSourceVm) {
                //虚拟机解锁
                iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
            }
        }
    }

    /**
     * 根据磁盘创建后，将新虚拟机的锁设置成未锁定状态
     * @param isSuccess 是否克隆成功
     * @param objid 新虚拟机编号
     */
    private static void handleCloneFromVdiskBusiness(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // State 0 on success and -2 on failure; the new VM's lock is released either way.
        if (isSuccess) {
            iGridData.setAttribute(objid, "vm.state", "Long", "0");
        } else {
            iGridData.setAttribute(objid, "vm.state", "Long", "-2");
        }
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
    }

    /**
     * 跨主机迁移后续处理[更新虚拟机所属主机+群集信息、网卡策略处理、domxml保存到镜像]
     * @param isSuccess 是否执行成功
     * @param jobstartid 异步操作批次号
     * @param objid 系统任务日志中虚拟机编号
     */
    @SuppressWarnings("unchecked")
    private static void handleVmMigratetoHostBusiness(Boolean isSuccess, String jobstartid, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        //system中日志列表内容，放在一个字符串中
        Map searchParms = new HashMap();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        // Reads the target host and the operator fields from the first log record's content.
        String content = (String) sysLogList.get(0).get("LOG_CONTENT");//查看任务的具体业务
        //被迁移到的主机编号
        String targetHostId = null;
        String handlers_ip = null;
        String handlers = null;
        String[] contStr = content.split(",");
        // Each token has its key and any "}" removed, so the last entry of a printed map is
        // handled too. For example, " vm.targethost=H2}" gives "H2". The "handlers=" test does not
        // match a "handlers_ip=" token, because an underscore follows the name there.
        for (String str : contStr) {
            if (str != null && str.indexOf("vm.targethost=") >= 0) {
                targetHostId = str.replaceAll("vm.targethost=", "").replace("}", "").trim();
                continue;
            }
            if (str != null && str.indexOf("handlers=") >= 0) {
                handlers = str.replaceAll("handlers=", "").replace("}", "").trim();//处理人
                continue;
            }
            if (str != null && str.indexOf("handlers_ip=") >= 0) {
                handlers_ip = str.replaceAll("handlers_ip=", "").replace("}", "").trim();//处理远程IP
                continue;
            }
        }
        //查看该虚拟机信息
        Map<String, String> vmInfo = iGridData.getResInfo(objid);
        //是否迁移成功
        if (isSuccess) {
            //设置虚拟机所属主机
            iGridData.setAttribute(objid, "vm.hostid", "String", targetHostId);
            //获取该主机所属群集，并将该虚拟机设置到该群集
            Map<String, String> hostInfo = iGridData.getResInfo(targetHostId);
            // The VM takes the cluster of its target host. This needs a host record for the target
            // id found in the log.
            String clusterId = hostInfo.get("host.clusterid");
            iGridData.setAttribute(objid, "vm.clusterid", "String", clusterId);
            String vmId = objid;
            List<Map<String, String>> vnicList = iGridData.searchRes("vnic.vmid", vmId);
            List<Map<String, Object>> vnicJobParamList = new ArrayList<>();
            String sysLogId = "";
            if (vnicList.size() > 0) {
                // Everything in this try is best effort. An exception stops the remaining vnics
                // and the policy job; it is logged and reported against sysLogId. sysLogId is
                // still "" unless the policy log entry was already saved. The domxml notification
                // and the unlock below still run.
                try {
                    //更新sdn网卡端口绑定的主机，并收集网卡策略
                    for (Map<String, String> vnic : vnicList) {
                        if ("sdn".equals(vnic.get("vnic.network.type"))) {
                            // An sdn vnic with no Neutron model configured throws SystemException.
                            // That exception leaves this loop through the catch above.
                            if ("".equals(NeutronSdk.getNeutronModel())) {
                                throw new SystemException("Neutron信息未配置");
                            } else {
                                boolean flag = false;
                                String oldHost = "";
                                // For an OVS-hybrid vnic, the port is read from Neutron. Only when
                                // the read returns status "200" and the port's binding:host_id
                                // differs from the target host is the old host's hybrid setting
                                // deleted after the rebind.
                                if ("true".equals(vnic.get("vnic.isovshybrid"))) {
                                    //如果开启ovs混合模式，当迁移网卡所在主机与之前的主机相同时，无需再次设置ovs混合模式
                                    Map<String, Object> rest = new HashMap<>();
                                    rest.put("id", vnic.get("vnic.portid"));
                                    Map<String, Object> neutron = NeutronSdk.get(rest, "ports", "获取端口");
                                    if ("200".equals(neutron.get("status"))) {
                                        MorphDynaBean port = ((MorphDynaBean) neutron.get("port"));
                                        oldHost = (String) port.get("binding:host_id");
                                        if (!targetHostId.equals(oldHost)) {
                                            flag = true;
                                        }
                                    }
                                }

                                // Every sdn vnic's port is rebound to the target host, whether or
                                // not it is hybrid.
                                Map<String, Object> restParam = new HashMap<>();
                                restParam.put("binding:host_id", targetHostId);
                                restParam.put("id", vnic.get("vnic.portid"));
                                NeutronSdk.put(restParam, "ports", "修改端口绑定主机");
                                if (flag) {
                                    try {
                                        // Failure to delete the old host's hybrid setting is
                                        // ignored, so the policy collection continues.
                                        VmVnic.setVnicOvsHybrid(vmId, vnic.get("vnic.macaddress"), oldHost, "", vnic.get("vnic.portid"), "delete");
                                    } catch (Exception e) {
                                        //删除失败不影响正常流程
                                    }
                                }
                            }
                        }
                        Map<String, Object> vnicMap = new HashMap<>();
                        Map<String, Object> mtuMap = new HashMap<>();
                        Map<String, Object> maxnetspeedMap = new HashMap<>();
                        Map<String, Object> promiscuousMap = new HashMap<>();
                        Map<String, Object> ipmacBindMap = new HashMap<>();
                        // SR-IOV vnics get no policy entry at all.
                        if (vnic.get("vnic.sriov.enable") != null && "true".equalsIgnoreCase(vnic.get("vnic.sriov.enable"))) {
                            //sriov使用了SR-IOV技术的，不设置网卡策略
                        } else {
                            // Each policy gets an _Open flag: true when its value is set (for mtu
                            // and maxnetspeed, non-null and non-empty; for promiscuous and
                            // ipmacbind, exactly "true"). The ip/mac map carries vnicMac even when
                            // closed.
                            if (vnic.get("vnic.policy.mtu") != null && !"".equals(vnic.get("vnic.policy.mtu"))) {
                                mtuMap.put("mtu_Open", true);
                                mtuMap.put("vnic_mtu", vnic.get("vnic.policy.mtu"));
                            } else {
                                mtuMap.put("mtu_Open", false);
                            }
                            if (vnic.get("vnic.policy.maxnetspeed") != null && !"".equals(vnic.get("vnic.policy.maxnetspeed"))) {
                                maxnetspeedMap.put("maxnetspeed_Open", true);
                                maxnetspeedMap.put("vnic_maxnetspeed", vnic.get("vnic.policy.maxnetspeed"));
                            } else {
                                maxnetspeedMap.put("maxnetspeed_Open", false);
                            }
                            if (vnic.get("vnic.policy.ispromiscuous") != null && "true".equals(vnic.get("vnic.policy.ispromiscuous"))) {
                                promiscuousMap.put("ispromiscuous_Open", true);
                                promiscuousMap.put("ispromiscuous", "true");
                            } else {
                                promiscuousMap.put("ispromiscuous_Open", false);
                            }
                            if (vnic.get("vnic.policy.isipmacbind") != null && "true".equals(vnic.get("vnic.policy.isipmacbind"))) {
                                ipmacBindMap.put("isipmacbind_Open", true);
                                ipmacBindMap.put("vnicMac", vnic.get("vnic.macaddress"));
                                ipmacBindMap.put("isipmacbind", "true");
                                ipmacBindMap.put("vnic_bridgeid", vnic.get("vnic.bridgeid"));
                                ipmacBindMap.put("vnicIp", vnic.get("vnic.ipaddress"));
                            } else {
                                ipmacBindMap.put("vnicMac", vnic.get("vnic.macaddress"));

                                ipmacBindMap.put("isipmacbind_Open", false);
                            }
                            //四个策略都未填写，不需要保存该网卡
                            if ((Boolean) mtuMap.get("mtu_Open") || (Boolean) maxnetspeedMap.get("maxnetspeed_Open")
                                    || (Boolean) promiscuousMap.get("ispromiscuous_Open") || (Boolean) ipmacBindMap.get("isipmacbind_Open")) {
                                vnicMap.put("mtuMap", mtuMap);
                                vnicMap.put("maxnetspeedMap", maxnetspeedMap);
                                vnicMap.put("promiscuousMap", promiscuousMap);
                                vnicMap.put("ipmacBindMap", ipmacBindMap);
                                vnicJobParamList.add(vnicMap);
                            }
                        }
                    }
                    //进行网卡策略处理
                    if (vnicJobParamList.size() > 0) {
                        //在系统任务中记录一条新的日志记录
                        String vmName = ResParamUtil.checkResId("虚拟机编号", vmId);
                        String startId = SystemUtil.getUUID();
                        sysLogId = SystemLogUtil.saveLog(handlers, //操作人
                                vmId,//操作资源编号
                                vmName,//操作资源名称
                                handlers_ip,//操作主机IP
                                "自动设置虚拟机网卡策略",//操作
                                content,//操作内容
                                "0",//操作结果
                                startId,//本地任务异步操作编号
                                "");//失败原因
                        //设置任务提交参数
                        Map<String, Object> jobargs = new HashMap<>();
                        jobargs.put("hostId", targetHostId);//设置执行业务对象编号
                        jobargs.put("vmId", vmId);//虚拟机编号
                        jobargs.put("vnicList", vnicJobParamList);//网卡配置信息 [{mtuMap},{maxnetspeedMap},{promiscuousMap},{ipmacBindMap}]
                        jobargs.put("startid", startId);//异步任务编号
                        JobRunUtil.executeJob("setNetWorkPolicyVnic", jobargs);
                    }
                } catch (Exception e) {
                    logger.error("跨主机迁移完成自动配置虚拟机网卡策略异常", e);
                    DataUtil.handleExceptionAndSysLog(e, sysLogId);
                }
            }
            //异步事件Listener处理
            try {
                // A failed domxml notification is only logged; it does not block the unlock.
                DataUtil.notifyVmDomxmlListener(vmId);//通知
            } catch (Exception e) {
                logger.error("跨主机迁移成功虚拟机成功后异步事件通知Listener处理domxml保存到镜像存储出错:", e);
            }
        } else {
            try {
                // On failure, the OVS-hybrid setting is removed from the target host for each sdn
                // hybrid vnic. Any exception ends the loop and is ignored.
                List<Map<String, String>> vnicList = iGridData.searchRes("vnic.vmid", objid);
                if (vnicList.size() > 0) {
                    for (Map<String, String> vnic : vnicList) {
                        if ("sdn".equals(vnic.get("vnic.network.type"))) {
                            //迁移失败，删除目标主机上的ovs混合模式配置
                            if ("true".equals(vnic.get("vnic.isovshybrid"))) {
                                VmVnic.setVnicOvsHybrid(objid, vnic.get("vnic.macaddress"), targetHostId, "", vnic.get("vnic.portid"), "delete");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //删除失败不影响正常流程
            }
        }
        //锁状态不为99时解锁
        if (!"99".equals(vmInfo.get("vm.optlock"))) {
            iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        }
    }


    /**
     * 跨存储迁移后置操作
     * @param isSuccess 是否迁移成功
     * @param jobstartid 异步操作批次号
     */
    private static void handleVmMigratetoStorageBusiness(Boolean isSuccess, String jobstartid) {
        //system中日志列表内容，放在一个字符串中
        Map searchParms = new HashMap();
        searchParms.put("JOBSTARTID", jobstartid);

        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        // The VM id comes straight from the first log record, the same record getObjid read.
        String objid = (String) sysLogList.get(0).get("OBJ_ID");           //日志中的资源编号（虚拟机编号）
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The lock is released on both outcomes, before the target-storage check. A missing
        // target therefore throws with the VM already unlocked.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        if (isSuccess) {
            // Only the first "vm.targetstorage=" token is used. Its key and any "}" are removed,
            // as in the host migration.
            String content = (String) sysLogList.get(0).get("LOG_CONTENT");   //查看任务的具体业务

            String targetStorageId = null;//要迁移到的目标存储
            String[] contStr = content.split(",");
            for (String str : contStr) {
                if (str != null && str.indexOf("vm.targetstorage=") >= 0) {
                    targetStorageId = str.replaceAll("vm.targetstorage=", "").replace("}", "").trim();
                    break;
                }
            }
            if (targetStorageId == null) {
                throw new SystemException("无法从任务日志内容中找到目标存储编号");
            }
            Map<String, String> newStorage = iGridData.getResInfo(targetStorageId);//新存储
            //查看虚拟机信息
            Map<String, String> vm = iGridData.getResInfo(objid);
            //记录该虚拟机原有的存储及修改的时间
            iGridData.setAttribute(objid, "vm.oldstorageid", vm.get("vm.storageid"));
            iGridData.setAttribute(objid, "vm.migratestorage.time", new Timestamp(new Date().getTime()));
            //设置虚拟机所属存储
            iGridData.setAttribute(objid, "vm.storageid", "String", targetStorageId);
            //更新关联的所有磁盘的存储信息
            List<Map<String, String>> vdiskList = iGridData.searchRes("vdisk.vmid", objid);
            // Every disk attached to the VM is moved to the target storage and takes the file type
            // of that storage.
            for (Map<String, String> vdiskInfo : vdiskList) {
                String vdiskId = vdiskInfo.get("vdisk.id");
                iGridData.setAttribute(vdiskId, "vdisk.storageid", "String", targetStorageId);
                iGridData.setAttribute(vdiskId, "vdisk.file.type", "String", newStorage.get("storage.file.type"));
            }
            //异步事件Listener处理
            try {
                DataUtil.notifyVmDomxmlListener(objid);//通知
            } catch (Exception e) {
                logger.error("跨存储迁移成功虚拟机成功后异步事件通知Listener处理domxml保存到镜像存储出错:", e);
            }
        }
    }

    /**
     * 存储内迁移后续操作
     * @param isSuccess 是否存储内迁移成功
     * @param jobstartid jobstartid
     */
    private static void handleVmMovetoStorageBusiness(Boolean isSuccess, String jobstartid) {
        // Does the same attribute work as handleVmMigratetoStorageBusiness, but releases the lock
        // at the very end instead of first.
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        //system中日志列表内容，放在一个字符串中
        Map searchParms = new HashMap();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        String objid = (String) sysLogList.get(0).get("OBJ_ID");           //日志中的资源编号（虚拟机编号）
        if (isSuccess) {
            String content = (String) sysLogList.get(0).get("LOG_CONTENT");   //查看任务的具体业务
            String targetStorageId = null;//要迁移到的目标存储
            String[] contStr = content.split(",");
            for (String str : contStr) {
                if (str != null && str.indexOf("vm.targetstorage=") >= 0) {
                    targetStorageId = str.replaceAll("vm.targetstorage=", "").replace("}", "").trim();
                    break;
                }
            }
            // Because the unlock comes after this, a missing target storage id throws to
            // handleBusiness with vm.optlock unchanged.
            if (targetStorageId == null) {
                throw new SystemException("无法从任务日志内容中找到目标存储编号");
            }
            Map<String, String> newStorage = iGridData.getResInfo(targetStorageId);//新存储
            //查看虚拟机信息
            Map<String, String> vm = iGridData.getResInfo(objid);
            //记录该虚拟机原有的存储及修改的时间
            iGridData.setAttribute(objid, "vm.oldstorageid", vm.get("vm.storageid"));
            iGridData.setAttribute(objid, "vm.migratestorage.time", new Timestamp(new Date().getTime()));
            //设置虚拟机所属存储
            iGridData.setAttribute(objid, "vm.storageid", "String", targetStorageId);
            //更新关联的所有磁盘的存储信息
            List<Map<String, String>> vdiskList = iGridData.searchRes("vdisk.vmid", objid);
            for (Map<String, String> vdiskInfo : vdiskList) {
                String vdiskId = vdiskInfo.get("vdisk.id");
                iGridData.setAttribute(vdiskId, "vdisk.storageid", "String", targetStorageId);
                iGridData.setAttribute(vdiskId, "vdisk.file.type", "String", newStorage.get("storage.file.type"));
            }
            //异步事件Listener处理
            try {
                DataUtil.notifyVmDomxmlListener(objid);//通知
            } catch (Exception e) {
                logger.error("移动虚拟机成功后异步事件通知Listener处理domxml保存到镜像存储出错:", e);
            }
        }
        // Reached on failure and after successful storage updates. It is skipped only when an
        // exception escapes the success block.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
    }


    /**
     * 导入模板异步操作结果处理
     */
    private static void handleImportVmBusiness(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The lock is released before the state is set; the state is 0 on success and -2 on
        // failure.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        if (isSuccess) {
            iGridData.setAttribute(objid, "vm.state", "Long", "0");
        } else {
            iGridData.setAttribute(objid, "vm.state", "Long", "-2");
        }
    }

    /**
     * 导出模板异步操作结果处理
     */
    private static void handleVmExportBusiness(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Both attributes are reset regardless of isSuccess.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        iGridData.setAttribute(objid, "vm.state", "Long", "0");
    }


    /**
     * 快照创建异步操作最终结果处理
     */
    private static void handleSnapShotCreateBusiness(Boolean isSuccess, String objid, String jobstartid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> searchParms = new HashMap<>();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        String content = (String) sysLogList.get(0).get("LOG_CONTENT");
        // The first "snapshot.id=" token gives the snapshot id. Only the key is removed; a
        // trailing "}" is not stripped here.
        String[] contStr = content.split(",");
        String snapshotId = null;
        for (String str : contStr) {
            if (str != null && str.indexOf("snapshot.id=") >= 0) {
                snapshotId = str.replaceAll("snapshot.id=", "").trim();
                break;
            }
        }
        // The lock is released before the success work, so it is freed even if the work below
        // throws. A disk snapshot's log is filed under the disk: the VM locked is the disk's VM.
        Map<String, String> logged = iGridData.getResInfo(objid);
        String lockedVmId = logged.containsKey("vdisk.id") ? logged.get("vdisk.vmid") : objid;
        if (lockedVmId != null && !"".equals(lockedVmId)) {
            iGridData.setAttribute(lockedVmId, "vm.optlock", "Long", "0");
        }
        if (isSuccess) {
            // On success the snapshot is enabled through the setAttribute overload that takes a
            // boolean value.
            iGridData.setAttribute(snapshotId, "snapshot.enable", true);
            List<String> disksuffixlist = new ArrayList<>();
            List<Map<String, String>> vdiskList = iGridData.searchRes("vdisk.vmid", lockedVmId);
            // Shared disks are skipped. Each other disk contributes the last four characters of
            // its id. Example: ids "vd-00a1b2" and "vd-77c3d4" give "a1b2,c3d4".
            for (Map<String, String> vdisk : vdiskList) {
                if ("sharedisk".equals(vdisk.get("vdisk.dev.type"))) {
                    continue;
                }
                String vdiskid = vdisk.get("vdisk.id");
                //取磁盘编号后4位作为磁盘后缀
                disksuffixlist.add(vdiskid.substring(vdiskid.length() - 4));
            }
            iGridData.setAttribute(snapshotId, "snapshot.disksuffixlist", "String", StringUtils.join(disksuffixlist.toArray(), ","));
            // 仅FCSAN、ISCSI存储需要绑定主机
            Map<String, String> vmInfo = iGridData.getResInfo(lockedVmId);
            String storageId = vmInfo.get("vm.storageid");
            Map<String, String> storageInfo = iGridData.getResInfo(storageId);
            // Host binding applies only when the VM's storage type is FCSAN or ISCSI; for any
            // other type the method returns here.
            if (!"FCSAN".equals(storageInfo.get("storage.type")) && !"ISCSI".equals(storageInfo.get("storage.type"))) {
                return;
            }
            // 获取快照所在主机
            String bindHostId = VmSnapshot.getSnapshotHostId(lockedVmId);
            // 在源虚拟机上绑定主机
            iGridData.setAttribute(lockedVmId, "vm.host.bind", bindHostId);
        }
    }

    /**
     * 快照恢复异步操作最终结果处理
     */
    private static void handleSnapShotRestoreBusiness(Boolean isSuccess, String objid, String jobstartid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The lock is released first, so it is freed even if the log parsing or cleanup below
        // throws.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");  //恢复完成解锁
        Map<String, Object> searchParms = new HashMap<>();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        String content = (String) sysLogList.get(0).get("LOG_CONTENT");
        String[] contStr = content.split(",");
        String snapshotId = null;
        String newSnapShotId1 = "";
        // The loop has no break, so every token is checked for both keys. A snapshot.id value
        // containing "实际" has its first six characters dropped; otherwise a "}" is removed.
        // "snapShotId1=" is read separately.
        for (String str : contStr) {
            if (str != null && str.indexOf("snapshot.id=") >= 0) {
                snapshotId = str.replaceAll("snapshot.id=", "").trim();
                if (snapshotId.contains("实际")) {
                    snapshotId = snapshotId.substring(6, snapshotId.length());
                } else if (snapshotId.contains("}")) {
                    snapshotId = snapshotId.replaceAll("}", "");
                }
            }
            if (str != null && str.indexOf("snapShotId1=") >= 0) {
                newSnapShotId1 = str.replaceAll("snapShotId1=", "").trim();
            }
        }
        if (isSuccess) {
            Map<String, String> vm = iGridData.getResInfo(objid);
            String storageId = vm.get("vm.storageid");
            Map<String, String> snapshotStorage = iGridData.getResInfo(storageId);
            boolean isFileStorage = false;
            isFileStorage = "file".equals(snapshotStorage.get("storage.file.type"));
            // Cleanup runs only for file storage (storage.file.type "file") and only when
            // snapShotId1 was found in the log.
            if (isFileStorage && !"".equals(newSnapShotId1)) {
                //文件存储需要删除回滚生成的临时底层快照，通过快照Foot来筛选，
                //删除回滚的底层临时快照
                List<Map<String, String>> snapShots = iGridData.searchRes("snapshot.vmid", objid);
                // Deletes just the first snapshot of the VM whose snapshot.foot is "true", then
                // stops.
                for (Map<String, String> snapShot : snapShots) {
                    if (snapShot.get("snapshot.foot") != null && "true".equals(snapShot.get("snapshot.foot"))) {
                        //删除该快照的所有数据库信息
                        iGridData.deleteResInfo(snapShot.get("snapshot.id"));
                        break;
                    }
                }
            } else if ("block".equals(snapshotStorage.get("storage.file.type"))) {
                // 块存储无需处理
            }
        }
    }

    /**
     * 当虚拟机备份创建结束后逻辑处理：解锁虚拟机，成功时启用备份并记录磁盘后缀
     */
    private static void handleCreateVmBackUpBusiness(Boolean isSuccess, String objid, String jobstartid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> searchParms = new HashMap<>();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        String content = (String) sysLogList.get(0).get("LOG_CONTENT");
        String[] contStr = content.split(",");
        String backupId = null;
        // Uses the same backup.id parsing as the snapshot restore, but stops at the first matching
        // token.
        for (String str : contStr) {
            if (str != null && str.indexOf("backup.id=") >= 0) {
                backupId = str.replaceAll("backup.id=", "").trim();
                if (backupId.contains("实际")) {
                    backupId = backupId.substring(6, backupId.length());
                } else if (backupId.contains("}")) {
                    backupId = backupId.replaceAll("}", "");
                }
                break;
            }
        }
        //释放虚拟机锁
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
        if (isSuccess) {
            iGridData.setAttribute(backupId, "backup.enable", "Boolean", "true");
            List<String> disksuffixlist = new ArrayList<>();
            List<Map<String, String>> vdiskList = iGridData.searchRes("vdisk.vmid", objid);
            // Builds the same four-character suffix list as the snapshot handler, skipping shared
            // disks.
            for (Map<String, String> vdisk : vdiskList) {
                if ("sharedisk".equals(vdisk.get("vdisk.dev.type"))) {
                    continue;
                }
                String vdiskid = vdisk.get("vdisk.id");
                //取磁盘编号后4位作为磁盘后缀
                disksuffixlist.add(vdiskid.substring(vdiskid.length() - 4));
            }
            iGridData.setAttribute(backupId, "backup.disksuffixlist", "String", StringUtils.join(disksuffixlist.toArray(), ","));
        }
    }

    /**
     * 当备份恢复结束以后 解锁需要恢复的虚拟机
     */
    private static void handleBackupRestoreBusiness(Boolean isSuccess, String objid, String jobstartid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Only unlocks, whatever the result.
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
    }

    /**
     * 网卡个性化业务处理
     */
    private static void handleVnicPersonalized(Boolean isSuccess, String objid, String jobstartid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // 成功时将日志中记录的网卡设置为已个性化
        if (isSuccess) {
            Map<String, Object> searchParms = new HashMap<>();
            searchParms.put("JOBSTARTID", jobstartid);
            List<Map> sysLogList = SystemLogUtil.search(searchParms);
            String content = (String) sysLogList.get(0).get("LOG_CONTENT");
            String[] contStr = content.split(",");
            String vnicId = null;
            // There is no break, so every token containing "vnic.id=" marks a vnic. The key and a
            // trailing "}]" are removed before each id is used.
            for (String str : contStr) {
                if (str != null && str.indexOf("vnic.id=") >= 0) {
                    vnicId = str.replaceAll("vnic.id=", "").replace("}]", "").trim();
                    iGridData.setAttribute(vnicId, "vnic.ispersonalized", "Boolean", "true");
                }
            }
        }
    }

    /**
     * 虚拟机个性化检测
     */
    private static void handlePersonableCheck(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Failure leaves vm.personable unchanged.
        if (isSuccess) {
            // 设置为可个性化
            iGridData.setAttribute(objid, "vm.personable", "Boolean", "true");
        }
    }

    /**
     * 虚拟机文件备份
     */
    private static void handleVmFileBackup(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        //释放虚拟机锁
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
    }

    /**
     * 虚拟机文件恢复
     */
    private static void handleVmFileRestore(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        //释放虚拟机锁
        iGridData.setAttribute(objid, "vm.optlock", "Long", "0");
    }

    /**
     * Adjusts the task log record after a host shutdown. When the recorded OPERATE_RESULT is "5",
     * it is rewritten to "0" with an empty FAILURE_CAUSE. isSuccess and objid are not consulted.
     */
    private static void handleHostStopBusiness(Boolean isSuccess, String objid, String jobstartid) {
        Map<String, Object> searchParms = new HashMap<>();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        String result = (String) sysLogList.get(0).get("OPERATE_RESULT");
        if ("5".equals(result)) {
            Map<String, String> params = new HashMap<>();
            params.put("OPERATE_RESULT", "0");
            params.put("JOBSTARTID", jobstartid);
            params.put("FAILURE_CAUSE", "");
            SystemLogUtil.updateOuttimeLog(params);
        }
    }

    /**
     * Same log adjustment as handleHostStopBusiness, applied after a host reboot.
     */
    private static void handleHostRebootBusiness(Boolean isSuccess, String objid, String jobstartid) {
        Map<String, Object> searchParms = new HashMap<>();
        searchParms.put("JOBSTARTID", jobstartid);
        List<Map> sysLogList = SystemLogUtil.search(searchParms);
        String result = (String) sysLogList.get(0).get("OPERATE_RESULT");
        if ("5".equals(result)) {
            Map<String, String> params = new HashMap<>();
            params.put("OPERATE_RESULT", "0");
            params.put("JOBSTARTID", jobstartid);
            params.put("FAILURE_CAUSE", "");
            SystemLogUtil.updateOuttimeLog(params);
        }
    }

    /**
     * 根据异步任务回调处理导入镜像操作的后续工作
     *
     * @param isSuccess 导入镜像是否成功
     * @param objid     虚拟机或磁盘编号
     * @param params    任务执行过程中，回调预处理处理得到的出参（此处为vdiskSize）
     */
    private static void handleHeterogenousVm(Boolean isSuccess, String objid, Map<String, Object> params) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The record type is inferred from its keys: a "vm.id" key means a VM, otherwise a
        // "vdisk.id" key means a disk. A record with neither is left unchanged apart from the
        // unlock check in finally.
        Map<String, String> objMap = iGridData.getResInfo(objid);
        try {
            if (objMap.containsKey("vm.id")) {
                String vmId = objid;
                if (isSuccess) {
                    iGridData.setAttribute(vmId, "vm.state", "Long", "0");
                    // vdiskSize must be a Long in params. Example: 10737418240L is stored as
                    // "10737418240" on the disk named "<vmId>_vda". A missing value throws, and
                    // the catch below then marks the VM -2.
                    String vdiskSize = Long.toString((Long) params.get("vdiskSize"));
                    String vdiskName = vmId + "_vda";
                    iGridData.setAttribute(vdiskName, "vdisk.size", "Long", vdiskSize);
                } else {
                    iGridData.setAttribute(vmId, "vm.state", "Long", "-2");
                }
                Map<String, String> storageMap = iGridData.getResInfo(objMap.get("vm.storageid"));
                // Only a template VM on storage whose storage.use.type is "seconds" triggers
                // immediate template caching. A caching failure is logged and does not change the
                // VM state.
                if (("seconds".equals(storageMap.get("storage.use.type"))) && ("true".equals(objMap.get("vm.istemplate")))) {
                    try {
                        DataUtil.notifyVmTempCacheListener(vmId);
                    } catch (Exception e) {
                        logger.error("导入模板，立即缓存模板异常", e);
                    }
                }
            } else if (objMap.containsKey("vdisk.id")) {
                String vdiskId = objid;
                // On success the disk gets its new size; on failure it is disabled rather than
                // deleted.
                if (isSuccess) {
                    String vdiskSize = Long.toString((Long) params.get("vdiskSize"));
                    iGridData.setAttribute(vdiskId, "vdisk.size", "Long", vdiskSize);
                } else {
                    iGridData.setAttribute(vdiskId, "vdisk.enable", "Boolean", "false");
                }
            }
        } catch (Exception e) {
            // Any exception in the VM path forces state -2, even after a successful import set 0.
            if (objMap.containsKey("vm.id")) {
                iGridData.setAttribute(objid, "vm.state", "Long", "-2");
            }
            logger.error("导入磁盘镜像导步后续处理异常:objid=" + objid, e);
        } finally {
            // The unlock runs on every path. A VM record unlocks itself; a disk unlocks the VM
            // named in vdisk.vmid, if any. An unlock failure is only logged.
            try {
                if (objMap.containsKey("vm.id")) {
                    iGridData.setAttribute(objMap.get("vm.id"), "vm.optlock", "Long", "0");
                } else if (objMap.get("vdisk.vmid") != null && !"".equals(objMap.get("vdisk.vmid"))) {
                    iGridData.setAttribute(objMap.get("vdisk.vmid"), "vm.optlock", "Long", "0");
                }
            } catch (Exception e) {
                logger.error("导入磁盘镜像后续处理,解锁虚拟机失败,objid=" + objid, e);
            }
        }
    }

    /**
     * Finishes a bridge creation on a host. Success sets host.netconfig.state to "2" and asks
     * IHost to collect and update the host's info as "system"; failure sets it to "0".
     */
    private static void handleCreateBridge(Boolean isSuccess, String objid) {
        IGridData iGridData = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        if (isSuccess) {
            iGridData.setAttribute(objid, "host.netconfig.state", "2");
            IHost iHost = (IHost) Activator.getReferenceService(IHost.class.getName());
            Map<String, Object> params = new HashMap<>();
            params.put("host.id", objid);
            params.put("handlers", "system");
            params.put("handlers_ip", "system");
            iHost.collectInfoAndupdate(params);
        } else {
            iGridData.setAttribute(objid, "host.netconfig.state", "0");
        }
    }
}

/*
 * Handles queries and lifecycle changes for shared disks over the grid resource store reached
 * through IGridData, which each public method looks up from the Activator service registry. Shared
 * disks share the vdisk resource type with other virtual disks and are told apart by
 * vdisk.dev.type = sharedisk. Mounts are kept as vm_sharedisk_mount relations from VM to disk.
 * Changing methods first validate, logging any failure and rethrowing it as SystemException. They
 * then write a log entry and, for create, delete and a hot mount, start a JobRunUtil job under a
 * fresh startid. Last, they write grid records inside a DatabaseUtil transaction that is rolled
 * back on error.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IShareDisk;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmDisk;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class keeps no state besides the logger, so each call works only from its params map and
 * fresh grid reads.
 */
public class ShareDiskImpl implements IShareDisk {

    private static final Logger logger = LoggerFactory.getLogger(ShareDiskImpl.class);

    private IGridData getGridData() {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        return grid;
    }

    /**
     * Narrows the caller's filter to shared disks and runs either a paged or a like-style search
     * over the vdisk type. The params map itself is changed: storage.id is renamed and
     * vdisk.dev.type is forced to sharedisk, so any dev type the caller sent is overwritten. Each
     * returned record loses internal fields and has ids replaced by names before it goes back
     * under result.
     */
    @Override
    public Map<String, Object> search(Map params) {
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            // 与其他虚拟磁盘共使用同一张表，所以添加条件：''vdisk.dev.type=sharedisk'',并且适应前台内置存储的查询（storage.id）
            if (params.containsKey("storage.id")) {
                params.put("vdisk.storageid", params.get("storage.id"));
                params.remove("storage.id");
            }
            // 只查询共享磁盘类型
            params.put("vdisk.dev.type", "sharedisk");

            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

            @SuppressWarnings("unchecked")
            HashMap<String, String> condition = (HashMap) ((HashMap<String, String>) params).clone();
            condition.remove("handlers_ip");
            condition.remove("handlers");
            // 如果要分页显示，就传入page.startnum->如：0 、page.everypagenum->如：10
            if (condition.containsKey("page.startnum")
                    || condition.containsKey("page.everypagenum")) {
                // Either paging key on its own selects the paged search, whose map becomes the
                // whole response and must hold the list under result for the loop below.
                resMap = grid.searchResForPage(condition, "vdisk");
            }
            else {
                // Without paging keys the like-style list is wrapped under result, so both
                // branches give the same response shape.
                List<Map<String, String>> list = grid.searchResBylike(condition, "vdisk");
                resMap.put("result", list);
            }
            // 去掉不需要返回的内部字段
            @SuppressWarnings("unchecked")
            List<Map<String, String>> disks = (List<Map<String, String>>) resMap.get("result");
            // Records are edited in place, so the list passed to addNametoResInfo already lacks
            // these fields.
            for (Map<String, String> disk : disks) {
                disk.remove("vdisk.vmid");
                disk.remove("vdisk.dev.type");
                disk.remove("vdisk.issub");
                disk.remove("vdisk.backupfile");
            }

            // 将相关的id值替换成名称
            @SuppressWarnings("unchecked")
            List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
            resMap.put("result", DataUtil.addNametoResInfo(resList));

            return resMap;
        } catch (Exception e) {
            logger.error("查询共享磁盘业务层异常：", e);
            // Uses the stack trace text when the exception has no message, so the failure log
            // still gets detail. The rethrown SystemException carries only the message.
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            SystemLogUtil.saveLog((String) params.get("handlers"), "", "",
                    (String) params.get("handlers_ip"), "查询共享磁盘",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        }

    }

    /**
     * Works in two phases: validation with a success or failure log, then a transaction that sets
     * only the attributes present in params. The old name is read first, so every log entry names
     * the disk as it was before the change. Returns null on success.
     */
    @Override
    public Map<String, String> modify(Map<String, String> params) {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String vdiskId = params.get("vdisk.id");
        String vdiskOldName = null;
        try {
            // 校验参数是否为空
            ResParamUtil.checkResId("共享磁盘", vdiskId);
            // 根据虚拟磁盘id获取虚拟磁盘名称，用于写日志
            vdiskOldName = (String) grid.getAttibuteValue(vdiskId, "vdisk.name");
            Object name = params.get("vdisk.name");

            // 磁盘名称不为空，进行磁盘名称合法性校验
            if (params.containsKey("vdisk.name")) {
                // The name rule check runs only when the new name differs from the stored one, so
                // resubmitting the current name skips it.
                if (!vdiskOldName.equals(name)) {
                    ResParamUtil.checkNameLimitParam("共享磁盘名称", params.get("vdisk.name"),
                            "vdisk", true);
                }
            }
            // 描述不为空，进行描述合法性校验
            if (params.containsKey("vdisk.desc")) {
                ResParamUtil.checkLenthParam("共享磁盘描述", params.get("vdisk.desc"));
            }
            // 校验通过，记录校验通过日志
            SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskOldName,
                    params.get("handlers_ip"), "修改共享磁盘业务校验",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");
        } catch (Exception e) {
            logger.error("修改共享磁盘业务层异常：", e);
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskOldName,
                    params.get("handlers_ip"), "修改共享磁盘业务校验",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        }

        // The transaction is opened only after validation has passed, so a rejected request never
        // starts one.
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // 开启事务
            trans.start();
            // 修改磁盘名称
            if (params.containsKey("vdisk.name")) {
                // Only keys present in params are written. A request with neither name nor desc
                // commits an empty transaction and still logs success.
                grid.setAttribute(vdiskId, "vdisk.name", params.get("vdisk.name"));
            }
            // 修改磁盘描述
            if (params.containsKey("vdisk.desc")) {
                grid.setAttribute(vdiskId, "vdisk.desc", params.get("vdisk.desc"));
            }
            trans.commit();
            // 记录数据库修改日志
            SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskOldName,
                    params.get("handlers_ip"), "修改共享磁盘",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");
            return null;
        } catch (Exception e) {
            // 抛出异常则回滚事务
            trans.rollback();
            logger.error("修改共享磁盘业务层异常：", e);
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            // 记录修改步骤日志
            SystemLogUtil.saveLog(params.get("handlers"), vdiskId, vdiskOldName,
                    params.get("handlers_ip"), "修改共享磁盘",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "",
                    errorInfo);
            // 向请求者返回异常信息
            throw new SystemException(e.getMessage());
        }

    }

    /**
     * Validates the request against the target storage, starts the createShareDisk job with the
     * storage details, then adds the vdisk record and its attributes in a transaction. The new id
     * is share_ followed by a UUID. It is returned with the job's startid so the caller can track
     * the asynchronous work. Job and database failures go to DataUtil.handleExceptionAndSysLog
     * with the pending log id.
     */
    @Override
    public Map<String, Object> create(Map params) {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        String vdiskId = null;
        String storageId = null;
        String diskName = null;
        // These are filled during validation and read by the job and database steps, so they are
        // declared outside the first try.
        Integer shareDiskSize = 0;
        Integer storageSize = 0;
        Map<String, String> dbStorage = null;

        List<String> scheduleHostIds = null;
        try {
            // 校验参数是否为空
            ResParamUtil.checkResId("存储编号", (String) params.get("vdisk.storageid"));
            ResParamUtil.checkShareDiskNameLimitParam("共享磁盘名称",
                    (String) params.get("vdisk.name"), "vdisk");
            ResParamUtil.checkIntegerParam("共享磁盘容量", (String) params.get("vdisk.size"));

            // 描述为可选参数
            if (params.containsKey("vdisk.desc")) {
                ResParamUtil.checkLenthParam("共享磁盘描述", (String) params.get("vdisk.desc"));
            }
            // 存储容量转换成数字
            shareDiskSize = Integer.valueOf((String) params.get("vdisk.size"));
            // 获取所属被存储信息
            storageId = (String) params.get("vdisk.storageid");
            dbStorage = grid.getResInfo(storageId);
            // This value is read before the job runs; the database step reads usedsize again
            // instead of reusing it.
            storageSize = Integer.parseInt(dbStorage.get("storage.usedsize")); // 已使用空间

            // 校验已选择的存储是否合法
            // 存储用途与映像文件存储不符合
            if ("seconds".equals(dbStorage.get("storage.use.type"))) {
                throw new SystemException("目标存储用途必须为“主存储”");
            }

            if ("LOCALFILE".equals(dbStorage.get("storage.type"))) {
                throw new SystemException("本地存储不允许创建共享磁盘");
            }

            // 共享磁盘容量必须大于0
            if (shareDiskSize <= 0) {
                throw new SystemException("共享磁盘容量必须为正整数");
            }
            diskName = (String) params.get("vdisk.name");

            // 存储容量检验 判断现有存储剩余容量是否能创建指定磁盘大小的虚拟磁盘
            DataUtil.checkStorageSizeEnough(storageId, shareDiskSize);

            // 查询存储备用主机
            scheduleHostIds = DataUtil.findHostListByStorage(storageId);
        } catch (Exception e) {
            logger.error("创建共享盘业务校验层异常", e);
            // 向wsdl请求端抛出异常信息
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            SystemLogUtil.saveLog((String) params.get("handlers"), "", (String) params.get("vdisk.name"),
                    (String) params.get("handlers_ip"), "创建共享盘",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        // startid ties the pending log entry (status 2), the job and the response together.
        // vdiskId is still null at this point because it is generated just after.
        String startid = SystemUtil.getUUID();
        String logId = SystemLogUtil.saveLog((String) params.get("handlers"), vdiskId, diskName,
                (String) params.get("handlers_ip"), "创建共享盘",
                new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");

        // 生成虚拟磁盘id
        vdiskId = new StringBuilder("share_").append(SystemUtil.getUUID()).toString();

        try {
            // 创建共享盘job
            Map<String, Object> jobparams = new HashMap<String, Object>();
            Map<String, Object> jobargs = new HashMap<String, Object>();
            // 指定存储上创建虚拟磁盘所用参数
            jobparams.put("thinProvision", dbStorage.get("storage.thin"));
            jobparams.put("vdiskName", diskName);
            jobparams.put("storageType", dbStorage.get("storage.type"));
            jobparams.put("storageLocation", dbStorage.get("storage.location"));
            jobparams.put("storageFileType", dbStorage.get("storage.file.type"));
            jobparams.put("vdiskSize", params.get("vdisk.size"));
            jobparams.put("vdiskId", vdiskId);
            jobparams.put("scheduleHostIds", scheduleHostIds);

            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);

            // The job starts before the grid rows exist. If it throws, the error goes to
            // handleExceptionAndSysLog with logId, and the database step runs only if that call
            // returns.
            JobRunUtil.executeJob("createShareDisk", jobargs);
        } catch (Exception e) {
            logger.error("创建共享盘job调用失败:", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        // 数据库操作
        try {
            // 开启事务
            trans.start();

            // The dev type sharedisk set just below is the marker that search relies on to tell
            // shared disks from other virtual disks.
            grid.addRes(vdiskId, diskName, "vdisk", (String) params.get("vdisk.desc"));
            grid.setAttribute(vdiskId, "vdisk.storageid", "String", storageId);
            grid.setAttribute(vdiskId, "vdisk.dev.type", "String", "sharedisk");
            grid.setAttribute(vdiskId, "vdisk.file.type", "String",
                    dbStorage.get("storage.file.type"));
            // 设置驱动类型,用于kvm创建虚拟机时虚拟机磁盘接口类型的选择
            grid.setAttribute(vdiskId, "vdisk.drivertype", "String", "scsi");
            // 设置虚拟磁盘容量为指定大小，单位:GB
            grid.setAttribute(vdiskId, "vdisk.size", "Long", Integer.toString(shareDiskSize));
            // 是否是快照文件最佳状态记录
            grid.setAttribute(vdiskId, "vdisk.issub", "Boolean", "false");

            // 设置所属存储的已用容量
            // 注意只有type=block类型存储 才需要在此处增加已使用空间
            if ("block".equals(dbStorage.get("storage.file.type"))) {
                // Re-reads usedsize inside the transaction so the increment starts from the
                // current stored value; e.g. usedsize 100 plus a 20 GB disk stores 120.
                storageSize = Integer.parseInt(grid.getResInfo(storageId).get("storage.usedsize"));
                grid.setAttribute(storageId, "storage.usedsize", "Long",
                        String.valueOf(storageSize + shareDiskSize));
            }
            // 提交事务
            trans.commit();
        } catch (Exception e) {
            // 抛出异常则回滚事务
            trans.rollback();
            logger.error("创建共享盘保存数据库异常", e);
            // 向wsdl请求端抛出异常信息
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        // 返回给前台异步任务ID及虚拟磁盘id
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("vdisk.id", vdiskId);
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);

        return resultMap;
    }

    /**
     * Deletes a shared disk that no VM mounts. It validates, starts the deleteShareDisk job with
     * the full disk and storage records, then removes the vdisk record and lowers the storage's
     * used size in a transaction. Validation fails unless at least one host can reach the disk's
     * storage. Only startid is returned.
     */
    @Override
    public Map<String, String> delete(Map params) {
        Map<String, String> dbDisk = null;
        List<String> scheduleHostIds = null;
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            // 校验参数是否为空
            ResParamUtil.checkResId("共享磁盘编号", (String) params.get("vdisk.id"));

            // 判断当前共享磁盘是否已被虚拟机挂载,若已挂载，不能直接删除
            List<Map<String, String>> vms = grid.searchResById2(params.get("vdisk.id").toString(),
                    "vm_sharedisk_mount");
            // Any vm_sharedisk_mount relation pointing at the disk blocks deletion; a null result
            // counts as no mounts.
            if (vms != null && vms.size() > 0) {
                throw new SystemException("当前磁盘已被虚拟机挂载，不能删除");
            }

            // 获取将要删除的共享磁盘信息
            dbDisk = grid.getResInfo(params.get("vdisk.id").toString());

            // 查询存储备用主机
            scheduleHostIds = DataUtil.findHostListByStorage(dbDisk
                    .get("vdisk.storageid"));
            // A null or an empty list both mean no host can run the job, so the request stops
            // before any job starts.
            if (scheduleHostIds == null || scheduleHostIds.size() < 1) {
                throw new SystemException("未找到能与指定存储正常通信的主机");
            }
        } catch (Exception e) {
            logger.error("删除虚拟磁盘参数校验异常", e);
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            // dbDisk is still null when the failure comes before the disk record is read, so an
            // empty name is logged in that case.
            SystemLogUtil
                    .saveLog((String) params.get("handlers"), (String) params.get("vdisk.id"),
                            (dbDisk != null ? dbDisk.get("vdisk.name") : ""),
                            (String) params.get("handlers_ip"), "删除共享磁盘",
                            new StringBuilder("实际参数：").append(params.toString()).toString(), "1",
                            "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        String startid = SystemUtil.getUUID();
        String logId = SystemLogUtil.saveLog((String) params.get("handlers"),
                (String) params.get("vdisk.id"), (dbDisk != null ? dbDisk.get("vdisk.name")
                        : ""), (String) params.get("handlers_ip"), "删除共享磁盘",
                new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");
        try {
            // The storage record is read here for the job and read again inside the transaction
            // below.
            Map<String, String> dbStorage = grid.getResInfo(dbDisk.get("vdisk.storageid"));

            // 删除虚拟盘job
            Map<String, Object> jobparams = new HashMap<String, Object>();
            jobparams.put("scheduleHostIds", scheduleHostIds);
            // The job gets the whole disk and storage maps rather than selected fields.
            jobparams.put("vdisk", dbDisk);
            jobparams.put("storage", dbStorage);

            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);

            JobRunUtil.executeJob("deleteShareDisk", jobargs);
        } catch (Exception e) {
            logger.error("删除虚拟磁盘参数校验异常或job执行异常", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        // 数据库操作
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // 开启事务
            trans.start();
            // Re-read inside the transaction so the decrement uses the stored used size; e.g.
            // usedsize 120 and vdisk.size 20 leave 100.
            Map<String, String> dbStorage = grid.getResInfo(dbDisk.get("vdisk.storageid"));
            // 存储原已创建虚拟磁盘容量,用于计算删除虚拟磁盘后存储已有容量
            int storageSize = Integer.parseInt(dbStorage.get("storage.usedsize"));

            grid.deleteResInfo(dbDisk.get("vdisk.id").toString());

            // A disk record without vdisk.size is still deleted but leaves the storage used size
            // unchanged.
            if (dbDisk.containsKey("vdisk.size")) {
                int shareDiskSize = Integer.valueOf(dbDisk.get("vdisk.size"));
                grid.setAttribute(dbStorage.get("storage.id"), "storage.usedsize", "Long",
                        String.valueOf(storageSize - shareDiskSize));
            }

            // 提交事务
            trans.commit();
        } catch (Exception e) {
            // 抛出异常则回滚事务
            trans.rollback();
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("startid", startid);
        return resultMap;
    }

    /**
     * 
     * 虚拟机挂载外部共享磁盘
     * 
     */
    @Override
    public Map<String, String> mountShareDisk(Map<String, String> params) {
        // Validation follows the numbered steps below; the VM is loaded first so its name is ready
        // for the failure log. A running VM (state 1) gets a hot mount through the mountShareDisk
        // job, while any other state only gets a success log entry. In both cases the
        // vm_sharedisk_mount relation from VM to disk is then added in a transaction.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String handlers_ip = params.get("handlers_ip");
        String handlers = params.get("handlers");
        String vmId = params.get("vdisk.vmid"); // 要挂载磁盘的虚拟机ID
        String vmName = null; // 要挂载磁盘的虚拟机名称，用于写日志
        String vDiskId = params.get("vdisk.id");
        Map<String, String> storage = null;
        String thinProvision = null;
        Map<String, String> dbVm = null;
        Map<String, String> vDiskInfo = null;
        try {
            // 1.判断传递的参数是否分别为空
            ResParamUtil.checkResId("虚拟机编号", vmId);
            dbVm = grid.getResInfo(vmId);
            vmName = dbVm.get("vm.name");

            // 判断虚拟机是否被锁定
            DataUtil.checkVmLocked(dbVm);

            ResParamUtil.checkResId("共享磁盘编号", vDiskId);

            // 2.校验当前共享磁盘是否已经挂载到当前虚拟机
            List<String> relations = grid.getRelationidById2(vDiskId, "vm_sharedisk_mount");
            // Relations list the VM ids that already mount this disk; a match with the target VM
            // rejects a duplicate mount.
            for (String relVmId : relations) {
                if (vmId.equals(relVmId)) {
                    throw new SystemException("共享磁盘已挂载到当前虚拟机");
                }
            }

            // 3.单个虚拟机磁盘数量不能超过21块（包含虚拟共享磁盘）
            List<Map<String, String>> vDiskList = grid.searchRes("vdisk.vmid", vmId); // 该虚拟机下虚拟磁盘数量
            List<String> shareDiskList = grid.getRelationidById1(vmId, "vm_sharedisk_mount");// 该虚拟机下共享磁盘数量
            // Counts the VM's own vdisks plus its mounted shared disks and rejects at 21 or more,
            // so a mount never takes the total past 21. For example, 18 vdisks and 2 shared disks
            // give 20, which passes and becomes 21, while 18 and 3 fail.
            if ((vDiskList.size() + shareDiskList.size()) >= 21) {
                throw new SystemException("单个虚拟机磁盘数量不能超过21(含虚拟共享磁盘)");
            }

            // 4.校验共享磁盘是否与当前虚拟机在同一存储
            // 获取共享磁盘对应存储id
            vDiskInfo = grid.getResInfo(vDiskId);
            storage = grid.getResInfo(vDiskInfo.get("vdisk.storageid"));
            // Compares storage ids directly, so the disk must sit on the very storage the VM uses,
            // not just one of the same type.
            if (!dbVm.get("vm.storageid").equals(vDiskInfo.get("vdisk.storageid"))) {
                throw new SystemException("共享磁盘必须与虚拟机在同一存储");
            }

            // 5.根据主存储类型确定指定共享磁盘是否支持挂载到指定虚拟机
            DataUtil.checkStorageType(storage.get("storage.id"),
                    dbVm.get("vm.storageid"));

            // 6.校验共享磁盘所在存储的精简支持性与虚拟机所在存储一致
            thinProvision = storage.get("storage.thin");
            Map<String, String> vmStorage = grid.getResInfo(dbVm.get("vm.storageid"));
            // With the same-storage rule above, both storage.thin values come from records under
            // the same storage id.
            if (!thinProvision.equals(vmStorage.get("storage.thin"))) {
                throw new SystemException("所选共享磁盘精简支持性必须与虚拟机一致");
            }

            // 7. 若虚拟机“运行中”，需指定主机的会话状态正常可用
            if ("1".equals(dbVm.get("vm.state"))) {
                // The host session check applies only to running VMs, the only ones that go
                // through the hot mount job.
                DataUtil.checkVmHostSessionAvailable(vmId);
            }
        } catch (Exception e) {
            logger.error("虚拟机挂载共享磁盘业务层异常", e);
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟机挂载共享磁盘",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        }
        String startid = SystemUtil.getUUID();
        // logId stays null if the exception is thrown before either saveLog call below.
        String logId = null;
        // 参数校验成功，调用job进行复杂操作
        try {
            Map<String, Object> jobparams = new HashMap<String, Object>();
            Map<String, Object> jobargs = new HashMap<String, Object>();
            // 判断是否为热添加 // 不是“1”即是停止运行状态
            if ("1".equals(dbVm.get("vm.state"))) {
                // On the hot path the pending entry gets status 2 with startid so the job can be
                // tracked. A stopped VM instead gets a status 0 entry without startid.
                logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip,
                        "虚拟机挂载共享磁盘", new StringBuilder("实际参数：").append(params.toString())
                                .toString(), "2", startid, "");

                String storageId = storage.get("storage.id");
                /* 如果是CEPH类型的存储就取出存储的id中包含的pool */
                if ("CEPH".equals(storage.get("storage.type"))) {
                    // For CEPH the job receives only the part of the storage id before the first
                    // underscore; e.g. pool1_abc becomes pool1. An id with no underscore makes
                    // indexOf return -1, so substring throws into the catch.
                    storageId = storageId.substring(0, storageId.indexOf("_"));
                }

                jobparams.put("vmId", vmId);
                jobparams.put("hostId", dbVm.get("vm.hostid"));
                jobparams.put("vdiskId", vDiskId);
                jobparams.put("storageId", storageId);
                jobparams.put("monitor", storage.get("storage.ceph.monitorip"));
                jobparams.put("storageLocation", storage.get("storage.location"));
                jobparams.put("storageFileType", storage.get("storage.file.type"));
                jobparams.put("thinProvision", storage.get("storage.thin"));
                jobparams.put("storageType", storage.get("storage.type"));

                // The name given to the job comes from VmDisk.genNewShareDiskName for the VM, not
                // from the disk's own vdisk.name.
                jobparams.put("vdiskName", VmDisk.genNewShareDiskName(dbVm.get("vm.id")));
                jobparams.put("vdiskDevType", vDiskInfo.get("vdisk.dev.type"));

                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);

                JobRunUtil.executeJob("mountShareDisk", jobargs);
            }
            else {
                logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip,
                        "虚拟机挂载共享磁盘", new StringBuilder("实际参数：").append(params.toString())
                                .toString(), "0", "", "");
            }
        } catch (Exception e) {
            logger.error("虚拟机挂载共享磁盘job调用异常", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        // 数据库操作
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // 开启事务
            trans.start();
            // 数据库操作
            grid.addRelation(vmId, vDiskId, "vm_sharedisk_mount");
            // 提交事务
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("虚拟机挂载共享磁盘保存至数据库层异常", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, String> resultMap = new HashMap<String, String>();
        // startid is returned even for a stopped VM, where no job was started with it.
        resultMap.put("startid", startid);
        return resultMap;
    }

    /**
     * 
     * 虚拟机 卸载外部共享磁盘
     * 
     */
    @Override
    public Map<String, String> umountShareDisk(Map<String, String> params) {
        // Unmounts only from a stopped VM, so no job is involved. After validation and a status 0
        // log entry, the vm_sharedisk_mount relation is deleted in a transaction. Returns null.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String handlers_ip = params.get("handlers_ip"); // handlers_ip:客户端IP地址
        String handlers = params.get("handlers"); // handlers:操作者ID
        String vmId = params.get("vdisk.vmid"); // 要卸载磁盘的虚拟机ID
        String vmName = null; // 要卸载磁盘的虚拟机名称，用于写日志
        String vDiskId = params.get("vdisk.id"); // 要卸载的共享磁盘ID
        try {
            // *****解除共享磁盘挂载进行校验*****
            // ***1. 判断传入参数是否为空***
            ResParamUtil.checkResId("虚拟机编号", vmId);

            ResParamUtil.checkResId("共享磁盘编号", vDiskId);

            // ***2. 判断虚拟机是否存在***
            Map<String, String> vm = grid.getResInfo(vmId);
            vmName = vm.get("vm.name");

            // 判断虚拟机是否被锁定
            DataUtil.checkVmLocked(vm);

            // ***3. 判断虚拟机是否为停止状态***
            // "1"--运行状态；"0"--停止状态
            if (!"0".equals(vm.get("vm.state"))) {
                throw new SystemException("虚拟机停止后，才能卸载共享磁盘");
            }
        } catch (Exception e) {
            logger.error("虚拟机卸载共享磁盘业务校验异常", e);
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟机卸载共享磁盘校验",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        }
        // 参数校验通过，记录操作日志
        String logId = SystemLogUtil.saveLog(handlers, vmId, vmName, handlers_ip, "虚拟机卸载共享磁盘",
                new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");

        // 数据库操作
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // 开启事务
            trans.start();
            // 数据库操作
            grid.deleteRelation(vmId, vDiskId, "vm_sharedisk_mount");
            // 提交事务
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("虚拟机卸载共享磁盘操作数据库异常", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        return null;
    }

    /**
     * Lists the VMs that mount the disk given under sharediskId by following vm_sharedisk_mount
     * relations. Each VM record loses vm.vncpasswd and has ids replaced by names before it goes
     * back under result. Failures are logged with status 1 and rethrown as SystemException.
     */
    @Override
    public Map<String, List<Map<String, String>>> searchResVm(Map<String, String> params) {
        String handlers_ip = params.get("handlers_ip");// handlers_ip:客户端IP地址
        String handlers = params.get("handlers");// handlers:操作者ID
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        Map<String, List<Map<String, String>>> returnMap = new HashMap<String, List<Map<String, String>>>();
        try {
            List<Map<String, String>> resVmList = grid.searchResById2(
                    params.get("sharediskId"), "vm_sharedisk_mount");
            for (Map<String, String> vmi : resVmList) {
                vmi.remove("vm.vncpasswd");// 去掉vm的vm.vncpasswd字段
            }

            // 将相关的id值替换成名称
            returnMap.put("result", DataUtil.addNametoResInfo(resVmList));

            return returnMap;
        } catch (Exception e) {
            logger.error("查询共享磁盘关联虚拟机业务层异常：", e);
            String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
            SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "查询共享磁盘关联虚拟机",
                    new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        }
    }

}

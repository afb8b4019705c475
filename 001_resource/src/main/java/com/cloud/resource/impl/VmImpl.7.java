package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmImport;
import com.cloud.resource.impl.fun.VmPersonalizedOs;
import com.cloud.resource.impl.fun.VmVnic;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.cloud.xml.domain.VmMedatDataXml;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmImpl implements IVm{
    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    /**
     * @description 修改远程连接密码
     */
    @Override
    public Map<String, Object> modifyVncPwd(Map<String, Object> params) {
        IGridData gridData = (IGridData) Activator.getReferenceService(IGridData.class
                .getName());
        String vmName = "";
        // 参数中新的远程连接密码
        String vncNewPwd = (String)params.get("vm.vnc.newpwd");
        String vmId = (String)params.get("vm.id");
        String startid = SystemUtil.getUUID();
        Map<String, String> vm = null;
        try {
            // checkResId returns the VM name used in every log entry here. vmName stays "" if this
            // call throws.
            vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            ResParamUtil.checkResId("虚拟机编号",vmId);
            // 参数不能为空
            ResParamUtil.checkNotNullParam("远程连接新密码", params.get("vm.vnc.newpwd"));
            vm = gridData.getResInfo(vmId);

            // Length is counted in UTF-16 chars, 6 to 20 inclusive. The regex below then limits it
            // to ASCII letters, digits and "_".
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
            // Online change (state 1) needs an existing password that is not empty and not the
            // initial "111111", plus a usable host session. Offline VMs skip both checks.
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
            // The new password is removed before params is written to the log, so the log text
            // never holds it. vncNewPwd still keeps it for the job and DB update.
            params.remove("vm.vnc.newpwd");
            SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"),
                    "修改远程连接密码", "实际参数："+ params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        String sysLogId = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // 保存系统日志
        try{
            // This is removed again because this path is reached only when validation did not
            // throw, so the removal in the catch above never ran.
            params.remove("vm.vnc.newpwd");
            // Only online VMs get a job and a "startid" in the result. Offline changes are logged
            // with status "0" and return an empty map.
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

            // The DB copy is written for state 0 and 1 only. In state 1 this happens while the
            // async job is still changing the running VM. Other states commit with no change.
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
            // For file-type storage, any snapshot of the VM blocks export.
            if("file".equals(storage.get("storage.file.type"))){
                List<Map<String,String>> snapShots = gridData.searchRes("snapshot.vmid", vmId);
                if(snapShots!=null && snapShots.size()>0){
                    throw new SystemException("file存储中的虚拟机必须先删除快照,才能导出");
                }
            }
            // The path must start with "/", followed by at least two characters; a "/" is allowed
            // only after the first. For example "/data/export" passes, while "/" and "/a" fail.
            // The second class accepts "/", so "//" is rejected separately.
            String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
            if(!ResParamUtil.isMatch(cnWordsLinux, targetPath) || targetPath.indexOf("//") != -1){
                throw new SystemException("目标路径格式为/******,不能有//,且只能包含字母、数字和下划线和中横杠和'.'");
            }

            // State 5 is checked before the generic non-zero test so a repeat export gets its own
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

            // The target host id is passed under both "vm.hostid" and "hostId".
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
        String startid = SystemUtil.getUUID();

        // 出错时解除虚机锁定
        try {
            // 业务数据库操作
            gridData.setAttribute(vmId,"vm.optlock","Long", "9");
            // 导出中
            gridData.setAttribute(vmId,"vm.state","Long", "5");

            jobparams.put("hostId", vmTragetHostId);
            jobparams.put("vmId", vmId);

            //创建XML并添加所有的虚拟机信息
            String xml = VmMedatDataXml.buildVmMetaDataXml(vmId);

            List<Map<String, String>> vdisks = gridData.searchRes("vdisk.vmid",vmId);
            //添加虚拟机路径信息
            String storageId = vmInfo.get("vm.storageid");
            String storageLocation = gridData.getResInfo(storageId).get("storage.location");
            String storageFileType = gridData.getResInfo(storageId).get("storage.file.type");

            jobparams.put("storageLocation", storageLocation);
            jobparams.put("storageFileType", storageFileType);
            jobparams.put("vdisks", vdisks);
            jobparams.put("vmMetaDataXml", xml);
            jobparams.put("targetPath", targetPath);
            jobparams.put("thintype", vmInfo.get("vm.isthinprovision"));
            jobparams.put("compressEnable", params.get("vm.compress.enable"));
            // A missing vm.istemplate is sent as "false".
            jobparams.put("istemplate", vmInfo.get("vm.istemplate") == null ? "false" : vmInfo.get("vm.istemplate"));

            // 执行job
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("startid", startid);
            jobargs.put("jobparams", jobparams);
            JobThreadUtil  jobThread = (JobThreadUtil)SpringUtil.getBean("jobThread");
            // startid is replaced by the id addJob returns. If addJob throws, the UUID generated
            // above is returned instead.
            startid = jobThread.addJob("vmExport", jobargs, "导出虚拟机", logId);

        }catch (Exception e) {
            logger.error("导出虚拟机业务层异常",e);
            DataUtil.handleExceptionAndSysLog(e, logId);
            gridData.setAttribute(vmId,"vm.optlock","Long", "0");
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
        IGridData grid = getGridData();
        String startid = SystemUtil.getUUID();
        // startid is put into params so it appears in the "实际参数" text of every log below.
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
            Map<String, String> storageMap = grid.getResInfo(storageid);
            storageLocation = storageMap.get("storage.location");
            storageFileType = storageMap.get("storage.file.type");
            if ( storageLocation==null || storageLocation.trim().equals("")){
                throw new SystemException("存储"+storageid+"未绑定卷组");
            }
            jobparams.put("sourcehost", (String) params.get("vm.sourcehost"));
            jobparams.put("path", (String) params.get("vm.sourcepath"));
            // For example, "/data/vm1" becomes "/data/vm1/metadata.xml". The separator is that of
            // this JVM, not of the source host.
            jobparams.put("sourcepath", ((String) params.get("vm.sourcepath") + File.separator + "metadata.xml"));
            jobparams.put("operType", "getMetadataxml");
            jobargs.put("startid", startid);
            jobargs.put("import_jobargs", jobparams);
            // This job runs synchronously and only reads metadata.xml from the source host. The
            // actual copy is queued later as a second "vmImport" job.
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
        String newVmId = (String)vmData.get("vm.id");
        String logId = "";
        Map<String, String> newVmStorage = null; List<Map<String, String>> vdisks = null;
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        // Grid records and the status "3" log are written in one transaction. The failure log is
        // written after rollback so that it persists.
        try {
            trans.start();
            newVmStorage = grid.getResInfo(vmData.get("vm.storageid").toString());
            vdisks = VmImport.importGridData(vmData,newVmStorage);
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
            // Lock value 10 marks the new VM as importing. On failure it is cleared and the state
            // is set to -2.
            grid.setAttribute(newVmId,"vm.optlock","Long", "10");

			/*
			传递参数有源主机、目标存储信息和源镜像vdisk.
			 */
            jobparams.clear();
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
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class
                .getName());
        Map<String, String> resMap = new HashMap<String, String>();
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
        // Matching is a case-insensitive substring test of vm.os.product against each supported
        // name. The loop does not stop at the first match.
        Iterator<String> iterator = osList.iterator();
        boolean isPersonable  = false;
        while (iterator.hasNext()) {
            String os_temp = iterator.next();
            os_temp = os_temp.toLowerCase();
            String lowerOsStr = os.toLowerCase();
            if (lowerOsStr.contains(os_temp)) {
                isPersonable = true;
            }
        }
        if(isPersonable){
            // redhat_58 can be checked in any state, and without a host id. Every other OS must be
            // in state 1 with a host id.
            if(os.contains("redhat_58") || "1".equals(state)){
                String hostId = vm.get("vm.hostid");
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

                    // Status "1" marks the VM not personable and throws. The catch below then sets
                    // false again and records the error in the log.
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


                // Vnic failures are only logged, so they never change the outcome of the check.
                // Only vnics not yet personalized are passed, through params "vnicList".
                try {
                    List<Map<String, String>> vnics = grid.searchRes("vnic.vmid", vm.get("vm.id"));
                    List<Map<String, String>> temp = new ArrayList<Map<String, String>>();
                    for (Map<String, String> vnic : vnics) {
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
        // resMap is never filled, so callers always receive an empty map. The vm.put above changes
        // only the local map.
        return resMap;
    }
}

package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.cloud.xml.domain.VMDomain;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each operation validates first and logs any failure with status "1" before rethrowing. Only then
 * does it write the operation log and start the job.
 */
public class VmImpl implements IVm{
	private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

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
            // Only state "1" may change weights; any other state, including a missing one, is
            // rejected.
            if (!"1".equals(vmMap.get("vm.state"))){
            	throw new SystemException("虚拟机不是运行状态");
            }
            //根据虚拟机编号，拿出所在物理机编号
            hostId = vmMap.get("vm.hostid");
            cpu_Weight = (String) params.get("vm.cpu.weight");
            if (params.get("vm.diskio.weight") != null && !"".equals(params.get("vm.diskio.weight"))){
            	ResParamUtil.checkIntegerParam("磁盘权重", params.get("vm.diskio.weight"), 1, 1000);
            	diskio_Weight = (String) params.get("vm.diskio.weight");
            }
            if (params.get("vm.mem.weight") != null && !"".equals(params.get("vm.mem.weight"))){
            	ResParamUtil.checkIntegerParam("内存权重", params.get("vm.mem.weight"), 1, 100);
            	// vm.memory.actual must parse as a long; a parse failure is reported through the
            	// validation catch.
            	Long curmem = Long.parseLong(vmMap.get("vm.memory.actual")) * 1024 * 1024;
            	BigDecimal memBig = new BigDecimal((String)params.get("vm.mem.weight"));
            	BigDecimal curmemBig = new BigDecimal(curmem);
            	// Divisor is 100 * 1024 = 102400, which has only factors 2 and 5, so divide()
            	// without a MathContext always terminates. Result is actual memory * weight / 100
            	// * 1024, e.g. 2048 with weight 50 gives 2147483648 * 0.00048828125 = 1048576.
            	// longValue() drops any fraction.
            	mem_Weight = String.valueOf(curmemBig.multiply(memBig.divide(new BigDecimal(100 * 1024))).longValue());
            }
            if (params.get("vm.vnic.weight") != null && !"".equals(params.get("vm.vnic.weight"))){
            	ResParamUtil.checkIntegerParam("网络带宽权重", params.get("vm.vnic.weight"), 1, 1000);
            	long net = Long.parseLong((String) params.get("vm.vnic.weight"));
            	// Entered value times 1024, e.g. 100 becomes 102400.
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
            // An empty MAC list is passed to the job as null, never as an empty list.
            vmMacList = vmMacList.size() == 0? null : vmMacList;
        } catch (Exception e) {
            logger.error("虚拟机权重设置业务校验异常:", e);
            String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
            // If the failure happens before getResInfo, vmMap is still the empty initial map, so
            // the logged name is null.
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),"虚拟机权重设置",
                    "实际参数：" + params.toString(),"1","",errorInfo);
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new SystemException(e.getMessage());
        }
        // 参数校验通过,写入操作日志,开始job运行
        String startid = SystemUtil.getUUID();
        // Status "2" is saved with the startid created just above, which is also passed to the
        // job.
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
            // Job failures are recorded against sysLogId and not rethrown; the method returns null
            // either way.
            DataUtil.handleExceptionAndSysLog(e,sysLogId);
        }
        return null;
    }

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
            if ("1".equals(state)) {
                // This comparison must come before vmhost is replaced by the requested host. A
                // running VM can only be backed up on the host it runs on; a stopped one may use
                // any host attached to its storage.
                if (!vmhost.equals((String) params.get("host.id"))) {
                    throw new SystemException("虚拟机运行中,备份主机只能选择" + vmhost);
                }
            }
            vmhost = (String) params.get("host.id");
            // Only running ("1") or stopped ("0") VMs get past this point.
            if (!"1".equals(state) && !"0".equals(state)) {
                throw new SystemException("只能在运行或停止状态备份虚拟机内部文件");
            }
            DataUtil.checkVmLocked(vm);
            List<String> hostIds = DataUtil.findHostListByStorage(vm.get("vm.storageid"));
            if(!hostIds.contains(vmhost)) {
            	throw new SystemException("目标主机未关联虚拟机" + vm.get("vm.name") + "所在存储");
            }
            // Needs a leading '/', then at least one of [A-Za-z0-9_-], then at least one more
            // character that may include '/' or '.'; "/a/" passes, "/a" does not. "//" is rejected
            // separately because the pattern alone allows it.
            String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
            if(!ResParamUtil.isMatch(cnWordsLinux, targetpath) || targetpath.indexOf("//") != -1){
                throw new SystemException("目标路径格式为/******,不能有//,且只能包含字母、数字和下划线和'.'和中横杠");
            }
            if(sourcepath.startsWith("/")){
                if(!ResParamUtil.isMatch(cnWordsLinux, sourcepath) || sourcepath.indexOf("//") != -1){
                    throw new SystemException("Linux路径格式为/******,不能有//,且只能包含字母、数字、下划线和'.'和中横杠");
                }
            }else{
                String cnWordsWindows = "(^[cC]:[\\\\]+[a-zA-Z\\\\0-9_.]+$)";
                if(!ResParamUtil.isMatch(cnWordsWindows, sourcepath) || sourcepath.indexOf("//") != -1){
                    throw new SystemException("Windows路径格式如C:\\\\driver\\\\user,且只能包含字母、数字、下划线和'.',不包含空格,只支持系统盘");
                }
                // Wrapping happens only after the raw path has passed the Windows pattern, so the
                // quotes and "win:" prefix are never validated.
                sourcepath = "'win:" + sourcepath + "'";
            }
            // 查询存储和卷组
            Map<String, String> storageMap = grid.getResInfo(vm.get("vm.storageid"));
            storageLocation = storageMap.get("storage.location");
            storageFileType = storageMap.get("storage.file.type");
            // The snapshot check applies only to "file" storage; other storage types skip it.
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
            // Id and name come from vm, so both are null when the failure happens before
            // getResInfo.
            SystemLogUtil.saveLog(params.get("handlers"), vm.get("vm.id"), vm.get("vm.name"), params.get("handlers_ip"),"虚拟机内部文件备份",
                    "实际参数：" + params.toString(),"1","",errorInfo);
            throw new SystemException(e.getMessage());
        }
        // Stays "" in the result if addJob throws; the value put into jobargs is this initial "".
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
            // createVmXml receives jobargs while it holds at most "uuid", because the remaining
            // entries are added afterwards.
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
            // Restore accepts only stopped VMs ("0"), unlike backup, which also accepts running
            // ones.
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
                // The target may be a Windows path here, while the source must be Linux; this is
                // the reverse of the backup.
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
            // Unlike the backup, the XML is built after isFileBackup, storage and vdisk entries
            // are already in jobargs, so createVmXml sees them.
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
}

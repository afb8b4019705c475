package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.CustomTableUtil;
import com.cloud.resource.impl.fun.HeterogenousVmImport;
import com.cloud.resource.impl.fun.VmDisk;
import com.cloud.resource.impl.fun.VmTemplate;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmImpl implements IVm{
    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    /**
     * Validation and metadata failures are logged with status "1" and rethrown. The job is queued
     * only after the metadata commits, so a later failure already has a vmId to reset.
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
        	// Every space is stripped from the path handed to the job, so "/img/my disk.qcow2"
        	// becomes "/img/mydisk.qcow2". The template check below still uses the unmodified
        	// path.
        	sourceFilePath = sourcepath.replaceAll(" ", "");
        	// Any vm.type containing "temp" runs the offline template check. The VM is then marked
        	// personable, and vm.md5 is set only when the check returned a checksum.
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

        // This UUID tags the status "3" log entry and is returned as startid unless addJob
        // supplies another.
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
            // The imported disk id is always vmId + "_vda".
            buildparams.put("vdiskId", vmId + "_vda");
            buildparams.put("storageId", params.get("vm.storageid"));
            // Free space is total minus used, e.g. 500 minus 120 leaves 380 in the grid's own
            // units. A missing or non-numeric value throws and lands in the catch below.
            long storageLeftSize = Long.parseLong(storageInfo.get("storage.size")) - Long.parseLong(storageInfo.get("storage.usedsize"));
            buildparams.put("storageLeftSize", storageLeftSize);

            jobargs.put("installparams", buildparams);

            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
            startid = jobThread.addJob("heterogenousvmimport", jobargs,
            		"从磁盘镜像创建虚拟机", logId);
        }catch(Exception e){
        	 // Once metadata exists, a failed job submission clears the VM's lock and sets its
        	 // state to -2 rather than removing the record.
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

    @Override
    public Map<String, Object> updateCustomTable(Map<String, Object> filterData) {
    	IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
    	// The caller identity keys are removed from the caller's own map, and that same map is
    	// returned.
    	filterData.remove("handlers_ip");
    	filterData.remove("handlers");
    	CustomTableUtil.updateCustomTable(filterData);
    	return filterData;
    }

    @Override
    public Map<String, Object> searchCustomTable(Map<String, Object> params) {
        Map<String, Object> resMap = new HashMap<String, Object>();
    	IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String type = "";
        // A missing or empty type falls back to "vm_table".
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
     * "image" boots the stopped VM from a rescue CD-ROM. "template" copies the source VM's vda
     * into a new rescue disk through a background job.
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
        String rescue_windows = "rescue_windows";

        try {
            ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            ResParamUtil.checkNotNullParam("虚拟机救援方式", params.get("rescueType"));
        	vmId = (String)params.get("vm.id");
        	rescueType = (String)params.get("rescueType");
            vmMap = grid.getResInfo(vmId);
            os = vmMap.get("vm.os.family");

            DataUtil.checkVmLocked(vmMap);
            // Rescue is only allowed on a stopped ("0"), unlocked VM that is not a sub-image VM.
            if(!"0".equals(vmMap.get("vm.state"))){
                throw new SystemException("虚拟机不是停止状态");
            }
            if("sub".equals(vmMap.get("vm.qemu.type"))){
                throw new SystemException("子镜像虚拟机禁止救援操作");
            }

            // Windows image rescue needs the rescue_windows image to have a file. Other systems
            // boot from the VM's own vm.source.image, which is not checked here.
            if("image".equals(rescueType) && "windows".equals(os)){
            	Map<String,String> image_info = grid.getResInfo(rescue_windows);
            	if(image_info.get("image.filename") == null || "".equals(image_info.get("image.filename"))){
            		throw new SystemException("windows救援镜像【"+rescue_windows+"】还未关联文件,请先关联镜像文件");
            	}
            }else if("template".equals(rescueType)){
                // Template rescue needs a VM cloned from a source VM that is itself stopped and
                // unlocked.
                String sourcevmid = vmMap.get("vm.source.vm");
                Map<String, String> sourceMap = grid.getResInfo(sourcevmid);
                if(sourceMap == null || sourceMap.isEmpty()){
                    throw new SystemException("虚拟机不是通过克隆方式创建,无法通过模板救援虚拟机");
                }
                if(!"0".equals(sourceMap.get("vm.state"))){
                    throw new SystemException("模板虚拟机"+sourcevmid+"状态不是停止状态");
                }
                DataUtil.checkVmLocked(sourceMap);

                //生成救援磁盘信息
                String newDiskName = VmDisk.genNewDiskName(vmId);
                // The rescue disk id joins the VM id and the generated device name, e.g. "vm1" and
                // "vdb" give "vm1_vdb".
                String newDiskId = vmId + "_" + newDiskName;
                tempVDisk.put("vdisk.id", newDiskId);
                tempVDisk.put("vdisk.name", "救援磁盘");
                tempVDisk.put("vdisk.desc", "救援磁盘");
                tempVDisk.put("vdisk.devname", newDiskName);
                List<Map<String, String>> vdisks = grid.searchRes("vdisk.vmid", sourcevmid);
                Map<String,String> sourceVmStorage = grid.getResInfo(sourceMap.get("vm.storageid"));
                // Only the source VM's vda is copied, from the source storage location plus the
                // disk id. If no vda exists, size, type and path stay unset.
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
            // vmMap is still empty if validation failed before it was read, so the log may carry
            // no VM name.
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

                // The rescued VM and its source are locked with different values for the copy job.
                // Both are reset to 0 if submission fails.
                grid.setAttribute(vmId, "vm.optlock", "Long", "13");
                grid.setAttribute(vmMap.get("vm.source.vm"), "vm.optlock", "Long", "11");

                Map<String, Object> jobparams = new HashMap<String, Object>();
                // vm.state was required to be "0" above, so the job gets the hosts sharing the
                // VM's storage rather than a fixed host.
                if("0".equals(vmMap.get("vm.state"))){
                    jobparams.put("scheduleHostIds", DataUtil.findHostListByStorage(vmMap.get("vm.storageid")));
                }else{
                    jobparams.put("hostId", vmMap.get("vm.hostid"));
                }
                dbStorage = grid.getResInfo(vmMap.get("vm.storageid"));
                jobparams.put("storageId", dbStorage.get("storage.id"));
                jobparams.put("storage.location", dbStorage.get("storage.location"));
                jobparams.put("storage.file.type", dbStorage.get("storage.file.type"));
                // The copy reads from the source VM's storage, but the rescue disk is placed on
                // the rescued VM's storage.
                tempVDisk.put("vdisk.storage.path", dbStorage.get("storage.location"));
                jobparams.put("tempVDisk", tempVDisk);

                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);

                JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
                startid = jobThread.addJob("vmRescue", jobargs, "救援虚拟机", logId);
            } catch (Exception e) {
                logger.error("复制虚拟机救援磁盘JOB运行异常" + e);
                grid.setAttribute(vmId, "vm.optlock", "Long", "0");
                grid.setAttribute(vmMap.get("vm.source.vm"), "vm.optlock", "Long", "0");
                DataUtil.handleExceptionAndSysLog(e, logId);
            }
        }

        //数据库操作
        try {
            trans.start();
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
                // The rescue disk's file type comes from the target storage and VM, not from the
                // copied disk. CEPH gives network, a thin-provisioned VM gives file, and anything
                // else gives block.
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
            start(params);
        }

        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        // Image rescue creates no disk, so vdisk.id is null there.
        dataMap.put("vdisk.id", tempVDisk.get("vdisk.id"));
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }

	@Override
	public Map<String, Object> actualsize(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		 Map<String, String> dbStorage = null;
         Map<String, Object> jobparams = new HashMap<String, Object>();
         String vmId = (String)params.get("vm.id");
         Map<String, String> vmMap = new HashMap<String, String>();
         Map<String, Object> resultMap = new HashMap<String, Object>();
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
              // A VM with no disks is refused before the job runs.
              if (( vdiskList== null) || (vdiskList.size() <=0)) throw new ServiceException("虚拟机没有磁盘。");
              jobparams.put("hostIds", hostIds);
              jobparams.put("vdiskList", vdiskList);
              Map<String, Object> jobargs = new HashMap<String, Object>();
              jobargs.put("jobparams", jobparams);
              jobargs.put("startid", startid);
              // The size job runs synchronously, and its result map becomes this method's result.
              Map<String, Object> result = JobRunUtil.executeJob("vmFindDisk", jobargs);
              String actualSize = (String)result.get("vm.actual.size");
              // A size reported in MB or KB is shown as "1GB", which matches the 1 GiB floor
              // written for templates below.
              if(actualSize.indexOf("MB") >= 0 || actualSize.indexOf("KB") >= 0){
            	  result.put("vm.actual.size", "1GB");
              }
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
        		 double diskRealSize = diskSize;
                 // vm.real.size is divided by 1024 three times to turn bytes into GiB, so
                 // 1,342,177,280 becomes 1.25.
                 diskRealSize = diskRealSize / 1024.0 / 1024.0 / 1024.0; 
                 // Anything at or below 1 GiB is stored as 1. This includes 0, which is what
                 // diskSize holds when the size job did not return.
                 if(diskRealSize <= 1){
                 	diskRealSize = 1;
                 }
                 // Rounds half-up to one decimal, so 1.25 is stored as 1.3.
                 diskRealSize = new BigDecimal(diskRealSize).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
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
			// "true" sets vm.usb3.enable and "false" removes it. Any other value changes nothing
			// but still commits.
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
}

/*
 * Mounts, unmounts and looks up the floppy image of a virtual machine through the grid data
 * service. Each method first validates its input and the VM state. On any validation problem it
 * writes a failure log entry and rethrows the problem as a SystemException. It then branches on
 * vm.state: a running VM ("1", or "1", "2" or "3" for the lookup) gets an asynchronous job keyed
 * by a fresh startid, which is returned to the caller. Other allowed states are handled directly
 * against the stored vm.floppy.imageid attribute. Log entries use status "2" with the startid for
 * job runs, "0" for direct success and "1" for failures.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmFloppy;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmFloppyImpl implements IVmFloppy{
	private static final Logger logger = LoggerFactory.getLogger(VmFloppyImpl.class);

	/**
	 * 挂载镜像
	 * @param params
	 * @return
	 */
	@Override
	public Map<String, Object> addImage(Map<String, Object> params) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, String> dbVm = null;
		Map<String, String> dbImg = null;
		String startid = null;
		String logId = null;
		
		// The grid service is looked up again on each call rather than held in a field.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		
		try {
			// 检查传递来的虚拟机编号和镜像编号是否有值
			ResParamUtil.checkResId("虚拟机编号",params.get("vm.id"));
			ResParamUtil.checkResId("镜像编号",params.get("image.id"));
			
			//获取虚拟机和镜像信息
			dbVm = grid.getResInfo(params.get("vm.id").toString());
			dbImg = grid.getResInfo(params.get("image.id").toString());
			//检查是否处于无法操作的状态
			DataUtil.checkVmLocked(dbVm);
			// Only states "1" and "0" pass this check. State "1" also needs a usable host session,
			// and any other state is rejected with the message below.
			if("1".equals(dbVm.get("vm.state"))) {
				//检查虚拟机所在主机的会话是否可用
				DataUtil.checkVmHostSessionAvailable(params.get("vm.id").toString());
			} else if(!"0".equals(dbVm.get("vm.state"))) {
				throw new SystemException("只有'运行'或'停止'状态的虚拟机才能挂载镜像");
			}
		} catch (Exception e) {
			logger.error("挂载软盘镜像业务校验异常");
			String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
			// vm.id is taken from params because dbVm is still null if the lookup itself failed,
			// and the name then falls back to an empty string. Only the exception message is
			// carried into the new SystemException.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), dbVm==null?"":dbVm.get("vm.name"), params.get("handlers_ip"), "挂载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		// Running VM: the attribute is saved and a status "2" log entry is written before the job
		// starts, so both exist even if the job call throws.
		if("1".equals(dbVm.get("vm.state"))) {
			// 异步调用
			startid = SystemUtil.getUUID();// 生成标识号
			// 将镜像编号存到虚拟机属性上面
			grid.setAttribute(dbVm.get("vm.id"),"vm.floppy.imageid", "String",(String)params.get("image.id"));
			// The id returned by saveLog is what handleExceptionAndSysLog receives below if the
			// job cannot be started.
			logId=SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "挂载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");

			try {
				//存放挂载虚拟镜像的参数
				Map<String, Object> jobparams = new HashMap<String, Object>();

				//当前虚拟机所在的主机编号
				jobparams.put("hostId", dbVm.get("vm.hostid"));
				
				// Image files are resolved under the location of the grid resource
				// "mirrors_storage". For example, location /data/iso and filename boot.img give
				// /data/iso/boot.img on a host whose separator is "/".
				Map<String, String> dbMirrorsStorage = grid.getResInfo("mirrors_storage");
				if(dbMirrorsStorage == null || dbMirrorsStorage.isEmpty()) {
					throw new SystemException("挂载虚拟软盘镜像失败:镜像存储不存在");
				}
				//挂载的虚拟镜像路径
				jobparams.put("imagePath", dbMirrorsStorage.get("storage.location")+ File.separator + dbImg.get("image.filename"));
				//要挂载镜像的虚拟机
				jobparams.put("vmId", dbVm.get("vm.id"));
				//虚拟机的磁盘设备名称，这里是虚拟软盘的设备名称
				jobparams.put("vdiskName", "fda");
				
				// The job gets its parameters nested under jobparams, with startid at the top
				// level; this is the same id returned to the caller.
				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);

				//调用挂载镜像job
				JobRunUtil.executeJob("mountImage",jobargs);

			}  catch (Exception e) {
				// The failure goes to handleExceptionAndSysLog with the logId written above, which
				// rethrows it.
				logger.error("挂载软盘镜像调用job异常", e);
				DataUtil.handleExceptionAndSysLog(e, logId);
			} 
			
			// The caller receives only startid and not the outcome of the mount.
			resultMap.put("startid",startid);
		} else if("0".equals(dbVm.get("vm.state"))) {
			//挂载虚拟软盘镜像业务层
			try {
				//将镜像编号存到虚拟机属性上面
				grid.setAttribute(dbVm.get("vm.id"), "vm.floppy.imageid","String", (String)params.get("image.id"));
				
				// Stopped VM: only the stored attribute changes, followed by a status "0" log
				// entry, and the returned map stays empty.
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "挂载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "","");
			} catch (Exception e) {
				logger.error("挂载软盘镜像异常:", e);
				String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "挂载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "" , errorInfo);
				throw new SystemException(e.getMessage());
			} 
		}
		// For a running VM this holds startid; for a stopped VM it is empty.
		return resultMap;
	}

	/**
	 * 卸载镜像
	 * @param params
	 * @return
	 */
	@Override
	public Map<String, Object> removeImage(Map<String, Object> params) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, String> dbVm= null;
		String startid = null;
		String logId = null;
		
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			// 检查是否有虚拟机编号，没有则抛异常
			ResParamUtil.checkResId("虚拟机编号",params.get("vm.id"));
			
			// Unlike addImage, no image id is needed; the attribute is cleared to an empty string
			// in both branches.
			dbVm = grid.getResInfo(params.get("vm.id").toString());
			DataUtil.checkVmLocked(dbVm);
			//检查虚拟机的状态是'运行'、'停止'这两个以外的状态直接抛异常，如果是'运行'则检查其主机状态是否已经连接
			if("1".equals(dbVm.get("vm.state"))) {
				DataUtil.checkVmHostSessionAvailable(params.get("vm.id").toString());
			} else if(!"0".equals(dbVm.get("vm.state"))) {
				throw new SystemException("只有'运行'或'停止'状态的虚拟机才能卸载镜像");
			}
		} catch (Exception e) {
			logger.error("卸载软盘镜像业务校验异常");
			String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), dbVm==null?"":dbVm.get("vm.name"), params.get("handlers_ip"), "卸载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		//如果虚拟机是运行状态,则异步处理卸载软盘镜像,并且保存日志
		if("1".equals(dbVm.get("vm.state"))) {
			//异步调用
			startid = SystemUtil.getUUID();
			
			//将软盘镜像编号设置为空
			grid.setAttribute(dbVm.get("vm.id"), "vm.floppy.imageid", "String", "");
			// As in addImage, the cleared attribute and a status "2" log entry are written before
			// the job is started.
			logId=SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "卸载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");
			
			try {
				//存放参数
				Map<String, Object> jobparams = new HashMap<String, Object>();  
				
				//虚拟机所在主机编号
				jobparams.put("hostId", dbVm.get("vm.hostid"));
				
				jobparams.put("vmId", dbVm.get("vm.id"));
				
				// Defaults to "fda". It is replaced by the name of the first disk of this VM whose
				// dev type is FLOPPY, compared ignoring case. With no such disk, "fda" is kept.
				String vidskname ="fda";
				// The VM's disks are found by searching resources whose vdisk.vmid equals the
				// requested VM id.
				List<Map<String,String>> vmDisks=grid.searchRes("vdisk.vmid", params.get("vm.id").toString());
				for (int i = 0; i < vmDisks.size(); i++) {
					Map<String,String> map =vmDisks.get(i);
					String vdiskType =map.get("vdisk.dev.type");
					if("FLOPPY".equals(vdiskType.toUpperCase())){
						vidskname=map.get("vdisk.name");
						break;
					}
				}
				// The chosen name is the device the umountImage job operates on.
				jobparams.put("vdiskName", vidskname);
				
                
                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("jobparams", jobparams);
                jobargs.put("startid", startid);

                //卸载镜像job
                JobRunUtil.executeJob("umountImage",jobargs);
                
                resultMap.put("startid",startid);
                
                // A successful job start returns here; only the catch path falls through to the
                // shared return below.
                return resultMap;
				
			} catch (Exception e) {
				logger.error("卸载软盘镜像调用job异常", e);
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		} else {
			try {
				// Reached only for state "0", since validation rejected every state other than "1"
				// and "0".
				grid.setAttribute(dbVm.get("vm.id"), "vm.floppy.imageid", "String", "");
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "卸载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "","");
			} catch (Exception e) {
				logger.error("卸载软盘镜像异常:", e);
				String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
				SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "卸载软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
				throw new SystemException(e.getMessage());
			}
		}
		
		return resultMap;
	}
    
    /**
     * 获取虚拟软盘中的挂载软盘镜像,状态为1、2、3时调用job从主机获取镜像，其他状态会从数据库中获取
     * @param params 参数集
     * @return 挂载的镜像路径
     * @throws SystemException
     */
    @Override
    public Map<String, Object> mountImageSearch(Map<String, Object> params) {
    	Map<String, Object> resMap = new HashMap<String, Object>();
    	
        String startid = null;
        String logId = null;
        
        // dataMap always carries vm.id and gains vm.cd.srcmage only when a path is found; it is
        // returned wrapped under the key result.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        //虚拟机编号，必定会有
        dataMap.put("vm.id", params.get("vm.id"));
        
        //存放虚拟机信息
        Map<String, String> dbVm = null;
        
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // Unlike the mount methods, there is no lock check and no state is rejected here; states
        // "1", "2" and "3" only add the host session check.
        try {
        	// 检查虚拟机编号
            ResParamUtil.checkResId("虚拟机编号",params.get("vm.id"));
            
            //获取虚拟机信息
            dbVm = grid.getResInfo(params.get("vm.id").toString());
            //如果虚拟机状态是1、3、2
            if("1".equals(dbVm.get("vm.state")) || "3".equals(dbVm.get("vm.state")) || "2".equals(dbVm.get("vm.state")))
            {
                //检查虚拟机所在主机会话连接是否正常
                DataUtil.checkVmHostSessionAvailable(params.get("vm.id").toString());
            }
        } catch (Exception e) {
        	logger.error(" 获取虚拟软盘镜像业务校验异常:", e);
            String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),dbVm==null?"":dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "" , errorInfo);
            throw new SystemException(e.getMessage());
        }
        
        //虚拟机状态为1、3、2时通过job从主机获取镜像路径
        if("1".equals(dbVm.get("vm.state")) || "3".equals(dbVm.get("vm.state")) || "2".equals(dbVm.get("vm.state"))){
            //异步调用
            startid = SystemUtil.getUUID();
            // Job-based lookups are logged with status "2" and the startid, as in the mount
            // methods.
            logId=SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "2",  startid, "");
            
            try {
                
                //存放参数
                Map<String, Object> jobparams = new HashMap<String, Object>();  
                
                //虚拟机所在主机编号
                jobparams.put("hostId", dbVm.get("vm.hostid"));
               
                // This job reads the VM id under the key vm.id, not vmId as the mount and unmount
                // jobs do.
                jobparams.put("vm.id", dbVm.get("vm.id"));
                
                
                //查询的镜像类型
                jobparams.put("imageType", "fda");
                
                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("jobparams", jobparams);//参数
                jobargs.put("startid", startid);//异步ID
                
                //调用job
                Map<String, Object> retjo=JobRunUtil.executeJob("mountImageSearch",jobargs);
                // A null job result leaves dataMap holding vm.id only.
                if(retjo!= null){
                    //挂载软盘镜像路径
                    dataMap.put("vm.cd.srcmage", retjo.get("vm.cd.srcmage"));
                }
                
            } catch (Exception e) {
                logger.error("获取虚拟软盘镜像job异常:", e);
                DataUtil.handleExceptionAndSysLog(e, logId);              
            }
        //其他状态直接从数据库获取镜像路径
        }else{
            try{
                //获得挂载虚拟软盘镜像编号
                String cdImageId = dbVm.get("vm.floppy.imageid");
                // No floppy image recorded: the method returns early with just vm.id, and no log
                // entry is written on this path.
                if(cdImageId == null || "".equals(cdImageId.trim()))
                {
                    //为空，直接返回
                    resMap.put("result", dataMap);
                    return resMap;
                }
                
                //从数据获取镜像信息
                Map<String, String> imageInfo = grid.getResInfo(cdImageId);
                //获得文件名
                if(imageInfo!=null && imageInfo.get("image.filename")!=null  && !"".equals(imageInfo.get("image.filename")))
                {
                    // The path is built the same way as in addImage, from the mirrors_storage
                    // location plus the image filename.
                    Map<String, String> dbMirrorsStorage = grid.getResInfo("mirrors_storage");
                    if(dbMirrorsStorage == null || dbMirrorsStorage.isEmpty()) {
                        throw new SystemException("挂载虚拟软盘镜像失败:镜像存储不存在");
                    }
                    //存放到结果
                    dataMap.put("vm.cd.srcmage", dbMirrorsStorage.get("storage.location") + File.separator + imageInfo.get("image.filename"));
                }
                // Written as success even when no path was added because the image or its filename
                // is missing.
                SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "0","", "");
            } catch (Exception e) {
                logger.error("获取虚拟软盘镜像异常:", e);
                String errorInfo = (e.getMessage()!=null) ? e.getMessage():SystemUtil.getStackTrace(e);
                SystemLogUtil.saveLog(params.get("handlers"), dbVm.get("vm.id"), dbVm.get("vm.name"), params.get("handlers_ip"), "获取虚拟软盘镜像", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
                throw new SystemException(e.getMessage());
            } 
        }

        //返回的数据放到resMap
        resMap.put("result", dataMap);
        // Callers read the data from resMap.get("result"), never from the top level.
        return resMap;
    }
}

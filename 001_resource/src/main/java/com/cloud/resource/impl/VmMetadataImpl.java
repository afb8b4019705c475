/*
 * Reads, imports and creates virtual machine and virtual disk metadata through the grid resource
 * component obtained from Activator. The three write operations follow the same order. They
 * validate input first: on failure they write a log record and throw SystemException. Next they
 * write a log record and run the "vmImportMetadata" job on hosts that can reach the storage, to
 * check that the disks exist. Last they write grid records inside a database transaction; on
 * failure they roll back and clear the grid cache for the affected id. Creating a template
 * replaces the job step with a template file check.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmMetadata;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmMetadataCreate;
import com.cloud.resource.impl.fun.VmMetadataImport;
import com.cloud.resource.impl.fun.VmTemplate;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.xml.domain.VmMedatDataXml;
import com.communicate.nio.server.ServerStart;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmMetadataImpl implements IVmMetadata {
	
	//logger
	private static final Logger logger = LoggerFactory.getLogger(VmMetadataImpl.class);

	
	
	/**
	 * 获取资源分配组件
	 * @return
	 */
	private IGridData getGridData() {
		// The grid service is looked up again on every call instead of being held in a field, and
		// the cast result is returned without a null check.
		IGridData gd = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		return gd;
	}
	
	/**
	 * 获取虚拟机元数据信息接口
	 * @param params 参数：
	 * <ul> 
	 * <li>handlers :                  (String)操作人</li>  
	 * <li>handlers_ip :               (String)操作人员ip</li>
	 * <li>vm.id:                      (String)虚拟机编号</li> 
	 * </ul>
	 * @return 返回操作码和提示信息
	 * 返回参数为Map<String, Object>类型 {result:元数据xml}<br>
	 */
	@Override
	public Map<String, Object> getMetaData(Map<String, Object> params) {
		String vmId = (String)params.get("vm.id");
		String vmName = null;
		try {
			// checkResId validates the id, and its return value is kept as the VM name for the
			// failure log; if it throws first, the log records a null name.
			vmName = ResParamUtil.checkResId("虚拟机ID", vmId);		
			String xml = VmMedatDataXml.buildVmMetaDataXml(vmId);
			// The metadata XML is built from the stored VM data and then signed, and only the
			// signed form goes back under "result".
			String signxml = VmMedatDataXml.buildVmMetaDataXmlSign(xml);
			
			
			Map<String,Object> retMap = new HashMap<String,Object>();
			retMap.put("result", signxml);
			return retMap;
		} catch (Exception e){
			logger.error("取得虚拟机元数据业务层异常：", e);
			// Uses the exception message when there is one, otherwise the full stack trace, so the
			// log record never gets a null error text.
			String errorInfo = (e.getMessage() != null)?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "取得虚拟机元数据", 
					new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * 虚拟机导入元数据信息接口
	 * @param params 参数：
	 * <ul> 
	 * <li>handlers :                  (String)操作人</li>  
	 * <li>handlers_ip :               (String)操作人员ip</li>
	 * <li>isIgnoreSign :              (String)是否忽略签名 true是，false否</li>
	 * <li>metadata:                   (String)元数据xml</li> 
	 * </ul>
	 * @return 返回操作码和提示信息<br>
	 * 返回参数为Map<String, Object>类型 <br>
	 */
	@Override
	public Map<String, Object> importMetaData(Map<String, Object> params) {
		IGridData grid = this.getGridData();

		Map<String, Object> vmData = null;
		try{
			// Validation returns its own map (vm.id, vm.name, vm.storageid, vm.vdisks), and from
			// here on the method reads that map instead of the raw params.
			vmData = VmMetadataImport.validateParamsData(params,grid);
		}catch (Exception e) {		
			logger.error("导入虚拟机元数据业务层参数验证异常:", e);
			String errorInfo = (e.getMessage() != null)?e.getMessage():SystemUtil.getStackTrace(e);
			// The VM id and name are logged as empty strings because validation failed before they
			// could be extracted.
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "导入虚拟机元数据", 
					new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		//保存日志代码		
		String startid = SystemUtil.getUUID();
		// The same startid goes into this log record and into the job arguments below, which ties
		// the job to the record; failures later in the method are reported against the returned
		// sysLogId.
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), 
				vmData.get("vm.id"), vmData.get("vm.name"), params.get("handlers_ip"), "导入虚拟机元数据", 
				new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");
		//验证存储文件是否存在
		try{							
			//查找可访问存储的主机
			Map<String, Object> jobparams = new HashMap<String,Object>();
			// Only hosts that can access the VM's storage may run the disk check, so a null or
			// empty list stops the import before any job is started.
			List<String> scheduleHostIds = DataUtil.findHostListByStorage(vmData.get("vm.storageid").toString());			
			if (scheduleHostIds == null || scheduleHostIds.size()<1) {
				throw new SystemException("未找到可访问存储的主机");
			}
			jobparams.put("scheduleHostIds", scheduleHostIds);							
			jobparams.put("storage", grid.getResInfo(vmData.get("vm.storageid").toString()));									
			// The job receives the storage's full resource attributes plus the disk list from the
			// metadata, so it can look for each disk on that storage.
			jobparams.put("vdisks", vmData.get("vm.vdisks"));
			Map<String,Object> jobargs = new HashMap<String,Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> retjo = JobRunUtil.executeJob("vmImportMetadata", jobargs);
			// A non-empty "revdisks" map from the job is treated as missing disks, and only its
			// first key is reported; for example {"d1": …, "d2": …} produces a message naming just
			// 'd1'.
			if (retjo.containsKey("revdisks")&&retjo.get("revdisks")!=null) {
				Map<String,Object> revdisks =  (Map<String, Object>) retjo.get("revdisks");
				Iterator iterator = revdisks.keySet().iterator();
				if (iterator.hasNext()) {
					String key = (String) iterator.next();
					throw new SystemException(new StringBuilder("没有在存储上找到虚拟机磁盘:'").append(key).append("'").toString());
				}				
			}
		}catch (Exception e) {		
			logger.error("导入虚拟机元数据业务层异常", e);
			// Errors from the host lookup and the job both end up here and are passed, with
			// sysLogId, to DataUtil.handleExceptionAndSysLog.
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		
		//保存数据库事务	
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try{
			trans.start();						
			// Grid records for the VM are written inside the transaction started just above, so
			// commit or rollback covers all of them together.
			VmMetadataImport.importVmDBDataByParams(vmData,grid);			
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			if(vmData!=null){
				// After a rollback, cached grid attributes for the VM id are dropped, so the cache
				// does not keep values for records that were never committed.
				grid.clearCacheAttrById((String)vmData.get("vm.id"));
			}
			logger.error("导入虚拟机元数据业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}		
		// Success is signalled by returning null with no exception; no result map is built.
		return null;
	}


	/**
	 * 创建虚拟机元数据记录
	 *	@param params 参数：
	 * <ul> 
	 * <li>handlers :                  (String)操作人</li>  
	 * <li>handlers_ip :               (String)操作人员ip</li>
	 * <li>vm.id:                      (String)虚拟机编号</li> 
	 * <li>vm.type:                    (String)虚拟机类型 machine 虚拟机，temp 虚拟机模版，backup 虚拟机备份</li> 
	 * <li>vm.name:                    (String)虚拟机名称</li> 
	 * <li>vm.description:             (String)描述</li> 	
	 * <li>vm.boottype:                (option)启动引导 hd(默认)，cdrom，fd </li> 
	 * <li>vm.os.product:              (String)操作系统产品编号</li> 
	 * <li>vm.cpunum:                  (String)CPU个数</li> 
	 * <li>vm.cpucore:                 (option)CPU 核心个数</li> 
	 * <li>vm.cpulevel:                (option)CPU 档次</li> 
	 * <li>vm.cpuspeed:                (String)CPU主频</li> 
	 * <li>vm.memorysize:              (String)内存</li> 
	 * <li>vm.storageid:               (String)存储编号</li> 
	 * <li>vm.startwith:               (option)自动启动</li> 
	 * <li>vm.displaypasswd:           (String)VNC密码</li> 
	 * <li>vm.keymapid:                (String)键盘鼠标布局</li> 
	 * <li>vm.cdrom.file.type:         (option)镜像存储类型</li> 
	 * <li>vm.cdrom.file.path:         (option)镜像相对路径</li> 
	 * <li>vm.mac:                     (String)MAC地址</li> 
	 * <li>vm.ips:                     (option)IP地址 v4=地址,v6=地址,mask=y，多个地址与地址用换行符分隔</li> 
	 * <li>vm.ip:                      (String)IP地址</li> 
	 * <li>vm.sourcepath:              (option)相对存储的相对路径</li> 
	 * <li>vm.machinesize:             (option)单虚拟机授权大小，用于业务层计算虚拟机数</li> 
	 * <li>vm.machinenum:              (option)虚拟机数量 用于业务层计算虚拟机数</li> 
	 * <li>vm.vdisks:                  ( List<Map> ) 虚拟磁盘 （相当备份虚拟机文件结构时使用）</li>
	 * </ul>
	 * @return 返回操作码和提示信息<br>
	 * 返回参数为Map<String, Object>类型 <br>
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Map<String, Object> createVmMetaData(Map<String, Object> params){
		IGridData grid = this.getGridData();
		String log_operate_type = "创建虚拟机元数据";
		//参数验证
		try{
			String vmType = (String)params.get("vm.type");
			// This is a substring test, so any type containing "temp" switches the log operation
			// name to template upload; a null type keeps the default name.
			if(vmType!=null&&vmType.indexOf("temp")>=0){
				log_operate_type = "上传模板";
			}
			// The validator's return value is ignored, and later steps read straight from params.
			VmMetadataCreate.validateParamsData(params,grid);
		}catch (Exception e) {			
			logger.error("创建虚拟机元数据参数异常:", e);
			String errorInfo = (e.getMessage() != null)?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), log_operate_type, 
					new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		//保存日志代码
		String type = params.get("vm.type") == null?"":(String)params.get("vm.type");
		String sysLogId = "";
		
		// Non-template VMs get a log record and the storage disk check. Templates skip both and
		// leave sysLogId empty, and later steps branch on that empty value.
		if(type.indexOf("temp")<0){
			try{					
				String startid = SystemUtil.getUUID();
				sysLogId = SystemLogUtil.saveLog(params.get("handlers"), 
						params.get("vm.id"), params.get("vm.name"), params.get("handlers_ip"), log_operate_type, 
						new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");			
				Map<String, Object> jobparams = new HashMap<String,Object>();
				List<String> scheduleHostIds = DataUtil.findHostListByStorage(params.get("vm.storageid").toString());			
				if (scheduleHostIds == null || scheduleHostIds.size()<1) {
					throw new SystemException("未找到可访问存储的主机");
				}
				jobparams.put("scheduleHostIds", scheduleHostIds);							
				jobparams.put("storage", grid.getResInfo(params.get("vm.storageid").toString()));									
				// Here the disk list is read from params under "vdisks", and params itself is also
				// used for the VM id, name and storage id.
				jobparams.put("vdisks", params.get("vdisks"));										
				Map<String,Object> jobargs = new HashMap<String,Object>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				Map<String, Object> retjo = JobRunUtil.executeJob("vmImportMetadata", jobargs);
				if (retjo.containsKey("revdisks")&&retjo.get("revdisks")!=null) {
					Map<String,Object> revdisks =  (Map<String, Object>) retjo.get("revdisks");
					Iterator iterator = revdisks.keySet().iterator();
					if (iterator.hasNext()) {
						String key = (String) iterator.next();
						throw new SystemException(new StringBuilder("没有在存储上找到虚拟机磁盘:'").append(key).append("'").toString());
					}
				}
			}catch (Exception e) {
				logger.error("创建虚拟机元数据磁盘存在性校验异常:", e);
				DataUtil.handleExceptionAndSysLog(e, sysLogId);			
			}
		}else{
			try{
				// The OS product's resource info supplies "image.os.family", which the template
				// check needs along with the source path and a host.
				Map<String,String> imageInfo = grid.getResInfo((String)params.get("vm.os.product"));
				List<Map<String, String>> resList = grid.searchResByAttrname("host.nfsnode.state");
				String hostId = "";
				// The first resource that has the attribute host.nfsnode.state is used as the
				// checking host; when none exists, the local ServerStart.HOSTNAME is used instead.
				if (resList != null && !resList.isEmpty()) {
					hostId = resList.get(0).get("host.id");
				} else {						
					hostId = ServerStart.HOSTNAME;
				}
	
				Map<String,Object> res = VmTemplate.templateOfflinePersonableCheck((String)params.get("vm.sourcepath"), hostId, 
						imageInfo.get("image.os.family"));
				if(res.containsKey("md5Sum")){
					// The checksum is copied into params before the database step, so
					// createVmDBDataByParams can store it as vm.md5.
					params.put("vm.md5", res.get("md5Sum"));
				}
				
			}catch (Exception e) {
				// On the template path a check failure is rethrown with its message only, and no
				// system log record is written.
				throw new SystemException(e.getMessage());
			}
		}
		
		
		
		//保存数据库事务
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try{
			trans.start();						
			VmMetadataCreate.createVmDBDataByParams(params,grid);
			// sysLogId is empty only on the template path, so this log record with status "0" is
			// written only for templates, inside the same transaction as the VM records.
			if("".equals(sysLogId)){
				SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), "", params.get("handlers_ip"), log_operate_type, 
						new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");
			}
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			grid.clearCacheAttrById((String)params.get("vm.id"));
			logger.error("创建虚拟机元数据保存数据库异常:", e);
			// With no earlier log record to attach the error to (the template path), the failure
			// is thrown directly; otherwise it is reported against the existing sysLogId.
			if("".equals(sysLogId)){
				throw new SystemException(e.getMessage());
			}else{
				DataUtil.handleExceptionAndSysLog(e, sysLogId);
			}
		}
		
		// The template cache listener is notified only after commit, and a failure there is logged
		// without undoing the committed records.
		if(type.indexOf("temp")>=0){
			try{
				//需要 立即 缓存		
				DataUtil.notifyVmTempCacheListener((String)params.get("vm.id"));
			}catch(Exception e){
				logger.error("导入模板，立即缓存模板异常", e);
			}
		}
		
		return null;
	}
	

	
	/**
	 * 创建虚拟磁盘元数据记录
	 *	@param params 参数：
	 * <ul> 
	 * <li>handlers :                  (String)操作人</li>  
	 * <li>handlers_ip :               (String)操作人员ip</li>
	 * <li>vdisk.id:                   (String)磁盘编号</li> 
	 * <li>vdisk.storageid:            (String)存储编号</li> 
	 * <li>vdisk.name:                 (option)磁盘名称</li> 
	 * <li>vdisk.size:                 (String)磁盘大小</li> 
	 * <li>vdisk.drivertype:           (option)驱动类型 virtio，ide</li> 
	 * </ul>
	 * @return 返回操作码和提示信息<br>
	 * 返回参数为Map<String, Object>类型 <br>
	 */
	@Override
	public Map<String, Object> createVdiskMetaData(Map<String, Object> params){
		IGridData grid = this.getGridData();
		//参数验证
		try{
			// The disk id is checked as a new id, while the storage id must name an existing
			// resource.
			ResParamUtil.checkAddIdParam("磁盘编号", params.get("vdisk.id"));
			ResParamUtil.checkResId("存储编号", params.get("vdisk.storageid"));
			// Name and driver type are optional and are validated only when their keys are
			// present; driver type must be "virtio" or "ide".
			if(params.containsKey("vdisk.name")){
				ResParamUtil.checkLenthParam("磁盘名称", params.get("vdisk.name"));
			}
			ResParamUtil.checkIntegerParam("磁盘容量", params.get("vdisk.size"));
			if(params.containsKey("vdisk.drivertype")){
				ResParamUtil.checkEnumParam("驱动类型", params.get("vdisk.drivertype"), "virtio,ide");
			}
		}catch (Exception e) {			
			logger.error("创建虚拟磁盘元数据参数异常:", e);
			String errorInfo = (e.getMessage() != null)?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),"创建虚拟磁盘元数据", 
					new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		//保存日志代码			
			
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), 
				params.get("vdisk.id"), params.get("vdisk.name"), params.get("handlers_ip"),"创建虚拟磁盘元数据", 
				new StringBuilder("实际参数：").append(params.toString()).toString(), "2", startid, "");
			
		try{					
			Map<String, Object> jobparams = new HashMap<String,Object>();
			List<String> scheduleHostIds = DataUtil.findHostListByStorage(params.get("vdisk.storageid").toString());			
			if (scheduleHostIds == null || scheduleHostIds.size()<1) {
				throw new SystemException("未找到可访问存储的主机");
			}
			jobparams.put("scheduleHostIds", scheduleHostIds);							
			jobparams.put("storage", grid.getResInfo(params.get("vdisk.storageid").toString()));
			List<Map> vdisksParam = new ArrayList<Map>();
			// The whole params map is passed to the job as a one-element disk list, so the job
			// checks this single disk.
			vdisksParam.add(params);
			jobparams.put("vdisks", vdisksParam);										
			Map<String,Object> jobargs = new HashMap<String,Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> retjo = JobRunUtil.executeJob("vmImportMetadata", jobargs);
			if (retjo.containsKey("revdisks")&&retjo.get("revdisks")!=null) {
				Map<String,Object> revdisks =  (Map<String, Object>) retjo.get("revdisks");
				Iterator iterator = revdisks.keySet().iterator();
				if (iterator.hasNext()) {
					String key = (String) iterator.next();
					throw new SystemException(new StringBuilder("没有在存储上找到虚拟机磁盘:'").append(key).append("'").toString());
				}
			}
		}catch (Exception e) {
			logger.error("创建虚拟磁盘元数据存在性校验异常:", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);			
		}
		
		//保存数据库事务
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try{
			trans.start();						
			String vdiskId = (String)params.get("vdisk.id");
			// If no name is supplied, the disk id doubles as its display name.
			String diskName = params.containsKey("vdisk.name") ? (String)params.get("vdisk.name") : vdiskId;
			String storageId = params.get("vdisk.storageid").toString();
			
			Map<String,String> storageInfo = grid.getResInfo(storageId);
			// The disk resource is created with type "vdisk", and its attributes are set one by
			// one afterwards, all inside the open transaction.
			grid.addRes(vdiskId, diskName, "vdisk", "openstack元数据创建");
			grid.setAttribute(vdiskId, "vdisk.storageid", "String", storageId);
			grid.setAttribute(vdiskId, "vdisk.dev.type", "String", "disk");				
			// The file type is copied from the storage's "storage.file.type", so a disk always
			// matches the file format of its storage.
			grid.setAttribute(vdiskId, "vdisk.file.type", "String", storageInfo.get("storage.file.type"));
			// The size is passed as a string and stored with attribute type "Long"; it was checked
			// as an integer during validation.
			grid.setAttribute(vdiskId, "vdisk.size", "Long", ((String)params.get("vdisk.size")));
			grid.setAttribute(vdiskId, "vdisk.issub", "Boolean", "false");
			if(params.containsKey("vdisk.drivertype")){
				grid.setAttribute(vdiskId, "vdisk.drivertype", "String", (String)params.get("vdisk.drivertype"));
			}
			
			
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			// Rolling back the transaction is followed by clearing cached attributes for the disk
			// id, because some setAttribute calls may have succeeded before the failure.
			grid.clearCacheAttrById((String)params.get("vdisk.id"));
			logger.error("创建虚拟磁盘元数据保存数据库异常:", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}		
		return null;
	}
}

/*
 * Implements the OpenStack driver operations over the grid resource store: search, create, delete,
 * and install or uninstall on a host. Each write method gets IGridData through Activator and
 * checks its input in one try block. It then writes changes in a second block inside a TRANSWORD
 * transaction. Most failure paths log to the application log and to SystemLogUtil with the
 * caller's handlers and handlers_ip, then rethrow a SystemException carrying only the message.
 * Install and uninstall record the host's driver under host.openstack.driverid, which deleteDrive
 * reads to refuse removing a driver still in use.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IOpenstackDriver;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from the logger; each call fetches the grid service and a new transaction
 * handle, so instances keep no per-request data.
 */
public class OpenstackDriverImpl implements IOpenstackDriver {
	private static final Logger logger=LoggerFactory.getLogger(OpenstackDriverImpl.class);
	
	/**
	 * Chooses between paging and a plain like-search: if page.startnum or page.everypagenum is
	 * present, the whole params map, handler keys included, goes to searchResForPage and that map
	 * is returned as is; otherwise the list is wrapped under "result".
	 */
	@Override
	public Map<String, Object> searchDrive(Map<String, String> params) {
		//获取grid数据访问接口
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
 		Map<String,Object> resMap = new HashMap<String,Object>();
		// Read before the else branch removes these keys from the caller's map, so the error log
		// can still name the handler.
		String handlers = params.get("handlers");
		String handlersIp = params.get("handlers_ip");
		try {
			if(params.containsKey("page.startnum") || params.containsKey("page.everypagenum")){
				resMap =  grid.searchResForPage(params,"openstackdriver");
			}else{
				//去除入参无用的信息
				params.remove("handlers_ip");
				params.remove("handlers");
				//条件查询驱动
				List<Map<String,String>> list = grid.searchResBylike(params,"openstackdriver");
				resMap.put("result",list);
			}
			
			
			return resMap;
		} catch (Exception e) {
			logger.error("查询驱动业务层异常：",e);
			// Falls back to the stack trace when the exception has no message, e.g. a
			// NullPointerException thrown without one.
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					handlers,
					"",
					"",
					handlersIp,
					"查询驱动",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		
	}

	/**
	 * Runs the checks before any transaction is opened, then inserts the resource and its
	 * attributes inside one and returns null on success. A SystemException raised by a check is
	 * caught by the same catch block, logged with status "1" and rethrown with its message.
	 */
	@Override
	public Map<String, Object> saveDrive(Map<String, Object> params) {
		//获取grid数据访问接口
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		//创建事务管理
 		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
 		
 		// The id is generated only after all checks pass, so a rejected request never creates one.
 		String id = "";
		String driverName = "";
		String driverDesc = (String) params.get("drive.desc");
		String version = (String) params.get("drive.version");
		String port = (String) params.get("drive.port");
		String ip = "";
		
		try {
			/*
			 * 校验一下数据
			 */
			if (params.get("drive.name") == null || "".equals(params.get("drive.name"))) {
				throw new SystemException("驱动包名称不能为空");
			}
			driverName = (String) params.get("drive.name");
			// An empty filter loads every driver, so the duplicate check is an in-memory,
			// case-sensitive equals on the name across all of them.
			List<Map<String, String>> list = grid.searchResBylike(new HashMap<String, String>(), "openstackdriver");
			for (Map map : list) {
				String drive_name = (String) map.get("openstackdriver.name");
				if (driverName.equals(drive_name)) {
					throw new SystemException("驱动包【"+driverName+"】配置已经存在");
				}
			}
			if (params.get("drive.version") != null && !"".equals(params.get("drive.version"))) {
				// Checked only when the version is non-empty; a missing version is stored as null.
				if(version.toString().length() >10){
					throw new SystemException("驱动版本不能超过10个字符");
				}
			}
			if (params.get("drive.port") != null && !"".equals(params.get("drive.port"))) {
				// The length test runs first, so "100000" (6 characters) is rejected here; shorter
				// values then go to checkIntegerParam with bounds 1 and 99999.
				if(params.get("drive.port").toString().length() > 5){
					throw new SystemException("端口号不能大于99999");
				}
				ResParamUtil.checkIntegerParam("端口号", params.get("drive.port"), 1, 99999);
			}
			ResParamUtil.checkLenthParam("驱动描述", params.get("drive.desc"));
			if (params.get("drive.ip") != null && !"".equals(params.get("drive.ip"))) {
				// ip keeps its initial "" when none is supplied, so an empty string is stored
				// instead of null.
				ip = (String) params.get("drive.ip");
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}"; 
				Pattern ippattern = Pattern.compile(ipreg);
				Matcher ipmatcher = ippattern.matcher(ip);
				if (!ipmatcher.matches()) {
					throw new SystemException("ip格式错误");
				}
			}
		} catch (Exception e) {
			logger.error("保存驱动业务校验异常:",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("drive.name"),
					params.get("drive.name"),
					params.get("handlers_ip"),
					"保存驱动",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		try{
			//开启事务
			trans.start();
			
			// Stored below as a Timestamp under openstackdriver.createtime.
			Date createTime = new Date();
			//生成uuid 
			id = SystemUtil.getUUID();
			
			//往grid插入驱动信息
			grid.addRes(id,driverName,"openstackdriver",driverDesc);
			//往attribute插入数据
			Map<String,Object> attrMap = new HashMap<String, Object>();
			// These openstackdriver.* keys are the ones the searches return; the duplicate check
			// above reads openstackdriver.name from them.
			attrMap.put("openstackdriver.id",id);
			attrMap.put("openstackdriver.name",driverName);
			attrMap.put("openstackdriver.desc",driverDesc);
			attrMap.put("openstackdriver.version",version);
			attrMap.put("openstackdriver.port",port);
			attrMap.put("openstackdriver.ip",ip);
			attrMap.put("openstackdriver.createtime",new Timestamp(createTime.getTime()));
			grid.setAttributes(id, attrMap);
			//提交事务
			trans.commit();
		}catch(Exception e){
			// A failure in trans.start itself also lands here, so rollback can run on a
			// transaction that never started.
			trans.rollback();
			logger.error("保存驱动信息db操作异常:",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					driverName,
					driverName,
					params.get("handlers_ip"),
					"保存驱动信息",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	/**
	 * Refuses deletion while any host's host.openstack.driverid equals this driver's id, a value
	 * installDrive sets and uninstallDrive clears. Otherwise it deletes the resource and logs
	 * success inside a transaction, returning null.
	 */
	@Override
	public Map<String, String> deleteDrive(Map params) {
		//创建事务管理
 		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
 		
 		//获取grid数据访问接口
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// Used unchecked by both the host lookup and deleteResInfo.
		String driverId = (String) params.get("openstackdriver.id");
		//判断驱动是否已经安装到主机中
		try {
			List<Map<String, String>> hosts = grid.searchRes("host.openstack.driverid",driverId);
			if(hosts.size()>0){
				throw new SystemException("驱动已安装到主机中,请先卸载后再删除");
			}
		} catch (Exception e) {
			logger.error("删除驱动业务层异常",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.id"),
					params.get("handlers_ip"),
					"删除驱动信息",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		
		try{
			//开启事务
			trans.start();
			
			
			//删除grid信息
			grid.deleteResInfo(driverId);
			
			// The success entry with status "0" is written before commit, so a failing commit also
			// reaches the catch and adds a second entry with status "1".
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.id"),
					params.get("handlers_ip"),
					"删除驱动信息",
					"实际参数："+params.toString(),
					"0",
					"",
					"");
			//提交事务
			trans.commit();
		}catch(Exception e){
			trans.rollback();
			logger.error("删除驱动业务层异常",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.id"),
					params.get("handlers_ip"),
					"删除驱动信息",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	//安装驱动到主机
	@Override
	public Map<String, Object> installDrive(Map<String, Object> params) {
		
 		// Works in three stages: check the driver id and host state, launch the install job behind
 		// a status "2" log entry, then record the driver on the host in a transaction.
 		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		
		Map<String, String> hostObj = null;
		String hostId = "";
		String driveName = "";
		
		try {
			ResParamUtil.checkResId("驱动编号", params.get("openstackdriver.id"));
			String driveId = (String) params.get("openstackdriver.id");
			driveName = (String) params.get("openstackdriver.name");
			hostId = (String) params.get("host.id");
			hostObj = grid.getResInfo(hostId);
			String state = hostObj.get("host.state");
			// Only a host.state of exactly "1" passes; a missing state is refused, and a null host
			// map throws here and is logged like any other check failure.
			if(state == null || !"1".equals(state)) {
				throw new SystemException("主机： "+hostId+"未运行");
			}
		} catch (Exception e) {
			logger.error("驱动安装业务校验异常:",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.name"),
					params.get("handlers_ip"),
					"驱动安装",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		// startid goes both into the status "2" log entry and into jobargs, which ties this entry
		// to the job run.
		String startid = SystemUtil.getUUID();
		// Keeps the entry's id so that a job exception can be handed to DataUtil against it.
		String sysLogId = SystemLogUtil.saveLog(
				params.get("handlers"),
				params.get("openstackdriver.id"),
				params.get("openstackdriver.name"),
				params.get("handlers_ip"),
				"驱动安装",
				"实际参数："+params.toString(),
				"2",
				startid,
				"");
		try {
			//执行驱动安装任务
			Map<String,Object> jobargs = new HashMap<String,Object>();
    		jobargs.put("hostId", hostId);
    		// The name is sent unchanged, unlike uninstallDrive, which strips ".rpm".
    		jobargs.put("driveName", driveName);
    		jobargs.put("action", "install");
    		jobargs.put("startid", startid);
    		
			// A job failure is recorded against sysLogId and rethrown, so the host update below
			// is skipped.
			JobRunUtil.executeJob("openstackDriverInstall", jobargs);
		} catch (Exception e) {
			logger.error("驱动安装JOB异常",e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		
		//提交db
		try {
			// The host's driverid is set only after the job has been launched.
			trans.start();
			//修改host表driverid
			grid.setAttribute(hostId, "host.openstack.driverid", "String", (String) params.get("openstackdriver.id"));
			
			//提交
			trans.commit();
			// Returns null on success, matching the other write methods.
			return null;
		} catch(Exception e){
			trans.rollback();
			logger.error("驱动安装DB操作异常",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.name"),
					params.get("handlers_ip"),
					"驱动安装",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	
	//从主机卸载驱动
	@Override
	public Map<String, Object> uninstallDrive(Map<String, Object> params) {
		
 		// Mirrors installDrive, running the same job with action uninstall. Afterwards it clears
 		// host.openstack.driverid to an empty string, which stops deleteDrive from counting this
 		// host.
 		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		
		Map<String, String> hostObj = null;
		String hostId = "";
		String driveName = "";
		
		try {
			ResParamUtil.checkResId("驱动编号", params.get("openstackdriver.id"));
			String driveId = (String) params.get("openstackdriver.id");
			driveName = (String) params.get("openstackdriver.name");
			hostId = (String) params.get("host.id");
			hostObj = grid.getResInfo(hostId);
			String state = hostObj.get("host.state");
			if(state == null || !"1".equals(state)) {
				throw new SystemException("主机： "+hostId+"未运行");
			}
		} catch (Exception e) {
			logger.error("驱动卸载业务校验异常:",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.name"),
					params.get("handlers_ip"),
					"驱动卸载",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
		
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(
				params.get("handlers"),
				params.get("openstackdriver.id"),
				params.get("openstackdriver.name"),
				params.get("handlers_ip"),
				"驱动卸载",
				"实际参数："+params.toString(),
				"2",
				startid,
				"");
		try {
			//执行驱动卸载任务
			Map<String,Object> jobargs = new HashMap<String,Object>();
    		jobargs.put("hostId", hostId);
    		// replace removes every ".rpm" in the name, e.g. "driver-1.2.rpm" becomes
    		// "driver-1.2".
    		jobargs.put("driveName", driveName.replace(".rpm", ""));
    		jobargs.put("action", "uninstall");
    		jobargs.put("startid", startid);
    		
			// The same job name serves both directions; only the action argument differs.
			JobRunUtil.executeJob("openstackDriverInstall", jobargs);
		} catch (Exception e) {
			logger.error("驱动卸载JOB异常",e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		
		//提交db
		try {
			// The host's driver id is cleared without checking that it held this particular
			// driver.
			trans.start();
			//修改host表driverid为''
			grid.setAttribute(hostId, "host.openstack.driverid", "String", "");
			
			//提交
			trans.commit();
			return null;
		} catch(Exception e){
			trans.rollback();
			logger.error("驱动卸载DB操作异常",e);
			String errorInfo = e.getMessage()!=null? e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(
					params.get("handlers"),
					params.get("openstackdriver.id"),
					params.get("openstackdriver.name"),
					params.get("handlers_ip"),
					"驱动卸载",
					"实际参数："+params.toString(),
					"1",
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	
}

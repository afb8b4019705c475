package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmDelete;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmImpl implements IVm {
	
	private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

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
			// Rollback needs the previous storage id; null or empty stops before VmDelete runs.
			if(dbVm.get("vm.oldstorageid") == null || "".equals(dbVm.get("vm.oldstorageid"))) {
				throw new SystemException("当前虚拟机原存储不存在,无法释放原存储上的虚拟机磁盘");
			}
			// 2. 校验数据
			DataUtil.checkVmLocked(dbVm);
		} catch (Exception e) {
			logger.error("虚拟机跨存储迁移释放原存储上磁盘业务异常", e); // 记录异常
			// dbVm is null if the id check or the lookup failed, so no VM name is logged then.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"),
					dbVm != null ? dbVm.get("vm.name") : null, params.get("handlers_ip"), "虚拟机跨存储迁移释放原存储上磁盘",
					"实际参数：" + params.toString(), "1", "",
					e.getMessage());
			throw new SystemException(e.getMessage()); // 抛出系统异常
		}

		// 逻辑层
		VmDelete.migrateStorageRollback(params, grid);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// The rollback result carries an empty startid rather than a generated one.
		resultMap.put("startid", "");
		return resultMap;
	}

	@Override
	public Map<String, Object> getmigrateconf(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		String vmId = (String) params.get("vm.id");
		Map<String, String> vmMap = new HashMap<String, String>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> migrateconfMap = new HashMap<String, Object>();

		// This lookup runs before logId is assigned. A failure here escapes without the system log
		// entry written in the try block.
		vmMap = grid.getResInfo(vmId);

		String logId = "";
		String startid = SystemUtil.getUUID();
		try {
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
			// The offsets 14 and 15 are the lengths of "max-bandwidth:" and "downtime-limit:", so
			// each substring is the text between its label and unit. For example, "max-bandwidth:
			// 33554432 bytes/second" yields "33554432" after trim. If a label or unit is absent,
			// substring throws and the catch block handles it.
			String bandwidth = info.substring(info.indexOf("max-bandwidth:")+14, info.indexOf("bytes/second")).trim();
			String downtime = info.substring(info.indexOf("downtime-limit:")+15, info.indexOf("milliseconds")).trim();
			
			migrateconfMap.put("vm.id", vmId);
			// Bytes per second are divided by 1024 twice, with integer truncation. For example,
			// 33554432 becomes 32, and anything under 1048576 becomes 0.
			migrateconfMap.put("vm.migrate.bandwidth", Long.parseLong(bandwidth)/1024/1024);
			// Milliseconds become whole seconds, truncated. For example, 1500 becomes 1 and 300
			// becomes 0.
			migrateconfMap.put("vm.migrate.maxdowntime", Long.parseLong(downtime)/1000);
			resultMap.put("result", migrateconfMap);
			resultMap.put("startid", startid);
		} catch (Exception e) {
			logger.error("获得跨主机迁移策略配置异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return resultMap;
	}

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
			// The allowed length is 6 to 20 characters inclusive.
			if (newpwd.length()<6||newpwd.length()>20){
				throw new SystemException("密码长度须在6-20位之间");
			}
			if (!"true".equals(vmInfo.get("vm.personable"))) {// 判断是否安装了个性化组件
				throw new SystemException("虚拟机未安装个性化组件不支持重置管理员密码");
			}
			// 参数校验
			DataUtil.checkVmHostSessionAvailable(vmId);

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
		// This log entry and startid are created only after all checks pass. Validation failures
		// above are logged with status "1" and rethrown, with no startid.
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

	@Override
	public Map<String, Object> startAllVm(Map<String, Object> params) {
		IGridData referenceService = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		ITransactionManager debug = DatabaseUtil
				.getTransaction(DatabaseUtil.TRANSWORD);
		String operate = "启动所有虚拟机";
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			debug.start();
			/********** 参数合法性校验 ********/
			//获取类型(启动或者终止)
			String type =String.valueOf(params.get("type"));
			//检验type是否为空
			if(!params.containsKey("type")){
				throw new SystemException("操作类型不能为空");
			}
			//检验type的范围
			if(!"start".equals(type)&&!"over".equals(type)){
				throw new SystemException("操作类型只能为启动或终止");
			}
			//如果结束批量启动任务，将虚拟机生命周期从-10改为0
			if("over".equals(type)){
				operate = "终止启动任务";
				// "over" returns every VM in state -10 to 0, whatever started it. "start" moves
				// only non-template VMs in state 0 to -10.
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
				db.setSQL(sql);
				db.executeUpdate();
			}
			
			// The success log is written inside the transaction before commit. Any failure up to
			// the commit rolls back the state update as well.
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
			if (db != null) {
				// The connection is closed on both the commit and rollback paths.
				db.close();
			}
		}
		// Success returns null rather than a map.
		return null;
	}

}

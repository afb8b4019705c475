package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.IInstaller;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.HostInfo;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host-level operations. Each method first validates synchronously; on failure it writes an error
 * log with status "1" and rethrows with only the message. Otherwise it writes a log tied to a
 * fresh startid and runs a job. Job failures go to DataUtil.handleExceptionAndSysLog and are not
 * rethrown to the caller.
 */
public class HostImpl implements IHost {
	private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);

	/**
	 * 主机升级
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> upgrade(Map<String, Object> params) {
		String hostId = (String) params.get("hostId");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> installerInfo = null;
		Map<String, String> hostInfo = null;
		try {
			// 检查资源编号
			ResParamUtil.checkResId("主机ID", hostId);
			// 从svcinstaller表中获取安装包信息
			IInstaller installer = (IInstaller) Activator.getReferenceService(IInstaller.class.getName());
			Map<String, Object> upInstaller = installer.searchInstaller(new HashMap<String, Object>());
			List<Map<String, String>> resList = (List<Map<String, String>>) upInstaller.get("result");
			if (resList == null || resList.isEmpty()) {
				throw new SystemException("请先上传安装包文件");
			}
			// Only the first installer record is used, whatever the search returns.
			installerInfo = resList.get(0);
			hostInfo = grid.getResInfo(hostId);
			// 检查当前主机的服务通道是否正常
			DataUtil.checkHostSessionAvailable(hostId);
			//升级之前先判断是否有任务在运行,如果有则不允许升级
			if (DataUtil.isJobRun(true)) {
				throw new SystemException("存在正在运行或排队中的任务,禁止进行升级操作");
			}
			//判断是否在升级中
			if ("0".equals(hostInfo.get("host.upgrade.state"))) {
				throw new SystemException("主机正在'升级中',不能重复操作");
			}
			//判断版本号是否一致
			String oldVersion = (String) grid.getAttibuteValue(hostId, "host.agent.version");
			if (oldVersion == null) {
				throw new SystemException(new StringBuilder("无法获取").append(hostId).append("节点的版本号").toString());
			}
			// Every "V" is stripped, so "V1.2.3" and "1.2.3" count as the same version.
			oldVersion = oldVersion.replace("V", "");
			String newVersion = installerInfo.get("svcinstaller.version").replace("V", "");
			String[] oldVersions = oldVersion.split("\\.");
			String[] newVersions = newVersion.split("\\.");
			// Equal versions are rejected here because the segment loop below would pass them
			// without throwing.
			if (oldVersion.equals(newVersion)) {
				throw new SystemException("安装包版本号与当前版本相同，不能升级!");
			}
			// Compares version segments left to right. The first larger new segment allows the
			// upgrade, and the first smaller one rejects it. For example, 1.2.3 to 1.3.0 breaks at
			// the second segment and is allowed, while 1.3.0 to 1.2.9 is rejected there. A
			// non-numeric segment throws NumberFormatException, which the catch below logs and
			// rethrows.
			for (int i = 0; i < oldVersions.length; i++) {
				int oldVer = Integer.parseInt(oldVersions[i]);
				int newVer = Integer.parseInt(newVersions[i]);
				if (oldVer - newVer < 0) {
					break;
				}
				if (oldVer - newVer > 0) {
					throw new SystemException("安装包版本号比当前版本低，不能升级!");
				}
			}
		} catch (Exception e) {
			logger.error("主机升级业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("hostId"), "", params.get("handlers_ip"), "主机升级",
					new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// 保存日志
		String startid = SystemUtil.getUUID();
		// Logged with status "3" and the startid, and the returned logId is handed to the job so
		// the job can complete this entry.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, params.get("hostId"),
				params.get("handlers_ip"), "主机升级", new StringBuilder("实际参数：").append(params.toString()).toString(), "3",
				startid, "");

		// 异步调用JOB - phyHostUpgrade
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("hostId", hostId);
			jobparams.put("installerFilename", installerInfo.get("svcinstaller.name"));

			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			// The state is set to "0" before the job is queued, so a second request arriving
			// meanwhile is stopped by the "0" check above.
			grid.setAttribute(hostId, "host.upgrade.state", "0");
			grid.setAttribute(hostId, "host.upgrade.version", installerInfo.get("svcinstaller.version"));
			jobThread.addJob("phyHostUpgrade", jobargs, "主机升级", logId);
		} catch (Exception e) {
			logger.error("主机升级", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// The upgrade itself runs asynchronously; callers follow it only through startid.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		// 成功返回值的赋值
		return resultMap;
	}

	@Override
	public Map<String, Object> savefirewall(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);

		String hostid = (String) params.get("host.id");
		// 源虚拟机
		String sourceVm = "";
		// 目标虚拟机
		String targetVm = "";
		// 协议类型
		String toolsType = (String) params.get("protoltype");
		// 源虚拟机mac地址
		List sourceVmMacList = new ArrayList();
		// 目标虚拟机mac地址
		List targetVmMacList = new ArrayList();

		try {

			// 源虚拟机
			sourceVm = (String) params.get("sourcevm.id");
			if (sourceVm == null || "".equals(sourceVm)) {
				throw new SystemException("源虚拟机不能为空");
			}

			// 目标虚拟机
			targetVm = (String) params.get("targetvm.id");
			// 源虚拟机
			List<Map<String, String>> targetNetWorkList = grid.searchRes("vnic.vmid", sourceVm);

			// The string "false" means no target VM. The target MAC list then holds only the
			// marker "false", and istargetVmNull receives the raw targetvm.id value.
			if (!"false".equals(targetVm)) {

				if (targetVm.equals(sourceVm)) {
					throw new SystemException("目标虚拟机不能和源虚拟机相同");
				}

				targetNetWorkList = grid.searchRes("vnic.vmid", targetVm);

				if (targetNetWorkList.isEmpty()) {
					throw new SystemException("目标虚拟机网卡为空，无法设置");
				}
				// Only vnics with a non-empty MAC are collected. If none remain, the request is
				// rejected.
				for (Map map : targetNetWorkList) {
					if (map.get("vnic.macaddress") != null && !"".equals(map.get("vnic.macaddress"))) {
						targetVmMacList.add(map.get("vnic.macaddress"));
					}
				}
				if (targetVmMacList.size() == 0) {
					throw new SystemException("目标虚拟机网卡mac为空，无法设置");
				}
			} else {
				targetVmMacList.add("false");
			}

			//源虚拟机
			List<Map<String, String>> sourceNetWorkList = grid.searchRes("vnic.vmid", sourceVm);

			if (sourceNetWorkList == null || sourceNetWorkList.isEmpty()) {
				throw new SystemException("源虚拟机网卡为空，无法设置");
			}

			for (Map map : sourceNetWorkList) {
				if (map.get("vnic.macaddress") != null && !"".equals(map.get("vnic.macaddress"))) {
					sourceVmMacList.add(map.get("vnic.macaddress"));
				}
			}

			if (sourceVmMacList.size() == 0) {
				throw new SystemException("源虚拟机网卡mac为空，无法设置");
			}
		} catch (Exception e) {
			logger.error("保存防火墙策略业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"),
					params.get("handlers_ip"), "保存防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// 保存日志
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("hostid"), params.get("host.id"),
				params.get("handlers_ip"), "保存防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostid);
			jobargs.put("sourceVmMacList", sourceVmMacList);
			jobargs.put("targetVmMacList", targetVmMacList);
			jobargs.put("toolsType", toolsType);
			jobargs.put("action", "add");
			jobargs.put("istargetVmNull", targetVm);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("setFirewall", jobargs);

		} catch (Exception e) {
			logger.error("保存防火墙策略JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return null;

	}

	@Override
	public Map<String, Object> deletefirewall(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String hostid = (String) params.get("host.id");
		// 目标虚拟机
		String targetVm = "";
		// 协议类型
		String toolsType = (String) params.get("protoltype");
		// 源虚拟机mac地址
		List sourceVmMacList = new ArrayList();
		// 目标虚拟机mac地址
		List targetVmMacList = new ArrayList();

		try {
			// 检查主机是否运行
			Map<String, String> hostObj = grid.getResInfo(hostid);
			String state = hostObj.get("host.state");
			if (state == null || !"1".equals(state)) {
				throw new SystemException(new StringBuilder("主机： ").append(hostid).append("未运行").toString());
			}
			String sourceVmId = (String) params.get("sourcevm.id");
			List<Map<String, String>> sourcevmNetObj = grid.searchRes("vnic.vmid", sourceVmId);
			// An empty source MAC list is not rejected here and goes to the job as is.
			for (Map m : sourcevmNetObj) {
				if (m.get("vnic.macaddress") != null && !"".equals(m.get("vnic.macaddress"))) {
					sourceVmMacList.add(m.get("vnic.macaddress"));
				}
			}
			targetVm = (String) params.get("targetvm.id");
			// Here "无" means no target, which matches what getFirewalllist reports, not the
			// "false" used when saving.
			if ("无".equals(targetVm)) {
				targetVmMacList.add("false");
			} else {
				String targetVmId = targetVm;
				List<Map<String, String>> targetVmIdNetObj = grid.searchRes("vnic.vmid", targetVmId);
				for (Map m : targetVmIdNetObj) {
					if (m.get("vnic.macaddress") != null && !"".equals(m.get("vnic.macaddress"))) {
						targetVmMacList.add(m.get("vnic.macaddress"));
					}
				}
			}
		} catch (Exception e) {
			logger.error("删除防火墙策略业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"),
					params.get("handlers_ip"), "删除防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// 保存日志
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"),
				params.get("handlers_ip"), "删除防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostid);
			jobargs.put("sourceVmMacList", sourceVmMacList);
			jobargs.put("targetVmMacList", targetVmMacList);
			jobargs.put("toolsType", toolsType);
			jobargs.put("action", "delete");
			// "false" is sent when there is no target VM and "true" otherwise.
			jobargs.put("istargetVmNull", "无".equals(targetVm) ? "false" : "true");
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("setFirewall", jobargs);

		} catch (Exception e) {
			logger.error("删除防火墙策略JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getFirewalllist(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> hostObj = null;
		Map<String, Object> rmap = new HashMap<String, Object>();
		// A HashSet of HashMaps compares rows by content, so identical rule rows from the job
		// appear once.
		HashSet<Map<String, String>> rlist = new HashSet<Map<String, String>>();
		String hostId = "";
		try {
			hostId = (String) params.get("hostid");
			hostObj = grid.getResInfo(hostId);
			String state = hostObj.get("host.state");
			if (state == null || !"1".equals(state)) {
				throw new SystemException(new StringBuilder("主机： ").append(hostId).append("未运行").toString());
			}
			// 检查当前主机的服务通道是否正常
			DataUtil.checkHostSessionAvailable(hostId);
		} catch (Exception e) {
			logger.error("获取防火墙策略列表业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("hostid"), params.get("hostid"),
					params.get("handlers_ip"), "获取防火墙策略列表", new StringBuilder("实际参数：").append(params.toString()).toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// 保存日志
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("hostid"), params.get("hostid"),
				params.get("handlers_ip"), "获取防火墙策略列表", new StringBuilder("实际参数：").append(params.toString()).toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostId);
			jobargs.put("startid", startid);
			Map<String, Object> map = JobRunUtil.executeJob("getFirewall", jobargs);
			Object res = map.get("firewallList");
			List<Map<String, String>> reslist = new ArrayList<Map<String, String>>();
			if (res != null) {
				reslist = (List<Map<String, String>>) res;
				for (Map<String, String> map1 : reslist) {
					Map<String, String> vmInfo = new HashMap<String, String>();
					// 协议
					String protol = map1.get("protol");
					// 源虚拟机mac地址
					String dl_src = map1.get("dl_src").replace("dl_src=", "");
					// 目标虚拟机mac地址
					String dl_dst = map1.get("dl_dst").replace("dl_dst=", "");
					List<Map<String, String>> sourcevmObj = grid.searchRes("vnic.macaddress", dl_src);
					// Rules whose source MAC matches no known vnic are dropped from the result.
					if (sourcevmObj.size() <= 0) {
						continue;
					}
					String sourceVmId = sourcevmObj.get(0).get("vnic.vmid");
					String sourceVmName = (String) grid.getAttibuteValue(sourceVmId, "vm.name");
					String targetVm = "无";
					String targetVmId = "无";
					// A dl_dst of "false", or one carrying "nw_proto", means the rule has no
					// target VM. Such rules report "无", which is the marker deletefirewall expects
					// back.
					if (!"false".equals(dl_dst) && !dl_dst.contains("nw_proto")) {
						List<Map<String, String>> targetvmObj = grid.searchRes("vnic.macaddress", dl_dst);
						targetVmId = targetvmObj.get(0).get("vnic.vmid");
						targetVm = (String) grid.getAttibuteValue(targetVmId, "vm.name");
					}
					vmInfo.put("protoltype", protol);
					vmInfo.put("sourcevm.id", sourceVmId);
					vmInfo.put("sourcevm.name", sourceVmName);
					vmInfo.put("targetvm.id", targetVmId);
					vmInfo.put("targetvm.name", targetVm);
					rlist.add(vmInfo);

				}
			}
			rmap.put("result", rlist);
			rmap.put("startid", startid);
		} catch (Exception e) {
			logger.error("获取防火墙策略JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return rmap;
	}

	/**
	 * 主机信息采集更新
	 * @param params 参数包括<br>
	 * 	host.id:主机资源编号<br>
	 */
	@Override
	public Map<String, Object> collectInfoAndupdate(Map<String, Object> params) {

		// 声明公用变量
		IGridData grid = getGridData();
		Map<String, String> hostInfo = null;
		String hostId = (String) params.get("host.id");
		String hostName = null;
		// The transaction is started only after the host reply arrives, so the remote collection
		// runs outside it.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// 检查主机编号
			hostName = ResParamUtil.checkResId("主机编号", params.get("host.id"));
			hostInfo = grid.getResInfo(hostId);
			// 检查主机是否为运行状态
			if (!"1".equals(hostInfo.get("host.state")) && !params.containsKey("host.isDeploy")) {
				throw new SystemException("主机不是运行状态");
			}
			// 检查服务是否可用
			DataUtil.checkHostSessionAvailable(hostId);
			// 发送主机更新事件
			BaseEventObject eventObject = new BaseEventObject("HOSTUPDATE_EVENT", new HashMap<String, Object>());
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventObject.setTargetID(hostId);
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			Map<String, Object> retHostInfo = null;
			// Collection counts as successful only when RET is "0" and MESSAGE is a Map. Anything
			// else aborts before the transaction starts.
			if (retMap != null && "0".equals(retMap.get("RET")) && retMap.get("MESSAGE") != null
					&& (retMap.get("MESSAGE") instanceof Map)) {
				retHostInfo = (Map<String, Object>) retMap.get("MESSAGE");
			} else {
				throw new SystemException("采集主机信息失败");
			}
			// 启动事务
			trans.start();
			// 更新属性信息
			HostInfo.updateHostInfo(hostId, retHostInfo, hostInfo);
			// The cluster id is written back from the snapshot read before updateHostInfo ran.
			grid.setAttribute(hostId, "host.clusterid", "String", hostInfo.get("host.clusterid"));
			// 保存success日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"),
					"主机信息采集更新", new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");
			// 提交事务
			trans.commit();

		} catch (Exception e) {
			// 回滚事务
			trans.rollback();
			logger.error("主机信息采集更新业务校验:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"),
					"主机信息采集更新", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// 成功返回值的赋值
		return null;
	}
}

package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.MessageManager;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host operations over the grid resource model. Each public method logs a failure with result "1"
 * and rethrows it as a SystemException carrying only the message.
 */
public class HostImpl implements IHost {

	private static final Logger		logger				= LoggerFactory.getLogger(HostImpl.class);

	private static String			HOST_ID				= "host.id";
	private static String			STORAGE_ID			= "storage.id";
	static List<String>				fullSearchFieldName	= new ArrayList<String>();

	@Override
	public Map<String, Object> unMending(Map<String, Object> params) {
		String hostId = (String) params.get("host.id");
		String hostName = null;
		String startid = SystemUtil.getUUID();
		try {
			IGridData grid = getGridData();
			hostName = ResParamUtil.checkResId("主机编号", hostId);
			// 获取主机info
			Map<String, String> host = grid.getResInfo(hostId);
			// Boolean.valueOf(null) is false, so a host without the attribute counts as not in
			// maintenance mode and is rejected.
			boolean isMending = Boolean.valueOf(host.get("host.ismending"));
			if (!isMending) {
				throw new SystemException("主机未进入运维模式");
			}
			grid.setAttribute(hostId, "host.ismending", "Boolean", "false");
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机退出运维模式",
					"实际参数：" + params.toString(), "0", "", "");
		} catch (Exception e) {
			logger.error("退出运维模式业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机退出运维模式",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			// Only the message is carried into the new SystemException. The original exception is
			// kept only in the error log above.
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	@Override
	public Map<String, Object> queryNICs(Map<String, Object> params) {
		// queryNICs returns a startid and logs it on failure. queryDisks does neither.
		String startid = SystemUtil.getUUID();
		try {
			ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
			List<Map<String, String>> networkCards = getGridData().searchRes("netcard.hostid",
					params.get(HOST_ID).toString());
			Map<String, Object> retMap = new HashMap<String, Object>();
			retMap.put("dataCount", networkCards.size());
			retMap.put("result", networkCards);
			retMap.put("startid", startid);
			return retMap;
		} catch (Exception e) {
			logger.error("查询主机网卡业务异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机网卡",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	@Override
	public Map<String, Object> queryDisks(Map<String, Object> params) {
		try {
			ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
			List<Map<String, String>> disks = getGridData().searchRes("disk.hostid", params.get(HOST_ID).toString());
			Map<String, Object> retMap = new HashMap<String, Object>();
			retMap.put("dataCount", disks.size());
			retMap.put("result", disks);
			return retMap;
		} catch (Exception e) {
			logger.error("查询主机磁盘业务异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机磁盘",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	@Override
	public Map<String, Object> delete(Map<String, Object> params) {
		IGridData grid = getGridData();
		String startid = SystemUtil.getUUID();
		String hostId = null;
		String hostName = null;
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			hostName = ResParamUtil.checkResId("主机编号", params.get("host.id"));
			hostId = (String) params.get("host.id");
			grid.getResInfo(hostId);
			// 1、判断此物理主机是否存在运行的任务
			// 查询此物理主机上是否有'执行中'的任务
			String searchRunjobSql = "select JOBSTARTID from cloud_system_log s,jobrunstep j where s.JOBSTARTID=j.STARTID and s.OPERATE_RESULT='2' and j.RUN_HOST =?";
			List<Map> runJobList = grid.searchData(new Object[] { hostId }, searchRunjobSql);
			if (runJobList != null && runJobList.size() > 0) {
				throw new SystemException("物理主机上存在'执行中'的任务，请等待任务运行完成后再试。");
			}
			// 2、验证：不能删除已连接的物理主机
			if (MessageManager.checkSession(hostId)) {
				throw new SystemException("禁止删除'已连接'的物理主机。提示：关闭物理主机上的'控制代理'服务可断开连接");
			}
			// 3、判断是否有虚拟机存在
			List<Map<String, String>> vmList = grid.searchRes("vm.hostid", hostId);
			if (vmList != null && vmList.size() > 0) {
				if (vmList != null && vmList.size() > 0) {
					for (Map<String, String> vmInfo : vmList) {
						if (!"0".equals(vmInfo.get("vm.state"))) {
							throw new SystemException("物理主机上存在未停止的虚拟机，请先停止虚拟机或将虚拟机迁移到其它物理主机，然后再删除物理主机");
						}
						// Each stopped VM is detached as soon as it is checked. A running VM later
						// in the list therefore aborts after earlier VMs were already detached,
						// and the catch block rolls the transaction back.
						grid.setAttribute(vmInfo.get("vm.id"), "vm.hostid", "");
					}
				}
			}
			List<Map<String, String>> vmbindList = grid.searchRes("vm.host.bind", hostId);
			if (vmbindList != null && vmbindList.size() > 0) {
				throw new SystemException("物理主机绑定了虚拟机，请先解除绑定再删除物理主机");
			}
			// 4、判断本地存储是否存在
			List<Map<String, String>> localStorageList = grid.searchRes("storage.local.hostid", hostId);
			if (localStorageList != null && localStorageList.size() > 0) {
				throw new SystemException("物理主机上存在本地存储，请先删除本地存储再删除物理主机");
			}
			// 5、删除关联的共享存储的缓存标记
			List<Map<String, String>> linkStorageList = grid.searchResById1(hostId, "host_storage_mount");
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			for (Map<String, String> storage : linkStorageList) {
				String storageId = storage.get("storage.id");
				// Cache key format is hostId + "_" + storageId. unlinkStorage deletes the same
				// key, so both places must build it the same way.
				gridCache.deleteAttribute(hostId + "_" + storageId, "host.storage.online");
			}
			// 删除关系
			grid.deleteAllRelationsById1(hostId);
			grid.deleteAllRelationsById2(hostId);
			// 6、删除网卡
			List<Map<String, String>> networkCards = grid.searchRes("netcard.hostid", hostId);
			for (Map<String, String> nci : networkCards) {
				grid.deleteResInfo(nci.get("netcard.id"));
			}
			// 7、删除磁盘
			List<Map<String, String>> disks = grid.searchRes("disk.hostid", hostId);
			for (Map<String, String> di : disks) {
				grid.deleteResInfo(di.get("disk.id"));
			}
			// 删除主机
			grid.deleteResInfo(hostId);
			// 删除心跳缓存
			KeepAliveListener.removeHostData(hostId);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机删除",
					"实际参数：" + params.toString(), "0", "", "");
			grid.clearCacheAttrById(hostId);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除主机业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机删除",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	@Override
	public Map<String, Object> linkStorage(Map<String, Object> params) {

		String startid = SystemUtil.getUUID();
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid = this.getGridData();
		String logId = null;
		String monitor = "";
		// These checks run before any log entry is written, so a bad id fails without a failure
		// log record.
		ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
		ResParamUtil.checkResId("存储编号", params.get(STORAGE_ID));
		Map<String, String> storage = grid.getResInfo((String) params.get(STORAGE_ID));
		// 如果是ceph，需要远程执行主机关联存储的job，在添加网格关联关系之前写入日志
		if ("CEPH".equals(storage.get("storage.type"))) {
			// 日志
			logId = SystemLogUtil.saveLog(params.get("handlers"), params.get(HOST_ID).toString().toString(), "",
					params.get("handlers_ip"), "主机关联存储", "实际参数：" + params.toString(), "2",
					startid, "");
			// Finds the monitor IP of a storage already related to this host. Only the first row
			// is compared, as an exact string, so the same IPs listed in a different order count
			// as a different Ceph cluster.
			String sql = "select a.ATTRVALUE from modelattribute a, modelrelation r where a.ID = r.ID2 and a.ATTRNAME='storage.ceph.monitorip' and r.ID1=?";
			List<Map> relationCephMonIpList = grid.searchData(new Object[] { params.get("host.id") }, sql);
			if (relationCephMonIpList != null && !relationCephMonIpList.isEmpty()) {
				String relationMonIp = (String) relationCephMonIpList.get(0).get("ATTRVALUE");
				if (!relationMonIp.equals(storage.get("storage.ceph.monitorip"))) {
					throw new SystemException("同一主机只能关联同一CEPH集群的存储(pool)");
				}
			}

			// The monitor IP attribute is comma-separated. The monitor host is the owner of the
			// first netcard whose address matches one of them. If none matches, monitor stays ""
			// and is still passed to the job.
			String[] monitorIP = storage.get("storage.ceph.monitorip").split(",");
			for (String ip : monitorIP) {
				List<Map<String, String>> netcards = grid.searchRes("netcard.ipaddress", ip);
				if (netcards.size() > 0) {
					monitor = netcards.get(0).get("netcard.hostid");
					break;
				}
			}

			// Strips "_" + location from the storage id, e.g. id "c1_poolA" with location "poolA"
			// gives "c1". String.replace removes every occurrence, not just a trailing one.
			String cephId = storage.get("storage.id")
					.replace("_" + storage.get("storage.location"), "");
			try {
				// 保存执行任务的参数
				Map<String, Object> jobParams = new HashMap<String, Object>();
				jobParams.put("storageid", cephId);
				jobParams.put("hostId", params.get(HOST_ID));
				jobParams.put("monitor", monitor);
				jobParams.put("monitorIP", monitorIP);
				jobParams.put("key", storage.get("storage.ceph.key"));
				jobParams.put("ip", storage.get("storage.ceph.monitorip"));
				jobParams.put("adminKey", storage.get("storage.ceph.key"));
				jobParams.put("storageLocation", storage.get("storage.location"));
				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("params", jobParams);
				jobargs.put("startid", startid);
				// 执行任务
				JobRunUtil.executeJob("hostLinkStorage", jobargs);
			} catch (Exception e) {
				logger.error("主机关联存储job异常", e);
				// 异常处理并更新日志
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		}
		// 本地存储只能关联一台主机
		else if ("LOCALFILE".equals(storage.get("storage.type")) || "LOCALBLOCK".equals(storage.get("storage.type"))) {
			// A local storage may have at most one host_storage_mount relation, so any existing
			// mount blocks a second host.
			List list = grid.searchResById2((String) params.get(STORAGE_ID), "host_storage_mount");
			if (list != null && list.size() > 0) {
				throw new SystemException(storage.get("storage.type") + "类型存储只能关联一台主机");
			}
		}
		// 其它类型存储
		else {
			// 日志
			logId = SystemLogUtil.saveLog(params.get("handlers"), params.get(HOST_ID).toString().toString(), "",
					params.get("handlers_ip"), "主机关联存储", "实际参数：" + params.toString(), "0",
					startid, "");
		}
		try {
			grid.addRelation(params.get(HOST_ID).toString(), params.get(STORAGE_ID).toString(), "host_storage_mount");
		} catch (Exception e) {
			logger.error("主机关联存储网格关系添加异常", e);
			// 异常处理并更新日志
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	@Override
	public Map<String, Object> unlinkStorage(Map<String, Object> params) {
		String startid = SystemUtil.getUUID();
		// 主机ID
		String hostId = (String) params.get(HOST_ID);
		// 存储ID
		String storageId = (String) params.get(STORAGE_ID);
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			ResParamUtil.checkResId("主机ID", hostId);
			ResParamUtil.checkResId("存储ID", storageId);
			// 解除'关联'验证：不能解除正在运行虚拟机的共享存储，即：如果此主机上有虚拟机使用此共享存储，则不能解除关联
			this.validateHostWhetherContainVmRunningOnStorage(hostId, storageId);
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			// 获取存储信息
			Map<String, String> storage = grid.getResInfo(storageId);
			// 本地存储和镜像存储不能解除关联
			if("LOCALBLOCK".equals(storage.get("storage.type").toUpperCase()) || "LOCALFILE".equals(storage.get("storage.type"))){
				throw new SystemException("本地存储无法解除关联");
			}
			// The storage with id "mirrors_storage" is refused by id, whatever its type.
			if ("mirrors_storage".equals(storage.get("storage.id"))) {
				throw new SystemException("镜像存储无法解除关联");
			}
			// Validation above runs before the transaction starts, so a rejected unlink never
			// opens one. The catch block still calls rollback.
			trans.start();
			// 删除网格信息中的关联关系
			this.getGridData().deleteRelation(hostId, storageId, "host_storage_mount");
			// 删除此存储的缓存标记
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			gridCache.deleteAttribute(hostId + "_" + storageId, "host.storage.online");
			// 如果集群默认共享存储与解除关联的共享存储相等且集群中的所有主机都不与此共享存储关联，则需要把集群默认存储置为空
			Map<String, String> hostMap = grid.getResInfo(hostId);
			String clusterId = hostMap.get("host.clusterid");
			String defaultClusterStorageId = (String) grid.getAttibuteValue(clusterId, "cluster.storage.defaultid");
			if (clusterId != null && !"".equals(clusterId)) {
				// The cluster default is cleared only when no host in the cluster still mounts
				// this storage. One remaining link keeps it.
				if (storageId.equals(defaultClusterStorageId)) {
					boolean flag = true;
					Map<String, String> searchParams = new HashMap<String, String>();
					searchParams.put("host.clusterid", clusterId);
					List<Map<String, String>> hostList = grid.searchResByType(searchParams, "host");
					for (Map<String, String> host : hostList) {
						boolean isExist = grid.isExistRelation(host.get("host.id"), storageId, "host_storage_mount");
						if (isExist) {
							flag = false;
							break;
						}
					}
					if (flag) {
						// 置空
						grid.setAttribute(clusterId, "cluster.storage.defaultid", "");
					}

				}
			}
			// 记录操作日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "解除存储关联",
					"实际参数：" + params.toString(), "0", startid, "");
			// 提交事务
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
			// 记录操作日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "解除存储关联",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	@Override
	public Map<String, Object> queryHosts(Map params) {
		IGridData grid = this.getGridData();
		Map<String, Object> resMap = new HashMap<String, Object>();
		String startid = SystemUtil.getUUID();
		try {
			// Every query is restricted to deploy state "2". This writes into the caller's map.
			params.put("host.deploy.state", "2");
			// Without either paging key the full matching list is returned. handlers and
			// handlers_ip are removed first so they are not treated as search filters.
			if (!params.containsKey("page.startnum") && !params.containsKey("page.everypagenum")) {
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>> list = grid.searchResBylike(params, "host");
				resMap.put("result", list);
			} else {
				String searchOrderby = (String) params.get("search.orderby");
				// Sort fields listed in fullSearchFieldName go through the sorted search,
				// descending by default. The register address sorts ascending by IP.
				if (fullSearchFieldName.contains(searchOrderby)) {
					String orderbyType = "DESC";
					if ("host.register.address".equals(searchOrderby)) {
						params.put("obj.ip", true);
						params.put("obj.type", "host.id");
						orderbyType = "ASC";
					}
					resMap = grid.searchSortForPage(params, orderbyType);
				} else {
					resMap = grid.searchResForPage(params, "host");
				}

			}

			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");

			for (Map<String, String> host : resList) {
				String hostId = host.get("host.id");
				// Connection state is not stored. It is computed from the live session on each
				// query.
				host.put("host.isconnected", String.valueOf(MessageManager.checkSession(hostId)));
				// 如果主机是openstack，则去关联openstack驱动表中去获取名称
				Object driverid = host.get("host.openstack.driverid");
				// Only hosts with a driver id get a driver name looked up from its resource info.
				if (driverid != null && !"".equals(driverid)) {
					Map<String, String> map = grid.getResInfo(driverid.toString());
					String dirveName = map.get("openstackdriver.name");
					host.put("host.openstack.name", dirveName);
				}
			}
			resMap.put("result", DataUtil.addNametoResInfo(resList));
		} catch (Exception e) {
			logger.error("查询主机业务层异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		resMap.put("startid", startid);
		return resMap;
	}

}

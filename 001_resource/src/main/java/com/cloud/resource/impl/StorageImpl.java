/*
 * Manages storage resources kept in the grid data service: it validates and registers new
 * storages, edits and deletes them, and answers queries about linked hosts, usage counts and
 * per-host storage distribution. initStorage and addStorage follow the same order. They validate
 * input and save a "1" failure log if validation throws, then save a "2" start log with a fresh
 * start id. Next they run a named job through JobRunUtil with that id, and addStorage then writes
 * the results inside a database transaction that is rolled back on error. The grid service is
 * looked up from Activator on every call rather than kept in a field. The LOCALBLOCK helpers at
 * the end refuse a host disk that is shared, mounted, a system disk, or already used before it can
 * become storage.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IStorage;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.StorageDistribution;
import com.cloud.resource.impl.fun.StorageUtil;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.MD5Util;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageImpl implements IStorage {
	private static final Logger logger = LoggerFactory.getLogger(StorageImpl.class);

	/**
	 * Without either paging key, the handler fields are removed from params and a fuzzy search
	 * over storage attributes returns the full list under "result". With either key present, the
	 * grid's paged search builds the whole response map. handlers and handlers_ip are read before
	 * removal so the failure log still has them.
	 */
	@Override
	public Map<String, Object> searchStorages(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		Object handlers = params.get("handlers");
		Object handlersIp = params.get("handlers_ip");
		try {
			// Both keys must be absent for the unpaged path; supplying only one of them still
			// selects the paged search.
			if (!params.containsKey("page.startnum") && !params.containsKey("page.everypagenum")) {
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>> list = grid.searchResBylike(params, "storage");
				resMap.put("result", list);
			} else {
				resMap = grid.searchResForPage(params, "storage");
			}
			return resMap;
		} catch (Exception exception) {
			logger.error("查询存储业务层异常：", exception);
			// The exception message is logged when present, otherwise the stack trace; the
			// rethrown SystemException carries only the message.
			String errorInfo = exception.getMessage() != null ? exception.getMessage() : SystemUtil.getStackTrace(exception);
			SystemLogUtil.saveLog(handlers, "", "", handlersIp, "查询存储",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(exception.getMessage());
		}
	}

	/**
	 * 初始化存储
	 * 
	 * @param params
	 *            <br/>
	 *            <li>磁盘设备[string] uuid</li><br/>
	 *            <li>目标主机[string] host.id</li><br/>
	 *            <li>存储类型[string] storage.type</li>
	 */
	@Override
	public Map<String, String> initStorage(Map params) {
		// Validation runs first, then a "storageInit" job on the target host prepares the device.
		// The returned map holds only "vglocation", and stays empty when the job reports none. No
		// grid resource is written here; the generated id only tags log entries.
		String storageLocation = null;
		Map<String, String> dbHost = null;
		String id = SystemUtil.getUUID();
		String uuid = null;
		String vglocation = "";
		Map<String, String> retMap = new HashMap<String, String>();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkNameLimitParam("存储名称", params.get("storage.name"), "storage");
			ResParamUtil.checkLenthParam("存储描述", params.get("storage.desc"));
			ResParamUtil.checkEnumParam("存储类型", params.get("storage.type"), "FCSAN,ISCSI,LOCALBLOCK");
			ResParamUtil.checkNotNullParam("目标主机", params.get("host.id"));
			DataUtil.checkHostSessionAvailable((String) params.get("host.id"));
			storageLocation = (String) params.get("storage.location");
			uuid = (String) params.get("uuid");
			// Initialization takes the device from uuid, so any non-blank storage.location is
			// refused here.
			if (storageLocation != null && !"".equals(storageLocation.trim())) {
				throw new SystemException("uuid与存储location不能同时有值");
			}
			// Only LOCALBLOCK gets the local-disk checks, which also reject a null or blank uuid.
			if ("LOCALBLOCK".equals(params.get("storage.type"))) {
				checkLocalBlockDev(uuid, (String) params.get("host.id"));
			}
			dbHost = grid.getResInfo(params.get("host.id").toString());
			if (dbHost == null || dbHost.isEmpty()) {
				throw new SystemException("主机不存在");
			}
		} catch (Exception e) {
			logger.error("添加存储校验异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), id, params.get("storage.name"),
					params.get("handlers_ip"), "添加存储", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// 保存系统日志，2代表开始，1代表失败
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), id, params.get("storage.name"),
				params.get("handlers_ip"), "添加存储-初始化PV-VG", "实际参数：" + params.toString(), "2", startid, "");
		try {

			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("hostId", dbHost.get("host.id"));
			// uuid is trimmed before it is sent to the job, so surrounding spaces in the request
			// never reach the host.
			jobparams.put("uuid", uuid.trim());
			jobparams.put("storageType", params.get("storage.type"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			// The start id ties this job run to the "2" log saved just above; a job failure is
			// passed with sysLogId to DataUtil.handleExceptionAndSysLog.
			Map<String, Object> retjo = JobRunUtil.executeJob("storageInit", jobargs);

			if (retjo.containsKey("vglocation")) {
				vglocation = (String) retjo.get("vglocation");
				retMap.put("vglocation", vglocation);
			}
		} catch (Exception e) {
			logger.error("初始化存储job异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return retMap;
	}

	/**
	 * 添加存储
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储名称[string] storage.name</li><br/>
	 *            <li>存储类型[string] storage.type</li><br/>
	 *            <li>存储描述[string] storage.desc(非必须)</li><br/>
	 *            <li>目标主机（连接主机）[string] host.id</li><br/>
	 *            <li>存储路径[DM_res_key string] storage.location</li><br/>
	 *            <li>MonitorIP[DM_res_key string] storage.ceph.monitorip(type为CEPH时必须)</li>
	 *            <br/>
	 *            <li>cep集群key [DM_res_key string] storage.ceph.adminkey(Monitor节点不存在时必须输入)</li>
	 * @return
	 */
	@Override
	public Map<String, Object> addStorage(Map params) {
		// Registration runs in three phases. Validation throws with a "1" log; a "storageAdd" job
		// probes the location on the host and may report the real storage id and sizes; a
		// transaction then writes the storage resource, its attributes and the host mount
		// relation. The returned storage.id can differ from the UUID generated here.
		String storageType = null;
		String storageThin = null;
		String storageLocation = null;
		Map<String, String> dbHost = null;
		String monitor = "";
		// Stays empty unless the type is CEPH, where it holds the comma-split monitor IPs.
		String[] ips = new String[] {};
		String id = SystemUtil.getUUID();
		String adminKey = "";
		// Set only from a CEPH job reply; it prefixes the final storage id and is the id of the
		// cephcluster resource.
		String cephClusterUUID = null;
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkNameLimitParam("存储名称", params.get("storage.name"), "storage");
			ResParamUtil.checkLenthParam("存储描述", params.get("storage.desc"));
			ResParamUtil.checkEnumParam("存储类型", params.get("storage.type"),
					"NFS,FCSAN,ISCSI,CEPH,GFS2,GLUSTERFS,LOCALFILE,LOCALBLOCK");
			ResParamUtil.checkNotNullParam("目标主机", params.get("host.id"));
			DataUtil.checkHostSessionAvailable((String) params.get("host.id"));
			adminKey = (String) params.get("storage.ceph.adminkey");
			storageType = (String) params.get("storage.type");
			String message = null;
			// The label only changes the wording of the not-null error for storage.location. For
			// FCSAN and ISCSI, lun.type "0" labels it an access path, and any other value labels
			// it a storage device.
			if ("FCSAN".equals(storageType) || "ISCSI".equals(storageType)) {
				if (params.get("lun.type") != null && "0".equals(params.get("lun.type"))) {
					message = "访问路径";
				} else {
					message = "存储设备";
				}
			} else if ("LOCALBLOCK".equals(storageType)) {
				message = "磁盘设备";
			} else {
				message = "访问路径";
			}
			ResParamUtil.checkNotNullParam(message, params.get("storage.location"));
			// The thin flag follows the type: block-style types are stored as "false", and file
			// and network types as "true".
			if ("FCSAN".equals(storageType) || "ISCSI".equals(storageType) || "LOCALBLOCK".equals(storageType)) {
				storageThin = "false";
			} else if ("NFS".equals(storageType) || "GFS2".equals(storageType) || "GLUSTERFS".equals(storageType)
					|| "CEPH".equals(storageType) || "LOCALFILE".equals(storageType)) {
				storageThin = "true";
			} else {
				throw new SystemException("存储类型'" + storageType + "'的精简特性未知");
			}
			storageLocation = (String) params.get("storage.location");
			// 非CEPH存储校验访问路径，CEPH存储校验monitorIP
			if (!"CEPH".equals(storageType)) {
				// The checks run in this order: bare "/" for NFS, any "//", trailing-slash
				// trimming, then the leading-slash rule. So "/data//" is rejected, while "/data/"
				// becomes "/data".
				if ("NFS".equals(storageType) && "/".equals(storageLocation)) {
					throw new SystemException("NFS访问路径不能为/");
				}
				if (storageLocation.indexOf("//") != -1) {
					throw new SystemException("访问路径中不能有'//");
				}
				// 去掉结尾的'/'或'\'
				while ((storageLocation.endsWith("/") || storageLocation.endsWith("\\"))
						&& storageLocation.length() > 1) {
					storageLocation = storageLocation.substring(0, storageLocation.length() - 1);
				}
				// A relative path such as "mnt/nfs" fails here, after trimming.
				if (!storageLocation.startsWith("/")) {
					throw new SystemException("访问路径必须以'/'开头");
				}
			} else {
				ResParamUtil.checkNotNullParam("CEPH存储MonitorIP", params.get("storage.ceph.monitorip"));
				// 拆分ip，进行校验
				ips = params.get("storage.ceph.monitorip").toString().split(",");
				for (String ip : ips) {
					String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
					if ("".equals(ip) || !ResParamUtil.isMatch(ipreg, ip)) {
						throw new SystemException("MonitorIP格式不正确");
					}
				}
				// 判断添加ceph类型的pool时在主机关联的ceph类型中是否存在相同的monitorip
				String sql = "select r.ID1, a.ATTRVALUE from modelattribute a, modelrelation r where a.ID = r.ID2 "
						+ "and a.ATTRNAME='storage.ceph.monitorip' and r.ID1=?";
				List<Map> hostCephs = grid.searchData(new Object[] { params.get("host.id") }, sql);
				if (hostCephs != null && hostCephs.size() > 0) {
					Map hostCeph = hostCephs.get(0);
					String old_ips = (String) hostCeph.get("ATTRVALUE");
					boolean isSameCephCluster = false;
					for (String ip : ips) {
						if (!"".equals(ip)) {
							if (old_ips != null && old_ips.indexOf(ip) >= 0) {
								isSameCephCluster = true;
								break;
							}
						}
					}
					if (!isSameCephCluster) {
						throw new SystemException("同一主机只能添加同一个ceph集群的pool");
					}
				}
				// 根据mon的IP地址，获取对应的物理主机
				for (String ip : ips) {
					List<Map<String, String>> netcards = grid.searchRes("netcard.ipaddress", ip);
					if (netcards.size() > 0) {
						monitor = netcards.get(0).get("netcard.hostid");
						break;
					}
				}
				// 校验ceph集群key
				if ((monitor == "") && (adminKey == null || "".equals(adminKey))) {
					throw new SystemException("Monitor节点不存在于资源池中时,需输入CEPH集群管理员密码");
				}
			}
			// 校验主机是否存在
			dbHost = grid.getResInfo(params.get("host.id").toString());
			if (dbHost == null || dbHost.isEmpty()) {
				throw new SystemException("主机不存在");
			}
			// 校验新添加的存储是否与原有的存储路径重复
			List<Map> sameLocationStore = grid.searchAttribute("storage.location", storageLocation);
			if (!"LOCALBLOCK".equals(params.get("storage.type")) && !"LOCALFILE".equals(params.get("storage.type"))
					&& sameLocationStore != null && !sameLocationStore.isEmpty()) {
				throw new SystemException("新添加存储的'访问路径'不能与现有存储相同");
			}

			if ("LOCALFILE".equals(params.get("storage.type"))) {
				Map<String, String> searchMap = new HashMap<String, String>();
				searchMap.put("storage.local.hostid", (String) params.get("host.id"));
				searchMap.put("storage.location", storageLocation);

				// The search combines storage.local.hostid with storage.location, so the same path
				// on a different host is allowed.
				List<Map<String, String>> storageList = grid.searchResByType(searchMap, "storage");
				if (!storageList.isEmpty()) {
					throw new SystemException(
							"主机" + params.get("host.id") + "已存在相同访问路径的LOCALFILE类型存储");
				}
			}

		} catch (Exception e) {
			logger.error("添加存储校验异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), id, params.get("storage.name"),
					params.get("handlers_ip"), "添加存储", "实际参数：" + paramsForLog(params), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// 保存系统日志，2代表开始，1代表失败
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), id, params.get("storage.name"),
				params.get("handlers_ip"), "添加存储", "实际参数：" + paramsForLog(params), "2", startid, "");
		String storageSize = "0";
		String storageUsedSize = "0";
		String storageDev = "";
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("hostId", dbHost.get("host.id"));
			// monitor and adminKey default to empty strings so the job receives the keys for every
			// type. Only CEPH overwrites them and adds storageid, the IP array and the raw IP
			// string.
			jobparams.put("monitor", "");
			jobparams.put("adminKey", "");
			if ("CEPH".equals(storageType)) {
				jobparams.put("storageid", id);
				jobparams.put("monitor", monitor);
				jobparams.put("monitorIP", ips);
				jobparams.put("ip", params.get("storage.ceph.monitorip"));
				jobparams.put("adminKey", adminKey);
			}
			jobparams.put("storageType", storageType);
			jobparams.put("storageLocation", storageLocation);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> retjo = JobRunUtil.executeJob("storageAdd", jobargs);
			// Each known "isright" code from the job maps to its own failure message. These
			// exceptions are caught below and passed with the start log id to
			// handleExceptionAndSysLog.
			if ("path".equals(retjo.get("isright"))) {
				throw new SystemException(storageLocation + "'访问路径不存在'");
			}

			if ("line".equals(retjo.get("isright"))) {
				throw new SystemException(storageLocation + "'存储不在线'");
			}

			if ("type".equals(retjo.get("isright"))) {
				throw new SystemException("访问路径与存储类型不一致");
			}
			if ("false".equals(retjo.get("isright"))) {
				throw new SystemException("'存储不在线'或'访问路径不存在'或'存储类型不匹配'");
			}
			if ("no pool".equals(retjo.get("isright"))) {
				throw new SystemException("未找到ceph池" + storageLocation);
			}
			if ("not avaliable".equals(retjo.get("isright"))) {
				throw new SystemException("认证创建失败,请查看monitorIP是否正确");
			}
			if ("ip not contain".equals(retjo.get("isright"))) {
				throw new SystemException("未在ceph监控节点获取到mon:" + retjo.get("ip"));
			}
			// A reply such as "storage.id:abc\n" replaces the generated id. CEPH gives "<cluster
			// uuid>_<pool>", e.g. "abc_rbd" for pool "rbd"; GLUSTERFS gives the MD5 of "abc";
			// other types use "abc" directly. The start log's OBJ_ID is then updated so the log
			// points at the final id.
			if (retjo.get("isright").toString().trim().startsWith("storage.id:")) {
				if ("CEPH".equals(storageType)) {
					cephClusterUUID = retjo.get("isright").toString().replace("storage.id:", "").replace("\n", "");
					id = cephClusterUUID + "_" + storageLocation;
				} else if ("GLUSTERFS".equals(storageType)) {
					id = retjo.get("isright").toString().replace("storage.id:", "").replace("\n", "");
					id = MD5Util.getMD5(id);
				} else {
					id = retjo.get("isright").toString().replace("storage.id:", "").replace("\n", "");
				}
				// update系统日志对象
				Map<String, String> updateParams = new HashMap<String, String>();
				updateParams.put("ID", sysLogId);
				updateParams.put("OBJ_ID", id);
				SystemLogUtil.updateLog(updateParams);
			}
			// Sizes default to "0" and the device to an empty string when the job reply omits
			// them.
			if (retjo.containsKey("storage.size")) {
				storageSize = (String) retjo.get("storage.size");
			}
			if (retjo.containsKey("storage.usedsize")) {
				storageUsedSize = (String) retjo.get("storage.usedsize");
			}
			if (retjo.containsKey("storage.dev")) {
				storageDev = (String) retjo.get("storage.dev");
			}
		} catch (Exception e) {
			logger.error("添加存储job异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		// Every grid write from here to commit shares one transaction, and trans.rollback() is
		// called if any of them throws.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			grid.addRes(id, (String) params.get("storage.name"), "storage", (String) params.get("storage.desc"));
			grid.setAttribute(id, "storage.type", "String", storageType);
			grid.setAttribute(id, "storage.thin", "Boolean", storageThin);
			grid.setAttribute(id, "storage.location", "String", storageLocation);
			grid.setAttribute(id, "storage.use.type", "String", "main");
			String fileType = "";
			if ("CEPH".equals(storageType)) {
				fileType = "network";
				grid.setAttribute(id, "storage.ceph.poolname", "String", storageLocation);
				grid.setAttribute(id, "storage.ceph.monitorip", "String",
						(String) params.get("storage.ceph.monitorip"));
				grid.setAttribute(id, "storage.ceph.key", "String",
						(String) params.get("storage.ceph.adminkey"));
				grid.setAttribute(id, "storage.cephcluster.id", "String", cephClusterUUID);
				// The cephcluster resource is created only when getEntity finds none for this
				// cluster id, so later pools of that cluster just reference it through
				// storage.cephcluster.id. Its name is the raw monitor IP string.
				Map<String, String> cephClusterObj = grid.getEntity(cephClusterUUID);
				if (cephClusterObj == null) {
					String cephClusterName = (String) params.get("storage.ceph.monitorip");
					grid.addRes(cephClusterUUID, cephClusterName, "cephcluster", "");
					grid.setAttribute(cephClusterUUID, "cephcluster.keyring",
							(String) params.get("storage.ceph.adminkey"));
					grid.setAttribute(cephClusterUUID, "cephcluster.monitorips",
							(String) params.get("storage.ceph.monitorip"));
				}
			} else {
				// The non-Ceph file type is derived from the thin flag, "true" giving "file" and
				// "false" giving "block": NFS becomes "file" and FCSAN becomes "block".
				fileType = "true".equals(storageThin) ? "file" : "block";
			}
			grid.setAttribute(id, "storage.file.type", "String", fileType);
			grid.setAttribute(id, "storage.io.auth", "String", "wr");
			// The size is stored as the job reported it, or the default "0" when it reports none.
			// A non-numeric size makes parseLong throw, and the whole transaction rolls back.
			grid.setAttribute(id, "storage.size", "Long",
					String.valueOf(Long.parseLong(storageSize)));
			grid.setAttribute(id, "storage.usedsize", "Long", storageUsedSize);
			// Local types record their owning host; the LOCALFILE duplicate search above looks
			// storages up by this attribute.
			if ("LOCALFILE".equals(storageType) || "LOCALBLOCK".equals(storageType)) {
				grid.setAttribute(id, "storage.local.hostid", "String", (String) params.get("host.id"));
			}
			if (!"".equals(storageDev))
				grid.setAttribute(id, "storage.dev", "String", storageDev);
			// The mount relation has the host as ID1 and the storage as ID2; its online flag is
			// stored on the id "<hostId>_<storageId>".
			grid.addRelation((String) params.get("host.id"), id, "host_storage_mount");
			grid.setAttribute(params.get("host.id") + "_" + id, "host.storage.online", "Boolean",
					"true");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("添加存储DB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		// The caller gets the start id for following the job log, plus the id under which the
		// storage was saved.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("storage.id", id);
		resultMap.put("startid", startid);
		resultMap.put("result", dataMap);
		return resultMap;
	}

	// 日志中隐藏CEPH集群管理员密钥
	private String paramsForLog(Map params) {
		// Working on a copy leaves the caller's map holding the real key; a null adminkey is left
		// as null.
		Map logParams = new HashMap(params);
		if (logParams.get("storage.ceph.adminkey") != null) {
			logParams.put("storage.ceph.adminkey", "******");
		}
		return logParams.toString();
	}

	/**
	 * 
	 * 修改存储 Function: modifyStorage
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储名称[string] storage.name</li><br/>
	 *            <li>存储描述[string] storage.desc</li><br/>
	 *            <li>存储路径[string] storage.location</li><br/>
	 */
	@Override
	public Map<String, String> modifyStorage(Map params) {
		// Each field is updated only when its key is present. All updates and the success log
		// share one transaction, and the only return is null.
		String resName = "";
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			// checkResId returns the current resource name. It is compared with the requested name
			// so that name validation and the write run only on a real rename.
			resName = ResParamUtil.checkResId("存储编号", params.get("storage.id"));
			String id = (String) params.get("storage.id");
			if (params.containsKey("storage.name") && !resName.equals(params.get("storage.name"))) {
				ResParamUtil.checkNameLimitParam("存储名称", params.get("storage.name"), "storage");
				grid.setAttribute(id, "storage.name", "String", params.get("storage.name").toString());
			}
			if (params.containsKey("storage.desc")) {
				ResParamUtil.checkLenthParam("存储描述", params.get("storage.desc"));
				grid.setAttribute(id, "storage.desc", "String", params.get("storage.desc").toString());
			}
			if (params.containsKey("storage.location")) {
				ResParamUtil.checkNotNullParam("存储路径", params.get("storage.location"));
				Map<String, String> storageInfo = grid.getResInfo(id);
				// A location change is refused while any VM or backup references this storage.
				// Resubmitting the current location skips these checks and rewrites the same
				// value.
				if (!params.get("storage.location").equals(storageInfo.get("storage.location"))) {
					List<Map> vmList = grid.searchAttribute("vm.storageid", id);
					if (vmList != null && vmList.size() > 0) {
						throw new SystemException("该存储上有虚拟机存在，不能修改访问路径");
					}
					List<Map> backupList = grid.searchAttribute("backup.storage", id);
					if (backupList != null && backupList.size() > 0) {
						throw new SystemException("该存储上有备份存在，不能修改访问路径");
					}
				}
				grid.setAttribute(id, "storage.location", "String",
						params.get("storage.location").toString());
			}
			// Status "0" is written on the success path, inside the transaction, before commit.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"), resName,
					params.get("handlers_ip"), "修改存储信息", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改存储业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"), resName,
					params.get("handlers_ip"), "修改存储信息", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	/**
	 * 删除指定存储
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储uuid[DM_res_key string] storage.id</li>
	 * @return
	 */
	@Override
	public Map<String, String> deleteStorage(Map params) {
		// Every refusal check runs before trans.start(), and the transaction covers only the
		// deletes and the success log. The checks run in order: image storage, VMs or templates,
		// backups, share disks, blank disks, then the HA fibre-channel role.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		Map<String, String> resInfo = null;
		String storageId = null;
		String storageName = null;
		try {
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			storageName = ResParamUtil.checkResId("存储编号", params.get("storage.id"));
			storageId = (String) params.get("storage.id");
			resInfo = grid.getResInfo((String) params.get("storage.id"));
			// A storage whose use type is "seconds" is treated as an image storage and is never
			// deleted here.
			if ("seconds".equals(resInfo.get("storage.use.type"))) {
				throw new SystemException("禁止删除镜像存储");
			}
			List storevms = grid.searchAttribute("vm.storageid", params.get("storage.id").toString());
			if (storevms != null && storevms.size() > 0) {
				throw new SystemException("该存储上有'虚拟机'或'虚拟机'模板'存在，禁止删除!");
			}
			List storebackups = grid.searchAttribute("backup.storage", params.get("storage.id").toString());
			if (storebackups != null && storebackups.size() > 0) {
				// Only the first backup is looked up, so that the message can name its VM.
				Map<String, String> checkBackupMap = (Map<String, String>) storebackups.get(0);
				String backupId = checkBackupMap.get("ID");
				Map<String, String> backupMap = grid.getResInfo(backupId);
				throw new SystemException(
						"该存储上有虚拟机备份存在," + "此虚拟机编号为:[" + backupMap.get("backup.vmid") + "]," + "请删除备份后再尝试删除存储!");
			}
			// 校验存储上是否存在共享盘
			Map<String, String> searchMap = new HashMap<String, String>();
			searchMap.put("vdisk.storageid", params.get("storage.id").toString());
			searchMap.put("vdisk.dev.type", "sharedisk");
			List<Map<String, String>> storageShareDisk = grid.searchResByType(searchMap, "vdisk");
			if (storageShareDisk.size() > 0) {
				throw new SystemException("该存储上有共享盘存在，禁止删除!");
			}

			// 校验存储上是否存在未关联虚拟机的空白盘
			searchMap.put("vdisk.dev.type", "disk");
			List<Map<String, String>> storageDisk = grid.searchResByType(searchMap, "vdisk");
			for (Map<String, String> map : storageDisk) {
				String vmId = map.get("vdisk.vmid");
				if (vmId == null || "".equals(vmId)) {
					throw new SystemException("该存储上存在磁盘编号为【" + map.get("vdisk.id") + "】的空白盘,请先删除该空白盘再删除存储!");
				}
			}

			// 校验存储的HA设置,FC类型存储可以设置为HA光纤存储
			List<Map<String, String>> haclusterStoreList = grid.searchRes("cluster.ha.fcstorageid",
					params.get("storage.id").toString());
			if (haclusterStoreList != null && haclusterStoreList.size() > 0) {
				Object otherCluseterName = haclusterStoreList.get(0).get("cluster.name");
				throw new SystemException(
						"存储已被集群'" + otherCluseterName + "',设置为HA光纤存储！你需要修改集群的HA设置后,才能除该存储!");
			}

			// 校验存储是否为集群系统默认存储,如果是,则清除集群引用
			List<Map<String, String>> clusterList = grid.searchRes("cluster.storage.defaultid",
					params.get("storage.id").toString());
			// Being a cluster's default storage does not block deletion. The first matching
			// cluster's default id is set to an empty string, and this happens before
			// trans.start().
			if (clusterList != null && clusterList.size() > 0) {
				Object clusterId = clusterList.get(0).get("cluster.id");
				grid.setAttribute((String) clusterId, "cluster.storage.defaultid", "String", "");
			}

			trans.start();

			// 若为该ceph集群的最后一个存储,同时删除ceph集群
			String cephclusterUUID = resInfo.get("storage.cephcluster.id");
			if ((cephclusterUUID != null) && (!"".equals(cephclusterUUID.trim()))) {
				List<Map> sameCephStorage = grid.searchAttribute("storage.cephcluster.id", cephclusterUUID);
				if (sameCephStorage != null && sameCephStorage.size() == 1) {
					grid.deleteResInfo(cephclusterUUID);
				}
			}
			// Relations that point at the storage as ID2, such as host mounts, are removed before
			// the resource itself.
			grid.deleteAllRelationsById2(storageId);
			grid.deleteResInfo(storageId);
			SystemLogUtil.saveLog(params.get("handlers"), storageId, storageName, params.get("handlers_ip"),
					"删除存储", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除存储业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"),
					resInfo != null ? resInfo.get("storage.name") : "", params.get("handlers_ip"),
					"删除存储", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	/**
	 * 查询存储关联主机信息
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储编号[DM_res_key string] storage.id</li><br/>
	 * @return
	 */
	@Override
	public Map<String, Object> searchLinkHostByStorageId(Map<String, String> params) {
		// Lists the hosts mounted on the storage by following host_storage_mount relations where
		// the storage is ID2, then adds names through DataUtil.addNametoResInfo. resInfo is
		// fetched only so that a failure log can carry the storage name.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map resMap = new HashMap();
		Map resInfo = null;
		try {
			ResParamUtil.checkResId("存储编号", params.get("storage.id"));
			String storageId = params.get("storage.id");
			resInfo = grid.getResInfo(storageId);
			List list = grid.searchResById2(storageId, "host_storage_mount");
			resMap.put("result", list);

			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		} catch (Exception exception) {
			logger.error("查询存储磁联主机业务层异常", exception);
			String errorInfo = exception.getMessage() != null ? exception.getMessage() : SystemUtil.getStackTrace(exception);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"),
					resInfo != null ? resInfo.get("storage.name") : "", params.get("handlers_ip"),
					"查询存储磁联主机", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(exception.getMessage());
		}
	}

	/**
	 * 存储资源统计
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储编号[string] storage.id</li><br/>
	 * @return
	 */
	@Override
	public Map<String, Object> storageResStatistics(Map<String, String> params) {
		// Runs four count queries keyed by the storage id and fills "result" with
		// storage.host.num, storage.cluster.num, storage.vm.num and storage.sharedisk.num. A key
		// is added only when its query returns exactly one non-null row, and its value is read
		// from the upper-case COUNTSIZE column.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map countMap = new HashMap();
		Map resInfo = null;
		try {
			ResParamUtil.checkResId("存储编号", params.get("storage.id"));
			String storageId = params.get("storage.id");
			resInfo = grid.getResInfo(storageId);
			// 获取存储连接主机的个数
			String sql = "select count(r.id1) countsize from modelrelation r where r.relation_type='host_storage_mount' and r.id2=?";
			List<Map> hostnums = grid.searchData(new Object[] { storageId }, sql);
			if (hostnums != null && hostnums.size() == 1 && hostnums.get(0) != null) {
				Map hostnum = hostnums.get(0);
				countMap.put("storage.host.num", hostnum.get("COUNTSIZE"));
			}

			// 获取存储链接集群的个数
			sql = "select count(distinct a.attrvalue) countsize from modelrelation r,modelattribute a where r.id1=a.id and a.attrname='host.clusterid' and a.attrvalue != ''"
					+ " and r.relation_type='host_storage_mount' and r.id2=?";
			// Clusters are counted as distinct non-empty host.clusterid values among the mounted
			// hosts, so two hosts in one cluster count as 1.
			List<Map> clusternums = grid.searchData(new Object[] { storageId }, sql);
			if (clusternums != null && clusternums.size() == 1 && clusternums.get(0) != null) {
				Map clusternum = clusternums.get(0);
				countMap.put("storage.cluster.num", clusternum.get("COUNTSIZE"));
			}

			// 获取存储上存在虚拟机的个数
			sql = "select count(a.id) countsize from modelattribute a where a.attrname='vm.storageid' and a.attrvalue=? "
					+ " and not exists (select a1.id from modelattribute a1 where a1.id=a.id and a1.attrname='vm.istemplate' and a1.attrvalue='true')";
			// VMs whose vm.istemplate is "true" are left out of the VM count.
			List<Map> vmnums = grid.searchData(new Object[] { storageId }, sql);
			if (vmnums != null && vmnums.size() == 1 && vmnums.get(0) != null) {
				Map vmnum = vmnums.get(0);
				countMap.put("storage.vm.num", vmnum.get("COUNTSIZE"));
			}

			// 获取存储上存在的共享磁盘个数
			sql = "select count(id) countsize from modelattribute a where  attrname='vdisk.storageid' and attrvalue=? and exists(select * from modelattribute b where"
					+ " a.id=b.id and attrname='vdisk.dev.type' and attrvalue='sharedisk')";
			// A vdisk counts as shared only when it also has vdisk.dev.type "sharedisk".
			List<Map> sharedisknums = grid.searchData(new Object[] { storageId }, sql);
			if (sharedisknums != null && sharedisknums.size() == 1 && sharedisknums.get(0) != null) {
				Map sharedisknum = sharedisknums.get(0);
				countMap.put("storage.sharedisk.num", sharedisknum.get("COUNTSIZE"));
			}
		} catch (Exception exception) {
			logger.error("存储资源统计业务层异常：", exception);
			String errorInfo = exception.getMessage() != null ? exception.getMessage() : SystemUtil.getStackTrace(exception);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"),
					resInfo != null ? resInfo.get("storage.name") : "", params.get("handlers_ip"),
					"存储资源统计", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(exception.getMessage());
		}
		Map resMap = new HashMap();
		resMap.put("result", countMap);
		return resMap;
	}

	/**
	 * 
	 * 获取存储快照总量备份总量 Function: storeStatistcs
	 * 
	 * @param params
	 * @return
	 */
	@Override
	public Map<String, Object> storeStatistcs(Map<String, String> params) {
		// Loads lookup data first: all storages, VM disks with their VM names, share disks,
		// snapshots, backups and template ids. It then groups the non-NFS storages by host and
		// sends them to a "storageDistribution" job. The reply's "resultMap" list is split into
		// file, block and network ids and infos, which StorageDistribution turns into "result".
		// Without a resultMap, the returned map is empty.
		Map<String, Object> result = new HashMap<String, Object>();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, List<Map<String, String>>> storagesInfo = new HashMap<>();
		List<Map<String, String>> storages = grid.searchResByType(null, "storage");
		// 查询虚拟机磁盘
		List<Map> vmdisk = grid.searchData(null,
				"SELECT vmdisk.diskId , vmdisk.vmId ,vm.ATTRVALUE FROM (SELECT id diskId ,ATTRVALUE vmId FROM modelattribute WHERE ATTRNAME='vdisk.vmid') vmdisk "
						+ "LEFT JOIN modelattribute vm  ON vmdisk.vmId = vm.ID " + "WHERE vm.ATTRNAME='vm.name'");
		// 查询共享盘
		List<Map> sharedisk = grid.searchData(null,
				" SELECT sharedisk.sharediskId , shareinfo.ATTRVALUE from (SELECT ID sharediskId FROM modelattribute WHERE ATTRNAME='vdisk.dev.type'"
						+ " AND ATTRVALUE='sharedisk') sharedisk LEFT JOIN modelattribute shareinfo ON shareinfo.ID = sharedisk.sharediskId WHERE shareinfo.ATTRNAME='vdisk.name'"
						+ "");
		// 查询快照
		List<Map> snapshot = grid.searchData(null,
				"SELECT snapshotInfo.snapshotId , snapshotInfo.snapshotVmid , vm.ATTRVALUE FROM (SELECT ID snapshotId , ATTRVALUE snapshotVmid from modelattribute "
						+ "WHERE ATTRNAME='SNAPSHOT.vmid') snapshotInfo LEFT JOIN modelattribute vm ON vm.ID = snapshotInfo.snapshotVmid WHERE vm.ATTRNAME='vm.name'"
						+ "");
		// 查询虚拟机备份
		List<Map> backup = grid.searchData(null, "SELECT backupInfo.backupId, backupInfo.backupVmid, "
				+ "backupInfo.backupDiskNum, vm.ATTRVALUE FROM ( SELECT a.ID AS backupId, "
				+ "a.ATTRVALUE AS backupVmid, b.ATTRVALUE AS backupDiskNum FROM modelattribute a, "
				+ "modelattribute b WHERE a.ATTRNAME = 'backup.vmid' "
				+ "AND b.ATTRNAME = 'backup.disksuffixlist' AND a.ID = b.ID ) backupInfo "
				+ "LEFT JOIN modelattribute vm " + "ON vm.id = backupInfo.backupVmid "
				+ "WHERE vm.ATTRNAME = 'vm.NAME'");
		// Each backup with a non-empty disk suffix list gets "backupDisk", built from the VM id,
		// the suffix, ".bak." and the first eight characters of the backup id. For VM "vm1",
		// suffixes "a,b" and backup id "0123456789", this gives "vm1a.bak.01234567" and
		// "vm1b.bak.01234567".
		for (Map map2 : backup) {
			List<String> disksuffixlist = new ArrayList<>();
			if (map2.containsKey("BACKUPDISKNUM") && !"".equals((String) map2.get("BACKUPDISKNUM"))) {
				String disksuffix = (String) map2.get("BACKUPDISKNUM");
				String[] disksuffixlistArr = disksuffix.split(",");
				for (String suffix : disksuffixlistArr) {
					disksuffixlist.add(map2.get("BACKUPVMID") + suffix + ".bak."
							+ ((String) map2.get("BACKUPID")).substring(0, 8));
				}
				map2.put("backupDisk", disksuffixlist);
			}
		}
		// 查询存储上模板
		List<Map> template = grid.searchData(null,
				"SELECT ID FROM modelattribute WHERE ATTRNAME='vm.type' AND ATTRVALUE='temp' ");
		// 模板id列表
		List templateList = new ArrayList();
		// Template ids are those resources whose vm.type is "temp".
		for (Map map2 : template) {
			templateList.add(map2.get("ID"));
		}

		Map<String, List<String>> hostStorageParams = null;
		int hostCount = 0;
		try {
			hostStorageParams = DataUtil.findHostListByStorageDistribute();
			// hostCount counts every host in the distribution map, including hosts left with an
			// empty list once NFS storages are skipped.
			for (String host : hostStorageParams.keySet()) {
				List<String> storageIds = hostStorageParams.get(host);
				hostCount++;
				List<Map<String, String>> storageInfo = new ArrayList<>();
				for (String storageId : storageIds) {
					// The break leaves only the inner scan, after the first matching non-NFS
					// storage is taken. Storages with no storage.type, or with type NFS, are never
					// added.
					for (Map<String, String> storage : storages) {
						if (storageId.equals(storage.get("storage.id"))) {
							if (storage.get("storage.type") != null) {
								if (!"NFS".equals(storage.get("storage.type"))) {
									// 获取存储快照总量备份总量需要存储信息
									storageInfo.add(storage);
									break;
								}
							}
						}
					}
				}

				storagesInfo.put(host, storageInfo);
			}
		} catch (Exception e) {
			logger.error("获取存储信息接口异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "获取存储资源", "实际参数：",
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
				"获取存储信息", "实际参数：" + params.toString(), "2", startid, "");
		List<Map<String, Object>> reslist = new ArrayList<Map<String, Object>>();
		try {

			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("storagesInfo", storagesInfo);
			jobparams.put("hostCount", hostCount);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			Map<String, Object> resultMap = JobRunUtil.executeJob("storageDistribution", jobargs);
			Object res = resultMap.get("resultMap");
			if (res != null) {
				reslist = (List<Map<String, Object>>) res;
				List<Object> totalFileList = new ArrayList<Object>();
				List<Object> totalBlockList = new ArrayList<Object>();
				List<Object> totalNetworkList = new ArrayList<Object>();

				List<Object> totalFileidList = new ArrayList<Object>();
				List<Object> totalBlockidList = new ArrayList<Object>();
				List<Object> totalNetworkidList = new ArrayList<Object>();
				for (Map<String, Object> mapInfo : reslist) {
					// 针对不同的存储类别，获取不同的map集合信息
					List<String> filestoreidList = new ArrayList<String>();
					List<String> fileinfoList = new ArrayList<String>();
					List<String> blkstoreidList = new ArrayList<String>();
					List<String> blockinfoList = new ArrayList<String>();
					List<String> networkstoreidList = new ArrayList<String>();
					List<String> networkinfoList = new ArrayList<String>();
					// 针对不同的存储类别，操作不同的存储类别
					if (mapInfo.get("filestoreid") != null && mapInfo.get("fileinfo") != null) {
						filestoreidList = (List<String>) mapInfo.get("filestoreid");
						fileinfoList = (List<String>) mapInfo.get("fileinfo");
					}

					if (mapInfo.get("blkstoreid") != null && mapInfo.get("blockinfo") != null) {
						blkstoreidList = (List<String>) mapInfo.get("blkstoreid");
						blockinfoList = (List<String>) mapInfo.get("blockinfo");
					}

					if (mapInfo.get("networkstoreid") != null && mapInfo.get("networkinfo") != null) {
						networkstoreidList = (List<String>) mapInfo.get("networkstoreid");
						networkinfoList = (List<String>) mapInfo.get("networkinfo");
					}

					totalFileidList.addAll(filestoreidList);
					totalFileList.addAll(fileinfoList);

					totalBlockidList.addAll(blkstoreidList);
					totalBlockList.addAll(blockinfoList);

					totalNetworkList.addAll(networkinfoList);
					totalNetworkidList.addAll(networkstoreidList);
				}
				// 数据结构不同，解析不同（1.文件类型存储：fileinfo;2.块类型存储：blockinfo;3.网络类型存储：networkinfo）
				// 针对不同的存储类型，计算不同的资源统计
				StorageDistribution storageDistribution = new StorageDistribution();
				storageDistribution.getFileStoreInfo(totalFileidList, totalFileList, grid, vmdisk, sharedisk, snapshot,
						backup, templateList);
				storageDistribution.getBlockStoreInfo(totalBlockidList, totalBlockList, grid, vmdisk, sharedisk, snapshot,
						backup, templateList);
				storageDistribution.getNetworkStoreInfo(totalNetworkidList, totalNetworkList, grid, vmdisk, sharedisk,
						snapshot, backup, templateList);
				List<Map<String, Object>> resLists = storageDistribution.resList;
				result.put("result", resLists);
				return result;
			}
		} catch (Exception e) {
			logger.error("获取存储快照总量备份总量异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}

		return result;
	}

	/**
	 * 查询存储关联主机或者虚机信息
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储编号[DM_res_key string] storage.id</li><br/>
	 *            <li>设备状态[string] host.deploy.state</li><br/>
	 *            <li>在线状态[string] host.online</li><br/>
	 *            <li>CPU性能[DM_res_key string] host.cpu</li><br/>
	 *            <li>内存大小[DM_res_key string] host.mem</li><br/>
	 *            <li>关联网络[DM_res_key string] host.netcard</li><br/>
	 *            <li>存储类型[string] host.storage</li><br/>
	 * @return
	 */
	@Override
	public Map<String, Object> searchLinkHostOrVm(Map<String, String> params) {
		// VM-related keys are removed so they cannot act as filters in
		// StorageUtil.searchStorageHostOrVm, which is given relationType host_storage_mount.
		// params is changed in place, so the caller's map loses these keys and gains relationType.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map resMap = new HashMap();
		Map resInfo = null;
		try {
			ResParamUtil.checkResId("存储编号", params.get("storage.id"));

			params.remove("vm.id");
			params.remove("vmId");
			params.remove("vmVdiskSize");
			String storageId = params.get("storage.id");
			// 查询存储下的主机或者虚机
			params.put("relationType", "host_storage_mount");
			resInfo = grid.getResInfo(storageId);
			resMap = StorageUtil.searchStorageHostOrVm(params);
			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		} catch (Exception exception) {
			logger.error("查询存储磁联主机业务层异常", exception);
			String errorInfo = exception.getMessage() != null ? exception.getMessage() : SystemUtil.getStackTrace(exception);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"),
					resInfo != null ? resInfo.get("storage.name") : "", params.get("handlers_ip"),
					"查询存储磁联主机", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(exception.getMessage());
		}
	}

	/**
	 * 查询存储未关联主机列表
	 * 
	 * @param params
	 *            <br/>
	 *            <li>存储编号[DM_res_key string] storage.id</li><br/>
	 *            <li>设备状态[string] host.deploy.state</li><br/>
	 *            <li>在线状态[string] host.online</li><br/>
	 *            <li>CPU性能[DM_res_key string] host.cpu</li><br/>
	 *            <li>内存大小[DM_res_key string] host.mem</li><br/>
	 *            <li>关联网络[DM_res_key string] host.netcard</li><br/>
	 *            <li>存储类型[string] host.storage</li><br/>
	 * @return
	 */
	@Override
	public Map<String, Object> searchUnLinkHost(Map<String, String> params) {
		// Reads the storage id from "storageId" and filters hosts to deploy state "2" before the
		// SQL search. The handler keys are removed so they are not turned into attribute filters.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		Map resInfo = null;
		try {
			ResParamUtil.checkResId("存储编号", params.get("storageId"));
			params.remove("handlers_ip");
			params.remove("handlers");
			String storageId = params.get("storageId");
			resInfo = grid.getResInfo(storageId);
			params.put("host.deploy.state", "2");// 按主机部署状态过滤
			resMap = searchUnLinkHostSql(params);
			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		} catch (Exception exception) {
			logger.error("查询存储磁联主机业务层异常", exception);
			String errorInfo = exception.getMessage() != null ? exception.getMessage() : SystemUtil.getStackTrace(exception);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"),
					resInfo != null ? resInfo.get("storage.name") : "", params.get("handlers_ip"),
					"查询存储磁联主机", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(exception.getMessage());
		}
	}

	/**
	 * Folds attribute rows into one map per object, starting a new map whenever the ID changes, so
	 * rows for the same ID must be adjacent. Rows (A,name,x), (A,type,y), (B,name,z) become
	 * [{name=x, type=y}, {name=z}], and an empty list gives an empty result.
	 */
	private List transAttrsToObjectMapList(List<Map> list) {
		List resList = new ArrayList();
		String crrentId = null;
		HashMap crrentMap = new HashMap();
		for (Map map : list) {
			if (crrentId == null) {
				crrentId = (String) map.get("ID");
			}
			if (crrentId.equals(map.get("ID"))) {
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			} else {
				resList.add(crrentMap);
				crrentMap = new HashMap();
				crrentId = (String) map.get("ID");
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}
		}
		// The last object's map is added here because the loop only adds a map when the next ID
		// begins.
		if (crrentMap != null && crrentMap.size() > 0 && list.size() > 0) {
			resList.add(crrentMap);
		}
		return resList;
	}

	/**
	 * 查询存储未关联的主机列表
	 */
	public Map<String, Object> searchUnLinkHostSql(Map<String, String> searchParams) {
		// Runs two queries. The first is a paged query for ids of host elements with no relation
		// to the storage, filtered by the remaining params. The second loads all attributes of
		// those ids. Paging and routing keys are removed from searchParams first, so only
		// attribute filters remain.
		Map<String, Object> resMap = new HashMap();
		String startnum = searchParams.get("page.startnum");
		String everypagenum = searchParams.get("page.everypagenum");
		String storageId = searchParams.get("storageId");
		searchParams.remove("page.startnum");
		searchParams.remove("page.everypagenum");
		searchParams.remove("storageId");
		searchParams.remove("handlers_ip");
		searchParams.remove("handlers");
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			// startnum must lie between 1 and 1000000000 and everypagenum between 1 and 30; both
			// are parsed again below for the page bounds.
			ResParamUtil.checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
			ResParamUtil.checkIntegerParam("每页数量", everypagenum, 1, 30);
			String sql = "select m.id from ";
			String conditionSql = "modelelement m where 1=1 ";
			String orderbySql = "order by createtime DESC";
			List<Object> sqlParamList = new ArrayList<Object>();
			if ((searchParams != null) && (!searchParams.isEmpty())) {
				Iterator itr = searchParams.keySet().iterator();
				int i = 1;
				// Each filter adds a derived table s1, s2, … and a join m.id=sN.id. A blank value
				// matches an empty attribute exactly. Any other value, after
				// SystemUtil.checkSqlParam, matches with LIKE "%value%", and its parameters are
				// appended in placeholder order.
				while (itr.hasNext()) {
					String key = (String) itr.next();
					String value = searchParams.get(key);
					if (value != null) {
						if ("".equals(value.trim())) {
							sql = sql + "(select id from modelattribute where attrname=? and attrvalue ='') s" + i
									+ "," + "";
							sqlParamList.add(key);
						} else {
							value = SystemUtil.checkSqlParam(value);
							sql = sql + "(select id from modelattribute where attrname=? and attrvalue like ?) s" + i
									+ "," + "";
							sqlParamList.add(key);
							sqlParamList.add("%" + value + "%");
						}
					}
					conditionSql = conditionSql + " and m.id=s" + i + ".id " + "";
					i++;
				}
			}
			// The final parameters follow the clause order: "host" for m.subtype, then storageId
			// for the NOT EXISTS subquery. That subquery drops any element that has a relation to
			// the storage as ID2.
			String notExistsModelrelation = "AND NOT EXISTS ( SELECT DISTINCT ID1 AS ID FROM modelrelation b WHERE b.id2 = ? AND b.id1 = m.id )";
			sql = sql + conditionSql + "and m.subtype=? " + notExistsModelrelation + orderbySql;
			sqlParamList.add("host");
			sqlParamList.add(storageId);
			// The end bound is the start plus the page size, e.g. start 1 with 10 per page gives
			// bounds 1 and 11.
			Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum),
					Integer.parseInt(startnum) + Integer.parseInt(everypagenum));
			String count = (String) pageMap.get("count");
			List<Map> resIdMaplist = (List<Map>) pageMap.get("result");
			List<String> resIdList = new ArrayList<String>();
			List<Map> resultList = null;
			if ((resIdMaplist != null) && (resIdMaplist.size() > 0)) {
				StringBuffer pix = new StringBuffer();
				for (Map map : resIdMaplist) {
					resIdList.add((String) map.get("ID"));
					// One placeholder is added per id and the trailing comma is then cut, so three
					// ids give "?,?,?".
					pix.append("?,");
				}
				String prep = pix.toString();
				prep = prep.substring(0, prep.length() - 1);
				String searchAttrSql = "select attr.* from modelelement m,modelattribute attr where m.id=attr.id and attr.id in("
						+ prep + ") " + orderbySql;
				db.setSQL(searchAttrSql);
				db.setParameters(resIdList.toArray());
				ResultSet rs = db.executeOnlineQuery();
				List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
				// The attribute query reuses the createtime ordering, and
				// transAttrsToObjectMapList groups consecutive rows that share an ID.
				resultList = transAttrsToObjectMapList(rsList);
			} else {
				resultList = new ArrayList();
			}
			resMap.put("dataCount", count);
			resMap.put("result", resultList);
			return resMap;
		} catch (Exception exception) {
			throw new SystemException(exception.getMessage());
		} finally {
			// The connection is closed on both the success and the failure path.
			if (db != null)
				db.close();
		}
	}

	// 校验LOCALBLOCK主机是否是本地磁盘
	public void checkLocalBlockDev(String dev, String hostId) {
		// The checks run in order. The disk resource "<hostId>_<dev>" must be neither shared nor
		// mounted. No host disk sharing its base name may sit at "/", "/boot" or swap, or be used
		// by distributed storage. No storage on the host may already use "/dev/<dev>". Partitions
		// of the disk may be neither mounted nor used as storage.
		if ((dev == null) || ("".equals(dev.trim()))) {
			throw new SystemException("磁盘设备不能为空");
		}
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> diskInfo = grid.getResInfo(hostId + "_" + dev);
		if ("true".equals(diskInfo.get("disk.isshared"))) {
			throw new SystemException("磁盘不是本地磁盘,不能创建成LOCALBLOCK存储");
		}
		if ((diskInfo.get("disk.mount") != null) && (!"".equals(diskInfo.get("disk.mount")))) {
			throw new SystemException("磁盘已经被挂载使用,不能创建成LOCALBLOCK存储");
		}

		List<Map<String, String>> hostDisk = grid.searchRes("disk.hostid", hostId);
		Map<String, Object> allDiskMap = isSystemDisk(hostDisk, dev);
		List<Map<String, String>> linkStorageList = grid.searchResById1(hostId, "host_storage_mount");
		isSystemUse(linkStorageList, dev);

		// allDiskMap is empty only when the host has no disk resources, and the partition check is
		// then skipped.
		if (!allDiskMap.isEmpty())
			hardDiskOwnPartDiskIsUse(linkStorageList, allDiskMap, dev);
	}

	/**
	 * Returns every host disk keyed by disk.name, throwing as soon as dev overlaps a system disk.
	 * The base name is the part before "_" minus its last character: "sda1" gives "sda", so dev
	 * "sda2" is refused when "sda1" is mounted at "/". Distributed-storage disks are matched on
	 * their full name instead.
	 */
	public Map<String, Object> isSystemDisk(List<Map<String, String>> hostDisk, String dev) {
		Map<String, Object> allDiskMap = new HashMap<String, Object>();
		String diskName;
		for (Map<String, String> disk : hostDisk) {
			diskName = disk.get("disk.name");
			allDiskMap.put(diskName, disk);
			if (diskName.contains("_")) {
				diskName = diskName.substring(0, diskName.indexOf("_"));
			}
			diskName = diskName.substring(0, diskName.length() - 1);
			if (("/".equals(disk.get("disk.mount"))) && (dev.contains(diskName))) {
				throw new SystemException("磁盘是系统盘或下面的分区,不能创建成LOCALBLOCK存储");
			}
			if (("/boot".equals(disk.get("disk.mount"))) && (dev.contains(diskName))) {
				throw new SystemException("磁盘是boot分区,不能创建成LOCALBLOCK存储");
			}
			if (("[swap]".equals(disk.get("disk.mount"))) && (dev.contains(diskName))) {
				throw new SystemException("磁盘是swap分区,不能创建成LOCALBLOCK存储");
			}
			if ((disk.containsKey("disk.useas")) && (dev.contains(disk.get("disk.name")))) {
				throw new SystemException("磁盘是超融合分布式存储使用的磁盘,不能创建成LOCALBLOCK存储");
			}
		}
		return allDiskMap;
	}

	/**
	 * The name is lower-cased and prefixed, so "SDB" is compared as "/dev/sdb" against the
	 * storage.dev of every storage mounted on the host.
	 */
	public void isSystemUse(List<Map<String, String>> localBlockMap, String diskName) {
		for (Map<String, String> localBlock : localBlockMap) {
			String location = "/dev/" + diskName.toLowerCase();
			if (location.equals(localBlock.get("storage.dev"))) {
				throw new SystemException("磁盘已经被创建为平台存储,可在存储页面查看");
			}
		}
	}

	/**
	 * Checks each disk whose name contains diskName, for example partitions "sdb1" and "sdb2" for
	 * "sdb", when it is a non-shared partdisk. A mount point refuses it, and so does an existing
	 * platform storage on "/dev/<partition>".
	 */
	public void hardDiskOwnPartDiskIsUse(List<Map<String, String>> localBlockMap, Map<String, Object> allDiskMap,
			String diskName) {
		for (String key : allDiskMap.keySet()) {
			if (key.contains(diskName)) {
				Map<String, Object> disk = (Map<String, Object>) allDiskMap.get(key);
				if (("partdisk".equals(disk.get("disk.device.type")))
						&& (!"true".equals(disk.get("disk.isshared")))) {
					String mountPoint = (String) disk.get("disk.mount");
					if ((mountPoint != null) && (!"".equals(mountPoint))) {
						throw new SystemException("磁盘或磁盘下的分区已经被挂载使用，不能创建成LOCALBLOCK存储");
					}
					isSystemUse(localBlockMap, key);
				}
			}
		}
	}
}

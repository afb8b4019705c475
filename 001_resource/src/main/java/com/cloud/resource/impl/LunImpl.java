/*
 * Runs LVM-style storage operations (device scan, physical volume and volume group
 * create/remove/extend/reduce) on a remote host by validating the request map, confirming the host
 * is online with a live session, writing an operation log entry and launching a named job through
 * JobRunUtil. Each method makes a startid UUID, passes it to both the log entry and the job, and
 * returns it so the caller can match the job to its log. Job failures are logged and handed to
 * DataUtil.handleExceptionAndSysLog with the log id. Host checks throw SystemException before
 * saveLog is called, so a rejected request leaves no log entry. Only getLunList reads the job's
 * result.
 */
package com.cloud.resource.impl;

import com.cloud.resource.ILun;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * lun、PV、VG服务提供实现类
 */
public class LunImpl implements ILun {
	
	private static final Logger logger = LoggerFactory.getLogger(LunImpl.class);

	/**
	 * 获取存储设备列表
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getLunList(Map<String, Object> params) {
		// The grid service is looked up from Activator on every call rather than held in a field.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> listmap = new HashMap<>();
		// This method reads the key "hostId", while every other method here reads "host.id".
		String hostId = (String) params.get("hostId");
		String hostName = null;
		// Unlike the other methods, startid is made before validation, so a rejected call still
		// consumes one.
		String startid = SystemUtil.getUUID();
		
		// The value returned by checkResId is kept and logged as the host name; pvcreate discards
		// it and logs hostId twice.
		hostName = ResParamUtil.checkResId("主机编号",hostId);
		
		Map<String, String> host = grid.getResInfo(hostId);
		// Only the exact string "1" counts as online; a missing or null state fails the equals
		// test and is treated as offline.
		String state = host.get("host.state");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			// The session check runs only once the state is "1", so an offline host always gets
			// the offline message rather than the disconnected one.
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		
		String logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "扫描存储设备列表", "实际参数："+params.toString(), "2", startid, "");
		
		List<Map<String, String>> res = new ArrayList<>();
		try {
			// startid is written into the caller's own params map, which is then forwarded whole
			// to the job, so every caller key reaches storageDiscovery.
			params.put("startid", startid);
			Map<String, Object> map = JobRunUtil.executeJob("storageDiscovery", params, 180000L);
			// The job result's "data" entry is a map whose values are string maps; the keys are
			// dropped and only the values are collected, in HashMap iteration order, which is not
			// stable.
			Map<String, Object> innerMap = (HashMap<String, Object>) map.get("data");
			for (String key : innerMap.keySet()) {
				Map<String, String> tempMap = (HashMap<String, String>)innerMap.get(key);
				res.add(tempMap);
			}
			// "result" is set only when the loop completes; if handleExceptionAndSysLog returns
			// normally after a failure, the map has no "result" and dataCount counts whatever
			// entries were added before the failure.
			listmap.put("result", res);
		} catch (Exception e) {
			logger.error("扫描存储设备列表业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		
		listmap.put("startid", startid);
		// dataCount is the number of collected entries, e.g. a "data" map with three values gives
		// 3.
		listmap.put("dataCount", res.size());
		return listmap;
	}

	/**
	 * 创建物理卷(pvcreate)
	 */
	@Override
	public Map<String, Object> pvcreate(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> listmap = new HashMap<>();
		
		String hostId = (String) params.get("host.id");
		String lunId = (String) params.get("lun.id");
		String device = (String) params.get("lun.hostmultipath.device");
		
		ResParamUtil.checkNotNullParam("LUN设备UUID",lunId);
		ResParamUtil.checkNotNullParam("多路径设备名",device);
		// The returned name is discarded here, so the log entry below records hostId for both the
		// id and the name.
		ResParamUtil.checkResId("主机编号",hostId);
		
		Map<String, String> host = grid.getResInfo(hostId);
		String state = host.get("host.state");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostId, params.get("handlers_ip"), "创建物理卷", "实际参数："+params.toString(), "2", startid, "");
		
		try {
			// A fresh map carries only these four keys, so extra caller keys are not forwarded,
			// unlike getLunList.
			Map<String, Object> jobparams = new HashMap<>();
			jobparams.put("startid", startid);
			jobparams.put("hostId", hostId);
			jobparams.put("lunId", lunId);
			jobparams.put("device", device);
			// The job's return value is ignored and no timeout argument is passed; only startid
			// goes back to the caller.
			JobRunUtil.executeJob("storagePVCreate", jobparams);
		} catch (Exception e) {
			logger.error("创建物理卷业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// Like the other operations, this hands startid back to the caller.
		listmap.put("startid", startid);
		return listmap;
	}
	
	/**
	 * 销毁物理卷(pvremove)
	 */
	@Override
	public Map<String, Object> pvdestroy(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<>();
		
		// All four values must be present before the host is looked up.
		ResParamUtil.checkNotNullParam("LUN设备UUID",params.get("lun.id"));
		ResParamUtil.checkNotNullParam("主机编号",params.get("host.id"));
		ResParamUtil.checkNotNullParam("多路径设备名",params.get("lun.hostmultipath.device"));
		ResParamUtil.checkNotNullParam("物理卷UUID",params.get("lun.pvuuid"));

		
		String device = (String)params.get("lun.hostmultipath.device");
		String hostId = (String)params.get("host.id");
		
		Map<String, String> host = grid.getResInfo(hostId);
		String state = host.get("host.state");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		
		String startid = SystemUtil.getUUID();
		// The log records the raw params values rather than the casted locals.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"), params.get("handlers_ip"), "销毁物理卷", "实际参数："+params.toString(), "2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<>();
			
			jobparams.put("lunId", params.get("lun.id"));
			jobparams.put("hostId", params.get("host.id"));
			// The physical volume UUID travels to the job under "pvUUID".
			jobparams.put("pvUUID", params.get("lun.pvuuid"));
			jobparams.put("device", device);
			jobparams.put("startid", startid);
			
			JobRunUtil.executeJob("storagePVRemove", jobparams);
		} catch (Exception e) {
			logger.error("销毁物理卷业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		resMap.put("startid", startid);
		
		return resMap;
	}
	
	/**
	 * 扩展物理卷到卷组(vgextend)
	 */
	@Override
	public Map<String, Object> pvextend(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<>();

		ResParamUtil.checkNotNullParam("LUN设备UUID",params.get("lun.id"));
		ResParamUtil.checkNotNullParam("主机编号",params.get("host.id"));
		ResParamUtil.checkNotNullParam("多路径设备名",params.get("lun.hostmultipath.device"));
		ResParamUtil.checkNotNullParam("物理卷UUID",params.get("lun.pvuuid"));
		ResParamUtil.checkNotNullParam("卷组名称",params.get("lun.vgname"));
		
		String device = (String)params.get("lun.hostmultipath.device");
		String hostId = (String)params.get("host.id");
		
		Map<String, String> host = grid.getResInfo(hostId);
		String state = host.get("host.state");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"), params.get("handlers_ip"), "扩展物理卷到卷组", "实际参数："+params.toString(), "2", startid, "");

		try {
			Map<String, Object> jobparams = new HashMap<>();
			jobparams.put("lunId", params.get("lun.id"));
			jobparams.put("hostId", params.get("host.id"));
			jobparams.put("pvUUID", params.get("lun.pvuuid"));
			// The volume group name is sent under the key "repoId", the same key vgcreate,
			// pvreduce and vgdestroy use for it.
			jobparams.put("repoId", params.get("lun.vgname"));
			jobparams.put("device", device);
			jobparams.put("startid", startid);
			
			// Like pvdestroy, this builds its own job map, so only the six listed values reach
			// storageVGExtend.
			JobRunUtil.executeJob("storageVGExtend", jobparams);
		} catch (Exception e) {
			logger.error("扩展物理卷到卷组业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		resMap.put("startid", startid);
		
		return resMap;
	}
	
	/**
	 * 从卷组移除物理卷(vgreduce)
	 */
	@Override
	public Map<String, Object> pvreduce(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<>();

		ResParamUtil.checkNotNullParam("LUN设备UUID",params.get("lun.id"));
		ResParamUtil.checkNotNullParam("主机编号",params.get("host.id"));
		ResParamUtil.checkNotNullParam("多路径设备名",params.get("lun.hostmultipath.device"));
		ResParamUtil.checkNotNullParam("物理卷UUID",params.get("lun.pvuuid"));
		ResParamUtil.checkNotNullParam("卷组名称",params.get("lun.vgname"));
		

		String device = (String)params.get("lun.hostmultipath.device");
		String hostId = (String)params.get("host.id");
		String vg = (String)params.get("lun.vgname");
		
		grid.searchAttribute("storage.location", "/dev/"+vg);
		Map<String, String> host = grid.getResInfo(hostId);
		String state = host.get("host.state");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"), params.get("handlers_ip"), "从卷组移除物理卷", "实际参数："+params.toString(), "2", startid, "");
		try {
			Map<String, Object> jobparams = new HashMap<>();
			jobparams.put("lunId", params.get("lun.id"));
			jobparams.put("hostId", params.get("host.id"));
			jobparams.put("pvUUID", params.get("lun.pvuuid"));
			jobparams.put("repoId", params.get("lun.vgname"));
			jobparams.put("device", device);
			jobparams.put("startid", startid);
			
			// Same key set as pvextend; only the job name differs.
			JobRunUtil.executeJob("storageVGReduce", jobparams);
		} catch (Exception e) {
			logger.error("从卷组移除物理卷业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		resMap.put("startid", startid);
		
		return resMap;
	}

	/**
	 * 创建本地卷组
	 */
	@Override
	public Map<String, Object> vgcreate(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<>();
		
		ResParamUtil.checkNotNullParam("LUN设备UUID",params.get("lun.id"));
		ResParamUtil.checkNotNullParam("主机编号",params.get("host.id"));
		ResParamUtil.checkNotNullParam("多路径设备名",params.get("lun.hostmultipath.device"));
		ResParamUtil.checkNotNullParam("物理卷UUID",params.get("lun.pvuuid"));
		String vgName = (String)params.get("lun.vgname");
		
		// The null test on the params value comes first so trim is never reached on null; a
		// whitespace-only name is also rejected.
		if(params.get("lun.vgname") == null || "".equals(vgName.trim())){
			throw new SystemException("卷组名称,不能为空");
		}else{
			// Length is measured before trimming, so a 101-character name fails even if some of it
			// is spaces.
			if(vgName.length() > 100){
				throw new SystemException("卷组名称长度不能超过100");
			}
			// matches() requires the whole name to fit, so "vg_data-01" passes while "vg data" or
			// "vg.1" fails; names with leading or trailing spaces pass the trim test above but
			// fail here.
			Pattern pattern = Pattern.compile("[A-Za-z0-9_-]+");
			Matcher matcher = pattern.matcher(params.get("lun.vgname").toString());
			
			if(!matcher.matches()){
				throw new SystemException("卷组名称,只能为 字母、数字、下划线、中横杠的组合");
			}
		}
		
		String device = (String)params.get("lun.hostmultipath.device");
		String hostId = (String)params.get("host.id");
		
		Map<String, String> host = grid.getResInfo(hostId);
		String state = host.get("host.state");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"), params.get("handlers_ip"), "创建卷组", "实际参数："+params.toString(), "2", startid, "");
		
		try {
			Map<String, Object> jobparams = new HashMap<>();
			
			jobparams.put("lunId", params.get("lun.id"));
			jobparams.put("hostId", params.get("host.id"));
			jobparams.put("pvUUID", params.get("lun.pvuuid"));
			jobparams.put("repoId", params.get("lun.vgname"));
			jobparams.put("device", device);
			jobparams.put("startid", startid);
			
			// Unlike vgdestroy, no lookup checks for an existing storage entry before the job is
			// launched.
			JobRunUtil.executeJob("storageVGCreate", jobparams);
		} catch (Exception e) {
			logger.error("创建卷组业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		resMap.put("startid", startid);
		
		return resMap;
	}
	
	/**
	 * 销毁本地卷组
	 */
	@Override
	public Map<String, Object> vgdestroy(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<>();

		// vguuid is not checked here but is required below; a missing one ends in the exception at
		// the bottom.
		ResParamUtil.checkNotNullParam("主机编号",params.get("host.id"));
		ResParamUtil.checkNotNullParam("卷组名称",params.get("lun.vgname"));
		

		String hostId = (String)params.get("host.id");
		
		Map<String, String> host = grid.getResInfo(hostId);
		String state = host.get("host.state");
		String vgName = (String)params.get("lun.vgname");
		Object vguuid = params.get("lun.vguuid");
		if (!"1".equals(state)) {
			throw new SystemException("主机'" + hostId + "'不在线");
		}else{
			if(!MessageManager.checkSession(hostId)){
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
		
		// A null or empty vguuid skips straight to the else branch and throws, after the host
		// checks have already run.
		if(vguuid != null && !"".equals(vguuid)){
			// Any storage resource whose storage.id equals the trimmed vguuid blocks deletion; the
			// message names only the first match.
			List<Map<String,String>> storage = grid.searchRes("storage.id", ((String)vguuid).trim());
			if(storage.size() > 0){
				throw new SystemException("存储\"" + storage.get(0).get("storage.name") +  "\"正在使用该设备,不允许删除");
			}else{
				// The log entry and startid are made only on the path that actually launches the
				// job.
				String startid = SystemUtil.getUUID();
				String logId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"), params.get("handlers_ip"), "销毁卷组", "实际参数："+params.toString(), "2", startid, "");
				
				try {
					Map<String, Object> jobparams = new HashMap<>();
					// The job receives the volume group by name under "repoId"; vguuid is used
					// only for the storage lookup and is not sent.
					jobparams.put("hostId", params.get("host.id"));
					jobparams.put("repoId", params.get("lun.vgname"));
					jobparams.put("startid", startid);
					
					JobRunUtil.executeJob("storageVGRemove", jobparams);
				} catch (Exception e) {
					logger.error("销毁卷组业务层异常:", e);
					DataUtil.handleExceptionAndSysLog(e, logId);
				}
				resMap.put("startid", startid);
				
				return resMap;
			}
		}else{
			throw new SystemException("当前卷组vguuid不存在，请检查卷组名称是否正确");
		}
	}

}

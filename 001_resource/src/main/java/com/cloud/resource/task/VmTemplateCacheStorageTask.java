/*
 * Runs once per timer tick during the 02:00–02:59 local hour, and only while at least one session
 * exists. Each such tick repeats the whole pass. It checks the template mirror storage, then lists
 * stopped templates stored on mirrors_storage. For each template it hashes the disk file with
 * md5sum, caches new templates to the cache storages and re-caches those whose hash changed or
 * whose cache state is "-1". Finally it removes cache records of templates no longer listed.
 */
package com.cloud.resource.task;

import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.VmTempCacheUtil;
import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟机模板缓存任务
 */
public class VmTemplateCacheStorageTask extends TimerTask {
	final public static Logger log = LoggerFactory.getLogger(VmTemplateCacheStorageTask.class);
	
	@Override
	public void run() {
		try {
			if (MessageManager.sessionMap.isEmpty()) {
				return;
			}
			
			// 缓存模板执行时间：凌晨2点
			String hour = new SimpleDateFormat("HH").format(Calendar.getInstance().getTime());
			// The hour is formatted as two digits, so only "02" passes, meaning 02:00 through
			// 02:59 on the server clock.
			if(!"02".equals(hour)) {
				return;
			}

			DataUtil.checkMirrorStorage();
			IGridData grid = (IGridData)Activator.getService(IGridData.class.getName());
			
			// 查询模板列表
			Map<String,String> searchParams = new HashMap<String,String>();
			searchParams.put("vm.istemplate", "true");
			searchParams.put("vm.state", "0");
			searchParams.put("vm.storageid", "mirrors_storage");
			// All three conditions are passed together in one map to searchResBylike for resources
			// of type "vm".
			List<Map<String,String>> vmTempInNFSList = grid.searchResBylike(searchParams, "vm");
			
			// 获取缓存存储列表
			List<String> cahcheStorageList = DataUtil.getTemplateCacheStorage();
			
			// 获取已缓存列表
			List<Map<String, String>> dataList = grid.searchResByType(null, "tempcache");
			// Holds the template ids that already have a tempcache record. It decides between
			// first caching and re-checking, and drives the cleanup loop at the end.
			List<String> tempCacheList = new ArrayList<String>();
			for(Map<String, String> data:dataList) {
				tempCacheList.add(data.get("tempcache.tempid"));
			}
			
			// 遍历所有模板
			List<String> vmIds = new ArrayList<String>();
			for(Map<String, String> vmTemp:vmTempInNFSList) {
				String vmId = vmTemp.get("vm.id");
				// The id is recorded before the disk check, so a template whose disk file is
				// missing keeps its existing cache record through the final cleanup.
				vmIds.add(vmId);

				String diskPath = "/var/opt/epcloud/agent/files/mirrors/" + vmId + "_vda";
				File diskFile = new File(diskPath);
				if(!diskFile.exists()) {
					log.error("缓存虚拟机模板时磁盘文件不存在");
					continue;
				}
				
				// 获取虚拟机磁盘的md5 
				Map<String,Object> result = RunCommandUtil.exec("md5sum  " + diskPath + "  | awk '{print $1}'", 60000L);
				// The md5 is the trimmed stdout of the shell pipeline, or null when the result has
				// no stdout.
				String md5String = result.get("stdout") == null ? null : ((String)result.get("stdout")).trim();
				
				if(!tempCacheList.contains(vmId)) {
					// 不包含则执行缓存操作
					VmTempCacheUtil.vmTempCacheToStorage(grid, cahcheStorageList, vmId,md5String.trim());
				} else {
					List<Map<String, String>> tempList = grid.searchRes("tempcache.tempid", vmId);
					// Only the first tempcache record for this template is consulted.
					String inintMd5 = tempList.get(0).get("tempcache.initmd5");
					String state = tempList.get(0).get("tempcache.state");
					
					// md5不同，或模板缓存状态错误，执行模板的重新缓存
					if((md5String!=null&&!"".equals(md5String))&&!md5String.equals(inintMd5) || "-1".equals(state)) {
						VmTempCacheUtil.cleanTempCache(grid, dataList, vmId);
						VmTempCacheUtil.vmTempCacheToStorage(grid, cahcheStorageList, vmId,md5String);
					}
				}
			}
			
			// 清除已删除的虚拟机模板缓存
			for(String id : tempCacheList) {
				// Templates no longer returned by the search, for example deleted ones, have their
				// cache cleaned using the full record list.
				if(!vmIds.contains(id)) {
					VmTempCacheUtil.cleanTempCache(grid, dataList, id);
				}
			}
		} catch (Exception e) {
			log.error("执行虚拟机模板缓存任务异常:",e);
		}
	}
}

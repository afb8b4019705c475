/*
 * Runs as a timer task that, on nodes holding message sessions, scans every vm resource in the
 * grid. For each vm that records an old storage id and a storage migration time more than 24 hours
 * old, it calls VmDelete.migrateStorageRollback with system as the handler. A failure for one vm
 * is logged with the old storage's name and the scan moves on. Any other exception ends the run
 * and is logged.
 */
package com.cloud.resource.task;

import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmDelete;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IGridData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 任务
 * 定时检测有原存储记录的虚机,如果迁移存储时间已经超过24小时，则删除原存储上的虚拟磁盘
 */
public class CleanVmOldStorageVdiskTask extends TimerTask{
	
	public static final Logger log = LoggerFactory.getLogger(CleanVmOldStorageVdiskTask.class);
	@Override
	public void run() {
		try {
			//此机器不属于管理集群节点，则不做处理
			if(MessageManager.sessionMap.isEmpty()){
				return;
			}
			IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
			List<Map<String, String>> vmList = grid.searchResByType(null, "vm");
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(Map<String, String> vm: vmList){
				String oldstorageid = vm.get("vm.oldstorageid");
				String migratestoragetime = vm.get("vm.migratestorage.time");
				// Both attributes must be present and non-empty; a vm lacking either is skipped.
				if(oldstorageid!=null && !"".equals(oldstorageid) && migratestoragetime!=null && !"".equals(migratestoragetime)){
					long current = System.currentTimeMillis();
					// A time string not in yyyy-MM-dd HH:mm:ss makes parse throw, which leaves the
					// loop, so the remaining vms wait for the next run.
					cal.setTime(sdf.parse(migratestoragetime));
					// 24*60*60*1000 is 86,400,000 ms, which fits in an int.
					if(current - cal.getTimeInMillis() > 24*60*60*1000){
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("vm.id", vm.get("vm.id"));
						params.put("handlers", "system");
						params.put("handlers_ip", "system");
						try {
							VmDelete.migrateStorageRollback(params, grid);
						} catch (Exception e) {
							Map<String, String> oldStorage = grid.getResInfo(oldstorageid);
							// Falls back to the raw id when the grid holds no record for that
							// storage.
							String oldStorageName = oldStorage != null ? oldStorage.get("storage.name") : oldstorageid;
							log.error("删除虚拟机["+ vm.get("vm.name") +"]原存储[" + oldStorageName + "]上的虚拟磁盘异常:", e);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("定时清理虚拟机原存储虚拟磁盘任务异常:", e);
		}
		
	}
}

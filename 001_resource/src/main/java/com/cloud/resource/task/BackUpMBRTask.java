/*
 * Timer task that, when sessions exist and the local hour is 02, asks a host of each block or file
 * storage to back up the MBR of every vdisk in that storage. After DataUtil.checkMirrorStorage, it
 * lists storages from grid and finds the hosts that hold each one. It builds each disk path from
 * storage.location and vdisk.id and sends one BACKUPMBR_EVENT per storage to the first such host.
 * A failed host lookup skips only that storage; any other exception ends the whole run.
 */
package com.cloud.resource.task;

import com.cloud.resource.util.DataUtil;
import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 备份存储池下vdisk的mbr的定时任务
 */
public class BackUpMBRTask extends TimerTask{
	
	public static final Logger log = LoggerFactory.getLogger(BackUpMBRTask.class);
	/**
	 * Cached per instance; filled on the first run that gets past the session and hour checks.
	 */
	private IGridData grid = null;
	
	@Override
	public void run() {
		try {
			//侦听器为空时不进行收集
			if(MessageManager.sessionMap.isEmpty()){
	 			return;
	 		}
			Date date = Calendar.getInstance().getTime();
	 		SimpleDateFormat d1 = new SimpleDateFormat("HH"); // 设置日期格式
	 		String hour = d1.format(date);
	 		// Every firing between 02:00 and 02:59 goes ahead, so the timer period decides how
	 		// many backups run each day.
	 		if (!"02".equals(hour)){ //每天2点执行
			    return;
			}
	 		getRefrenceService();
	 		//检查修改mirrors_storage类型
	 		DataUtil.checkMirrorStorage();
			//获取所有的存储
			List<Map<String,String>> allStorageList = grid.searchResByType(null, "storage");
			for(Map storageMap : allStorageList){
				String storageFileType = (String) storageMap.get("storage.file.type");
				String storageId = (String) storageMap.get("storage.id");
				// mirrors_storage is always skipped; any other storage is processed only if its
				// file type is block or file.
				if ("mirrors_storage".equals(storageId)){
					continue;
				} else {
					if (!(storageFileType.equals("block") || storageFileType.equals("file"))) {
						continue;
					}
				}
				String storagePath = (String) storageMap.get("storage.location");
				//存储在哪台主机上
				List<String> hostList = null;
				try {
					hostList = DataUtil.findHostListByStorage(storageId);
				} catch (Exception e) {
					log.error("findHostListByStorage方法异常:",e);
					continue;
				}
				String targetHostId = null;
				if(hostList != null && hostList.size() > 0){
					// Only the first host returned for the storage receives the event.
					targetHostId = hostList.get(0);
					//获取存储下所有的vdisk
					List<Map<String,String>> vdiskList = grid.searchRes("vdisk.storageid", storageId);
					if(vdiskList != null && vdiskList.size() > 0){
						List<String> diskPathList = new ArrayList<String>();
						for(Map vdiskMap : vdiskList){
							String vdiskId = (String) vdiskMap.get("vdisk.id");
							// For example, location /data/s1 and vdisk id v1 give the path
							// /data/s1/v1.
							String realDiskPath = storagePath + "/" + vdiskId;
							diskPathList.add(realDiskPath);
						}
						//对存储下的vdisk进行mbr备份
						Map<String,Object>  eventContent = new HashMap<String,Object>();
						eventContent.put("hostId", targetHostId);
						eventContent.put("vdiskPathList", diskPathList);
						BaseEventObject eventObject = new BaseEventObject("BACKUPMBR_EVENT",eventContent);
						BaseEventUtil eventUtilInstance =
								(BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
						eventObject.setTargetID(targetHostId);
						// The event is given 300000 ms, i.e. five minutes, to complete.
						eventObject.setSendEventTimeout(300000L);
						log.error("BackUpMBR  sendEvent : targetHostId = " + targetHostId);
						eventUtilInstance.sendEvent(eventObject);
					}
				}
			}
		} catch (Exception e) {
			// Reaching this catch abandons any storages not yet processed in this run.
			log.error("BackUpMBR任务处理异常:",e);
		}
	}
	
	private void getRefrenceService(){
		if(grid == null ){
			grid = (IGridData) Activator.getService(IGridData.class.getName());
		}
		if(grid == null){
			throw new SystemException("无法取得依赖服务:grid="+grid);
		}
	}
	

}

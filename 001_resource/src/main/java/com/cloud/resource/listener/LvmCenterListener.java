/*
 * Handles LVM volume events on the control node by resolving the target storage and forwarding the
 * work to compute hosts. It resolves the storage id, adds the storage location to the event
 * content and finds the hosts that use that storage. A cleanDm request is posted to each of those
 * hosts. A create request is sent synchronously to a single chosen host, and other operation types
 * stop after the lookup.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明  Lvm 整卷克隆控制监听器  
 * </pre>
 */
public class LvmCenterListener implements BaseEventListener {

	public static final Logger logger = LoggerFactory.getLogger(LvmCenterListener.class);

	/**
	 * The reply is either the chosen host's response for create, null for cleanDm and other types,
	 * or a result with code 1 and the exception message.
	 */
	@Override
	public Map<String, Object> doWork(BaseEventObject event) {

		BaseEventUtil util = (BaseEventUtil) Activator
				.getReferenceService(BaseEventUtil.class.getName());

		// 打开GIS服务
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());

		try {
			Map<String, Object> content = event.getContext();
			String startId = (String) content.get("startId");
			// 如果有HA FC存储路径，则根据存储主机挂载的存储路径查找对应的存储ID
			String storageId = (String) content.get("storageId");
			// Only for HA FC storage is the given storageId replaced, by matching the path against
			// the mounts listed for storageHostName.
			if (content.get("haFcStoragePath") != null) {
				String haFcStoragePath = (String) content.get("haFcStoragePath");
				String storageHostName =  (String) content.get("storageHostName");
				List<Map<String, String>> linkStorageList = grid.searchResById1(storageHostName,"host_storage_mount");
				for (Map<String, String> tStorage : linkStorageList) {
					String tStroageId = tStorage.get("storage.id");
					String tStroageLocation =  tStorage.get("storage.location");
					// The first mount whose location equals the path wins. If none match, the
					// storageId from the event is kept.
					if(haFcStoragePath.equals(tStroageLocation)){
						storageId = tStroageId;
						break;
					}
				}
			}
			// An empty info map means the id is unknown, which becomes a code 1 reply through the
			// catch.
			Map<String, String> storageInfo = grid.getResInfo(storageId);
			if (storageInfo.isEmpty()) {
				throw new SystemException("存储" + storageId
						+ "不存在");
			}
			String storagePath = storageInfo.get("storage.location");
			// The same content map is changed in place, so every forwarded event carries
			// storagePath.
			content.put("storagePath", storagePath);// 增加存储路径下发到计算节点
			List<String> hostIdList = DataUtil.findHostListByStorage(storageId);
			// cleanDm is posted without waiting to every host on the storage; an empty host list
			// posts nothing.
			if("cleanDm".equals(content.get("lvOptType"))){
				for (String hostId : hostIdList) {
					BaseEventObject eventObject = new BaseEventObject("LVM_OPT", content);
					eventObject.setTargetID(hostId);
					util.postEvent(eventObject);
				}
				return null;
			}
			
			// 只有创建操作需要寻址LVM任务执行主机
			if ((!"create".equals(content.get("lvOptType")))) {
				// Non-create types end here after the storage check, with nothing sent.
				return null;
			}
			if (hostIdList.size() < 1) {
					throw new SystemException("无法找到可用主机!");
			}
			// Sorting makes the choice repeatable: for hosts ["h3", "h1"], "h1" runs the create.
			Collections.sort(hostIdList);
			String targetHostId = hostIdList.get(0);
			logger.info("通过首选主机" + targetHostId + ",创造建LV列表:"
					+ content.get("lvList"));

			BaseEventObject eventObject = new BaseEventObject("LVM_OPT", content);
			// The create call waits up to 150 * 1000 = 150000 ms for the host's reply.
			eventObject.setSendEventTimeout(150 * 1000);
			eventObject.setTargetID(targetHostId);
			// The host's reply is passed back to the caller unchanged.
			Map<String, Object> ret = util.sendEvent(eventObject);
		
			return ret;
		} catch (Exception ex) {
			logger.error("控制节点LV监听操作处理异常:", ex);
			// Failures are turned into a code 1 result rather than thrown to the event framework.
			return util.getResult("1", ex.getMessage());
		}

	}
}

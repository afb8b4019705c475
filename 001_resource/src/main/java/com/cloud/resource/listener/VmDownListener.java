/*
 * Handles a VM shutdown event: it clears the VM's lock in the grid and, if the VM still exists,
 * deletes the token files made while it was starting.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.FileUtil;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.grid.gridinfo.IGridData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明  关机监听器
 * </pre>
 */
public class VmDownListener implements BaseEventListener {
	public static final Logger log = LoggerFactory
			.getLogger(VmDownListener.class);

	IGridData grid = null;

	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		try {
			Map<String, Object> context = event.getContext();
			if (grid == null) {
				grid = (IGridData) Activator
						.getReferenceService(IGridData.class.getName());
			}
			String vmId = (String) context.get("vmId");
			// The lock is reset before the existence check, so it is written even for a VM whose
			// data is gone.
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
			log.info("收到虚拟机" + vmId + "关机事件通知");
			// Null or empty info means the VM no longer exists, and no token cleanup is done.
			Map<String, String> vmMap = grid.getResInfo(vmId);
			//若无法获取虚机，证明虚拟机已经被删除，结束监控
			if(vmMap==null||vmMap.isEmpty()){
			    return null;
			   }
			//虚拟机关机后删除虚拟机启动过程中产生的TOKEN文件
			FileUtil.deleteTokenByVmId(vmId);
		} catch (Exception ex) {
			log.error("虚拟机异步关机事件处理异常:", ex);
		}
		// Always returns null; exceptions are only logged.
		return null;
	}
}

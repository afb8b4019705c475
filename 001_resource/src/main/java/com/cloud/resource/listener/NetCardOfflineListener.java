/*
 * Marks a physical network card as unreachable when an event reports its IP address. It finds the
 * card by its netcard.ipaddress attribute and sets netcard.online to false.
 */
package com.cloud.resource.listener;

import com.communicate.nio.server.Activator;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明  物理网卡无法仿问事件监听器
收到事件后，根据物理IP，找到对应逻辑物理网卡，设置该网卡的“网络可达”为false
 * </pre>
 */
public class NetCardOfflineListener implements BaseEventListener {

	private static final Logger logger = LoggerFactory
			.getLogger(NetCardOfflineListener.class);
	IGridData grid = null;
	BaseEventUtil util = null;

	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		// 得到事件内容
		Map<String, Object> content = event.getContext();
		try {
			// 初始化GIS连接等
			if (grid == null) {
				// This listener gets the grid service through the NIO server's Activator, not the
				// resource Activator used by the others.
				grid = (IGridData) Activator
						.getService(IGridData.class.getName());
			}

			String netcardIpAddres = (String) content.get("netcardIpAddres");
			// Without an IP address in the event, nothing changes.
			if (netcardIpAddres != null) {
				List<Map> netcardList = grid.searchAttribute(
						"netcard.ipaddress", netcardIpAddres);
				if (netcardList != null && !netcardList.isEmpty()) {
					// 找到对应的网卡
					Object netcardId = netcardList.get(0).get("ID");
					// Only the first matching card is updated, even if several share the address.
					grid.setAttribute((String) netcardId,
							"netcard.online", "Boolean", "false");
				}
			}
		} catch (Exception ex) {
			logger.error("物理网卡IP无法仿问事件处理异常:", ex);
		}

		// Always returns null, including after a logged failure.
		return null;
	}

}

/*
 * Restarts a crashed virtual machine through the VM service when an HA event arrives, but only
 * after the grid data shows it is eligible. doWork loads its services lazily, builds the start
 * parameters and may pin the VM to its last host if that host still looks alive. It then applies
 * three skip rules: lock value, state value and a recent VM heartbeat. Failed starts are counted
 * per VM id in a map held by this listener instance, and reaching the retry limit raises a high
 * alarm.
 */
package com.cloud.resource.listener;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.HostInfo;
import com.communicate.nio.server.MessageManager;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IGridData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明
 *  HA启动虚拟机监听器，启动前先进行状态校验
 * </pre>
 */
public class HaStartVmListener implements BaseEventListener {
	public static final Logger log = LoggerFactory.getLogger(HaStartVmListener.class);

	private static String HOSTNAME;
	/**
	 * Both host fields are set once by the static block below. If the local host lookup fails,
	 * they stay null and handlers_ip is sent as null.
	 */
	private static String IPADDRESS;
	// 当前HA监听器监听到虚拟机启动失败后存放失败次数的Map
	Map<String, Integer> vmStartFailCountMap = new Hashtable<String, Integer>();
	// 指定虚拟机HA启动失败后最大重试启动次数
	private static final int hafailMaxCount = 3;
	
	static {
		// The lookup runs once at class load, so a name change on the machine is not seen until
		// the class is loaded again.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			HOSTNAME = addr.getHostName();
			IPADDRESS = addr.getHostAddress();
		} catch (UnknownHostException e) {
			log.error("HA启动监听器，获取主机名失败");
		}
	}

	private BaseEventUtil eventutil = null;

	private IGridData grid = null;
	
	IAlarmData alarmData = null;

	/**
	 * Returns null on every path; the outcome is shown only through the VM service, grid
	 * attributes, the failure map and alarms.
	 */
	public Map<String, Object> doWork(BaseEventObject event) {
		// The three services are fetched on first use and then reused on later events.
		if (eventutil == null) {
			eventutil = (BaseEventUtil) Activator
					.getReferenceService(BaseEventUtil.class.getName());
		}
		if (grid == null) {
			grid = (IGridData) Activator.getReferenceService(IGridData.class
					.getName());
		}
		if (alarmData == null) {
			alarmData = (IAlarmData) Activator
					.getReferenceService(IAlarmData.class.getName());
		}
		// 得到内容
		Map<String, Object> content = event.getContext();
		// 取出虚拟机id
		String vmId = (String) content.get("vmId");
		String hostId = (String) content.get("hostId");
		// The VM service is looked up again on every event instead of being cached like the
		// others.
		IVm vm = (IVm) Activator.getReferenceService(IVm.class.getName());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("vm.id", vmId);
		// A host id in the event wins; the grid's recorded host is considered only when the event
		// gives none.
		if (hostId != null) {
			params.put("vm.hostid", hostId);
		}
		params.put("handlers", "系统HA");
		params.put("handlers_ip", IPADDRESS);
		params.put("startType", "ha-start");
		try {
			// Any exception from here on, including one thrown by vm.start, is counted as a failed
			// HA start in the catch block.
			Map<String, String> vmInfo = grid.getResInfo(vmId);
			if (hostId == null
					&& vmInfo.get("vm.hostid") != null
					&& !"".equals(vmInfo.get("vm.hostid").trim())) {
				String vmHostId = vmInfo.get("vm.hostid");
				// 检查计算节点的心跳是否正常
				long hostHeartTime = HostInfo.getHostHeartTime(vmHostId);
				// A host heartbeat newer than 5000 ms keeps the VM on that host. For example, a
				// heartbeat 3000 ms old pins it there.
				if ((System.currentTimeMillis() - hostHeartTime) < 5000L) {
					// 如果心跳正常，将虚拟机指定到此计算节点重新启动
					params.put("vm.hostid", vmHostId);
				} else if (MessageManager.checkSession(vmHostId)) {
					// With a stale heartbeat, an open message session to the host is still enough
					// to pin it. If both checks fail, no vm.hostid is added.
					params.put("vm.hostid", vmHostId);
				}
			}
			// This check runs after the host choice but before any start, so a VM with this lock
			// value is never restarted.
			if ("7".equals(vmInfo.get("vm.optlock"))) {
				// 如果锁为7，则不做HA动作
				return null;
			}
			String vmState = vmInfo.get("vm.state");
			// A missing state (null) also fails both comparisons and is skipped.
			if (!"-1".equals(vmState) && !"-10".equals(vmState)) {
				// 只有状态为-1或-10的虚拟机才进行HA
				return null;
			}
			// 如果现在系统时间和虚拟机心跳差距2s以内，则不做HA
			Object vmHeartTime = grid.getAttibuteValue(vmId, "vm.hearttime");
			// The stored heartbeat must be a Long. A VM that reported within the last 2000 ms is
			// treated as still running.
			if ((vmHeartTime != null) && !"".equals(vmHeartTime)) {
				long hearTime = (Long) vmHeartTime;
				if ((System.currentTimeMillis() - hearTime) <= 2000L) {
					return null;
				}
			}
			// 虚拟机HA重新启动
			vm.start(params);	
			// 虚拟机HA重起动成功后，清除vmStartFailCountMap中该vmId对应的记录（如果没有的话，则不需要进行remove动作）
			if (vmStartFailCountMap.containsKey(vmId)) {
				// A successful start resets the count, so later failures begin again from 1.
				vmStartFailCountMap.remove(vmId);
			}
		} catch (Exception e) {
			log.error("HA启动虚拟机失败:" + vmId, e);
			// 判断集合中是否包含当前HA启动过程中失败的虚拟机vmId
			if (vmStartFailCountMap.containsKey(vmId)) {
				// The count goes up by one for each failure. With a limit of 3, the first and
				// second failures store 1 and 2; the third reaches 3.
				Integer vmFailCount = vmStartFailCountMap.get(vmId);
				vmFailCount = vmFailCount + 1;
				// At the limit the entry is removed, vm.state is written as 0 and a high alarm is
				// saved. A fourth failure would start counting at 1 again.
				if (vmFailCount >= hafailMaxCount) {
					// 当重新启动的次数已经达到最大次数
					// 首先，从失败次数记录中移除当前vmId
					vmStartFailCountMap.remove(vmId);
					// 保存到数据库中
					grid.setAttribute(vmId, "vm.state", "Long", "0");
					alarmData.saveAlarm(vmId, "high", "虚拟机",
							"HA恢复虚拟机失败", "虚拟机故障宕机后,HA尝试"
									+ vmFailCount + "次重新启动虚拟机,均失败!");
				} else {
					vmStartFailCountMap.put(vmId, vmFailCount);
				}
			} else {
				// 当前虚拟机第一次进行HA重启动失败，记录失败次数为1
				vmStartFailCountMap.put(vmId, 1);
			}

		}
		return null;
	}
}

/*
 * Applies an open or close firewall action to a batch of hosts in parallel and reports which hosts
 * succeeded, failed or gave no answer in time. multiHostAdd starts one HostFirewallThread per host
 * map, keyed by host.id, and then blocks on lock. Each thread checks its host, sends it a
 * SETHOSTFIREWALL_EVENT and appends to the shared synchronized successHosts or failHosts list. The
 * thread whose entry brings the two lists' combined size up to the host count calls unlock, which
 * wakes the caller early.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiSetHostFirewall {

	private static final Logger logger = LoggerFactory.getLogger(MultiSetHostFirewall.class);

	/**
	 * Monitor shared by the waiting caller and the worker threads.
	 */
	Object lock = new Object();

	// 打开防火墙/关闭防火墙
	private String action = "";
	// 要操作的ip列表
	private List<String> ips = new ArrayList<String>();
	// 要操作的主机，每个Map包含host.id
	private List<Map<String, String>> hosts = new ArrayList<Map<String, String>>();
	// 操作成功的主机
	private List<String> successHosts = Collections.synchronizedList(new ArrayList<String>());
	// 操作失败的主机
	private List<String> failHosts = Collections.synchronizedList(new ArrayList<String>());
	//防火墙列表
	private List<Map> rules = new ArrayList<Map>();
	/**
	 * @param hostList
	 *            所有要操作的主机
	 * @param ips
	 *            所有要操作的ip
	 * @param actionType
	 *            操作类型
	 * @param rules 防火墙列表
	 */
	public MultiSetHostFirewall(List<Map<String, String>> hostList, List<String> ips, String actionType,List<Map> rules) {

		// Only the host list is checked; ips and rules are stored as given and go unchanged into
		// every event.
		if (hostList == null || hostList.isEmpty()) {
			throw new SystemException("要操作防火墙的主机不能为空");
		}
		this.ips = ips;
		this.hosts = hostList;
		this.action = actionType;
		this.rules = rules;
	}

	/**
	 * 向所有主机发送设置防火墙事件，等待全部返回或超时
	 * 
	 * @param timeOut
	 *            超时时间
	 * @return
	 */
	public Map<String, List<String>> multiHostAdd(long timeOut) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		// 循环向各个主机发送事件
		for (Map<String, String> host : hosts) {
			HostFirewallThread hostFirewallThread = new HostFirewallThread(host, timeOut, this);
			hostFirewallThread.start();
		}

		// 一直等待，所有主机返回，或者超时
		synchronized (lock) {
			try {
				// The wait is skipped when all threads already reported before the caller took the
				// lock. A timeOut of 0 makes Object.wait block until notified.
				if (hosts.size() != successHosts.size() + failHosts.size()) {
					lock.wait(timeOut);
				}
			} catch (Exception ex) {
				logger.error("批量操作主机防火墙线程锁异常:", ex);
			}
		}

		// The live synchronized lists are returned, so threads still running after the timeout can
		// keep appending to them.
		retMap.put("successHosts", successHosts);
		retMap.put("failHosts", failHosts);

		// Hosts with neither a success nor a failure entry count as timed out, e.g. hosts h1,h2,h3
		// with success [h1] and fail [h2，失败原因：x] give timeOutIps [h3]; the key is added only when
		// that list is non-empty.
		List<String> timeOutHosts = new ArrayList<String>();
		for (Map<String, String> host : hosts) {
			if (!successHosts.contains(host.get("host.id")))
				if (!isFailHost(host.get("host.id"))) {
					timeOutHosts.add(host.get("host.id"));
				}
		}

		if (!timeOutHosts.isEmpty()) {
			logger.error("操作超时的主机:" + timeOutHosts);
			retMap.put("timeOutIps", timeOutHosts);
		}

		if(!failHosts.isEmpty()){
			logger.error("操作超时的主机:" + failHosts);
		}
		return retMap;
	}

	// 失败记录为主机id，或主机id加失败原因
	private boolean isFailHost(String hostId) {
		// Matching the full prefix keeps id h1 from matching an entry for h10, and the equals test
		// covers bare-id entries written when an exception had no message.
		String prefix = hostId + "，失败原因：";
		for (int j = 0; j < failHosts.size(); j++) {
			String failHost = failHosts.get(j);
			if (failHost != null && (failHost.equals(hostId) || failHost.startsWith(prefix))) {
				return true;
			}
		}
		return false;
	}

	private void unlock() {
		synchronized (lock) {
			lock.notify();
		}
	}

	private class HostFirewallThread extends Thread {
		private Map<String, String> host;

		private long timeOut;

		private MultiSetHostFirewall multiSetHostFirewall;

		public HostFirewallThread(Map<String, String> host, long timeOut, MultiSetHostFirewall multiSetHostFirewall) {
			this.host = host;
			this.timeOut = timeOut;
			this.multiSetHostFirewall = multiSetHostFirewall;
		}

		public void run() {
			String hostId = host.get("host.id");
			IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
			try {
				DataUtil.checkHostSessionAvailable(hostId);
				Map<String, String> host_tmp = grid.getResInfo(hostId);
				// The host state must be 1 and the host must not be under maintenance; the thrown
				// exception lands in the catch, which records the host as failed with that
				// message.
				if (!"1".equals(host_tmp.get("host.state")) || "true".equals(host_tmp.get("host.ismending"))) {
					throw new SystemException("主机状态异常");
				}
					
				Map<String, Object> eventContent = new HashMap<String, Object>();
				eventContent.put("action", multiSetHostFirewall.action);
				eventContent.put("ips", multiSetHostFirewall.ips);
				eventContent.put("host", host_tmp);
				eventContent.put("rules", rules);

				BaseEventObject eventObject = new BaseEventObject("SETHOSTFIREWALL_EVENT", eventContent);

				BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator
						.getReferenceService(BaseEventUtil.class.getName());
				eventObject.setTargetID(hostId);
				Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
				// Only result "0" is success; host.firewall.state is then set to 1 for action open
				// and 0 for any other action.
				if (retMap != null && "0".equals(retMap.get("result"))) {
					multiSetHostFirewall.successHosts.add(hostId);
					
					if("open".equals(multiSetHostFirewall.action)){
						grid.setAttribute(hostId, "host.firewall.state", "1");
					}else{
						grid.setAttribute(hostId, "host.firewall.state", "0");
					}
				} else{
					multiSetHostFirewall.failHosts.add(hostId + "，失败原因：" + (retMap == null ? null : (String) retMap.get("message")));
				}
				if (multiSetHostFirewall.hosts.size() == multiSetHostFirewall.successHosts.size() + multiSetHostFirewall.failHosts.size()) {
					multiSetHostFirewall.unlock();
				}
			} catch (Exception e) {
				if (e.getMessage() != null)
					hostId += "，失败原因：" + e.getMessage();
				multiSetHostFirewall.failHosts.add(hostId);
				logger.error("操作主机防火墙线程异常:" + hostId + ":", e);
				if (multiSetHostFirewall.hosts.size() == multiSetHostFirewall.successHosts.size() + multiSetHostFirewall.failHosts.size()) {
					multiSetHostFirewall.unlock();
				}
			}
		}
	}

}

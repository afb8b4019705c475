/*
 * Decides whether a host has failed and, if so, handles its virtual machines. doWork marks the
 * host with state -2 while checking and pings every valid IP. It then either reads the
 * fibre-channel heartbeat block through another host on the same storage (getHostFcBlockState), or
 * listens passively for traffic from the host's IPs. Evidence of life resets the state and
 * returns. Otherwise alarms are saved, the state is set to 0 and each VM on the host is detached,
 * stopped or locked according to the cluster and VM HA flags. The grid and alarm services are
 * resolved lazily and cached in fields.
 */
package com.cloud.resource.listener;

import com.check.util.MultiIpCheck;
import com.cloud.resource.util.DataUtil;
import com.communicate.nio.server.Activator;
import com.communicate.nio.server.ServerStart;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.event.BaseEventException;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HA检测监听类
 * 
 */
public class HACheckListener implements BaseEventListener {
	public static final Logger log = LoggerFactory.getLogger(HACheckListener.class);
	
	/**
	 * Milliseconds passed to the multi-IP ping as its timeout.
	 */
	private long ipCheckTimeout = 8000;//ip检测超时时间
	
	IGridData grid = null;
	IAlarmData alarmData = null;

	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		String hostId = null;
		try {
			// Throws if either service is unavailable; the catch below then resets the host state
			// only when grid was obtained.
			getRefrenceService();

			Map<String, Object> content = event.getContext();
			hostId = (String) content.get("hostId");

			// 取消控制节点主机检查
			if (ServerStart.HOSTNAME.equals(hostId))
				return null;

			// 1.如果该主机正在进行HA检测则退出
			Map<String, String> hostInfo = grid.getResInfo(hostId);
			// State -2 serves as an in-progress marker, so a second event for the same host during
			// a check is ignored. Every later exit, including the exception handler, writes -1 or
			// 0 so the marker does not stay.
			if ("-2".equals(hostInfo.get("host.state"))) {
				return null;
			}
			//ha检测开始标记
			grid.setAttribute(hostId, "host.state", "Long", "-2");

			// 2.ping主机所有ip地址,如果有一个ip存活则直接退出
			List<Map<String, String>> netcardList = grid.searchRes("netcard.hostid", hostId);
			List<String> ipList = new ArrayList<String>();
			for (Map<String, String> netcard : netcardList) {
				String ip = netcard.get("netcard.ipaddress");
				if (ip != null && !"".equals(ip.trim()) && !"0.0.0.0".equals(ip))
					ipList.add(ip);//ip地址
			}

			if (ipList.size() == 0) {
				log.error("HA检测主机" + hostId + "时,获取主机有效ip地址清单为空");
				grid.setAttribute(hostId, "host.state", "Long", "-1");
				return null;
			}

			log.info("HA检测主机" + hostId + ",检测ip列表:" + ipList);

			// A true result is taken as the host being reachable, so the check stops here with
			// state -1.
			boolean isExistsIPconnect = new MultiIpCheck(true).multiIpCheck(ipList, ipCheckTimeout);

			if (isExistsIPconnect) {
				grid.setAttribute(hostId, "host.state", "Long", "-1");
				// 存在可连通的ip
				return null;
			}

			// 3.从控制节点上发送ping包,检测主机所有的IP地址是否无法访问
			log.error("HA检测:系统尝试从控制节点访问主机" + hostId + "所有ip地址:" + ipList + ",均无响应!");
			
			// This alarm is saved before the heartbeat or listening step, so it stays recorded
			// even when those steps later find the host alive.
			alarmData.saveAlarm(hostId , "high", "主机", "主机IP网络中断", "系统尝试从控制节点访问主机所有ip地址:" + ipList + ",均无响应");

			//集群HA状态检测
			String clusterId = hostInfo.get("host.clusterid");
			Map<String, String> clusterInfo = grid.getResInfo(clusterId);
			// Boolean.valueOf gives false for a missing or non-"true" flag, so an unset cluster
			// value counts as HA disabled.
			boolean clusterHaEnable = Boolean.valueOf(clusterInfo.get("cluster.ha.enable"));// 集群ha启用状态
			String haFCStroageId = clusterInfo.get("cluster.ha.fcstorageid");

			// 4.从新测试光纤心跳,检测hablk文件是否有跳动
			String haFcStorePath =KeepAliveListener.getHostHAFcStoragePath(hostId);
			
			// With no heartbeat path configured, a 10-second passive listen on the controller node
			// netcards is the only remaining test.
			if(haFcStorePath == null || haFcStorePath.length()<1) {
				log.info("HA检测:未配置HA光纤存储,开始旁路监听:"+ipList);
				boolean isReceivedFromSrcIp = new MultiIpCheck().multiSrcIpListen(
						ServerStart.controllerNodeNetcardNameList, ipList, 10 * 1000);
				if (isReceivedFromSrcIp) {
					grid.setAttribute(hostId, "host.state", "Long", "-1");
					// 检测到有可连通的ip
					return null;
				}
				log.error("HA检测:控制节点从通过主动ping,旁路监听均无法联系到主机" + hostId);
				alarmData.saveAlarm(hostId, "high", "主机", "主机宕机或失联", "控制节点从IP网络和旁边路监听均无法联系到主机");
			} else {
				
				// The heartbeat block file is HABLK_ plus the host id under the storage path. A
				// failed read throws and ends the whole check through the catch, skipping the
				// listen step.
				long firstState = getHostFcBlockState(haFCStroageId, haFcStorePath, haFcStorePath + File.separator + "HABLK_" + hostId, hostId);

				// The pause lets one heartbeat period pass, so a live host will have changed the
				// block value between reads.
				Thread.sleep(4000);// 休眠，等待一个心跳周期

				long secondsState = getHostFcBlockState(haFCStroageId, haFcStorePath, haFcStorePath + File.separator + "HABLK_" + hostId, hostId);

				// Two non-negative readings that differ count as a live heartbeat. The state is
				// then set to 0, an alarm is saved, and no VM handling runs.
				if (firstState >= 0 && secondsState >= 0 && firstState != secondsState) {
					// 表示心跳正常
					log.error("HA检测:当尝试网络无法联系主机" + hostId + "后,系统尝试从控制节点访问主机光纤心跳正常,其上虚拟机网络可能已全面中断");
					grid.setAttribute(hostId, "host.state", "Long", "0");
					alarmData.saveAlarm(hostId, "high", "主机", "主机存活-IP网络中断", "当尝试网络无法联系主机后,系统尝试从控制节点访问主机光纤心跳正常,其上虚拟机网络可能已全面中断");
					return null;
				} else {
					log.error("HA检测:当尝试网络无法联系主机" + hostId + "后,首次检测光纤心跳未变化(first="+firstState+";second="+secondsState+"),等待第二次检测光纤心跳");

					Thread.sleep(4000);

					// The third reading is compared with the first, not the second. For example,
					// first=5, second=5, third=6 is accepted as a live heartbeat.
					long threeState = getHostFcBlockState(haFCStroageId, haFcStorePath, haFcStorePath + File.separator + "HABLK_" + hostId, hostId);
					
					if (firstState >= 0 && threeState >= 0 && firstState != threeState) {
						// 表示心跳正常
						log.error("HA检测:当尝试网络无法联系主机" + hostId + "后,系统'第二次'尝试从控制节点访问主机光纤心跳正常,其上虚拟机网络可能已全面中断");
						grid.setAttribute(hostId, "host.state", "Long", "0");
						alarmData.saveAlarm(hostId, "high", "主机", "主机存活-IP网络中断", "当尝试网络无法联系主机后,系统尝试从控制节点访问主机光纤心跳正常,其上虚拟机网络可能已全面中断");
						return null;
					}
				}
				
				//5.旁路监听
				log.info("HA检测:开始旁路监听主机" + hostId);
				// Reached only when neither comparison saw a change in the block value.
				boolean isReceivedFromSrcIp = new MultiIpCheck().multiSrcIpListen(
						ServerStart.controllerNodeNetcardNameList, ipList, 10 * 1000);
				if (isReceivedFromSrcIp) {
					grid.setAttribute(hostId, "host.state", "Long", "-1");
					// 检测到有可连通的ip
					return null;
				}
				log.error("HA检测:控制节点从通过主动ping,光纤心跳,旁路监听均无法联系到主机" + hostId);
				alarmData.saveAlarm(hostId , "high", "主机", "主机宕机或失联", "控制节点从IP网络和光纤心跳均无法联系到主机");
			}
			
			// 6.启动所在主机虚拟机
			log.info("主机所在集群HA启用状态为：" + clusterHaEnable);
			// From here the host is handled as down, and each VM record on it is rewritten.
			grid.setAttribute(hostId, "host.state", "Long", "0");
			List<Map<String, String>> vmList = grid.searchRes("vm.hostid", hostId);
			// Storage type lookups are cached per storage id, so VMs sharing one storage query the
			// grid only once.
			Map<String, String> storeTypeCache = new HashMap<String, String>();
			for (Map<String, String> vmInfo : vmList) {

				boolean vmHaEnable = Boolean.valueOf(vmInfo.get("vm.ha.enable"));// 虚拟机ha启用状态
				String vmId = vmInfo.get("vm.id");// 虚拟机ID
				String storageId = vmInfo.get("vm.storageid");// 存储ID

				String vmStorageType = null;
				if (storeTypeCache.containsKey(storageId)) {
					vmStorageType = storeTypeCache.get(storageId);
				} else {
					vmStorageType = (String) grid.getAttibuteValue(storageId, "storage.type");
					storeTypeCache.put(storageId, vmStorageType);
				}

				// 如果集群启用HA且虚拟机ha启用且不为本地存储,则通过消息队列恢复虚拟机到其他可用主机上
				if (clusterHaEnable && vmHaEnable && !"LOCALBLOCK".equals(vmStorageType)
						&& !"LOCALFILE".equals(vmStorageType)) {
					// Recoverable branch: cluster and VM HA are on and the storage is neither
					// LOCALBLOCK nor LOCALFILE. A VM in state 1 is detached and a restart event is
					// posted. A VM in state 2 is set to 0 and detached. Other states are left
					// unchanged.
					alarmData.saveAlarm(vmId, "high", "虚拟机", "虚拟机宕机", "宿主机" + hostId + "宕机,导致虚拟机宕机");

					if ("1".equals(vmInfo.get("vm.state"))) {
						// 标记虚拟机状态并解除与宿主机的关联
						grid.setAttribute(vmId, "vm.state", "Long", "-1");
						grid.setAttribute(vmId, "vm.hostid", "String", "");
						// 发送虚拟机HA恢复事件到消息队列
						sendVmHaStartEvent(vmId, hostId);
					} else if ("2".equals(vmInfo.get("vm.state"))) {
						// 将虚拟机状态设置为关机
						grid.setAttribute(vmId, "vm.state", "Long", "0");
						grid.setAttribute(vmId, "vm.hostid", "String", "");
					}
				} else if (clusterHaEnable) {// 集群启用HA,但虚拟机未启用HA或为本地存储,不迁移到其他主机节点
					// Cluster HA is on but the VM cannot be moved: VMs in state 1 or 2 are set to
					// 0 and detached with no restart event.
					alarmData.saveAlarm(vmId, "high", "虚拟机", "虚拟机宕机", "因其宿主机" + hostId + "宕机导致虚拟机宕机");

					// 处理不能迁移的虚拟机
					if ("1".equals(vmInfo.get("vm.state")) || "2".equals(vmInfo.get("vm.state"))) {
						// 将虚拟机状态设置为关机
						grid.setAttribute(vmId, "vm.state", "Long", "0");
						grid.setAttribute(vmId, "vm.hostid", "String", "");
					}
				} else {// 集群未启用HA,无法确定虚拟机状态,锁定虚拟机等待人工确认
					// Without cluster HA the VM keeps its host id. States 1 and 2 become -3, and
					// optlock is set to 99 so the VM waits for manual confirmation.
					alarmData.saveAlarm(vmId, "high", "虚拟机", "无法确定虚拟机状态", "因其宿主机" + hostId + "可能宕机了，也可能因断网失去了联系。请通过virsh list命令确认，如果确定虚拟机不在了，则在虚拟机概要界面解锁后人工启动，否则当宿主机联网后虚拟机状态将自动恢复");

					if ("1".equals(vmInfo.get("vm.state")) || "2".equals(vmInfo.get("vm.state"))) {
						grid.setAttribute(vmId, "vm.state", "Long", "-3");
						grid.setAttribute(vmId, "vm.optlock", "String", "99");
					}
				}
			}
		} catch (Exception ex) {
			log.error("HA检测监听处理异常:", ex);
			// 关闭检测状态
			if (grid != null)
				grid.setAttribute(hostId, "host.state", "Long", "-1");
		}

		// Every path returns null, so callers get no status map from this listener.
		return null;
	}

	/**
	 * 发送虚拟机HA恢复事件到消息队列
	 * @param vmId
	 * @param downHostId 故障主机的Id
	 */
	private void sendVmHaStartEvent(String vmId, String downHostId) {
		// The event carries only the VM id; the failed host id is not included.
		Map<String, Object> eventContent = new HashMap<String, Object>();
		eventContent.put("vmId", vmId);
		// 发送虚拟机HA启用事件
		BaseEventObject eventObject = new BaseEventObject("HA_START_VM", eventContent);
		BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator
				.getService(BaseEventUtil.class.getName());
		eventUtilInstance.postEvent(eventObject);
	}

	// 读取心跳
	public long getHostFcBlockState(String haFCStroageId, String fcStoragePath, String fcBlockPath, String hostId) {
		Map<String, Object> eventContent = new HashMap<String, Object>();
		eventContent.put("fcStoragePath", fcStoragePath);
		eventContent.put("fcBlockPath", fcBlockPath);

		// The heartbeat is read by another host attached to the same storage. The list is sorted
		// and its first entry is used, skipping the host under check. For example, checking h1
		// with [h3, h1, h2] sorts to [h1, h2, h3] and picks h2. An empty list, or one holding only
		// the checked host, throws.
		List<String> hostIdList = DataUtil.findHostListByStorage(haFCStroageId);

		if (hostIdList.size() < 1) {
			throw new SystemException("无法找到可用主机!");
		}

		Collections.sort(hostIdList);

		String targetHostId = hostIdList.get(0);

		if (hostId.equals(targetHostId)) {
			if (hostIdList.size() < 2) {
				throw new SystemException("无法找到可用主机!");
			} else {
				targetHostId = hostIdList.get(1);
			}
		}

		log.info("通过首选主机" + targetHostId + "读取光纤心跳:" + fcBlockPath);

		BaseEventObject eventObject = new BaseEventObject("HABLKREAD_EVENT", eventContent);

		eventObject.setTargetID(targetHostId);
		// The send waits at most 4000 ms for the reading host's reply.
		eventObject.setSendEventTimeout(4000);

		BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
		Map<String, Object> retMap = null;
		try {
			retMap = eventUtilInstance.sendEvent(eventObject);
		} catch (BaseEventException e) {
			// A send error is only logged here; retMap stays null, so the SystemException below is
			// thrown instead.
			log.error("读取光纤心跳事件发送错误:", e);
			if (e.getMessage() != null && e.getMessage().indexOf("超时") >= 0) {
				log.error("读取光纤心跳事件响应超时,超时时间4秒.");
			}
		}

		// RET "0" means success, and MESSAGE then holds the block value as a Long. Any other
		// reply, or no reply, throws.
		if (retMap != null && "0".equals(retMap.get("RET"))) {
			return (Long) retMap.get("MESSAGE");
		} else {
			throw new SystemException("读取光纤心跳块" + fcBlockPath + "异常!");
		}
	}

	private void getRefrenceService() {
		// Services are resolved once and cached in the fields for later events.
		if (grid == null)
			grid = (IGridData) Activator.getService(IGridData.class.getName());

		if (alarmData == null)
			alarmData = (IAlarmData) Activator.getService(IAlarmData.class.getName());

		if (grid == null || alarmData == null)
			throw new SystemException("无法取得依赖服:grid=" + grid + ";alarmData=" + alarmData);
	}
}

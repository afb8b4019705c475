/*
 * Stand-in for the platform's keep-alive handler (com.communicate.nio.server.listener): the HA
 * settings it keeps per host.
 */
package com.communicate.nio.server.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeepAliveListener {

	private static final Map<String, String[]> haConf = new ConcurrentHashMap<String, String[]>();

	public static String getHostHAFcStoragePath(String hostId) {
		String[] conf = haConf.get(hostId);
		return conf == null || conf[2] == null ? "" : conf[2];
	}

	public static void removeHostData(String hostId) {
		haConf.remove(hostId);
	}

	/** The agents' heartbeats are judged by HostHeartbeatCheckTask, which reads heart_timout itself. */
	public static void setHeartBeatTimeOut(Long timeout) {
	}

	public static void setHostHAConfCache(String hostId, String haEnable, String rebootSelfAble, String haFcStoragePath) {
		haConf.put(hostId, new String[] { haEnable, rebootSelfAble, haFcStoragePath });
	}
}

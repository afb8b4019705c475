/*
 * Stand-in for the platform's agent session table (com.communicate.nio.server.MessageManager): one
 * session per host whose agent stand-in has registered (see HostAgent).
 */
package com.communicate.nio.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageManager {

	public static Map<String, Object> sessionMap = new ConcurrentHashMap<String, Object>();

	public static boolean checkSession(String hostId) {
		return hostId != null && sessionMap.containsKey(hostId);
	}

	public static void closeSession(String hostId) {
		sessionMap.remove(hostId);
	}

	/** A node of a PCS-deployed control cluster that holds no agent session is not the active one. */
	public static boolean isSessionNotSuitHa() {
		return ServerStart.isPcsDeploy && sessionMap.isEmpty();
	}
}

/*
 * Stand-in for the agent programs on the hypervisor hosts. Test hosts are loopback addresses; each
 * agent describes this machine.
 */
package com.communicate.nio.server;

import com.event.BaseEventObject;

import java.util.HashMap;
import java.util.Map;

public class HostAgent {

	static String register(String ipAddress) {
		return "";
	}

	public static Map<String, Object> answer(BaseEventObject event) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("RET", "0");
		return answer;
	}
}

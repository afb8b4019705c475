/*
 * Stand-in for the platform's reachability check (com.check.util.CheckUtil): does the address answer
 * within the time given.
 */
package com.check.util;

import java.net.InetAddress;

public class CheckUtil {

	public static boolean isIpConnected(String ip, long timeoutMs) {
		try {
			return InetAddress.getByName(ip).isReachable((int) timeoutMs);
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Stand-in for the platform SDK's com.cloud.sdk.util.Util: the text of an exception for the log,
 * after a prefix.
 */
package com.cloud.sdk.util;

public class Util {

	public static Object checkAndGetData(String prefix, Exception e) {
		return prefix + (e.getMessage() != null ? e.getMessage() : e.toString());
	}
}

/*
 * Stand-in for the platform job engine's error codes (com.job.global.JobErrorCode): code to text.
 * Other failures carry their own text in resultinfo.
 */
package com.job.global;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JobErrorCode {

	/** The job names a host whose agent is not connected. */
	public static final String HOST_DISCONNECTED = "6";

	public static final Map<String, String> CODEMAP;

	static {
		Map<String, String> codes = new HashMap<String, String>();
		codes.put(HOST_DISCONNECTED, "目标主机连接已断开");
		CODEMAP = Collections.unmodifiableMap(codes);
	}
}

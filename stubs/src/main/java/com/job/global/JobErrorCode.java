/*
 * Stand-in for the platform job engine's error codes (com.job.global.JobErrorCode): code to text.
 */
package com.job.global;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JobErrorCode {

	public static final Map<String, String> CODEMAP;

	static {
		Map<String, String> codes = new HashMap<String, String>();
		codes.put("1", "任务运行错误,详情见任务运行过程日志");
		codes.put("4", "任务不存在");
		codes.put("6", "目标主机连接已断开");
		codes.put("8", "任务参数错误");
		CODEMAP = Collections.unmodifiableMap(codes);
	}
}

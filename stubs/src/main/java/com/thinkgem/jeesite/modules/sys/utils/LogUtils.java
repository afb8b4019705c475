/*
 * Stand-in for the web framework's system log (jeesite LogUtils): writes the entry to the operation
 * log (cloud_system_log) with the user, the client's address and the event type and level.
 */
package com.thinkgem.jeesite.modules.sys.utils;

import com.systemlog.SystemLogUtil;

import javax.servlet.http.HttpServletRequest;

public class LogUtils {

	public static void saveSucessSysLog(HttpServletRequest request, String objId, String objName, String eventType,
			String level, String operation, String message) {
		save(request, objId, objName, eventType, level, operation, message, "0");
	}

	public static void saveFaileSysLog(HttpServletRequest request, String objId, String objName, String eventType,
			String level, String operation, String message) {
		save(request, objId, objName, eventType, level, operation, message, "1");
	}

	private static void save(HttpServletRequest request, String objId, String objName, String eventType, String level,
			String operation, String message, String result) {
		SystemLogUtil.saveLog(UserUtils.getUser().getLoginName(), objId, objName, request.getRemoteAddr(), operation,
				eventType + "(" + level + "): " + message, result, "", "1".equals(result) ? message : "");
	}
}

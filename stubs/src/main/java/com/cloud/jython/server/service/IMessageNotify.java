/*
 * Stand-in for the platform job engine's entry (com.cloud.jython.server.service.IMessageNotify): run
 * a job by function id and answer its result map.
 */
package com.cloud.jython.server.service;

import java.util.Map;

public interface IMessageNotify {

	Map<String, Object> runjob(String functionId, Map<String, Object> params);

	void setTimeout(long timeout);
}

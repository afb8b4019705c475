/*
 * Stand-in for the platform's job engine (com.job.server.services.impl.DefaultRunJob), the part that
 * runs jobs on the hypervisor hosts. It records the run and its steps and answers each function id
 * with result "0" and the keys its caller reads (see JobAnswers).
 */
package com.job.server.services.impl;

import com.cloud.jython.server.service.IMessageNotify;

import java.util.Map;

public class DefaultRunJob implements IMessageNotify {

	private long timeout;

	/** The longest a command of the job may run. */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public Map<String, Object> runjob(String functionId, Map<String, Object> params) {
		return JobAnswers.run(functionId, params, timeout);
	}
}

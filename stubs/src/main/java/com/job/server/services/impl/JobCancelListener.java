/*
 * Part of the job engine stand-in: its listener of JOBCANCELLEDEVENT, which stops the running job
 * of the event's startid (see JobAnswers.cancel).
 */
package com.job.server.services.impl;

import com.event.BaseEventListener;
import com.event.BaseEventObject;

import java.util.Map;

public class JobCancelListener implements BaseEventListener {

	public Map<String, Object> doWork(BaseEventObject event) {
		return JobAnswers.cancel(String.valueOf(event.getContext().get("startid")));
	}
}

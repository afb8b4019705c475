/*
 * Stand-in for the platform's job step record (IJobRunStep) on the table jobrunstep.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IJobRunStep;
import com.platform.database.Store;
import com.platform.util.SystemUtil;

import java.util.List;

public class JobRunStep implements IJobRunStep {

	public void addJobRunStep(String startid, String stepName, String runState, String errorInfo, String hostId) {
		Store.update("insert into jobrunstep (ID,STARTID,STEP_NAME,RUN_STATE,ERROR_INFO,RUN_HOST,RUN_TIME)"
				+ " values (?,?,?,?,?,?,now(3))", SystemUtil.getUUID(), startid, stepName, runState, errorInfo, hostId);
	}

	public List getJobRunStep(String jobstartid) {
		return Store.rows("select * from jobrunstep where STARTID=? order by RUN_TIME", jobstartid);
	}
}

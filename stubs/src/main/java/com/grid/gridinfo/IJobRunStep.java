/*
 * Stand-in for the platform's job step record com.grid.gridinfo.IJobRunStep (table jobrunstep).
 */
package com.grid.gridinfo;

import java.util.List;

public interface IJobRunStep {

	void addJobRunStep(String startid, String stepName, String runState, String errorInfo, String hostId);

	List getJobRunStep(String jobstartid);
}

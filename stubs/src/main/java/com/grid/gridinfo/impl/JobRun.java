/*
 * Stand-in for the platform's job-run record (JobModel) on the table jobrun, which the job engine
 * stand-in fills with each run and its parent run.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.JobModel;
import com.platform.database.Store;

import java.util.List;
import java.util.Map;

public class JobRun implements JobModel {

	public Map<String, String> getRunInfo(String startid) {
		List<Map> rows = Store.rows("select * from jobrun where STARTID=?", startid);
		return rows.isEmpty() ? null : rows.get(0);
	}
}

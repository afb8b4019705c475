/*
 * Stand-in for the platform's job-run record com.grid.gridinfo.JobModel (table jobrun).
 */
package com.grid.gridinfo;

import java.util.Map;

public interface JobModel {

	Map<String, String> getRunInfo(String startid);
}

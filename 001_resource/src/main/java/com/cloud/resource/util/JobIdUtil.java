/*
 * Follows the PARENTID links in job run info from a start id up to the top-level job's start id,
 * giving up after a bounded number of hops.
 */
package com.cloud.resource.util;

import com.cloud.resource.active.Activator;
import com.grid.gridinfo.JobModel;

import java.util.Map;

public class JobIdUtil {
	
	/**
	 * 获取主任务的启动id
	 * @param startid  启动任务id
	 * @return 主任务的启动id,超过10层父任务时返回null
	 */
	public static String getMainJobStartId(String startid) {
		String parentStartId = getParentStartId(startid);
		if(parentStartId == null) {
			return startid;
		} else {
			// The root is found if it lies at most 10 levels above startid. For example, with
			// A→B→C and C having no parent, the call returns C. If the 10th ancestor still has a
			// parent, the loop ends without a root.
			int maxcount = 10;
			for(int count = 0; count<maxcount; count++) {
				startid = parentStartId;
				parentStartId = getParentStartId(startid);
				
				if(parentStartId == null) {
					return startid;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * 获取父任务的启动id
	 * @param startid  启动任务id
	 * @return 父任务的启动id,无父任务时返回null
	 */
	private static String getParentStartId(String startid) {
		// The JobModel service is looked up again on every call, once per hop.
		JobModel jobModelInstance = (JobModel)Activator.getReferenceService(JobModel.class.getName());
		Map<String,String> runInfoMap = jobModelInstance.getRunInfo(startid);
		
		if(runInfoMap != null) {
			String parentid = runInfoMap.get("PARENTID");
			// A null run-info map, a missing PARENTID and an empty PARENTID all count as having no
			// parent.
			if(parentid != null && !"".equals(parentid)) {
				return parentid;
			}
		}
		
		return null;
	}
}

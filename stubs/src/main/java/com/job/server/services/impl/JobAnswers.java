/*
 * Part of the job engine stand-in: records the run (jobrun) and answers a job.
 */
package com.job.server.services.impl;

import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;

import java.util.HashMap;
import java.util.Map;

class JobAnswers {

	static Map<String, Object> run(String functionId, Map<String, Object> params, long timeout) {
		String startid = String.valueOf(params.get("startid"));
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL("insert into jobrun (STARTID,PARENTID,FUNCTIONID,STARTTIME) values (?,?,?,now())"
					+ " on duplicate key update FUNCTIONID=values(FUNCTIONID),STARTTIME=now()");
			db.setParameters(new Object[] { startid, params.get("parentid"), functionId });
			db.executeUpdate();
		} finally {
			db.close();
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("result", "0");
		return answer;
	}
}

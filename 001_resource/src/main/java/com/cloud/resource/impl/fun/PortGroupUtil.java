/*
 * Removes every ip_info row whose PORT_GROUP_ID equals the given port group id, using a
 * parameterized delete on a database handle that the finally block closes even when execute
 * throws.
 */
package com.cloud.resource.impl.fun;

import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理PortGroup中的ip更改的同时在ip_info表中的操作
 */
public class PortGroupUtil {

	public static final Logger logger = LoggerFactory.getLogger(PortGroupUtil.class);

	/**
	 * 根据PortGroupID在ip_info中删除
	 * @param portGroupId
	 */
	public static void deletePortGroupIp(String portGroupId) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			String removesql = "delete from ip_info where PORT_GROUP_ID=?";
			Object[] args = new Object[] { portGroupId};
			db.setSQL(removesql);
			db.setParameters(args);
			db.execute();
		} finally {
			if (db != null)
				db.close();
		}
	}
}

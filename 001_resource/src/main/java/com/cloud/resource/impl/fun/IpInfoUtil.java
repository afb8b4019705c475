/*
 * Static helpers over the ip_info table: set an address's isused flag, read that flag, and list
 * the rows of a port group. Each method gets its own DBAccessOperate and closes it in finally, so
 * no connection is shared between calls.
 */
package com.cloud.resource.impl.fun;

import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.system.SystemException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpInfoUtil {

    public static final Logger log = LoggerFactory.getLogger(IpInfoUtil.class);

    /**
     * The returned map is always the empty one created here; callers get no row count from the
     * update.
     */
    public static Map<String, Object> updateIp(String ipaddress, String isused) {
        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        Map<String, Object> result = new HashMap<String, Object>();
        //条件参数
        String updateSql = "UPDATE ip_info SET  isused = ? WHERE ipaddress = ?";
        try {
            db.setSQL(updateSql);
            db.setParameters(new Object[]{isused, ipaddress});
            db.executeUpdate();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }


    /**
     * 检测IP是否被使用
     * @param ipaddress IP地址
     * @return 已使用返回true，未使用返回false，IP为空时返回null
     */
    public static Boolean checkIpIsUsed(String ipaddress) {
        // A null or empty address returns null, not false, before any database access.
        if (null==ipaddress||"".equals(ipaddress)) {
            return null;
        }

        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        //条件参数
        String selectSql = "SELECT isused FROM ip_info WHERE ipaddress = ?";
        try {
            db.setSQL(selectSql);
            db.setParameters(new Object[]{ipaddress});
            ResultSet rs = db.executeOnlineQuery();
            List<Map> m = DataObjectHelper.convertMapWithList(rs);
            if (m!=null&&m.size()>0) {
                Map map=m.get(0);
                // The column is read under the key ISUSED; any value other than the string "1",
                // including null or an Integer 1, gives false.
                if ("1".equals(map.get("ISUSED"))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // A missing row throws instead of returning false; when several rows match, only
                // the first is read.
                throw new SystemException("IP\uff1a"+ipaddress+"\u4e0d\u5b58\u5728\u3002");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static List<Map> searchIpByPortGroupId(String portgroupId) {
        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        List<Map> list = new ArrayList<Map>();
        //资源条件参数
        String sql = "select * from  ip_info where port_group_id = ?";
        try {
            db.setSQL(sql);
            db.setParameters(new Object[]{portgroupId});

            // All columns of every row with this port_group_id are returned, as converted by
            // DataObjectHelper.
            list = DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return list;

    }
    
    
}

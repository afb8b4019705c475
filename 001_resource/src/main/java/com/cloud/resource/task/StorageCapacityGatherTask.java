/*
 * Runs on a timer and, while at least one client session is registered, forecasts when storage
 * will fill. It lists every storage resource and handles only thin-provisioned main storage with a
 * nonzero used size. For each one it appends a usage sample to m_storage_used and then estimates a
 * growth rate from that storage's stored history. The new sample is inserted first, so it is part
 * of the history used for the rate. The forecast then raises or relieves a "存储容量预测" alarm. The
 * grid, alarm and system-code services are looked up lazily and cached in fields across runs.
 */
package com.cloud.resource.task;

import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.database.SqlUtil;
import com.platform.util.SystemUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储容量收集定时任务
 */
public class StorageCapacityGatherTask extends TimerTask{

    public static final Logger log = LoggerFactory.getLogger(StorageCapacityGatherTask.class);

    private IAlarmData alarmData = null;

    private IGridData grid = null;

    private ISysCode sysCode = null;

    @Override
    public void run() {
        try{
            // With no registered session the whole run is skipped, so no samples are recorded and
            // no alarms change.
            if(MessageManager.sessionMap.isEmpty())
                return;
            getRefrenceService();
            //获取所有存储信息
            List<Map<String, String>> storagelist = grid.searchResByType(null, "storage");
            // Every gather_time stored by this task is written as text in this pattern.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //配置的存储最快可消耗的天数
            int quickest_useup_day = Integer.parseInt(sysCode.getGlobalParamValue("storage_quickest_useup"));
            for(Map<String,String> map:storagelist){
                //备份存储直接排除，只针对正常主存储进行容量耗尽时间预测
                String storageUseType = map.get("storage.use.type");
                //非自动精简配置的存储直接排除
                String storageThin = map.get("storage.thin");
                // The string literals are on the left of equals, so a storage with an absent use
                // type or thin flag is skipped instead of throwing.
                if("main".equals(storageUseType) && "true".equals(storageThin)) {
                    //已用容量为0的存储直接排除
                    if (StringUtils.isNotBlank(map.get("storage.usedsize")) && Integer.valueOf(map.get("storage.usedsize")) != 0) {
                        // The keys here must match the named placeholders in
                        // addStorageCapacityData's insert statement.
                        Map<String, Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("id", SystemUtil.getUUID());
                        paramMap.put("storageid", map.get("storage.id"));
                        paramMap.put("storage_usesize", map.get("storage.usedsize"));
                        //当前时间戳
                        paramMap.put("gather_time", df.format(new Date()));
                        //插入数据库
                        this.addStorageCapacityData(paramMap);
                        //计算相对增长率
                        Map<String, Object> kMap = this.computeIncreaseRate(paramMap);
                        kMap.put("storageName",map.get("storage.name"));
                        // computeIncreaseRate returns no expectedIncrease entry until more than
                        // 100 samples exist, and capacityAlarmForecast returns early in that case.
                        if (kMap != null && !kMap.isEmpty()) {
                            //进行存储预测
                            this.capacityAlarmForecast(kMap, quickest_useup_day, Integer.parseInt(map.get("storage.size")), Integer.parseInt(map.get("storage.usedsize")));
                        }
                    }
                }
            }
        }catch(Exception e){
            log.error("存储容量定时采集任务异常:", e);
        }

    }

    /**
     * 预测存储的容量使用情况
     */
    private void capacityAlarmForecast(Map<String, Object> kMap, int SysCodeUseUpDay, int storageSize, int currentstorageSize) {
        try {
            // An absent or non-positive rate means usage is not growing, so the method returns
            // without raising or relieving any alarm.
            if (kMap.get("expectedIncrease") == null || (double) kMap.get("expectedIncrease") <= 0) {
                return;
            }
            //相对增长率
            double normalK = (double) kMap.get("expectedIncrease");
            //正常情况下完全被存储的时间：总容量/相对增长率；
            double normalhourdiffer = storageSize / normalK;
            //当前存储完全被存储的时间：当前使用容量/相对增长率；
            double normalcurrnethourdiffer = currentstorageSize / normalK;
            //正常情况与当前存储情况时间之差
            if (normalhourdiffer - normalcurrnethourdiffer < SysCodeUseUpDay * 24) {
                // The difference reduces to (size - used) / k, which the code treats as hours
                // until full, rounded up to one decimal. For example, size 1000, used 760 and k 5
                // give 48.0, which is below a 3-day threshold of 72, so the alarm is raised.
                BigDecimal normalhour = new BigDecimal(normalhourdiffer - normalcurrnethourdiffer).setScale(1, RoundingMode.UP);
                BigDecimal hour = new BigDecimal(24);
                int compareNormal = hour.compareTo(normalhour);
                String content = "";
                // At 24 hours or more the message shows days to three decimals (48.0 becomes
                // 2.000). Below 24 it shows the hour value itself.
                if (compareNormal <= 0) {
                    content = "预测存储" + kMap.get("storageName") + "的存储容量可能" + normalhour.divide(hour, 3, BigDecimal.ROUND_HALF_UP) + "天后撑满,请及时为存储执行扩容操作";
                } else {
                    content = "预测存储" + kMap.get("storageName") + "的存储容量可能" + normalhour + "小时后撑满,请及时为存储执行扩容操作";
                }
                // Raising the alarm and relieving it in the else branch both use the same storage
                // id and the alarm name "存储容量预测", so a later forecast beyond the threshold
                // relieves an alarm raised here.
                alarmData.saveAndupdateAlarm((String) kMap.get("storageid"), "high", "存储", "存储容量预测", content, true);
            } else {
                //触发自动消警规则
                alarmData.autoRelieveAlarm((String) kMap.get("storageid"), "存储容量预测");
            }
        } catch (Exception e){
            // Any failure here is logged per storage and does not stop the other storages in run's
            // loop.
            log.error("存储ID=" + kMap.get("storageid") + "的存储进行容量上限预测出现异常:",e);
        }
    }

    /**
     * 为整个拥有超过100个记录数的存储进行相对增长率计算，返回增长率k
     */
    private Map<String,Object> computeIncreaseRate(Map<String, Object> paramMap) {
        Map<String,Object> kMap = new HashMap<String,Object>();
        String countSql = "select count(*) as num from m_storage_used where storageid=?";
        // Averages the oldest n samples by gather_time, where n is 10% of the row count,
        // truncated.
        String toppercentSql="select avg(a.storage_usesize) as topAvg from ( select storage_usesize from m_storage_used where storageid=? order by gather_time limit 0, ?) a";
        // The offset is 90% of the count and the row limit is the full count, so this reads every
        // sample from the 90% mark to the newest.
        String endpercentSql="select avg(a.storage_usesize) as endAvg from ( select storage_usesize from m_storage_used where storageid=? order by gather_time limit ?, ?) a";
        try{
            List<Map> list = grid.searchData(new Object[]{paramMap.get("storageid")},countSql);
            //按返回结果计算：
            if(!ResParamUtil.isNullOrZero(list) && Integer.parseInt((String)list.get(0).get("NUM")) > 100){
                int countNum = Integer.parseInt((String)list.get(0).get("NUM"));
                //获取前10%的平均值数据
                List<Map> topList = grid.searchData(new Object[]{paramMap.get("storageid"),(int)(countNum * 0.1)},toppercentSql);
                //获取后10%的平均值数据
                List<Map> endList = grid.searchData(new Object[]{paramMap.get("storageid"), (int)(countNum * 0.9),countNum},endpercentSql);
                //前10%平均值
                double topAvg = Double.valueOf((String)topList.get(0).get("TOPAVG"));
                //后10%平均值
                double endAvg = Double.valueOf((String)endList.get(0).get("ENDAVG"));
                 //相对增长率增量/换算后数据时间量：
                double k = (endAvg - topAvg) / (countNum * 0.9);
                // Worked example: 200 rows average the oldest 20 and rows 181-200. With topAvg 500
                // and endAvg 860, k = 360 / 180 = 2 per sample interval.
                kMap.put("expectedIncrease", k);
                kMap.put("storageid",paramMap.get("storageid"));
            }
        }catch(Exception e){
            log.error("存储ID="+paramMap.get("storageid")+"的存储计算使用相对增长率时出现异常:",e.getMessage());
        }
        // Returns an empty map when data is insufficient or a query fails, so the caller skips
        // forecasting.
        return kMap;
    }

    /**
     * 执行存储容量时间采集信息数据库插入
     */
    private void addStorageCapacityData(Map<String, Object> paramMap) {
        // SqlUtil binds the named parameters from paramMap's keys of the same names.
        String insertSql = "insert into m_storage_used (id,storageid,storage_usesize,gather_time) values(:id,:storageid,:storage_usesize,:gather_time)";
        DBAccessOperate dba = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        try{
            SqlUtil sqlUtil = SqlUtil.builderSqlUtil(insertSql, paramMap);
            dba.setSQL(sqlUtil.sql());
            dba.setParameters(sqlUtil.values());
            // A failed insert is only logged, so run still computes the rate from the rows already
            // stored.
            dba.execute();
        } catch(Exception e){
            log.error("执行存储ID为"+paramMap.get("storageid")+"的存储容量时间采集信息数据库插入异常:",e.getMessage());
        }finally{
            if (dba != null) {
                // The connection is closed in finally, so it is released whether or not the insert
                // succeeds.
                dba.close();
            }
        }
    }

    /**
     * A lookup that returns null leaves its field null, and it is tried again on the next run.
     */
    private void getRefrenceService() {
        if (grid == null) {
            grid = (IGridData) Activator.getService(IGridData.class.getName());
        }
        if(alarmData == null){
            alarmData = (IAlarmData)Activator.getService(IAlarmData.class.getName());
        }
        if(sysCode == null){
            sysCode = (ISysCode)Activator.getService(ISysCode.class.getName());
        }
    }
}

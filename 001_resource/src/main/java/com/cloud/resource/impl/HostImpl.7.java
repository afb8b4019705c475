package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.CephHostUtil;
import com.cloud.resource.impl.fun.HostInfo;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostImpl implements IHost
{
    /** 日志记录 */
    private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);

    @Override
    public Map<String, Object> deployJob(Map<String, Object> params)
    {
        // Deploys each host in three steps: basic, then ceph, then agent. All checks run for every
        // host before any host is deployed.
        Map<String, Object> resMap = new HashMap<String, Object>();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<String> hostids = (List<String>) params.get("host.ids");
        try
        {
            HostInfo.checkHostNetconfig(params);
            DataUtil.checkHostSessionAvailable(hostids);
            HostInfo.checkHybirdDeployParams(hostids);
            HostInfo.cephDeployParamsInit(params);
            for (String hostid : hostids)
            {

                HostInfo.deployBasic(hostid, params);
                HostInfo.deployCeph(hostid, params);
                HostInfo.deployAgent(hostid, params);
            }
        }
        catch (Exception e)
        {
            logger.error("部署服务运行异常:", e);
            // On failure, any host still in deploy state "1" is moved to "3", so it is not left
            // marked as deploying. Hosts already in other states are left alone.
            for (String host : hostids)
            {
                Map<String, String> map = grid.getResInfo(host);
                if ("1".equals(map.get("host.deploy.state")))
                {
                    grid.setAttribute(host, "host.deploy.state", "3");
                }
            }
            // The log needs some error text. When the exception has no message, the stack trace is
            // logged instead.
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "下发部署任务", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        resMap.put("result", null);
        return resMap;
    }

    @Override
    public Map<String, Object> queryDeployHosts(Map<String, String> searchParams)
    {
        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        try
        {
            String startnum = searchParams.get("page.startnum");
            String everypagenum = searchParams.get("page.everypagenum");
            String searchOrderby = searchParams.get("search.orderby"); // --选填
            // These removals change the caller's map. The paging, handler and ordering keys must
            // be gone before the loop below, or each one would become an attribute filter.
            searchParams.remove("page.startnum");
            searchParams.remove("page.everypagenum");
            searchParams.remove("handlers_ip");
            searchParams.remove("handlers");
            searchParams.remove("search.orderby");

            if ("orderbyip".equals(searchOrderby))
            {
                searchOrderby = "host.register.address";
            }
            else
            {
                searchOrderby = "host.name";
            }

            String sql = "select m.id from ";
            String conditionSql = "modelattribute m WHERE ATTRNAME= '" + searchOrderby + "' ";
            if ("host.name".equals(searchOrderby))
            {
                searchOrderby = "m.ATTRVALUE ASC";
            }
            else
            {
                searchOrderby = "INET_ATON(m.ATTRVALUE) ASC";
            }

            // 判断主机状态是否为已部署状态
            List<Object> sqlParamList = new ArrayList<Object>();
            boolean searchFlag = false;
            // If the caller gives no deploy state, s1 keeps only hosts whose host.deploy.state
            // exists and is not "2". A host with no such attribute never joins s1, so it is left
            // out.
            if (searchParams.containsKey("host.deploy.state"))
            {
                searchFlag = false;
            }
            else
            {
                searchParams.put("host.deploy.state", "2");
                searchFlag = true;
                sql += "(select id from modelattribute where attrname=? and attrvalue != ?) s1,";
                sqlParamList.add("host.deploy.state");
                sqlParamList.add("2");
                conditionSql += " and m.id=s1.id ";
            }

            // 是否需要删除这个部署状态属性
            if (searchFlag)
            {
                // The "2" put above is removed again here, so the filter loop below does not also
                // turn the deploy state into a LIKE condition. That state is already handled
                // through s1.
                searchParams.remove("host.deploy.state");
            }

            // 开始以参数构造模糊查询条件
            HostInfo.checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
            HostInfo.checkIntegerParam("每页数量", everypagenum, 1, 30);
            if (searchParams != null && !searchParams.isEmpty())
            {
                Iterator itr = searchParams.keySet().iterator();
                // The counter starts at 2 because the alias s1 belongs to the deploy-state
                // subquery. Every later filter gets its own alias s2, s3 and so on, and is joined
                // to m by id.
                int i = 2;
                while (itr.hasNext())
                {
                    String key = (String) itr.next();
                    String value = searchParams.get(key);
                    // A blank value matches only an empty attribute, using = ''. LIKE '%%' would
                    // match every value, so it cannot be used here.
                    if ("".equals(value.trim()))
                    {
                        sql += "(select id from modelattribute where attrname=? and attrvalue ='') s" + i + ",";
                        sqlParamList.add(key);
                    }
                    else
                    {
                        value = SystemUtil.checkSqlParam(value);
                        sql += "(select id from modelattribute where attrname=? and attrvalue like ?) s" + i + ",";
                        sqlParamList.add(key);
                        sqlParamList.add("%" + value + "%");
                    }
                    conditionSql += " and m.id=s" + i + ".id ";
                    i++;
                }
            }
            sql += conditionSql + " order by " + searchOrderby;

            // 查询
            Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum), (Integer.parseInt(startnum) + Integer.parseInt(everypagenum)));

            String count = (String) pageMap.get("count");
            List<Map> resIdMaplist = (List<Map>) pageMap.get("result");
            List<Map<String, String>> resIdList = new ArrayList<Map<String, String>>();

            List<Map> resultList = null;
            if (null != resIdMaplist && resIdMaplist.size() > 0)
            {
                StringBuffer attrNames = new StringBuffer();
                for (Map map : resIdMaplist)
                {
                    // Attributes are loaded one id at a time, so the page order from the first
                    // query is kept in resIdList.
                    String id = (String) map.get("ID");
                    String searchAttrSql = "select attr.* from modelelement m,modelattribute attr where m.id=attr.id and attr.id in(?)";
                    db.setSQL(searchAttrSql);
                    db.setString(1, id);
                    ResultSet rs = db.executeOnlineQuery();
                    List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
                    resultList = HostInfo.transAttrsToObjectMapList(rsList);
                    for (Map map2 : resultList)
                    {
                        Map<String, String> map3 = new HashMap<String, String>();
                        map3 = map2;
                        resIdList.add(map3);
                    }
                }
            }
            else
            {
                resIdList = new ArrayList<Map<String, String>>();
            }

            // 在获取用户主机列表时，同时返回主机是否连接正常状态
            for (Map<String, String> host : resIdList)
            {
                String hostId = host.get("host.id");
                host.put("host.isconnected", String.valueOf(MessageManager.checkSession(hostId)));
            }

            Map resMap = new HashMap();
            resMap.put("dataCount", count);
            resMap.put("result", DataUtil.addNametoResInfo(resIdList));
            return resMap;
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
    }

    @Override
    public Map<String, Object> querySystemInfo(final Map<String, Object> params)
    {
        // The same startid is passed to the job and written into the log record, which links the
        // two.
        String startid = SystemUtil.getUUID();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> result = new HashMap<String, Object>();
        try
        {
            ResParamUtil.checkNotNullParam("目标主机", params.get("hostId"));
            // 主机状态是否为运行中
            if (!"1".equals(grid.getAttibuteValue((String) params.get("hostId"), "host.state")))
            {
                throw new SystemException("主机不是运行状态");
            }
            // 检查主机会话是否正常
            DataUtil.checkHostSessionAvailable((String) params.get("hostId"));

            Map<String, Object> jobparams = new HashMap<String, Object>();
            jobparams.put("hostId", params.get("hostId"));
            jobparams.put("type", params.get("type"));
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);
            Map<String, Object> systemInfo = JobRunUtil.executeJob("getHostDevInfo", jobargs);

            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), params.get("hostId"), "", params.get("handlers_ip"), "获取主机硬件信息", "实际参数：" + params.toString(), "0", startid, "");
            result.put("result", systemInfo.get("res"));
        }
        catch (Exception e)
        {
            logger.error("获取主机硬件信息job异常", e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), params.get("hostId"), "", params.get("handlers_ip"), "获取主机硬件信息", "实际参数：" + params.toString(), "1", startid, "");
            throw new SystemException(e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> searchFullCephHost(Map<String, Object> params)
    {
        Map<String, Object> resMap = new HashMap<String, Object>();
        try
        {
            // Whenever host.useas is present, the unpaged OSD host list is returned, even if
            // paging keys are given. The paging keys only choose the search variant when
            // host.useas is absent.
            if (params.containsKey("page.startnum") && params.containsKey("page.everypagenum"))
            {
                // 分页去查
                if (params.containsKey("host.useas"))
                {
                    // 获取当前需要添加OSD的主机列表
                    List<Map<String, String>> osdHost = CephHostUtil.getOsdHost();
                    resMap.put("result", osdHost);
                    resMap.put("dataCount", osdHost.size());
                }
                else
                {
                    resMap = CephHostUtil.searchCephHostPage(params);
                }
            }
            else
            {
                if (params.containsKey("host.useas"))
                {
                    // 获取当前需要添加OSD的主机列表
                    List<Map<String, String>> osdHost = CephHostUtil.getOsdHost();
                    resMap.put("result", osdHost);
                    resMap.put("dataCount", osdHost.size());
                }
                else
                {
                    resMap = CephHostUtil.searchCephHost(params);
                }
            }
            if (resMap != null)
            {
                // 为主机列表补充磁盘信息
                Boolean flag = params.containsKey("host.useas");
                CephHostUtil.addDiskToHostList((List) resMap.get("result"), flag);
            }
        }
        catch (Exception e)
        {
            logger.error("查询满足分布式存储的主机列表异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询满足分布式存储的主机列表", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }

    @Override
    public Map<String, Object> searchDiskByCephHostId(Map<String, Object> params)
    {
        Map<String, Object> resMap = new HashMap<String, Object>();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        try
        {
            ResParamUtil.checkResId("主机编号", params.get("host.id"));

            Map<String, String> hostMap = grid.getResInfo(params.get("host.id") + "");
            // 检查主机是否已添加为分布式存储主机
            if (!hostMap.containsKey("host.osd.state"))
            {
                throw new SystemException("主机：" + params.get("host.id") + "还没有被添加成分布式存储主机");
            }

            Map<String, Object> result = CephHostUtil.getFullDiskByHostId((String) params.get("host.id"));
            // The paged path returns straight away with the util's own result. In that case resMap
            // is not filled.
            if (params.containsKey("page.startnum") && params.containsKey("page.everypagenum"))
            {
                List<String> ids = (List<String>) result.get("diskIdList");
                // 按搜搜框查询磁盘列表
                return CephHostUtil.searchDiskByHostIdPage(params, ids);
            }
            List<Map<String, String>> diskList = (List<Map<String, String>>) result.get("diskList");
            resMap.put("dataCount", diskList.size());
            resMap.put("result", diskList);
        }
        catch (Exception e)
        {
            logger.error("根据分布式存储主机编号查询磁盘列表异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "根据分布式存储主机编号查询磁盘列表", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }

    @Override
    public Map<String, Object> addOsdHost(Map<String, Object> params)
    {

        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> resultMap = new HashMap<String, Object>();

        try
        {
            // 添加OSD主机
            List<String> hostList = (List<String>) params.get("hostList");
            // 获取当前磁盘规划配置
            Map<String, String> nowPlan = CephHostUtil.getConfigDiskPlan("default_cluster");
            // 事务处理
            ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
            try
            {
                trans.start();
                // 遍历整理各个主机下的磁盘信息
                for (String hostId : hostList)
                {
                    ResParamUtil.checkResId("主机编号", hostId);
                    // 获取磁盘信息
                    Map<String, Object> resMap = CephHostUtil.getFullDiskByHostId(hostId);
                    // 磁盘信息
                    List<Map<String, String>> diskList = (List<Map<String, String>>) resMap.get("diskList");
                    // 将磁盘信息添加到ssdList，和hddList里面
                    List<Map> ssdList = new ArrayList<Map>();
                    List<Map> hddList = new ArrayList<Map>();
                    // Only disks that are not SSDs lower this minimum. With no such disk it stays
                    // at 10000, which falls into the largest journal tier.
                    float minDiskSize = 10000;
                    for (Map<String, String> diskMap : diskList)
                    {
                        // 磁盘容量
                        float diskSize = Float.parseFloat(diskMap.get("disk.size"));
                        // 判断是否固态盘
                        if ("true".equals(diskMap.get("disk.isssd")))
                        {
                            ssdList.add(diskMap);
                        }
                        else
                        {
                            hddList.add(diskMap);
                            minDiskSize = diskSize < minDiskSize ? diskSize : minDiskSize;
                        }
                    }

                    // -----------------添加主机------------------//
                    // 存储策略判断磁盘是否满足磁盘规划
                    // 1、全数据盘符合
                    if ("0".equals(nowPlan.get("config.disk.plan")) && hddList.size() >= 1)
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");
                    }
                    // 2、全缓存盘符合
                    else if ("1".equals(nowPlan.get("config.disk.plan")) && ssdList.size() >= 1)
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "cache");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");
                    }
                    // 3、固态盘做缓存，硬盘做数据盘（缓存盘容量足够时）
                    else if ("2".equals(nowPlan.get("config.disk.plan")) && hddList.size() >= 1 && ssdList.size() >= 1
                            && CephHostUtil.checkCacheIsFullData(ssdList, hddList))
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        for (Map<String, String> map : ssdList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "cache");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");

                        // 获取缓存分区的大小
                        int singleHddNeedSsdSize = 0;
                        // The journal size is set from the smallest non-SSD disk. For example, a
                        // smallest disk of 800 gives 30, and a smallest disk of 1200 gives 100. It
                        // is stored only under plan "2".
                        if (minDiskSize <= 500)
                        {
                            singleHddNeedSsdSize = 5;
                        }
                        else if (minDiskSize <= 1000)
                        {
                            singleHddNeedSsdSize = 30;
                        }
                        else
                        {
                            singleHddNeedSsdSize = 100;
                        }
                        // 添加OSD主机时更新缓存盘大小
                        grid.setAttribute(hostId, "host.journal.size", singleHddNeedSsdSize);
                    }
                    // 4、盘都做数据盘
                    else if ("3".equals(nowPlan.get("config.disk.plan")) && (hddList.size() + ssdList.size()) >= 1)
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        for (Map<String, String> map : ssdList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");

                    }
                    else
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        for (Map<String, String> map : ssdList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");
                    }
                }

                // 创建日志
                SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "添加OSD主机", "实际参数：" + params.toString(), "0", "", "");
                // The success log is written inside the transaction, before commit. Any failure in
                // this block rolls back all hosts in hostList together.
                trans.commit();
            }
            catch (Exception e)
            {
                // Rollback first, then rethrow. The outer catch writes the failure log with status
                // "1".
                trans.rollback();
                throw new SystemException(e.getMessage());
            }
        }
        catch (Exception e)
        {
            logger.error("添加OSD主机异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "添加OSD主机", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resultMap;
    }

    @Override
    public Map<String, Object> deleteOsdHost(Map<String, Object> params)
    {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        String hostId = "";
        try
        {
            ResParamUtil.checkResId("主机编号", params.get("host.id"));
            // hostId is set only after the id check passes. If that check fails, the failure log
            // carries an empty host id.
            hostId = (String) params.get("host.id");
            Map<String, String> hostMap = grid.getResInfo(hostId);
            // 当前主机状态
            if ("1".equals(hostMap.get("host.deploy.state")))
            {
                throw new SystemException("主机：" + hostId + "正在部署中，不能删除。");
            }
            else
            {
                // 查询添加OSD添加的主机
                List<Map<String, String>> osdHostList = CephHostUtil.getOsdHost();
            }

            try
            {
                // The host's OSD state and journal size, and disk.useas on each of its disks, are
                // removed in one transaction. Either all are cleared or none are.
                trans.start();
                // 更新主机
                grid.deleteAttribute((String) params.get("host.id"), "host.osd.state");
                grid.deleteAttribute((String) params.get("host.id"), "host.journal.size");
                // 查询主机下的磁盘，更新磁盘：删除disk.useas
                List<Map<String, String>> diskList = grid.searchRes("disk.hostid", (String) params.get("host.id"));
                for (Map<String, String> diskMap : diskList)
                {
                    // 更新磁盘
                    grid.deleteAttribute(diskMap.get("disk.id"), "disk.useas");
                }
                // 创建日志
                SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "删除OSD主机", "实际参数：" + params.toString(), "0", "", "");
                trans.commit();
            }
            catch (Exception e)
            {
                trans.rollback();
                throw new SystemException(e);
            }
        }
        catch (Exception e)
        {
            logger.error("删除OSD主机异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "删除OSD主机", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        Map<String, Object> result = new HashMap<String, Object>();
        // The deleted host's id is echoed back to the caller.
        result.put("host.id", hostId);
        return result;
    }
}

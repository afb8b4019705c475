package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.MultiSetHostFirewall;
import com.communicate.nio.server.ServerStart;
import com.grid.gridinfo.IAclRuleData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.IGlobalParameter;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies or removes the host firewall on every host in the grid, in batches of 100, inside one
 * database transaction.
 */
public class HostImpl implements IHost{

    private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> openHostFirewall(Map<String, Object> params) {
        IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
        IAclRuleData aclRuleData = (IAclRuleData)Activator.getReferenceService(IAclRuleData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        List<String> hostIds =new ArrayList<String>();
        List<Map<String,String>> hostList = new ArrayList<Map<String,String>>();
        ISysCode sysCode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
        List<Map> ips = new ArrayList<Map>();
        List<String> ctrIps = new ArrayList<String>();
        List<String> failHosts = new ArrayList<String>();
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            trans.start();

            //一键开启主机防火墙，获取集群所有主机IP
            String sql="select * from modelattribute where ATTRNAME='netcard.ipaddress'"
                    + " ORDER BY INET_ATON(ATTRVALUE) ASC";
            List<Map> rslist = grid.searchData(new Object[0], sql);
            // Each map has the attribute name as its key, so the IP is read back under
            // "netcard.ipaddress".
            ips = this.transAttrsToObjectMapList(rslist);
            String ipaddress = "";
            String lastIp = "";
            String ipTemp = "";
            List<Integer> lastNum = new ArrayList<Integer>();
            //连续的IP合并为"起始IP-结束IP"区间
            for (Map map : ips) {
                List<Integer> ipNum = new ArrayList<Integer>();
                ipaddress = String.valueOf(map.get("netcard.ipaddress"));
                // Addresses whose first octet is zero or negative are left out of the list.
                if (Integer.valueOf(ipaddress.split("\\.")[0]) <= 0) {
                    continue;
                }
                // The first usable IP only seeds the current run and has nothing to compare
                // against yet.
                if (lastNum.isEmpty()) {
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[0]));
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[1]));
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[2]));
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[3]));
                    ipTemp = ipaddress;
                    continue;
                }
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[0]));
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[1]));
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[2]));
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[3]));
                if (ipNum.get(0) + ipNum.get(1) + ipNum.get(2) ==
                         lastNum.get(0) + lastNum.get(1) + lastNum.get(2)
                        && (lastNum.get(3) + 1) ==  ipNum.get(3) 
                        ) {
                    // The "-" marks an open run, and its end IP is added when the run closes.
                    ipTemp = ipTemp.contains("-") ? ipTemp : ipTemp + "-";
                } else {
                    ipTemp = ipTemp.contains("-") ? ipTemp  + lastIp : ipTemp;
                    ctrIps.add(ipTemp);
                    ipTemp = ipaddress;
                }
                lastIp = ipaddress;
                lastNum.clear();
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[0]));
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[1]));
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[2]));
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[3]));
            }
            // Closes the last run, because the loop only emits a run when the next IP breaks it.
            ipTemp = ipTemp.contains("-") ? ipTemp  + lastIp : ipTemp;
            ctrIps.add(ipTemp);
            ctrIps.add(ServerStart.serverLsnIp);
            IGlobalParameter global=(IGlobalParameter)Activator.getReferenceService(IGlobalParameter.class.getName());
            String dbIp = global.getProperty("connection.properties", "db_conn_addr", "127.0.0.1");
            ctrIps.add(dbIp.contains(":") ? dbIp.split(":")[0] : dbIp);

            //hosts 对象 id

            List<Map<String, String>> hosts = grid.searchResByAttrname("host.id");
            int i = 0;
            //准备ACL规则
            Map<String, Object> searchParams = new HashMap<String, Object>();
            searchParams.put("aclrule_type", "host_firewall");
            List<Map> rules = aclRuleData.search(searchParams);
            //每100台主机一批更新主机防火墙
            for (Map<String, String> host: hosts) {
                hostList.add(host);
                i++;
                if (i == 100) {
                    Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                    if (!hostList.isEmpty()) {
                        // The result map must contain a "failHosts" list, or addAll throws and the
                        // whole call rolls back.
                        resultMessage = new MultiSetHostFirewall(hostList, ctrIps, "open", rules).multiHostAdd(30000L);
                        failHosts.addAll(resultMessage.get("failHosts"));
                    }
                    i = 0;
                    hostList.clear();
                }
            }
            // Sends the remaining hosts when the total is not a multiple of 100. With 250 hosts,
            // the batches are 100, 100 and 50.
            if (!hostList.isEmpty()) {
                Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                if (!hostList.isEmpty()) {
                    resultMessage = new MultiSetHostFirewall(hostList, ctrIps, "open", rules).multiHostAdd(30000L);
                    failHosts.addAll(resultMessage.get("failHosts"));
                }
            }
            Map<String, Object> result = new HashMap<String, Object>();
            if (null != failHosts && !failHosts.isEmpty() && hostList.size() == failHosts.size()) {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键开启主机防火墙",
                        "实际参数："+params.toString(), "1", "", "");
                result.put("status", "fail");
                result.put("message", "一键开启主机防火墙失败");
            } else {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键开启主机防火墙",
                        "实际参数："+params.toString(), "0", "", "");
                result.put("status", "success");
                result.put("message", "本次一键开启主机防火墙操作,成功"+(hostList.size()-failHosts.size())+
                        "台,失败"+failHosts.size()+"台");
            }
            //修改systemcode,修改为已使用
            sysCode.modifySysCode("28ce988ee9aa4ba4a261951b980726dd", "true");
            resMap.put("result", result);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("开启主机防火墙业务校验异常", e);
            // Falls back to the stack trace so the log always carries some error text.
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "",
                    params.get("host.id"), params.get("handlers_ip"), "开启主机防火墙", "实际参数："+params.toString(),
                    "1", "", errorInfo);
            // Rethrows after logging, so callers never get a result map on failure.
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> closeHostFirewall(Map<String, Object> params){
        IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
        IAclRuleData referenceService = (IAclRuleData)Activator.getReferenceService(IAclRuleData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        List<String> hostIds =new ArrayList<String>();
        List<Map<String,String>> hostList = new ArrayList<Map<String,String>>();
        ISysCode sysCode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
        List<String> failHosts = new ArrayList<String>();
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            trans.start();
            List<Map<String, String>> hosts = grid.searchResByAttrname("host.id");
            int i = 0;
            for (Map<String, String> host: hosts) {
                hostList.add(host);
                i++;
                if (i == 100) {
                    Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                    if (!hostList.isEmpty()) {
                        resultMessage = new MultiSetHostFirewall(hostList, null, "close", null).multiHostAdd(30000L);
                        failHosts.addAll(resultMessage.get("failHosts"));
                    }
                    i = 0;
                    hostList.clear();
                }
            }
            if (!hostList.isEmpty()) {
                Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                if (!hostList.isEmpty()) {
                    resultMessage = new MultiSetHostFirewall(hostList, null, "close", null).multiHostAdd(30000L);
                    failHosts.addAll(resultMessage.get("failHosts"));
                }
            }

            Map<String, Object> result = new HashMap<String, Object>();
            if (null != failHosts && !failHosts.isEmpty() && hostList.size() == failHosts.size()) {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键关闭主机防火墙",
                        "实际参数："+params.toString(), "1", "", "");
                result.put("status", "fail");
                result.put("message", "一键关闭主机防火墙失败");
            } else {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键关闭主机防火墙",
                        "实际参数："+params.toString(), "0", "", "");
                result.put("status", "success");
                result.put("message", "本次一键关闭主机防火墙操作,成功"+(hostList.size()-failHosts.size())+
                        "台,失败"+failHosts.size()+"台");
            }
            // Records the firewall as disabled, the counterpart of the "true" set when opening.
            sysCode.modifySysCode("28ce988ee9aa4ba4a261951b980726dd", "false");
            resMap.put("result", result);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("一键关闭主机防火墙业务校验异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "",
                    params.get("host.id"), params.get("handlers_ip"), "一键关闭主机防火墙", "实际参数："+params.toString(),
                    "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }
    /**
     * 将按ID排列的属性行(ID, ATTRNAME, ATTRVALUE)合并为每个ID一个属性Map
     */
    private List transAttrsToObjectMapList(List<Map> list) {
        List resList = new ArrayList();
        String crrentId=null;
        HashMap tempmap =new HashMap();
        for (Map map : list) {
            // The first row's ID starts the first group, and it must not be null because equals is
            // called on it.
            if(crrentId==null){
                crrentId=(String)map.get("ID");
            }
            if(!crrentId.equals(map.get("ID"))){
                resList.add(tempmap);
                tempmap=new HashMap();
                crrentId=(String)map.get("ID");
                // The first row of a new ID starts the new map. Without this put, that attribute
                // would be lost.
                tempmap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
            }else{
                tempmap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
            }
        }
        // Adds the last group, which the loop never flushes because no later ID change follows it.
        if(tempmap!=null&&tempmap.size()>0&&list.size()>0){
            resList.add(tempmap);
        }
        return resList;
    }

    /**
     * Returns the value as an Integer within [min, max], bounds included. For example, with min 1
     * and max 100, "+5" gives 5 and "0" is rejected.
     */
    private Integer checkIntegerParam(String paramName, Object paramValue, int min, int max) {
        // The value must be a String, and any other type fails the cast.
        if (paramValue == null || "".equals(((String)paramValue).trim())) {
            throw new SystemException("参数:"+paramName+",不能为空");
        }
        // An optional sign is allowed. Digit strings beyond the int range pass this check but fail
        // in parseInt with NumberFormatException, not SystemException.
        boolean bool = this.isMatch("^[+-]?[0-9]+$",paramValue.toString());
        if (!bool){
            throw new SystemException("参数:"+paramName+",只能为 整数");
        }
        int minInt = min;
        if (minInt > Integer.parseInt(paramValue.toString())) {
            throw new SystemException("参数:" + paramName + ",不能小于"+min);
        }
        int maxInt = max;
        if (maxInt < Integer.parseInt(paramValue.toString())) {
            throw new SystemException("参数:" + paramName + ",不能大于"+max);
        }
        return Integer.valueOf(paramValue.toString());
    }

    private boolean isMatch(String regex, String orginal){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        return matcher.matches();
    }
}

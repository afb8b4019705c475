package com.cloud.resource.impl;

import com.cloud.resource.ISystem;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.Sysparam;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统管理实现
 *
 **/

public class SystemImpl implements ISystem {
    private static final Logger logger = LoggerFactory
            .getLogger(SystemImpl.class);

    private static String HOSTNAME = null;

    private static String IPADDRESS = null;

    static {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            HOSTNAME = addr.getHostName();
            IPADDRESS = addr.getHostAddress();
        } catch (UnknownHostException e) {
            logger.error("获取主机名失败");
        }
    }

    public SystemImpl() {
    }

    /**
     * Reads every row of the "svc_global_params" code list and renames its upper-case columns (ID,
     * LABEL, VALUE, DESCRIPTION, REMARKS) to "sysparam.*" keys. It returns them under "result"
     * after DataUtil.addNametoResInfo has processed the list. Any failure is written to the system
     * log with status "1" and rethrown as a SystemException carrying only the message.
     */
    @Override
    public Map searchParams() {
        Map<String,Object> resMap = new HashMap<String,Object>();
        ISysCode sysCode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
        List<Map> list;
        try {
            list = sysCode.getSysCodeList("svc_global_params");
            List<Map<String,Object>> sysparaMaps = new ArrayList<Map<String,Object>>();
            Map<String,Object> sysparam = null;
            for (Map map : list) {
                sysparam = new HashMap<String,Object>();
                sysparam.put("sysparam.id", map.get("ID"));
                sysparam.put("sysparam.label", map.get("LABEL"));
                sysparam.put("sysparam.value", map.get("VALUE"));
                sysparam.put("sysparam.desc", map.get("DESCRIPTION"));
                sysparam.put("sysparam.remarks", map.get("REMARKS"));
                sysparaMaps.add(sysparam);
            }
            resMap.put("result", sysparaMaps);
            // The list is read back from resMap with an unchecked cast so it can be handed to
            // addNametoResInfo, whose return value then replaces the entry under "result".
            List<Map<String,String>> resList = (List<Map<String,String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
            return resMap;
        } catch (Exception e) {
            logger.error("查询系统全局参数业务层异常：", e);
            // Exceptions without a message fall back to the full stack trace, so the log entry is
            // never left without error text.
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog("", "", "", "", "查询系统全局参数", "", "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }

    /**
     * The audit log entry (status "0") is saved before any checks, and its id goes to
     * handleExceptionAndSysLog on failure. Items are applied one by one, so items before a failing
     * one are already stored. It returns null on success.
     */
    @Override
    public Map modifyParams(Map params) {
        ISysCode sysCode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
        String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "修改系统全局参数", "实际参数：" + params.toString(), "0", "", "");
        try {
            // The null or empty-string check runs before the cast to List. A value of any other
            // type fails the cast with a ClassCastException, which the catch below handles.
            if (params.get("sysparam.list") == null || "".equals(params.get("sysparam.list"))) {
                throw new SystemException("系统全局参数不能为空");
            }
            List list = (List) params.get("sysparam.list");
            if (list == null || list.isEmpty()) {
                throw new SystemException("系统全局参数不能为空");
            }
            // Stored values are read once. Every item is compared against this snapshot, not
            // against values written earlier in the same loop.
            List<Map> dbParams = sysCode.getSysCodeList("svc_global_params");
            for (Object object : list) {
                Map sysparam = (Map) object;
                Map dbSysparam = Sysparam.getSysparamFromList((String) sysparam.get("sysparam.id"), dbParams);
                // dbSysparam is null when the id is not in the snapshot, which rejects unknown ids
                // before any value is checked.
                if (dbParams == null || dbParams.isEmpty() || dbSysparam == null) {
                    throw new SystemException("系统参数'" + sysparam.get("sysparam.id") + "'不存在");
                }
                // The value is concatenated with "" before validation, so a null value reaches the
                // check as the text "null". Validation rules are chosen by the stored label.
                Sysparam.checkSysparamValue(dbSysparam.get("LABEL").toString(), sysparam.get("sysparam.value") + "");
                // A value equal to the stored one is skipped entirely: no thread-pool or heartbeat
                // change and no database write. A null value here throws a NullPointerException,
                // which the catch handles.
                if (sysparam.get("sysparam.value").equals(dbSysparam.get("VALUE"))) {
                    continue;
                }
                // Growing the core thread count is always allowed. Shrinking it is refused while
                // DataUtil.isJobRun(false) reports running jobs: for example, 8 to 16 proceeds,
                // but 8 to 4 with a job running throws. Non-numeric text fails in parseInt.
                if (sysparam.get("sysparam.id").equals(getSysCodeIdByLabel("jobpool_corenum", dbParams))) {
                    int new_coreNum = Integer.parseInt((String) sysparam.get("sysparam.value"));
                    int old_coreNum = Integer.parseInt((String) dbSysparam.get("VALUE"));
                    if (new_coreNum < old_coreNum) {
                        if (DataUtil.isJobRun(false)) {
                            throw new SystemException("仍有任务正在运行,禁止减小线程数");
                        }
                    }
                    // The live pool is resized before modifySysCode stores the value, so a failed
                    // write after this line leaves the pool at the new size.
                    JobThreadUtil.setCoreThreadNum(Integer.valueOf(sysparam.get("sysparam.value").toString()), old_coreNum);
                }
                // The label is matched exactly as spelled, "heart_timout". The value is parsed as
                // a long and pushed to KeepAliveListener at once.
                if (sysparam.get("sysparam.id").equals(getSysCodeIdByLabel("heart_timout", dbParams))) {
                    KeepAliveListener.setHeartBeatTimeOut(Long.valueOf(sysparam.get("sysparam.value").toString()));
                }
                sysCode.modifySysCode(sysparam.get("sysparam.id").toString(), sysparam.get("sysparam.value").toString());
            }
            return null;
        } catch (Exception e) {
            logger.error("更新系统全局参数值业务层异常：", e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        return null;
    }

    /**
     * Performs a linear scan and returns the ID of the first row whose LABEL matches exactly. It
     * returns null for a null label or when no row matches. dbParams must be non-null.
     */
    private String getSysCodeIdByLabel(String label, List<Map> dbParams) {
        if (label == null) {
            return null;
        }
        String id = null;
        for (Map param : dbParams) {
            if (label.equals(param.get("LABEL"))) {
                id = (String) param.get("ID");
                break;
            }
        }
        return id;
    }

    /**
     * Works in two phases. If validation fails, the error is logged with status "1" and rethrown.
     * Otherwise a status "3" log is opened, the file is copied into the mirror storage temp
     * directory, and a "configFileDelivery" job is queued for every running host except this one.
     * Only the job id "startid" is returned; it stays null if the second phase fails without
     * throwing.
     */
    @Override
    public Map configFileDelivery(Map params) {
        String configPath = "";
        String fileName = null;
        String startid = null;

        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        //公共配置文件下发参数校验
        try {
            ResParamUtil.checkNotNullParam("配置文件绝对路径", params.get("configfile.path"));
            configPath = (String) params.get("configfile.path");
            // The file name is whatever follows the last "/": "/etc/app/app.conf" gives
            // "app.conf". A path ending in "/" gives "" and is rejected. A path with no "/" gives
            // lastIndexOf -1 + 1 = 0, so the whole string is used.
            fileName = configPath.substring(configPath.lastIndexOf("/") + 1);
            if (fileName == null || "".equals(fileName)) {
                throw new SystemException("配置文件路径格式不合法");
            }
            ISysCode syscode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
            // Keys of this code map are full paths, so configPath must match a whitelisted entry
            // character for character.
            Map<String, String> codeInfo = syscode.getSysCodeMap("common_configfile_list");
            if (!codeInfo.containsKey(configPath)) {
                throw new SystemException("配置文件:" + configPath + "不在被允许下发的清单中");
            }
            DataUtil.checkMirrorStorage();
        } catch (Exception e) {
            logger.error("公共配置文件下发校验异常:", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "", configPath, params.get("handlers_ip"), "公共配置文件下发", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        String logId = SystemLogUtil.saveLog(
                params.get("handlers"),
                configPath, configPath,
                params.get("handlers_ip"),
                "公共配置文件下发",
                "实际参数：" + params.toString(),
                "3", "", "");
        try {
            Map<String, String> mirrorStorage = grid.getResInfo("mirrors_storage");
            String mirrorStoragePath = mirrorStorage.get("storage.location");
            // mkdir creates only the final "temp" level, so the storage location itself must
            // already exist.
            File tempDir = new File(mirrorStoragePath + File.separator + "temp");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            // The copy runs as a shell command with a 15000 ms limit and keeps the file name.
            // storageFilePath, built below, depends on that name.
            String CMD_CP = "cp " + configPath + " " + mirrorStoragePath + File.separator + "temp";
            Map<String, Object> resultMap = RunCommandUtil.exec(CMD_CP, 15000L);
            if ("true".equals(resultMap.get("istimeout"))) {
                throw new SystemException("拷贝文件超时");
            }
            String stdError = (String) resultMap.get("stderr");
            // A non-zero exit code or any non-blank stderr counts as failure. A missing "ret"
            // fails on unboxing and is caught below.
            if ((Integer) resultMap.get("ret") != 0 || stdError != null && !"".equals(stdError.trim())) {
                throw new SystemException("拷贝文件失败:" + stdError);
            }
            String storageFilePath = mirrorStoragePath + File.separator + "temp" + File.separator + fileName;
            // Only hosts whose "host.state" is "1" receive the file. The host whose id equals the
            // local HOSTNAME is skipped. If the static lookup failed, HOSTNAME is null and no host
            // is skipped.
            List<Map<String, String>> runHostList = grid.searchRes("host.state", "1");
            List<String> hostIds = new ArrayList<String>();
            for (Map<String, String> hostInfo : runHostList) {
                String hostId = hostInfo.get("host.id");
                if (!hostId.equals(HOSTNAME)) {
                    hostIds.add(hostInfo.get("host.id"));
                }
            }
            // When only the local host is running, there is nothing to deliver, and the exception
            // is recorded against logId.
            if (hostIds.size() == 0) {
                throw new SystemException("当前环境无需下发配置文件");
            }
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("configPath", configPath);
            jobargs.put("configSrcPath", storageFilePath);
            jobargs.put("hostIds", hostIds);
            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
            // logId is passed to the job so the queued work reports against the same log entry
            // opened above.
            startid = jobThread.addJob("configFileDelivery", jobargs, "公共配置文件下发", logId);
        } catch (Exception e) {
            logger.error("公共配置文件下发Job调用异常:", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("startid", startid);
        return resultMap;
    }


    /**
     * Validation requires the host to have "host.authentication" "1" and "host.state" "1". After
     * that, the "downloadLog" job runs synchronously through JobRunUtil.executeJob. The path is
     * read from the job result's "resultMap" key and returned nested:
     * result.get("resultPath").get("resultPath").
     */
    @Override
    public Map downloadLog(Map params) {
        String hostId = null;
        String logType = null;

        Map<String, String> hostInfo =null;
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map resMap =new HashMap();

        //业务参数校验
        try {
            ResParamUtil.checkResId("主机编号", params.get("host.id"));
            ResParamUtil.checkNotNullParam("日志类型", params.get("log.type"));
            logType = (String) params.get("log.type");
            hostId = (String) params.get("host.id");
            //判断hostID是否存在
            hostInfo = grid.getResInfo(hostId);
            if (!"1".equals(hostInfo.get("host.authentication"))) {
                throw new SystemException("主机： " + hostId + "未注册！");
            }
            String state = hostInfo.get("host.state");
            if (state == null) {
                throw new SystemException("主机： " + hostId + "不在线,或未注册！");
            }
            if (!"1".equals(state)) {
                throw new SystemException("主机： " + hostId + "不在线,或未注册！");
            }
        } catch (Exception e) {
            logger.error("日志下载业务校验异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "",   params.get("host.id"), params.get("handlers_ip"), "日志下载", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

        // The same generated startid is stored in the status "2" log entry and passed to the job,
        // linking the two.
        String startid = SystemUtil.getUUID();
        String sysLogId = SystemLogUtil.saveLog(
                params.get("handlers"),
                params.get("host.id"), params.get("host.id"),
                params.get("handlers_ip"),
                "日志下载",
                "实际参数：" + params.toString(),
                "2", startid, "");

        try {
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("hostId", hostId);
            jobargs.put("logType", logType);
            jobargs.put("startid", startid);

            Map<String, Object> resultMap = JobRunUtil.executeJob("downloadLog", jobargs);
            String resultPath = (String) resultMap.get("resultMap");
            resMap.put("resultPath", resultPath);

        } catch (Exception e) {
            logger.error("日志下载JOB异常", e);
            DataUtil.handleExceptionAndSysLog(e, sysLogId);
        }
        Map resultMap = new HashMap();
        resultMap.put("resultPath", resMap);
        return resultMap;
    }

    /**
     * Collects the "host_firewall_state" code rows and counts hosts whose own firewall state
     * disagrees with the global setting. Rows are merged with putAll, so when several rows exist,
     * "sysparam" keeps the last row's values. The global flag turns on when any row has label
     * "host_firewall_state" and value "true".
     */
    @Override
    public Map searchHostFirewallState(Map<String, Object> searchMap) {
        Map<String,Object> resMap = new HashMap<String,Object>();
        Map<String,Object> data = new HashMap<String,Object>();
        ISysCode sysCode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<Map> list;
        boolean firewallState = false;
        try {
            list = sysCode.getSysCodeList("host_firewall_state");
            Map<String,Object> sysparaMap = new HashMap<String,Object>();
            Map<String,String> sysparam = null;
            List<Map<String, String>> hostList = grid.searchResByType(null, "host");
            for (Map map : list) {
                sysparam = new HashMap<String,String>();
                // String.valueOf turns a missing column into the text "null" rather than a null
                // entry.
                sysparam.put("sysparam.id",String.valueOf(map.get("ID")));
                sysparam.put("sysparam.label", String.valueOf(map.get("LABEL")));
                sysparam.put("sysparam.value", String.valueOf(map.get("VALUE")));
                sysparam.put("sysparam.desc", String.valueOf(map.get("DESCRIPTION")));
                sysparam.put("sysparam.remarks", String.valueOf(map.get("REMARKS")));
                sysparaMap.putAll(sysparam);
                if ("true".equals(sysparam.get("sysparam.value")) && "host_firewall_state".equals(sysparam.get("sysparam.label"))){
                    firewallState = true;
                }
            }
            int count = 0;
            // With the global flag off, hosts reporting "1" are counted. With it on, hosts
            // reporting "0" or lacking the key are counted. For example, flag on and hosts {"1",
            // "0", absent} gives count 2.
            for (Map<String, String> host : hostList) {
                if (!firewallState && ("1").equals(host.get("host.firewall.state"))) {
                    count++;
                }else if (firewallState && (!host.containsKey("host.firewall.state") || ("0").equals(host.get("host.firewall.state")))) {
                    count++;
                }
            }
            data.put("count", count);
            data.put("sysparam", sysparaMap);
            resMap.put("result", data);
            return resMap;
        } catch (Exception e) {
            logger.error("查询主机防火墙参数业务层异常：", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog("", "", "", "", "查询主机防火墙参数", "", "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }
}

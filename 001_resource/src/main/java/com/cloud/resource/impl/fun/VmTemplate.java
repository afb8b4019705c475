/*
 * Runs the "offlineCheckPersonable" job to decide whether an image file on a host is a standard
 * template. templateOfflinePersonableCheck saves a system log entry, builds job arguments from the
 * image path, host id and OS family, and waits on JobRunUtil.executeJob. Job failures, an "error"
 * entry or a false "personable" flag become SystemExceptions with user guidance. An outer catch
 * sends every exception to DataUtil.handleExceptionAndSysLog with the log id, and the job's result
 * map is returned.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmTemplate {
    //日志记录器
    private static final Logger logger = LoggerFactory.getLogger(VmTemplate.class);
    /**
     * 检测目标镜像是否为标准模板
     * @param imagePath 镜像路径
     * @param hostId 主机id
     * @param osFamily 操作系统类型
     * @return map类型，包含是否为标准模板等信息
     */
    public static Map<String,Object> templateOfflinePersonableCheck(String imagePath,String hostId,String osFamily) {
        // The same startid goes into the log entry and into jobargs, linking the log record to the
        // job run.
        String startid = SystemUtil.getUUID();//用于保存日志的必要元素
        String logId = SystemLogUtil.saveLog("system", "system", "", "", "检查是否标准模板", "实际参数：" + hostId, "2", startid, "");
        // Stays null if executeJob throws.
        Map<String, Object> retjo = null;
        try {
            Map<String, Object> jobargs = new HashMap<String, Object>();
            Map<String, Object> buildparams = new HashMap<String, Object>();
            buildparams.put("sourceFilePath", imagePath);//本地目录
            buildparams.put("hostId", hostId);//主机ID
            buildparams.put("os", osFamily);//linux和windows标记
            jobargs.put("startid", startid);
            jobargs.put("jobparams", buildparams);
            try {
                retjo = JobRunUtil.executeJob("offlineCheckPersonable", jobargs, 180000L);
            } catch (Exception e) {
                // Messages containing "升级中" are passed on unchanged. The two timeout messages map
                // to the timeout hint, and anything else, including a null message, maps to the
                // generic error.
                if(e.getMessage()!=null&&e.getMessage().contains("升级中")){
                    throw new SystemException(e.getMessage());
                }
                if ("任务运行超时".equals(e.getMessage())) {
                    throw new SystemException("检查模板超时，请稍后重试。若始终超时，可能是运行环境不兼容，可通过以下方法操作:在‘虚拟机列表’页面点击‘导入’按钮，选择‘从磁盘镜像导入’，导入后启动虚拟机->检测支持个性化->关机并转换为模板");
                }else if(e.getMessage()!=null&&e.getMessage().contains("Job执行命令超时")){
                    throw new SystemException("检查模板超时，请稍后重试。若始终超时，可能是运行环境不兼容，可通过以下方法操作:在‘虚拟机列表’页面点击‘导入’按钮，选择‘从磁盘镜像导入’，导入后启动虚拟机->检测支持个性化->关机并转换为模板");
                }
                throw new SystemException("检测模板出错，可能是运行环境不兼容。可通过以下方法操作:在‘虚拟机列表’页面点击‘导入’按钮，选择‘从磁盘镜像导入’，导入后启动虚拟机->检测支持个性化->关机并转换为模板");
            }
            // An "error" entry takes precedence, and "personable" is read only when it is absent.
            if (retjo.containsKey("error")) {
                throw new SystemException( (String) retjo.get("error"));
            } else {
                if (!(Boolean) retjo.get("personable")) {
                    throw new SystemException("该文件不是标准模板，请通过以下方法操作:在‘虚拟机列表’页面点击‘导入’按钮，选择‘从磁盘镜像导入’，导入后启动虚拟机->安装QGA->检测支持个性化->软关机并转换为模板");
                }
            }
        } catch (Exception e) {
            logger.error("检查模板是否为标准模板异常：",e);
            // The SystemExceptions thrown above also land here, so handling and the log entry for
            // logId both go through this one call.
            DataUtil.handleExceptionAndSysLog(e,logId);
        }
        return retjo;
    }
}

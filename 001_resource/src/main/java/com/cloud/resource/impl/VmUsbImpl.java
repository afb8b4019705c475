/*
 * Lists the USB devices on a running virtual machine's host, and maps them to or from that
 * machine, by running the "usbHotplug" job with action "query", "hotplug" or "unhotplug". Each
 * method works in two phases. First it validates the parameters and reads the machine from the
 * grid service; any failure there is written to the system log and rethrown as a SystemException.
 * Then it writes a log entry with a fresh startid and runs the job, passing any job error and that
 * entry's id to DataUtil.handleExceptionAndSysLog. All three methods require the grid's vm.state
 * to be "1".
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmUsb;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * usb映射
 * 
 */

public class VmUsbImpl implements IVmUsb {

	private static final Logger logger = LoggerFactory.getLogger(VmUsbImpl.class);
	
	@Override
    public Map<String, Object> getUsbList(Map<String, Object> params) {
	    // rmap is what gets returned, and rlist collects one flattened map per device reported by
	    // the job.
	    Map<String, Object> rmap = new HashMap<String, Object>();
        List<Map<String,String>> rlist = new ArrayList<Map<String,String>>();
        
        // These are declared outside the try so that the failure log and the job phase can both
        // use them. If the id check itself throws, vmName is still null in the failure log.
        String vmId = null;
        String vmName = null;
        String vmHost = null;
        try {
            // The value returned by checkResId becomes vmName for the logs, and the id itself is
            // then read again raw from the map.
            vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vmId"));
            vmId = (String) params.get("vmId");
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            Map<String,String> vmInfo = grid.getResInfo(vmId);
            vmHost = vmInfo.get("vm.hostid");
            // Only an exactly empty host id stops here. Otherwise vm.hostid is written into the
            // caller's own params, so the job and both log entries see it.
            if ("".equals(vmHost)) {
                throw new SystemException("未找到虚拟机 " + vmName + "的宿主机");
            }
            params.put("vmHost", vmHost);
            if(!"1".equals(vmInfo.get("vm.state"))){
                throw new SystemException("虚拟机 未运行");
            }
            DataUtil.checkVmHostSessionAvailable(vmId);
        } catch (Exception e) {
            logger.error("获取宿主机usb列表业务层异常：", e);
            // An exception with no message is logged with its stack trace instead, but the
            // rethrown SystemException still carries getMessage(), which may be null.
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
                    params.get("handlers_ip"), "获取宿主机usb列表", "实际参数："+params.toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        }
        
        String startid = SystemUtil.getUUID();
        // This entry is written after vmHost was added but before startid and action, so its
        // recorded parameters show only vmHost. Its returned id goes to handleExceptionAndSysLog
        // if the job fails.
        String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
                params.get("handlers_ip"), "获取宿主机usb列表", "实际参数："+params.toString(), "2", startid,
                "");
        try {
            // The caller's own map, now holding vmHost, startid and action, is the job's input.
            params.put("startid", startid);
            params.put("action", "query");
            Map<String, Object> map = JobRunUtil.executeJob("usbHotplug", params);
            // usbDict is read as a list of maps, from which the loop takes the keys id, name,
            // device and bus.
            List<Map<String,String>> innerMap = (List<Map<String,String>>)map.get("usbDict");
            for (Map<String,String> usb:innerMap ) {
                Map<String,String> tmap = new HashMap<String,String>();
                tmap.put("vm.hostid", vmHost);
                tmap.put("usb.id", usb.get("id"));
                // name packs two fields joined by "&&", so "Mouse&&0" becomes usb.name "Mouse" and
                // usb.isUsed "0".
                String[] values = usb.get("name").split("&&");
                tmap.put("usb.name", values[0]);
                tmap.put("usb.isUsed", values[1]);
                // Every colon is removed from device, so "1a2b:3c4d" becomes "1a2b3c4d".
                tmap.put("usb.device", usb.get("device").replace(":", ""));
                tmap.put("usb.bus", usb.get("bus"));
                rlist.add(tmap);
            }
            rmap.put("result", rlist);
            // The returned startid is the same value sent to the job and recorded in the log
            // entry.
            rmap.put("startid", startid);
            return rmap;
        } catch (Exception e) {
            logger.error("获取宿主机usb列表业务层异常：", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        // This line is reached only after a job error that handleExceptionAndSysLog does not
        // rethrow. rmap is still empty then, because its two puts come after the loop.
        return rmap;
    }

    @Override
    public Map<String, Object> mapUsbToVm(Map<String, Object> params) {
        // Unlike getUsbList, the id comes from vm.id and the name from the grid record, so a
        // failure before the lookup logs an empty name.
        String vmId = (String) params.get("vm.id");
        String usbId = (String) params.get("usb.id");
        String vmName = "";
        String vhostId = null;
        try{
        	ResParamUtil.checkResId("虚拟机ID", vmId);
        	ResParamUtil.checkNotNullParam("usb编号", usbId);
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            Map<String,String> vm = grid.getResInfo(vmId);
            vhostId = vm.get("vm.hostid");
            vmName = vm.get("vm.name");
            String vmState = vm.get("vm.state");
            if(!"1".equals(vmState)){
                throw new SystemException("虚拟机不是运行状态");
            }
            // Bus and device only have to pass the integer check; they reach the job as given, not
            // converted.
            ResParamUtil.checkIntegerParam("USB控制器", params.get("usb.bus"));
            ResParamUtil.checkIntegerParam("USB设备号", params.get("usb.device"));
        }catch (Exception e) {
            logger.error("虚拟机USB映射业务校验异常：", e);
           
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
                    params.get("handlers_ip"), "虚拟机USB映射", "实际参数："+params.toString(), "1", "",
                    errorInfo);
            throw new SystemException(e.getMessage());
        } 
    	String startid = SystemUtil.getUUID();
    	String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
    			params.get("handlers_ip"), "虚拟机USB映射", "实际参数："+params.toString(), "2", startid,
    			"");
    	try {
    		// A fresh map is built for the job instead of reusing params, so fields such as
    		// handlers stay out of it. usbId is sent both at top level and inside usbInfo.
    		Map<String,Object> jobparams = new HashMap<String,Object>();
    		Map<String,Object> usbInfo = new HashMap<String,Object>();
    		usbInfo.put("usbId", usbId);
    		usbInfo.put("usbBus", params.get("usb.bus"));
    		usbInfo.put("usbDevice", params.get("usb.device"));
            jobparams.put("usbInfo", usbInfo);
            jobparams.put("vmId", vmId);
    		jobparams.put("usbId", usbId);
    		jobparams.put("vmHost", vhostId);
    		jobparams.put("startid", startid);
    		jobparams.put("action", "hotplug");
    		JobRunUtil.executeJob("usbHotplug", jobparams);
		} catch (Exception e) {
			logger.error("虚拟机USB映射job调用异常：", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
        // The method returns null both on success and after a handled job error.
        return null;
    }

    @Override
    public Map<String, Object> unmapUsbToVm(Map<String, Object> params) {
        // Validation matches mapUsbToVm, with its own log messages.
        String vmId = (String) params.get("vm.id");
        String usbId = (String) params.get("usb.id");
        String vmName = "";
        String vhostId = null;
        try{
          ResParamUtil.checkResId("虚拟机ID", vmId);
          ResParamUtil.checkNotNullParam("usb编号", usbId);
          IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
          Map<String,String> vm = grid.getResInfo(vmId);
          vhostId = vm.get("vm.hostid");
          vmName = vm.get("vm.name");
          String vmState = vm.get("vm.state");
          if(!"1".equals(vmState)){
              throw new SystemException("虚拟机不是运行状态");
          }
          ResParamUtil.checkIntegerParam("USB控制器", params.get("usb.bus"));
          ResParamUtil.checkIntegerParam("USB设备号", params.get("usb.device"));
        } catch (Exception e){
            logger.error("虚拟机解除USB映射业务校验异常：", e);
            
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
              SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
                      params.get("handlers_ip"), "虚拟机解除USB映射", "实际参数："+params.toString(), "1", "",
                      errorInfo);
              throw new SystemException(e.getMessage());
        }
        
        String startid = SystemUtil.getUUID();
        String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName,
                params.get("handlers_ip"), "虚拟机解除USB映射", "实际参数："+params.toString(), "2", startid,
                "");
        try {
            // The job input differs from mapUsbToVm's only in action "unhotplug" and in carrying
            // usbId solely inside usbInfo.
            Map<String,Object> jobparams = new HashMap<String,Object>();
            Map<String,Object> usbInfo = new HashMap<String,Object>();
            usbInfo.put("usbId", usbId);
    		usbInfo.put("usbBus", params.get("usb.bus"));
    		usbInfo.put("usbDevice", params.get("usb.device"));
            jobparams.put("usbInfo", usbInfo);
            jobparams.put("vmId", vmId);
            jobparams.put("vmHost", vhostId);
            jobparams.put("startid", startid);
            jobparams.put("action", "unhotplug");
            JobRunUtil.executeJob("usbHotplug", jobparams);
        } catch (Exception e) {
            logger.error("虚拟机解除USB映射job调用异常：", e);
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        return null;
    }

	
}

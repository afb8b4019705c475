/*
 * Builds a browser console URL for a VM's VNC session. It reads the short hostname of the machine
 * running this code and looks up that host's registered address. It then writes a token entry with
 * the VM's id, host IP and VNC port to the websockify token file, and returns a URL built from
 * these values.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.FileUtil;
import com.cloud.resource.util.ResParamUtil;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 ** 获取虚拟机连接
 */
public class VmConnection {
	public static final Logger log = LoggerFactory.getLogger(VmConnection.class);

	public static Map<String, Object> getConnectionUrl(Map<String, Object> paramsMap) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Map<String, Object> retMap = new HashMap<String, Object>();
		String configpath = "/var/opt/apache-tomcat-8.0.28/noVNC-1.0.0/utils/websockify-0.8.0/token/token.conf";
		try {
			//获取当前控制节点管理网IP
			retMap = RunCommandUtil.exec("hostname -s", 3000L);
			if (((Integer) retMap.get("ret")).intValue() != 0) {
				throw new SystemException("获取主机名出错");
			}else{
				String hostname = (String)retMap.get("stdout");
				if("".equals(hostname.trim())){
					throw new SystemException("获取主机名出错");
				}else{
					// vm.id is checked before it is used, and the returned value becomes the
					// vmname query parameter.
					String vmName = ResParamUtil.checkResId("虚拟机编号", paramsMap.get("vm.id"));
					ResParamUtil.checkResId("获取当前控制节点管理网IP出错", hostname.trim());
					//从主机获取CMD_HOST_IP
					Map<String,String> hostMap = grid.getResInfo(hostname.trim());
					String CMD_HOST_IP = hostMap.get("host.register.address");
					//向token.conf文件写入vnc令牌
					FileUtil.writeToTokenFile(configpath,(String)paramsMap.get("vm.id"),(String)paramsMap.get("vm.hostip"),paramsMap.get("vm.vncport").toString());
					// The console is served on port 18083 of the controller's registered address,
					// with the VM id as token. vm.id is then removed from paramsMap, so the
					// caller's map leaves with vm.console.url in its place and is returned under
					// the key result.
					String url = "http://"+CMD_HOST_IP+":18083/vnc_lite.html?path=?&token="+(String)paramsMap.get("vm.id") + "&vmname="+ vmName;
					paramsMap.put("vm.console.url", url);
					paramsMap.remove("vm.id");
				}
			}
		} catch (Exception e) {
			log.error("获取当前控制节点管理网IP出错业务层异常:", e);
			String mes = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// Every exception, including the SystemExceptions above, is rethrown with its
			// message, or its stack trace when it has no message.
			throw new SystemException(mes);
		}


		resultMap.put("result", paramsMap);
		return resultMap;
	}
}

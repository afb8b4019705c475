/*
 * Runs as a timer job that, when message sessions exist and the global parameter
 * auto_check_update_enable is "true", reports this resource pool's CPU UUIDs, host count and agent
 * version to an update site and stores the reply in system codes. run lazily resolves services
 * into static fields, gets candidate site IPs from getSiteIp, builds the UUID string once, then
 * calls send. send posts to each IP in turn until one answers and hands the reply to updateInfo.
 * The static UUID and hostNum are shared by all instances.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.communicate.nio.server.ServerStart;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.cloud.resource.util.JsonUtil;
import com.system.IGlobalParameter;
import com.system.SystemException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动检查版本更新类
 */
public class AutoCheckUpdateTask extends TimerTask {
	
	private static final Logger logger = LoggerFactory.getLogger(AutoCheckUpdateTask.class);
	/**
	 * Comma-joined CPU UUIDs, rebuilt in run only while it is still empty, for example when no
	 * host was found on an earlier run.
	 */
	private static String UUID = "";
	private static int hostNum = 0;
	private static ISysCode sysCode = null;
	private static IGridData grid = null;
	private static IGlobalParameter global = null;
	/**
	 * All three timeouts are in milliseconds (10 s each) and are applied to every POST built in
	 * send.
	 */
	private static int connectTimeout = 10000; // 连接主机超时时间
	private static int connectRequestTimeout = 10000;  //设置请求超时时间 
	private static int socketTimeOut = 10000; // 设置等待数据超时时间 
	@Override
	public void run() {
		//侦听器为空时不进行收集
		if(MessageManager.sessionMap.isEmpty()){
 			return;
 		}		
		try {
			// A missing service makes this throw SystemException, which the outer catch absorbs,
			// so the run simply ends.
			getRefrenceService();
			List<String> ips = getSiteIp(); //获取站点的ip
			if(ips == null || "".equals(ips)) return;
			String enable = sysCode.getGlobalParamValue("auto_check_update_enable");
			if(!"true".equals(enable)) return;
			if("".equals(UUID)) {
				hostNum = 0;
				String uuid = "";
				// Each host's UUID is joined with commas; the inner hasNext check avoids a
				// trailing comma, so hosts "a" and "b" give "a,b" and hostNum 2.
				if(ServerStart.isPcsDeploy){
					List<Map<String, String>> hostInfo = grid.searchResByAttrname("host.ctrnode.state");
					Iterator<Map<String, String>> iterator = hostInfo.iterator();
					while (iterator.hasNext()) {
						Map<String, String> map = iterator.next();
						if (iterator.hasNext()) {
							uuid += map.get("host.cpu.uuid") + ",";
						} else {
							uuid += map.get("host.cpu.uuid");
						}
						hostNum += 1;
					}

				}else{
					// Only the first host's UUID is used here, and hostNum is set to 1 even when
					// the list is empty.
					List<Map<String, String>> hostInfo = grid.searchResByAttrname("host.ctrnode.state");
					if (hostInfo != null && hostInfo.size()>0) {
						uuid = hostInfo.get(0).get("host.cpu.uuid");
					}
					hostNum = 1;
				}
				UUID = uuid;
			}
			String version = ""; //获取版本号
			// The first host whose version attribute is not the empty string supplies the version;
			// if there is none, version stays "".
			List<Map<String, String>> hostInfo = grid.searchResByAttrname("host.agent.version");
			Iterator<Map<String, String>> iterator = hostInfo.iterator();
			while (iterator.hasNext()) {
				Map<String, String> map = iterator.next();
				if(!"".equals(map.get("host.agent.version"))) {
					version = map.get("host.agent.version");
					break;
				}
			}
			//向站点发送消息
			send(ips, UUID, version, hostNum);
		} catch(Exception e){
		}
		
	}
	
	/**
	 * Tries the IPs in list order; any parsed response ends the method, while an exception on one
	 * IP moves on to the next.
	 */
	public void send(List<String> ips, String uuid, String version, int hostNum){
		
		for(String targetIp:ips) { //依次向站点发送消息,直到有站点响应
			CloseableHttpClient http = HttpClientBuilder.create().build();
			int status = 0;
			try {
				String baseUrl = global.getProperty("check.update.baseurl", "");
				// Replaces the hostname in the configured base URL with the resolved IP, so one
				// URL template serves every address.
				baseUrl = baseUrl.replace("update-site.example", targetIp);
				HttpPost post = new HttpPost(baseUrl + "/collect");
				RequestConfig requestConfig = RequestConfig.custom()  
		                .setConnectTimeout(connectTimeout) 
		                .setConnectionRequestTimeout(connectRequestTimeout)  
		                .setSocketTimeout(socketTimeOut).build();  
	            post.setConfig(requestConfig);
				List<NameValuePair> parameters = new ArrayList<>();
				// UUIDs and host count share one field, e.g. "a,b" with 2 hosts is sent as
				// "a,b,2".
				parameters.add(new BasicNameValuePair("respool_uuid", uuid+"," + hostNum));
				parameters.add(new BasicNameValuePair("respool_version", version));
				UrlEncodedFormEntity fromEntity = new UrlEncodedFormEntity(parameters);
				post.setEntity(fromEntity);
				// Allows up to three attempts. After a non-200 on attempts 1 and 2, the body
				// stream is closed to release the connection before retrying; a third non-200
				// breaks out with that error response still in hand, and its body is parsed below.
				int retryCount = 0;
				HttpResponse response = null;
				do{
					retryCount ++;
					response = http.execute(post);
					status =response.getStatusLine().getStatusCode();
					if(status != 200 && retryCount > 2){
						break;
					}
					if(status != 200){
						response.getEntity().getContent().close();
					}
				}while(status !=200 && retryCount <= 2);
				String body = EntityUtils.toString(response.getEntity());
				Map<String, Object> res = JsonUtil.toMap(body);
				String errMsg = (String)res.get("errmsg");
				String result = String.valueOf(res.get("result"));
				// Stored version info is touched only when result is "0"; other results still
				// count as an answer and stop the loop.
				if("0".equals(result)){
					String versionMsg = (String) res.get("version_info"); //升级内容
					String newVersion = (String) res.get("new_version"); //最新版本号
					// 判断是否有更新版本
					if ("无".equals(versionMsg)
								|| "当前已经是最新版本".equals(newVersion)) {
						updateInfo("", "", false);
					} else{
						updateInfo(versionMsg, newVersion, true);
					}
				}
				// 已得到站点响应,不再向其余站点发送
				return;
			} catch (UnknownHostException e) {
			} catch (Exception e) {
			} finally {
		    	if(http != null) {
		    		try {
						http.close();
					} catch (IOException e) {
						logger.error("关闭http链接异常:",e);
					}
		    	}
		    }
		}
	}
	
	/**
	 * Walks the system_version codes and rewrites the rows labelled version_info and new_version
	 * only when their stored VALUE differs. hint_version is reset to "false" only when flag is
	 * true, which send passes only for a new version.
	 */
	public void updateInfo(String versionMsg, String version, Boolean flag) {
		if(versionMsg != null && version != null) {
			List<Map> infoList = sysCode.getSysCodeList("system_version");
			Iterator<Map> iterator = infoList.iterator();
			while(iterator.hasNext()) {
				Map map = iterator.next();
				if ("version_info".equals(map.get("LABEL"))) {
					if(!versionMsg.equals(map.get("VALUE"))){
						// Caps the stored text at 2000 characters, e.g. a 2500-character message
						// keeps its first 2000.
						if(versionMsg.length()>=2000) {
							versionMsg = versionMsg.substring(0, 2000);
						}
						sysCode.modifySysCode(map.get("ID").toString(), versionMsg);
					}
				}
				if ("new_version".equals(map.get("LABEL"))) {
					if(!version.equals(map.get("VALUE"))){
						sysCode.modifySysCode(map.get("ID").toString(), version);
					}
				}
				if (flag && "hint_version".equals(map.get("LABEL"))) {
					sysCode.modifySysCode(map.get("ID").toString(), "false");
				}
			}
		}
	} 
	
	/**
	 * Fetches each service only while its static field is still null, so later runs and instances
	 * reuse it; throws if any of the three cannot be obtained.
	 */
	private void getRefrenceService(){
		if(grid == null ){
			grid = (IGridData) Activator.getService(IGridData.class.getName());
		}
		if(sysCode == null ){
			sysCode = (ISysCode) Activator.getService(ISysCode.class.getName());
		}
		if(global == null){
			global = (IGlobalParameter) Activator.getService(IGlobalParameter.class.getName());
		}
		if(grid == null || sysCode == null || global == null){
			throw new SystemException("无法取得依赖服:grid="+grid+";sysCode="+sysCode+";global="+global);
		}
	}
	
	/**
	 * Resolves the update site with nslookup against the first configured DNS server and retries
	 * with the second on a non-zero exit; if both fail it throws, which ends run.
	 */
	public List<String> getSiteIp() {
		String DNSServer1 = global.getProperty("check.update.dnsserver1", "61.139.2.69"); //默认的DNS服务器
		String DNSServer2 = global.getProperty("check.update.dnsserver2", "223.5.5.5"); //如果默认的服务器不可用,使用阿里的服务器
		String result = null;
		// grep -v drops lines that mention the queried server itself, leaving only the Name and
		// Address lines of the answer.
		String getIpCommand = "nslookup www.update-site.example "+DNSServer1+" | grep -v "+DNSServer1+" | grep 'Name\\|Address'";
		List<String> resList = new ArrayList<String>();//存储站点IP
		Map<String, Object> res= RunCommandUtil.exec(getIpCommand, 10000L);
		int state = (Integer) res.get("ret");
		if (state == 0) { //成功
			result = (String) res.get("stdout");
		} else {
			getIpCommand = "nslookup www.update-site.example "+DNSServer2+" | grep -v "+DNSServer2+" | grep 'Name\\|Address'";
			res= RunCommandUtil.exec(getIpCommand, 10000L);
			int info = (Integer) res.get("ret");
			if(info != 0) {
				throw new SystemException("获取版本更新失败!");
			} else {
				result = (String) res.get("stdout");
			}
		}
		if(result.length() > 0) {
			List<String> names = new ArrayList<String>();
			List<String> address = new ArrayList<String>();
			String[] params = result.split("\n");
			// Pairs each Name line with the next Address line, so Address lines not preceded by a
			// Name line are ignored.
			Boolean flag = false; // 标识是否前一个获取的是Name
			for (int i=0; i<params.length; i++) {
				String p = params[i];
				String[] name_or_address = p.split(":");
				if (name_or_address[0].contains("Name")) {
					names.add(name_or_address[1].trim()); //Name是域名,Address是IP
					flag = true;
				}
				if (name_or_address[0].contains("Address") && flag) {
					address.add(name_or_address[1].trim());
					flag = false;
				}
			}
			// Index i links each name to the address recorded right after it; only entries whose
			// name contains the site hostname are kept.
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).contains("www.update-site.example")) {
					resList.add(address.get(i));
				}
			}
		}
		// Falls back to the configured site address when lookup yields no matching name.
		if(resList.isEmpty()){
			resList.add(global.getProperty("check.update.siteip", "203.0.113.10"));
		}
		return resList;
	}
	
}

package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.CephHostUtil;
import com.cloud.resource.impl.fun.HostInfo;
import com.cloud.resource.impl.fun.MultiIpAddDeployHost;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostImpl implements IHost {
	
	/**
	 *  日志对象.
	 */
	private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);
	
	@Override
	public Map<String, Object> searchHostStorageState(){
		Map<String, Object> resMap = new HashMap<String, Object>();
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		ICacheData cache =(ICacheData) Activator
				.getReferenceService(ICacheData.class.getName());
		Map<String,String>resultMap = new HashMap<String,String>();
		try {
			List<Map<String, String>> hosts = grid.searchResBylike(new HashMap<>(), "host");
			for (Map<String, String> host : hosts) {
				String hostId = host.get("host.id");
				List<String> hostStorages = grid.getRelationidById1(hostId, "host_storage_mount");
				for (String storageId : hostStorages) {
					// Cache key is hostId + "_" + storageId, e.g. "h1_s2".
					Map<String, String> storageState = cache.getAttribute(hostId+"_"+storageId, "host.storage.online");
					if(storageState!=null && storageState.size()>0){
						resultMap.put(hostId+"_"+storageId, storageState.get("ATTRVALUE")); 
					}else{
						// A missing cache entry is reported as offline ("false").
						resultMap.put(hostId+"_"+storageId, "false");
					}
				
				}
			}
			resMap.put("result", resultMap);
			return resMap;
		} catch (Exception e) {
			logger.error("查询资源池主机存储连接状态业务层异常:", e);
			// Falls back to the stack trace because getMessage() may be null.
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog("", "", "", "", "查询资源池主机存储连接状态", "查询资源池主机存储连接状态",
					"1", "", errorInfo);
			// Only the message is rethrown; the cause is logged above.
			throw new SystemException(e.getMessage());
		}
	}
	
	@Override
	public Map<String, Object> searchNetcard(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		String clusterId ="";
		String hostId ="";
		String mac ="";
		String ip ="";
		String netmask ="";
		String type="";
		String online="";
		List<String>hostIds=new ArrayList<String>();
		try {
			//判断集群编号
			if(params.containsKey("cluster.id")){
				ResParamUtil.checkResId("集群编号", params.get("cluster.id"));
				clusterId=params.get("cluster.id").toString();
				List<Map<String,String>>hosts=grid.searchRes("host.clusterid", clusterId);
				for (Map<String, String> host : hosts) {
					hostIds.add(host.get("host.id"));
				}
			}
			//判断主机编号
			if(params.containsKey("netcard.hostid")){
				hostId=params.get("netcard.hostid").toString();
			}
			//判断集群和主机是否有关系
			if(params.containsKey("cluster.id") &&params.containsKey("netcard.hostid") ){
				// A host id is rejected if it is not among the hosts of the given cluster.
				if(!hostIds.contains(hostId)){
					throw new SystemException("主机"+hostId+"不属于集群"+clusterId);
				}
			}
			//判断mac地址，以及是否有效
			if(params.containsKey("netcard.macaddress")){
				// Six colon-separated pairs of uppercase hex digits; lowercase input is rejected.
				String macreg="[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]"; 
				if(!ResParamUtil.isMatch(macreg, params.get("netcard.macaddress").toString())){
					throw new SystemException("MAC地址格式不正确");
				}
				mac=params.get("netcard.macaddress").toString();
			}
			//判断ip地址，以及是否有效
			if(params.containsKey("netcard.ipaddress")){
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				if(!ResParamUtil.isMatch(ipreg, params.get("netcard.ipaddress").toString())){
					throw new SystemException("IP地址格式不正确");
				}
				ip=params.get("netcard.ipaddress").toString();
				
			}
			//判断掩码是否有效
			if(params.containsKey("netcard.netmask")){
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				if(!ResParamUtil.isMatch(ipreg, params.get("netcard.netmask").toString())){
					throw new SystemException("子网掩码地址格式不正确");
				}
				netmask=params.get("netcard.netmask").toString();
			}
			if(params.containsKey("netcard.type")){
				type=params.get("netcard.type").toString();
			}
			if(params.containsKey("netcard.online")){
				ResParamUtil.checkBooleanParam("是否在线", params.get("netcard.online"));
				online=params.get("netcard.online").toString();
			}		
			
		} catch (Exception e) {
			logger.error("查询物理网卡业务校验", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "查询物理网卡","实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		try {
			Map<String, String> searchMap = new HashMap<String, String>();
			// An empty string means "not given", so blank parameters add no filter.
			if(!"".equals(hostId))
				searchMap.put("netcard.hostid", hostId);
			if(!"".equals(ip))
				searchMap.put("netcard.ipaddress", ip);
			if(!"".equals(mac))
				searchMap.put("netcard.macaddress", mac);
			if(!"".equals(netmask))
				searchMap.put("netcard.netmask", netmask);
			if(!"".equals(type))
				searchMap.put("netcard.type", type);
			if(!"".equals(online))
				searchMap.put("netcard.online", online);
			//查询网卡
			List<Map<String, String>> netcards = grid.searchResByType(searchMap,"netcard");
			// Copy so that removing from resultNetcards while iterating netcards cannot throw
			// ConcurrentModificationException; remove(Object) drops the first map equal to the
			// netcard.
			List<Map<String, String>> resultNetcards= new ArrayList<Map<String, String>>(netcards);
			// Filtering happens only when the cluster had hosts. An unknown or empty cluster
			// returns every netcard matching the other criteria.
			if(hostIds.size()>0){
				// 只保留属于该集群主机的网卡
				for(Map<String, String> netcard : netcards){
					if(!hostIds.contains(netcard.get("netcard.hostid"))){
						resultNetcards.remove(netcard);
					}
				}
			}
			resMap.put("result", resultNetcards);
			return resMap;
		} catch (Exception e) {
			logger.error("查询物理网卡业务层异常:", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "查询物理网卡","实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	
	@Override
	public Map<String, Object> addDeployHost(Map<String, Object> params) {
		Map<String, Object> resMap = new HashMap<String, Object>();
		IGridData gd = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		ISysCode sysCode = (ISysCode) Activator
				.getReferenceService(ISysCode.class.getName());
		Map<String, List<String>> hostips = new HashMap<String, List<String>>();
		List<String> ignoreIps = new ArrayList<String>();
		try {
			/** 检查系统变量表中是否开启主机防火墙功能，若已开启，则不能进行部署主机操作 */
			List<Map> codeList = sysCode.getSysCodeList("host_firewall_state");
			// Only the first row of host_firewall_state is read, and adding is refused only when
			// its VALUE is exactly "true".
			if (codeList != null && codeList.size() > 0) {
				String firewallEnable = (String) codeList.get(0).get("VALUE");
				if ("true".equals(firewallEnable)) {
					throw new SystemException("平台已开启主机防火墙功能无法添加部署主机,请使用admin账号登录系统后在'系统管理'-'主机防火墙'菜单目录关闭主机防火墙功能后再添加部署主机");
				}
			}
			List<String> hostIpList = (List<String>) params
					.get("hostIpList");
			logger.info("开始添加主机,iplist=" + hostIpList);
			List<Map> existsIpList = gd
					.searchData(
							null,
							"select attrvalue from modelattribute where attrname='host.register.address'");
			List<String> existsIps = new ArrayList<String>();
			for (Map ipMap : existsIpList) {
				existsIps.add((String) ipMap.get("ATTRVALUE"));
			}
			List<String> addIps = new ArrayList<String>();
			for (String ipAddr : hostIpList) {
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				ResParamUtil.checkNotNullParam("IP地址", ipAddr);
				if (!ResParamUtil.isMatch(ipreg, ipAddr)) {
					throw new SystemException("IP地址格式不正确");
				}
				// Only IPs already registered are skipped. The same IP given twice in hostIpList
				// is added twice, because existsIps is not updated here.
				if (existsIps.contains(ipAddr)) {
					ignoreIps.add(ipAddr);
					continue;
				}
				addIps.add(ipAddr);
			}
			if (!addIps.isEmpty()) {
				logger.error("并发添加主机IPs(超时时间为25秒):" + addIps);
				MultiIpAddDeployHost multiValue = new MultiIpAddDeployHost(addIps);
				// 25000 ms is passed as the timeout for adding all new IPs concurrently.
				long overTime = 25000;//超时时间默认为25秒
				hostips = multiValue.multiIpAdd(overTime);
			}
			if (!ignoreIps.isEmpty()) {
				logger.error("添加主机，被忽略的IPs:" + ignoreIps);
				hostips.put("ignoreIps", ignoreIps);
			}

			// A failure is logged only when every newly added IP failed. If nothing was new,
			// failHostIps is absent and this counts as success, with successHostIps also absent.
			List<String> failHostIps = hostips.get("failHostIps");
			if (failHostIps == null || failHostIps.isEmpty()
					|| addIps.size() != failHostIps.size()) {
				//针对环境中全部都添加失败的情况才写失败日志，其它其他成功或有失败的都认为成功。
				CephHostUtil.defaultAddCephHost(hostips.get("successHostIps"));
				SystemLogUtil.saveLog(params.get("handlers"), "", "",
						params.get("handlers_ip"), "添加部署主机",
						"实际参数：" + params.toString(), "0", "", "");
			} else {
				SystemLogUtil.saveLog(params.get("handlers"), "", "",
						params.get("handlers_ip"), "添加部署主机",
						"实际参数：" + params.toString(), "1", "", "");
			}

		} catch (Exception e) {
			logger.error("添加部署主机:", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "添加部署主机","实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		resMap.put("result", hostips);
		return resMap;
	}
	
	@Override
	public Map<String,Object> configNetworkBind(Map<String,Object> params){
		Map<String,Object>resMap = new HashMap<String,Object>();
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// Attributes are deleted and copied before the use-type and management checks below
			// run, so a failed check relies on the rollback in the catch to undo those writes.
			trans.start();
			String hostId = (String)params.get("host.id");
			String hostTempleteId = (String)params.get("host.templete.id");
			List<Map<String,String>> netcardlist = grid.searchRes("netcard.hostid", hostId);
			List<Map<String,String>> netcardTempleteList = grid.searchRes("netcard.hostid", hostTempleteId);
		
			// Any operate.type other than "save" reaches the bind/unbind branch, and any value
			// other than "bind" there unbinds.
			if(params.get("operate.type")!=null && "save".equals(params.get("operate.type"))){
				for(Map<String,String> netcard:netcardlist){
					grid.deleteAttribute(netcard.get("netcard.id"), "netcard.use.type");
					// When the host is its own template, the existing bind settings are kept and
					// nothing is copied.
					if(!hostId.equals(hostTempleteId)){
						grid.deleteAttribute(netcard.get("netcard.id"), "netcard.bind.interface");
						grid.deleteAttribute(netcard.get("netcard.id"), "netcard.bind.mode");
					}
					
				}
				if(!hostId.equals(hostTempleteId)){
					for(Map<String,String> netcardTemplete:netcardTempleteList){
						// Template cards without a bind mode are not part of a bond and are
						// skipped.
						if(!netcardTemplete.containsKey("netcard.bind.mode")){
							continue;
						}
						String netcardTempleteId =netcardTemplete.get("netcard.id");
						// Maps a template card onto this host by keeping the part from the
						// template id's last "_" on, e.g. "tplHost_eth0" on host "h1" gives
						// "h1_eth0". A template id with no "_" makes substring(-1) throw, and the
						// transaction is rolled back.
						String netcardId=hostId+netcardTempleteId.substring(netcardTempleteId.lastIndexOf("_"));
						grid.setAttribute(netcardId, "netcard.bind.interface", "String", netcardTemplete.get("netcard.bind.interface"));
						grid.setAttribute(netcardId, "netcard.bind.mode", "String", netcardTemplete.get("netcard.bind.mode"));
					}
					
				}
				
				Map<String,Object> netcard = (Map<String,Object>)params.get("netcard.use.type");
				String useString = "";
				int mgmtCount=0;
				int stgpubCount=0;
				for(Map.Entry<String,Object> entry:netcard.entrySet()){
					// Only the exact value "vm,stgpub" is rejected here.
					if("vm,stgpub".equals(entry.getValue())){
						throw new SystemException("业务网和存储网不能设置在同一张网卡上。");
					}
					String netname = entry.getKey();
					// Card ids are hostId + "_" + card name. A name matching no card on the host
					// is not written, but its roles still count toward mgmtCount and stgpubCount.
					String netId = hostId+"_"+netname;
					for(Map<String,String> net :netcardlist){
						if(net.get("netcard.id")!=null){
							if(netId.equals(net.get("netcard.id"))){
								grid.setAttribute(net.get("netcard.id"), "netcard.use.type","String", (String)entry.getValue());
								break;
							}
						}
					}
					// Substring match, so a value such as "mgmt,vm" counts once for mgmt on that
					// card.
					if(((String)entry.getValue()).indexOf("mgmt")>-1){
						mgmtCount=mgmtCount+1;
					}
					if(((String)entry.getValue()).indexOf("stgpub")>-1){
						stgpubCount=stgpubCount+1;
					}
					useString = useString+ entry.getValue();
				}
				
				// Management must sit on one or two cards. When HostInfo.checkMgmt holds, it must
				// be exactly two.
				if(mgmtCount ==1 || mgmtCount==2){
					
				}else{
					throw new SystemException("管理网配置不合法!");
				}
				
				if(HostInfo.checkMgmt(hostId,"mgmt") ){
					if(mgmtCount !=2){
						throw new SystemException("管理网配置不合法!");
					}
					
				}
				if(!HostInfo.checkBind(hostId)){
					throw new SystemException("绑定网卡未配置用途!");
				}
				
				Map<String,String> hostMap = grid.getResInfo(hostId);
				Map<String, String> clusterInfo = grid.getResInfo("default_cluster");
				Map<String,String> cephInfo=grid.getResInfo(clusterInfo.get("cluster.cephcluster.id"));
				
				Boolean deployFlag = false;
				if(cephInfo!=null && cephInfo.size()>0){
					// Storage-network rules apply only when the ceph cluster is configured and the
					// host has an osd state attribute.
					if("true".equals(cephInfo.get("cephcluster.config.ceph")) && hostMap.containsKey("host.osd.state")){
						deployFlag = true;
						if(useString.indexOf("stgpub")>-1){
							
						}else{
							throw new SystemException("选择部署分布式存储时，必须配置存储网。");
						}
						if(stgpubCount ==1 || stgpubCount==2){
							
						}else{
							throw new SystemException("存储网配置不合法!");
						}
						if(HostInfo.checkMgmt(hostId,"stgpub") ){
							if(stgpubCount !=2){
								throw new SystemException("存储网配置不合法!");
							}
							
						}
					}
				}
				// 网络环境旧模式不开启SDN功能可直接设置主机网络
        		if(params.containsKey("sdn.flag") && !"".equals(params.get("sdn.flag"))){
        			if(deployFlag &&  useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1  && useString.indexOf("stgpub")>-1 &&  useString.indexOf("ext")>-1){
    					grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
    				}
    				else if(useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1 &&  useString.indexOf("ext")>-1){
    					grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
    				}
        		}
        		else{	
					if(deployFlag &&  useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1  && useString.indexOf("stgpub")>-1){
						grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
					}
					else if(useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1){
						grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
					}
        		}
				
				
			}else{
				List<String> ids = (List<String>)params.get("netcard.id");
				// Exactly two card ids are required to bind or unbind; a null list passes this
				// check.
				if(ids==null || ids.size()==2){
					
				}else{
					throw new SystemException("绑定和解绑网卡设备数量必须为2个");
				}
				HostInfo.resetNetworkStatus(hostId);
				String bind_interface = (String)params.get("netcard.bind.interface");
				String mode = (String)params.get("netcard.bind.mode");
				if(params.get("operate.type")!=null && "bind".equals(params.get("operate.type"))){
					for(String id :ids){
						ResParamUtil.checkResId("网卡编号", id);
						grid.setAttribute(id, "netcard.bind.interface", "String", bind_interface);
						grid.setAttribute(id, "netcard.bind.mode", "String", mode);
					}
					
				}else{
					// Unbinding also clears the card's use type, so its role must be set again
					// with "save".
					for(String id :ids){
						ResParamUtil.checkResId("网卡编号", id);
						grid.deleteAttribute(id, "netcard.bind.interface");
						grid.deleteAttribute(id, "netcard.bind.mode");
						grid.deleteAttribute(id, "netcard.use.type");
					}
				}
			}
			
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"配置网卡绑定信息", "实际参数："+params.toString(),"0", "", "");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("配置网卡绑定信息:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"配置网卡绑定信息","实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		resMap.put("result", null);
		return resMap;
	}
	
}

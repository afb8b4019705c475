/*
 * Backs the host-deployment pages. It lists candidate hosts with a disk summary, works out the
 * CPUs the license has left, expands an IP range into hosts to add, and prepares NIC data for
 * bonding. It also binds, unbinds and saves NIC use types, starts deployment, and manages ceph OSD
 * hosts and disks. Most public methods wrap a DAO call in try/catch, save a success system log
 * naming the current user's login, and on error log it, save a failure log and rethrow a
 * ServiceException. The NIC page runs findHostToNetworkList, which calls findNetworkMap, which
 * calls changeNetwork; bind, unbind and saveNetcardUseType all go through
 * hostDao.configNetworkBind, told apart by "operate.type".
 */
package com.evnovel.vcenter.modules.resmanage.service;

import com.cloud.sdk.util.Util;
import com.cloud.resource.util.IpUtil;
import com.evnovel.vcenter.modules.home.dao.RespoolDao;
import com.evnovel.vcenter.modules.log.dao.RemotelogDao;
import com.evnovel.vcenter.modules.resmanage.dao.ClusterDao;
import com.evnovel.vcenter.modules.resmanage.dao.HostDao;
import com.evnovel.vcenter.modules.sys.dao.LicenseDao;
import com.thinkgem.jeesite.common.persistence.Page;
import com.thinkgem.jeesite.common.service.BaseService;
import com.thinkgem.jeesite.common.service.ServiceException;
import com.thinkgem.jeesite.modules.sys.utils.LogUtils;
import com.thinkgem.jeesite.modules.sys.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class AddHostService extends BaseService {
	/**
	 * Injected DAOs. hostDao serves host, disk, NIC, deploy and ceph calls; remotelogDao serves
	 * the task-tracking log page; licenseDao and clusterDao serve the license and cluster lookups;
	 * respoolDao serves the storage-visibility check.
	 */
	@Autowired
	private HostDao hostDao;
	@Autowired
	private RemotelogDao remotelogDao;
	@Autowired
	private LicenseDao licenseDao;
	@Autowired
	private ClusterDao clusterDao;
	@Autowired
	private RespoolDao respoolDao;
	
	/**
	 * Returns a model with "page" (hosts, each with "host.disk.info" added) and "cluster" (the
	 * cluster list). Any failure is logged, saved as a failure log and rethrown as a
	 * ServiceException carrying the original message.
	 */
	public Map<String, Object> searchDeployHosts(HttpServletRequest request,HttpServletResponse response,Map<String, Object> searchMap) throws ServiceException{
		try {
			Map<String, Object> model=new HashMap<String,Object>();
			// With no sort key given, the list is sorted by IP. The caller's map is changed in
			// place.
			if(searchMap.get("search.orderby")==null||"".equals(searchMap.get("search.orderby"))){
				searchMap.put("search.orderby", "orderbyip");
			}
			// The Page is built from the request, so paging parameters come from the HTTP call.
			Page<Map<String, Object>> hostPage = new Page<Map<String, Object>>(request,response);
			Page<Map<String, Object>> page = hostDao.searchDeployHosts(hostPage,searchMap);
			List<Map<String, Object>> hostList = page.getList();
			//添加磁盘信息
			Iterator<Map<String, Object>> hostIterator = hostList.iterator();
			while(hostIterator.hasNext()){
				Map<String,Object> map = hostIterator.next();
				String hostId = (String)map.get("host.id");
				// One disk query per host on the page, so the cost grows with page size.
				List<Map<String,Object>> diskList = hostDao.disk(hostId);
				String harddisk = "";
				String issharedHarddisk="";
				Iterator<Map<String,Object>> diskIterator = diskList.iterator();
				while(diskIterator.hasNext()){
					Map<String,Object> diskMap = diskIterator.next();
					String diskType = (String)diskMap.get("disk.device.type");
					String issharedState = (String)diskMap.get("disk.isshared");
					// Only "harddisk" devices are summarised, and shared and local disks go into
					// separate strings. Example: local sda 100 and sdb 200 plus shared sdc 500
					// give "sda:100G,sdb:200G  共享磁盘(sdc:500G)".
					if(diskType.equals("harddisk")){
						if(issharedState.equals("true")){
							issharedHarddisk +=(diskMap.get("disk.name")+":"+diskMap.get("disk.size")+"G,");
						}else{
							harddisk +=(diskMap.get("disk.name")+":"+diskMap.get("disk.size")+"G,");
						}
					}
				}
				// Each entry is appended with a trailing comma, so the last character is dropped
				// once the string is non-empty.
				if(!"".equals(harddisk)){
					harddisk=harddisk.substring(0,harddisk.length()-1);
				}
				if(!"".equals(issharedHarddisk)){
					issharedHarddisk=issharedHarddisk.substring(0,issharedHarddisk.length()-1);
					issharedHarddisk="共享磁盘("+issharedHarddisk+")";
					// With no local disks, the result starts with the two spaces before the shared
					// part.
					harddisk = harddisk+"  "+issharedHarddisk;
				}
				map.put("host.disk.info", harddisk);
			}
			model.put("page", page);
			// A fresh default Page and an empty filter fetch the clusters shown alongside the
			// hosts.
			Page<Map<String, Object>> clusterPage = clusterDao.findPage(new Page(), new HashMap());
			List<Map<String, Object>> clusterList = clusterPage.getList();
			model.put("cluster", clusterList);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "查询部署主机列表", UserUtils.getUser().getLoginName()+"用户:"+"查询主机列表");
			return model;
		} catch (Exception e) {
			logger.error("获取部署主机列表异常:", Util.checkAndGetData("", e));
			String message="查询部署主机列表失败"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "查询部署主机列表失败", message);
			throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * Returns the license record with "cpunum" replaced by the CPUs still free and "hostnum" set
	 * to the number of hosts listed.
	 */
	public Map<String, Object> getLicense(HttpServletRequest request) throws ServiceException{
		try {
			Map<String, Object> licenseMap = licenseDao.getLicense();
			//查找所有主机数量与cpu数量
			Map<String, Object> searchMap = new HashMap<String,Object>();
			// An empty filter and a default Page; the count and CPU sum cover whatever this page
			// returns.
			Page<Map<String, Object>> page = hostDao.findPage(new Page<Map<String,Object>>(), searchMap);
			List<Map<String, Object>> hostList = page.getList();
			int cpus=0;
			Iterator<Map<String,Object>> hostIterator = hostList.iterator();
			while(hostIterator.hasNext()){
				Map<String, Object> map = hostIterator.next();
				// Each host's "host.cpus" must parse as an integer, or the whole call fails
				// through the catch block.
				int cpu=Integer.parseInt(map.get("host.cpus").toString());
				cpus+=cpu;
			}
			//计算剩余CPU数量
			if(licenseMap!=null){
				// The remaining CPUs are the license total minus the summed host CPUs. Example: a
				// license of 64 with hosts of 16 and 8 gives 40. The value can go negative if the
				// hosts exceed the license.
				int cpunum=Integer.parseInt(licenseMap.get("cpunum").toString());
				cpunum=cpunum-cpus;
				licenseMap.put("cpunum", cpunum);
			}else{
				// With no license record a new map is built that reports 0 free CPUs.
				licenseMap=new HashMap<String,Object>();
				licenseMap.put("cpunum", 0);
			}
			licenseMap.put("hostnum", hostList.size());
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "查看license", UserUtils.getUser().getLoginName()+"用户:"+"查看license");
			return licenseMap;
		} catch (Exception e) {
			logger.error("查看license异常:", Util.checkAndGetData("", e));
			String message=UserUtils.getUser().getLoginName()+"用户:"+"查看license失败" + handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "查看license异常", message);
			throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * Checks the start and optional end IP, expands them into a list of addresses, asks the DAO to
	 * add them, then adds success, ignored and failed counts to the result.
	 */
	public Map<String, Object> addHost(HttpServletRequest request,Map<String, Object> searchMap) throws ServiceException{
		//验证ip地址的合法性
		try {
			String starip=(String) searchMap.get("start.ip");
			if(starip==null||"".equals(starip)){
				// ServiceExceptions thrown inside this try are caught below and rethrown with the
				// "添加部署主机异常: " prefix plus handleException's text.
				throw new ServiceException("起始IP地址不能为空");
			}
			if(!IpUtil.isIP(starip)){
				throw new ServiceException("起始IP地址格式不正确");
			}
			List<String> hostIpList = new ArrayList<String>();
			//判断是否存在结束ip
			String endip=(String) searchMap.get("end.ip");
			if(endip!=null&&!"".equals(endip)){
				if(!IpUtil.isIP(endip)){
					throw new ServiceException("结束IP地址格式不正确");
				}
				//判断是否处于同一网段
				String preStartIp = starip.substring(0,starip.lastIndexOf("."));
				String preEndIp = endip.substring(0,endip.lastIndexOf("."));
				if(!preEndIp.equals(preStartIp)){
					throw new ServiceException("结束ip与起始ip不在同一网段");
				}
				//判断起始end的大小
				int start = Integer.valueOf(starip.substring(starip.lastIndexOf(".")+1));
				int end = Integer.valueOf(endip.substring(endip.lastIndexOf(".")+1));
				if(start>end){
					throw new ServiceException("起始ip不能大于结束ip");
				}
				for(int i=start;i<=end;i++){
					hostIpList.add(preStartIp+"."+i);
				}
			}else{
				hostIpList.add(starip);
			}
			// The caller's map is emptied so the DAO receives only "hostIpList".
			searchMap.clear();
			searchMap.put("hostIpList", hostIpList);
			Map<String,Object> resultMap = hostDao.addHost(searchMap);
			//判断各个不同状态的主机
			resultMap=addHostCount(resultMap,hostIpList.size());
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "添加部署主机", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机");
			return resultMap;
		} catch (Exception e) {
			logger.error("添加部署主机异常: ", Util.checkAndGetData("", e));
			String message = "添加部署主机异常: " + handleException(e);
			// A null exception message is replaced by a fixed message about the server state.
			if(e.getMessage() == null) {
				message = "添加部署主机异常 :server状态异常,请稍后重试";
			}
			// The failure log records only the user and the action, not the error message.
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "添加部署主机失败", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机");
			throw new ServiceException(message);
		}	
	}
	
	/**
	 * Needs resultMap to hold a "data" map. It fills in successCount, ignoreCount and faildCount,
	 * where failed is whatever was requested but neither succeeded nor was ignored.
	 */
	public Map<String,Object> addHostCount(Map<String,Object> resultMap,int addCount){
		Map<String,Object> dataMap=(Map<String,Object>)resultMap.get("data");
		int successCount=0;
		int ignoreCount=0;//忽略的ip数量
		// Missing lists count as zero, so a missing "successHostIps" makes every non-ignored
		// address count as failed.
		if(dataMap.containsKey("successHostIps")){
			List<String> successHostIps=(List<String>) dataMap.get("successHostIps");
			successCount=successHostIps.size();
		}
		if(dataMap.containsKey("ignoreIps")){
			List<String> ignoreIps=(List<String>) dataMap.get("ignoreIps");
			ignoreCount+=ignoreIps.size();
		}
		dataMap.put("successCount", successCount);
		int faildCount = 0;
		// Example: 10 requested addresses, 6 successes and 2 ignored give 2 failed.
		faildCount=addCount-successCount-ignoreCount;
		dataMap.put("faildCount", faildCount);
		dataMap.put("ignoreCount", ignoreCount);
		resultMap.put("data", dataMap);
		return resultMap;
	}
	/**
	 * 配置网卡绑定查询主机有关信息
	 */
	public Map<String, Object> findHostToNetworkList(HttpServletRequest request,HttpServletResponse response,Map<String, Object> searchMap) throws ServiceException{
	// Uses the same sorting default and host query as searchDeployHosts, then adds NIC data to
	// each host: "host.network.name", "host.registerNetworkName" and "networkMap".
	try {
		Map<String, Object> model=new HashMap<String,Object>();
		if(searchMap.get("search.orderby")==null||"".equals(searchMap.get("search.orderby"))){
			searchMap.put("search.orderby", "orderbyip");
		}
		Page<Map<String, Object>> hostPage = new Page<Map<String, Object>>(request,response);
		Page<Map<String, Object>> page = hostDao.searchDeployHosts(hostPage,searchMap);
		
		List<Map<String, Object>> hostList = page.getList();
		//添加网卡信息
		Iterator<Map<String, Object>> hostIterator = hostList.iterator();
		while(hostIterator.hasNext()){
			Map<String,Object> map = hostIterator.next();
			String hostId = (String)map.get("host.id");
			//添加该主机部署ip的网卡
			String registerIp=(String) map.get("host.register.address");
			boolean networkConfigState=false;//网卡配置状态
			//添加网卡的字符串
			String network="";
			/*
			 * 添加表示部署ip网卡的名字
			 */
			String registerNetworkName="";
			// The NIC list is queried here and again inside findNetworkMap, so each host costs two
			// NIC queries and one more success log.
			List<Map<String,Object>> networkList=hostDao.network(hostId);
			Iterator<Map<String,Object>> networkIterator = networkList.iterator();
			while(networkIterator.hasNext()){
				Map<String, Object> netcardMap = networkIterator.next();
				String netcardName=(String) netcardMap.get("netcard.name");
				String netcardType = (String) netcardMap.get("netcard.type");
				if("netcard".equals(netcardType)){
					// Names of cards of type "netcard" are joined with a space after each one, so
					// the result keeps a trailing space.
					network+=netcardName+" ";
					String netcardIp = (String) netcardMap.get("netcard.ipaddress");
					// The card whose IP equals the host's register address is the one named as the
					// deployment NIC. If several match, the last one wins; if none match, the
					// value stays empty.
					if(registerIp.equals(netcardIp)){
						registerNetworkName=netcardName;
					}
				}
			}
			Map<String, Object> networkMap = findNetworkMap(request, response, hostId);
			//添加network的map
			map.put("networkMap", networkMap);
			map.put("host.network.name", network);
			map.put("host.registerNetworkName", registerNetworkName);
		}
		model.put("page", page);
		LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "获取配置网卡绑定所需主机信息", UserUtils.getUser().getLoginName()+"用户:"+"获取配置网卡绑定所需主机信息");
		return model;
	} catch (Exception e) {
		logger.error("获取配置网卡绑定所需主机信息异常:", Util.checkAndGetData("", e));
		String message="查询配置网卡绑定所需主机信息失败"+handleException(e);
		LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "查询配置网卡绑定所需主机信息失败", message);
		throw new ServiceException(e.getMessage());
	}
}
	/**
	 * 查询网卡菜单
	 * @throws ServiceException 
	 */
	public Map<String, Object> findNetworkMap(HttpServletRequest request,HttpServletResponse response,String hostId) throws ServiceException{
		// Builds {"network": list} for one host, holding its physical cards with each bond group
		// merged into one entry by changeNetwork.
		try {
			Map<String,Object> networkMap = new HashMap<String,Object>();
			List<Map<String,Object>> networkList=hostDao.network(hostId);
			Iterator<Map<String,Object>> networkIterator = networkList.iterator();
			//添加所有的网卡
			while(networkIterator.hasNext()){
				Map<String, Object> netcardMap = networkIterator.next();
				String netcardName=(String) netcardMap.get("netcard.name");
				String netcardType = (String) netcardMap.get("netcard.type");
				//如果不是物理网卡，则进行删除
				if("netcard".equals(netcardType)){
				}else{
					// Removing through the iterator changes the list the DAO returned, leaving
					// only type "netcard" entries for changeNetwork.
					networkIterator.remove();
				}
			}
			List<Map<String, Object>> changeNetworkList=changeNetwork(networkList);
			networkMap.put("network", changeNetworkList);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "查询配置网卡绑定所需网卡信息", UserUtils.getUser().getLoginName()+"用户:"+"查询配置网卡绑定所需网卡信息");
			return networkMap;
		} catch (Exception e) {
			logger.error("查询配置网卡绑定所需网卡信息异常:", Util.checkAndGetData("", e));
			String message="查询配置网卡绑定所需网卡信息失败"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "查询配置网卡绑定所需网卡信息失败", message);
			throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * 改变网卡的过程,bond需要对网卡进行拼接
	 */
	public List<Map<String, Object>> changeNetwork(List<Map<String, Object>> networkList){
		// LinkedMultiValueMap keeps keys in first-seen order and cards in list order, so the
		// merged entries come out in a stable order.
		MultiValueMap<String,Map<String,Object>> map=new LinkedMultiValueMap<String,Map<String,Object>>();
		List<Map<String, Object>> networksList = new ArrayList<Map<String,Object>>();
		Iterator<Map<String, Object>> networkIterator = networkList.iterator();
		while(networkIterator.hasNext()){
			Map<String, Object> networkMap = networkIterator.next();
			//能够绑定到bind网卡上
			String netcardBindInterface=(String) networkMap.get("netcard.bind.interface");
			// Cards with no bond interface are passed through unchanged and placed ahead of every
			// merged bond entry.
			if(netcardBindInterface==null||netcardBindInterface.equals("")){
				networksList.add(networkMap);
			}else{
				map.add(netcardBindInterface, networkMap);
			}
		}
		Set<String> keyBinds = map.keySet();
		Iterator<String> keyIterator = keyBinds.iterator();
		while(keyIterator.hasNext()){
			String keyBind = keyIterator.next();
			// All cards in a bond group are merged into one entry, written into the last card
			// of the group. Two cards eth0,eth1 give one entry "eth0,eth1". Three cards a,b,c
			// give "a,b,c". A group with one card gives that card alone.
			List<Map<String, Object>> netcardBindInterfaceList=map.get(keyBind);
			Iterator<Map<String, Object>> bindIterator = netcardBindInterfaceList.iterator();
			int i=0;
			String netcardId="";
			String netcardName="";
			Map<String, Object> bondMap=null;
			while(bindIterator.hasNext()){
				Map<String, Object> bindMap = bindIterator.next();
				// bondMap ends up as the last card's own map, which is changed in place and marked
				// with "bingFlag" = "true".
				bondMap=bindMap;
				if(i>0){
					// 拼接id
					String netcardId2 = (String) bindMap.get("netcard.id");
					String netcardName2 = (String) bindMap.get("netcard.name");
					netcardId=netcardId+","+netcardId2;
					netcardName=netcardName+","+netcardName2;
				}else{
					netcardId=(String) bindMap.get("netcard.id");
					netcardName = (String) bindMap.get("netcard.name");
					i++;
				}
			}
			bondMap.put("netcard.id", netcardId);
			bondMap.put("netcard.name", netcardName);
			bondMap.put("bingFlag", "true");
			//拼接完成添加到正常的list里面
			networksList.add(bondMap);
		}
		return networksList;
	} 
	
	
	/**配置管理集群
	 * 将主机作为备选主机
	 * @param request
	 * @throws ServiceException 
	 */
	public void collectupdate(HttpServletRequest request,String[] hostIds){
		// Marks each given host as "host.isDeploy" = "true" with one update per host. The same
		// params map is reused and only "host.id" changes between calls. Null or empty ids are
		// skipped.
		try {
			Map<String, Object> params=new HashMap<String, Object>();
			params.put("host.isDeploy", "true");
			for(int i=0;i<hostIds.length;i++){
				if(hostIds[i]!=null&&!"".equals(hostIds[i])){
					params.put("host.id", hostIds[i]);
					hostDao.update(params);
				}
			}
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "配置管控集群", UserUtils.getUser().getLoginName()+"用户:"+"配置管控集群");
		} catch (Exception e) {
			logger.error("配置管控集群异常:", Util.checkAndGetData("", e));
			String message = "配置管控集群异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "配置管控集群异常", message);
			throw new ServiceException(e.getMessage());
		}
	}
	/**网卡解绑定
	 * @param request
	 * @param hostIds
	 * @param networkId
	 * @throws ServiceException 
	 */
	public void unbind(HttpServletRequest request, String hostIds,String networkId){
		try {
			// Both arguments are comma-separated. The same NIC selection is applied to every
			// listed host through one configNetworkBind call per host.
			String[] hostIdArr = hostIds.split(",");
			String[] networkArr = networkId.split(",");
			Map<String,Object> searchMap = new HashMap<String,Object>();
			searchMap.put("operate.type","unbind");
			for(int i =0;i<hostIdArr.length;i++){
				if(hostIdArr[i]!=null&&!"".equals(hostIdArr[i])){
					searchMap.put("host.id", hostIdArr[i]);
					List<String> networkList = new ArrayList<String>();
					for(int j =0;j<networkArr.length;j++){
						if(networkArr[j]!=null&&!"".equals(networkArr[j])){
							// A card id is rebuilt from the host id plus the chosen id's suffix
							// starting at the last "_". Example: card "h1_eth0" applied to host
							// "h2" gives "h2_eth0". An id with no "_" makes substring(-1) throw,
							// and the call fails through the catch block.
							networkList.add(hostIdArr[i]+networkArr[j].substring(networkArr[j].lastIndexOf("_")));
						}
					}
					searchMap.put("netcard.id",networkList);
					hostDao.configNetworkBind(searchMap);
				}
			}
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "网卡解绑", UserUtils.getUser().getLoginName()+"用户:"+"网卡解绑");
		} catch (Exception e) {
			logger.error("网卡解绑异常:", Util.checkAndGetData("", e));
			String message = "网卡解绑异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "网卡解绑异常", message);
			throw new ServiceException(e.getMessage());
		}
	}
	/**网卡绑定
	 * @param request
	 * @param hostIds
	 * @param networkId
	 * @throws ServiceException 
	 */
	public void bind(HttpServletRequest request, String hostIds,String networkId,String modeVal,String netcardNames){
		// Like unbind, but it also sends the bond mode and a bond interface name built from the
		// card names.
		try {
			String[] hostIdArr = hostIds.split(",");
			String[] networkArr = networkId.split(",");
			String[] netcardNameArr = netcardNames.split(",");
			Map<String,Object> searchMap = new HashMap<String,Object>();
			searchMap.put("operate.type","bind");
			searchMap.put("netcard.bind.mode", modeVal);
			String netcardBindInterface="bond";
			for(int i=0;i<netcardNameArr.length;i++){
				if(netcardNameArr[i]!=null&&!"".equals(netcardNameArr[i])){
					// Example: names "eth0,eth1" give "bond-eth0-eth1"; empty names add nothing,
					// and no names leave just "bond".
					netcardBindInterface += "-"+netcardNameArr[i];
				}
			}
			searchMap.put("netcard.bind.interface", netcardBindInterface);
			for(int i =0;i<hostIdArr.length;i++){
				if(hostIdArr[i]!=null&&!"".equals(hostIdArr[i])){
					searchMap.put("host.id", hostIdArr[i]);
					List<String> networkList = new ArrayList<String>();
					for(int j =0;j<networkArr.length;j++){
						if(networkArr[j]!=null&&!"".equals(networkArr[j])){
							networkList.add(hostIdArr[i]+networkArr[j].substring(networkArr[j].lastIndexOf("_")));
						}
					}
					searchMap.put("netcard.id",networkList);
					hostDao.configNetworkBind(searchMap);
				}
			}
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "网卡绑定", UserUtils.getUser().getLoginName()+"用户:"+"网卡绑定");
		} catch (Exception e) {
			logger.error("网卡绑定异常:", Util.checkAndGetData("", e));
			String message = "网卡绑定异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "网卡绑定异常", message);
			throw new ServiceException(e.getMessage());
		}
	}

	public void saveNetcardUseType(HttpServletRequest request, String hostIds,
			List<Map<String, Object>> networkList) {
		try{
			// The first host id is sent as "host.templete.id" for every host. Each host gets its
			// own configNetworkBind call, and a failure on one host does not stop the others.
			String[] hostIdArr = hostIds.split(",");
			Map<String,Object> searchMap = new HashMap<String,Object>();
			Map<String,Object> netcardUseTypeMap = new HashMap<String,Object>();
			List<Map<String,Object>> netcardUseTypeList = new ArrayList<Map<String,Object>>();
			searchMap.put("operate.type","save");
			// 第一个元素实际是网卡用途列表
			netcardUseTypeList=(List<Map<String,Object>>)(Object)networkList.get(0);
			searchMap.put("host.templete.id", hostIdArr[0]);
			String error="";
			String error_msg="";
			for(int i =0;i<hostIdArr.length;i++){
				if(hostIdArr[i]!=null&&!"".equals(hostIdArr[i])){
					searchMap.put("host.id", hostIdArr[i]);
					
					Iterator<Map<String, Object>> useTypeIterator = netcardUseTypeList.iterator();
					while(useTypeIterator.hasNext()){
						Map<String, Object> map = useTypeIterator.next();
						// All use-type maps are merged into one map, and a key repeated in a later
						// map overwrites the earlier value. The same map is refilled for each
						// host, so each host gets the same content.
						netcardUseTypeMap.putAll(map);
					}
					searchMap.put("netcard.use.type",netcardUseTypeMap);
					try {
						hostDao.configNetworkBind(searchMap);
					} catch (Exception e) {
						// Failed host ids are collected with a trailing comma, and only the first
						// error message is kept.
						error += hostIdArr[i]+",";
						if("".equals(error_msg)){
							error_msg = e.getMessage();
						}
					}
				}
			}
			if(!"".equals(error)){
				error = error.substring(0,error.length()-1);
				// This exception is caught by the outer catch, which rethrows its message
				// unchanged, so the caller sees the failed host list. No failure system log is
				// saved by this method.
				throw new ServiceException("主机：["+error+"]配置网卡失败，错误原因:"+error_msg);
			}
		} catch (Exception e) {
			logger.error("网卡用途保存异常:", Util.checkAndGetData("", e));
			String message = "网卡用途保存异常:"+handleException(e);
			throw new ServiceException(e.getMessage());
		}
	}

	public Map<String, Object> logList(HttpServletRequest request,
			HttpServletResponse response, String hostId)throws ServiceException {
		try {
			Map<String, Object> searchMap = new HashMap<String,Object>();
			// Remote task logs are filtered by the host id through "OBJ_IDS".
			searchMap.put("OBJ_IDS", hostId);
			Map<String,Object> resultMap = new HashMap<String,Object>();
			// pageValidate runs on the request before the Page is built from it.
			pageValidate(request);
			Page<Map<String, Object>> page = new Page<Map<String, Object>>(request, response);
			page  = remotelogDao.findPage(page, searchMap);
			resultMap.put("page", page);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "查询任务跟踪列表", UserUtils.getUser().getLoginName()+"用户:"+"查询任务跟踪列表");
			return resultMap;
		} catch (Exception e) {
			logger.error("查询任务跟踪列表异常:", Util.checkAndGetData("", e));
			String message = "查询任务跟踪列表异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "查询任务跟踪列表异常", message);
			throw new ServiceException(e.getMessage());
		}
		
	}
	
	/**
	 * Sends all non-empty ids in a single hostDao.deploy call. Unlike most methods here, it
	 * rethrows the prefixed message instead of the raw exception text.
	 */
	public void deploy(HttpServletRequest request, String hostIds){
		try {
			String[] hostIdsArr=hostIds.split(",");
			List<String> hostIdsList = new ArrayList<String>();
			Map<String,Object> searchMap = new HashMap<String,Object>();
			for(int i =0;i<hostIdsArr.length;i++){
				if(hostIdsArr[i]!=null&&!"".equals(hostIdsArr[i])){
					hostIdsList.add(hostIdsArr[i]);
				}
			}
			searchMap.put("host.ids",hostIdsList);
			hostDao.deploy(searchMap);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "部署下发", UserUtils.getUser().getLoginName()+"用户:"+"部署下发");
		} catch (Exception e) {
			logger.error("部署下发异常:", Util.checkAndGetData("", e));
			String message = "部署下发异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "部署下发异常", message);
			throw new ServiceException(message);
		}
	}
	
	/**
	 * A thin wrapper around hostDao.delete that adds success or failure logging.
	 */
	public void deleteHost(HttpServletRequest request, String hostId)throws ServiceException{
		try {
			hostDao.delete(hostId);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "添加部署主机中删除主机", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机中删除主机");
		} catch (Exception e) {
			logger.error("添加部署主机中删除主机异常:", Util.checkAndGetData("", e));
			String message = "添加部署主机中删除主机异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "添加部署主机中删除主机异常", message);
			throw new ServiceException(e.getMessage());
		}
	}


	/**
	 * Removes the host through hostDao.deleteOsdHost. It follows the same log-and-rethrow pattern
	 * as deleteHost.
	 */
	public void deleteCephOsdHost(HttpServletRequest request, String hostId)throws ServiceException{
		try {
			hostDao.deleteOsdHost(hostId);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "删除ceph osd节点", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机中删除主机");
		} catch (Exception e) {
			logger.error("删除ceph osd节点异常:", Util.checkAndGetData("", e));
			String message = "删除ceph osd节点异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "删除ceph osd节点异常", message);
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * The caller's map goes straight to hostDao.addOsdHost without checks here.
	 */
	public void addCephOsdHost(HttpServletRequest request, Map<String,Object> searchMap)throws ServiceException{
		try {
			hostDao.addOsdHost(searchMap);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "添加ceph osd节点", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机中删除主机");
		} catch (Exception e) {
			logger.error("添加ceph osd节点异常:", Util.checkAndGetData("", e));
			String message = "添加ceph osd节点异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "添加ceph osd节点异常", message);
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * The caller's map goes straight to hostDao.configDisk.
	 */
	public void configDisk(HttpServletRequest request, Map<String,Object> searchMap)throws ServiceException{
		try {
			hostDao.configDisk(searchMap);
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "配置ceph磁盘用途", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机中删除主机");
		} catch (Exception e) {
			logger.error("配置ceph磁盘用途异常:", Util.checkAndGetData("", e));
			String message = "配置ceph磁盘用途异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "配置ceph磁盘用途异常", message);
			throw new ServiceException(e.getMessage());
		}
	}


	public Map<String, Object> searchCephHost(HttpServletRequest request, HttpServletResponse response, Map<String, Object> searchMap)throws ServiceException{
		Map<String,Object> resMap = new HashMap<>();
		try {
			// Paging comes from the request, and the DAO's page result is stored under "page".
			Page<Map<String, Object>> page = new Page<>(request, response);
			resMap.put("page", hostDao.queryCephHost(page, searchMap));
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "获取分布式存储主机列表", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机中删除主机");
			return resMap;
		} catch (Exception e) {
			logger.error("获取分布式存储主机列表异常:", Util.checkAndGetData("", e));
			String message = "获取分布式存储主机列表异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "获取分布式存储主机列表异常", message);
			throw new ServiceException(e.getMessage());
		}
	}

	public Map<String, Object> searchDisk(HttpServletRequest request, Map<String, Object> searchMap){
		Map<String,Object> resMap = new HashMap<>();
		try {
			// A default Page not tied to the request, so the disk list does not follow the
			// request's paging parameters.
			Page<Map<String, Object>> page = new Page<>();
			resMap.put("page", hostDao.queryCephDisk(page, searchMap));
			LogUtils.saveSucessSysLog(request, "", "", "系统事件", "低", "获取分布式存储磁盘列表", UserUtils.getUser().getLoginName()+"用户:"+"添加部署主机中删除主机");
			return resMap;
		} catch (Exception e) {
			logger.error("获取分布式存储磁盘列表异常:", Util.checkAndGetData("", e));
			String message = "获取分布式存储磁盘列表异常:"+handleException(e);
			LogUtils.saveFaileSysLog(request, "", "", "系统事件", "低", "获取分布式存储磁盘列表异常", message);
			throw new ServiceException(e.getMessage());
		}
	}
	/**
	 * Returns true only when the "default_cluster" respool names a ceph cluster id, that record
	 * exists and is non-empty, and its "cephcluster.config.ceph" is the string "true". Every other
	 * case returns false. No logging or exception wrapping is done here.
	 */
	public Boolean isShowStorage(){
		String resId ="default_cluster";
		Map<String,Object> resMap = respoolDao.getRespoolById(resId);
		if(resMap.get("cluster.cephcluster.id") != null && !"".equals(resMap.get("cluster.cephcluster.id"))){
			// The id is turned into a string by concatenation before it is used to look up the
			// second respool record.
			Map<String,Object> storeMap = respoolDao.getRespoolById(resMap.get("cluster.cephcluster.id")+"");
			if(storeMap == null || storeMap.isEmpty()){
				return false;
			}else if("true".equals(storeMap.get("cephcluster.config.ceph"))){
				return true;
			}
		}
		return false;
	} 
	
}

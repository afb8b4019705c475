package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.CephHostUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.ServerStart;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAclRuleData;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class HostImpl implements IHost {
	private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);
	
	@Override
	public Map<String, Object> configCephDisk(Map<String, Object> params) {
		String handlers = (String) params.get("handlers");
		String handlers_ip = (String) params.get("handlers_ip");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String clusterId = "default_cluster";
		Map<String,Object> result=new HashMap<String,Object>();
		try {
			String hostId = (String) params.get("host.id");
			ResParamUtil.checkResId("主机编号", hostId);
			//获取主机信息以判断状态
			Map<String, String> hostMap = grid.getResInfo(hostId);
			// State "1" means deployment is in progress, and disk changes are refused then.
			if ("1".equals(hostMap.get("host.deploy.state"))) {
				throw new SystemException("主机：" + hostId + "正在部署中，不能配置磁盘。");
			}
			List<Map> diskList = (List) params.get("diskList");
			List<String> ssdIdList = new ArrayList<String>();
			List<String> hddIdList = new ArrayList<String>();
			List<String> ssdDisk = new ArrayList<String>();
			// Starts high so the smallest data disk wins; if every data disk exceeds 10000 the
			// value stays 10000 and the 100 tier applies. Cache and nouse disks never lower it.
			float minDiskSize = 10000;
			for (Map map : diskList) {
				String diskId = (String) map.get("disk.id");
				ResParamUtil.checkResId("磁盘编号", diskId);
				// Every disk's size is parsed, including cache and nouse ones; a missing or
				// non-numeric size throws here, before any attribute is written.
				float diskSize = Float.parseFloat(map.get("disk.size") + "");
				if ("cache".equals(map.get("disk.useas"))) {
					ssdIdList.add(diskId);
					ssdDisk.add(map.get("disk.size") + "");
					continue;
				}
				if ("data".equals(map.get("disk.useas"))) {
					hddIdList.add(diskId);
					minDiskSize = diskSize < minDiskSize ? diskSize : minDiskSize;
				}
			}
			if (hddIdList.size() <= 0) {
				throw new SystemException("请选择数据磁盘。");
			}
			//每块数据盘所需的缓存空间，按最小的数据盘大小确定
			Long singelNeedSsdSize = 0L;
			// Per-data-disk cache size from the smallest data disk: up to 500 gives 5, up to 1000
			// gives 30, anything larger gives 100. Data disks of 800 and 2000 give 800, so 30.
			if (minDiskSize <= 500) {
				singelNeedSsdSize = 5L;
			} else if (minDiskSize <= 1000) {
				singelNeedSsdSize = 30L;
			} else {
				singelNeedSsdSize = 100L;
			}
			
			//判断能否配置
			Map<String, String> plan = CephHostUtil.getConfigDiskPlan(clusterId);
			// With caching enabled in the cluster plan at least one cache disk is required; with
			// it disabled any cache disk is rejected.
			if ("true".equals(plan.get("config.cache.enable"))) {
				if (ssdIdList.size() <= 0) {
					throw new SystemException("请选择缓存磁盘。");
				}
				// Receives the cache disk sizes, the per-disk need and the data disk count; three
				// data disks at 30 each mean 90 in total.
				CephHostUtil.computeSsdFullHdd(ssdDisk, singelNeedSsdSize, hddIdList.size(), "");
				CephHostUtil.checkDiskTypeCanConfigUseas(ssdIdList, null, plan.get("config.disk.plan"));
			} else {
				if (ssdIdList.size() >= 1) {
					throw new SystemException("为满足已有环境，不能配置缓存盘！");
				}
				CephHostUtil.checkDiskTypeCanConfigUseas(null, hddIdList, plan.get("config.disk.plan"));
			}
			ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
			try {
				trans.start();
				// Writes happen only after every check above has passed. nouse removes the
				// attribute; values other than data, cache and nouse leave the disk untouched.
				for (Map map : diskList) {
					String diskId = (String) map.get("disk.id");
					String useas = (String) map.get("disk.useas");
					if ("nouse".equals(useas)) {
						grid.deleteAttribute(diskId, "disk.useas");
						continue;
					}
					if ("data".equals(useas) || "cache".equals(useas)) {
						grid.setAttribute(diskId, "disk.useas", useas);
					}
				}
				// Stores the computed per-disk cache size on the host record in the same
				// transaction as the disk changes.
				grid.setAttribute(hostId, "host.journal.size", singelNeedSsdSize + "");
				SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "配置分布式存储磁盘", "实际参数：" + params.toString(), "0", "", "");
				trans.commit();
			} catch (Exception e) {
				trans.rollback();
				throw new SystemException(e);
			}
			
		 }catch (Exception e) {
			logger.error("配置CEPH存储磁盘业务异常：",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "配置CEPH存储磁盘", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
			return result;
	}

	
	public static void main(String[] args){
		float a = 1001;
		System.out.print(a <= 1000);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> queryHostFirewallAclRules(Map<String,Object> params){
		getGridData();
		IAclRuleData aclrule = (IAclRuleData) Activator.getReferenceService(IAclRuleData.class.getName());
		Map<String, Object> resMap = new HashMap<>();
		try {
			
			Map<String, Object> searchParams = new HashMap<>();
			if (params.containsKey("aclrule.srcip")) {
				// Wraps the value in % for a partial match. An absent key means no filter on that
				// field.
				searchParams.put("aclrule.srcip", "%" + params.get("aclrule.srcip") + "%");
			}
			if (params.containsKey("aclrule.target")) {
				searchParams.put("aclrule.target", "%" + params.get("aclrule.target") + "%");
			}
			
			
			
			if (!params.containsKey("page.startnum") || !params.containsKey("page.everypagenum")) {
				throw new SystemException("分页参数不能为空");
			}
			int startnum = checkIntegerParam("分页起始位置", params.get("page.startnum"), 0, 1000);
			int everypagenum = checkIntegerParam("每页数量", params.get("page.everypagenum"), 0, 30);
			// Always restricts the search to host firewall rules, whatever the caller passed.
			searchParams.put("aclrule.type", "host_firewall");
			//查询分页列表
			Map page = aclrule.pageSearch(searchParams, startnum,everypagenum);
			
			resMap.putAll(page);
			// dataCount repeats the page's count for callers that read that key.
			resMap.put("dataCount", page.get("count"));
			
		} catch (Exception e) {
			logger.error("查询主机自定义规则业务层异常：",e);
			String errorInfo = e.getMessage() != null ?  e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机自定义规则", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		return resMap;
	}
	
	/**
	 * 1、判断规则不能存在
	 * 2、创建事件通知主机防火墙
	 * 3、保存规则数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> hostAddFirewallAclRule(Map<String,Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		IAclRuleData aclrule = (IAclRuleData) Activator.getReferenceService(IAclRuleData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		List<String> cmds = new ArrayList<>();
		List<String> delcmds = new ArrayList<>();
		try {
			if (!params.containsKey("aclrule.target")) {
				throw new SystemException("目标IP不能为空");
			}
			if (!params.containsKey("aclrule.srcip")) {
				throw new SystemException("允许的访问源IP不能为空");
			}
			
			if (!params.containsKey("aclrule.protocal")) {
				throw new SystemException("允许的协议不能为空");
			}
			String protocal = String.valueOf(params.get("aclrule.protocal"));
			
			if (!"tcp".equals(protocal) && !"udp".equals(protocal) && !"icmp".equals(protocal)) {
				throw new SystemException("协议只能为tcp,udp或icmp");
			}
			
			// icmp carries no port, so the port is required and range-checked only for tcp and
			// udp.
			if (!params.containsKey("aclrule.vmport") && !"icmp".equals(protocal)) {
				throw new SystemException("允许的端口不能为空");
			}
			if(!"icmp".equals(protocal)) {
			checkIntegerParam("允许的端口", params.get("aclrule.vmport"), 0, 65535);
			}
			
			String ipreg = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
			if (!ResParamUtil.isMatch(ipreg, String.valueOf(params.get("aclrule.srcip")))) {
				throw new SystemException("允许的访问源IP地址格式不正确");
			}
			String ip = String.valueOf(params.get("aclrule.target"));
			if (!ResParamUtil.isMatch(ipreg, ip)) {
				throw new SystemException("目标IP地址格式不正确");
			}
			// Any stored rule matching the incoming parameters counts as a duplicate.
			List<Map> rules = aclrule.search(params);
			if (rules != null && rules.size() > 0) {
				throw new SystemException("规则已存在");
			}
			///----------------2、通过事件的方式向主机发送命令，检查可用性----
			//获取主机信息，检查可用性
			String hostId = "";
			// When the target is this server's listen address the host is found by its
			// registration address; otherwise through the netcard that owns the IP.
			if(ip.equals(ServerStart.serverLsnIp)){
				Map<String, String> host = grid.searchRes("host.register.address", ip).get(0);
				hostId = host.get("host.id");
			}else{
				List<Map<String,String>> netcard = grid.searchRes("netcard.ipaddress", ip);
				if(netcard == null || netcard.isEmpty()){
					throw new SystemException("配置的目标"+ip+"不存在");
				}
				Map<String, String> target = netcard.get(0);
				hostId = target.get("netcard.hostid");
			}
				//数据准备
			DataUtil.checkHostSessionAvailable(hostId);
			
			Map<String, Object> eventContent = new HashMap<String,Object>();
			eventContent.put("action", "add");
			eventContent.put("params", params);
			BaseEventObject eventObject = new BaseEventObject("SETHOSTFIREWALL_EVENT",eventContent);
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventObject.setTargetID(hostId);
				
			// The host applies the rule first. The rule is saved only if the host answers with
			// result "0".
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			//处理执行结果
			if(!"0".equals(retMap.get("result"))){
				throw new SystemException("添加白名单失败:"+(retMap.get("message")==null?"":String.valueOf(retMap.get("message"))));
			}
			
			//***********3、************保存规则数据***********
			trans.start();
			// Fills id, owning host, time and type into the caller's map, which is saved as the
			// rule and is visible to the caller afterwards.
			String uuid = SystemUtil.getUUID();
			params.put("aclrule.id", uuid);
			params.put("aclrule.vmid", hostId);
			params.put("aclrule.createtime", new Date());
			params.put("aclrule.type", "host_firewall");
			aclrule.saveAclRule(params);
		
			
			
			//---------数据维护完成，记录日志
			SystemLogUtil.saveLog(params.get("handlers"),params.get("hostId"),"",params.get("handlers_ip"), "添加主机防火墙白名单","实际参数："+params.toString(),"0","","");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("添加主机防火墙白名单业务校验异常",e);
			String errorInfo = e.getMessage() != null ?  e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", 
					params.get("host.id"), params.get("handlers_ip"), 
					"添加主机防火墙白名单", "实际参数："+params.toString(), "1","", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Map<String, Object> deleteHostAclRule(Map<String,Object> params) {
		IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		IAclRuleData aclrule = (IAclRuleData) Activator.getReferenceService(IAclRuleData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		List<String> cmds = new ArrayList<>();
		List<String> delcmds = new ArrayList<>();
		List<Map> sameRuleRules = new ArrayList<>();
		
		try {
			
			trans.start();
			if (!params.containsKey("aclrule.id")) {
				throw new SystemException("规则编号不能为空");
			}
			
			String aclRuleId = params.get("aclrule.id").toString();
			Map<String, Object> aclRule = aclrule.getAclRule(aclRuleId);
			
			if(aclRule.isEmpty()){
				throw new SystemException("规则"+aclRuleId+"不存在");
			}
			
			Map<String, String> delParam = new HashMap<>();
			Map<String, Object> eventContent = new HashMap<String,Object>();
			
			delParam.put("action", "delete");
			// The delete command is rebuilt from the stored row's upper-case column names, not
			// from the request.
			delParam.put("aclrule.srcip", String.valueOf(aclRule.get("ACLRULE_SRCIP")));
			delParam.put("aclrule.protocal", String.valueOf(aclRule.get("ACLRULE_PROTOCAL")));
			delParam.put("aclrule.vmport", String.valueOf(aclRule.get("ACLRULE_VMPORT")));
			
			eventContent.put("action", "delete");
			eventContent.put("params",delParam);
			
			// The target host comes from the stored rule, so the delete goes to the host that
			// received the add.
			String hostId = String.valueOf(aclRule.get("ACLRULE_VMID"));
			DataUtil.checkHostSessionAvailable(hostId);
			
			BaseEventObject eventObject = new BaseEventObject("SETHOSTFIREWALL_EVENT",eventContent);
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventObject.setTargetID(hostId);
			
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			//处理执行结果
			if(!"0".equals(retMap.get("result"))){
				throw new SystemException("删除白名单失败:"+(retMap.get("message")==null?"":String.valueOf(retMap.get("message"))));
			}
			
			// The row is removed only after the host confirms the delete with result "0".
			aclrule.deleteAclRule(params);
			
			
			//---------数据维护完成，记录日志
			SystemLogUtil.saveLog(params.get("handlers"),params.get("hostId"),"",params.get("handlers_ip"), "删除主机防火墙白名单","实际参数："+params.toString(),"0","","");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除主机防火墙白名单业务异常",e);
			String errorInfo = e.getMessage() != null ?  e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", 
					params.get("host.id"), params.get("handlers_ip"), 
					"删除主机防火墙白名单", "实际参数："+params.toString(), "1","", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	
}

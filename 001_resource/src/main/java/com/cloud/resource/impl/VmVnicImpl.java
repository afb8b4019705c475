/*
 * Manages virtual NICs of VMs held as "vnic" resources in the grid store. It lists them, adds,
 * modifies and deletes them, sets their network policy and returns one NIC with names added. Add,
 * delete and policy changes follow one order: validate inside a try block that writes a status "1"
 * system log and rethrows as SystemException, then write a log entry, then send a host job through
 * JobRunUtil when the VM state is "1", then change grid attributes in a DatabaseUtil transaction.
 * Failures after validation go to DataUtil.handleExceptionAndSysLog with that log id. SDN NICs
 * also get their Neutron ports changed through NeutronSdk.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IVmVnic;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.IpInfoUtil;
import com.cloud.resource.impl.fun.VmInfoModify;
import com.cloud.resource.impl.fun.VmVnic;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.job.util.MacAddressUtil;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields, only a static logger, so calls share no state through this object; the
 * grid service is looked up through Activator inside the methods.
 */
public class VmVnicImpl implements IVmVnic {
	private static final Logger logger = LoggerFactory.getLogger(VmVnicImpl.class);

	@Override
	public Map<String,Object> searchVnics(Map params){
		try{
			ResParamUtil.checkResId("虚拟机编号", params.get("vmId"));
			String vmId = (String) params.get("vmId");
			IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
			
			Map<String, String> queryParam = new HashMap();
			queryParam.put("vnic.vmid", vmId);
			List<Map<String, String>> resultList = grid.searchResBylike(queryParam, "vnic");
			Map resMap = new HashMap();
			resMap.put("result", resultList);
			// Reads back the list just stored so that the name-enriched list can replace it under
			// the same key.
			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
			 resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		}catch(Exception e){
			logger.error("查询虚拟机网卡业务层异常：",e);
			// Falls back to the stack trace when the exception has no message, so the failure log
			// always gets some error text.
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"查询虚拟机网卡", "实际参数："+params.toString(), "1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> addVnic(Map params){
		Map<String, String> vmMap = null;
		String vnicId = null;
		String vnicName = null;
		String macAddr = null;
		Map<String, String> portInfo = null;
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resultMap = new HashMap();
		// Resolves the VM id from the VM record named by vnic.vmid. It is used later for the
		// cluster check and for the vm.firstip updates.
		String vmId = grid.getResInfo((String) params.get("vnic.vmid")).get("vm.id");
		//检查虚拟机状态以及会话
		try{
			//参数预处理
			if(params.containsKey("vnic.macaddress")){
				macAddr = (String) params.get("vnic.macaddress");
				// Turns a dash-separated MAC into colon form, e.g. 52-54-00-12-34-56 becomes
				// 52:54:00:12:34:56, and writes it back into params so that validation and storage
				// see the colon form.
				macAddr = macAddr.replace("-", ":");
				params.put("vnic.macaddress", macAddr);
			}
			
			//查询虚拟机信息并初始化参数赋默认值
			vmMap = grid.getResInfo((String) params.get("vnic.vmid"));
			// The returned name is stored as the resource name and is also passed to
			// VmVnic.FeelTheBase to get the job's slot value.
			vnicName = VmVnic.validateAddVnicParams(params);//校验参数并得到网卡名称
			
			//检查虚拟机状态，会话
			if("1".equals(vmMap.get("vm.state"))){
				// The host session is checked only for a running VM, because a job is sent to the
				// host only in that case.
				DataUtil.checkHostSessionAvailable(vmMap.get("vm.hostid"));
			}
			//未指定网卡编号时生成新编号
			if(params.containsKey("vnic.id")){
				vnicId = (String) params.get("vnic.id");
			}else{
				// A caller-supplied id is used as given. Otherwise a fresh UUID names the new
				// resource.
				vnicId = SystemUtil.getUUID();
			}
			if(!params.containsKey("vnic.macaddress")){
				// With no MAC in params, one is generated by MacAddressUtil with the "QEMU"
				// argument. Otherwise the normalized value from above is used.
				macAddr = MacAddressUtil.createRandomMacAddress("QEMU");
			}else{
				macAddr = (String) params.get("vnic.macaddress");
			}
			
			// The returned map's keys portId, isovshybrid and ipAddress decide the job parameters
			// and which attributes are stored below.
			portInfo = VmVnic.sdnNetCartDel(params, vmMap, macAddr, vnicId);
			
			//集群校验
			Map<String,String> vmInfo = grid.getResInfo(vmId);
			//集群内是否存在网桥
			if(!DataUtil.checkClusterPortgroupLink(vmInfo.get("vm.clusterid"),String.valueOf(params.get("vnic.portgroupid")))){
				throw new SystemException("虚拟机所在集群上不存在所选子网绑定的网桥");
			}
		}catch (Exception e) {
			logger.error("添加网卡业务校验层异常",e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			// vmMap is still null if the failure came before the VM lookup, so an empty id and
			// name are logged in that case.
			SystemLogUtil.saveLog(params.get("handlers"), vmMap == null ? "" : vmMap.get("vm.id"), vmMap == null ? "" : vmMap.get("vm.name"), params.get("handlers_ip"),
					"添加虚拟网卡", "实际参数："+params.toString(), "1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
			
		// startid links the status "2" log entry to the host job. The caller gets it back only
		// when the VM is running.
		String startid=SystemUtil.getUUID();
		String logId = null;
		//开机时下发任务，关机时只记录系统日志
		if("1".equals(vmMap.get("vm.state"))){
			
			resultMap.put("startid", startid);
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),
							"添加虚拟网卡", "实际参数："+params.toString(), "2", startid, "");
			//虚拟机开机状态下
			try{
				String isovshybrid = portInfo.get("isovshybrid");
				Map<String,Object> jobparams = new HashMap<String, Object>();
				Map<String,Object> jobargs = new HashMap<String,Object>();
				jobparams.put("hostId", vmMap.get("vm.hostid"));
				jobparams.put("vmId", params.get("vnic.vmid"));
				jobparams.put("vnicid", vnicId);
				jobparams.put("networkType", params.get("vnic.network.type"));
				jobparams.put("slot", VmVnic.FeelTheBase(vnicName));
				jobparams.put("macAddr", macAddr);
				// An absent or empty isovshybrid is sent to the job as the string "false".
				jobparams.put("isovshybrid", (isovshybrid==null || "".equals(isovshybrid))?"false":isovshybrid);
				
				// SDN NICs attach by Neutron port id. Other types attach by the bridge id from the
				// portgroup record, and vlanId is added only when it is not blank.
				if("sdn".equals(params.get("vnic.network.type"))){
					jobparams.put("portId", portInfo.get("portId"));
				}else{
					//查询网络通道表,获取网桥id和vlanid
					Map<String,String> portgroupInfo = grid.getResInfo((String)params.get("vnic.portgroupid"));
					jobparams.put("vnicBridgeid", portgroupInfo.get("portgroup.bridgeid"));
					String vlanId = portgroupInfo.get("portgroup.vlanid");
					if(vlanId!=null && !"".equals(vlanId.trim())){
						jobparams.put("vlanId", vlanId);	
					}
				}
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				JobRunUtil.executeJob("attachVnic", jobargs);	
			}catch (Exception e) {
				logger.error("添加虚拟机网卡业务层异常",e);
				// A job failure is recorded against logId through DataUtil. Whether the grid
				// writes below still run depends on whether that call throws.
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		}else{
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),
				"添加虚拟网卡", "实际参数："+params.toString(), "0", "", "");
		}
		//对grid/res表，grid/attribute表进行插入操作
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try{
			trans.start();
			grid.addRes(vnicId, vnicName, "vnic", (String) params.get("vnic.desc"));
			grid.setAttribute(vnicId, "vnic.vmid", "String", (String) params.get("vnic.vmid"));
			grid.setAttribute(vnicId, "vnic.portgroupid", "String", (String) params.get("vnic.portgroupid"));
			if("sdn".equals(params.get("vnic.network.type"))){
				grid.setAttribute(vnicId, "vnic.network.type", "String", (String) params.get("vnic.network.type"));
				grid.setAttribute(vnicId, "vnic.portid", "String", portInfo.get("portId"));
				// vnic.isovshybrid is stored as Boolean "true" whenever portInfo carries any
				// non-empty isovshybrid value.
				if(portInfo.get("isovshybrid")!=null && !"".equals(portInfo.get("isovshybrid"))){
					grid.setAttribute(vnicId, "vnic.isovshybrid", "Boolean", "true");
				}
			}else{
				//拼凑grid表，查询网络通道表,获取网桥id和vlanid
				Map<String,String> portgroupInfo = grid.getResInfo((String)params.get("vnic.portgroupid"));
				grid.setAttribute(vnicId, "vnic.bridgeid", "String", portgroupInfo.get("portgroup.bridgeid"));
				if(portgroupInfo.get("portgroup.vlanid")!=null && !"".equals(portgroupInfo.get("portgroup.vlanid").trim())){
					grid.setAttribute(vnicId, "vnic.vlanid", "String", portgroupInfo.get("portgroup.vlanid"));
				}
			}
			grid.setAttribute(vnicId, "vnic.macaddress", "String", macAddr);
			
			//端口分配了IP时使用该IP，否则使用参数中指定的IP
			if(portInfo.get("ipAddress")!=null){
				grid.setAttribute(vnicId, "vnic.ipaddress", "String", portInfo.get("ipAddress"));
				grid.setAttribute(vmId, "vm.firstip", "String", portInfo.get("ipAddress"));
				VmInfoModify.modifyVmIps(vmId);
			}else if(params.containsKey("vnic.ipaddress")){
				grid.setAttribute(vnicId, "vnic.ipaddress", "String", (String) params.get("vnic.ipaddress"));
				grid.setAttribute(vmId, "vm.firstip", "String", (String) params.get("vnic.ipaddress"));
				VmInfoModify.modifyVmIps(vmId);
				IpInfoUtil.updateIp((String) params.get("vnic.ipaddress"), "1");
			}
			if(params.containsKey("vnic.gateway")){
				String gateway = (String) params.get("vnic.gateway");
				List<Map<String, String>> vnicsList = grid.searchRes("vnic.vmid", vmId);
				boolean flag = false;
				//如果当前虚拟机有网关就不存网关；反之则存网关
				for(Map<String, String> vnicMap : vnicsList){
					if(vnicMap.get("vnic.gateway") != null && !"".equals(vnicMap.get("vnic.gateway"))){
						flag = true;
						break;
					}
				}
				if(!flag){
					grid.setAttribute(vnicId, "vnic.gateway", "String", gateway == null ? "" : gateway);
				}
			}
			if(params.containsKey("vnic.netmask")){
				grid.setAttribute(vnicId, "vnic.netmask", "String", (String) params.get("vnic.netmask"));
			}
			if(params.containsKey("vnic.dns")){
				grid.setAttribute(vnicId, "vnic.dns", "String", (String) params.get("vnic.dns"));
			}
			if(params.containsKey("vnic.sriov.enable")){
				grid.setAttribute(vnicId, "vnic.sriov.enable", "Boolean", (String) params.get("vnic.sriov.enable"));
			}
			if(params.containsKey("vnic.securitygroup")){
				grid.setAttribute(vnicId, "vnic.securitygroup", "String", (String) params.get("vnic.securitygroup"));
			}
			
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			logger.error("添加虚拟网卡业务层异常",e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// Personalization runs after the commit attempt, only for a running VM whose vm.personable
		// is "true", and it gets the original params.
		if("1".equals(vmMap.get("vm.state")) && "true".equals(vmMap.get("vm.personable"))){
			VmVnic.vnicPersonalize(vmMap, vnicId, params);
		}
		
		Map<String,Object> dataMap = new HashMap<String, Object>();
		dataMap.put("vnic.id", vnicId);
		resultMap.put("result", dataMap);
		return resultMap;
		
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> modifyVnic(Map params) {
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		// These start as empty maps and strings, not null, so the catch block and the later checks
		// can call get and isEmpty even if the lookups never ran.
		Map<String, String> vnicMap = new HashMap();
		Map<String, String> vnicPortgroupMap = new HashMap();
		Map<String, String> vmMap = new HashMap();
		String vnic_Id = "";
		String portGroupId="";
		String bridgeId="";
		String vlanId="";
		String vmId="";
		//检查参数校验
		try{
			ResParamUtil.checkResId("虚拟机网卡编号", params.get("vnic.id"));
			vnic_Id = (String) params.get("vnic.id");
			vnicMap = grid.getResInfo(vnic_Id);
			vmId = vnicMap.get("vnic.vmid");
			vmMap = grid.getResInfo(vmId);
			//正常修改网卡部分信息
			if((params.get("vnic.portgroupid") !=null && !"".equals(params.get("vnic.portgroupid")))){
				portGroupId = (String) params.get("vnic.portgroupid");
				vnicPortgroupMap = grid.getResInfo(portGroupId);
				// An empty record means the portgroup id matched no resource.
				if(vnicPortgroupMap.isEmpty()){
					throw new SystemException("该子网不存在");
				}
				bridgeId = vnicPortgroupMap.get("portgroup.bridgeid");
				vlanId = vnicPortgroupMap.get("portgroup.vlanid");
				
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				ResParamUtil.checkNotNullParam("IP地址", params.get("vnic.ipaddress"));
				if(!ResParamUtil.isMatch(ipreg,params.get("vnic.ipaddress").toString())){
					throw new SystemException("IP地址格式不正确");
				}
				// The new IP must not already appear on any other vnic record.
				List<Map<String, String>> vnicList = grid.searchRes("vnic.ipaddress", (String) params.get("vnic.ipaddress"));
				// The IP is allowed only if no NIC has it, or exactly one NIC has it and that NIC
				// is this one. So resubmitting the NIC's current IP passes, while two records
				// sharing it fail even when one of them is this NIC.
				if(!vnicList.isEmpty() && !(vnicList.size() == 1 && vnic_Id.equals(vnicList.get(0).get("vnic.id")))){
					throw new SystemException("当前IP地址已被虚拟机"+vnicList.get(0).get("vnic.vmid")+"使用");
				}
				// The gateway is optional: a missing or empty value skips its format check.
				if (params.get("vnic.gateway") == null || "".equals(params.get("vnic.gateway")) ) {
					
				} else {
					ResParamUtil.checkNotNullParam("网关地址", params.get("vnic.gateway"));
					if(!ResParamUtil.isMatch(ipreg,params.get("vnic.gateway").toString())){
						throw new SystemException("网关地址格式不正确");
					}
				}
				
				// The netmask is required in subnet mode, while DNS is checked only when it is not
				// empty.
				ResParamUtil.checkNotNullParam("子网掩码", params.get("vnic.netmask"));
				if(!ResParamUtil.isMatch(ipreg,params.get("vnic.netmask").toString())){
					throw new SystemException("子网掩码格式不正确");
				}
				
				String dns = (String) params.get("vnic.dns");
				if(dns!=null && !"".equals(dns)){
					if(!ResParamUtil.isMatch(ipreg,params.get("vnic.dns").toString())){
						throw new SystemException("DNS地址格式不正确");
					}
				}
			}else if(params.containsKey("vnic.securitygroup")){
				//修改安全组(单个或多个)
				String securitygroupStr = (String) params.get("vnic.securitygroup");
				// String.split drops trailing empty parts, so "g1,g2," gives two ids. An inner gap
				// as in "g1,,g2" gives an empty element, which is passed to checkNotNullParam and,
				// if rejected, reported with the single comma-format message.
				String[] groups = securitygroupStr.split(",");
				for(String securyId:groups){
					try{
						ResParamUtil.checkNotNullParam("安全组编号", securyId);
					}
					catch(Exception e){
						throw new SystemException("多个安全组编号格式不正确,用','隔开");
					}
				}	
			}
		}catch (Exception e) {
			logger.error("修改虚拟网卡信息业务校验异常:",e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"), "修改虚拟网卡信息", "实际参数："+params.toString()
							, "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// Logged as success with status "0" before any grid change; later failures are reported
		// against this same log id.
		String sysLogId =SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"), "修改虚拟网卡信息", "实际参数："+params.toString()
				, "0", "", "");
		try{
			trans.start();
			// In subnet mode the NIC's old IP is released with status "0" first, and only when it
			// was non-empty. The new IP is marked used at the end of this block.
			if(!portGroupId.isEmpty() && vnicMap.containsKey("vnic.ipaddress") && vnicMap.get("vnic.ipaddress")!=null && !"".equals(vnicMap.get("vnic.ipaddress"))){
				IpInfoUtil.updateIp(vnicMap.get("vnic.ipaddress"), "0");
			}
			if(!portGroupId.isEmpty()){
				grid.setAttribute(vnic_Id, "vnic.ipaddress",String.valueOf(params.get("vnic.ipaddress")));
				grid.setAttribute(vmId, "vm.firstip", "String", String.valueOf(params.get("vnic.ipaddress")));
				
				if(params.containsKey("vnic.gateway")){
					String gateway = (String) params.get("vnic.gateway");
					List<Map<String, String>> vnicsList = grid.searchRes("vnic.vmid", vmId);
					boolean flag = false;
					//其他网卡有网关则不修改网关；没有则修改网关
					for(Map<String, String> vnic : vnicsList){
						// Unlike addVnic, this NIC's own record is skipped, so its old gateway
						// does not block the update. When another NIC has a gateway, vnic.gateway
						// is removed from params, so the personalization job below sends a null
						// gateway.
						if(!vnic.get("vnic.id").equals(vnicMap.get("vnic.id")) && vnic.get("vnic.gateway") != null && !"".equals(vnic.get("vnic.gateway"))){
							flag = true;
							if(params.containsKey("vnic.gateway")){
								params.remove("vnic.gateway");
							}
							break;
						}
					}
					if(!flag){
						grid.setAttribute(vnic_Id, "vnic.gateway", "String", gateway == null ? "" : gateway);
					}
				}
				grid.setAttribute(vnic_Id, "vnic.dns",String.valueOf(params.get("vnic.dns")));
				grid.setAttribute(vnic_Id, "vnic.netmask", String.valueOf(params.get("vnic.netmask")));
				grid.setAttribute(vnic_Id, "vnic.portgroupid",portGroupId);
				grid.setAttribute(vnic_Id, "vnic.bridgeid",bridgeId);
				grid.setAttribute(vnic_Id, "vnic.vlanid",vlanId);
				// edit grid_attribute
				grid.setAttribute(vnic_Id, "vnic.ispersonalized", "Boolean", "false");//修改网卡信息后重置个性化状态
				VmInfoModify.modifyVmIps(vmId);
				IpInfoUtil.updateIp(String.valueOf(params.get("vnic.ipaddress")),"1");
			}else if(params.containsKey("vnic.securitygroup") && "sdn".equals(vnicMap.get("vnic.network.type"))){
				grid.setAttribute(vnic_Id, "vnic.securitygroup", (String) params.get("vnic.securitygroup"));
				// Neutron is updated only for a running VM whose NIC has a non-blank port id. An
				// empty Neutron model throws inside the transaction, which rolls back the
				// attribute set just above.
				if("1".equals(vmMap.get("vm.state")) && vnicMap.get("vnic.portid")!=null && !"".equals(vnicMap.get("vnic.portid").trim())){
					//修改neutron安全组信息
					if("".equals(NeutronSdk.getNeutronModel())){
						throw new SystemException("Neutron信息未配置");
					}
					
					Map<String,Object> restParam = new HashMap<String, Object>();
					restParam.put("id", vnicMap.get("vnic.portid"));
					restParam.put("port_security_enabled", true);
					
					String securitygroupStr = (String) params.get("vnic.securitygroup");
					String[] groups = securitygroupStr.split(",");
					// The port is updated with port_security_enabled true and the full group list,
					// e.g. "g1,g2" becomes [g1, g2], replacing the groups on the port.
					List<String> securitygroups = Arrays.asList(groups);
					restParam.put("security_groups", securitygroups);
					
					NeutronSdk.put(restParam,"ports", "修改端口安全组信息");
				}
			}
			
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			logger.error("修改虚拟网卡信息数据库操作异常",e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		
		
		//关机不下发个性化任务
		String logId = "";
		// Personalization is sent only when the subnet is changed on a running, personable VM with
		// a non-sdn NIC. It uses the requested values from params, not the stored ones.
		if (!portGroupId.isEmpty() && !vmMap.isEmpty() && "1".equals(vmMap.get("vm.state")) && "true".equals(vmMap.get("vm.personable")) && !"sdn".equals(vnicMap.get("vnic.network.type"))) {// 只有vm开机时，才可以发送个性化添加
			// The job gets a one-element list with the requested IP, gateway and netmask and the
			// NIC's stored MAC.
			List<Map<String, String>> vnicList = new ArrayList<Map<String,String>>();
			Map<String, String> vnic = new HashMap<String, String>();
			vnic.put("vnic.ipaddress", (String) params.get("vnic.ipaddress"));
			vnic.put("vnic.macaddress", vnicMap.get("vnic.macaddress"));
			vnic.put("vnic.gateway", (String) params.get("vnic.gateway"));
			vnic.put("vnic.netmask", (String) params.get("vnic.netmask"));
			vnic.put("vnic.id", vnicMap.get("vnic.id"));
			vnicList.add(vnic);
			try{
				Map<String,Object> jobargs = new HashMap<String, Object>();
				jobargs.put("vnicList", vnicList);
				jobargs.put("hostId", vmMap.get("vm.hostid"));
				jobargs.put("os", vmMap.get("vm.os.product"));
				jobargs.put("vmId", vmId);
				jobargs.put("vmName", vmMap.get("vm.name"));
				jobargs.put("vnName", vmMap.get("vm.name"));
				jobargs.put("methodString", "QEMU");
				// This job is queued on the jobThread bean, not run through JobRunUtil. The log
				// entry is written first so its id can go with the job.
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				logId = SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),
						"个性化虚拟机网卡", "实际参数："+jobargs, "2", "", "");
				jobThread.addJob("vnicPersonalized", jobargs,"个性化虚拟机网卡",logId);
				
			}catch(Exception e){
				logger.error("虚拟机个性化网卡业务层异常:",e);
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		}
		return null;
	}

	@Override
	public Map<String, String> deleteVnic(Map params) {
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		Map resInfo = null;
		Map<String, String> vmMap = null;
		String startid=SystemUtil.getUUID();
		String vnicid = null;
		String vmId = null;
		//检查参数校验
		try{
			ResParamUtil.checkResId("虚拟网卡编号", params.get("vnic.id"));
		
			//判断是否逆序删除
			boolean validateFlag = VmVnic.validateDeleteVnic(params);
			if(!validateFlag){
				throw new SystemException("删除网卡只能从最后一个开始删除");
			}
			vnicid = (String) params.get("vnic.id");
			resInfo = grid.getResInfo(vnicid);
			vmId = (String) resInfo.get("vnic.vmid");
			vmMap = grid.getResInfo(vmId);
			// vm锁定态校验
			DataUtil.checkVmLocked(vmMap);
			//检查虚拟机状态，会话
			if("1".equals(vmMap.get("vm.state"))){
				DataUtil.checkHostSessionAvailable(vmMap.get("vm.hostid"));
			}
			
			// Only a stopped ("0") or running ("1") VM may lose a NIC. Any other state aborts
			// before Neutron or the grid is touched.
			if("0".equals(vmMap.get("vm.state"))||"1".equals(vmMap.get("vm.state"))){
				
			}else{	
				throw new SystemException("虚拟机不是停止或启动状态,禁止删除网卡");
			}
			//调用NEUTRON接口删除端口
			try {
				// Neutron is called only for SDN NICs when the Neutron model is "plugin".
				if("sdn".equals(resInfo.get("vnic.network.type")) &&  "plugin".equals(NeutronSdk.getNeutronModel())){
					String oldHost = "";
					// For OVS hybrid NICs, the port's binding:host_id is read before the delete,
					// because it is needed for the unbinding after the port is gone. A status
					// other than "200" leaves oldHost empty.
					if("true".equals(resInfo.get("vnic.isovshybrid"))){
						Map<String, Object> rest = new HashMap<String, Object>();
						rest.put("id", resInfo.get("vnic.portid"));
						Map<String,Object> neutron = NeutronSdk.get(rest,"ports","获取端口");
						if("200".equals(neutron.get("status"))){
							MorphDynaBean port = (MorphDynaBean) neutron.get("port");
							oldHost = (String) port.get("binding:host_id");
						}
					}
					
					Map<String, Object> restParams = new HashMap<String, Object>();
					restParams.put("id", resInfo.get("vnic.portid"));
					NeutronSdk.delete(restParams,"ports","删除端口");
					//解绑网卡ovshybrid
					if("true".equals(resInfo.get("vnic.isovshybrid"))){
						// Errors from the OVS hybrid unbinding are ignored so that the NIC
						// deletion still goes ahead.
						try {
							VmVnic.setVnicOvsHybrid(vmId,(String) resInfo.get("vnic.macaddress"),oldHost,"",(String) resInfo.get("vnic.portid"),"delete");
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				// Any Neutron failure gets a prefix and reaches the outer catch, which logs it and
				// stops the delete before any grid change.
				String message = "删除Neutron端口失败:"+e.getMessage();
				throw new SystemException(message);
			}
		}catch (Exception e) {
			logger.error("删除虚拟网卡业务层异常",e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmMap == null ? "" : vmMap.get("vm.id"), vmMap == null ? "" : vmMap.get("vm.name"), params.get("handlers_ip"),
					"删除虚拟网卡", "实际参数："+params.toString(), "1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
		String logId = null;
		if(vnicid == null){
			vnicid = SystemUtil.getUUID();
		}
		//判断虚拟机状态插入系统日志
		if("1".equals(vmMap.get("vm.state"))){
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),
							"删除虚拟网卡", "实际参数："+params.toString(), "2", startid, "");
			
			//虚拟机开机状态下
			try{
				Map<String,Object> jobparams = new HashMap<String, Object>();
				Map<String,Object> jobargs = new HashMap<String,Object>();
				jobparams.put("hostId", vmMap.get("vm.hostid"));
				jobparams.put("vmId", vmId);
				jobparams.put("mac", resInfo.get("vnic.macaddress"));
				jobparams.put("osType", vmMap.get("vm.os.family"));
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);
				JobRunUtil.executeJob("detachVnic", jobargs);	
			}catch (Exception e) {
				logger.error("添加虚拟机网卡业务层异常",e);
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		}else{
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmMap.get("vm.id"), vmMap.get("vm.name"), params.get("handlers_ip"),
				"删除虚拟网卡", "实际参数："+params.toString(), "0", "", "");
		}
		try{
			trans.start();
			grid.deleteResInfo(vnicid);
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			logger.error("删除虚拟网卡业务层异常",e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		
		//刷新虚拟机IP信息
		List<Map<String, String>> vnicList = grid.searchRes("vnic.vmid", vmId.toString());
		if (vnicList.size() > 0) {
			Map<String, String> firstVnic = vnicList.get(0);
			String firstIp = firstVnic.get("vnic.ipaddress");
			grid.setAttribute(vmId, "vm.firstip", "String", firstIp);
		} else {
			grid.deleteAttribute(vmId, "vm.firstip");
		}
		VmInfoModify.modifyVmIps(vmId);
		
		// The IP comes from the record read before the deletion. If it is non-empty, it is
		// released with status "0".
		String vnicIp = (String) resInfo.get("vnic.ipaddress");
		if(!ResParamUtil.isNullOrEmpty(vnicIp)){
			IpInfoUtil.updateIp(vnicIp,"0");
		}
		return null;
	}

	@Override
	public Map<String, String> setpolicyVnic(Map params) {
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		Map<String, String> vnicObject = null;
		Map<String, String> vmObject = null;
		String vnic_id = "";
		String vnic_macaddress = "";
		String vnic_ipaddress = "";
		String vnic_bridgeid = "";
		String hostId ="";
		String vm_id  = "";
		//检查参数校验
		Object  vnic_mtu_DB = "";
		Object vnic_mtu;
		Object  vnic_maxnetspeed_DB = "";
		Object vnic_maxnetspeed;
		Object  ispromiscuous_DB = false;
		Object ispromiscuous;
		Object  isipmacbind_DB = false;
		Object isipmacbind;
		boolean ispromiscuous_Open = false;
		boolean isipmacbind_Open = false;
		boolean mtu_Open =false;
		boolean maxnetspeed_Open = false;
		try{
			ResParamUtil.checkResId("虚拟机网卡编号", params.get("vnic.id"));
			vnic_id=(String) params.get("vnic.id");
			vnicObject = grid.getResInfo(vnic_id);
			vm_id=vnicObject.get("vnic.vmid");
			vmObject=grid.getResInfo(vm_id);
			
			vnic_mtu = params.get("vnic.policy.mtu") ;
			vnic_maxnetspeed = params.get("vnic.policy.maxnetspeed");
			ispromiscuous = params.get("vnic.policy.ispromiscuous");
			isipmacbind = params.get("vnic.policy.isipmacbind");
			vnic_macaddress = vnicObject.get("vnic.macaddress");
			vnic_ipaddress = vnicObject.get("vnic.ipaddress");
			vnic_bridgeid = vnicObject.get("vnic.bridgeid");
			
			
			vnic_mtu_DB = vnicObject.get("vnic.policy.mtu");
			isipmacbind_DB = vnicObject.get("vnic.policy.isipmacbind");
			ispromiscuous_DB =vnicObject.get("vnic.policy.ispromiscuous");
			vnic_maxnetspeed_DB = vnicObject.get("vnic.policy.maxnetspeed");
			hostId = vmObject.get("vm.hostid");
			// The policy can be set only while the VM state is "1", because it is applied by a job
			// on the host.
			if("1".equals(vmObject.get("vm.state"))){
			}else{
				throw new SystemException("虚拟机状态不是运行状态");
			}
			
			if((vnic_mtu == null ) || "".equals((String)vnic_mtu)){
			}else{
				// A blank MTU skips validation. Otherwise it must be an integer from 1 to 99999.
				ResParamUtil.checkIntegerParam("MTU(最大传输单元)", vnic_mtu, 1, 99999);
				
			}
			if((vnic_maxnetspeed == null ) || "".equals((String)vnic_maxnetspeed)){
			}else{
				// The maximum speed, when given, must be a positive integer within 0 to 999999 as
				// checked by ResParamUtil.
				ResParamUtil.checkPositiveIntegerParam("网卡最大传输速度", vnic_maxnetspeed, 0, 999999);
			}
			// Turning binding on requires the NIC to already have a stored IP and MAC, since both
			// go into the job.
			if(null != isipmacbind && Boolean.parseBoolean((String)isipmacbind)){
				if((vnic_ipaddress == null || vnic_ipaddress.trim().equals("") )|| (vnic_macaddress == null || vnic_macaddress.trim().equals("") )){
					throw new SystemException("开启IP/MAC绑定时候虚拟网卡IP和MAC不能为空");
				}
			}
			
			//mtu check
			if(vnic_mtu != null && !"".equals(vnic_mtu)){
				// Compares with equals, so a stored "1500" with a requested "1500" leaves the flag
				// false, while a requested "9000" or no stored value sets it true.
				if(vnic_mtu_DB == null || !vnic_mtu_DB.equals(vnic_mtu)){
					mtu_Open = true;
				}
				else{
					mtu_Open =false;
				}
			}else{
				mtu_Open =false;
			}
			//check maxnetspeed
			if(vnic_maxnetspeed !=null && !"".equals(vnic_maxnetspeed)){
				if(vnic_maxnetspeed_DB == null || !vnic_maxnetspeed_DB.equals(vnic_maxnetspeed)){
					maxnetspeed_Open = true;
					
				}
				else{
					maxnetspeed_Open =false;
				}
			}else{
				maxnetspeed_Open =false;
			}
			//check ispromiscuous
			if(ispromiscuous !=null && !"".equals(ispromiscuous)){
				// The comparison ignores case, so a stored "true" and a requested "TRUE" count as
				// unchanged.
				if(ispromiscuous_DB == null || !String.valueOf(ispromiscuous_DB).equalsIgnoreCase(String.valueOf(ispromiscuous))){
					ispromiscuous_Open =true;
				}
				else{
					ispromiscuous_Open =false;
				}
			}else{
				ispromiscuous_Open =false;
			}
			
			//check isipmacbind
			if(isipmacbind !=null && !"".equals(isipmacbind)){
				// A missing stored binding counts as off. With nothing stored, requesting "false"
				// changes nothing, and requesting "true" opens it.
				if(isipmacbind_DB != null && String.valueOf(isipmacbind_DB).equalsIgnoreCase(String.valueOf(isipmacbind) ) ){
					isipmacbind_Open =false;
				}
				else if(isipmacbind_DB == null && "false".equalsIgnoreCase(String.valueOf(isipmacbind) ) ){
					isipmacbind_Open =false;
				}
				else{
					isipmacbind_Open =true;
				}
			}else{
				isipmacbind_Open =false;
			}
			
			
			
		}catch (Exception e) {
			logger.error("配置虚拟网卡网络策略业务校验异常:",e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), vmObject == null ? "" : vmObject.get("vm.id"), vmObject == null ? "" : vmObject.get("vm.name"), params.get("handlers_ip"), "设置虚拟机网卡策略", "实际参数："+params.toString()
							, "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid=SystemUtil.getUUID();
		// Logged with status "2" and startid because the job below always runs once validation
		// passes.
		String sysLogId =SystemLogUtil.saveLog(params.get("handlers"), vmObject.get("vm.id"), vmObject.get("vm.name"), params.get("handlers_ip"), "设置虚拟机网卡策略", "实际参数："+params.toString(), "2", startid, "");
		
		
		//值相同不用下发
		try{
			Map<String,Object> mtuMap  = new HashMap<String, Object>();
			mtuMap.put("mtu_Open", mtu_Open);
			if(mtu_Open){
				mtuMap.put("vnic_mtu", vnic_mtu);
			}
			
			Map<String,Object> maxnetspeedMap  = new HashMap<String, Object>();
			maxnetspeedMap.put("maxnetspeed_Open", maxnetspeed_Open);
			if(maxnetspeed_Open){
				maxnetspeedMap.put("vnic_maxnetspeed", vnic_maxnetspeed);
			}
			
			Map<String,Object> promiscuousMap  = new HashMap<String, Object>();
			promiscuousMap.put("ispromiscuous_Open", ispromiscuous_Open);
			if(ispromiscuous_Open){
				promiscuousMap.put("ispromiscuous", ispromiscuous);
			}
			
			Map<String,Object> ipmacBindMap  = new HashMap<String, Object>();
			ipmacBindMap.put("isipmacbind_Open", isipmacbind_Open);
			// vnicMac is always sent. The bridge id goes only with a change, and vnicIp only when
			// binding is switched on.
			ipmacBindMap.put("vnicMac", vnic_macaddress);
			if(isipmacbind_Open){
				ipmacBindMap.put("isipmacbind", isipmacbind);
				ipmacBindMap.put("vnic_bridgeid",vnic_bridgeid);
				if(null != isipmacbind && Boolean.parseBoolean((String)isipmacbind)){
					ipmacBindMap.put("vnicIp", vnic_ipaddress);
				}
			}
			
			
			List<Map<String,Object>>  vnicList = new  ArrayList<Map<String,Object>>();
			Map<String,Object>  vnicMap = new  HashMap<String, Object>();
			vnicMap.put("ipmacBindMap",ipmacBindMap);
			vnicMap.put("mtuMap",  mtuMap);
			vnicMap.put("promiscuousMap",  promiscuousMap);
			vnicMap.put("maxnetspeedMap",  maxnetspeedMap);
			vnicList.add(vnicMap);
			
			Map<String,Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostId);
			jobargs.put("vmId", vm_id);
			jobargs.put("vnicList", vnicList);
			jobargs.put("startid", startid);
	
			// The job runs before the grid writes. Its failure is handed to DataUtil with
			// sysLogId.
			JobRunUtil.executeJob("setNetWorkPolicyVnic", jobargs);
		}catch(Exception e){
			logger.error("配置虚拟网卡网络策略JOB异常",e);
			DataUtil.handleExceptionAndSysLog(e,sysLogId);
		}
		try{
			
			trans.start();
			// Values are parsed into Long or Boolean before storing. A true flag means the value
			// was non-blank and, for the numbers, passed validation above.
			if("true".equals(String.valueOf(mtu_Open))){
				grid.setAttribute(vnic_id, "vnic.policy.mtu", Long.parseLong((String)vnic_mtu));
			}
			if("true".equals(String.valueOf(maxnetspeed_Open))){
				grid.setAttribute(vnic_id, "vnic.policy.maxnetspeed", Long.parseLong((String)vnic_maxnetspeed));
			}
			if("true".equals(String.valueOf(ispromiscuous_Open))){
				grid.setAttribute(vnic_id, "vnic.policy.ispromiscuous", Boolean.parseBoolean((String)ispromiscuous));
			}
			if("true".equals(String.valueOf(isipmacbind_Open))){
				grid.setAttribute(vnic_id, "vnic.policy.isipmacbind", Boolean.parseBoolean((String)isipmacbind));
			}
			trans.commit();
		}catch (Exception e) {
			trans.rollback();
			logger.error("配置虚拟网卡网络策略操作DB异常",e);
			DataUtil.handleExceptionAndSysLog(e,sysLogId);
		}
		return null;
	}

	//查询虚拟机网卡信息
	@Override
	public Map<String, Object> getVnics(Map params) {
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap();
		String clusterId = "";
		String mac = "";
		String ip = "";
		String netmask = "";
		String ispersonalized = "";
		String sriovEnabled = "";
		String gateWay = "";
		String vnicDns = "";
		String vnicBrideId = "";
		String vnicVlanId = "";
		String vnicPortGroupId = "";
		String ispromiscuous = "";
		String isipmacbind = "";
		String vnicVmid = "";
		String createTime = "";
		String vnicName = "";
		String policyMtu = "";
		String networkType = "";
		List<String> vmIds = new ArrayList<String>();

		String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
		
		try {
			if (params.containsKey("cluster.id")) {
				ResParamUtil.checkResId("集群编号", params.get("cluster.id"));
				clusterId = params.get("cluster.id").toString();
				// Collects the ids of every VM in the cluster. They are used both for the
				// VM-membership check and for filtering the results.
				List<Map<String, String>> vms = grid.searchRes("vm.clusterid", clusterId);
				for (Map<String, String> vm : vms) {
					vmIds.add(vm.get("vm.id"));
				}
			}
			if (params.containsKey("vnic.vmid")) {
				ResParamUtil.checkResId("虚拟机编号", params.get("vnic.vmid"));
				vnicVmid = (String) params.get("vnic.vmid");
			}
			if (params.containsKey("vnic.policy.mtu")) {
				ResParamUtil.checkIntegerParam("MTU(最大传输单元)", params.get("vnic.policy.mtu"), 1, 99999);
				policyMtu = (String) params.get("vnic.policy.mtu");
			}	
			if (params.containsKey("vnic.createtime")) {
				ResParamUtil.checkDate("创建时间", params.get("vnic.createtime"));
				createTime = (String) params.get("vnic.createtime");
			}
			if (params.containsKey("vnic.name")) {
				ResParamUtil.checkLenthParam("虚拟网卡名称", params.get("vnic.name"));
				vnicName = (String) params.get("vnic.name");
			}
			if (params.containsKey("vnic.portgroupid")) {
				ResParamUtil.checkResId("子网编号", params.get("vnic.portgroupid"));
				vnicPortGroupId = (String) params.get("vnic.portgroupid");
			}
			if (params.containsKey("vnic.vlanid")) {
				ResParamUtil.checkResId("vlan编号", params.get("vnic.vlanid"));
				vnicVlanId = (String) params.get("vnic.vlanid");
			}
			
			if (params.containsKey("vnic.bridgeid")) {
				ResParamUtil.checkResId("网桥编号", params.get("vnic.bridgeid"));
				vnicBrideId = (String) params.get("vnic.bridgeid");
			}
			// With both filters given, the VM must be in the cluster. For example, cluster C with
			// VMs v1 and v2 and vnic.vmid v3 fails here.
			if (params.containsKey("cluster.id") && params.containsKey("vnic.vmid") && !vmIds.contains(vnicVmid)) {
				throw new SystemException("虚拟机" + vnicVmid + "不属于集群" + clusterId);
			}
			if (params.containsKey("vnic.macaddress")) {
				// Takes six colon-separated pairs of uppercase hex digits, e.g. 52:54:00:AB:CD:EF.
				// Lowercase or dash-separated forms are rejected.
				String macreg = "[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:" + "[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:"
						+ "[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]";
				if (!ResParamUtil.isMatch(macreg, params.get("vnic.macaddress").toString())) {
					throw new SystemException("MAC地址格式不正确");
				}
				mac = params.get("vnic.macaddress").toString();
			}
			if (params.containsKey("vnic.ipaddress")) {
				if (!ResParamUtil.isMatch(ipreg, params.get("vnic.ipaddress").toString())) {
					throw new SystemException("IP地址格式不正确");
				}
				ip = params.get("vnic.ipaddress").toString();
			}
			if (params.containsKey("vnic.netmask")) {
				if (!ResParamUtil.isMatch(ipreg, params.get("vnic.netmask").toString())) {
					throw new SystemException("子网掩码地址格式不正确");
				}
				netmask = params.get("vnic.netmask").toString();
			}
			if (params.containsKey("vnic.ispersonalized")) {
				ResParamUtil.checkBooleanParam("是否已个性化", params.get("vnic.ispersonalized"));
				ispersonalized = params.get("vnic.ispersonalized").toString();
			}

			if (params.containsKey("vnic.sriov.enable")) {
				ResParamUtil.checkBooleanParam("是否启用SR-IOV", params.get("vnic.sriov.enable"));
				sriovEnabled = params.get("vnic.sriov.enable").toString();
			}
			if (params.containsKey("vnic.policy.ispromiscuous")) {
				ResParamUtil.checkBooleanParam("混杂模式是否开启", params.get("vnic.policy.ispromiscuous"));
				ispromiscuous = params.get("vnic.policy.ispromiscuous").toString();
			}

			if (params.containsKey("vnic.policy.isipmacbind")) {
				ResParamUtil.checkBooleanParam("Ip/mac是否已绑定", params.get("vnic.policy.isipmacbind"));
				isipmacbind = params.get("vnic.policy.isipmacbind").toString();
			}
			if (params.containsKey("vnic.gateway")) {
				ResParamUtil.checkNotNullParam("网关地址", params.get("vnic.gateway"));
				if (!ResParamUtil.isMatch(ipreg, params.get("vnic.gateway").toString())) {
					throw new SystemException(",网关地址格式不正确");
				}
				gateWay = params.get("vnic.gateway").toString();
			}
			if (params.containsKey("vnic.dns")) {
				ResParamUtil.checkNotNullParam("DNS地址", params.get("vnic.dns"));
				if (!ResParamUtil.isMatch(ipreg, params.get("vnic.dns").toString())) {
					throw new SystemException(",DNS地址格式不正确");
				}
				vnicDns = params.get("vnic.dns").toString();

			}
			// An empty network type is ignored. Otherwise it must be "sdn" or "bridge".
			if (params.containsKey("vnic.network.type") && !"".equals(params.get("vnic.network.type"))){
				ResParamUtil.checkEnumParam("网络类型", params.get("vnic.network.type"), "sdn,bridge");
				networkType = (String) params.get("vnic.network.type");
			}
		} catch (Exception e) {
			logger.error("校验虚拟网卡业务异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询虚拟网卡",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		try {
			Map<String, String> searchMap = new HashMap();
			// An empty string means the filter was not given, so only the filters that were given
			// reach searchResByType.
			if (!"".equals(vnicVmid)) {
				searchMap.put("vnic.vmid", vnicVmid);
			}
			if (!"".equals(vnicName)) {
				searchMap.put("vnic.name", vnicName);
			}
			if (!"".equals(mac)) {
				searchMap.put("vnic.macaddress", mac);
			}
			if (!"".equals(netmask)) {
				searchMap.put("vnic.netmask", netmask);
			}
			if (!"".equals(ip)) {
				searchMap.put("vnic.ipaddress", ip);
			}
			if (!"".equals(ispersonalized)) {
				searchMap.put("vnic.ispersonalized", ispersonalized);
			}
			if (!"".equals(sriovEnabled)) {
				searchMap.put("vnic.sriov.enable", sriovEnabled);
			}

			if (!"".equals(gateWay)) {
				searchMap.put("vnic.gateway", gateWay);
			}
			if (!"".equals(vnicDns)) {
				searchMap.put("vnic.dns", vnicDns);
			}
			if (!"".equals(ispromiscuous)) {
				searchMap.put("vnic.policy.ispromiscuous", ispromiscuous);
			}
			if (!"".equals(isipmacbind)) {
				searchMap.put("vnic.policy.isipmacbind", isipmacbind);
			}
			if (!"".equals(createTime)) {
				searchMap.put("vnic.createtime", createTime);
			}
			if (!"".equals(vnicBrideId)) {
				searchMap.put("vnic.bridgeid", vnicBrideId);
			}
			if (!"".equals(vnicVlanId)) {
				searchMap.put("vnic.vlanid", vnicVlanId);
			}
			if (!"".equals(vnicPortGroupId)) {
				searchMap.put("vnic.portgroupid", vnicPortGroupId);
			}
			if (!"".equals(policyMtu)) {
				searchMap.put("vnic.policy.mtu", policyMtu);
			}
			if (!"".equals(networkType)) {
				searchMap.put("vnic.network.type", networkType);
			}
			List<Map<String, String>> vnics = grid.searchResByType(searchMap, "vnic");
			// Removes from a copy while looping over the original list. Removing from the list
			// being looped over would throw ConcurrentModificationException.
			List<Map<String, String>> resultvnics = new ArrayList<Map<String, String>>(vnics);
			if (params.containsKey("cluster.id")) {
				for (Map<String, String> vnic : vnics) {
					if (!vmIds.contains(vnic.get("vnic.vmid"))) {
						resultvnics.remove(vnic);
					}
				}
			}
			resMap.put("result", DataUtil.addNametoResInfo(resultvnics));
		} catch (Exception e) {
			logger.error("查询虚拟机 网卡业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询虚拟机 网卡",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return resMap;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getVnicsNoCurrentSecuritygroup(Map params) {
		Map resMap = new HashMap();
		//检查参数，并查询出所有网卡列表
		try{
			resMap = VmVnic.searchPortForPage(params);
			List<Map<String, String>> resList = (List) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
		}catch(Exception e){
			logger.error("查询未关联特定安全组的网卡列表异常：",e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"查询未关联特定安全组的网卡列表", "实际参数："+params.toString(), "1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
		return resMap;
	}

	@Override
	public Map<String, Object> searchVnicInfo(String vnicId) {
		Map<String,Object> resMap = new HashMap<String, Object>();
		List<String> ids = new ArrayList<String>();
		try{
			IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
			//查询虚拟机网卡信息
			Map<String, String> vnicMap = grid.getResInfo(vnicId);
			Map<String, String> idNameList = DataUtil.idNameList;
			for(String key : vnicMap.keySet()){
				// Blank id values are skipped, so they get no name entry. The trim requires every
				// value of a listed key to be non-null.
				if(idNameList.containsKey(key) && !"".equals(vnicMap.get(key).trim())){
					ids.add(vnicMap.get(key));
				}
			}
			Map<String, String> idnames = grid.searchResNamesBIds(ids);
			Map<String, String> resAddNameMap = new HashMap<String, String>();
			// Copies all original attributes first, so the name entries are added next to the id
			// values and do not replace them.
			resAddNameMap.putAll(vnicMap);
			for(String key : vnicMap.keySet()){
				if(idNameList.containsKey(key) && !"".equals(vnicMap.get(key).trim())){
					resAddNameMap.put(idNameList.get(key), idnames.get(vnicMap.get(key)));
				}
			}
			resMap.put("result",resAddNameMap);
			return resMap;
		}catch (Exception e) {
			logger.error("查询虚拟机网卡业务层异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// Only the NIC id is available here, so the handler fields of the failure log are left
			// empty.
			SystemLogUtil.saveLog("", "", "", "", "查询虚拟机网卡",
					"实际参数：" +vnicId, "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}


}

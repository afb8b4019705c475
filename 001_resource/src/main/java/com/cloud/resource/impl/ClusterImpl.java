/*
 * Implements the ICluster cluster operations on top of the IGridData service looked up through
 * Activator: listing, creating, modifying and deleting clusters, adding hosts, and reading linked
 * storages, linked subnets and resource statistics. Write methods open a DatabaseUtil transaction
 * and validate input with ResParamUtil. They then write attributes and relations through
 * IGridData, call ClusterUpdate where settings affect capacity, save an operation log and commit.
 * On an exception in its main body, each public method logs it, saves a failure log entry with
 * status "1" and rethrows a SystemException, while successful writes save status "0". Raw
 * attribute rows from SQL queries are folded into one map per resource by
 * transAttrsToObjectMapList, which needs each resource's rows to be adjacent.
 */
package com.cloud.resource.impl;

import com.cloud.resource.ICluster;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.ClusterUpdate;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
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

public class ClusterImpl implements ICluster{
	private static final Logger logger = LoggerFactory
			.getLogger(ClusterImpl.class);
	/**
	 * Returns a map whose "result" entry is a list of cluster attribute maps with names added by
	 * DataUtil; in the paged case the whole map from searchResForPage is returned, with only its
	 * "result" entry replaced.
	 */
	@Override
	/**
	 * 查询集群属性.
	 * */
	public Map<String,Object> searchClusters(Map<String, String> params) {
		IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String,Object> resMap=new HashMap<String,Object>();
		String handlers=params.get("handlers");
		String handlersIp=params.get("handlers_ip");
		try {
			// Paging is used as soon as either page.startnum or page.everypagenum is present, and
			// the plain like-search runs only when both are absent: {cluster.name: "a"} goes
			// unpaged, while {page.startnum: "0"} alone goes paged.
			if(!params.containsKey("page.startnum")&&!params.containsKey("page.everypagenum")){
				// The operator keys are removed so the like-search gets only filter attributes;
				// their values were already read above, so the failure log can still use them.
				params.remove("handlers_ip");
		    	params.remove("handlers");
				List<Map<String, String>> list=grid.searchResBylike(params, "cluster");
				resMap.put("result", list);
			}else{
				resMap=grid.searchResForPage(params, "cluster");
			}
			// Both branches leave a list under "result", and it is replaced here by the
			// name-enriched list.
			List<Map<String,String>> resList=(List<Map<String, String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		} catch (Exception e) {
			logger.error("查询集群业务层异常：",e);
			// A null exception message falls back to the stack trace, so the failure log carries a
			// cause even when the message is null.
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlersIp, "查询集群",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Validates the name, description, optional default storage and optional host before any
	 * write. It then creates the cluster with default settings, optionally binds the host and its
	 * mount, and returns {"result": {"cluster.id": id}}.
	 */
	@Override
	/**
	 * 创建集群
	 * */
	public Map<String,Object> createCluster(Map<String, Object> params) {
		String clusterId="";
		String cluster_name="";
		String cluster_storage_defaultid="";
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			ResParamUtil.checkNameLimitParam("集群名称", params.get("cluster.name"), "cluster");
			cluster_name=(String) params.get("cluster.name");
			// The 50-character cap applies on top of checkNameLimitParam; modifyCluster applies
			// the same cap when renaming.
			if(cluster_name.length()>50){
				throw new SystemException("集群名称,长度不超过50个字符");
			}
			ResParamUtil.checkLenthParam("集群描述", params.get("cluster.desc"));
			IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
			Object storageId=params.get("cluster.storage.defaultid");
			// A storage may be the default of at most one cluster: if an existing cluster already
			// names this storage as its default, creation is refused and the message quotes that
			// cluster's name.
			if(storageId!=null&&!"".equals(storageId)){
				ResParamUtil.checkResId("集群默认主存储编号", params.get("cluster.storage.defaultid"));
				List<Map<String, String>> clusterList=grid.searchRes("cluster.storage.defaultid", (String) storageId);
				if(clusterList!=null&&clusterList.size()>0){
					Object otherCluseterName=clusterList.get(0).get("cluster.name");
					throw new SystemException("存储已被另一个集群'"+otherCluseterName+"',设为默认主存！");
				}
				cluster_storage_defaultid= (String) storageId;
			}
			//校验主机是否已设定集群，设定则不可添加，未设定则可添加
			String cluster_hostId="";
			// The host must exist, be registered (host.authentication "1") and have a blank
			// host.clusterid; addHosts repeats the same three checks for every host it adds.
			if(params.get("cluster.hostid")!=null&&!"".equals(params.get("cluster.hostid"))){
				String hostId=params.get("cluster.hostid").toString();
				Map<String, String> hostInfo=grid.getResInfo(hostId);
				if(null==hostInfo||hostInfo.isEmpty()){
					throw new SystemException("主机编号:'"+hostId+"'，不存在");
				}
				if(!"1".equals(hostInfo.get("host.authentication"))){
					throw new SystemException("主机编号:'"+hostId+"'，未注册");
				}
				if(hostInfo.get("host.clusterid")!=null&&!"".equals(hostInfo.get("host.clusterid").trim())){
					throw new SystemException("主机编号:'"+hostId+"'，已设定集群:'"+hostInfo.get("host.clusterid")+"'");
				}
				cluster_hostId=hostId;
			}
			// The transaction starts only after validation, so all grid writes below fall between
			// start and commit.
			trans.start();
			clusterId=grid.addRes(cluster_name, "cluster",(String) params.get("cluster.desc"));
			// These defaults lie inside the ranges modifyCluster accepts later: preleavemem 3072
			// within 0 to 163840, cpudistrate 2.0 within 1.0 to 3.0, memdistrate 1.0 within 1.0 to
			// 2.0, maxsnapshotnum 3 within 1 to 10 and maxbackupnum 1 within 1 to 3.
			grid.setAttribute(clusterId, "cluster.config.preleavemem", "Long", "3072");
			grid.setAttribute(clusterId, "cluster.config.cpudistrate", "Real", "2.0");
			grid.setAttribute(clusterId, "cluster.config.memdistrate", "Real", "1.0");
			grid.setAttribute(clusterId, "cluster.config.maxcpucore", "Long", "0");
			grid.setAttribute(clusterId, "cluster.config.maxmem", "Long", "0");
			//集群的单虚机快照最大数设置
			grid.setAttribute(clusterId, "cluster.config.maxsnapshotnum", "Long", "3");
			grid.setAttribute(clusterId, "cluster.config.maxbackupnum", "Long", "1");
			grid.setAttribute(clusterId, "cluster.config.vmstartpolicy", "String", "balance");
			//集群的HA功能设置
			grid.setAttribute(clusterId, "cluster.ha.enable", "Boolean", "false");    //默认关闭HA功能
			grid.setAttribute(clusterId, "cluster.ha.rebootselfable", "Boolean", "true");    //默认脑裂保护,主机自启动开启
			// The variable keeps its initial empty value when no default storage was sent, and in
			// that case the attribute is not written at all.
			if(!"".equals(cluster_storage_defaultid)){
				grid.setAttribute(clusterId, "cluster.storage.defaultid", "String", cluster_storage_defaultid);
			}
			// A given host is pointed at the new cluster and mounted on the default storage if
			// there is one, and the compute maxima are recomputed; without a host, no
			// recomputation happens here.
			if(!"".equals(cluster_hostId)){
				grid.setAttribute(cluster_hostId, "host.clusterid", "String", clusterId);       
				if(cluster_storage_defaultid!=null&&!"".equals(cluster_storage_defaultid.trim())){
					grid.addRelation(cluster_hostId, cluster_storage_defaultid,"host_storage_mount");
				}
				ClusterUpdate.updateMaxComputeRes(clusterId);
			}
			SystemLogUtil.saveLog(params.get("handlers"), clusterId,cluster_name, params.get("handlers_ip"), "创建集群",
					"实际参数："+params.toString(), "0", "",
					"");
			trans.commit();
			Map<String,Object> resultMap=new HashMap<String,Object>();
			Map<String,Object> dataMap=new HashMap<String,Object>();
			dataMap.put("cluster.id", clusterId);
			resultMap.put("result", dataMap);
			return resultMap;
		} catch (Exception e) {
			// Failures reach this rollback, validation failures included. The failure log gets the
			// cluster id and name known so far, which are empty if the failure came before
			// creation, and the rethrown exception carries only the message.
			trans.rollback();
			logger.error("创建集群接口业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), clusterId,cluster_name, params.get("handlers_ip"), "创建集群",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Applies only the keys present in params; each value is validated against its range and
	 * written only when it differs from the stored value. clusterInfo is read once before any
	 * write, so every comparison and the HA calls at the end see pre-change values. Returns null
	 * on success.
	 */
	@Override
	/**
	 * 修改集群属性.
	 * */
	public Map<String, String> modifyCluster(Map<String, Object> params) {
		String id=null;
		String resName=null;
		Map<String,String> clusterInfo=null;
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
			// checkResId's return value is used as the cluster name in both logs and is the
			// reference for the rename check below.
			resName=ResParamUtil.checkResId("集群编号", params.get("cluster.id"));
			id=(String) params.get("cluster.id");
			clusterInfo=grid.getResInfo(id);
			Object name=params.get("cluster.name");
			// The rename is skipped when the sent name equals that returned value, so resending
			// the current name skips name validation.
			if(params.containsKey("cluster.name")&&!resName.equals(name)){
				ResParamUtil.checkNameLimitParam("集群名称", name, "cluster");
				if(name.toString().length()>50){
					throw new SystemException("集群名称,长度不超过50个字符");
				}
				if(!name.equals(clusterInfo.get("cluster.name"))){
					grid.setAttribute(id, "cluster.name", "String", (String)name);
				}
			}
			Object desc=params.get("cluster.desc");
			if(params.containsKey("cluster.desc")){
				ResParamUtil.checkLenthParam("集群描述", desc);
				if(!desc.equals(clusterInfo.get("cluster.desc"))){
					grid.setAttribute(id, "cluster.desc", "String", (String)desc);
				}
			}
			Object preleavemem=params.get("cluster.config.preleavemem");
			// Reserved memory accepts 0 to 163840, and a change triggers an immediate recompute of
			// the compute maxima.
			if(params.containsKey("cluster.config.preleavemem")){
				ResParamUtil.checkPositiveIntegerParam("预留内存", preleavemem,0,163840);
				if(!preleavemem.equals(clusterInfo.get("cluster.config.preleavemem"))){
					grid.setAttribute(id, "cluster.config.preleavemem", "Long", (String)preleavemem);
					ClusterUpdate.updateMaxComputeRes(id);
				}
			}
			Object cpudistrate=params.get("cluster.config.cpudistrate");
			if(params.containsKey("cluster.config.cpudistrate")){
				ResParamUtil.checkRealParam("CPU超分配比",cpudistrate,1.0f,3.0f);
				if(!cpudistrate.equals(clusterInfo.get("cluster.config.cpudistrate"))){
					grid.setAttribute(id, "cluster.config.cpudistrate", "Real", (String)cpudistrate);
				}
			}
			Object memdistrate=params.get("cluster.config.memdistrate");
			if(params.containsKey("cluster.config.memdistrate")){
				ResParamUtil.checkRealParam("内存超分配比",memdistrate,1.0f,2.0f);
				if(!memdistrate.equals(clusterInfo.get("cluster.config.memdistrate"))){
					grid.setAttribute(id, "cluster.config.memdistrate", "Real", (String)memdistrate);
				}
			}
			// The two ratios share one recompute, which runs if either ratio is present and
			// differs from its stored value. For example, sending cpudistrate "2.5" against a
			// stored "2.0" triggers it even when memdistrate is unchanged.
			if(params.containsKey("cluster.config.cpudistrate")
					&&!(cpudistrate.equals(clusterInfo.get("cluster.config.cpudistrate")))
					||params.containsKey("cluster.config.memdistrate")
					&&!(memdistrate.equals(clusterInfo.get("cluster.config.memdistrate")))){
				ClusterUpdate.updateMaxComputeRes(id);
			}
			//maxsnapshotnum字段值的验证
			Object maxsnapshotnum=params.get("cluster.config.maxsnapshotnum");				
			if(params.containsKey("cluster.config.maxsnapshotnum")){
				ResParamUtil.checkIntegerParam("单个虚拟机最大快照数", maxsnapshotnum,1,10);
				if(!maxsnapshotnum.equals(clusterInfo.get("cluster.config.maxsnapshotnum"))){
					grid.setAttribute(id, "cluster.config.maxsnapshotnum", "Long", (String)maxsnapshotnum);
				}
			}
			//虚拟机最大备份字段值的验证
			Object maxbackupnum=params.get("cluster.config.maxbackupnum");				
			if(params.containsKey("cluster.config.maxbackupnum")){
				ResParamUtil.checkIntegerParam("单虚拟机最大备份数", maxbackupnum,1,3);
				if(!maxbackupnum.equals(clusterInfo.get("cluster.config.maxbackupnum"))){
					grid.setAttribute(id, "cluster.config.maxbackupnum", "Long", (String)maxbackupnum);
				}
			}
			Object vmstartpolicy=params.get("cluster.config.vmstartpolicy");				
			if(params.containsKey("cluster.config.vmstartpolicy")){
				ResParamUtil.checkEnumParam("虚拟机启动策略", vmstartpolicy, "balance,random");
				if(!vmstartpolicy.equals(clusterInfo.get("cluster.config.vmstartpolicy"))){
					grid.setAttribute(id, "cluster.config.vmstartpolicy", "String", (String)vmstartpolicy);
				}
			}
			//集群HA功能
			Object ha_enable=params.get("cluster.ha.enable");				
			if(params.containsKey("cluster.ha.enable")){	
				ResParamUtil.checkBooleanParam("HA开关", ha_enable);
				if(!ha_enable.equals(clusterInfo.get("cluster.ha.enable"))){
					grid.setAttribute(id, "cluster.ha.enable", "Boolean", (String)ha_enable);
				}
			}
			Object fcstorageid=params.get("cluster.ha.fcstorageid");				
			// An empty id passes without validation and is stored as is, clearing the HA fiber
			// storage; a non-empty id must reference a storage whose storage.type is FCSAN.
			if(params.containsKey("cluster.ha.fcstorageid")){
				if(!"".equals(fcstorageid)){
					ResParamUtil.checkResId("HA光纤存储编号", fcstorageid);
					Map<String,String> fcStorageInfo=grid.getResInfo((String)fcstorageid);
					if(!"FCSAN".equals(fcStorageInfo.get("storage.type"))){
						throw new SystemException("HA光纤存储类型必须为'FCSAN'");
					}
				}
				if(!fcstorageid.equals(clusterInfo.get("cluster.ha.fcstorageid"))){
					grid.setAttribute(id, "cluster.ha.fcstorageid", "String", (String)fcstorageid);
				}
			}
			Object rebootSelfAble=params.get("cluster.ha.rebootselfable");				
			if(params.containsKey("cluster.ha.rebootselfable")){
				ResParamUtil.checkBooleanParam("脑裂保护,主机自启动标识", rebootSelfAble);
				if(!rebootSelfAble.equals(clusterInfo.get("cluster.ha.rebootselfable"))){
					grid.setAttribute(id, "cluster.ha.rebootselfable", "Boolean", (String)rebootSelfAble);
				}
			}
			// Any schedule type other than balance or none clears cluster.balance.starttime, and
			// this happens before the enum check. The starttime block below runs afterwards, so a
			// start time sent in the same request is written after the clearing. The type itself
			// is written without a change check.
			if(params.containsKey("cluster.schedule.type")){		
				String schedule = (String)params.get("cluster.schedule.type");
				if(!"balance".equals(schedule)&&!"none".equals(schedule)){
					grid.setAttribute(id, "cluster.balance.starttime", "Long", "");
				}
				ResParamUtil.checkEnumParam("集群调度策略", schedule,"none,balance,elastic,economy,vmschedule,hostschedule");
				grid.setAttribute(id, "cluster.schedule.type", "String",schedule);
			}
			Object starttime=params.get("cluster.balance.starttime");
			if(params.containsKey("cluster.balance.starttime")){
				// An empty or null start time clears the stored value unless it is already empty;
				// any other value must be an hour from 0 to 23.
				if("".equals(starttime)||starttime==null){
					if(!"".equals(clusterInfo.get("cluster.balance.starttime"))){
						grid.setAttribute(id, "cluster.balance.starttime", "Long", "");
					}
				}else{
					ResParamUtil.checkIntegerParam("定时开启时间", starttime,0,23);
					if(!starttime.equals(clusterInfo.get("cluster.balance.starttime"))){
						grid.setAttribute(id, "cluster.balance.starttime", "Long", (String)starttime);
					}
				}
			}
			if(params.containsKey("cluster.balance.firstordertype")){		
				String firstordertype = (String)params.get("cluster.balance.firstordertype");
				// An empty or null priority resets cluster.balance.firstordertype to memsize; any
				// other value must be memsize, cpunum or memload.
				if(!"".equals(firstordertype)&&firstordertype!=null){
					ResParamUtil.checkEnumParam("调度优先指标", firstordertype,"memsize,cpunum,memload");
					if(!firstordertype.equals(clusterInfo.get("cluster.balance.firstordertype"))){
						grid.setAttribute(id, "cluster.balance.firstordertype", "String", firstordertype);
					}
				}else{
					grid.setAttribute(id, "cluster.balance.firstordertype", "String", "memsize");
				}
			}
			
			Object cluster_storage_default=(String) params.get("cluster.storage.defaultid");
			// Sending cluster.storage.defaultid together with cluster.storage.defaultid.delete
			// deletes the default storage attribute whatever the id value is; sending the id alone
			// hands it to ClusterUpdate.setDefStorage with the pre-change cluster info.
			if(params.containsKey("cluster.storage.defaultid")&&params.containsKey("cluster.storage.defaultid.delete")){
				grid.deleteAttribute(id, "cluster.storage.defaultid");
			}else if(params.containsKey("cluster.storage.defaultid")){
				ClusterUpdate.setDefStorage(clusterInfo, cluster_storage_default);
			}	

			// Both HA calls run on every modification and receive the pre-change snapshot together
			// with the id.
			ClusterUpdate.checkClusterHaEvn(clusterInfo, id);
			ClusterUpdate.updateHAConfCache(clusterInfo, id);

			// The success log stores both the request and the pre-change cluster info, so the
			// earlier configuration is recorded next to the change.
			SystemLogUtil.saveLog(params.get("handlers"), id,resName, params.get("handlers_ip"), "修改集群信息",
					"实际参数："+params.toString()+";原集群信息:"+clusterInfo.toString(), "0", "",
					"");
			trans.commit();
			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改集群信息业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), id,resName, params.get("handlers_ip"), "修改集群信息",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e.getMessage());
		} 
	}


	/**
	 * Deletes a cluster only when no host has host.clusterid equal to it, its id is not
	 * default_cluster and no VM has vm.clusterid equal to it. The checks run in that order, so
	 * default_cluster with hosts reports the host error first.
	 */
	@Override
	/**
	 * 删除集群
	 * */
	public Map<String, String> deleteCluster(Map<String, Object> params) {
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		String id="";
		String name="";
		try {
			trans.start();
			IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
			name=ResParamUtil.checkResId("集群编号", params.get("cluster.id"));
			id=(String) params.get("cluster.id");
			List<Map> hostList=grid.searchAttribute("host.clusterid", id);
			if(hostList!=null&&hostList.size()>0){
				throw new SystemException("集群下已添加主机,不能删除");
			}
			if("default_cluster".equals(id)){
				throw new SystemException("不允许删除默认集群");
			}
			List<Map> vmList=grid.searchAttribute("vm.clusterid", id);
			if(vmList!=null&&vmList.size()>0){
				throw new SystemException("集群下已创建虚拟机,不能删除");
			}
			grid.deleteResInfo(id);
			SystemLogUtil.saveLog(params.get("handlers"), id,name, params.get("handlers_ip"), "删除集群",
					"实际参数："+params.toString(), "0", "",
					"");
			trans.commit();
			return null;
		} catch (Exception e) {	
			trans.rollback();
			logger.error("删除集群业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), id,name, params.get("handlers_ip"), "删除集群",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Returns {"result": list of storage attribute maps} for storages that at least one host of
	 * the cluster mounts through a host_storage_mount relation. The id check runs before the try,
	 * so an invalid id throws without a failure log entry.
	 */
	@Override
	/**
	 * 查询集群下挂载的存储
	 * */
	public Map<String, Object> searchLinkStores(Map<String, String> params) {
		IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
		String clusterid=params.get("clusterid");
		String clusterName=ResParamUtil.checkResId("集群编号", clusterid);
		List list = null;
		try {
			// The query returns one row per attribute of each matching storage. The order by a.id
			// keeps each storage's rows adjacent, which transAttrsToObjectMapList relies on, and
			// the cluster id is bound as the only parameter.
			String sql="select a.* from modelattribute a where exists(select distinct r.id2 storageid from modelrelation r ,modelattribute attr where a.id=r.id2 and r.relation_type='host_storage_mount' and  attr.id=r.id1 and  attr.attrname='host.clusterid' and attrvalue=?) order by a.id";
			Map searchparams=new HashMap();
			searchparams.put("clusterid", clusterid);
			Object[] args={clusterid};
			List<Map> rslist=grid.searchData(args, sql);
			list=transAttrsToObjectMapList(rslist); 
		} catch (Exception e) {	
			logger.error("查询集群关联存储业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), clusterid,clusterName, params.get("handlers_ip"), "查询集群关联存储",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e);
		}
		Map resMap= new HashMap();
		resMap.put("result", list);
		return resMap;
	}

	/**
	 * Finds port groups whose portgroup.bridgeid names a netcard element on a host of the cluster,
	 * optionally filtered by contains-matches on name and CIDR, and returns them with names added.
	 */
	@Override
	/**
	 * 查询集群下挂载的子网，根据子网名称或网络地址模糊查询
	 * */
	public Map<String,Object> searchLinkPortgroups(Map<String,String> params) {
		IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map<String, String>> list =new ArrayList<Map<String, String>>();
		Map resMap=new HashMap();
		String portgroupName="";
		String cidr="";
		List<String> sqlArgs=new ArrayList<String>();
		String portSql="";
		String clusterId="";
		String clusterName="";
		try {
			clusterId=params.get("portgroup.clusterid");
			clusterName=ResParamUtil.checkResId("集群编号", clusterId);
			String sql="select m.* from modelattribute m where EXISTS (select distinct pg.id as 'portgroup.id',br.id from modelattribute host,modelelement br,modelattribute pg";
			// i numbers the extra aliases, so each optional filter gets its own self-join. With
			// both filters present the aliases are pg2 and pg3, and the bind list becomes [%name%,
			// %cidr%, clusterId], in the same order as the placeholders.
			int i=2;
			if(params.containsKey("portgroup.name")&&!"".equals(params.get("portgroup.name"))){
				// Wrapping the value in % on both sides gives a contains-match: name "web" matches
				// both "web01" and "frontweb".
				portgroupName = "%"+String.valueOf(params.get("portgroup.name"))+"%";
				sql+=",modelattribute pg"+i;
				portSql+="and pg" + i + ".ATTRNAME ='portgroup.name' and pg" + i + ".ATTRVALUE LIKE ? "
						+ "and pg.ID =pg" + i + ".ID ";
				sqlArgs.add(portgroupName);
				i++;
			}
			if(params.containsKey("portgroup.cidr")&&!"".equals(params.get("portgroup.cidr"))){
				cidr = "%"+String.valueOf(params.get("portgroup.cidr"))+"%";
				sql +=",modelattribute pg"+i;
				portSql+="and pg" + i + ".ATTRNAME ='portgroup.cidr' and pg" + i + ".ATTRVALUE LIKE ? "
						+ "and pg.ID =pg" + i + ".ID ";
				sqlArgs.add(cidr);
				i++;
			}
			// The bridge's host id is derived from the element id by dropping its name and one
			// separator character: an id of length 6 with a name of length 3 keeps its first 2
			// characters. Only elements of subtype netcard qualify as bridges.
			sql=sql+ " where host.id=SUBSTRING(br.ID,1,LENGTH(br.ID)-LENGTH(br.NAME)-1) and pg.ATTRVALUE=br.name and br.SUBTYPE='netcard' "+portSql;
			// The cluster id is the last placeholder, which is why it is appended after all filter
			// values.
			sql+="and m.id = pg.id and pg.ATTRNAME='portgroup.bridgeid' and host.ATTRNAME='host.clusterid' and host.ATTRVALUE=?)";
			sqlArgs.add(clusterId);
			List<Map> rslist=grid.searchData(sqlArgs.toArray(new String[0]), sql);
			list=transAttrsToObjectMapList(rslist);
			list = DataUtil.addNametoResInfo(list);
			resMap.put("result", list);
			return resMap;
		} catch (Exception e) {	
			logger.error("查询集群关联子网业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), clusterId,clusterName, params.get("handlers_ip"), "查询集群关联子网",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e);
		}
	}

	/**
	 * Returns {"result": map of string counters} built from the cluster's ratios and reserved
	 * memory, its hosts, its non-template VMs, and the size and used size of its default storage.
	 * Counts are parsed from attribute strings, so a host or VM lacking one fails the whole call
	 * with a failure log entry.
	 */
	@Override
	/**
	 * 查询集群关联资源统计
	 * */
	public Map<String, Map<String, String>> statisticsClusterInfo(Map<String, String> params) {
		IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
		String clusterid=params.get("clusterid");
		String clusterName=ResParamUtil.checkResId("集群编号", clusterid);
		Map<String,String> returnMap=new HashMap<String,String>();
		try {
			Map<String,String> cluster=grid.getResInfo(clusterid);
			returnMap.put("cluster.id", clusterid);
			float cpudistrate=Float.parseFloat(cluster.get("cluster.config.cpudistrate"));
			float memdistrate=Float.parseFloat(cluster.get("cluster.config.memdistrate"));
			long reservedMem = Long.parseLong(cluster.get("cluster.config.preleavemem"));
			Map<String, String> searchMap=new HashMap<String,String>();
			searchMap.put("host.clusterid", clusterid);
			List<Map<String, String>> hostList=grid.searchResByType(searchMap, "host");
			int hostNum=(hostList==null||hostList.isEmpty())?0:hostList.size();
			returnMap.put("cluster.host.num", String.valueOf(hostNum));
			int runingHostNum=0;
			int sreHostNum = 0;
			long hostCpuNum=0;
			long hostMemSize=0;
			double canUserCpuNumTemp = 0;					//临时变量，累加超分后的CPU数
			long canUseCpuNum = 0;
			long	canUseMemSize = 0;
			if(hostNum>0){
				for(Map<String,String> host:hostList){
					hostMemSize+=Long.parseLong(host.get("host.mem.size"));
					// Usable memory per host is size times memdistrate minus the cluster reserve,
					// floored: 16384 at ratio 1.0 with reserve 3072 adds 13312. A host smaller
					// than the reserve adds a negative amount.
					canUseMemSize += Math.floor(Long.parseLong(host.get("host.mem.size"))*memdistrate-reservedMem);
					hostCpuNum+=Long.parseLong(host.get("host.cpu.num"));
					// CPU capacity is summed as doubles and floored once after the loop: two
					// 3-core hosts at ratio 1.5 give 9, where flooring per host would give 8.
					canUserCpuNumTemp +=Double.parseDouble(host.get("host.cpu.num"))*cpudistrate;
					// A host counts as running only with state "1" and host.ismending exactly
					// "false"; ismending "true" counts it as under maintenance instead, and any
					// other value counts it as neither.
					if("1".equals(host.get("host.state")) && "false".equals(host.get("host.ismending"))){
						runingHostNum++;
					}
					if("true".equals(host.get("host.ismending"))){
						sreHostNum += 1;
					}
				}
			}
			canUseCpuNum = (long) Math.floor(canUserCpuNumTemp);
			returnMap.put("cluster.hostrun.num", String.valueOf(runingHostNum));
			returnMap.put("cluster.sreHost.num", String.valueOf(sreHostNum));
			searchMap.clear();
			searchMap.put("vm.clusterid", clusterid);
			searchMap.put("vm.istemplate", "false");
			List<Map<String, String>> vmList=grid.searchResByType(searchMap, "vm");
			// Only VMs with vm.istemplate false are listed. All of them add to the totals, but
			// only those with a non-empty vm.hostid are added to the per-host maps.
			int vmNum=(vmList==null||vmList.isEmpty())?0:vmList.size();
			returnMap.put("cluster.vm.num", String.valueOf(vmNum));
			long runingVmNum=0;
			long vmCpuNum=0;
			long vmMemNum=0;
			long runingVmCpuNum=0;
			long runingVmMemSize=0;
			Map<String,Long> onHostVmCpuNumMap = new HashMap<String,Long>();
			Map<String,Long> onHostVmMemSizeMap = new HashMap<String,Long>();
			long singleVmCpuNum = 0;
			long singleVmMemSize = 0;
			if(vmNum>0){
				for(Map<String,String> vm:vmList){
					String hostid = vm.get("vm.hostid");
					singleVmCpuNum = (Integer.parseInt(vm.get("vm.vcpu.num")));
					vmCpuNum+=singleVmCpuNum;
					singleVmMemSize = (Long.parseLong(vm.get("vm.memory.actual")));
					vmMemNum+=singleVmMemSize;
					if(vm.get("vm.hostid") != null && !"".equals(vm.get("vm.hostid"))){
						Long onHostVmCpuNum = onHostVmCpuNumMap.get(hostid);
						if(onHostVmCpuNum==null){
							onHostVmCpuNum = 0L;
						}
						onHostVmCpuNum+=singleVmCpuNum;
						onHostVmCpuNumMap.put(hostid, onHostVmCpuNum);

						Long onHostVmMemSize = onHostVmMemSizeMap.get(hostid);
						if(onHostVmMemSize==null){
							onHostVmMemSize = 0L;
						}
						onHostVmMemSize+=singleVmMemSize;
						onHostVmMemSizeMap.put(hostid, onHostVmMemSize);
					}
					// The running totals include only VMs whose vm.state is "1".
					if("1".equals(vm.get("vm.state"))){
						runingVmNum+=1;
						runingVmCpuNum+=Integer.parseInt(vm.get("vm.vcpu.num"));
						runingVmMemSize+=Long.parseLong(vm.get("vm.memory.actual"));
					}
				}
			}
			
			long singleCanUseCpuNum = 0;
			long singleCanUseMemSize = 0;
			long maxCanUseCpuNum = 0;
			long maxCanUseMemSize = 0;
			// For each host, CPU headroom is its cores times cpudistrate minus the vCPUs placed on
			// it, and memory headroom is its raw memory, with no ratio or reserve, minus theirs.
			// The largest of each across all hosts is reported. Both maxima start at 0, so
			// overfull hosts contribute nothing; 8 cores at ratio 2.0 with 10 vCPUs placed gives
			// 6.
			for(Map<String,String> host:hostList){
				Long onHostVmCpuNum = onHostVmCpuNumMap.get(host.get("host.id"));
				if(onHostVmCpuNum==null){
					onHostVmCpuNum = 0L;
				}
				Long onHostVmMemSize = onHostVmMemSizeMap.get(host.get("host.id"));
				if(onHostVmMemSize==null){
					onHostVmMemSize = 0L;
				}
				
				singleCanUseCpuNum = (long) Math.floor(Long.parseLong(host.get("host.cpu.num"))*cpudistrate - onHostVmCpuNum);
				if(maxCanUseCpuNum<singleCanUseCpuNum){ 
					maxCanUseCpuNum =  singleCanUseCpuNum;
				}
				
				singleCanUseMemSize = (long) Math.floor(Long.parseLong(host.get("host.mem.size")) - onHostVmMemSize);
				if(maxCanUseMemSize<singleCanUseMemSize){
					maxCanUseMemSize = singleCanUseMemSize;
				}
			}
			
			returnMap.put("cluster.vmrun.num", String.valueOf(runingVmNum));
			returnMap.put("cluster.hostcpu.num", String.valueOf(hostCpuNum));
			returnMap.put("cluster.vcpu.num", String.valueOf(vmCpuNum));
			returnMap.put("cluster.vcpurun.num", String.valueOf(runingVmCpuNum));
			// Remaining capacity is the cluster-wide usable capacity minus what running VMs use,
			// clamped at 0: 16 usable cores with 20 running vCPUs reports 0.
			returnMap.put("cluster.maxleftload.vcpunum", String.valueOf((canUseCpuNum-runingVmCpuNum)<0?0:(canUseCpuNum-runingVmCpuNum)));
			returnMap.put("cluster.maxvcpu.num", String.valueOf(maxCanUseCpuNum));
			returnMap.put("cluster.hostmem.size", String.valueOf(hostMemSize));
			returnMap.put("cluster.vmmem.size", String.valueOf(vmMemNum));
			returnMap.put("cluster.vmmemrun.num", String.valueOf(runingVmMemSize));
			returnMap.put("cluster.maxleftload.memsize",String.valueOf((canUseMemSize-runingVmMemSize)<0?0:(canUseMemSize-runingVmMemSize)));
			returnMap.put("cluster.maxvmmem.size",String.valueOf(maxCanUseMemSize));
			Map<String,String> defaultstorage=null;
			long defaultStorageSize=0;
			// The default storage size and used size stay 0 when the storage is not found or the
			// value is empty.
			if(!"".equals(cluster.get("cluster.storage.defaultid"))){
				defaultstorage=grid.getResInfo(cluster.get("cluster.storage.defaultid"));
				if(defaultstorage!=null&&defaultstorage.size()>0&&defaultstorage.containsKey("storage.size")&&!"".equals(defaultstorage.get("storage.size"))){
					defaultStorageSize=Long.parseLong(defaultstorage.get("storage.size"));
				}
			}
			returnMap.put("cluster.defaultstorage.size", String.valueOf(defaultStorageSize));
			long defaultStorageUsed=0;
			if(defaultstorage!=null&&defaultstorage.size()>0&&defaultstorage.get("storage.usedsize")!=null&&!"".equals(defaultstorage.get("storage.usedsize"))){
				defaultStorageUsed=Long.parseLong(defaultstorage.get("storage.usedsize"));
			}
			returnMap.put("cluster.defaultstorage.used", String.valueOf(defaultStorageUsed));
		} catch (Exception e) {	
			logger.error("查询集群关联存储业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), clusterid,clusterName, params.get("handlers_ip"), "集群资源统计",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e);
		}
		Map<String, Map<String, String>> resMap= new HashMap<String, Map<String,String>>();
		resMap.put("result", returnMap);
		return resMap;
	}
	
	/**
	 * Folds rows of ID, ATTRNAME and ATTRVALUE into one attribute map per resource, starting a new
	 * map whenever the ID changes, so each resource's rows must be adjacent. Rows A/x/1, A/y/2,
	 * B/x/3 give [{x=1, y=2}, {x=3}], and an empty list gives an empty result. The ID appears in a
	 * map only if it also comes as an attribute row.
	 */
	private List transAttrsToObjectMapList(List<Map> list){
		List resList=new ArrayList();
		String crrentId=null;
		HashMap crrentMap=new HashMap();
		for (Map map : list) {
			if(crrentId==null){
				crrentId=(String) map.get("ID");
			}
			if(crrentId.equals(map.get("ID"))){
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}else{
				resList.add(crrentMap);
				crrentMap=new HashMap();
				crrentId=(String) map.get("ID");
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}
		}
		// The last group is flushed after the loop, because inside the loop a group is emitted
		// only when the next ID begins.
		if(crrentMap!=null&&crrentMap.size()>0&&list.size()>0){
			resList.add(crrentMap);
		}
		return resList;
	}

	/**
	 * Assigns each host in host.ids to the cluster inside one transaction, checking and writing
	 * the hosts one by one. A failing host stops the loop and the catch block rolls back the
	 * transaction. After the loop the compute maxima are recomputed once.
	 */
	@Override
	/**
	 * 将主机添加到集群.
	 * */
	public Map<String, String> addHosts(Map<String, Object> params) {
		String resName="";
		String clusterId="";
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			IGridData grid=(IGridData) Activator.getReferenceService(IGridData.class.getName());
			resName=ResParamUtil.checkResId("集群编号", params.get("host.clusterid"));
			clusterId=(String) params.get("host.clusterid");
			Map<String, String> clusterInfo=grid.getResInfo(clusterId);
		    List<String> hostIdList=null;
		    try{
		    	// A value that is not a List fails the cast and is reported as a format error;
		    	// this cast does not check element types.
		    	hostIdList=(List<String>) params.get("host.ids");
		    }catch(Exception e){
		    	throw new SystemException("主机编号列表，格式不正确");
		    }
		    if(hostIdList==null||hostIdList.size()==0){
		    	throw new SystemException("主机编号列表，不能为空");
		    }		
		    String haFcStoragePath="";
			String haFcStorageId=clusterInfo.get("cluster.ha.fcstorageid");
			String haEnable=clusterInfo.get("cluster.ha.enable");
			// The HA storage location is looked up once before the loop and reused for every host
			// added.
			if(haFcStorageId!=null&&!"".equals(haFcStorageId)){						//查询集群的HA存储
				Map<String, String> storageInfo=grid.getResInfo(haFcStorageId);		
				haFcStoragePath=storageInfo.get("storage.location");
			}
		    for(String hostId:hostIdList){
		    	Map<String, String> hostInfo=grid.getResInfo(hostId);
		    	if(null==hostInfo||hostInfo.isEmpty()){
		    		throw new SystemException("主机编号:'"+hostId+"'，不存在");
		    	}
		    	if(!"1".equals(hostInfo.get("host.authentication"))){
		    		throw new SystemException("主机编号:'"+hostId+"'，未注册");
		    	}
		    	if(hostInfo.get("host.clusterid")!=null&&!"".equals(hostInfo.get("host.clusterid").trim())){
		    		throw new SystemException("主机编号:'"+hostId+"'，已设定集群:'"+hostInfo.get("host.clusterid")+"'");
		    	}
		    	// When HA is enabled ("true" in any letter case) and an HA fiber storage is set,
		    	// each host needs the cache attribute host.storage.online under the key
		    	// hostId_storageId with a value other than "false". A missing entry also rejects
		    	// the host.
		    	if(haEnable!= null && 	"true".equals(haEnable.toLowerCase()) && haFcStorageId!=null&&!"".equals(haFcStorageId)){
		    		ICacheData gridCache=(ICacheData) Activator.getReferenceService(ICacheData.class.getName());
					Map attrMap=gridCache.getAttribute(hostId+"_"+haFcStorageId, "host.storage.online");
					if(attrMap == null || attrMap.get("ATTRVALUE")==null || "false".equals(attrMap.get("ATTRVALUE"))){
						throw new SystemException("集群已启用HA光纤存储,加入集群的主机必须挂载HA光迁存储,且存储在主机上在线!");
					}
		    	}
		    	// A host that passes the checks gets the cluster id and, if the cluster has a
		    	// default storage, a host_storage_mount relation to it, the same binding
		    	// createCluster makes for its optional host.
		    	grid.setAttribute(hostId, "host.clusterid", "String", clusterId);
		    	String defaultStarageId=clusterInfo.get("cluster.storage.defaultid");
		    	if(defaultStarageId!=null&&!"".equals(defaultStarageId.trim())){
		    		grid.addRelation(hostId, defaultStarageId,"host_storage_mount");
		    	}
		    	// The HA flags and storage path come from the cluster info read before the loop.
		    	KeepAliveListener.setHostHAConfCache(hostId, clusterInfo.get("cluster.ha.enable"),
		    			clusterInfo.get("cluster.ha.rebootselfable"),haFcStoragePath);   //缓存主机相关高可用开关
		    }
		    ClusterUpdate.updateMaxComputeRes(clusterId);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.clusterid"),resName, params.get("handlers_ip"), "集群添加主机",
					"实际参数："+params.toString(), "0", "",
					"");
			// Success is logged with status "0" before commit, as in the other write methods.
			trans.commit();
			return null;
		} catch (Exception e) {	
			trans.rollback();
			logger.error("集群添加主机业务层异常:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.clusterid"),resName, params.get("handlers_ip"), "集群添加主机",
					"实际参数："+params.toString(), "1", "",
					errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

}

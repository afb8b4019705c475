/*
 * Balances virtual machines across the hosts of each cluster, moving at most one VM per cluster on
 * each run. A run first switches clusters whose configured start hour has just begun into balance
 * mode. It then selects clusters in that mode that have at least two hosts with state '1'. For
 * each such cluster it ranks hosts by remaining capacity under the cluster's metric (vCPUs, live
 * free memory or allocated memory), takes the most loaded host that runs more than one VM, and
 * tries that host's VMs smallest first. A cluster whose pass migrates nothing is switched out of
 * balance mode, so balancing ends once no move is worth making.
 */
package com.cloud.resource.task;

import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmMigrate;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.systemlog.SystemLogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceMigrateTask extends TimerTask{

	public static final Logger log = LoggerFactory.getLogger(BalanceMigrateTask.class);
	/**
	 * Resolved once when the class loads; if the local host lookup fails it stays null, and every
	 * log record below is then written with a null address.
	 */
	private static String IPADDRESS;
	/**
	 * Filled lazily by getRefrenceService and kept for later runs; every helper below reads it, so
	 * it must be set before they are called.
	 */
	IGridData grid=null;
	IAlarmData alarmData=null;
	static {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			IPADDRESS=addr.getHostAddress();
		} catch (UnknownHostException e) {
			log.error("HA启动监听器，获取主机名失败");
		}
	}
	
	@Override
	public void run() {
		try{
			// Must come first: if a service lookup returns null, grid stays null and the first
			// query throws, which the catch below logs.
			getRefrenceService();
			// Runs before the cluster query, so a cluster whose start hour has just begun is
			// already balanced in this same run.
			checkAndSetBalance();
			List<String> clusterIds=getScheduleClusterIds();
			for(String clusterId:clusterIds){
				blanceSchedule(clusterId);
			}
		}catch(Exception ex){
			log.error("资源均衡调度自动迁移任务处理异常:",ex);
		}
	}
	/**
	 * 集群资源均衡调度调度
	 * @param clusterId
	 */
	private void blanceSchedule(String clusterId){
		Map<String, String> clusterInfo=grid.getResInfo(clusterId);
		// "cpunum" compares vCPU counts; any other value compares memory, matching the branches in
		// getLvcHostList and getVmIdsHostId.
		String firstOrderype=clusterInfo.get("cluster.balance.firstordertype");
		long preleavemem=Long.valueOf(clusterInfo.get("cluster.config.preleavemem"));
		List<Map> firstLeftList=getLvcHostList(clusterId);
		Map<String, Long> hostIdFirstValues=new HashMap<String, Long>();
		// Counted over all VMs regardless of cluster, so membership only means the host holds two
		// or more VMs in the model.
		List<String> moreRunHostIds=getMoreRunHostIds();//有多余1台虚机的主机列表
		String minLvcHostId=null;//剩余'优选指标'最少有虚机运行的集群主机
		long srcHostLeftFirstValue=0;
		// The host list is ascending by remaining metric, so the first host that also runs several
		// VMs is the most loaded source; a host with a single VM is never chosen, so its only VM
		// is never moved.
		for(Map hostValue:firstLeftList){
			String hostId=(String)hostValue.get("HOSTID");
			String firstvalue=(String)hostValue.get("FIRSTVALUE");
			// A distribution rate can make the value a decimal, e.g. 12.0 becomes 12; the fraction
			// is cut off, not rounded.
			if(firstvalue.indexOf(".")>0){
				firstvalue=firstvalue.substring(0, firstvalue.indexOf("."));
			}
			long firstLeftValue=Long.parseLong(firstvalue);
			hostIdFirstValues.put(hostId, firstLeftValue);
			if (minLvcHostId==null&&moreRunHostIds.contains(hostId)) {
				minLvcHostId=hostId;
				srcHostLeftFirstValue=firstLeftValue;
			}
		}
		// With no source host the list is empty, the loop is skipped, and the cluster is treated
		// as finished and switched off below.
		List<String> pvmList=getVmIdsHostId(minLvcHostId,firstOrderype);
		// Stays true unless a migration succeeds; every other way out of the loop, including the
		// gap check's break, turns balancing off for this cluster.
		boolean isClusterBalanceFinish=true;
		for(String vmId:pvmList){
			Map<String, String> vmInfo=grid.getResInfo(vmId);
			if (!"1".equals(vmInfo.get("vm.state"))) {//虚拟机状态非‘运行中’直接继续下一轮迭代
				continue;
			}
			long vmFirstValue=0;
			if ("cpunum".equals(firstOrderype)) {
				vmFirstValue=Long.valueOf(vmInfo.get("vm.vcpu.num"));
			}else{
				vmFirstValue=Long.valueOf(vmInfo.get("vm.memory.actual"));
			}
			String hostTarget=null;
			try {
				List<String> targetHostIds=DataUtil.findHostListByComputeAndStorageRes(vmInfo, clusterId, vmInfo.get("vm.storageid"));
				// Only the first candidate is tried; an empty candidate list throws here and is
				// handled by the catch like any lookup failure.
				hostTarget=targetHostIds.get(0);
				// The candidate can be the source host itself, meaning no other host fits this VM;
				// the next larger VM is then tried.
				if (minLvcHostId.equals(hostTarget)) {
					log.error("资源均衡调度-尝试将虚拟机"+vmId+"迁出,但无法找到符合条件的主机");
					SystemLogUtil.saveLog("system", vmId, vmInfo.get("vm.name"), IPADDRESS, "资源均衡调度-跨主机迁移", 
							"尝试将虚拟机"+vmId+"迁出,但无法找到符合条件的主机", "1","","无法找到符合条件的主机");
					continue;
				}
			} catch (Exception e) {
				log.error("资源均衡调度-尝试迁移虚拟机"+vmId+"时,寻找目标主机失败:"+e.getMessage());
				SystemLogUtil.saveLog("system", vmId, vmInfo.get("vm.name"), IPADDRESS, "资源均衡调度-跨主机迁移", 
						"尝试迁移虚拟机"+vmId+"时,寻找目标主机失败:"+e.getMessage(), "1","","寻找目标主机失败:"+e.getMessage());
				continue;
			}
			try {
				Map<String, Object> params=new HashMap<String, Object>();
				params.put("vm.id", vmId);
				params.put("vm.targetcluster", clusterId);
				params.put("vm.targethost", hostTarget);
				VmMigrate.validateVmMigrateToHost(params);
			} catch (Exception e) {
				log.error("资源均衡调度-尝试迁移虚拟机"+vmId+"至"+hostTarget+"时迁移业务校验不满足:"+e.getMessage());
				SystemLogUtil.saveLog("system", vmId, vmInfo.get("vm.name"), IPADDRESS, "资源均衡调度-跨主机迁移", 
						"尝试迁移虚拟机"+vmId+"至"+hostTarget+"时,不符合业务规范:"+e.getMessage(), "1","","不符合业务规范:"+e.getMessage());
				continue;
			}
			long targetHostLeftFirstValue=0;//目标主机'剩余优选指标'
			// Hosts without VMs in the cluster are absent from the ranked list, so their remaining
			// value is full capacity: the cpu count, or memory size minus preleavemem, with no
			// distribution rate applied.
			if (hostIdFirstValues.containsKey(hostTarget)) {
				targetHostLeftFirstValue=hostIdFirstValues.get(hostTarget);
			}else{
				Map<String,String> targetHostInfo =grid.getResInfo(hostTarget);
				if ("cpunum".equals(firstOrderype)) {
					targetHostLeftFirstValue=Long.valueOf(targetHostInfo.get("host.cpu.num"));
				}else{
					targetHostLeftFirstValue=Long.valueOf(targetHostInfo.get("host.mem.size"))-preleavemem;
				}
			}
			// Migrates only if the target's remaining value exceeds the source's by at least twice
			// the VM size. Example: source 2048, target 6144, VM 1024 gives 4096 >= 2048, so it
			// moves; with target 3000 the gap 952 falls short and the loop stops, treating the
			// cluster as balanced. A target with no VMs skips this check and the move proceeds.
			if(targetHostLeftFirstValue-srcHostLeftFirstValue<(vmFirstValue*2)){
				List<Map<String, String>> vmlist = grid.searchAttribute("vm.hostid", hostTarget);
				if(!vmlist.isEmpty()){
					SystemLogUtil.saveLog("system", vmId, vmInfo.get("vm.name"), IPADDRESS, "资源均衡调度-跨主机迁移", 
							"尝试迁移虚拟机"+vmId+"至"+hostTarget+"时,发现两主机剩余'优选指标'差值未达到迁移虚拟机的2倍,资源均衡调度在当前环境下已达最终状态", "1", "","尝试迁移虚拟机"+vmId+"至"+hostTarget+"时,发现两主机剩余'优选指标'差值未达到迁移虚拟机的2倍,资源均衡调度在当前环境下已达最终状态");
					break;
				}
			}
			//进行虚拟机迁移
			boolean vmMreateSuccess=migrateVmToHost(vmId,vmInfo.get("vm.name") ,vmInfo.get("vm.hostid"),hostTarget);
			// One success per cluster per run; the next run re-ranks hosts with fresh data before
			// moving another VM. A failed migration falls through to the next VM.
			if (vmMreateSuccess) {
				isClusterBalanceFinish=false;
				break;
			}
		}
		if (isClusterBalanceFinish) {
			// Clearing the type drops the cluster from getScheduleClusterIds until
			// checkAndSetBalance sets it to balance again at its start hour.
			grid.setAttribute(clusterId, "cluster.schedule.type","String","none");
			SystemLogUtil.saveLog("system", clusterId, clusterInfo.get("cluster.name"), IPADDRESS, "资源均衡调度完成", 
					 "集群资源均衡已达到最终状态,该集群资源均衡调度已自动关闭", "0", "","");
		}
	}
	/**
	 * 获取已经开启资源均衡调度的集群id列表
	 * @return
	 */
	private List<String> getScheduleClusterIds(){
		List<String> rsList=new ArrayList<String>();
		// Counts hosts with state '1' in each cluster in balance mode and keeps clusters with more
		// than one, so a source and a target can both exist; the result is read under the
		// upper-case key CLUSTERID.
		String sql="select clusterid from (select a.attrvalue clusterid,count(*) hostnum from modelattribute a left join modelattribute b on a.id=b.id"
				+" inner join modelattribute c on a.attrvalue=c.id"
				+" where a.attrname='host.clusterid' and b.attrname='host.state' and b.attrvalue='1' and c.attrname='cluster.schedule.type' and c.attrvalue='balance' group by clusterid) ft where ft.hostnum>1";
		List<Map>  list=grid.searchData(null, sql);
		for(Map map:list){
			rsList.add((String)map.get("CLUSTERID"));
		}
		return rsList;
	}
	private List<String> getVmIdsHostId(String hostId,String firstordertype){
		List<String> rsList=new ArrayList<String>();
		if (hostId==null) {
			return rsList;
		}
		// Adding 0 in the SQL turns the text attribute into a number, so VMs are ordered
		// numerically from smallest vCPU count or memory upward.
		if ("cpunum".equals(firstordertype)) {
			String sql="select a.id,(b.attrvalue+0) vmfirstvalue from modelattribute a,modelattribute b where a.id=b.id and b.attrname='vm.vcpu.num' and a.attrname='vm.hostid' and a.attrvalue=? order by vmfirstvalue";
			List<Map>  list=grid.searchData(new Object[]{hostId}, sql);
			for(Map map:list){
				rsList.add((String)map.get("ID"));
			}
			return rsList;
		}else{
			String sql="select a.id,(b.attrvalue+0) vmfirstvalue from modelattribute a,modelattribute b where a.id=b.id and b.attrname='vm.memory.actual'and a.attrname='vm.hostid' and a.attrvalue=? order by vmfirstvalue";
			List<Map>  list=grid.searchData(new Object[]{hostId}, sql);
			for(Map map:list){
				rsList.add((String)map.get("ID"));
			}
			return rsList;
		}
		
	}
	/**
	 * 从小到大排列的集群主机剩余资源 指标列表
	 * @param clusterId
	 * @return
	 */
	private List<Map> getLvcHostList(String clusterId){
		Map<String, String> clusterInfo=grid.getResInfo(clusterId);
		if ("cpunum".equals(clusterInfo.get("cluster.balance.firstordertype"))) {
			Float cpuDistRate=Float.valueOf(clusterInfo.get("cluster.config.cpudistrate"));
			// Remaining vCPUs = host.cpu.num x cpudistrate minus the vCPUs of the host's VMs in
			// this cluster; e.g. 16 cpus at rate 2.0 with 20 allocated gives 12.0. Only hosts with
			// state '1' and at least one VM in the cluster appear.
			String sql="select a1.attrvalue hostid, ((a3.attrvalue+0)*"+cpuDistRate+")-sum(a2.attrvalue+0) firstvalue from modelattribute a1,modelattribute a2,modelattribute a3,modelattribute a4,modelattribute a5 "
				+"where a3.id=a1.attrvalue and a5.id=a1.attrvalue and a1.id=a2.id and a1.id=a4.id and a1.attrname='vm.hostid' "
				+"and a2.attrname='vm.vcpu.num' and a3.attrname='host.cpu.num' and a5.attrname='host.state' and a5.attrvalue='1' and a4.attrname='vm.clusterid' and a4.attrvalue=? group by hostid order by firstvalue asc";
			return grid.searchData(new Object[] { clusterId }, sql);
		}else if ("memload".equals(clusterInfo.get("cluster.balance.firstordertype"))) {
			long preleavemem=Long.valueOf(clusterInfo.get("cluster.config.preleavemem"));
			// Uses live usage: (size minus used) divided by 1024 and floored, minus preleavemem,
			// taken only from samples newer than two minutes, so a host with no fresh sample is
			// left out.
			String hostMemLeftsizeSql="select m.machineid hostid, (floor((m.memory_size-m.memory_used)/1024)-"+preleavemem+") firstvalue from mem_db.m_machinedata_current m,modelattribute a where m.machineid=a.id and "
				+"m.machinetype='host' and m.ctime>date_sub(now(),interval 2 minute) and a.attrname='host.clusterid' and a.attrvalue=? order by firstvalue asc";
			return grid.searchData(new Object[] { clusterId }, hostMemLeftsizeSql);
		}else{ //默认按照内存大小执行的资源均衡
			Float memDistRate=Float.valueOf(clusterInfo.get("cluster.config.memdistrate"));
			long preleavemem=Long.valueOf(clusterInfo.get("cluster.config.preleavemem"));
			// Default: (host.mem.size minus preleavemem) x memdistrate minus the actual memory of
			// the host's VMs in this cluster.
			String runVmHostMemStatSql="select a1.attrvalue hostid, ((a3.attrvalue-"+preleavemem+")*"+memDistRate+")-sum(a2.attrvalue+0) firstvalue from modelattribute a1,modelattribute a2,modelattribute a3,modelattribute a4,modelattribute a5 "
				+"where a3.id=a1.attrvalue and a5.id=a1.attrvalue and a1.id=a2.id and a1.id=a4.id and a1.attrname='vm.hostid' "
				+"and a2.attrname='vm.memory.actual' and a3.attrname='host.mem.size' and a5.attrname='host.state' and a5.attrvalue='1' and a4.attrname='vm.clusterid' and a4.attrvalue=? group by hostid order by firstvalue asc";
			return grid.searchData(new Object[]{clusterId}, runVmHostMemStatSql);
		}
	}
	/**
	 * 获取虚拟机台数大于1台的主机id列表
	 * @return
	 */
	private List<String> getMoreRunHostIds(){
		
		ArrayList<String> hostIds=new ArrayList<String>();
		// Only non-empty vm.hostid values are grouped, so VMs without a host never count toward a
		// host.
		String sql="select hostid from (select attrvalue hostid,count(id) vms from modelattribute where attrvalue !=''"
				+" and attrname='vm.hostid' group by attrvalue) hvms where hvms.vms>1";
		List<Map> rsList=grid.searchData(new Object[0], sql);
		for (Map hostIdMap:rsList) {
			hostIds.add((String)hostIdMap.get("HOSTID"));
		}
		return hostIds;
	}
	
	private boolean migrateVmToHost(String vmId,String vmName,String currentHostId,String targetHostId){
		
		//记录流程开始
		String startId=SystemUtil.getUUID();
		// Saved with result '2'; its returned ID goes into logparams so the same record is updated
		// with the outcome.
		String logId=SystemLogUtil.saveLog("system", vmId,vmName, IPADDRESS, "资源均衡调度-跨主机迁移","资源均衡调度-将虚拟机"+vmId+"迁移至"+targetHostId, "2", startId, "");
		Map<String, Object> logparams=new HashMap<String, Object>();
		logparams.put("ID", logId);
		// Outside the try: a failure here propagates to run's catch with no log update and no lock
		// change.
		Map<String, String> targetHostMap=grid.getResInfo(targetHostId);
		try {
			// Marks the VM with vm.optlock 1 while the job runs; the finally block resets it to 0
			// whether the job succeeds or throws.
			grid.setAttribute(vmId, "vm.optlock", "Long", "1");
			Map<String,String>vmInfo =grid.getResInfo(vmId);
			Map<String,String> vmStorageMap =grid.getResInfo(vmInfo.get("vm.storageid"));
			@SuppressWarnings("unchecked")
			List<Map<String,String>> vdiskList =grid.searchRes("vdisk.vmid", vmId);
			Map<String, Object> jobparams=new HashMap<String, Object>();
			jobparams.put("targetHostId", targetHostId);
			jobparams.put("hostId", currentHostId);
			jobparams.put("vmId", vmId);
			jobparams.put("targetHostIp", targetHostMap.get("host.register.address"));
			jobparams.put("vmStorage", vmStorageMap);
			jobparams.put("vdiskList", vdiskList);
			Map<String, Object> jobargs=new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startId);
			// The last argument is one hour in milliseconds; if executeJob returns without
			// throwing, the migration counts as successful.
			JobRunUtil.executeJob("vmMigrateOnHost", jobargs, 1000*60*60);
			logparams.put("OPERATE_RESULT", "0");
		} catch (Exception e) {
			log.error("资源均衡调度-跨主机迁移异常:",e);
			// Falls back to the stack trace when the exception carries no message.
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			logparams.put("OPERATE_RESULT", "1");
			logparams.put("FAILURE_CAUSE", errorInfo);
			SystemLogUtil.updateLog(logparams);
			return false;
		}finally{
			// Runs on both paths, so on failure the record is written a second time with the same
			// values.
			SystemLogUtil.updateLog(logparams);
			grid.setAttribute(vmId, "vm.optlock", "Long", "0");
		}
		
		return true;
	}
	private void checkAndSetBalance(){
		// The start time is stored as an hour of the day, compared below with the current hour.
		String sql="select * from modelattribute where attrvalue!='' and attrvalue is not null and attrname='cluster.balance.starttime'";
		List<Map> list = grid.searchData(null, sql);
		for (Map map : list){
			String clusterId = (String) map.get("ID");
			String blanceTime = (String) map.get("ATTRVALUE");
			try{
				SimpleDateFormat hourDf = new SimpleDateFormat("yyyy-MM-dd HH");
				String hourStr=hourDf.format(new Date());
				// Example: start time 14 at 14:02 matches the hour and is within three minutes of
				// 14:00, so the cluster is set to balance; at 14:05 it is not. The switch happens
				// only if a run falls inside that window.
				if (blanceTime!=null && Integer.parseInt(hourStr.substring(11))==(Integer.parseInt(blanceTime))){
					long hourTime=hourDf.parse(hourStr).getTime();
					long curentTime=System.currentTimeMillis();
					if (curentTime<hourTime+1000*60*3){
						grid.setAttribute(clusterId, "cluster.schedule.type","String","balance");
					}
				}
			}catch(Exception ex){
				// A non-numeric start time only skips that cluster; the others are still checked.
				log.error("定时开启资源均衡异常:",ex);
			}
		}
	}
	
	private void getRefrenceService() {
		if (grid == null) {
			grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		}
		if (alarmData == null) {
			alarmData = (IAlarmData) Activator.getReferenceService(IAlarmData.class.getName());
		}
		if (grid == null||alarmData == null) {
			return;
		}
	}
}

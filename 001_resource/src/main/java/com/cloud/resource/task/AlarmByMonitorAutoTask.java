/*
 * Runs as a timer task that turns recent monitoring samples into load alarms and checks the free
 * space on each host's root partition. Each tick first resolves the alarm, monitor and system-code
 * services and keeps them in fields for later ticks. It then reads percentage thresholds from
 * global parameters and groups the current CPU and memory samples by machine id. A machine gets an
 * alarm only when every one of its samples reaches the threshold, and the alarm is relieved
 * otherwise. The disk check then raises or relieves a root-capacity alarm for each host.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IMonitorData;
import com.grid.gridinfo.ISysCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmByMonitorAutoTask extends TimerTask {
	
	public static final Logger log = LoggerFactory.getLogger(AlarmByMonitorAutoTask.class);
	/**
	 * 报警服务
	 */
	private IAlarmData alarmData;
	/**
	 * 监控服务
	 */
	private IMonitorData monitor;
	/**
	 * 系统代码服务
	 */
	private ISysCode sysCode;
	
	@Override
	public void run() {
		// An exception from the load check ends this tick here and also skips the disk check,
		// because the two run in sequence. This includes one caused by a service field that is
		// still null. Nothing is rethrown, so the timer keeps running later ticks.
		try {
			this.getRefrenceService();
			//负载告警处理
			this.getAlarmData();
			//检测主机根分区剩余容量
			this.getRootCapacity();
			log.debug("告警任务获取结束结束");
		} catch (Exception e) {
			log.error("负载告警任务处理异常：", e);
			e.printStackTrace();
		}
	}
	/**
	 * 计算主机根分区剩余容量
	 */
	private void getRootCapacity() {
		// Errors are logged here and not passed to run. A single bad row, with a missing or
		// non-numeric CAPACITY or ALLOCATION, stops the checks for all remaining hosts in this
		// tick.
		try {
			List<Map> hostDiskDatas = this.monitor.searchHostRootDisk();
			if(hostDiskDatas != null && hostDiskDatas.size() > 0) {
				for(Map hostDisk : hostDiskDatas) {
					long capacity = Long.parseLong((String)hostDisk.get("CAPACITY"));
					long allocation = Long.parseLong((String)hostDisk.get("ALLOCATION"));
					// The byte difference is turned into whole GiB by integer division, which
					// truncates. A capacity of 107374182400 minus an allocation of 102005473280
					// leaves 5368709120 bytes, which gives 5 and a relieve. 4.9 GiB free truncates
					// to 4 and raises the alarm.
					long residueCapacity = (capacity - allocation)/(1024 * 1024 * 1024);
					// The alarm is raised at level high with the same type text that the else
					// branch passes to autoRelieveAlarm, so keep both strings identical when
					// editing.
					if(residueCapacity < 5) {
						alarmData.saveAndupdateAlarm((String)hostDisk.get("MACHINEID"), "high", "主机", "主机根分区剩余容量过低", "主机根分区剩余容量大小低于5G,请及时扩容根分区大小", false);
					} else {
						this.alarmData.autoRelieveAlarm((String)hostDisk.get("MACHINEID"), "主机根分区剩余容量过低");
					}
				}
			}
		} catch (Exception e) {
			log.error("计算主机根分区剩余容量异常：", e);
		}
	}
	/**
	 * 根据采集数据生成告警数据
	 * 根据CPU内存各阀值生成告警
	 * @throws ParseException 
	 */
	private void getAlarmData() throws ParseException{
		Map<String,Object> params = new HashMap<String,Object>();
		//参数名称
		double hostCpu = 0;//物理主机cpu 
		double vmCpu =0;//虚拟机cpu
		double hostMem = 0;//物理物理内存
		double vmMem = 0;//虚拟机内存
		long loadAlarmTimeOut = 0;//时间
		double cpuUsedRateValue = 0;
		double memoryUsedRateValue = 0;
		String hostcpuMaxRate = this.sysCode.getGlobalParamValue("hostcpu_max_rate");
		// A missing or blank parameter leaves the threshold at 0, and then every machine of that
		// kind whose rate is non-negative gets the alarm. A value of "80" becomes 0.8, so the
		// samples must be on the same 0–1 scale for the comparison to hold.
		if(hostcpuMaxRate != null && !"".equals(hostcpuMaxRate.trim())) {
			hostCpu = Double.parseDouble(hostcpuMaxRate)/100;
		}
		String vmcpuMaxRate = this.sysCode.getGlobalParamValue("vmcpu_max_rate");
		if(vmcpuMaxRate != null && !"".equals(vmcpuMaxRate.trim())) {
			vmCpu = Double.parseDouble(vmcpuMaxRate)/100;
		}
		String hostmemMaxRate = this.sysCode.getGlobalParamValue("hostmem_max_rate");
		if(hostmemMaxRate != null && !"".equals(hostmemMaxRate.trim())) {
			hostMem = Double.parseDouble(hostmemMaxRate)/100;
		}
		String vmmemMaxRate = this.sysCode.getGlobalParamValue("vmmem_max_rate");
		if(vmmemMaxRate != null && !"".equals(vmmemMaxRate.trim())) {
			vmMem = Double.parseDouble(vmmemMaxRate)/100;
		}
		// The timeout defaults to 0 and is read up to three times. It is sent as the minute_diff
		// query parameter and is also written into each load alarm message. A non-numeric value
		// throws and ends the tick.
		if(this.sysCode.getGlobalParamValue("load_alarm_timeout") != null && !"".equals(this.sysCode.getGlobalParamValue("load_alarm_timeout").trim())) {
			loadAlarmTimeOut = Long.parseLong(this.sysCode.getGlobalParamValue("load_alarm_timeout"));
		}
		params.put("minute_diff", loadAlarmTimeOut);
		List<Map> monitorDatas = this.monitor.searchMachineCurrent(params);
		//查询实际告警数据，根据物理物理或虚拟机分别缓存cpu和内存信息
		Map<String,List<Double>> hostcpuMap = new HashMap<String,List<Double>>();//缓存物理主机cpu数据，
		Map<String,List<Double>> hostmemMap = new HashMap<String,List<Double>>();//缓存物理主机内存数据
		Map<String,List<Double>> vmcpuMap = new HashMap<String,List<Double>>();//虚拟机cpu数据
		Map<String,List<Double>> vmmemMap = new HashMap<String,List<Double>>();//虚拟机内存数据
		// Samples are grouped into one list per machine id for each of the four kinds. Rows whose
		// MACHINETYPE is neither host nor vm are dropped. A null rate, type or id field throws and
		// ends the whole method.
		if(monitorDatas != null && monitorDatas.size() > 0) {
			for(Map alramInfo : monitorDatas) {
				cpuUsedRateValue = Double.parseDouble(alramInfo.get("CPU_USED_RATE").toString());
				memoryUsedRateValue = Double.parseDouble(alramInfo.get("MEMORY_USED_RATE").toString());
				String machinetype = alramInfo.get("MACHINETYPE").toString();//主机类型
				String machineid = alramInfo.get("MACHINEID").toString(); //主机id
				if("host".equals(machinetype)) {
					//缓存物理主机cpu数据，
					if(!hostcpuMap.containsKey(machineid)){
						List<Double> cpulist = new ArrayList<Double>();
						cpulist.add(cpuUsedRateValue);
						hostcpuMap.put(machineid, cpulist);
					} else {
						List<Double> cpulist = hostcpuMap.get(machineid);
						cpulist.add(cpuUsedRateValue);
					}
					//缓存物理主机内存数据，
					if(!hostmemMap.containsKey(machineid)){
						List<Double> memlist = new ArrayList<Double>();
						memlist.add(memoryUsedRateValue);
						hostmemMap.put(machineid, memlist);
					}else{
						List<Double> memlist = hostmemMap.get(machineid);
						memlist.add(memoryUsedRateValue);
					}
				} else if("vm".equals(machinetype)) {
					if(!vmcpuMap.containsKey(machineid)){//缓存虚拟机cpu数据
						List<Double> cpulist = new ArrayList<Double>();
						cpulist.add(cpuUsedRateValue);
						vmcpuMap.put(machineid, cpulist);
					} else {
						List<Double> cpulist = vmcpuMap.get(machineid);
						cpulist.add(cpuUsedRateValue);
					}
					//缓存虚拟机内存数据，
					if(!vmmemMap.containsKey(machineid)){
						List<Double> memlist = new ArrayList<Double>();
						memlist.add(memoryUsedRateValue);
						vmmemMap.put(machineid, memlist);
					} else{
						List<Double> memlist = vmmemMap.get(machineid);
						memlist.add(memoryUsedRateValue);
					}
				}
			}
			//判断一段时间内，cpu都达到 负载告警阀值，告警数据加1
			for(String hostid : hostcpuMap.keySet()) {
				List<Double> cpulist =hostcpuMap.get(hostid);
				boolean flag = true;
				for(double cpurate : cpulist) {
					if(cpurate < hostCpu) {
						flag = false;
						this.alarmData.autoRelieveAlarm(hostid, "主机cpu长时间占用过高");
						break;
					}
				}
				if(flag) {
					this.alarmData.saveAndupdateAlarm(hostid, "medium", "主机", "主机cpu长时间占用过高", "主机连续" + loadAlarmTimeOut + "秒cpu利用率达到告警线" + hostcpuMaxRate + "%", false);
				}
			}
			//判断一段时间内，内存都达到 负载告警阀值，告警数据加1
			for(String hostid : hostmemMap.keySet()) {
				List<Double> memlist = hostmemMap.get(hostid);
				boolean flag = true;
				for(double memrate : memlist) {
					if(memrate < hostMem) {
						flag = false;
						this.alarmData.autoRelieveAlarm(hostid, "主机内存长时间占用过高");
						break;
					}
				}
				if(flag) {
					String alarmMsg = "物理主机连续" + loadAlarmTimeOut + "秒内存利用率达到告警线" + hostmemMaxRate + "%；当物理主机内存占满时，linux系统将自动触发out of memory保护，" +
							"将kill掉虚拟机以确保系统运转。处理建议：尽快迁出部分虚拟机以释放内存，同时将本集群的内存超分配比调低，以避免超额运行虚拟机。";
					this.alarmData.saveAndupdateAlarm(hostid, "medium", "主机", "主机内存长时间占用过高", alarmMsg, false);
				}
			}
			//判断一段时间内，cpu都达到 负载告警阀值，告警数据加1
			for(String vmid : vmcpuMap.keySet()) {
				List<Double> cpulist =vmcpuMap.get(vmid);
				boolean flag = true;
				for(double cpurate : cpulist) {
					if(cpurate < vmCpu) {
						flag = false;
						this.alarmData.autoRelieveAlarm(vmid, "虚拟机cpu长时间占用过高");
						break;
					}
				}
				if(flag) {//告警数量+1
					this.alarmData.saveAndupdateAlarm(vmid, "medium", "虚拟机", "虚拟机cpu长时间占用过高", "虚拟机连续" + loadAlarmTimeOut + "秒cpu利用率达到告警线" + vmcpuMaxRate + "%", false);
				}
			}
			//判断一段时间内，内存都达到 负载告警阀值，告警数据加1
			for(String vmid : vmmemMap.keySet()) {
				List<Double> memlist = vmmemMap.get(vmid);
				boolean flag = true;
				for(double memrate : memlist) {
					if(memrate < vmMem) {
						flag = false;
						this.alarmData.autoRelieveAlarm(vmid, "虚拟机内存长时间占用过高");
						break;
					}
				}
				if(flag) {//告警数量+1
					this.alarmData.saveAndupdateAlarm(vmid, "medium", "虚拟机", "虚拟机内存长时间占用过高", "虚拟机连续" + loadAlarmTimeOut + "秒内存利用率达到告警线" + vmmemMaxRate + "%", false);
				}
			}
		} else {
			log.debug("未找到告警数据");
		}
	}
	
	/**
	 * 得到相关服务类
	 */
	private void getRefrenceService(){
		//得到服务的引用
		if(this.alarmData == null) {
			// Each service is looked up only while its field is null. A service found once is
			// reused, and one still missing is looked up again on the next tick. Nothing here
			// fails when a lookup returns null.
			this.alarmData = (IAlarmData)Activator.getService(IAlarmData.class.getName());
		}
		if(this.monitor == null) {
			this.monitor = (IMonitorData)Activator.getService(IMonitorData.class.getName());
		}
		if(this.sysCode == null) {
			this.sysCode = (ISysCode)Activator.getService(ISysCode.class.getName());
		}
		if(this.alarmData != null && this.monitor != null && this.sysCode != null) {
			return;
		}
	}
	/**
	 * 获取时间戳
	 */
	private long getTimestamp(String sTime) throws ParseException{
		// Parses text in the yyyy-MM-dd HH:mm:ss pattern with the default time zone and returns
		// epoch milliseconds. A fresh formatter per call keeps SimpleDateFormat, which is not
		// thread-safe, from being shared. Unparseable text throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long lcc_time = 0;
		lcc_time = sdf.parse(sTime).getTime();
		return lcc_time;
	}
}

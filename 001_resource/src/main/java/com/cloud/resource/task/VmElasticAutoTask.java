/*
 * Runs on a timer and adjusts the CPU quota and memory of running elastic VMs in clusters whose
 * schedule type is elastic. For each VM it compares monitor usage rates against global percentage
 * thresholds loaded once from the "elastic_params" system codes. From these it decides whether to
 * grow, shrink or reset each resource. A VM is adjusted only when it was a candidate in the
 * previous round as well, and the adjustment uses this round's values. run collects this round's
 * candidates from all clusters into nextVmList and then makes them the previous round, vmList, for
 * the next run.
 */
package com.cloud.resource.task;

import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IMonitorData;
import com.grid.gridinfo.ISysCode;
import com.platform.util.SystemUtil;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmElasticAutoTask extends TimerTask{

    public static final Logger log = LoggerFactory.getLogger(VmElasticAutoTask.class);


    /**
     * The grid, monitor and system-code services are resolved lazily by getRefrenceService and
     * kept for later runs.
     */
    IGridData grid=null;

    IMonitorData monitor = null;

    ISysCode syscode = null;

    /**
     * Holds the previous round's candidates keyed by VM id, each with the parameters computed in
     * that round.
     */
    private Map<String,Map<String,String>> vmList = new HashMap<String,Map<String,String>>();

    /**
     * Collects this round's candidates from all clusters before they replace vmList.
     */
    private Map<String,Map<String,String>> nextVmList = new HashMap<String,Map<String,String>>();

    /**
     * Maps parameter LABEL to VALUE. The values are percentages, which the rules scale by 0.01 or
     * /100.
     */
    private Map<String,String> elastic_global_params = new HashMap<String,String>();


    @Override
    public void run() {
        if (MessageManager.sessionMap.isEmpty())
            return;
        getRefrenceService();
        // When the grid service is missing, the run returns before touching vmList, so the
        // previous round's candidates are kept.
        if (grid == null)
            return;

        //列出所有开启弹性调度的集群
        Map<String,String> searchParams = new HashMap<>();
        searchParams.put("cluster.schedule.type","elastic");
        List<Map<String,String>> clusters = grid.searchResByType(searchParams,"cluster");

        //若集群中存在正在运行的弹性虚拟机，则进行资源规整
        nextVmList = new HashMap<String,Map<String,String>>();
        for(Map<String,String> cluster: clusters) {
            elasticSchedule(cluster);
        }
        // After the swap, VMs that qualified this round become the previous round for the next
        // run.
        vmList = nextVmList;
    }

    private void elasticSchedule(Map<String,String> cluster){
        //列出集群下所有正在运行的弹性虚拟机
        Map<String,String> searchMap = new HashMap<>();
        searchMap.put("vm.clusterid",cluster.get("cluster.id"));
        searchMap.put("vm.elastic","true");
        searchMap.put("vm.state","1");
        List<Map<String,String>> runVmList = grid.searchResByType(searchMap,"vm");

        //存放弹性资源规整后需要资源调整的虚拟机
        Map<String,Map<String,String>> elasticVmList = new HashMap<String,Map<String, String>>();

        //遍历所有虚拟机进行资源规整
        for(Map<String,String> vm: runVmList){
            String vmId = vm.get("vm.id");
            String hostId = vm.get("vm.hostid");
            //获取虚拟机实时监控信息
            Map<String,String> vmMonitor = monitor.searchComputeCurrentData(vmId,"vm");
            // A skipped VM is absent from this round's candidates, so it has to qualify on two
            // consecutive rounds again.
            if(vmMonitor.size() ==0){
                log.error("未获取到虚拟机"+vm.get("vm.id")+"监控信息");
                continue;
            }
            Map<String,String> hostMonitor = monitor.searchComputeCurrentData(hostId,"host");
            if(hostMonitor == null || hostMonitor.get("MEMORY_SIZE") == null || hostMonitor.get("MEMORY_USED") == null){
                log.error("未获取到主机"+hostId+"监控信息");
                continue;
            }
            double vcpu_elasticrate = Double.valueOf(vm.get("vm.vcpu.elasticrate"));
            // The initial CPU fraction is requested vCPUs over vCPUs. For example, 2 of 4 gives
            // 0.5, which is the reset target below.
            double init_vcpu_elasticrate = Double.valueOf(vm.get("vm.vcpu.requestnum"))/Double.valueOf(vm.get("vm.vcpu.num"));
            double vcpu_rate = Double.valueOf(vmMonitor.get("CPU_USED_RATE"));
            double mem_rate = Double.valueOf(vmMonitor.get("MEMORY_USED_RATE"));
            double mem_max = Double.valueOf(vm.get("vm.memory.maxmem"));
            double mem_request = Double.valueOf(vm.get("vm.memory.requestmem"));
            double actual_mem = Double.valueOf(vm.get("vm.memory.actual"));
            double host_mem = Double.valueOf(hostMonitor.get("MEMORY_SIZE"));
            double host_used_mem = Double.valueOf(hostMonitor.get("MEMORY_USED"));
            // Host free memory is used only in the memory-growth check.
            double host_free_mem = Double.valueOf(host_mem - host_used_mem);
            double elastic_rate_vcpuelastic = Double.valueOf(elastic_global_params.get("elastic_rate_vcpuelastic"));
            double elastic_condition_vcpuextend = Double.valueOf(elastic_global_params.get("elastic_condition_vcpuextend"));
            double elastic_condition_vcpureduce = Double.valueOf(elastic_global_params.get("elastic_condition_vcpureduce"));
            double elastic_minrate_cpu = Double.valueOf(elastic_global_params.get("elastic_minrate_cpu"));
            double elastic_rate_memelastic = Double.valueOf(elastic_global_params.get("elastic_rate_memelastic"));
            double elastic_condition_memextend = Double.valueOf(elastic_global_params.get("elastic_condition_memextend"));
            double elastic_condition_memreduce = Double.valueOf(elastic_global_params.get("elastic_condition_memreduce"));
            double elastic_minrate_mem = Double.valueOf(elastic_global_params.get("elastic_minrate_mem"));

            Map<String,String> params = new HashMap<>();
            //扩CPU规则：
            double new_elasticrate_add = vcpu_elasticrate * (1+elastic_rate_vcpuelastic/100);
            //缩CPU规则
            double new_elasticrate_reduce = vcpu_elasticrate * (1-elastic_rate_vcpuelastic/100);
            // Grow CPU when headroom, (rate - usage) / rate as a percent, is at or below the
            // extend threshold. The grown rate must also keep headroom, plus 0.1, under the reduce
            // threshold so the next round does not shrink it. Example: rate 0.5, usage 0.45, step
            // 20, extend 20, reduce 50 gives headroom 10, new rate 0.6, and 0.6 - 0.45 + 0.1 =
            // 0.25 < 0.5, so the VM grows.
            if ((vcpu_elasticrate - vcpu_rate)/vcpu_elasticrate*100 <= elastic_condition_vcpuextend && new_elasticrate_add - vcpu_rate +0.1 < elastic_condition_vcpureduce*0.01){
                if(new_elasticrate_add>1){
                    new_elasticrate_add = 1;
                }
                // The quota is the fraction times 100000, capped at 1.0, so 0.6 becomes 60000.
                params.put("vcpu_quota",String.valueOf((int)(new_elasticrate_add * 100000)));
            }else if((vcpu_elasticrate - vcpu_rate)/vcpu_elasticrate*100 >= elastic_condition_vcpureduce && vcpu_rate > elastic_minrate_cpu * 0.01 && new_elasticrate_reduce - vcpu_rate -0.1 > elastic_condition_vcpuextend*0.01){
                params.put("vcpu_quota",String.valueOf((int)(new_elasticrate_reduce * 100000)));
            }else if(vcpu_rate < elastic_minrate_cpu * 0.01 && vcpu_elasticrate > init_vcpu_elasticrate){
                params.put("vcpu_quota",String.valueOf((int)(init_vcpu_elasticrate * 100000)));
            }
            //扩内存规则：
            double new_memsize_add = actual_mem * (1+elastic_rate_memelastic*0.01);
            //缩内存规则
            double new_memsize_reduce = actual_mem * (1-elastic_rate_memelastic*0.01);
            // Grow memory when usage reaches the extend threshold and the new size stays within
            // max memory. The usage ratio after growth, minus 0.1, must stay above the reduce
            // threshold. The added amount must also be below host free memory minus 800.
            if (mem_rate >= elastic_condition_memextend * 0.01 && new_memsize_add <= mem_max && actual_mem * mem_rate/new_memsize_add -0.1 > elastic_condition_memreduce * 0.01 && actual_mem * (elastic_rate_memelastic*0.01) < host_free_mem - 800){
                params.put("mem",String.valueOf((int)(new_memsize_add * 1024)));
            }else if(mem_rate <= elastic_condition_memreduce * 0.01 && mem_rate > elastic_minrate_mem * 0.01 && actual_mem * mem_rate/new_memsize_reduce + 0.1 < elastic_condition_memextend * 0.01){
                params.put("mem",String.valueOf((int)(new_memsize_reduce * 1024)));
            }else if(mem_rate < elastic_minrate_mem * 0.01 && actual_mem > mem_request){
                params.put("mem",String.valueOf((int)(mem_request * 1024)));
            }
            //参数中包含需要调整的资源类型，添加到需要调整的列表中。
            if(params.containsKey("vcpu_quota") || params.containsKey("mem")){
                params.put("vmId",vmId);
                params.put("hostId",hostId);
                elasticVmList.put(vmId,params);
            }
        }

        // An empty previous round means there is nothing to intersect with, so this round's
        // candidates are only stored. Both branches add them to nextVmList.
        if(vmList.size()!=0){
            //一轮扫描结束后，取两次都需要进行资源调整的虚拟机
            Map<String,Map<String,String>> temp = new HashMap<String,Map<String,String>>();
            // Keeps only VMs that were candidates last round and again now, using this round's
            // parameters.
            for(String key: vmList.keySet()){
                if(elasticVmList.containsKey(key)){
                    temp.put(key,elasticVmList.get(key));
                }
            }
            for(String key : temp.keySet()) {
                //生成日志ID并记录到数据库
                String startid = SystemUtil.getUUID();
                // The log is saved before the job runs, and its id is handed to the exception
                // handler if the job fails.
                String logId = SystemLogUtil.saveLog("system", temp.get(key).get("vmId"), temp.get(key).get("vmId"),
                        "system", "弹性调度虚拟机",
                        "实际参数：" + String.valueOf(temp.get(key)), "2", startid, "");
                try {
                    //执行定时任务
                    Map<String, Object> jobargs = new HashMap<>();
                    jobargs.put("vmInfo", temp.get(key));
                    jobargs.put("startid", startid);
                    // The job runs before the attributes are updated, so a thrown job leaves
                    // vm.vcpu.elasticrate and vm.memory.actual unchanged.
                    JobRunUtil.executeJob("vmElastic", jobargs);
                    //完成资源调整后更新资源弹性比例
                    if (temp.get(key).containsKey("vcpu_quota")) {
                        // Converts the quota back to a fraction, so 60000 is stored as 0.6.
                        grid.setAttribute(key, "vm.vcpu.elasticrate", "Long", String.valueOf(Double.valueOf(temp.get(key).get("vcpu_quota")) / 100000.0));
                    }
                    if (temp.get(key).containsKey("mem")) {
                        // Converts the memory value back by dividing by 1024 and truncating,
                        // undoing the *1024 applied when it was computed.
                        grid.setAttribute(key, "vm.memory.actual", "Long", String.valueOf((int) (Double.valueOf(temp.get(key).get("mem")) / 1024.0)));
                    }
                } catch (Exception e) {
                    log.error("弹性调度虚拟机业务层异常:", e);
                    DataUtil.handleExceptionAndSysLog(e, logId);
                }
            }
            //将这次检查的结果作为前一次结果存储下来，用于下一次查找两次都需要进行资源调整的虚拟机
            nextVmList.putAll(elasticVmList);
        }else{
            //首次：只保存本轮结果，下一轮再进行资源规整
            nextVmList.putAll(elasticVmList);
        }
    }

    /**
     * syscode and the parameters are loaded only once grid is available. elasticSchedule reads
     * monitor without checking it for null.
     */
    private void getRefrenceService() {

        if(grid==null){
            grid = (IGridData)Activator.getService(IGridData.class.getName());
        }
        if(monitor==null){
            monitor = (IMonitorData) Activator.getService(IMonitorData.class.getName());
        }
        if (grid==null){
            return;
        }
        if(syscode==null){
            syscode = (ISysCode)Activator.getService(ISysCode.class.getName());
        }
        // Parameters are loaded only while the map is empty, so later changes to the system codes
        // are not picked up once it is filled.
        if(elastic_global_params.size()==0){
            List<Map> elastic_params = syscode.getSysCodeList("elastic_params");
            for(Map param : elastic_params){
                elastic_global_params.put((String)param.get("LABEL"),(String)param.get("VALUE"));
            }
        }
    }
}

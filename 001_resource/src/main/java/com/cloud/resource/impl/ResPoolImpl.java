/*
 * Resource-pool service that reads resource data through the grid data service looked up from
 * Activator. It offers three things: one resource's details, a pool-wide statistics snapshot, and
 * a search by resource type. The statistics call combines the results of several private SQL
 * helpers into one map. Each public method that fails logs the error, records an operation log
 * with the caller's handlers and handlers_ip, and rethrows it as SystemException.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IResPool;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResPoolImpl implements IResPool {
    /**
     * 日志对象
     */
    private static final Logger logger = LoggerFactory.getLogger(ResPoolImpl.class);

    @Override
    public Map getResInfo(Map params) {
        Map result = new HashMap();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            // A missing resId makes toString throw inside the try, so it ends up as a
            // SystemException like any other failure.
            Map<String,String> resInfo = grid.getResInfo(params.get("resId").toString());
            // The raw attribute map is passed through DataUtil before it is returned under the key
            // "result".
            Map<String,String> fmap = DataUtil.addNametoResInfo(resInfo);
            result.put("result",fmap);
        } catch (Exception e) {
            logger.error("获取资源详细信息业务层异常：",e);
            // Some exceptions carry no message, so the stack trace is stored in the log instead.
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"),params.get("resId"),"",params.get("handlers_ip"),"获取资源详细信息","实际参数："+params.toString(),"1","",errorInfo);
            // Only the message is kept in the SystemException; the original exception is logged
            // above but not chained.
            throw new SystemException(e.getMessage());
        }
        return result;
    }

    @Override
    public Map resStatistics(Map params) {
        Map result = new HashMap();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {

            Map resMap = new HashMap();
            //查询资源类型统计
            Map resTypeCount = getResTypeCount();
            // Every count that is absent from a helper's result defaults to "0", so callers always
            // receive the full set of respool keys.
            resMap.put("respool.host.num",resTypeCount.get("host") == null ? "0" :resTypeCount.get("host"));
            resMap.put("respool.vm.num",resTypeCount.get("vm") == null ? "0" :resTypeCount.get("vm"));
            resMap.put("respool.netcard.num",resTypeCount.get("netcard") == null ? "0" :resTypeCount.get("netcard"));
            //查询资源状态统计
            Map resStateCount = getResStateCount();
            Object runVmNum = resStateCount.get("run_vm_num");
            resMap.put("respool.hostrun.num",resStateCount.get("run_host_num") != null ? resStateCount.get("run_host_num"):"0");
            resMap.put("respool.vmrun.num",runVmNum != null ? runVmNum :"0");
            resMap.put("respool.netcardused.num",resStateCount.get("used_netcard_num") == null ? "0" :resStateCount.get("used_netcard_num"));
            //计算资源属性总量
            Map resAttrSum = getResAttrSum();
            resMap.put("respool.hostcpu.num",resAttrSum.get("host_cpunum") == null ? "0" :resAttrSum.get("host_cpunum"));
            resMap.put("respool.hostmem.size",resAttrSum.get("host_memsize") == null ? "0" :resAttrSum.get("host_memsize"));
            resMap.put("respool.storage.size",resAttrSum.get("storage_size") == null ? "0" :resAttrSum.get("storage_size"));
            resMap.put("respool.storage.usedsize",resAttrSum.get("storage_usedsize") == null ? "0" :resAttrSum.get("storage_usedsize"));
            //计算各群集资源统计
            List clusterStat = getClusterStatistics();
            resMap.put("clusterlist",clusterStat);
            //计算vcpu和vmem的可用量与使用量（占用量）
            Map<String,String> vcpuAndVmem = getVcpuVmemStatistics();
            // getVcpuVmemStatistics swallows its own errors, so the vcpu and vmem keys may simply
            // be missing from the result while everything else is still returned.
            resMap.putAll(vcpuAndVmem);
            //计算各存储资源统计
            List<Map<String,String>> storageList = grid.searchResByType(null,"storage");
            List storageStat = new ArrayList();
            // Storage fields default to an empty string rather than "0", unlike the pool totals
            // above.
            for(Map<String,String> storageInfo:storageList) {
                Map map = new HashMap();
                map.put("storage.id",storageInfo.get("storage.id") == null ? "" : storageInfo.get("storage.id"));
                map.put("storage.name",storageInfo.get("storage.name") == null ? "" : storageInfo.get("storage.name"));
                map.put("storage.size",storageInfo.get("storage.size") == null ? "" : storageInfo.get("storage.size"));
                map.put("storage.usedsize",storageInfo.get("storage.usedsize") == null ? "" : storageInfo.get("storage.usedsize"));
                storageStat.add(map);
            }
            resMap.put("storagelist",storageStat);

            //计算Vswitch下面portgroup数量统计
            List vswitchStat = getVswitchStatistics();
            resMap.put("vswitchlist",vswitchStat);
            result.put("result",resMap);
        } catch (Exception e) {
            logger.error("资源池资源统计业务层异常：",e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"),params.get("resId"),"",params.get("handlers_ip"),"资源池资源统计","实际参数："+params.toString(),"1","",errorInfo);
            throw new SystemException(e.getMessage());
        }
        return result;
    }

    private Map<String,String> getVcpuVmemStatistics(){
        Map<String,String> resMap = new HashMap<String,String>();
        //统计可用量
        try {
            // attrvalue+0 makes the text attributes sum as numbers. Each host's CPU and memory are
            // multiplied by the distribution rates of the cluster that host.clusterid points to.
            // For example, a host with 8 CPUs in a cluster with a CPU rate of 2 adds 16 vcpus.
            String sql_available = "select sum((hostcpu.attrvalue+0)*(cpudis.attrvalue+0)) vcpus,sum((hostmem.attrvalue+0)*(memdis.attrvalue+0)) vmems from modelattribute hostcpu,modelattribute hostmem,modelattribute hostclu,modelattribute cpudis,modelattribute memdis where hostcpu.id=hostmem.id and hostcpu.id=hostclu.id and cpudis.id=memdis.id and hostcpu.id=hostclu.id and hostclu.attrvalue=cpudis.id and hostcpu.attrname='host.cpu.num' and hostmem.attrname='host.mem.size' and hostclu.attrname='host.clusterid' and cpudis.attrname='cluster.config.cpudistrate' and memdis.attrname='cluster.config.memdistrate'";
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            List<Map> availableList = grid.searchData(null, sql_available);
            // An aggregate without GROUP BY yields one row. The size check only guards against an
            // empty result, and the keys come back upper-cased from searchData.
            if(availableList.size() == 1){
                resMap.put("respool.vcpu.available",(String)availableList.get(0).get("VCPUS"));
                resMap.put("respool.vmem.available",(String)availableList.get(0).get("VMEMS"));
            }
            //统计占用量
            String sql_use = "select sum(vmcpu.attrvalue) vcpuuse,sum(vmmem.attrvalue) vmemuse from modelattribute runvm,modelattribute vmcpu,modelattribute vmmem where runvm.id=vmcpu.id and runvm.id=vmmem.id and runvm.ATTRNAME='vm.state' and runvm.attrvalue='1' and vmcpu.attrname='vm.vcpu.num' and vmmem.attrname='vm.memory.actual'";
            List<Map> usedList = grid.searchData(null, sql_use);
            if(usedList.size() == 1){
                resMap.put("respool.vcpu.used",(String)usedList.get(0).get("VCPUUSE"));
                resMap.put("respool.vmem.used",(String)usedList.get(0).get("VMEMUSE"));
            }
        } catch (Exception e) {
            logger.error("统计vcpu和vmem可用量与使用量异常：",e);
        }
        return resMap;
    }

    /**
     * 查询各种资源统计信息：如主机数、虚机数、网卡数等
     *
     * @return Map
     */
    private Map getResTypeCount() {
        Map<String,String> rsMap = new HashMap<String,String>();
        String sql = "select subtype,count(id) countsize from modelelement group by subtype";
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<Map> list =  grid.searchData(null, sql);
        for(Map map : list){
            // The result has one entry per element subtype. Counts arrive as strings keyed by
            // upper-case column names.
            rsMap.put((String)map.get("SUBTYPE"), (String)map.get("COUNTSIZE"));
        }
        //虚机总数统计排除模板虚机
        long vmTempCountNum =	grid.getResCountByAttr("vm.istemplate", "true");
        // Template VMs are also elements of subtype vm, so their count is subtracted. For example,
        // 10 vm elements with 3 templates gives "7". This only happens when a vm count exists.
        if(vmTempCountNum > 0 && rsMap.containsKey("vm")){
            String oldVmnum = rsMap.get("vm");
            rsMap.put("vm", Long.toString(Long.parseLong(oldVmnum)-vmTempCountNum));
        }
        long netcardCountNum =	grid.getResCountByAttr("netcard.type", "netcard");
        // The netcard entry is always replaced by the count of netcard.type=netcard attributes,
        // whatever the subtype grouping produced.
        rsMap.put("netcard", Long.toString(netcardCountNum));
        return rsMap;
    }

    /**
     * 查询主机、虚机、网卡状态统计信息:开机数、已使用网卡数.
     *
     * @return Map
     */
    private Map getResStateCount(){
        Map rsMap = new HashMap();
        // A state value of '1' counts as running. A network card counts as used when its
        // netcard.use.type is non-empty. The query returns at most one row per attribute name.
        String sql = "select attrname,count(id) countsize from modelattribute where (attrvalue='1' and attrname='host.state') or (attrvalue='1' and attrname='vm.state')  or (attrvalue<>'' and   attrname='netcard.use.type')  group by attrname";

        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<Map> list = grid.searchData(null, sql);
        // Attribute names are mapped to the internal keys that resStatistics reads; rows with any
        // other name are ignored.
        for(Map map : list){
            if("host.state".equals(map.get("ATTRNAME"))){
                rsMap.put("run_host_num", map.get("COUNTSIZE"));
            }else if("vm.state".equals(map.get("ATTRNAME"))){
                rsMap.put("run_vm_num", map.get("COUNTSIZE"));
            }else if("netcard.use.type".equals(map.get("ATTRNAME"))){
                rsMap.put("used_netcard_num", map.get("COUNTSIZE"));
            }
        }

        return rsMap;
    }

    /**
     * 查询分配的CPU总量、内存总量、存储总量统计信息.
     *
     * @return Map
     */
    private Map getResAttrSum(){
        Map rsMap = new HashMap();
        // Storage with the id mirrors_storage is left out of the capacity totals. Host CPU and
        // memory are summed over all hosts.
        String sql = "select attrname,sum(attrvalue+0) countsize from modelattribute where attrname='host.cpu.num' or  attrname='host.mem.size' or (id<>'mirrors_storage' and attrname in ('storage.size','storage.usedsize'))  group by attrname";

        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<Map> list = grid.searchData(null, sql);
        for(Map map : list){
            if("host.cpu.num".equals(map.get("ATTRNAME"))){
                rsMap.put("host_cpunum", map.get("COUNTSIZE"));
            }else if("host.mem.size".equals(map.get("ATTRNAME"))){
                rsMap.put("host_memsize", map.get("COUNTSIZE"));
            }else if("storage.size".equals(map.get("ATTRNAME"))){
                rsMap.put("storage_size", map.get("COUNTSIZE"));
            }else if("storage.usedsize".equals(map.get("ATTRNAME"))){
                rsMap.put("storage_usedsize", map.get("COUNTSIZE"));
            }
        }
        return rsMap;
    }

    /**
     * 每个群集中主机数、虚机数
     *
     * @return List
     */
    private List<Map> getClusterStatistics(){
        List rsList = new ArrayList();
        // Each subquery right-joins the clusters, so a cluster with no hosts or no VMs still
        // appears with a count of 0 (count(a.id) skips the null rows). The VM subquery drops any
        // attribute row belonging to a template VM before joining. The two counts are then matched
        // on cluster id.
        String sql = "select hostcount.*,vmcount.vmnum from (select m.id,m.name, count(a.id) hostnum from modelattribute a right join modelelement m on a.attrvalue=m.id and attrname='host.clusterid' where m.subtype='cluster' group by m.id,m.name) hostcount, (select m.id,m.name, count(a.id) vmnum from (select * from modelattribute att where not exists(select id from modelattribute where att.id=id and attrname='vm.istemplate' and attrvalue='true')) a  right join modelelement m on a.attrvalue=m.id and attrname='vm.clusterid'  where m.subtype='cluster' group by m.id,m.name) vmcount  where hostcount.id=vmcount.id";

        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<Map> list = grid.searchData(null, sql);
        Map resMap = null;
        // Each result row becomes one cluster map, keeping the row order from the query.
        for(Map map : list){
            resMap = new HashMap();
            resMap.put("cluster.id",map.get("ID"));
            resMap.put("cluster.name",map.get("NAME"));
            resMap.put("cluster.host.num",map.get("HOSTNUM"));
            resMap.put("cluster.vm.num",map.get("VMNUM"));
            rsList.add(resMap);
        }
        return rsList;

    }

    /**
     * vswitch统计，尤其是portgroup
     * @return List
     */
    private List<Map> getVswitchStatistics(){
        List rsList = new ArrayList();
        // Each row counts the attributes of one name whose value equals the vswitch id. The right
        // join keeps vswitches with no such attributes as a row with a null attrname. Ordering by
        // id keeps all rows of one vswitch together.
        String sql = "select m.id,m.name,a.attrname,count(a.id) countsize from modelattribute a right join modelelement m on a.attrvalue=m.id where  m.subtype='vswitch' group by m.id,m.name,a.attrname order by m.id";
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<Map> list = grid.searchData(null, sql);
        String vswitchId = null;
        Map resMap = null;
        for(Map map : list){
            // A new map starts whenever the id changes. This relies on the ORDER BY; unordered
            // rows would split one vswitch into several entries.
            if(vswitchId == null || !vswitchId.equals(map.get("ID"))){
                vswitchId = map.get("ID").toString();
                resMap = new HashMap();
                rsList.add(resMap);
                resMap.put("vswitch.id",vswitchId);
                resMap.put("vswitch.name",map.get("NAME"));
            }
            // Only portgroup references set the count. A vswitch with no port groups has no
            // vswitch.portgroup.num key at all, rather than 0.
            if("portgroup.vswitchid".equals(map.get("ATTRNAME"))){
                resMap.put("vswitch.portgroup.num",map.get("COUNTSIZE"));
            }

        }
        return  rsList;
    }


    /* (non-Javadoc)
     * @see com.cloud.resource.IResPool#search(java.util.Map)
     */
    @Override
    public Map<String, Object> search( Map<String, String> searchParams){
        Map result = new HashMap();
        String resType = "";
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        try {
            //获取查询的属性
            for(Map.Entry<String, String> entry:searchParams.entrySet()) {
            	   String key = entry.getKey();
                if(!"handlers".equals(key)&&!"handlers_ip".equals(key)) {
                	  // A key with no dot makes indexOf return -1, so substring throws and the
                	  // call fails as a SystemException. If no other keys are present, resType
                	  // stays empty.
                	  resType = key.substring(0, key.indexOf("."));
                	  break;
                }
            }
            //查询资源
            List<Map<String,String>> resultList = grid.searchResByType(searchParams,resType);
            result.put("result",resultList);
        } catch (Exception e) {
            logger.error("查询资源信息业务层异常：",e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(searchParams.get("handlers"),searchParams.get("resId"),"",searchParams.get("handlers_ip"),"查询资源信息","实际参数："+searchParams.toString(),"1","",errorInfo);
            throw new SystemException(e.getMessage());
        }
        return result;
    }

}

/*
 * Manages application resources kept in the grid through IGridData. It can search, create, rename
 * or re-describe and delete them, and it offers two read-only views of an application's virtual
 * machines. The create, modify and delete methods run inside a TRANSWORD transaction. That
 * transaction commits after the success log entry; on any exception it rolls back, and the method
 * writes a status "1" log entry and throws SystemException. The read-only views find the
 * application's VMs through their vm.appid attribute, then follow each VM to its disks, share
 * disks and network cards.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IApp;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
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

public class AppImpl implements IApp {

    private static final Logger logger = LoggerFactory
            .getLogger(AppImpl.class);

    @Override
    public Map<String, Object> searchApps(Map<String, String> params) {
        IGridData grid = (IGridData) Activator
                .getReferenceService(com.grid.gridinfo.IGridData.class
                        .getName());
        Map<String, Object> resMap = new HashMap<String, Object>();
        String handlers = params.get("handlers");
        String handlersIp = params.get("handlers_ip");
        try {
            // 获取所有的应用信息
            if (params.containsKey("page.startnum")
                    || params.containsKey("page.everypagenum")) {
                // Either paging key selects the paged search, which receives the whole map.
                // Otherwise the operator keys are removed and the remaining keys serve as fuzzy
                // filters.
                resMap = grid.searchResForPage(params, "app");
            } else {
                params.remove("handlers_ip");
                params.remove("handlers");
                List<Map<String, String>> list = grid.searchResBylike(params,
                        "app");
                resMap.put("result", list);
            }
            return resMap;
        } catch (Exception e) {
            logger.error("查询应用业务层异常：", e);
            String errorInfo = e.getMessage() != null ? e.getMessage()
                    : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(handlers, "", "",
                    handlersIp, "查询应用",
                    "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
    }

    @Override
    public Map<String, Object> createApp(Map<String, Object> params) {

        // 定义变量
        String handlers = "";
        String handlers_ip = "";
        String id = "";
        String name = "";
        String desc = "";

        ITransactionManager trans = DatabaseUtil
                .getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // 获取参数
            handlers = (String) params.get("handlers");
            handlers_ip = (String) params.get("handlers_ip");
            name = (String) params.get("app.name");
            desc = (String) params.get("app.desc");

            // 校验参数
            ResParamUtil.checkNameLimitParam("应用名称", name, "app");

            // The name is checked against the rules for the "app" type and the description's
            // length is checked before the transaction starts, so a rejected request adds nothing.
            ResParamUtil.checkLenthParam("应用描述", desc);

            // 获取连接
            IGridData grid = (IGridData) Activator
                    .getReferenceService(com.grid.gridinfo.IGridData.class
                            .getName());
            // 开启事务
            trans.start();

            // 添加应用类型资源
            id = grid.addRes(name, "app", desc);

            // The success entry is written before commit, so an exception from the log call also
            // leads to rollback.
            SystemLogUtil.saveLog(handlers, id, name, handlers_ip,
                    "创建应用", "实际参数：" + params.toString(), "0", "", "");

            // 提交事务
            trans.commit();

            // 处理返回参数
            Map<String, Object> resultMap = new HashMap<String, Object>();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            // The new id from addRes is the only data returned, shaped as {"result": {"app.id":
            // id}}.
            dataMap.put("app.id", id);
            resultMap.put("result", dataMap);
            return resultMap;
        } catch (Exception e) {
            trans.rollback();
            logger.error("添加应用业务层异常：", e);
            String errorInfo = e.getMessage() != null ? e.getMessage()
                    : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(handlers, id, name, handlers_ip, "创建应用", "实际参数："
                    + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }

    }

    @Override
    public Map<String, String> modifyApp(Map<String, Object> params) {
        String id = null;
        Map<String, String> appInfo = null;
        ITransactionManager trans = DatabaseUtil
                .getTransaction(DatabaseUtil.TRANSWORD);
        try {
            // 开启事务
            trans.start();

            // 创建连接
            IGridData grid = (IGridData) Activator
                    .getReferenceService(com.grid.gridinfo.IGridData.class
                            .getName());
            id = (String) params.get("app.id");
            // 检查是否存在此应用
            appInfo = grid.getResInfo(id);

            // The stored info is read before checkResId validates the id. That info supplies the
            // current name for the comparison below.
            ResParamUtil.checkResId("应用编号", params.get("app.id"));

            Object name = params.get("app.name");
            // 修改应用名称，名称变化时校验名称
            if (params.containsKey("app.name")) {
                // The name rule applies only when the name changes. Resending "web" for an app
                // already named "web" skips the check, but the attribute is still written.
                if (!(name.equals(appInfo.get("app.name")))) {
                    ResParamUtil.checkNameLimitParam("应用名称", params
                            .get("app.name"), "app");
                }
                grid.setAttribute(params.get("app.id").toString(), "app.name",
                        "String", ((String) params
                                .get("app.name")));
            }
            // 判断应用描述是否存在
            if (params.containsKey("app.desc")) {
                // The description is length-checked and written only when its key is present, and
                // absent keys leave their attributes untouched.
                ResParamUtil.checkLenthParam("应用描述", params.get("app.desc"));
                // 修改应用描述
                grid.setAttribute(params.get("app.id").toString(), "app.desc",
                        "String", ((String) params
                                .get("app.desc")));
            }

            SystemLogUtil.saveLog(params.get("handlers"), params
                    .get("app.id"), "", params.get("handlers_ip"),
                    "修改应用", "实际参数：" + params.toString(), "0", "", "");

            // 提交事务
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("修改应用信息业务层异常：", e);
            String errorInfo = e.getMessage() != null ? e.getMessage()
                    : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), params
                    .get("app.id"), "", params.get("handlers_ip"),
                    "修改应用", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        // Returns null on success.
        return null;
    }

    @Override
    public Map<String, String> deleteApp(Map<String, Object> params) {
        // 开启事务
        ITransactionManager trans = DatabaseUtil
                .getTransaction(DatabaseUtil.TRANSWORD);
        Map resInfo = null;
        try {
           trans.start();


            // 创建连接
            IGridData grid = (IGridData) Activator
                    .getReferenceService(com.grid.gridinfo.IGridData.class
                            .getName());
            // 检查是否存在此应用
            ResParamUtil.checkResId("应用编号", params.get("app.id"));
            // 检查此应用是否关联虚拟机
           resInfo = grid.getResInfo((String) params.get("app.id"));

            // Deletion is refused while any VM has this id in vm.appid. The check and the delete
            // run in the same transaction.
            List<Map> vmList = grid.searchAttribute(
                    "vm.appid", params.get(
                            "app.id").toString());
            if (!vmList.isEmpty()) {
                throw new SystemException("已关联虚拟机,不能删除");
            }

            // 删除应用
            grid.deleteResInfo(params.get("app.id").toString());

            // The name read before the deletion goes into the log, because the resource is already
            // deleted at this point.
            SystemLogUtil.saveLog(params.get("handlers"), params
                    .get("app.id"), resInfo.get("app.name"),
                    params.get("handlers_ip"), "删除应用",
                    "实际参数：" + params.toString(), "0", "", "");

            // 提交事务
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("删除应用业务层异常:", e);
            String errorInfo = e.getMessage() != null ? e.getMessage()
                    : SystemUtil.getStackTrace(e);
            // resInfo is null when the failure came before it was read, so an empty name is logged
            // instead.
            SystemLogUtil.saveLog(params.get("handlers"), params
                    .get("app.id"),
                   resInfo!=null ? resInfo.get("app.name") : "",
                    params.get("handlers_ip"), "删除应用",
                    "实际参数：" + params.toString(), "1", "", errorInfo);

            throw new SystemException(e.getMessage());
        }
        return null;
    }

   @Override
   public Map<String, String> statisticsData(Map<String, Object> params) {
       // Every counter starts at zero, so an app without VMs reports zeros for all counts.
       String id = "";
       int clustersize = 0;
       int vmsize = 0;
       long vcpusize = 0;
       long memsize = 0;
       long disksize = 0;
       long runsize = 0;
        Map<String, String> map = new HashMap<String, String>();
        try {

            // 创建连接
            IGridData grid = (IGridData) Activator
                    .getReferenceService(com.grid.gridinfo.IGridData.class
                            .getName());
            id = (String) params.get("app.id");
            ResParamUtil.checkResId("应用编号", id);
            List<Map<String, String>> vmList = grid.searchRes("vm.appid", id);
            Map<String, String> cmap = new HashMap<String,String>();
            if(!vmList.isEmpty())
            {
                for(Map<String, String> m: vmList) {
                    // cmap serves as a set of distinct cluster ids. VMs with no cluster id share
                    // the single null key and count as one cluster.
                    String cname =m.get("vm.clusterid");
                    String state =m.get("vm.state");
                    if(cmap.get(cname)==null)
                        cmap.put(cname, cname);
                    // Only a vm.state of "1" counts as running.
                    if("1".equals(state))
                        runsize ++;
                    Object vcpu = m.get("vm.vcpu.num");
                    Object mem = m.get("vm.memory.actual");
                    // A missing vCPU or memory value counts as 0. A value that is not a whole
                    // number makes Long.valueOf throw, which ends in SystemException.
                    vcpusize += Long.valueOf(String.valueOf(vcpu==null?0:(Comparable<String>)m.get("vm.vcpu.num")));
                    memsize += Long.valueOf(String.valueOf(mem==null?0:(Comparable<String>)m.get("vm.memory.actual")));
                    // Disk size is summed over every vdisk whose vdisk.vmid is this VM, which
                    // takes one grid query per VM.
                    List<Map<String,String>> diskList = grid.searchRes("vdisk.vmid", m.get("vm.id"));
                    for(Map<String,String> d : diskList) {
                         Object disk = d.get("vdisk.size");
                         disksize += Long.valueOf(String.valueOf(disk==null?0:(Comparable<String>)d.get("vdisk.size")));
                    }
                }
                vmsize = vmList.size();
                if(cmap.size()>0)
                    clustersize = cmap.size();
            }

            // Example: two VMs in cluster c1 with 2 and 4 vCPUs, one of them in state "1", give
            // cluster.num 1, vm.num 2, vmrun.num 1 and vmcpu.num 6, all as strings.
            map.put("app.id", id);
            map.put("app.cluster.num", String.valueOf(clustersize));
            map.put("app.vm.num", String.valueOf(vmsize));
            map.put("app.vmrun.num", String.valueOf(runsize));
            map.put("app.vmcpu.num", String.valueOf(vcpusize));
            map.put("app.vmmem.num", String.valueOf(memsize));
            map.put("app.vmdisk.size", String.valueOf(disksize));

            // The statistics are wrapped under "result", and the raw Map type lets this nested map
            // come back from a method declared to return Map<String,String>.
            Map m =new HashMap<String,Object>();
            m.put("result",map);
            return m;
            
        } catch (Exception e) {
                    // Failures here are neither logged nor written to the system log; only the
                    // message is carried into the SystemException.
                    throw new SystemException(e.getMessage());
        }
    }

    @Override
    public Map<String, String> topologyData(Map<String, Object> params) {
        String id = "";
        Map map=new HashMap<String,Object>();
        try {

            // 创建连接
            IGridData grid = (IGridData) Activator
                    .getReferenceService(com.grid.gridinfo.IGridData.class
                            .getName());
            id = (String) params.get("app.id");
            ResParamUtil.checkResId("应用编号", id);
            List<Map<String, String>> vmList = grid.searchRes("vm.appid", id);
            List<Map<String, String>> allportgroups = new ArrayList<Map<String, String>>();
            List<Map<String, String>> allsharedisks = new ArrayList<Map<String, String>>();
            Map<String, String>portgroupIds = new HashMap<String, String>();
            List<Map<String, Object>>vmsharediskrels = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>>vmportgrouprels = new ArrayList<Map<String, Object>>();
            Map<String, String>sharediskIds = new HashMap<String, String>();
            // For each VM, share disks and port groups are collected twice: per VM for the
            // relation lists, and once overall, without repeats by id, for the node lists.
            for(Map vm : vmList) {
                String vmId = vm.get("vm.id").toString();
                Map<String, Object>vmsharediskrel=new HashMap<String, Object>();
                // Share disks come from the vm_sharedisk_mount relation, and the first map seen
                // for each vdisk.id goes into allsharedisks.
                List<Map<String, String>> sharedisks = grid.searchResById1(vmId,"vm_sharedisk_mount");
                for(Map<String,String>sharedisk:sharedisks) {
                    if(!sharediskIds.containsKey(sharedisk.get("vdisk.id")))
                        allsharedisks.add(sharedisk);
                    sharediskIds.put(sharedisk.get("vdisk.id"), sharedisk.get("vdisk.id"));
                    
                }
                vmsharediskrel.put("vm.id",vmId);
                vmsharediskrel.put("sharedisks", sharedisks);
                vmsharediskrels.add(vmsharediskrel);
                List<Map<String, String>> vmnetcardrels = grid.searchRes("vnic.vmid", vmId);
                Map<String, Object>vmportgrouprel=new HashMap<String, Object>();
                List<Map<String, String>> portgroups = new ArrayList<Map<String, String>>();
                for(Map netcard :vmnetcardrels) {
                    // Each NIC's port group is fetched by vnic.portgroupid. A VM with two NICs on
                    // pg1 lists pg1 twice in its own list but only once in allportgroups.
                    Map<String, String>portgroup =grid.getResInfo(netcard.get("vnic.portgroupid").toString());
                    if(!portgroupIds.containsKey(portgroup.get("portgroup.id")))
                        allportgroups.add(portgroup);
                    portgroups.add(portgroup);
                    portgroupIds.put(portgroup.get("portgroup.id"), portgroup.get("portgroup.id"));
                }
                vmportgrouprel.put("vm.id", vmId);
                vmportgrouprel.put("portgroups", portgroups);
                vmportgrouprels.add(vmportgrouprel);
            }
            
            // The result holds the VMs, the unique share disks, the unique port groups and the two
            // per-VM relation lists.
            map.put("app.vms", vmList);
            map.put("app.sharedisks", allsharedisks);
            map.put("app.portgroups", allportgroups);
            map.put("app.vmsharedisk.rel", vmsharediskrels);
            map.put("app.vmportgroup.rel", vmportgrouprels);

            Map m =new HashMap<String,Object>();
            m.put("result",map);
            return m;
            
        } catch (Exception e) {
                    // As in statisticsData, only the exception message is rethrown, with no log
                    // entry.
                    throw new SystemException(e.getMessage());
        }
    }

}

package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.impl.fun.VmInstall;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.xml.domain.VMDomain;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmImpl implements IVm {
    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    /**
     * Installs a new VM: validates the parameters, picks a host, checks SR-IOV and PCI resources,
     * saves the VM to the database and runs the install job.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> install(Map params) {
        String vmId = null;
        String domainxml = null;
        IGridData grid = getGridData();
        String scheduleHostId = null;
        boolean sriov = false;
        String uuid = null;
        int sriov_nic = 0;
        Map<String, Object> special = new HashMap<String, Object>();
        Map<String, String> host = null;
        try {
            VmInstall.validateVmBuildParams(params);

            Map<String, String> vmInfo = new HashMap<String, String>();
            vmInfo.put("vm.vcpu.num",      (String) params.get("vm.vcpu.requestnum"));
            vmInfo.put("vm.memory.actual", (String) params.get("vm.memory.requestmem"));
            vmInfo.put("vm.memory.maxmem", (String) params.get("vm.memory.maxmem"));
            
            if (params.containsKey("vm.host.bind")){ //指定主机
                scheduleHostId = (String) params.get("vm.host.bind");
                long vmCpuNum   = Long.parseLong((String) params.get("vm.vcpu.requestnum"));
                long vmMemSize  = Long.parseLong((String) params.get("vm.memory.requestmem"));
                // When a host is bound, the NICs come from "vm.vnics" or, if that key is absent,
                // from "vnics". The unbound branch reads only "vm.vnics".
                Object vnics = params.containsKey("vm.vnics") ? params.get("vm.vnics") : params.get("vnics");
                List<String> brIds = new ArrayList<String>();
                List<String> portGroupIds = new ArrayList<String>();
                if (vnics != null && vnics instanceof List) {
                    List<Map<String, Object>> vnicList = (List<Map<String, Object>>) vnics;
                    for (Map<String, Object> vnic : vnicList) {
                        // Only non-SR-IOV NICs need a bridge on the host, so only their port
                        // groups feed the bridge check in checkHostResEnough.
                        if (!"true".equals(vnic.get("vnic.sriov.enable"))) {
                            portGroupIds.add((String)vnic.get("vnic.portgroupid"));
                        }
                    }
                    //通过portGroupId 获取brids
                    List<Map<String, String>> portGroupList =  grid.searchResByIds(portGroupIds);
                    for(Map<String, String> portGroupMap : portGroupList) {
                        brIds.add(portGroupMap.get("portgroup.bridgeid"));
                    }
                }
                DataUtil.checkHostResEnough(vmCpuNum, vmMemSize, brIds, scheduleHostId);
                DataUtil.checkHostStorageAvailable(scheduleHostId, (String) params.get("vm.storageid"));
                // Besides the VM's own storage, the host must also reach "mirrors_storage".
                DataUtil.checkHostStorageAvailable(scheduleHostId, "mirrors_storage");
                if (vnics != null && vnics instanceof List) {
                    List<Map<String,Object>> vnicList = (List<Map<String,Object>>) vnics;
                    for (Map<String,Object> vnic : vnicList) {
                        if (vnic.containsKey("vnic.sriov.enable") && "true".equals(vnic.get("vnic.sriov.enable"))) {
                            sriov_nic++;
                            sriov = true;
                        }
                    }
                }
                if (sriov) {
                    host = grid.getResInfo(scheduleHostId);
                    //增加高速网络检测
                    if (!"true".equals(host.get("host.sriov.enable"))) {
                        throw new SystemException("该虚拟机网卡开启了高速模式"+",主机"+scheduleHostId+"条件不满足");
                    }
                }
            } else { //没有指定主机
                Object vnics = params.get("vm.vnics");
                if (vnics != null && vnics instanceof List) {
                    List<Map<String,Object>> vnicList = (List<Map<String,Object>>) vnics;
                    for (Map<String,Object> vnic : vnicList) {
                        if (vnic.containsKey("vnic.sriov.enable") && "true".equals(vnic.get("vnic.sriov.enable"))) {
                            sriov_nic++;
                            sriov = true;
                        }
                    }
                }
                if (sriov) {
                    // Without a bound host there is no host to take PCI devices from, so SR-IOV is
                    // refused here.
                    throw new SystemException("该虚拟机网卡开启了高速模式,须绑定主机");
                }
                List<String> resultHostIds = DataUtil.findHostListByComputeAndStorageRes(vmInfo, (String) params.get("vm.clusterid"), (String) params.get("vm.storageid"));
                // Narrows the candidates to hosts that also reach "mirrors_storage". An empty
                // result fails at get(0) or nextInt(0) below and is reported through the catch as
                // a validation error.
                resultHostIds = DataUtil.findHostListByStorage(resultHostIds, "mirrors_storage");

                Map<String, String> clusterInfo = grid.getResInfo((String) params.get("vm.clusterid"));
                String startPolicy = (String) clusterInfo.get("cluster.config.vmstartpolicy");
                if ("balance".equals(startPolicy)) {//均衡策略
                    // The balance policy takes the first candidate in the order DataUtil returns.
                    scheduleHostId = resultHostIds.get(0);
                } else { //随机数策略
                    SecureRandom rand= new SecureRandom();
                    int idx = rand.nextInt(resultHostIds.size());
                    scheduleHostId = resultHostIds.get(idx);
                }
            }
            // The chosen host is stored in params, which are passed to buildVmDBDataByParams and
            // written to every later log entry.
            params.put("scheduleHostId", scheduleHostId);

            host = grid.getResInfo(scheduleHostId);
            if (host.get("host.cputype") != null && "svm".equals(host.get("host.cputype"))) {
                special.put("install_hostcputype", "svm");
            }
            Map<String, String> storage = grid.getResInfo((String) params.get("vm.storageid"));
            String storageType = storage.get("storage.type");
            if ("CEPH".equals(storageType)) {
                // For CEPH storage, the storage id is handed to the domain XML builder under the
                // key "uuid".
                uuid = storage.get("storage.id");
            }
        } catch(Exception e) {
            logger.error("全新安装虚拟机业务校验异常",e);
            String errorInfo = e.getMessage() !=null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // Nothing has been saved yet, so the failure log carries an empty VM id and status
            // "1".
            SystemLogUtil.saveLog(params.get("handlers") ,  "", params.get("vm.name") , params.get("handlers_ip") , "全新安装虚拟机", "实际参数：" + params.toString() ,"1", "",errorInfo);
            throw new SystemException(e.getMessage());
        }

        List<String> pciInfo = new ArrayList<String>();
        if (sriov) {
            try {
               String startid = SystemUtil.getUUID();
               SystemLogUtil.saveLog(params.get("handlers") ,  vmId , params.get("vm.name") , params.get("handlers_ip") , "查询主机PCI信息", "实际参数：" + scheduleHostId ,"2", startid, "");
               Map<String, Object> jobargs = new HashMap<String, Object>();
               jobargs.put("startid", startid);
               jobargs.put("hostId", scheduleHostId);
               Map<String, Object> result = JobRunUtil.executeJob("getAvilableSriovPci", jobargs);
               List<String> pci = (List<String>)result.get("PCI");
               // The job signals that no VF is free with this marker as the first element. An
               // empty list fails at get(0) and is logged like any other error.
               if ("Not Found VF".equals(pci.get(0))) {
                   throw new SystemException("主机"+scheduleHostId+"无满足条件的PCI设备");
               }
               pciInfo = (List<String>)JSONArray.fromObject(result.get("PCI"));
               // Each SR-IOV NIC needs its own PCI device. For example, two SR-IOV NICs and one
               // free device fail here.
               if (pciInfo.size() < sriov_nic) {
                   throw new SystemException("该虚拟机高速网卡设备数量为"+sriov_nic+",主机"+scheduleHostId+"PCI设备个数不足");
               }
            } catch(Exception e) {
                logger.error("全新安装虚拟机业务获取PCI信息异常",e);
                String errorInfo = e.getMessage() !=null ? e.getMessage() : SystemUtil.getStackTrace(e);
                SystemLogUtil.saveLog(params.get("handlers") ,  "", params.get("vm.name") , params.get("handlers_ip") , "全新安装虚拟机", "实际参数：" + params.toString() ,"1", "",errorInfo);
                throw new SystemException(e.getMessage());
            }
        }

        // The VM rows and the domain XML build share one transaction, so an XML failure also rolls
        // back the saved VM.
        ITransactionManager trans =DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        try {
            trans.start();
            vmId = VmInstall.buildVmDBDataByParams(params);
            if (uuid != null) {
                special.put("uuid", uuid);
            }
            if (pciInfo.size() > 0) {
                special.put("pciInfo", pciInfo);
            }
            VMDomain vmDomain = new VMDomain();
            special.put("vm.hostid", scheduleHostId);
            domainxml = vmDomain.createVmXml(vmId,true, special);
            // Every run of four underscores in the generated XML becomes a colon.
            domainxml = domainxml.replace("____", ":");
            // After this commit the VM exists in the database. Later failures are not rolled back
            // and instead mark the VM state as -2.
            trans.commit();
        } catch(Exception e) {
            trans.rollback();
            logger.error("全新安装虚拟机保存到数据库异常",e);
            String errorInfo = e.getMessage() !=null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers") ,  vmId , params.get("vm.name") , params.get("handlers_ip") , "全新安装虚拟机", "实际参数：" + params.toString() ,"1", "" ,errorInfo);
            throw new SystemException(e.getMessage());
        }

        String startid = SystemUtil.getUUID();
        // This log entry, with status "2", is tied to startid. Its id is what the later error
        // handlers update.
        String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, params.get("vm.name"), params.get("handlers_ip"), "全新安装虚拟机", "实际参数：" + params.toString() + " domainXml:" + domainxml, "2", startid, "");

        try {
            List<Map<String, String>> vnicList= grid.searchRes("vnic.vmid", vmId);
            for (Map<String, String> vnic : vnicList) {
                //sdn 网络类型需要到neutron里注册port
                if ("sdn".equals(vnic.get("vnic.network.type"))) {
                    Map<String, Object> restParam = new HashMap<>();
                    restParam.put("network_id", vnic.get("vnic.portgroupid"));
                    restParam.put("binding:host_id", scheduleHostId);
                    restParam.put("device_id", vmId);
                    restParam.put("device_owner", "compute:nova");

                    // The Neutron configuration is checked only when an sdn NIC exists, so VMs
                    // without sdn NICs install without it.
                    if (!"plugin".equals(NeutronSdk.getNeutronModel())) {
                        throw new SystemException("Neutron信息未配置正确");
                    }
                    NeutronSdk.post(restParam, "ports", "创建端口");

                }
            }
        } catch (Exception e) {
            logger.error("全新安装虚拟机业务层异常:",e);
            // A port registration failure marks the VM state -2 and passes the error to DataUtil
            // with the install log id.
            grid.setAttribute(vmId, "vm.state", "Long", "-2");
            DataUtil.handleExceptionAndSysLog(e, logId);
        }

        try {
            // Sets optlock to 12 and state to 3 while the install job runs. The finally block
            // resets optlock to 0 whether the job succeeds or fails.
            grid.setAttribute(vmId, "vm.optlock", "Long", "12");
            grid.setAttribute(vmId, "vm.state", "Long", "3");

            String clusterIdstr = (String) params.get("vm.clusterid");
            Map<String, String> vmInfo = grid.getResInfo(vmId);
            // Storage details are read from the saved VM record, not from params.
            Map<String, String> storageInfo = grid.getResInfo(vmInfo.get("vm.storageid"));
            List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmId);
            Map<String, Object> buildparams = new HashMap<String, Object>();
            buildparams.put("vmId", vmId);
            buildparams.put("storageId", vmInfo.get("vm.storageid"));
            buildparams.put("storagetype", storageInfo.get("storage.type"));
            buildparams.put("storageFileType", storageInfo.get("storage.file.type"));
            buildparams.put("storage.location", storageInfo.get("storage.location"));
            buildparams.put("clusterId", clusterIdstr);
            buildparams.put("vmBuildXml", domainxml);
            buildparams.put("thinProvision", storageInfo.get("storage.thin"));
            buildparams.put("vdiskList", vdiskList);
            buildparams.put("vm.hostid", scheduleHostId);
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("installparams", buildparams);
            jobargs.put("startid", startid);
            JobRunUtil.executeJob("vmInstall", jobargs);
            // State 1 and the host id are set only after the vmInstall job returns without an
            // exception.
            grid.setAttribute(vmId, "vm.state", "Long", "1");
            grid.setAttribute(vmId, "vm.hostid", "String", scheduleHostId);
        } catch (Exception e) {
            logger.error("全新安装虚拟机业务层异常:",e);
            grid.setAttribute(vmId, "vm.state", "Long", "-2");
            DataUtil.handleExceptionAndSysLog(e, logId);
        } finally {
            grid.setAttribute(vmId, "vm.optlock", "Long", "0");
        }
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("vm.id", vmId);
        // startid is returned so the caller can follow the install log and job.
        resultMap.put("startid", startid);
        resultMap.put("result", dataMap);
        return resultMap;
    }

}

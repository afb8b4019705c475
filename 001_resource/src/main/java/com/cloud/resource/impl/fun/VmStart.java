/*
 * Prepares a virtual machine start. It picks the host the VM will run on and records it, guards
 * the start with an operation lock in the modelattribute table, checks SR-IOV cards against host
 * PCI devices, and pushes NIC settings to the chosen host or to Neutron. All members are static
 * and share no state beyond the logger; each gets the IGridData service from Activator or from its
 * caller. Host-side work goes through named jobs, using JobRunUtil.executeJob for direct calls and
 * the jobThread bean's addJob for the two personalization jobs, each paired with a SystemLogUtil
 * entry. The other methods take a host id argument such as the one findStartHost returns.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;
import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmStart {

    private static final Logger logger = LoggerFactory.getLogger(VmStart.class);

    /**
     * 选择虚拟机启动主机，并更新虚拟机主机编号
     */
    public static synchronized String findStartHost(Map<String, String> vmInfo, Map<String, Object> params,
            String oldHostId)
    {
        // Being static synchronized, host selection runs under the VmStart class lock. Within one
        // JVM, two starts therefore cannot both pass the unlicensed count check below before
        // either marks its VM, and cannot interleave their host choices.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        // cluster is loaded here only on the unlicensed path; the explicit-host branch loads it
        // later if it is still null.
        Map<String, String> cluster = null;
        // 判断license是否安装
        if (!LicenseInstall.isLicenseInstalled())
        {
            cluster = grid.getResInfo(vmInfo.get("vm.clusterid"));

            String cephClusterId = cluster.get("cluster.cephcluster.id");

            // The 30-VM cap applies only to clusters with a non-blank cluster.cephcluster.id;
            // other clusters skip the count entirely.
            if (cephClusterId != null && !"".equals(cephClusterId.trim()))
            {
                // Counts rows for this cluster's VMs that are running (vm.state 1) or already
                // carry vm.optlock -7 from this method, so a VM admitted but not yet running still
                // counts toward the cap.
                String countRunVmSql = "select count(*) runnum from modelattribute st,modelattribute clu "
                        + "where st.id=clu.id and clu.attrname='vm.clusterid' and clu.attrvalue=? "
                        + "and ((st.attrname='vm.state' and st.ATTRVALUE='1') or (st.attrname='vm.optlock' and st.ATTRVALUE='-7'))";

                List<Map> countVmNums = grid.searchData(new Object[] { vmInfo.get("vm.clusterid") }, countRunVmSql);
                // If the query does not return exactly one row, the cap is not enforced and the VM
                // is not marked.
                if (countVmNums != null && countVmNums.size() == 1)
                {
                    String countNum = (String) countVmNums.get(0).get("RUNNUM");

                    // Example: with a count of "30" the start is refused; with "29" it passes and
                    // this VM is set to -7, so the next caller counts 30 and is refused.
                    if (Long.parseLong(countNum) >= 30)
                    {
                        throw new SystemException(
                                "超融合模块仅开放部分算力体验，未安装license的情况下，在单个'超融合集群'中 ，最多同时运行30台虚拟机，请联系厂商获取license。");
                    }

                    grid.setAttribute(vmInfo.get("vm.id"), "vm.optlock", -7);
                }
            }
        }

        String scheduleHostId = null;
        String bindHostId = vmInfo.get("vm.host.bind");
        String targetHostId = (String) params.get("vm.hostid");

        // Only the format of the target id is checked here. A vm.hostid key whose value is null
        // still sends control to the explicit-host branch, with targetHostId null.
        if (params.containsKey("vm.hostid"))
        {
            ResParamUtil.checkResId("目标主机编号", params.get("vm.hostid"));
        }

        String storageId = vmInfo.get("vm.storageid");

        Map<String, String> storageMap = grid.getResInfo(storageId);
        // Automatic scheduling happens only when there is no vm.hostid key, no non-blank bound
        // host and no non-blank previous host; any one of these selects the explicit-host branch
        // instead.
        if (!params.containsKey("vm.hostid") && (bindHostId == null || "".equals(bindHostId.trim()))
                && (oldHostId == null || "".equals(oldHostId.trim())))
        {
            List<String> scheduleHostIds = DataUtil.findHostListByComputeAndStorageRes(vmInfo,
                    vmInfo.get("vm.clusterid"), vmInfo.get("vm.storageid"));

            // 按负载均衡策略从可选主机中获取，并更新主机编号
            Map<String, String> clusterInfo = grid.getResInfo(vmInfo.get("vm.clusterid"));
            String startPolicy = clusterInfo.get("cluster.config.vmstartpolicy");
            if ("balance".equals(startPolicy))
            {
                // The balance policy takes the first candidate in the order
                // findHostListByComputeAndStorageRes returns them; an empty list makes get(0)
                // throw IndexOutOfBoundsException.
                scheduleHostId = scheduleHostIds.get(0);
            }
            else
            {
                // Any other policy, including an unset one, picks at random: with three candidates
                // nextInt(3) yields 0, 1 or 2. An empty list makes nextInt throw
                // IllegalArgumentException.
                SecureRandom rand = new SecureRandom();
                int idx = rand.nextInt(scheduleHostIds.size());

                scheduleHostId = scheduleHostIds.get(idx);
            }
        }
        else
        {
            // 有绑定主机 - 启动指定主机
            if (bindHostId != null && !"".equals(bindHostId.trim()) && targetHostId != null
                    && !bindHostId.equals(targetHostId)) { throw new SystemException(
                            new StringBuilder("虚拟机已绑定主机'").append(bindHostId).append("',不能指定其它主机启动").toString()); }

            // The precedence is target, then bound host, then previous host. Example: bound h1
            // with target h2 has already thrown above; bound h1 with no target gives h1; nothing
            // bound or targeted with previous host h0 gives h0.
            scheduleHostId = targetHostId != null ? targetHostId : bindHostId;

            if (scheduleHostId == null || "".equals(scheduleHostId))
            {
                scheduleHostId = oldHostId;
            }

            // 1、校验主机cpu和内存资源是否够
            long vmCpuNum = Long.parseLong(vmInfo.get("vm.vcpu.num"));
            long vmMemSize = Long.parseLong(vmInfo.get("vm.memory.actual"));

            // For any start type except ha-start, the VM's vCPU count, actual memory and NIC
            // bridges are checked against the chosen host. An HA start skips these checks and only
            // requires a bound host, if there is one, to have host.state "1".
            if (!"ha-start".equals(params.get("startType")))
            {
                // 主机网络资源和主机内存，cpu资源进行校验
                List<Map<String, String>> vmVnicList = grid.searchRes("vnic.vmid", vmInfo.get("vm.id"));

                // Only NICs with a non-empty bridge id contribute, and a bridge used by several
                // NICs is added once per NIC.
                List<String> brIds = new ArrayList<String>();
                for (Map<String, String> vnicMap : vmVnicList)
                {
                    if (vnicMap.get("vnic.bridgeid") != null && !"".equals(vnicMap.get("vnic.bridgeid")))
                    {
                        brIds.add(vnicMap.get("vnic.bridgeid"));
                    }
                }

                DataUtil.checkHostResEnough(vmCpuNum, vmMemSize, brIds, scheduleHostId);
            }
            else
            {
                if (bindHostId != null && !"".equals(bindHostId.trim()))
                {
                    // 对绑定主机进行验证
                    Map<String, String> hostInfo = grid.getResInfo(bindHostId);
                    if (!"1".equals(hostInfo.get("host.state"))) { throw new SystemException(
                            new StringBuilder("绑定主机").append(bindHostId).append("未运行,不能进行HA启动").toString()); }
                }
            }

            // 校验原宿主与存储是否关联
            if (scheduleHostId.equals(oldHostId)
                    && !grid.isExistRelation(oldHostId, storageId, "host_storage_mount"))
            {
                // The storage relation check above applies only when the chosen host is the
                // previous host. A target or bound host that differs from it relies on
                // checkHostStorageAvailable alone.
                throw new SystemException(new StringBuilder("原宿主物理主机").append(oldHostId).append(",与虚拟机所在存储'")
                        .append(storageMap.get("storage.name")).append("'未关联，请指定存储可达的物理主机启动").toString());
            }

            DataUtil.checkHostStorageAvailable(scheduleHostId, storageId);
            // Reuses the cluster map from the licence check when it was loaded there.
            if (cluster == null)
            {
                cluster = grid.getResInfo(vmInfo.get("vm.clusterid"));
            }
            String scheduleType = cluster.get("cluster.schedule.type");
            // Placement rules are checked only for the schedule types vmschedule and hostschedule;
            // any other value skips them.
            if ("vmschedule".equals(scheduleType) || "hostschedule".equals(scheduleType))
            {
                DataUtil.checkVmToHostScheduleRule(scheduleHostId, vmInfo.get("vm.id"), scheduleType);
            }
        }

        // 更新虚拟机主机编号
        grid.setAttribute(vmInfo.get("vm.id"), "vm.hostid", "String", scheduleHostId);
        // vm.hostid has already been written on both branches before the id is returned.
        return scheduleHostId;
    }

    /**
     * Works as a compare-and-set on vm.optlock. The update changes the value to 7 only while it is
     * 0 for this id, so of two concurrent callers at most one sees a count of 1.
     */
    public static void vmStartLockCheck(String vmId)
    {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        String sql = "update modelattribute set attrvalue='7' where attrname='vm.optlock' and attrvalue='0' and id=?";

        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        int count = 0;

        try
        {
            db.setSQL(sql);
            db.setParameters(new Object[] { vmId });
            count = db.executeUpdate();
        }
        catch (Exception ex)
        {
            // A database error is logged and leaves count at 0, so it falls through to the same
            // check as an already locked VM.
            logger.error("虚拟机启动锁异常：", ex);
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }

        // Zero updated rows means the lock was not 0 or the update failed. The current VM record
        // is then reloaded, and DataUtil.checkVmLocked decides the outcome.
        if (count == 0)
        {
            Map<String, String> vmInfo = grid.getResInfo(vmId);

            DataUtil.checkVmLocked(vmInfo);
        }
    }

    // 高速网卡，判断虚拟机下是否设置了高速网卡
    public static String sriovCheck(String vmId, IGridData grid, Map<String, String> vmInfo)
    {
        // Returns a "flag,count" string rather than a boolean, for example "true,2" for two SR-IOV
        // NICs or "false,0" for none, so callers split on the comma.
        String sriov = "false";
        int num = 0;
        List<Map<String, String>> vnics = grid.searchRes("vnic.vmid", vmId);
        if (vnics != null && vnics.size() > 0)
        {
            for (Map<String, String> vnic : vnics)
            {
                // Only the exact lowercase value "true" counts here, whereas setVnicPolicy
                // compares the same attribute ignoring case.
                if (vnic.containsKey("vnic.sriov.enable") && "true".equals(vnic.get("vnic.sriov.enable")))
                {
                    num++;
                    sriov = "true";
                }
            }
        }
        // An SR-IOV VM must be bound: this throws when vm.host.bind is absent or exactly empty.
        if ("true".equals(sriov) && (!vmInfo.containsKey("vm.host.bind") || "".equals(vmInfo.get("vm.host.bind"))))
        {
            throw new SystemException("该虚拟机网卡开启了高速模式,须绑定主机启动");
        }
        return sriov + "," + String.valueOf(num);
    }

    /**
     * getPCIInfo: 高速网卡，获取计算主机下存在高速网卡的信息
     * 
     */
    @SuppressWarnings("unchecked")
    public static List<String> getPCIInfo(Map params, Map<String, String> vmInfo, String hostId, int num)
    {
        // The same startid goes into both the log entry and the job arguments.
        String startid = SystemUtil.getUUID();
        List<String> pciInfo = new ArrayList<String>();
        String logId = SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"),
                params.get("handlers_ip"), "查询主机PCI信息", "实际参数：" + hostId, "2", startid, "");
        try
        {
            // 1、调用接口JOB获取主机下PCI信息
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("startid", startid);
            jobargs.put("hostId", hostId);
            // The job's result map is read at once. A "PCI" list whose first element is "fail"
            // means the host has no usable device, and a missing or empty list fails with a
            // runtime exception that the catch below handles in the same way.
            Map<String, Object> result = JobRunUtil.executeJob("getAvilableSriovPci", jobargs);
            List<String> pci = (List<String>) result.get("PCI");
            if ("fail".equals(pci.get(0)))
            {
                throw new SystemException("主机" + hostId + "无满足条件的PCI设备");
            }
            // The JSONArray built from the same list is stored through the unchecked conversion
            // that the annotation suppresses; one entry counts as one device.
            pciInfo = JSONArray.fromObject(result.get("PCI"));
            // 2、获取主机下PCI设备个数与虚拟机使用的working vf个数作比较
            if (pciInfo.size() < num)
            {
                // num is the number of devices required, such as the count after the comma from
                // sriovCheck. With num 2 and one PCI entry, the start is refused.
                throw new SystemException(
                        "该虚拟机高速网卡设备数量为" + num + ",主机" + hostId + "PCI设备个数不足");
            }
        }
        catch (Exception e)
        {
            // Both the explicit failures above and any runtime error from the job call end up
            // here.
            logger.error("启动虚拟机业务获取PCI信息异常", e);
            String mess;
            if (e.getMessage() != null)
            {
                mess = e.getMessage();
            }
            else
            {
                mess = SystemUtil.getStackTrace(e);
            }
            // handleExceptionAndSysLog records the failure and rethrows it to the caller.
            DataUtil.handleExceptionAndSysLog(e, logId);
        }
        return pciInfo;
    }

    /**
     * Selects NICs that have a non-blank IP and are not yet marked vnic.ispersonalized "true",
     * then queues one vnicPersonalized job covering all of them on the given host. A VM with no
     * such NIC queues nothing.
     */
    public static void vnicPersonable(Map<String, String> vmInfo, IGridData grid, Map params, String hostId)
    {
        String logId = "";
        List<Map<String, String>> vnicList = grid.searchRes("vnic.vmid", vmInfo.get("vm.id"));

        List<Map<String, String>> temp = new ArrayList<>();

        for (Map<String, String> vnic : vnicList)
        {
            if ((vnic.get("vnic.ipaddress") != null && !"".equals(vnic.get("vnic.ipaddress").trim()))
                    && !"true".equals(vnic.get("vnic.ispersonalized")))
            {
                temp.add(vnic);
            }
        }

        if (temp.size() > 0)
        {
            try
            {
                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("vnicList", temp);
                jobargs.put("hostId", hostId);
                jobargs.put("os", vmInfo.get("vm.os.product"));
                jobargs.put("vmId", vmInfo.get("vm.id"));
                jobargs.put("vmName", vmInfo.get("vm.name"));
                jobargs.put("methodString", "QEMU");

                // The job is handed to the jobThread bean's addJob together with its log id,
                // unlike getPCIInfo and setVnicPolicy, which call JobRunUtil.executeJob directly.
                JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");

                // The log entry is saved before the job is added so that its id can go to addJob.
                // If anything earlier throws, logId is still empty and that empty id reaches
                // handleExceptionAndSysLog.
                logId = SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"),
                        params.get("handlers_ip"), "个性化虚拟机网卡", "实际参数：" + jobargs, "3", "", "");

                jobThread.addJob("vnicPersonalized", jobargs, "个性化虚拟机网卡", logId);
            }
            catch (Exception e)
            {
                logger.error("个性化虚拟机网卡业务层异常:", e);

                DataUtil.handleExceptionAndSysLog(e, logId);
            }

        }
    }

    /**
     * Queues a hostname job at most once per VM flag cycle. It returns early when
     * vm.personalhostname.enable is already "true" and sets that flag after queuing.
     */
    public static void vnicPersonableHost(Map<String, String> vmInfo, IGridData grid, Map params, String hostId)
    {
        String logId = "";
        try
        {
            if ("true".equals(vmInfo.get("vm.personalhostname.enable")))
            {
                return;
            }
            Map<String, Object> jobargs = new HashMap<String, Object>();
            String os = vmInfo.get("vm.os.product");
            // Any OS product containing lowercase "win" returns without queuing. A missing
            // vm.os.product throws NullPointerException here, which the catch passes on with an
            // empty log id.
            if (os.indexOf("win") != -1)
            {
                return;
            }
            jobargs.put("hostId", hostId);
            jobargs.put("os", vmInfo.get("vm.os.product"));
            jobargs.put("vmId", vmInfo.get("vm.id"));
            // The job receives the guest hostname as vmName, falling back to the VM id when
            // vm.os.hostname is null.
            jobargs.put("vmName", vmInfo.get("vm.os.hostname") == null ? vmInfo.get("vm.id")
                    : vmInfo.get("vm.os.hostname"));
            jobargs.put("methodString", "QEMU");

            JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");

            logId = SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"),
                    params.get("handlers_ip"), "个性化主机名", "实际参数：" + jobargs, "3", "", "");

            jobThread.addJob("vnicPersonalizedHost", jobargs, "个性化主机名", logId);
            // The flag is set only after addJob succeeds, so a failure before this point leaves it
            // unset and a later start tries again.
            grid.setAttribute(vmInfo.get("vm.id"), "vm.personalhostname.enable", "Boolean", "true");
        }
        catch (Exception e)
        {
            logger.error("个性化主机名业务层异常:", e);

            DataUtil.handleExceptionAndSysLog(e, logId);
        }
    }

    /**
     * Builds one policy entry for each non-SR-IOV NIC that has at least one policy set and appends
     * it to the caller's vnicJobParamList. The whole list is then sent to the host in a single
     * setNetWorkPolicyVnic job.
     */
    public static void setVnicPolicy(List<Map<String, String>> vnicList, List<Map<String, Object>> vnicJobParamList,
            Map<String, String> vmInfo, Map params, String scheduleHostId)
    {
        String sysLogId = "";
        try
        {
            for (Map<String, String> vnic : vnicList)
            {
                Map<String, Object> vnicMap = new HashMap<>();
                Map<String, Object> mtuMap = new HashMap<>();
                Map<String, Object> maxnetspeedMap = new HashMap<>();
                Map<String, Object> promiscuousMap = new HashMap<>();
                Map<String, Object> ipmacBindMap = new HashMap<>();

                // 获取vnic的sriov信息，如果网卡enable，不处理
                if (vnic.get("vnic.sriov.enable") != null && "true".equalsIgnoreCase(vnic.get("vnic.sriov.enable")))
                {
                    // The SR-IOV value is compared ignoring case, so "TRUE" also skips the NIC.
                    continue;
                }

                // mtu
                if (vnic.get("vnic.policy.mtu") != null && !"".equals(vnic.get("vnic.policy.mtu")))
                {
                    // Each policy becomes a sub-map with an _Open flag, and only enabled policies
                    // carry their value. Example: a NIC with vnic.policy.mtu "1500" and nothing
                    // else yields mtu_Open true with vnic_mtu "1500", has its other three flags
                    // false, and is still sent.
                    mtuMap.put("mtu_Open", true);
                    mtuMap.put("vnic_mtu", vnic.get("vnic.policy.mtu"));
                }
                else
                {
                    mtuMap.put("mtu_Open", false);
                }

                // maxnetspeed
                if (vnic.get("vnic.policy.maxnetspeed") != null && !"".equals(vnic.get("vnic.policy.maxnetspeed")))
                {
                    maxnetspeedMap.put("maxnetspeed_Open", true);
                    maxnetspeedMap.put("vnic_maxnetspeed", vnic.get("vnic.policy.maxnetspeed"));
                }
                else
                {
                    maxnetspeedMap.put("maxnetspeed_Open", false);
                }

                // ispromiscuous
                if (vnic.get("vnic.policy.ispromiscuous") != null && "true".equals(vnic.get("vnic.policy.ispromiscuous")))
                {
                    promiscuousMap.put("ispromiscuous_Open", true);
                    promiscuousMap.put("ispromiscuous", "true");
                }
                else
                {
                    promiscuousMap.put("ispromiscuous_Open", false);
                }

                // ipmacBind
                if (vnic.get("vnic.policy.isipmacbind") != null && "true".equals(vnic.get("vnic.policy.isipmacbind")))
                {
                    ipmacBindMap.put("isipmacbind_Open", true);
                    ipmacBindMap.put("vnicMac", vnic.get("vnic.macaddress"));
                    ipmacBindMap.put("isipmacbind", "true");
                    ipmacBindMap.put("vnic_bridgeid", vnic.get("vnic.bridgeid"));
                    ipmacBindMap.put("vnicIp", vnic.get("vnic.ipaddress"));
                }
                else
                {
                    // The MAC address is included even when IP-MAC binding is off.
                    ipmacBindMap.put("vnicMac", vnic.get("vnic.macaddress"));
                    ipmacBindMap.put("isipmacbind_Open", false);
                }

                // 放入vnic里
                if ((Boolean) mtuMap.get("mtu_Open") || (Boolean) maxnetspeedMap.get("maxnetspeed_Open")
                        || (Boolean) promiscuousMap.get("ispromiscuous_Open")
                        || (Boolean) ipmacBindMap.get("isipmacbind_Open"))
                {
                    // Reached only if at least one of the four flags is true; NICs with no policy
                    // are left out of the job list.
                    vnicMap.put("mtuMap", mtuMap);
                    vnicMap.put("maxnetspeedMap", maxnetspeedMap);
                    vnicMap.put("promiscuousMap", promiscuousMap);
                    vnicMap.put("ipmacBindMap", ipmacBindMap);
                    vnicJobParamList.add(vnicMap);
                }
            }

            // 调用job
            if (vnicJobParamList.size() > 0)
            {
                // The size test also counts any entries the caller put in the list before this
                // call. As in getPCIInfo, the same startId goes into both the log entry and the
                // job arguments.
                String startId = SystemUtil.getUUID();
                sysLogId = SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"),
                        params.get("handlers_ip"), "自动设置虚拟机网卡策略", "实际参数：" + params.toString(), "2", startId, "");

                Map<String, Object> jobargs = new HashMap<String, Object>();
                jobargs.put("hostId", scheduleHostId);
                jobargs.put("vmId", vmInfo.get("vm.id"));
                jobargs.put("vnicList", vnicJobParamList);
                jobargs.put("startid", startId);

                // The returned map is not examined here.
                JobRunUtil.executeJob("setNetWorkPolicyVnic", jobargs);
            }
        }
        catch (Exception e2)
        {
            logger.error("启动完成自动配置虚拟机网卡策略异常", e2);
            // sysLogId is still empty if the failure happens before the job is logged.
            DataUtil.handleExceptionAndSysLog(e2, sysLogId);
        }
    }

    /**
     * For each sdn NIC of the VM, binds its Neutron port to scheduleHostId. An existing port is
     * updated, and a NIC without a port gets a new one only when the Neutron model is "plugin";
     * NICs of other network types are not touched.
     */
    public static void sdnNetCardDel(String vmId, String scheduleHostId)
    {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // The NIC search runs outside the try, so its failures are not wrapped by the catch at the
        // end.
        List<Map<String, String>> vnicList = grid.searchRes("vnic.vmid", vmId);
        try
        {
            for (Map<String, String> vnic : vnicList)
            {
                if ("sdn".equals(vnic.get("vnic.network.type")) && vnic.get("vnic.portid") != null
                        && !"".equals(vnic.get("vnic.portid").trim()))
                {
                    Map<String, Object> restParam = new HashMap<String, Object>();
                    restParam.put("id", vnic.get("vnic.portid"));
                    if ("".equals(NeutronSdk.getNeutronModel()))
                    {
                        throw new SystemException("Neutron信息未配置");
                    }
                    restParam.put("binding:host_id", scheduleHostId);
                    if (vnic.containsKey("vnic.securitygroup") && !"".equals(vnic.get("vnic.securitygroup")))
                    {
                        // vnic.securitygroup is a comma-separated list: "sg1,sg2" becomes
                        // ["sg1","sg2"] and also turns on port_security_enabled. An absent or
                        // empty value leaves both fields out of the request.
                        restParam.put("port_security_enabled", true);
                        String[] groups = vnic.get("vnic.securitygroup").toString().split(",");
                        List<String> securitygroups = Arrays.asList(groups);
                        restParam.put("security_groups", securitygroups);
                    }
                    restParam.put("id", vnic.get("vnic.portid"));
                    
                    boolean flag = false;
                    String oldHost = "";

                    // For OVS hybrid NICs the port is read before the update, because the update
                    // overwrites binding:host_id and the previous host would otherwise be lost.
                    // flag is set only when the read returns status "200" and the stored host
                    // differs from scheduleHostId.
                    if ("true".equals(vnic.get("vnic.isovshybrid")))
                    {
                        Map<String, Object> rest = new HashMap<String, Object>();
                        rest.put("id", vnic.get("vnic.portid"));
                        
                        Map<String, Object> neutron = NeutronSdk.get(rest, "ports", "获取端口");
                        if ("200".equals(neutron.get("status")))
                        {
                            net.sf.ezmorph.bean.MorphDynaBean port = (net.sf.ezmorph.bean.MorphDynaBean) neutron
                                    .get("port");

                            oldHost = (String) port.get("binding:host_id");

                            if (!scheduleHostId.equals(oldHost))
                            {
                                flag = true;
                            }
                        }
                    }
                    // 更新端口
                    NeutronSdk.put(restParam, "ports", "修改端口");
                    
                    if (flag)
                    {
                        try
                        {
                            // Runs after the port update and receives both the new and the old
                            // host. Its failure is only logged and does not stop the remaining
                            // NICs.
                            VmVnic.setVnicOvsHybrid(vmId, vnic.get("vnic.macaddress"), scheduleHostId, oldHost, vnic.get("vnic.portid"), "update");
                        }
                        catch (Exception e)
                        {
                            logger.error("启动虚拟机,SDN网卡OVS混合模式设置异常:", e);
                        }
                    }

                }
                else if ("sdn".equals(vnic.get("vnic.network.type"))
                        && (vnic.get("vnic.portid") == null || "".equals(vnic.get("vnic.portid"))))
                {
                    // A portless sdn NIC fails the start unless the Neutron model is "plugin".
                    if (!"plugin".equals(NeutronSdk.getNeutronModel()))
                    {
                        throw new SystemException("openstack虚拟机网卡无端口编号");
                    }
                    Map<String, Object> restParam = new HashMap<String, Object>();
                    // vnic.portgroupid is sent as the Neutron network_id, and a non-blank NIC IP
                    // is requested as the port's single fixed IP.
                    restParam.put("network_id", vnic.get("vnic.portgroupid"));
                    restParam.put("binding:host_id", scheduleHostId);
                    if (!(vnic.get("vnic.ipaddress") == null || "".equals(vnic.get("vnic.ipaddress").trim())))
                    {
                        Map<String, String> allowedIp = new HashMap<String, String>();
                        allowedIp.put("ip_address", vnic.get("vnic.ipaddress"));
                        List<Map<String, String>> allowedIps = new ArrayList<Map<String, String>>();
                        allowedIps.add(allowedIp);
                        restParam.put("fixed_ips", allowedIps);
                    }
                    restParam.put("device_id", vmId);
                    restParam.put("mac_address", vnic.get("vnic.macaddress"));
                    restParam.put("device_owner", "compute:nova");
                    if (vnic.containsKey("vnic.securitygroup") && !"".equals(vnic.get("vnic.securitygroup")))
                    {
                        restParam.put("port_security_enabled", true);
                        String[] groups = vnic.get("vnic.securitygroup").toString().split(",");
                        List<String> securitygroups = Arrays.asList(groups);
                        restParam.put("security_groups", securitygroups);
                    }
                    
                    Map<String, Object> neturon = NeutronSdk.post(restParam, "ports", "创建端口");
                    // The first fixed IP in the response, if any, is taken as the NIC address, so
                    // a port created without a requested IP still records the address Neutron
                    // assigned. With no fixed IPs, the attributes below are written as null.
                    net.sf.ezmorph.bean.MorphDynaBean port = (net.sf.ezmorph.bean.MorphDynaBean) neturon.get("port");
                    String portId = port.get("id").toString();
                    List<net.sf.ezmorph.bean.MorphDynaBean> fixedIps = (List<net.sf.ezmorph.bean.MorphDynaBean>) port
                            .get("fixed_ips");
                    String ipAddress = null;
                    if (fixedIps != null && fixedIps.size() > 0)
                    {
                        ipAddress = (String) fixedIps.get(0).get("ip_address");
                    }
                    // The new port id and IP are stored on the NIC, and the IP also becomes
                    // vm.firstip, so when several ports are created the last one processed sets
                    // vm.firstip.
                    grid.setAttribute(vnic.get("vnic.id"), "vnic.portid", "String", portId);
                    grid.setAttribute(vnic.get("vnic.id"), "vnic.ipaddress", "String", ipAddress);
                    grid.setAttribute(vnic.get("vnic.vmid"), "vm.firstip", "String", ipAddress);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("启动虚拟机,SDN网卡处理异常:", e);
            // Every failure in the loop, including the explicit SystemExceptions, is rethrown as a
            // SystemException. The cause is wrapped directly when it has a message, and a fixed
            // prefix message is added otherwise; NICs after the failing one are not processed.
            if (e.getMessage() != null)
            {
                throw new SystemException(e);
            }
            else
            {
                throw new SystemException("启动虚拟机,SDN网卡处理异常:", e);
            }
        }
    }
}

/*
 * Keeps cluster-level attributes in the grid service in step with the cluster's hosts and
 * settings. It recomputes the largest CPU core count and memory a single VM may get, from the
 * hosts' figures and the cluster's overcommit and reserve settings. It also checks a new default
 * primary storage before assigning it. For HA, checkClusterHaEvn and updateHAConfCache both
 * re-read the cluster from the grid and compare it with a snapshot the caller took before the
 * update, so the caller must store the new values first. checkClusterHaEvn validates the pcs
 * control cluster, then runs either the shared-storage check or the per-host ping check;
 * updateHAConfCache pushes changed HA settings to every host's keep-alive cache.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.system.SystemException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterUpdate {
    private static final Logger logger = LoggerFactory.getLogger(ClusterUpdate.class);

    // 根据超配参数重新计算集群中单个虚拟机的最大cpu核数和最大内存
    public static void updateMaxComputeRes(String clusterId) {
        // Any failure here (a missing or non-numeric config value, a failed query) is logged and
        // swallowed, so the stored limits may stay stale and the caller is not told.
        try {
            IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
            int maxCpuNum = 0;
            int maxMemSize = 0;
            float cpudistrate = (float) 1.0;
            int preleavemem = 0;
            Map<String, String> clusterInfo = grid.getResInfo(clusterId);
            // Both overcommit keys must be present and numeric; parsing null or bad text throws
            // before anything is written.
            cpudistrate = Float.parseFloat(clusterInfo.get("cluster.config.cpudistrate"));
            preleavemem = Integer.parseInt(clusterInfo.get("cluster.config.preleavemem"));
            // Adding 0 makes max compare the stored text as numbers rather than strings; the
            // exists clause limits rows to entities whose host.clusterid equals this cluster.
            String sql = "select max(a.attrvalue+0) hostcpunum from modelattribute a where a.attrname='host.cpu.num' and exists(select b.id from modelattribute b where a.id=b.id and  b.attrname='host.clusterid' and b.attrvalue=?)";
            List<Map> cpulist = grid.searchData(new Object[] { clusterId }, sql);
            // An aggregate max yields one row even for a cluster with no hosts, with a null value,
            // which the inner check then skips.
            if (cpulist != null && cpulist.size() == 1) {
                Object maxCpuNumObj = cpulist.get(0).get("HOSTCPUNUM");
                if (maxCpuNumObj != null && !"".equals(maxCpuNumObj.toString().trim())) {
                    maxCpuNum = Integer.parseInt(maxCpuNumObj.toString());
                    // The cast truncates, e.g. 3 cores with a rate of 1.5 gives 4.5 and stores 4.
                    maxCpuNum = (int) (maxCpuNum * cpudistrate);// 最大cpu随着超配（cpudistrate）
                    // Written on every call, unlike the memory limit below, which is only written
                    // when it changes.
                    grid.setAttribute(clusterId, "cluster.config.maxcpucore", "Long", Integer.toString(maxCpuNum));
                }
            }

            sql = "select max(a.attrvalue*1) hostmemsize from modelattribute a where a.attrname='host.mem.size' and exists(select b.id from modelattribute b where a.id=b.id and  b.attrname='host.clusterid' and b.attrvalue=?)";
            List<Map> memlist = grid.searchData(new Object[] { clusterId }, sql);
            if (memlist != null && memlist.size() == 1) {
                Object maxMemSizeObj = memlist.get(0).get("HOSTMEMSIZE");
                if (maxMemSizeObj != null && !"".equals(maxMemSizeObj.toString().trim())) {
                    maxMemSize = Integer.parseInt(maxMemSizeObj.toString());
                    // Example: largest host 65536 with a reserve of 4096 gives 61440.
                    int vmMaxMemSize = maxMemSize - preleavemem;
                    // Compared with the value read at the start of this call so that an unchanged
                    // limit is not rewritten.
                    if (!Integer.toString(vmMaxMemSize).equals(clusterInfo.get("cluster.config.maxmem"))) {
                        grid.setAttribute(clusterId, "cluster.config.maxmem", "Long", Integer.toString(vmMaxMemSize));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("更新集群中单个虚拟机最大cpu核数和最大内存数异常", e);
        }
    }

    /**
     * Assigns a new default primary storage to the cluster described by clusterInfo, which must
     * carry cluster.id and the current default id. The new id is cast to String. SystemException
     * is thrown if another cluster already uses it as default or if it is image storage.
     */
    public static void setDefStorage(Map<String, String> clusterInfo, Object new_storage_default) {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        ResParamUtil.checkResId("默认主存储编号", new_storage_default);
        // 检查存储是否已被使用
        String oldStorageId = clusterInfo.get("cluster.storage.defaultid");
        Map<String, String> new_storage = grid.getResInfo((String) new_storage_default);
        // Every resource whose default storage attribute equals the new id; only the first one's
        // name appears in the error.
        List<Map<String, String>> clusterList = grid.searchRes("cluster.storage.defaultid",
                (String) new_storage_default);
        // Any cluster already holding this storage as its default blocks the change, unless it is
        // already this cluster's default.
        if (clusterList != null && clusterList.size() > 0 && !new_storage_default.equals(oldStorageId)) {
            Object otherCluseterName = clusterList.get(0).get("cluster.name");
            throw new SystemException("存储已被另一个集群'" + otherCluseterName + "',设为默认主存！");
        }
        // 镜像存储不能设为默认主存
        if ("seconds".equals(new_storage.get("storage.use.type"))) {
            throw new SystemException("镜像存储不能设为集群默认主存储！");
        }
        // 更新集群数据
        grid.setAttribute(clusterInfo.get("cluster.id"), "cluster.storage.defaultid", "String",
                (String) new_storage_default);
    }

    // 检查集群信息更新后HA得开启环境是否OK
    public static void checkClusterHaEvn(Map<String, String> oldClusterInfo, String clusterId) {
        // Must run after the new cluster values are stored, because it reads them back from the
        // grid and compares them with the caller's pre-update snapshot.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, String> newClusterInfo = grid.getResInfo(clusterId);
        String newHaEnable = newClusterInfo.get("cluster.ha.enable");
        String oldHaEnable = oldClusterInfo.get("cluster.ha.enable");
        String oldFcstorageid = oldClusterInfo.get("cluster.ha.fcstorageid");
        String newFcstorageid = newClusterInfo.get("cluster.ha.fcstorageid");

        // With HA off in the new record no checks run, so switching HA off always passes.
        if (!"true".equals(newHaEnable)) {
            return;
        }
        // ha已是开启状态,新光纤存储未变，也不再进行是否已集群模式检查
        if ("true".equals(oldHaEnable) && newFcstorageid != null && newFcstorageid.equals(oldFcstorageid)) {
            return;
        }
        // 获取当前控制集群状态
        String checkPcsCMD = "pcs status | grep 'Online:'";
        // Waits at most 3000 ms; the result map reports a timeout as the string "true" under
        // istimeout and the command output under stdout.
        Map<String, Object> result = RunCommandUtil.exec(checkPcsCMD, 3000L);
        if ("true".equals(result.get("istimeout"))) {
            throw new SystemException("控制服务集群状态获取超时(3秒),请尝试修复后再开启HA");
        }
        String pcsStdout = (String) result.get("stdout");
        if (pcsStdout == null || pcsStdout.indexOf("Online:") < 0) {
            throw new SystemException("HA开启条件:控制服务必须以集群模式部署,请按要求部署后再开启HA");
        }
        // Cuts out the text between the brackets without the padding spaces, e.g. "Online: [ n1 n2
        // n3 ]" gives "n1 n2 n3", and the split yields three names.
        String ctlNodesStr = pcsStdout.substring(pcsStdout.indexOf("[") + 2, pcsStdout.indexOf("]") - 1);
        String[] ctlNodes = ctlNodesStr.split(" ");
        // At least three online control nodes are required.
        if (ctlNodes.length < 3) {
            throw new SystemException("HA开启条件:控制服务集群当前在线节点数>=3,请按要求部署后再开启HA");
        }

        if (newFcstorageid != null && !"".equals(newFcstorageid)) {
            // 根据集群中提供的ha共享存储检查环境
            checkHaEvnForFCSan(clusterId, newFcstorageid, ctlNodes);
        } else {
            // 根据集群中每台物理主机和控制节点至少有两个通信ip地址能被对端ping通
            checkHaEvnForIps(clusterId);
        }
    }

    private static void checkHaEvnForIps(String clusterId) {
        // Distinct pairs of the host id (aliased hostname) and a non-zero NIC address, for hosts
        // of this cluster, ordered by host id. The loop depends on that order so that each host's
        // addresses arrive as one run.
        String sql = "select distinct a.attrvalue hostname,b.attrvalue ipaddr from modelattribute a left join modelattribute b on a.id=b.id inner join modelattribute c on a.attrvalue=c.id  where a.attrname='netcard.hostid' and b.attrname='netcard.ipaddress' and b.attrvalue!='0.0.0.0'  and c.attrname='host.clusterid' and c.attrvalue=? order by a.attrvalue";
        DBAccessOperate dba = DatabaseUtil.getDBAccess("DBAccess");
        try {

            dba.setSQL(sql);
            dba.setString(1, clusterId);
            List<Map> ipList = DataObjectHelper.convertMapWithList(dba.executeOnlineQuery());
            String ihostName = null;
            int ihostIpCount = 0; // 保存ip个数
            logger.info("HA开启条件检测,ping清单:" + ipList);
            for (Map<String, String> ipMap : ipList) {
                String ipaddr = ipMap.get("IPADDR");
                String pingCMD = "ping -c 1 " + ipaddr;
                Map<String, Object> pingResult = RunCommandUtil.exec(pingCMD, 2000L, "ttl"); // 集群中ping对端物理主机ipaddr是否通，最多等2秒
                String pingStdout = (String) pingResult.get("stdout");
                // A ping reply line contains "ttl", so its presence in stdout, ignoring case,
                // counts as reachable.
                boolean pinged = pingStdout != null && pingStdout.toLowerCase().contains("ttl");
                if (!pinged) {
                    logger.error("HA开启IP检测:" + ipaddr + ",2秒内无法ping通");
                }
                // else 如果ip能被ping通,统计个数
                if (ihostName == null) {
                    ihostName = ipMap.get("HOSTNAME");
                    ihostIpCount = pinged ? 1 : 0;
                } else {
                    if (ihostName.equals(ipMap.get("HOSTNAME"))) {
                        if (pinged) {
                            ihostIpCount++;
                        }
                    } else {
                        // 换了新主机,先检查上一个主机的ip个数
                        if (ihostIpCount < 2) {
                            throw new SystemException("HA开启条件:"
                                    + "当不选用HA光纤存储时,集群中每台主机和控制节点至少有>=2个通信IP能被ping通,不符合条件主机:" + ihostName + ",请按要求部署后执行主机'信息更新'操作,"
                                    + "然后再尝试开启HA");
                        }
                        ihostName = ipMap.get("HOSTNAME");
                        ihostIpCount = pinged ? 1 : 0;
                    }
                }
            }
            // If no IP answered for the last host, its count stays below 2 and this throws.
            if (ihostIpCount < 2) {
                throw new SystemException("HA开启条件:" + "当不选用HA光纤存储时,集群中每台主机和控制节点至少有>=2个通信IP能被ping通,不符合条件主机:" + ihostName
                        + ",请按要求部署后执行主机'信息更新'操作,然后再尝试开启HA");
            }
        } finally {
            if (dba != null) {
                dba.close();
            }
        }
    }

    /**
     * Only hosts of the cluster whose host.state is "1" are checked, and the first one without the
     * storage online aborts.
     */
    private static void checkHaEvnForFCSan(String clusterId, String storageId, String[] ctlNodes) {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        // 检查集群中每台主机是否已挂载HA光纤存储
        Map<String, String> searchParams = new HashMap<String, String>();
        searchParams.put("host.clusterid", clusterId);
        searchParams.put("host.state", "1");
        List<Map<String, String>> runHostList = grid.searchResByType(searchParams, "host");
        ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
        // One lookup fetches the host.storage.online values for this storage, keyed
        // "<hostId>_<storageId>".
        Map<String, String> attrMap = gridCache.searchAttributeByIdLike("%_" + storageId, "host.storage.online");
        for (Map<String, String> host : runHostList) {
            String hostId = host.get("host.id");
            // A missing entry is treated the same as not mounted.
            String storageOnline = attrMap.get(hostId + "_" + storageId);
            if (!"true".equals(storageOnline)) {
                Map<String, String> storageInfo = grid.getResInfo(storageId);
                throw new SystemException(
                        "主机:" + hostId + ",未挂载到HA光纤存储:" + storageInfo.get("storage.name"));
            }
        }
    }

    // HA配置有变化时，更新集群内各主机的HA配置缓存
    public static void updateHAConfCache(Map<String, String> oldClusterInfo, String clusterId) {
        // The cache is refreshed when the enable flag changes, or when the reboot flag or FC
        // storage id changes while the new value is non-null. oldClusterInfo must hold
        // cluster.ha.enable, since equals is called on it.
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, String> newClusterInfo = grid.getResInfo(clusterId);
        String oldHaEnable = oldClusterInfo.get("cluster.ha.enable");
        String newHaEnable = newClusterInfo.get("cluster.ha.enable");
        String oldRebootAble = oldClusterInfo.get("cluster.ha.rebootselfable");
        String newRebootAble = newClusterInfo.get("cluster.ha.rebootselfable");
        String oldFcStorageId = oldClusterInfo.get("cluster.ha.fcstorageid");
        String newFcStorageId = newClusterInfo.get("cluster.ha.fcstorageid");
        // Stays empty when no FC storage is configured, so hosts then receive an empty path.
        String fcStroagePath = "";
        if (newFcStorageId != null && !"".equals(newFcStorageId)) {
            Map<String, String> storageInfo = grid.getResInfo(newFcStorageId);
            fcStroagePath = storageInfo.get("storage.location");
        }

        if (!oldHaEnable.equals(newHaEnable) || (newRebootAble != null && !newRebootAble.equals(oldRebootAble))
                || (newFcStorageId != null && !newFcStorageId.equals(oldFcStorageId))) {
            // Every host with this cluster id gets the same values, whatever its state.
            List<Map<String, String>> hostList = grid.searchRes("host.clusterid", clusterId);
            for (Map<String, String> hostInfo : hostList) {
                KeepAliveListener.setHostHAConfCache(hostInfo.get("host.id"), newHaEnable, newRebootAble,
                        fcStroagePath);
            }
        }
    }
}

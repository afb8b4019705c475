/*
 * Static helpers that keep a host's grid records in line with collected hardware facts and that
 * drive and check the host's deployment stages. Each method looks up IGridData and any other
 * service from Activator on every call, so the class itself holds only the logger and the status
 * codes. updateHostInfo rebuilds the host's disk and netcard records and carries over settings a
 * user made on them. deployBasic, deployAgent, deploySdn and deployCeph each write a progress
 * value on the host, hand the work to a job runner or to CephDeployUtil, and write a failure value
 * in their catch block. The check methods throw SystemException to stop a batch before deployment,
 * and cephDeployParamsInit puts monitorList and sshPubKey into params, which deployCeph and
 * deployBasic read later.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.CephDeployUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.IpUtil;
import com.cloud.resource.util.SpringUtil;
import com.communicate.nio.server.ServerStart;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IJobRunStep;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.IGlobalParameter;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostInfo {

	private static final Logger logger = LoggerFactory.getLogger(HostInfo.class);

	/**
	 * "-1" and "-2" are the host.osd.state values that make cephDeployParamsInit prepare a Ceph
	 * deployment, and deployCeph writes "-2" when it fails.
	 */
	private static final String OSD_NOT_STATUS = "-1";
	private static final String OSD_FAIL_STATUS = "-2";

	/**
	 * "3" marks work in progress and "1" marks it done; deployCeph skips hosts already at "1", and
	 * deploySdn writes the same codes into host.sdn.state.
	 */
	private static final String OSD_ING_STATUS = "3";
	private static final String OSD_STOP_STATUS = "0";
	private static final String OSD_FINISH_STATUS = "1";

	/**
	 * Replaces every stored disk and netcard record of the host with the ones in hostContextMap,
	 * which must carry "hostname", a "host" map, a "disk" list and a "netcard" list. New ids are
	 * hostName + "_" + name, so disk "sda" on host "node1" becomes "node1_sda". A saved setting is
	 * applied again only when the new record gets the same id as the deleted one. oldHostInfo must
	 * contain host.mem.size, because it is dereferenced without a null check.
	 */
	public static void updateHostInfo(String hostName, Map hostContextMap, Map<String, String> oldHostInfo) {
		IGridData griddata = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// Data collected from a different host is rejected before any record is deleted.
		if (!hostName.equals(hostContextMap.get("hostname"))) {
			throw new SystemException("主机与采集信息中的主机名不一致");
		}
		List<Map<String, String>> networkCards = griddata.searchRes("netcard.hostid", hostName);
		Map<String, Map<String, String>> oldNic = new HashMap<>();
		// Each old netcard is deleted, but its use type, bond interface and bond mode are kept by
		// netcard id; missing or empty values are not kept.
		for (Map<String, String> nci : networkCards) {
			griddata.deleteResInfo(nci.get("netcard.id"));
			Map<String, String> m = new HashMap<>();
			if (nci.get("netcard.use.type") != null && !"".equals(nci.get("netcard.use.type"))) {
				m.put("netcard.use.type", nci.get("netcard.use.type"));
			}
			if (nci.get("netcard.bind.interface") != null && !"".equals(nci.get("netcard.bind.interface"))) {
				m.put("netcard.bind.interface", nci.get("netcard.bind.interface"));
			}
			if (nci.get("netcard.bind.mode") != null && !"".equals(nci.get("netcard.bind.mode"))) {
				m.put("netcard.bind.mode", nci.get("netcard.bind.mode"));
			}
			if (!m.isEmpty()) {
				oldNic.put(nci.get("netcard.id"), m);
			}
		}
		List<Map<String, String>> disks = griddata.searchRes("disk.hostid", hostName);
		Map<String, String> oldDisk = new HashMap<>();
		// Disks follow the same pattern, but only disk.useas survives the delete.
		for (Map<String, String> di : disks) {
			griddata.deleteResInfo(di.get("disk.id"));
			if (di.get("disk.useas") != null && !"".equals(di.get("disk.useas"))) {
				oldDisk.put(di.get("disk.id"), di.get("disk.useas"));
			}
		}

		Map<String, Object> host = (Map<String, Object>) hostContextMap.get("host");
		List<Map> disk = (List<Map>) hostContextMap.get("disk");
		List<Map> network = (List<Map>) hostContextMap.get("netcard");

		// State values from the snapshot are written back before the collected host map, so when
		// the collected map holds the same key, setAttributes on the host map overwrites them.
		if (oldHostInfo.get("host.osd.state") != null && !"".equals(oldHostInfo.get("host.osd.state"))) {
			griddata.setAttribute(hostName, "host.osd.state", oldHostInfo.get("host.osd.state"));
		}
		if (oldHostInfo.get("host.journal.size") != null && !"".equals(oldHostInfo.get("host.journal.size"))) {
			griddata.setAttribute(hostName, "host.journal.size", oldHostInfo.get("host.journal.size"));
		}

		if (oldHostInfo.get("host.netconfig.state") != null && !"".equals(oldHostInfo.get("host.netconfig.state"))) {
			griddata.setAttribute(hostName, "host.netconfig.state", oldHostInfo.get("host.netconfig.state"));
		}
		griddata.setAttributes(hostName, host);
		// A change in memory size makes the owning cluster's maximum compute resources be
		// recomputed; hosts without a cluster id skip this.
		if (!oldHostInfo.get("host.mem.size").equals(host.get("host.mem.size"))) {
			if (oldHostInfo.get("host.clusterid") != null && !"".equals(oldHostInfo.get("host.clusterid"))) {
				ClusterUpdate.updateMaxComputeRes(oldHostInfo.get("host.clusterid"));
			}

		}
		// The saved useas is set before setAttributes writes the collected map, so a disk.useas
		// present in the collected map takes precedence.
		for (Map map : disk) {
			String diskname = map.get("disk.name") + "";
			String diskid = hostName + "_" + diskname;
			griddata.addRes(diskid, diskname, "disk", diskname);
			map.put("disk.hostid", hostName);
			if (oldDisk.containsKey(diskid)) {
				griddata.setAttribute(diskid, "disk.useas", oldDisk.get(diskid));
			}
			griddata.setAttributes(diskid, map);
		}
		// The ids of existing netbr resources are gathered first so that each bridge is registered
		// only once.
		List<String> brIdList = new ArrayList<>();
		List<Map<String, String>> brList = griddata.searchResByType(null, "netbr");
		for (Map<String, String> br : brList) {
			brIdList.add(br.get("netbr.id"));
		}
		long brvmCount = 0;
		for (Map map : network) {
			String netcardkname = map.get("netcard.name") + "";
			String netcardid = hostName + "_" + netcardkname;
			griddata.addRes(netcardid, netcardkname, "netcard", netcardkname);
			map.put("netcard.hostid", hostName);
			// Unlike disks, the saved netcard fields are merged into the collected map itself and
			// replace any collected values under the same keys.
			if (oldNic.containsKey(netcardid)) {
				map.putAll(oldNic.get(netcardid));
			}
			griddata.setAttributes(netcardid, map);
			// A bridge named br-mgmt, br-stgpub or br-vm* creates a netbr whose id is the bridge
			// name. For example, the first host reporting br-vm1 adds netbr "br-vm1", and later
			// hosts find it in brIdList.
			if ("bridge".equals(map.get("netcard.type"))
					&& ("br-mgmt".equals(netcardkname) || "br-stgpub".equals(netcardkname) || netcardkname.startsWith("br-vm"))
					&& !brIdList.contains(netcardkname)) {
				griddata.addRes(netcardkname, netcardkname, "netbr", "更新主机" + hostName + "信息时,发现并添加");
			}
			// The count includes every netcard whose name starts with br-vm, whatever its type;
			// br-vm1 and br-vm2 give host.brvm.count = 2.
			if (netcardkname.startsWith("br-vm")) {
				brvmCount++;
			}
		}
		griddata.setAttribute(hostName, "host.brvm.count", brvmCount);
	}

	/**
	 * Returns the heartbeat time from the heartbeat table and uses the grid attribute
	 * host.hearttime only when the table has no row for the host. Because hostHeartTime starts at
	 * 0, any positive table value is returned and the attribute is ignored. No row and no
	 * attribute give 0. The table value is read as a String from column HEARTTIME, so a
	 * non-numeric value throws NumberFormatException.
	 */
	public static long getHostHeartTime(String hostId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map> hostHeartDb = grid.searchData(new Object[] { hostId }, "select hearttime from heartbeat where hostid=?");
		Object hostHeart = grid.getAttibuteValue(hostId, "host.hearttime");
		long hostHeartTime = 0;
		if (hostHeartDb.isEmpty()) {
			hostHeartTime = hostHeart != null ? (Long) hostHeart : 0;
		} else {
			String hostHeartDbTime = (String) hostHeartDb.get(0).get("HEARTTIME");
			if (hostHeartTime < Long.valueOf(hostHeartDbTime)) {
				hostHeartTime = Long.valueOf(hostHeartDbTime);
			}
		}
		return hostHeartTime;
	}

	/**
	 * Runs the "deployBasic" job and waits for it with a timeout of 180000 ms (three minutes).
	 * host.deploy.state is set to "1" before anything else, so it stays "1" even when the network
	 * step is skipped. Returns the job's result map, or null when nothing ran or the job failed.
	 */
	public static Map<String, Object> deployBasic(String hostid, Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		IGlobalParameter global = (IGlobalParameter) Activator.getReferenceService(IGlobalParameter.class.getName());
		Map<String, Object> jobreturn = null;
		String logId = null;
		String startid = SystemUtil.getUUID();
		try {
			Map host = grid.getResInfo(hostid);
			grid.setAttribute(hostid, "host.deploy.state", "1");
			// A host.netconfig.state of "2" means the network has already been configured for this
			// host.
			if (host.get("host.netconfig.state") != null) {
				if ("2".equals(host.get("host.netconfig.state"))) { // 判断网络是否部署过
					return jobreturn;
				}
			}
			// The NTP address comes from the global "ntpips" setting. When that is empty, at least
			// one NFS node must exist: in PCS mode the first NFS node's address is used, otherwise
			// the controller's listen IP.
			String ntpips = global.getProperty("ntpips", "");
			if (ntpips == null || "".equals(ntpips)) {
				List<Map<String, String>> nfsHosts = grid.searchRes("host.nfsnode.state", "1");
				if (nfsHosts == null || nfsHosts.isEmpty()) {
					throw new SystemException("资源池还未安装NFS服务节点,请先部署NFS服务节点");
				}
				ntpips = ServerStart.isPcsDeploy ? nfsHosts.get(0).get("host.register.address") : ServerStart.serverLsnIp;
			}

			Map<String, Object> jobparams = new HashMap<>();
			List<Map<String, String>> netList = grid.searchRes("netcard.hostid", hostid);
			jobparams.put("netcardList", netList);
			jobparams.put("hostinfo", host);
			jobparams.put("ntpips", ntpips);
			jobparams.put("hostId", hostid);

			// The SSH public key that cephDeployParamsInit puts into params is passed only to
			// hosts that have a host.osd.state value.
			if (host.get("host.osd.state") != null && !"".equals(host.get("host.osd.state"))) {
				jobparams.put("sshPubKey", params.get("sshPubKey"));
			}
			if (isConfigStuPubNetwork(hostid)) {
				Map<String, String> clusterMap = grid.getResInfo("default_cluster");
				Map<String, String> cephMap = grid.getResInfo(clusterMap.get("cluster.cephcluster.id"));
				String cidr = cephMap.get("cephcluster.cidr");
				if (cidr != null && !"".equals(cidr)) {
					String storagePubNetMask = IpUtil.getNetMask(cidr);
					jobparams.put("storagePubNetMask", storagePubNetMask);
					String[] monitorIps = cephMap.get("cephcluster.monitorips").split(",");
					jobparams.put("stgpubAddress", monitorIps[0]);

					String[] split = cidr.split("\\.");
					String[] hostIp = host.get("host.register.address").toString().split("\\.");
					if (storagePubNetMask != null && storagePubNetMask.indexOf("255.255.255") == -1) {
						jobparams.put("storagePubIp", split[0] + "." + split[1] + "." + hostIp[2] + "." + hostIp[3]);
					} else {
						jobparams.put("storagePubIp", split[0] + "." + split[1] + "." + split[2] + "." + hostIp[3]);
					}
				}
			}

			// The log is saved before the job starts so that the job and any error are recorded
			// under logId; a failure before this line passes a null logId to the error handler.
			logId = SystemLogUtil.saveLog(params.get("handlers"), hostid, hostid, params.get("handlers_ip"), "basic部署下发", "实际参数：" + params.toString(), "2", startid, "");
			Map<String, Object> jobargs = new HashMap<>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			jobreturn = JobRunUtil.executeJob("deployBasic", jobargs, 180000);
		} catch (Exception e) {
			logger.error("部署BasicJob服务运行异常:", e);
			// Any failure sets host.deploy.state to "3". A timeout also records a step under
			// startid saying that the node's network dropped because its address moves to a new
			// device during deployment, so IP/MAC binding must not be enforced.
			grid.setAttribute(hostid, "host.deploy.state", "3");
			if ("任务运行超时".equals(e.getMessage())) {
				IJobRunStep jobrunStep = (IJobRunStep) Activator.getReferenceService(IJobRunStep.class.getName());
				jobrunStep.addJobRunStep(startid, "检测到节点网络中断", "2",
						"部署网络时节点网络断了!由于节点部署期间,其IP地址所在设备将发生变化(相当于MAC地址变了)，因此节点所处的网络环境不能有IP/MAC绑定，禁止MAC改变等限制(例如vmware中有这种限制，需要允许mac修改)",
						"控制节点");
			}
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// This runs only after the job succeeded, so the host is marked "2" and later calls return
		// early.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		// The status write uses the typed setAttribute ("String") inside its own transaction; if
		// the write fails it is rolled back and logged against the same logId.
		try {
			trans.start();
			grid.setAttribute(hostid, "host.netconfig.state", "String", "2");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改NFS部署状态DB异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return jobreturn;
	}

	/**
	 * Queues the "deployAgent" job on the Spring bean "jobThread" without waiting, and returns a
	 * map holding the job's startid. Returns null when host.deploy.state is already "2", and an
	 * empty map when an exception is caught.
	 */
	public static Map<String, Object> deployAgent(String hostid, Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> jobreturn = new HashMap<>();
		String logId = null;
		try {
			Map<String, String> host = grid.getResInfo(hostid);
			if ("2".equals(host.get("host.deploy.state"))) { // 判断网络是否部署过
				return null;
			}
			List<Map<String, String>> nfsHosts = grid.searchRes("host.nfsnode.state", "1");
			if (nfsHosts == null || nfsHosts.isEmpty()) {
				throw new SystemException("资源池还未安装NFS服务节点,请先部署NFS服务节点");
			}

			Map<String, Object> jobparams = new HashMap<>();
			// The host attribute map is enriched with clusterIp and nfsIp and sent as the job's
			// "host" parameter. The NFS address follows the same PCS rule as the NTP address in
			// deployBasic.
			host.put("clusterIp", ServerStart.serverLsnIp);
			host.put("nfsIp", ServerStart.isPcsDeploy ? nfsHosts.get(0).get("host.register.address") : ServerStart.serverLsnIp);
			jobparams.put("host", host);
			jobparams.put("hostId", hostid);

			// The Ceph monitor IPs, keyring and fsid are added only for hosts with a storage
			// public netcard and a non-empty Ceph record.
			if (isConfigStuPubNetwork(hostid)) {
				Map<String, String> clusterInfo = grid.getResInfo("default_cluster");
				Map<String, String> cephInfo = grid.getResInfo(clusterInfo.get("cluster.cephcluster.id"));
				if (cephInfo != null && !cephInfo.isEmpty()) {
					jobparams.put("monitorIps", cephInfo.get("cephcluster.monitorips"));
					jobparams.put("keyring", cephInfo.get("cephcluster.keyring"));
					jobparams.put("fsid", cephInfo.get("cephcluster.id"));
				}
			}
			String startid = SystemUtil.getUUID();
			logId = SystemLogUtil.saveLog(params.get("handlers"), hostid, hostid, params.get("handlers_ip"), "Agent部署下发", "实际参数：" + host.toString(), "2", startid, "");

			Map<String, Object> jobargs = new HashMap<>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			// host.deploy.state becomes "1" only just before queueing, so failures in the earlier
			// steps leave the state unchanged.
			grid.setAttribute(hostid, "host.deploy.state", "1");
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			// The id returned by addJob replaces the locally generated startid, which remains only
			// in the saved log.
			startid = jobThread.addJob("deployAgent", jobargs, "Agent部署下发", logId);
			jobreturn.put("startid", startid);
		} catch (Exception e) {
			logger.error("部署Agent Job服务运行异常:", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return jobreturn;
	}

	/**
	 * Deploys the Ceph OSD role on one host synchronously through CephDeployUtil and needs
	 * params.monitorList, which cephDeployParamsInit fills. Hosts without host.osd.state, or
	 * already at "1", are skipped. The state goes to "3" and then to "1", or to "-2" on failure.
	 * Job steps under one startid record "1" at start, "0" on success and "2" with the error on
	 * failure.
	 */
	public static void deployCeph(String hostId, Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> map = grid.getResInfo(hostId);
		if (!map.containsKey("host.osd.state") || "1".equals(map.get("host.osd.state"))) {
			return;
		}
		List<Map<String, String>> hostList = new ArrayList<>();
		hostList.add(map);
		// The hosts file is configured before the try block, so an exception there goes to the
		// caller without setting "-2" or saving a log.
		CephDeployUtil.configDeployHostsFile(hostList);

		IJobRunStep jobrunStep = (IJobRunStep) Activator.getReferenceService(IJobRunStep.class.getName());
		String startid = SystemUtil.getUUID();
		String errorInfo;
		String logId = SystemLogUtil.saveLog("system", hostId, hostId, "0.0.0.0", "部署分布式存储Ceph—OSD节点", "实际参数:OSD节点主机:" + hostId, "2", startid, "");
		try {
			Map<String, String> clusterMap = grid.getResInfo("default_cluster");
			Map<String, String> storeMap = grid.getResInfo(clusterMap.get("cluster.cephcluster.id"));
			@SuppressWarnings("unchecked")
			List<String> monitorList = (List<String>) params.get("monitorList");
			List<Map<String, String>> diskList = grid.searchRes("disk.hostid", hostId);

			grid.setAttribute(hostId, "host.osd.state", OSD_ING_STATUS);
			jobrunStep.addJobRunStep(startid, "分布式存储CEPH部署下发-OSD节点", "1", null, hostId);

			// The monitor configuration runs before the OSD configuration, and both use the same
			// monitorList.
			CephDeployUtil.configMonitorNode(storeMap, monitorList);
			CephDeployUtil.configOsdNode(map, storeMap.get("cephcluster.deploy.type"), diskList, monitorList);

			jobrunStep.addJobRunStep(startid, "分布式存储CEPH部署下发-OSD节点", "0", null, hostId);
			grid.setAttribute(hostId, "host.osd.state", OSD_FINISH_STATUS);
			DataUtil.handleSysLogSuccess(logId);
		} catch (Exception e) {
			logger.error("部署OSD节点异常:", e);
			grid.setAttribute(hostId, "host.osd.state", OSD_FAIL_STATUS);
			// The step records the exception message, or the full stack trace when the message is
			// null.
			errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			jobrunStep.addJobRunStep(startid, "分布式存储CEPH部署下发-OSD节点", "2", errorInfo, hostId);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}

	}

	/**
	 * Checks run in this order: empty, integer format, minimum, maximum. paramValue must be a
	 * String because of the cast. For example, "+12" passes the pattern and is parsed as 12, so
	 * with a range of 1..10 it fails the maximum check. Digit strings beyond the int range pass
	 * the pattern, but Integer.parseInt then throws NumberFormatException instead of
	 * SystemException.
	 */
	public static void checkIntegerParam(String paramName, Object paramValue, int minValue, int maxValue) {
		if (paramValue == null || "".equals(((String) paramValue).trim())) {
			throw new SystemException("参数:" + paramName + ",不能为空");
		} else if (!HostInfo.isMatch("^[+-]?[0-9]+$", paramValue.toString())) {
			throw new SystemException("参数:" + paramName + ",只能为 整数");
		} else if (minValue > Integer.parseInt(paramValue.toString())) {
			throw new SystemException("参数:" + paramName + ",不能小于" + minValue);
		} else if (maxValue < Integer.parseInt(paramValue.toString())) {
			throw new SystemException("参数:" + paramName + ",不能大于" + maxValue);
		}
	}

	/**
	 * matches() succeeds only when the whole string fits the pattern; the pattern is compiled
	 * again on every call.
	 */
	public static boolean isMatch(String regex, String orginal) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(orginal);
		return matcher.matches();
	}

	/**
	 * Groups rows of ID, ATTRNAME and ATTRVALUE into one attribute map for each run of consecutive
	 * rows with the same ID, so the input must already be grouped by ID. Rows (a,x,1), (a,y,2),
	 * (b,x,3) give [{x=1, y=2}, {x=3}]; if another (a,…) row comes after them, it starts a third
	 * map. Within a run a repeated ATTRNAME keeps its last value, and an empty list gives an empty
	 * list.
	 */
	public static List transAttrsToObjectMapList(List<Map> list) {
		List resList = new ArrayList();
		String crrentId = null;
		Map crrentMap = new HashMap<>();
		for (Map map : list) {
			if (crrentId == null) {
				crrentId = (String) map.get("ID");
			}
			if (crrentId.equals(map.get("ID"))) {
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			} else {
				resList.add(crrentMap);
				crrentMap = new HashMap();
				crrentId = (String) map.get("ID");
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}
		}
		if (crrentMap != null && crrentMap.size() > 0 && list.size() > 0) {
			resList.add(crrentMap);
		}
		return resList;
	}

	/**
	 * Runs the "deployNeutron" job and waits up to 300000 ms. Returns null when host.sdn.state is
	 * "1" or host.deploy.state is "2". params must hold the NFS node's host id under
	 * "host.nfsnode" and the database float IP under "host.dbnode.floatip".
	 */
	public static Map<String, Object> deploySdn(String hostid, Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> jobreturn = new HashMap<>();
		String logId = null;
		try {
			Map<String, String> host = grid.getResInfo(hostid);
			if ("1".equals(host.get("host.sdn.state")))// 判断扩展部署状态是否部署过
				return null;
			if ("2".equals(host.get("host.deploy.state")))// 判断网络是否部署过
				return null;
			Map nfshost = grid.getResInfo((String) params.get("host.nfsnode"));
			List<Map<String, String>> netList = grid.searchRes("netcard.hostid", hostid);
			List<Map<String, String>> ctrnodesList = grid.searchResByAttrname("host.ctrnode.state");
			// 获取主节点
			if (ctrnodesList != null && ctrnodesList.size() > 0) {
				Collections.sort(ctrnodesList, new Comparator<Map>() {
					@Override
					public int compare(Map o1, Map o2) {
						String address1 = (String) o1.get("host.register.address");
						String address2 = (String) o2.get("host.register.address");
						return address1.compareTo(address2);
					}
				});
			}
			List<Map<String, String>> dbnodeMasterList = grid.searchResByAttrname("host.dbnode.master.device");
			String masterDbId = "";
			// When several hosts carry the master-device attribute, the last one in the search
			// order is used.
			for (Map map : dbnodeMasterList) {
				masterDbId = (String) map.get("host.id");
			}
			List<String> controllerHostIds = new ArrayList<>();
			for (Map ctrhost : ctrnodesList) {
				controllerHostIds.add((String) ctrhost.get("host.id"));
			}

			// 下发
			String startid = SystemUtil.getUUID();
			logId = SystemLogUtil.saveLog(params.get("handlers"), hostid, hostid, params.get("handlers_ip"), "SDN部署下发", "实际参数：" + host.toString(), "2", startid, "");
			Map<String, Object> jobparams = new HashMap<>();
			jobparams.put("rabbitmqIp", ctrnodesList.get(0).get("host.register.address"));// rabbitmq节点地址
			jobparams.put("rabbitmqId", ctrnodesList.get(0).get("host.id")); // rabbitmq节点id
			jobparams.put("netcardList", netList);
			jobparams.put("hostId", hostid);
			jobparams.put("masterDbId", masterDbId);
			jobparams.put("dbFloatIp", params.get("host.dbnode.floatip")); // 获取dbfloatip
			jobparams.put("nfsIp", (String) nfshost.get("host.register.address")); // 获取到nfs节点ip地址
			jobparams.put("nfsId", (String) nfshost.get("host.id"));
			jobparams.put("controllerHostIds", controllerHostIds);

			// The NFS node runs the Neutron server role and every other host runs the agent role.
			if (hostid.equals(nfshost.get("host.id"))) {
				jobparams.put("neutronModel", "server");
			} else {
				jobparams.put("neutronModel", "agent");
			}
			// host.sdn.state is "3" while the job runs; a failure sets it to "-2" and sets
			// host.deploy.state to "3".
			grid.setAttribute(hostid, "host.sdn.state", OSD_ING_STATUS);
			Map<String, Object> jobargs = new HashMap<>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			jobreturn = JobRunUtil.executeJob("deployNeutron", jobargs, 300000);
		} catch (Exception e) {
			logger.error("SDN部署 Job服务运行异常:", e);
			grid.setAttribute(hostid, "host.deploy.state", "3");
			grid.setAttribute(hostid, "host.sdn.state", OSD_FAIL_STATUS);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// This runs only after success, so host.sdn.state ends as "1" and later calls return
		// early.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			grid.setAttribute(hostid, "host.sdn.state", "Long", "1");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改SDN部署状态异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return jobreturn;
	}

	/**
	 * 批量部署检查网络部署网卡用途设置
	 * 
	 * @param params
	 */
	public static void checkHostNetconfig(Map<String, Object> params) {
		// Hosts in host.ids with netconfig state "0" must have exactly one netcard. That card is
		// then given use type "mgmt,vm" and the host moves to state "1". More than one card stops
		// the batch, and hosts updated before that point keep their changes. A host with no
		// netcards makes get(0) throw. Hosts in any other state are not touched.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		IHost referenceService = (IHost) Activator.getReferenceService(IHost.class.getName());
		List<String> hostids = (List<String>) params.get("host.ids");
		for (String hostid : hostids) {
			Map host = grid.getResInfo(hostid);
			if ("0".equals(host.get("host.netconfig.state"))) {
				List<Map<String, String>> netList = grid.searchRes("netcard.hostid", hostid);
				if (netList.size() > 1) {
					throw new SystemException("主机" + host.get("host.name") + "未进行网卡配置,请先配置此主机网卡配置");
				} else {
					grid.setAttribute(netList.get(0).get("netcard.id"), "netcard.use.type", "String", "mgmt,vm");
					grid.setAttribute(hostid,"host.netconfig.state","String","1");
				}
			}
		}
	}

	/**
	 * True when a netcard of the host has the bond-mode key, whatever its value, and a use type
	 * exactly equal to type. A combined value such as "mgmt,vm" does not match "mgmt".
	 */
	public static boolean checkMgmt(String hostId, String type) {
		boolean flag = false;
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map<String, String>> netcardlist = grid.searchRes("netcard.hostid", hostId);
		for (Map<String, String> netcard : netcardlist) {
			if (netcard.containsKey("netcard.bind.mode") && type.equals(netcard.get("netcard.use.type"))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 检测绑定网卡是否都已配置用途
	 * 
	 * @param hostId
	 * @return
	 */
	public static boolean checkBind(String hostId) {
		// Only netcards with the bond-mode key are checked, and each must have a non-empty use
		// type. A host without any such card passes.
		boolean flag = true;
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map<String, String>> netcardlist = grid.searchRes("netcard.hostid", hostId);
		for (Map<String, String> netcard : netcardlist) {
			if (netcard.containsKey("netcard.bind.mode")) {
				if (netcard.containsKey("netcard.use.type")) {
					String useType = netcard.get("netcard.use.type");
					if (useType == null || "".equals(useType)) {
						flag = false;
						break;
					}
				} else {
					flag = false;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 重置主机网络配置状态为未部署
	 * 
	 * @param hostId
	 */
	public static void resetNetworkStatus(String hostId) {
		// Only the configured-but-not-deployed state "1" goes back to "0"; a host at "2" keeps its
		// state.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> hostMap = grid.getResInfo(hostId);
		String netconfig = hostMap.get("host.netconfig.state");
		if ("1".equals(netconfig)) {
			grid.setAttribute(hostId, "host.netconfig.state", "String", "0");
		}
	}

	public static boolean isConfigStuPubNetwork(String hostId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// The check looks for a substring, so a combined use type such as "mgmt,stgpub" also
		// counts as a storage public network.
		List<Map<String, String>> netcardList = grid.searchRes("netcard.hostid", hostId);
		for (Map<String, String> netcard : netcardList) {
			if (netcard.containsKey("netcard.use.type")) {
				if (netcard.get("netcard.use.type").indexOf("stgpub") != -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * ceph部署前参数处理
	 * 
	 * @param params
	 */
	public static void cephDeployParamsInit(Map<String, Object> params) {
		// Prepares Ceph only when at least one listed host has OSD state "-1" or "-2". Each
		// monitor IP is mapped to a host id through its netcard, and IPs that match no netcard are
		// skipped. Fewer than three matched hosts stop the batch. The same list object is put into
		// params before it is sorted, so params also ends up in sorted order. The static
		// IS_AUTH_INIT flag limits the SSH key distribution to monitors to the first call that
		// reaches it.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<String> hostids = (List<String>) params.get("host.ids");
		boolean isDeployCephOsd = false;
		for (String hostId : hostids) {
			Map<String, String> host = grid.getResInfo(hostId);
			if (OSD_NOT_STATUS.equals(host.get("host.osd.state")) || OSD_FAIL_STATUS.equals(host.get("host.osd.state"))) {
				isDeployCephOsd = true;
				break;
			}
		}
		if (isDeployCephOsd) {
			Map<String, String> clusterMap = grid.getResInfo("default_cluster"); // 获取默认集群
			Map<String, String> cephMap = grid.getResInfo(clusterMap.get("cluster.cephcluster.id"));
			if (cephMap == null || cephMap.isEmpty()) {
				throw new SystemException("未获取到CEPH初始化部署元数据,请先同步CEPH元数据");
			}

			List<String> monitorList = new ArrayList<>();
			List<String> monitorIpList = Arrays.asList(cephMap.get("cephcluster.monitorips").split(","));
			for (String ip : monitorIpList) {
				List<Map<String, String>> netcard = grid.searchRes("netcard.ipaddress", ip);
				if (netcard != null && netcard.size() > 0) {
					monitorList.add(netcard.get(0).get("netcard.hostid"));
				}
			}
			if (monitorList == null || monitorList.size() < 3) {
				throw new SystemException("检测到当前环境中CEPH-Monitor节点主机数少于3台,无法部署CEPH-OSD节点");
			}
			List<Map<String, String>> monitors = new ArrayList<>();
			for (String hostId : monitorList) {
				monitors.add(grid.getResInfo(hostId));
			}
			params.put("monitorList", monitorList);
			params.put("sshPubKey", CephDeployUtil.getHostSshPubKey());
			CephDeployUtil.configDeployHostsFile(monitors);// 配置主机hosts文件
			if (!CephDeployUtil.IS_AUTH_INIT) {
				CephDeployUtil.configMonitorNodeSshPubKeyAccess(monitorList, (String) params.get("sshPubKey"));
				CephDeployUtil.IS_AUTH_INIT = true;
			}
			Collections.sort(monitorList);
			// After sorting, the cluster health check targets the monitor host whose id is lowest
			// as a string.
			CephDeployUtil.checkCephClusterState(monitorList.get(0)); // 检测ceph集群状态
		}
	}

	/**
	 * Returns the use type of a storage public netcard on a host with deploy state "2", limited to
	 * one cluster when clusterid is non-empty. Hosts are checked in search order and the first
	 * match is returned. Throws when no deployed host has such a card.
	 */
	public static String getOldNetworkType(String clusterid) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> searchParams = new HashMap<>();
		if (clusterid != null && !"".equals(clusterid)) {
			searchParams.put("host.clusterid", clusterid);
		}
		searchParams.put("host.deploy.state", "2");
		List<Map<String, String>> hostList = grid.searchResByType(searchParams, "host");
		searchParams.clear();
		searchParams.put("netcard.use.type", "stgpub");
		List<Map<String, String>> netcard = grid.searchResBylike(searchParams, "netcard");
		for (Map<String, String> host : hostList) {
			for (Map<String, String> n : netcard) {
				if (host.get("host.id").equals(n.get("netcard.hostid"))) {
					return n.get("netcard.use.type");
				}
			}
		}
		throw new SystemException("未获取到之前配置的存储网用途");
	}

	/**
	 * Makes a new host's storage network layout match what is already deployed. If the deployed
	 * storage network shares a card with mgmt, the new host's stgpub card must also carry mgmt;
	 * otherwise its use type must be exactly "stgpub". For example, deployed "mgmt,stgpub" against
	 * a new "stgpub,vm" is rejected. A host that has host.osd.state must have a stgpub card. Only
	 * the first stgpub card found is checked. getOldNetworkType("") throws when no deployed host
	 * has a storage network.
	 */
	public static void checkNetcardUsed(Map<String, String> host) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> searchParams = new HashMap<>();
		String oldUseType = getOldNetworkType("");
		Boolean mgmtFlag = oldUseType.indexOf("mgmt") != -1 ? true : false;
		searchParams.clear();
		searchParams.put("netcard.hostid", host.get("host.id"));
		List<Map<String, String>> netcardList = grid.searchResByType(searchParams, "netcard");
		Boolean stgpubFlag = false;
		String netcardUsed = "";
		for (Map<String, String> n : netcardList) {
			String used = n.get("netcard.use.type");
			if (used != null && used.indexOf("stgpub") >= 0) {
				stgpubFlag = true;
				netcardUsed = used;
				break;
			}
		}
		if (host.containsKey("host.osd.state") && !stgpubFlag) {
			throw new SystemException("主机(" + host.get("host.id") + ")为分布式存储节点，必须配置存储网！");
		}
		if (!"".equals(netcardUsed)) {
			if (mgmtFlag) {
				if (netcardUsed.indexOf("mgmt") < 0) {
					throw new SystemException("为适配已部署环境，请将存储网和管理网配置到相同网卡上。");
				}
			} else {
				if (!"stgpub".equals(netcardUsed)) {
					throw new SystemException("为适配已部署环境，请使用独立的网卡配置存储网。");
				}
			}
		}
	}

	public static void checkHybirdDeployParams(List<String> hostids) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String clusterId = "";
		// Each host's cluster is read from host.desc. If any host's cluster has no usable Ceph
		// setup (no Ceph id, empty record, config.ceph "false" or no deploy type), the whole
		// method returns and the remaining hosts go unchecked.
		for (String hostId : hostids) {
			Map<String, String> h = grid.getResInfo(hostId);
			Map<String, String> clusterMap = grid.getResInfo(h.get("host.desc"));
			if (clusterMap.get("cluster.cephcluster.id") == null || "".equals(clusterMap.get("cluster.cephcluster.id"))) {
				return;
			} else {
				Map<String, String> cephCluster = grid.getResInfo(clusterMap.get("cluster.cephcluster.id"));
				if (cephCluster == null || cephCluster.isEmpty())
					return;
				if ("false".equals(cephCluster.get("cephcluster.config.ceph")))
					return;
				if (!cephCluster.containsKey("cephcluster.deploy.type"))
					return;
			}
			// Hosts already deployed as OSD are skipped. Storage hosts also have their disk plan
			// checked, and the cluster of the last storage host checked is validated below.
			if ("1".equals(h.get("host.osd.state"))) {
				continue;
			}
			checkNetcardUsed(h);
			if (h.containsKey("host.osd.state")) {
				checkDiskConfig(h);
				clusterId = h.get("host.desc");
			}
		}
		// The Ceph record must have a deploy type, monitor IPs, cidr and keyring, which
		// deployBasic, deployAgent and deployCeph all read.
		if (clusterId != null && !"".equals(clusterId)) {
			Map<String, String> clusterMap = grid.getResInfo(clusterId);
			Map<String, String> storeMap = grid.getResInfo(clusterMap.get("cluster.cephcluster.id"));
			if (storeMap == null || storeMap.isEmpty()) {
				throw new SystemException("集群:" + clusterId + "未找到分布式存储集群。");
			}
			if (storeMap.get("cephcluster.deploy.type") == null || "".equals(storeMap.get("cephcluster.deploy.type"))) {
				throw new SystemException("分布式存储集群：" + storeMap.get("cephcluster.name") + "缺失部署方式。");
			}
			if (storeMap.get("cephcluster.monitorips") == null || "".equals(storeMap.get("cephcluster.monitorips"))) {
				throw new SystemException("分布式存储集群：" + storeMap.get("cephcluster.name") + "缺失monitorips。");
			}
			if (storeMap.get("cephcluster.cidr") == null || "".equals(storeMap.get("cephcluster.cidr"))) {
				throw new SystemException("分布式存储集群：" + storeMap.get("cephcluster.name") + "缺失cidr。");
			}
			if (storeMap.get("cephcluster.keyring") == null || "".equals(storeMap.get("cephcluster.keyring"))) {
				throw new SystemException("分布式存储集群：" + storeMap.get("cephcluster.name") + "缺失keyring。");
			}
		}
	}

	/**
	 * The disk plan is looked up by the host's cluster id in host.desc. When cache is enabled, the
	 * host needs at least one cache disk and must pass the SSD/HDD check; otherwise it must have
	 * no cache disk and at least one data disk.
	 */
	public static void checkDiskConfig(Map<String, String> cephHost) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> searchParams = new HashMap<>();
		Map<String, String> plan = CephHostUtil.getConfigDiskPlan(cephHost.get("host.desc"));
		searchParams.put("disk.useas", "cache");
		searchParams.put("disk.hostid", cephHost.get("host.id"));
		List<Map<String, String>> cacheDisk = grid.searchResByType(searchParams, "disk");
		if ("true".equals(plan.get("config.cache.enable"))) {
			if (cacheDisk.size() <= 0) {
				throw new SystemException("主机:" + cephHost.get("host.id") + "未配置缓存磁盘。请在扩展分布式存储节点->配置磁盘页面配置。");
			}
			CephHostUtil.patchCheckSsdFullHdd(cephHost);
		} else {
			if (cacheDisk.size() > 0) {
				throw new SystemException("主机：" + cephHost.get("host.id") + "配置了缓存磁盘，不允许配置缓存盘。请在扩展分布式存储节点->配置磁盘页面配置。");
			}
			searchParams.clear();
			searchParams.put("disk.useas", "data");
			searchParams.put("disk.hostid", cephHost.get("host.id"));
			List<Map<String, String>> dataDisk = grid.searchResByType(searchParams, "disk");
			if (dataDisk.size() < 1) {
				throw new SystemException("主机：" + cephHost.get("host.id") + "未配置数据磁盘。请在配置分布式存储->配置磁盘页面配置。");
			}
		}
	}

	public static String convertNetMask(String maskIndex) {
		StringBuilder mask = new StringBuilder();
		Integer inetMask = 0;
		try {
			inetMask = Integer.parseInt(maskIndex);
		} catch (NumberFormatException e) {
			return null;
		}
		if (inetMask > 32) {
			return null;
		}
		int num1 = inetMask / 8;
		int num2 = inetMask % 8;
		int[] array = new int[4];
		for (int i = 0; i < num1; i++) {
			array[i] = 255;
		}
		for (int i = num1; i < 4; i++) {
			array[i] = 0;
		}
		// 剩余位数从高位起依次置1
		for (; 0 < num2; num2--) {
			array[num1] += 1 << (8 - num2);
		}
		for (int i = 0; i < 4; i++) {
			if (i == 3) {
				mask.append(array[i]);
			} else {
				mask.append(array[i] + ".");
			}
		}
		return mask.toString();
	}

}

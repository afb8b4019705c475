/*
 * Implements the Ceph cluster resource service on top of the grid data service, which each method
 * looks up through Activator. searchCephCluster runs either a paged search or a like-search over
 * "cephcluster" resources. getCephClusterInfo works in two phases. It first checks the cluster id
 * and finds one host attached to a storage of that cluster. It then runs the "cephClusterInfo" job
 * on that host and reshapes the MON, OSD and METADATA output into one entry per host, each holding
 * its OSDs, sorted by host id.
 */
package com.cloud.resource.impl;

import com.cloud.resource.ICephCluster;
import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CephClusterImpl implements ICephCluster {
	private static final Logger logger = LoggerFactory.getLogger(CephClusterImpl.class);

	@Override
	public Map<String, Object> searchCephCluster(Map params) {
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		Object handlers = params.get("handlers");
		Object handlersIp = params.get("handlers_ip");
		try {
			// Either paging key selects the paged search, which gets params unchanged; otherwise
			// handlers and handlers_ip are removed first so they are not passed to the
			// like-search.
			if (params.containsKey("page.startnum") || params.containsKey("page.everypagenum")) {
				resMap = grid.searchResForPage(params, "cephcluster");
			} else {
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>> list = grid.searchResBylike(params, "cephcluster");
				resMap.put("result", list);
			}
		} catch (Exception e) {
			logger.error("查询CEPH集群业务层异常：", e);
			// Falls back to the stack trace when the exception has no message, so the log entry is
			// never left without error text.
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlersIp, "查询CEPH集群", "实际参数："
					+ params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return resMap;
	}

	@Override
	public Map<String, Object> getCephClusterInfo(Map<String, String> params) {
		Map<String, Object> result = new HashMap<>();
		String cephClusterId = null;
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		String onlineHostId = null;
		String ips = "";
		try {
			ResParamUtil.checkResId("CEPH集群编号", params.get("storage.cephcluster.id"));
			cephClusterId = params.get("storage.cephcluster.id");
			Map<String, String> cephInfo = grid.getResInfo(cephClusterId);
			if (cephInfo == null || cephInfo.isEmpty()) {
				throw new SystemException("当前环境无CEPH集群");
			}
			// Storages point at their cluster through the cluster's "cephcluster.id" attribute
			// value, and only the first matching storage is used.
			List<Map> storages = grid.searchAttribute("storage.cephcluster.id", cephInfo.get("cephcluster.id"));
			if (storages == null || storages.isEmpty()) {
				throw new SystemException("资源池中未添加该CEPH集群下的存储");
			}
			Map<String, String> storage = storages.get(0);
			String storageId = storage.get("ID");
			ips = cephInfo.get("cephcluster.monitorips");
			// The job will run on the first host listed for that storage; an empty host list
			// throws here and is logged and rethrown by the catch below.
			onlineHostId = DataUtil.findHostListByStorage(storageId).get(0);
		} catch (Exception e) {
			logger.error("获取取得主机存储在线状态业务层异常", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("storage.id"), "", params.get("handlers_ip"), "取得主机存储在线状态",
					"实际参数：", "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// startid is shared by the job arguments and the "2"-status log entry, so the job run can
		// be matched to this log record.
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "采集ceph集群信息", "实际参数："
				+ params.toString(), "2", startid, "");

		try {
			List<Map<String, Object>> resList = new ArrayList<>();
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", onlineHostId);
			jobargs.put("startid", startid);
			Map<String, Object> resultMap = JobRunUtil.executeJob("cephClusterInfo", jobargs);
			Map<String, Object> res = (Map<String, Object>) resultMap.get("resultMap");
			// MON and OSD are parsed as JSON objects and METADATA as a JSON array; the monitor
			// quorum entries give the host names that are monitors.
			Map<String, Object> monState = JSONObject.fromObject(res.get("MON"));
			Map<String, Object> osdTree = JSONObject.fromObject(res.get("OSD"));
			List<Map<String, String>> metaData = JSONArray.fromObject(res.get("METADATA"));
			List<Map<String, Object>> quorums = (List<Map<String, Object>>) monState.get("quorum");
			List<Map<String, Object>> nodes = (List<Map<String, Object>>) osdTree.get("nodes");
			List<String> monHosts = new ArrayList<>();
			for (Map<String, Object> quorum : quorums) {
				monHosts.add(String.valueOf(quorum.get("name")));
			}
			// 隐藏监控IP的最后一段并去重
			String tempIps = "";
			for (String ip : ips.split(",")) {
				int start = ip.lastIndexOf(".");
				ip = ip.substring(0, start) + ".x";
				if ((tempIps + ",").indexOf("," + ip + ",") < 0) {
					tempIps += "," + ip;
				}
			}
			// Drops the leading comma built up by the loop.
			ips = tempIps.replaceFirst(",", "");

			Map<String, Object> hostInfos = new HashMap<>();
			Map<String, Object> hostChildren = new HashMap<>();
			// First pass: each "host" node becomes an entry keyed by its name, which is also used
			// as a grid resource id to read host.state; every host gets the same masked monitor
			// list as host.ip.
			for (Map<String, Object> node : nodes) {
				String type = String.valueOf(node.get("type"));
				String name = String.valueOf(node.get("name"));
				if (!"host".equals(type)) {
					continue;
				}
				Map<String, Object> hostInfo = new HashMap<>();
				Map<String, String> host = grid.getResInfo(name);
				hostInfo.put("host.ismon", monHosts.contains(name) ? "true" : "false");
				hostInfo.put("host.id", name);
				hostInfo.put("host.ip", ips);
				hostInfo.put("host.state", (host == null || host.isEmpty()) ? null : host.get("host.state"));
				hostInfo.put("host.osdchildren", node.get("children"));
				hostInfo.put("host.osdlist", new ArrayList<>());
				// Children are kept as a JSON array so the OSD pass can test membership by numeric
				// id.
				hostChildren.put(name, JSONArray.fromObject(node.get("children")));
				hostInfos.put(name, hostInfo);
			}

			// Maps each OSD id, as a string, to its device list from the metadata.
			Map<String, String> osdDevice = new HashMap<>();
			for (Map<String, String> data : metaData) {
				osdDevice.put(String.valueOf(data.get("id")), data.get("devices"));
			}

			// Second pass: each "osd" node is attached to the host whose children contain its id;
			// Integer.valueOf is needed because the parsed children hold numbers, not strings.
			for (Map<String, Object> node : nodes) {
				String type = String.valueOf(node.get("type"));
				String name = String.valueOf(node.get("name"));
				if (!"osd".equals(type)) {
					continue;
				}
				String id = String.valueOf(node.get("id"));
				// 查找包含该OSD的主机
				String osdHostId = "";
				for (String hostId : hostChildren.keySet()) {
					List<String> children = (List<String>) hostChildren.get(hostId);
					if (children.contains(Integer.valueOf(id))) {
						osdHostId = hostId;
						break;
					}
				}
				Map<String, Object> hostInfo = (Map<String, Object>) hostInfos.get(osdHostId);
				// An OSD that no host claims goes into a new list that is never stored, so it is
				// dropped.
				List<Map<String, Object>> osdList = hostInfos.containsKey(osdHostId) ? (List<Map<String, Object>>) hostInfo
						.get("host.osdlist") : new ArrayList<>();
				Map<String, Object> osdInfo = new HashMap<>();
				osdInfo.put("osd.id", id);
				osdInfo.put("osd.devices", osdDevice.containsKey(id) ? osdDevice.get(id) : "");
				// An OSD counts as online only when its status is exactly "up".
				osdInfo.put("osd.isonline", "up".equals(node.get("status")) ? "true" : "false");
				osdList.add(osdInfo);
			}
			for (String hostId : hostInfos.keySet()) {
				resList.add((Map<String, Object>) hostInfos.get(hostId));
			}

			// Host ids are compared as plain strings, so "node10" sorts before "node2".
			Collections.sort(resList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					String name1 = String.valueOf(o1.get("host.id"));
					String name2 = String.valueOf(o2.get("host.id"));
					return name1.compareTo(name2);
				}
			});

			result.put("result", resList);
		} catch (Exception e) {
			logger.error("获取ceph集群信息异常:", e);
			// Failures in the job phase are reported against the log entry opened above rather
			// than a new one.
			DataUtil.handleExceptionAndSysLog(e, logId);
		}

		return result;
	}
}

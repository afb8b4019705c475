/*
 * Part of the job engine stand-in: what the Ceph monitors report (mon status, OSD tree, OSD
 * metadata, as their JSON), built from the resource model: the monitors are the hosts at the Ceph
 * clusters' monitor addresses, the OSDs the data disks of the hosts marked for OSD.
 */
package com.job.server.services.impl;

import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.impl.Activator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CephState {

	static Map<String, Object> describe() {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		StringBuilder quorum = new StringBuilder();
		for (Map<String, String> cluster : grid.searchResByType(null, "cephcluster")) {
			for (String ip : String.valueOf(cluster.get("cephcluster.monitorips")).split(",")) {
				for (Map<String, String> host : grid.searchRes("host.register.address", ip.trim())) {
					quorum.append(quorum.length() == 0 ? "" : ",").append("{\"name\":\"").append(host.get("host.id")).append("\"}");
				}
			}
		}
		StringBuilder nodes = new StringBuilder();
		StringBuilder osds = new StringBuilder();
		StringBuilder metadata = new StringBuilder();
		int osd = 0;
		int hostNode = -1;
		for (Map<String, String> host : grid.searchResByAttrname("host.osd.state")) {
			boolean up = "1".equals(host.get("host.state")) && "1".equals(host.get("host.osd.state"));
			StringBuilder children = new StringBuilder();
			Map<String, String> filter = new HashMap<String, String>();
			filter.put("disk.hostid", host.get("host.id"));
			filter.put("disk.useas", "data");
			List<Map<String, String>> disks = grid.searchResByType(filter, "disk");
			for (Map<String, String> disk : disks) {
				children.append(children.length() == 0 ? "" : ",").append(osd);
				osds.append(",{\"id\":").append(osd).append(",\"name\":\"osd.").append(osd)
						.append("\",\"type\":\"osd\",\"status\":\"").append(up ? "up" : "down").append("\"}");
				metadata.append(metadata.length() == 0 ? "" : ",").append("{\"id\":").append(osd)
						.append(",\"devices\":\"").append(disk.get("disk.name")).append("\"}");
				osd++;
			}
			nodes.append(nodes.length() == 0 ? "" : ",").append("{\"id\":").append(hostNode--).append(",\"name\":\"")
					.append(host.get("host.id")).append("\",\"type\":\"host\",\"children\":[").append(children).append("]}");
		}
		Map<String, Object> state = new HashMap<String, Object>();
		state.put("MON", "{\"quorum\":[" + quorum + "]}");
		state.put("OSD", "{\"nodes\":[" + nodes + osds + "]}");
		state.put("METADATA", "[" + metadata + "]");
		return state;
	}
}

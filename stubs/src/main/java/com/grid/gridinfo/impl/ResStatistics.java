/*
 * Stand-in for the platform's statistics service (IResStatistics): what a virtual switch carries,
 * counted from the resource model.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IResStatistics;
import com.platform.database.Store;

import java.util.HashMap;
import java.util.Map;

public class ResStatistics implements IResStatistics {

	public Map statisticsVSwitchRes(String vswitchId) {
		Map<String, String> row = Store.rows("select count(distinct pg.ID) as portgroup_num,"
				+ " count(distinct nic.ID) as vnic_num, count(distinct vm.ATTRVALUE) as vm_num from modelattribute pg"
				+ " left join modelattribute nic on nic.ATTRNAME='vnic.portgroupid' and nic.ATTRVALUE=pg.ID"
				+ " left join modelattribute vm on vm.ATTRNAME='vnic.vmid' and vm.ID=nic.ID"
				+ " where pg.ATTRNAME='portgroup.vswitchid' and pg.ATTRVALUE=?", vswitchId).get(0);
		Map<String, String> statistics = new HashMap<String, String>();
		for (Map.Entry<String, String> count : row.entrySet()) {
			statistics.put(count.getKey().toLowerCase().replace('_', '.'), count.getValue());
		}
		return statistics;
	}
}

/*
 * Pages clusters through the ICluster service from the OSGi registry. Parameters get the current
 * user added and are turned into strings, because searchClusters takes a Map of Strings. Results
 * are unpacked through HostDao.fill.
 */
package com.evnovel.vcenter.modules.resmanage.dao;

import com.cloud.resource.ICluster;
import com.cloud.resource.active.Activator;
import com.thinkgem.jeesite.common.persistence.Page;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 集群数据访问：经OSGi服务注册表调用资源模块的ICluster服务
 */
@Repository
public class ClusterDao {

	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, Map<String, Object> params) {
		ICluster clusters = (ICluster) Activator.getReferenceService(ICluster.class.getName());
		Map<String, String> search = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : HostDao.request(params).entrySet()) {
			// String.valueOf turns a null value into the text "null".
			search.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		// No page bounds are added here, unlike HostDao.paged.
		return HostDao.fill(page, clusters.searchClusters(search));
	}
}

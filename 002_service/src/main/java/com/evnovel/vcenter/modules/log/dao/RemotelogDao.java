/*
 * Pages the operation log through the ISyslog service, which is looked up in the OSGi registry on
 * each call. Request building and result unpacking are shared with HostDao.
 */
package com.evnovel.vcenter.modules.log.dao;

import com.cloud.resource.ISyslog;
import com.cloud.resource.active.Activator;
import com.evnovel.vcenter.modules.resmanage.dao.HostDao;
import com.thinkgem.jeesite.common.persistence.Page;

import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 操作日志数据访问：经OSGi服务注册表调用资源模块的ISyslog服务
 */
@Repository
public class RemotelogDao {

	@SuppressWarnings("unchecked")
	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, Map<String, Object> searchMap) {
		ISyslog logs = (ISyslog) Activator.getReferenceService(ISyslog.class.getName());
		// paged adds the current user and the page bounds; fill turns a null answer into an empty
		// page.
		return HostDao.fill(page, logs.searchSyslog(HostDao.paged(page, searchMap)));
	}
}

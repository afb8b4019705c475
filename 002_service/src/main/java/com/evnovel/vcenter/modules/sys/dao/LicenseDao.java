/*
 * Reads the installed license by looking up the ILicense service in the OSGi service registry by
 * its interface name and returning the map found under "result" in its reply.
 */
package com.evnovel.vcenter.modules.sys.dao;

import com.cloud.resource.ILicense;
import com.cloud.resource.active.Activator;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * license数据访问：经OSGi服务注册表调用资源模块的ILicense服务
 */
@Repository
public class LicenseDao {

	/** 已安装的license，未安装时为null */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getLicense() {
		ILicense licence = (ILicense) Activator.getReferenceService(ILicense.class.getName());
		return (Map<String, Object>) licence.getLicense(new HashMap<String, Object>()).get("result");
	}
}

/*
 * Reads one resource's attributes through the IResPool service, which is looked up in the OSGi
 * registry on each call. The id is passed under "resId", and the "result" entry of the answer is
 * returned.
 */
package com.evnovel.vcenter.modules.home.dao;

import com.cloud.resource.IResPool;
import com.cloud.resource.active.Activator;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 资源池数据访问：经OSGi服务注册表调用资源模块的IResPool服务
 */
@Repository
public class RespoolDao {

	/** 资源的属性，不存在时为null */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getRespoolById(String resId) {
		IResPool pool = (IResPool) Activator.getReferenceService(IResPool.class.getName());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("resId", resId);
		Map<String, Object> resource = (Map<String, Object>) pool.getResInfo(params).get("result");
		// Both a missing result and an empty one become null, so callers test a single case.
		return resource == null || resource.isEmpty() ? null : resource;
	}
}

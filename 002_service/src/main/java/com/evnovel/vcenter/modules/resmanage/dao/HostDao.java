/*
 * Gives the web layer access to hosts through the IHost service, which is looked up in the OSGi
 * registry on every call. Every request passes through request, which copies the caller's map and
 * adds the logged-in user as "handlers". Paged searches also add start and size through paged, and
 * fill puts the "result" list on the Page, using an empty list when there is none. The static
 * helpers are shared with ClusterDao and RemotelogDao.
 */
package com.evnovel.vcenter.modules.resmanage.dao;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.thinkgem.jeesite.common.persistence.Page;
import com.thinkgem.jeesite.modules.sys.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 主机数据访问：经OSGi服务注册表调用资源模块的IHost服务
 */
@Repository
public class HostDao {

	/**
	 * Looked up fresh on each call rather than kept in a field.
	 */
	private IHost host() {
		return (IHost) Activator.getReferenceService(IHost.class.getName());
	}

	/** 请求参数加上当前操作用户 */
	public static Map<String, Object> request(Map<String, Object> params) {
		Map<String, Object> request = new HashMap<String, Object>(params);
		// Overwrites any "handlers" the caller passed; the caller's own map is left unchanged.
		request.put("handlers", UserUtils.getUser().getLoginName());
		return request;
	}

	/** 分页参数：起始记录号(从1开始)与每页数量；不分页(每页-1)时不带 */
	public static Map<String, Object> paged(Page<?> page, Map<String, Object> params) {
		Map<String, Object> request = request(params);
		if (page.getPageSize() != -1) {
			// The start is 1-based. For example, page 3 with size 20 gives (3 - 1) * 20 + 1 = 41.
			request.put("page.startnum", String.valueOf((page.getPageNo() - 1) * page.getPageSize() + 1));
			request.put("page.everypagenum", String.valueOf(page.getPageSize()));
		}
		return request;
	}

	/** 结果为null(无符合条件的记录)时为空页 */
	@SuppressWarnings("unchecked")
	public static Page<Map<String, Object>> fill(Page<Map<String, Object>> page, Map<String, Object> result) {
		// A null answer and a missing "result" entry both become an empty list.
		List<Map<String, Object>> rows = result == null ? null : (List<Map<String, Object>>) result.get("result");
		page.setList(rows == null ? new ArrayList<Map<String, Object>>() : rows);
		return page;
	}

	/**
	 * Same name as the service getter but takes an id: it builds the {host.id, handlers} request
	 * for the single-host calls.
	 */
	private static Map<String, Object> host(String hostId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("host.id", hostId);
		return request(params);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Page<Map<String, Object>> searchDeployHosts(Page<Map<String, Object>> page, Map<String, Object> searchMap) {
		Map<String, String> search = new HashMap<String, String>();
		// queryDeployHosts takes a Map of Strings, so each value, the page bounds included, is
		// converted to text.
		for (Map.Entry<String, Object> entry : paged(page, searchMap).entrySet()) {
			search.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return fill(page, (Map) host().queryDeployHosts(search));
	}

	/** 已部署主机，含CPU数(host.cpus) */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, Map<String, Object> searchMap) {
		fill(page, host().queryHosts((Map) paged(page, searchMap)));
		for (Map<String, Object> row : page.getList()) {
			// Copies host.cpu.num into host.cpus on each row of the filled page.
			row.put("host.cpus", row.get("host.cpu.num"));
		}
		return page;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> disk(String hostId) {
		return (List<Map<String, Object>>) host().queryDisks(host(hostId)).get("result");
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> network(String hostId) {
		return (List<Map<String, Object>>) host().queryNICs(host(hostId)).get("result");
	}

	/** 添加部署主机，结果在data下 */
	public Map<String, Object> addHost(Map<String, Object> searchMap) {
		Map<String, Object> answer = new HashMap<String, Object>();
		// Only the answer's "result" entry is kept, under "data".
		answer.put("data", host().addDeployHost(request(searchMap)).get("result"));
		return answer;
	}

	public void update(Map<String, Object> params) {
		host().collectInfoAndupdate(request(params));
	}

	public void configNetworkBind(Map<String, Object> searchMap) {
		host().configNetworkBind(request(searchMap));
	}

	public void deploy(Map<String, Object> searchMap) {
		host().deployJob(request(searchMap));
	}

	public void delete(String hostId) {
		host().delete(host(hostId));
	}

	public void deleteOsdHost(String hostId) {
		host().deleteOsdHost(host(hostId));
	}

	public void addOsdHost(Map<String, Object> searchMap) {
		host().addOsdHost(request(searchMap));
	}

	public void configDisk(Map<String, Object> searchMap) {
		host().configCephDisk(request(searchMap));
	}

	public Object queryCephHost(Page<Map<String, Object>> page, Map<String, Object> searchMap) {
		return fill(page, host().searchFullCephHost(paged(page, searchMap)));
	}

	public Object queryCephDisk(Page<Map<String, Object>> page, Map<String, Object> searchMap) {
		return fill(page, host().searchDiskByCephHostId(paged(page, searchMap)));
	}
}

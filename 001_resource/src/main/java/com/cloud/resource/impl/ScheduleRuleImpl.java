/*
 * Runs a cluster's scheduling-rule queries, additions and deletions. Storage goes through the
 * IScheduleRuleData service and object checks through IGridData, and both are fetched from
 * Activator on each call. searchRules returns either the full list or one page; in both cases it
 * renames the data layer's upper-case columns to rule.* keys and passes the rows through
 * DataUtil.addNametoResInfo. addRule stores a rule only after checking that each object is the
 * kind the rule type needs and that no duplicate or conflicting rule exists, while deleteRule
 * first checks that the exact rule exists. In each method a failure is logged, saved to the system
 * log with result "1", and rethrown as a SystemException built from the message.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IScheduleRule;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.Activator;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IScheduleRuleData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, so calls do not depend on one another.
 */
public class ScheduleRuleImpl implements IScheduleRule {
	private static final Logger logger = LoggerFactory.getLogger(AlarmImpl.class);
	/**
	 * Paging is chosen when page.startnum or page.everypagenum is present; if only one is given,
	 * the paging branch still runs and the missing one fails its integer check. handlers and
	 * handlers_ip are read before they are stripped from params because the error log still needs
	 * them.
	 */
	@Override
	public Map<String, Object> searchRules(Map<String, Object> params) {
		IScheduleRuleData sc = (IScheduleRuleData) Activator.getService(IScheduleRuleData.class.getName());
		int startnum=0;
		int everypagenum = 0;
		String handlers_ip = (String) params.get("handlers_ip");
		String handlers = (String) params.get("handlers");
		try {
			Map<String, Object> rs = new HashMap<String, Object>();
			// The cluster id is required in both branches.
			ResParamUtil.checkNotNullParam("集群编号", params.get("rule.clusterid"));
			if(!params.containsKey("page.startnum") && !params.containsKey("page.everypagenum")){
				// These are removed so they are not passed to sc.search along with the filter
				// criteria.
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map> rules = sc.search(params);
				// Nothing is paged here, so dataCount is simply the full list size.
				rs.put("dataCount", rules.size());
				List<Map<String, Object>> resultList = (List) rules;
				List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
				for (Map<String, Object> map1 : resultList) {
					Map<String, Object> temp = new HashMap<String, Object>();
					// Each value is cast to String, so a non-string column value raises
					// ClassCastException and ends in the catch block; a row with CLUSTERID=c1 and
					// RULETYPE=link becomes rule.clusterid=c1 and rule.type=link.
					temp.put("rule.clusterid", (String) map1.get("CLUSTERID"));
					temp.put("rule.objid1", (String) map1.get("OBJID1"));
					temp.put("rule.objid2", (String) map1.get("OBJID2"));
					temp.put("rule.type", (String) map1.get("RULETYPE"));
					list.add(temp);
				}
				// 虚拟机名称、集群名称、主机名称转化
				rs.put("result", list);
				// The list is read back with String-valued maps so DataUtil.addNametoResInfo can
				// take it, and its output replaces the rule list.
				List<Map<String, String>> resList = (List<Map<String, String>>) rs.get("result");
				rs.put("result", DataUtil.addNametoResInfo(resList));
				return rs;
			} else {
				// The start must be 1 to 1000000000 and the page size 1 to 30; both are checked
				// before Integer.valueOf, which assumes String values.
				ResParamUtil.checkIntegerParam("分页起始位置", params.get("page.startnum"), 1, 1000000000);
				ResParamUtil.checkIntegerParam("每页数量", params.get("page.everypagenum"), 1, 30);
				startnum = Integer.valueOf((String) params.get("page.startnum"));
				everypagenum = Integer.valueOf((String) params.get("page.everypagenum"));
				// The paging keys are removed because pageSearch takes them as separate arguments,
				// so only filter criteria stay in params.
				params.remove("page.startnum");
				params.remove("page.everypagenum");
				params.remove("handlers_ip");
				params.remove("handlers");
				rs = sc.pageSearch(params, startnum, everypagenum);
				// The data layer reports its total under count; copying it to dataCount gives both
				// branches the same key, and count stays in the map too.
				rs.put("dataCount", rs.get("count"));
				List<Map<String, Object>> resultList = (List<Map<String, Object>>) rs.get("result");
				List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
				for (Map<String, Object> map1 : resultList) {
					Map<String, Object> temp = new HashMap<String, Object>();
					temp.put("rule.clusterid", (String) map1.get("CLUSTERID"));
					temp.put("rule.objid1", (String) map1.get("OBJID1"));
					temp.put("rule.objid2", (String) map1.get("OBJID2"));
					temp.put("rule.type", (String) map1.get("RULETYPE"));
					list.add(temp);
				}
				// 虚拟机名称、集群名称、主机名称转化
				rs.put("result", list);
				List<Map<String, String>> resList = (List<Map<String, String>>) rs.get("result");
				rs.put("result", DataUtil.addNametoResInfo(resList));
				return rs;
			}
		} catch (Exception e) {
			logger.error("查询调度规则业务层异常：", e);
			// Falls back to the stack trace when the exception has no message, so the saved log
			// always has error text.
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			//保存日志
			SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "查询调度规则",
					"实际参数：" + params.toString(), "1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Returns null on success, so callers learn of failure only through SystemException; all four
	 * rule keys must be present before any service lookup.
	 */
	@Override
	public Map<String, String> addRule(Map<String, String> params) {
		IScheduleRuleData sc;
		try {
			ResParamUtil.checkNotNullParam("调度规则所属集群编号", params.get("rule.clusterid"));
			ResParamUtil.checkNotNullParam("调度规则对象1编号", params.get("rule.objid1"));
			ResParamUtil.checkNotNullParam("调度规则对象2编号", params.get("rule.objid2"));
			ResParamUtil.checkNotNullParam("调度规则类型", params.get("rule.type"));
			sc = (IScheduleRuleData) Activator.getService(IScheduleRuleData.class.getName());
			// A rule that links an object to itself is rejected.
			if(params.get("rule.objid1").equals(params.get("rule.objid2"))){
				throw new SystemException("两个对象不能为同一对象");
			}
			IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
			// hostrestrain needs objid1 to be a VM and objid2 a host, checked by searching grid
			// resources on vm.id and host.id; every other type is handled as a VM-to-VM rule.
			if("hostrestrain".equals(params.get("rule.type"))){
				List<Map<String, String>> vm = grid.searchRes("vm.id",
						params.get("rule.objid1"));
				if(vm.size() == 0){
					throw new SystemException("主机约束前置对象只能为虚拟机");
				}
				List<Map<String, String>> host = grid.searchRes("host.id",
						params.get("rule.objid2"));
				if(host.size() == 0){
					throw new SystemException("主机约束后置对象只能为主机");
				}
				Map<String,Object> searchMap = new HashMap<String,Object>();
				searchMap.put("rule.clusterid", params.get("rule.clusterid"));
				searchMap.put("rule.objid1", params.get("rule.objid1"));
				searchMap.put("rule.objid2", params.get("rule.objid2"));
				searchMap.put("rule.type", params.get("rule.type"));
				// Duplicates of a host rule are found with sc.search on all four keys, while
				// VM-pair rules below use searchVmRule.
				List<Map> rule = sc.search(searchMap);
				if (rule.size() > 0) {
					throw new SystemException("调度规则已存在");
				}
			} else {
				List<Map<String, String>> vm = grid.searchRes("vm.id",
						params.get("rule.objid1"));
				if(vm.size() == 0){
					throw new SystemException("关联/反关联对象只能为虚拟机");
				}
				vm = grid.searchRes("vm.id",
						params.get("rule.objid2"));
				if(vm.size() == 0){
					throw new SystemException("关联/反关联对象只能为虚拟机");
				}
				Map<String,Object> searchMap = new HashMap<String,Object>();
				searchMap.put("rule.clusterid", params.get("rule.clusterid"));
				searchMap.put("rule.objid1", params.get("rule.objid1"));
				searchMap.put("rule.objid2", params.get("rule.objid2"));
				searchMap.put("rule.type", params.get("rule.type"));
				List<Map> rule = sc.searchVmRule(searchMap);
				if (rule.size() > 0) {
					throw new SystemException("调度规则已存在");
				}
				// link conflicts with reverselink: searchMap is reused by swapping the type,
				// dropping objid1 to count by objid2, then dropping objid2 and restoring objid1 to
				// count by objid1. For example, adding link(vmA, vmB) while reverselink(vmC, vmB)
				// exists gives size 1 and is rejected.
				if("link".equals(params.get("rule.type"))){
					//先按对象2统计反关联条目数量
					//再按对象1统计反关联条目数量
					int size = 0;
					searchMap.put("rule.type", "reverselink");
					searchMap.remove("rule.objid1");
					size += sc.searchVmRule(searchMap).size();
					searchMap.remove("rule.objid2");
					searchMap.put("rule.objid1", params.get("rule.objid1"));
					size += sc.searchVmRule(searchMap).size();
					if(size > 0){
						throw new SystemException("虚拟机已有反关联规则,不能添加关联规则");
					}
				} else {
					//先按对象2统计关联条目数量
					//再按对象1统计关联条目数量
					int size = 0;
					// Mirrors the link case: any type other than link is checked against existing
					// link rules in the same two ways.
					searchMap.put("rule.type","link");
					searchMap.remove("rule.objid1");
					size += sc.searchVmRule(searchMap).size();
					searchMap.remove("rule.objid2");
					searchMap.put("rule.objid1", params.get("rule.objid1"));
					size += sc.searchVmRule(searchMap).size();
					rule = sc.searchVmRule(searchMap);
					//如果查询size数量大于0，抛出异常虚拟机已存在关联规则
					if(size > 0){
						throw new SystemException("虚拟机已有关联规则,不能添加反关联规则");
					}
				}
			}
			// The rule is stored only after every check passes, and the whole params map is passed
			// on, including handlers and handlers_ip.
			sc.addRule(params);
			// 保存日志
			SystemLogUtil.saveLog(params.get("handlers"), "调度规则", "",
					params.get("handlers_ip"), "新增调度规则", "实际参数：" + params.toString(),
					"0", "","");
			return null;
		} catch (Exception e) {
			logger.error("新增调度规则业务层异常：", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			//保存日志
			SystemLogUtil.saveLog(params.get("handlers"), "调度规则", "",
					params.get("handlers_ip"), "新增调度规则", "实际参数：" + params.toString(),
					"1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Deletes only if sc.search finds the exact four-key rule; a null or empty result is reported
	 * as missing. Returns null on success.
	 */
	@Override
	public Map<String, String> deleteRule(Map<String, String> params) {
		IScheduleRuleData sc;
		try {
			ResParamUtil.checkNotNullParam("调度规则所属集群编号", params.get("rule.clusterid"));
			ResParamUtil.checkNotNullParam("调度规则对象1编号", params.get("rule.objid1"));
			ResParamUtil.checkNotNullParam("调度规则对象2编号", params.get("rule.objid2"));
			ResParamUtil.checkNotNullParam("调度规则类型", params.get("rule.type"));
			sc = (IScheduleRuleData) Activator.getService(IScheduleRuleData.class.getName());
			Map<String,Object> searchMap = new HashMap<String,Object>();
			searchMap.put("rule.clusterid", params.get("rule.clusterid"));
			searchMap.put("rule.objid1", params.get("rule.objid1"));
			searchMap.put("rule.objid2", params.get("rule.objid2"));
			searchMap.put("rule.type", params.get("rule.type"));
			List<Map> rule = sc.search(searchMap);
			if(rule == null ||	rule.isEmpty() ){
				throw new SystemException("调度规则不存在");
			}
			// The original params, not searchMap, are passed to deleteRule.
			sc.deleteRule(params);
			// 保存日志
			SystemLogUtil.saveLog(params.get("handlers"), "调度规则", "",
					params.get("handlers_ip"), "删除调度规则", "实际参数：" + params.toString(),
					"0", "","");
			return null;
		} catch (Exception e) {
			logger.error("删除调度规则业务层异常：", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage() : SystemUtil.getStackTrace(e);
			//保存日志
			SystemLogUtil.saveLog(params.get("handlers"), "调度规则", "",
					params.get("handlers_ip"), "删除调度规则", "实际参数：" + params.toString(),
					"1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
}

/*
 * Exercises services taken from the running program's registry through Program.service: installer
 * packages, global parameters, the operation log and job cancellation, alarms, applications and
 * scheduling rules. Each test names its objects through unique, then reads them back by those
 * names, either from the grid records through grid() or through the service's own search. Rejected
 * input is checked by the exact message text that refusal returns for the call. Several tests undo
 * what they change: they delete what they added, set the parameter back to a valid value, or drop
 * a temporary dictionary row in a finally block.
 */
package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.strings;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.ISysCode;
import com.platform.database.Store;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Installer packages, global parameters, the operation log, alarms, applications and scheduling rules. */
public class PlatformJobsTest {

	@Test
	public void installerPackages() {
		IInstaller installers = Program.service(IInstaller.class);
		String name = unique("agent_");
		// The request is a map of dotted field keys, and the new installer's id comes back in the
		// result map under heterogeneousvm.id rather than under an svcinstaller key.
		Map<?, ?> added = installers.addInstaller(request("svcinstaller.name", name, "svcinstaller.desc", "agent",
				"svcinstaller.createtime", "2026-12-01 10:00:00", "svcinstaller.version", "3.2.1",
				"svcinstaller.storageid", "mirrors_storage", "svcinstaller.storagedir", "/agent"));
		String id = (String) ((Map<?, ?>) added.get("result")).get("heterogeneousvm.id");
		// The stored grid record carries the version that was sent, so the add writes through to
		// the resource grid.
		assertEquals("3.2.1", grid().getResInfo(id).get("svcinstaller.version"));
		// The search criteria are built with strings rather than request, and a search by the
		// unique name must match exactly this one installer.
		List<?> found = (List<?>) installers.searchInstaller(strings("svcinstaller.name", name)).get("result");
		assertEquals(1, found.size());
		// The same name with an impossible month in the creation time is refused by the date
		// check, and the message quotes the rejected value back.
		assertEquals("安装包创建时间'2026-13-01'格式不正确", refusal(() -> installers.addInstaller(request("svcinstaller.name",
				name, "svcinstaller.createtime", "2026-13-01", "svcinstaller.version", "1"))));

		installers.deleteInstaller(request("svcinstaller.id", id));
		// After deletion, getResInfo returns an empty map for the id, not null.
		assertTrue(grid().getResInfo(id).isEmpty());
	}

	@Test
	public void globalParameters() {
		ISystem system = Program.service(ISystem.class);
		Map<String, Object> limit = new HashMap<String, Object>();
		// The parameter id isn't known in advance, so it is found by label among all parameters
		// from searchParams; if that label is missing, the map carries only a value.
		for (Object param : (List<?>) system.searchParams().get("result")) {
			if ("hostcpu_max_rate".equals(((Map<?, ?>) param).get("sysparam.label"))) {
				limit.put("sysparam.id", ((Map<?, ?>) param).get("sysparam.id"));
			}
		}
		limit.put("sysparam.value", "85");
		// modifyParams takes a list of id/value maps under sysparam.list; here the list has one
		// element.
		system.modifyParams(request("sysparam.list", new ArrayList<Object>(Arrays.asList(limit))));
		ISysCode codes = Program.service(ISysCode.class);
		// The new value is read back through ISysCode, a separate service, so the change reaches
		// where global parameters are looked up.
		assertEquals("85", codes.getGlobalParamValue("hostcpu_max_rate"));

		// 101 falls outside the 1-100 integer range, so the change is refused and the stored value
		// stays 85.
		limit.put("sysparam.value", "101");
		assertEquals("主机cpu利用率告警线'参数值不在1-100'的整数范围内",
				refusal(() -> system.modifyParams(request("sysparam.list", Arrays.asList(limit)))));
		assertEquals("85", codes.getGlobalParamValue("hostcpu_max_rate"));
		// The same map still holds the id, so this sets the parameter to 90 rather than leaving
		// the test value 85.
		limit.put("sysparam.value", "90");
		system.modifyParams(request("sysparam.list", Arrays.asList(limit)));
	}

	@Test
	public void operationLogSearch() {
		String object = unique("obj_");
		// Two entries for one object id: the first with result code "0", the second with "1" and a
		// failure cause as its last argument.
		SystemLogUtil.saveLog("tester", object, "名称", "127.0.0.1", "测试操作", "实际参数：{}", "0", "", "");
		SystemLogUtil.saveLog("tester", object, "名称", "127.0.0.1", "测试操作", "实际参数：{}", "1", "", "失败原因");
		ISyslog logs = Program.service(ISyslog.class);
		// Filtering on OBJ_ID plus OPERATE_RESULT "1" matches only the second entry; page.startnum
		// and page.everypagenum ask for the first page of ten.
		Map<?, ?> page = logs.searchSyslog(request("OBJ_ID", object, "OPERATE_RESULT", "1", "page.startnum", "1",
				"page.everypagenum", "10"));
		// dataCount comes back as a string here.
		assertEquals("1", page.get("dataCount"));
		assertEquals("失败原因", ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("FAILURE_CAUSE"));
		// OBJ_IDS with no result filter matches both entries, so the count is "2".
		page = logs.searchSyslog(request("OBJ_IDS", object, "page.startnum", "1", "page.everypagenum", "10"));
		assertEquals("2", page.get("dataCount"));
		// A start time that is not a date is refused by format, with the value quoted.
		assertEquals("开始时间'yesterday'格式不正确", refusal(() -> logs.searchSyslog(request("STARTTIME", "yesterday",
				"page.startnum", "1", "page.everypagenum", "10"))));
		// Cancelling a job id that no log entry carries is refused as an unknown main task.
		assertEquals("主任务ID不存在", refusal(() -> logs.cancelJobInstance(request("JOBSTARTID", unique("job")))));
	}

	@Test
	public void cancelARunningJob() throws Exception {
		String host = Hosts.registered("127.0.0.22");
		ISyslog logs = Program.service(ISyslog.class);
		// Adds a host_check_item entry labelled wait whose remarks hold a 60-second sleep. The
		// check started below uses that item and has to still be running while the loop polls for
		// it.
		Store.update("replace into sys_dict (ID,VALUE,LABEL,TYPE,SORT,REMARKS) values"
				+ " ('host_check_test_wait','wait','等待','host_check_item',99,'sleep 60')");
		try {
			long started = System.currentTimeMillis();
			// The check runs on its own thread, and the future yields the message it ends with
			// once it is cancelled.
			Future<String> check = Executors.newSingleThreadExecutor().submit(() -> refusal(() -> Hosts.hosts()
					.evncheck(request("host.id", host, "host.itemlist", "[\"wait\"]"))));
			List<?> running = new ArrayList<Object>();
			// Polls up to 100 times, 100 ms apart (about 10 seconds), for this host's
			// environment-check log entry with OPERATE_RESULT "2".
			for (int i = 0; i < 100 && running.isEmpty(); i++) {
				Thread.sleep(100);
				running = (List<?>) logs.searchSyslog(request("OBJ_ID", host, "OPERATE_TYPE", "主机环境监测",
						"OPERATE_RESULT", "2", "page.startnum", "1", "page.everypagenum", "10")).get("result");
			}
			// If no entry turned up, running is empty, get(0) throws and the test fails. The
			// entry's JOBSTARTID names the job to cancel.
			Object startid = ((Map<?, ?>) running.get(0)).get("JOBSTARTID");
			logs.cancelJobInstance(request("JOBSTARTID", startid));
			assertEquals("任务被取消", check.get(10, TimeUnit.SECONDS));
			// The whole run must finish in under 30 s, well short of the 60 s sleep, so the check
			// was cut short and did not run to its end.
			assertTrue(System.currentTimeMillis() - started < 30000);
		} finally {
			// Done in finally so the wait item is removed even when an assertion above fails.
			Store.update("delete from sys_dict where ID='host_check_test_wait'");
		}
		String ended = unique("job");
		// Logs an entry with result "2" under a fresh job id that no check is executing.
		// Cancelling it is refused as not running, so the cancel checks more than the log record.
		SystemLogUtil.saveLog("tester", host, "名称", "127.0.0.1", "测试操作", "实际参数：{}", "2", ended, "");
		assertEquals("任务" + ended + "未在运行", refusal(() -> logs.cancelJobInstance(request("JOBSTARTID", ended))));
		// Marks that entry "1" so it does not stay at result "2".
		SystemLogUtil.updateLog(request("JOBSTARTID", ended, "OPERATE_RESULT", "1"));
	}

	@Test
	public void alarmsSearchAndRelieve() {
		String host = unique("host_");
		// Saves one alarm for a made-up host id through the grid's alarm service, so the search
		// below should find exactly one.
		Program.service(IAlarmData.class).saveAlarm(host, "high", "主机", "主机宕机或失联", "主机" + host + "失联");
		IAlarm alarms = Program.service(IAlarm.class);
		Map<?, ?> found = alarms.searchAlarms(request("alarm.objid", host, "page.startnum", "1", "page.everypagenum", "10"));
		assertEquals("1", found.get("dataCount"));
		Map<?, ?> alarm = (Map<?, ?>) ((List<?>) found.get("result")).get(0);
		// A fresh alarm has relieve way "none".
		assertEquals("none", alarm.get("alarm.relieve.way"));

		// Sending a relieve record relieves the alarm by hand. The way becomes "manual", and the
		// stored record is prefixed with the user who relieved it.
		alarms.modifyAlarm(request("alarm.id", alarm.get("alarm.id"), "alarm.relieve.record", "已修复"));
		// This search passes isfindPage instead of the paging keys used above.
		found = alarms.searchAlarms(request("alarm.objid", host, "isfindPage", "true"));
		alarm = (Map<?, ?>) ((List<?>) found.get("result")).get(0);
		assertEquals("manual", alarm.get("alarm.relieve.way"));
		assertEquals("该告警由tester解除,解除说明:已修复", alarm.get("alarm.relieve.record"));
		assertEquals("告警编号不存在", refusal(() -> alarms.modifyAlarm(request("alarm.id", unique("none")))));
	}

	@Test
	public void applications() {
		IApp apps = Program.service(IApp.class);
		String name = unique("app_");
		// The new application's id is read from the result under app.id.
		Map<?, ?> created = apps.createApp(request("app.name", name, "app.desc", "web"));
		String id = (String) ((Map<?, ?>) created.get("result")).get("app.id");
		String vm = unique("vm_");
		// Builds a VM record straight in the grid with typed attributes: it is tied to the
		// application by vm.appid, with 2 vCPUs, 2048 memory and state 1.
		grid().addRes(vm, vm, "vm", "");
		grid().setAttribute(vm, "vm.appid", "String", id);
		grid().setAttribute(vm, "vm.vcpu.num", "Long", "2");
		grid().setAttribute(vm, "vm.memory.actual", "Long", "2048");
		grid().setAttribute(vm, "vm.state", "Long", "1");

		// The statistics count this state-1 VM as running and sum its memory, giving "1" and
		// "2048".
		Map<?, ?> statistics = (Map<?, ?>) ((Map<?, ?>) apps.statisticsData(request("app.id", id))).get("result");
		assertEquals("1", statistics.get("app.vmrun.num"));
		assertEquals("2048", statistics.get("app.vmmem.num"));
		// Deletion is refused while any VM record points at the application.
		assertEquals("已关联虚拟机,不能删除", refusal(() -> apps.deleteApp(request("app.id", id))));
		apps.modifyApp(request("app.id", id, "app.name", name + "x", "app.desc", "changed"));
		assertEquals(name + "x", grid().getResInfo(id).get("app.name"));

		grid().deleteResInfo(vm);
		// Once the VM record is gone, the same delete succeeds and the application's record is
		// removed.
		apps.deleteApp(request("app.id", id));
		assertTrue(grid().getResInfo(id).isEmpty());
	}

	@Test
	public void schedulingRules() {
		IScheduleRule rules = Program.service(IScheduleRule.class);
		String vm1 = unique("vm_");
		String vm2 = unique("vm_");
		for (String vm : new String[] { vm1, vm2 }) {
			// Two bare VM records are enough for the rule checks, and neither is a host.
			grid().addRes(vm, vm, "vm", "");
		}
		// A link rule between vm1 and vm2 in default_cluster.
		rules.addRule(strings("rule.clusterid", "default_cluster", "rule.objid1", vm1, "rule.objid2", vm2,
				"rule.type", "link"));
		// Searching by cluster and first object returns the link rule first.
		Map<?, ?> found = rules.searchRules(request("rule.clusterid", "default_cluster", "rule.objid1", vm1));
		Map<?, ?> rule = (Map<?, ?>) ((List<?>) found.get("result")).get(0);
		assertEquals("link", rule.get("rule.type"));
		// A reverselink rule on the same pair, even with the objects swapped, is refused because a
		// link rule already ties them.
		assertEquals("虚拟机已有关联规则,不能添加反关联规则", refusal(() -> rules.addRule(strings("rule.clusterid",
				"default_cluster", "rule.objid1", vm2, "rule.objid2", vm1, "rule.type", "reverselink"))));
		// A hostrestrain rule needs a host as its second object, so vm2 is rejected.
		assertEquals("主机约束后置对象只能为主机", refusal(() -> rules.addRule(strings("rule.clusterid", "default_cluster",
				"rule.objid1", vm1, "rule.objid2", vm2, "rule.type", "hostrestrain"))));

		// Deletion names the rule by the same four fields used to add it.
		rules.deleteRule(strings("rule.clusterid", "default_cluster", "rule.objid1", vm1, "rule.objid2", vm2,
				"rule.type", "link"));
		found = rules.searchRules(request("rule.clusterid", "default_cluster", "rule.objid1", vm1));
		// Here the empty count is compared as the Integer 0, while the paged searches above return
		// string counts.
		assertEquals(0, found.get("dataCount"));
	}
}

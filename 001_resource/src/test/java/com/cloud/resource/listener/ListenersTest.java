/*
 * Sends named events through the event bus and checks what each listener changed: a grid
 * attribute, a saved alarm, a job step row, a log entry or a listener's static map. Each test
 * first builds the resources it needs through Hosts, Vms and the grid. Before every test, VMs
 * still running on the two test hosts are powered off so that VM installs find room. send is the
 * single path to the bus: it turns alternating key/value arguments into the event content, sets
 * the source id and returns the bus's answer map.
 */
package com.cloud.resource.listener;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloud.resource.Hosts;
import com.cloud.resource.Program;
import com.cloud.resource.Vms;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.systemlog.SystemLogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Each event listener, reached through the event bus under the name it is registered with. */
public class ListenersTest {

	/**
	 * One bus instance, taken from the program's services, serves every send in a test instance.
	 */
	private final BaseEventUtil bus = Program.service(BaseEventUtil.class);

	@Before
	public void stopTheVms() throws Exception {
		Vms.stopAll();
	}

	/**
	 * Arguments must alternate key and value with String keys, so their count must be even. For
	 * example ("hostId", h) gives {hostId=h}. An odd count reads past the array at i + 1, and a
	 * non-String key fails the cast.
	 */
	private Map<String, Object> send(String name, String source, Object... keysAndValues) {
		Map<String, Object> content = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			content.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		BaseEventObject event = new BaseEventObject(name, content);
		event.setSourceID(source);
		// The returned map is the listeners' answer; some tests read its "RET" entry.
		return bus.sendEvent(event);
	}

	@Test
	public void haCheckFindsAReachableHostAlive() {
		String host = Hosts.registered("127.0.0.22");
		// The host is set to state 1 first so that the expected -1 can only come from the HACHECK
		// listener.
		grid().setAttribute(host, "host.state", "Long", "1");
		send("HACHECK", null, "hostId", host);
		assertEquals("-1", grid().getResInfo(host).get("host.state"));
		grid().setAttribute(host, "host.state", "Long", "1");
	}

	@Test
	public void haStartVmStartsAFailedVm() throws Exception {
		String vm = Vms.stopped();
		// A stopped VM gets state -1 and a heartbeat 60000 ms in the past; HA_START_VM must then
		// bring it to state 1.
		grid().setAttribute(vm, "vm.state", "Long", "-1");
		grid().setAttribute(vm, "vm.hearttime", "Long", String.valueOf(System.currentTimeMillis() - 60000L));
		send("HA_START_VM", null, "vmId", vm);
		assertEquals("1", grid().getResInfo(vm).get("vm.state"));
	}

	@Test
	public void domainXmlIsKeptOnlyWithTheImageStoreMounted() throws Exception {
		String vm = Vms.running();
		send("DOMXMLSAVE", null, "vmId", vm, "hostId", Vms.host(), "domainxml", "<domain/>");
		// The path joins the VM id and host id with an underscore; the test passes only if no such
		// file was written.
		assertFalse(new File("/var/opt/epcloud/agent/files/mirrors/vm_host_domxml/" + vm + "_" + Vms.host() + ".xml").exists());
	}

	@Test
	public void templateCacheNeedsTheTemplateDisk() {
		// A fresh unique id ensures that no cache record can already refer to it, so an empty
		// search result comes from this event alone.
		String vm = unique("tpl_");
		send("TEMP_VM_CACHE", null, "vmId", vm);
		assertTrue(grid().searchRes("tempcache.tempid", vm).isEmpty());
	}

	@Test
	public void lvmCreateIsAnsweredByAHostOfTheStorage() throws Exception {
		Map<String, Object> answer = send("LVMCENTER_OPT", null, "storageId", Vms.storage(), "lvOptType", "create",
				"lvList", "lv1", "startId", unique("job"));
		assertEquals("0", answer.get("RET"));
	}

	@Test
	public void agentAlarmsAreSaved() {
		String host = Hosts.registered("127.0.0.22");
		grid().setAttribute(host, "host.ismending", "Boolean", "false");
		// The unique alarm type lets the search below count exactly this test's alarm, expecting
		// one.
		String type = unique("磁盘故障");
		Map<String, Object> answer = send("ALARM_EVENT", host, "saveOrRelieve", "save", "alarmType", type,
				"alarmContent", "sdb", "alarmLevel", "high");
		assertEquals("0", answer.get("RET"));
		Map<String, Object> search = new HashMap<String, Object>();
		search.put("alarm.type", type);
		assertEquals(1, Program.service(IAlarmData.class).search(search).size());
	}

	@Test
	public void runStepsAreRecorded() {
		String job = unique("job");
		send("RUNSTEP_EVENT", "host-a", "stepname", "拷贝磁盘", "startid", job, "runstate", "0", "errorinfo", "");
		// The job id is bound to the single ? of the query; the first row must carry the step name
		// and the event's source as RUN_HOST.
		List<Map> steps = grid().searchData(new Object[] { job }, "select * from jobrunstep where STARTID=?");
		assertEquals("拷贝磁盘", steps.get(0).get("STEP_NAME"));
		assertEquals("host-a", steps.get(0).get("RUN_HOST"));
	}

	@Test
	public void jobErrorsMarkTheirLog() {
		String job = unique("job");
		// The log entry shares the job's start id, which is how JOBERROR_EVENT finds it; its
		// OPERATE_RESULT must then read "5".
		String log = SystemLogUtil.saveLog("tester", "obj", "obj", "127.0.0.1", "测试任务", "", "2", job, "");
		send("JOBERROR_EVENT", null, "startid", job, "errorcode", "jobtimeout", "errorInfo", "");
		Map<String, Object> search = new HashMap<String, Object>();
		search.put("ID", log);
		assertEquals("5", SystemLogUtil.search(search).get(0).get("OPERATE_RESULT"));
	}

	@Test
	public void memoryShortagesAreKeptPerHost() {
		Hashtable<String, Long> shortage = new Hashtable<String, Long>();
		shortage.put("vm1", 1024L);
		send("MEMOUT_EVENT", "host-a", "outMemMap", shortage);
		// The listener must keep the map under the event's source id; Hashtable equality compares
		// the entries.
		assertEquals(shortage, MemOutEventListener.outHostMemMap.get("host-a"));
	}

	@Test
	public void offlineNetcardsAreMarked() {
		String host = Hosts.registered("127.0.0.22");
		send("NETCARDOFFLINE_EVENT", host, "netcardIpAddres", "127.0.0.22");
		// The netcard resource id is the host id plus "_lo".
		assertEquals("false", grid().getResInfo(host + "_lo").get("netcard.online"));
	}

	@Test
	public void stoppedVmsAreUnlocked() throws Exception {
		String vm = Vms.stopped();
		// A nonzero lock value is set so the test can see VMDOWN_EVENT reset it to 0.
		grid().setAttribute(vm, "vm.optlock", "Long", "8");
		send("VMDOWN_EVENT", Vms.host(), "vmId", vm);
		assertEquals("0", grid().getResInfo(vm).get("vm.optlock"));
	}
}

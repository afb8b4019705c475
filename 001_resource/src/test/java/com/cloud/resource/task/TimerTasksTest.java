/*
 * Runs each timer task once against the started program after making the records it reads: hosts,
 * VMs, heartbeats, alarms, monitor samples, log rows and cluster settings. VMs left running are
 * powered off before every test. Helpers build silent hosts and filter alarms to unrelieved ones.
 * Most tests delete the resources they created, and tests that change the default cluster's
 * schedule type leave it at "none".
 */
package com.cloud.resource.task;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.cloud.resource.Hosts;
import com.cloud.resource.IVm;
import com.cloud.resource.Program;
import com.cloud.resource.Vms;
import com.grid.gridinfo.IAlarmData;
import com.platform.database.Store;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Each timer task run once on the started program, with the state it acts on made first. */
public class TimerTasksTest {

	@Before
	public void stopTheVms() throws Exception {
		Vms.stopAll();
	}

	/**
	 * Keeps only alarms whose RELIEVE_WAY is "none", meaning not relieved, by removing the other
	 * rows from the returned list in place.
	 */
	private static List<Map> openAlarms(String objId, String type) {
		Map<String, Object> search = new HashMap<String, Object>();
		search.put("alarm.objid", objId);
		search.put("alarm.type", type);
		List<Map> alarms = Program.service(IAlarmData.class).search(search);
		alarms.removeIf(alarm -> !"none".equals(alarm.get("RELIEVE_WAY")));
		return alarms;
	}

	/** A host record without an agent whose last heartbeat was ten minutes ago. */
	private static String silentHost(String state) {
		String host = unique("gone_");
		grid().addRes(host, host, "host", "");
		grid().setAttribute(host, "host.state", "Long", state);
		grid().setAttribute(host, "host.ismending", "Boolean", "false");
		// 600000 ms is ten minutes before now.
		Store.update("insert into heartbeat (HOSTID,HEARTTIME) values (?,?)", host, System.currentTimeMillis() - 600000L);
		return host;
	}

	@Test
	public void heartbeatChecksStayOffWhileTheLicenceIsExpired() {
		String host = silentHost("1");
		new HostHeartbeatCheckTask().run();
		new VmHeartbeatCheckTask().run();
		// Both heartbeat tasks have run, yet the state must stay 1.
		assertEquals("1", grid().getResInfo(host).get("host.state"));
		grid().deleteResInfo(host);
	}

	@Test
	public void haCheckMarksAHostSilentTooLongOffline() {
		String host = silentHost("-1");
		new HACheckTask().run();
		// A host at state -1 with a heartbeat ten minutes old must end at state 2.
		assertEquals("2", grid().getResInfo(host).get("host.state"));
		grid().deleteResInfo(host);
	}

	@Test
	public void haStartAndAutoStartRestartTheirVms() throws Exception {
		String vm = Vms.stopped();
		grid().setAttribute(vm, "vm.state", "Long", "-1");
		grid().setAttribute(vm, "vm.hearttime", "Long", String.valueOf(System.currentTimeMillis() - 60000L));
		new HAStartTask().run();
		// await polls up to 100 times at 100 ms, about ten seconds, and returns quietly on
		// timeout; the assertion that follows reports the failure.
		Vms.await(vm, "vm.state", "1");
		assertEquals("1", grid().getResInfo(vm).get("vm.state"));
		// The VM is powered off again so the auto-start case begins from a stopped VM, this time
		// marked with state -10.
		Program.service(IVm.class).destroy(request("vm.id", vm));
		grid().setAttribute(vm, "vm.state", "Long", "-10");
		grid().setAttribute(vm, "vm.hearttime", "Long", String.valueOf(System.currentTimeMillis() - 60000L));
		new VmAutoStartTask().run();
		Vms.await(vm, "vm.state", "1");
		assertEquals("1", grid().getResInfo(vm).get("vm.state"));
	}

	@Test
	public void alarmRelieveClearsAlarmsOfLivingHostsAndOfDeletedObjects() throws Exception {
		String host = Hosts.registered("127.0.0.22");
		IAlarmData alarms = Program.service(IAlarmData.class);
		alarms.saveAlarm(host, "high", "主机", "主机宕机或失联", "失联");
		String gone = unique("gone_");
		// The second alarm names an id that has no resource, covering the deleted-object case.
		alarms.saveAlarm(gone, "high", "主机", "主机心跳超时", "超时");
		new AlarmRelieveTask().run();
		assertTrue(openAlarms(host, "主机宕机或失联").isEmpty());
		assertTrue(openAlarms(gone, "主机心跳超时").isEmpty());
	}

	@Test
	public void loadAlarmsFollowTheSamples() {
		String host = unique("busy_");
		grid().addRes(host, host, "host", "");
		// Three samples at 0.99 CPU raise the alarm; one later sample at 0.20 must relieve it.
		for (int i = 0; i < 3; i++) {
			Store.update("insert into m_minute_machinedata (MACHINEID,MACHINETYPE,CTIME,CPU_USED_RATE,MEMORY_USED_RATE) values"
					+ " (?,'host',now(),0.99,0.10)", host);
		}
		new AlarmByMonitorAutoTask().run();
		assertEquals(1, openAlarms(host, "主机cpu长时间占用过高").size());
		Store.update("insert into m_minute_machinedata (MACHINEID,MACHINETYPE,CTIME,CPU_USED_RATE,MEMORY_USED_RATE) values"
				+ " (?,'host',now(),0.20,0.10)", host);
		new AlarmByMonitorAutoTask().run();
		assertTrue(openAlarms(host, "主机cpu长时间占用过高").isEmpty());
		grid().deleteResInfo(host);
	}

	@Test
	public void storageCapacityIsSampled() throws Exception {
		String storage = Vms.storage();
		// Rows are counted first so samples from earlier runs don't matter; exactly one new row is
		// expected.
		int before = grid().searchData(new Object[] { storage }, "select * from m_storage_used where storageid=?").size();
		new StorageCapacityGatherTask().run();
		assertEquals(before + 1, grid().searchData(new Object[] { storage },
				"select * from m_storage_used where storageid=?").size());
	}

	@Test
	public void balanceEndsWhenNoHostRunsSeveralVms() throws Exception {
		// Deploys the two hosts into default_cluster. With no VM left running after the @Before
		// step, no host runs several VMs, so the task must reset the schedule to "none".
		Vms.host();
		grid().setAttribute("default_cluster", "cluster.schedule.type", "String", "balance");
		new BalanceMigrateTask().run();
		assertEquals("none", grid().getResInfo("default_cluster").get("cluster.schedule.type"));
	}

	@Test
	public void elasticSchedulingShrinksAnIdleVmAfterTwoRounds() throws Exception {
		String vm = Vms.running();
		grid().setAttribute(vm, "vm.elastic", "String", "true");
		grid().setAttribute(vm, "vm.vcpu.elasticrate", "Long", "1");
		grid().setAttribute(vm, "vm.memory.requestmem", "Long", "512");
		// The current sample reports 52428 of 1048576 memory used, 5%. With requestmem at 512, the
		// first run must set actual memory to 1024 and the second to 512.
		Store.update("replace into mem_db.m_machinedata_current (MACHINEID,MACHINETYPE,CTIME,CPU_USED_RATE,MEMORY_USED_RATE,"
				+ "CPU_TOTAL,MEMORY_SIZE,MEMORY_USED) values (?,'vm',now(),0.5,0.05,1,1048576,52428)", vm);
		grid().setAttribute("default_cluster", "cluster.schedule.type", "String", "elastic");
		try {
			VmElasticAutoTask task = new VmElasticAutoTask();
			task.run();
			assertEquals("1024", grid().getResInfo(vm).get("vm.memory.actual"));
			task.run();
			assertEquals("512", grid().getResInfo(vm).get("vm.memory.actual"));
		} finally {
			// Restores the default cluster's schedule so other tests don't run under elastic
			// scheduling.
			grid().setAttribute("default_cluster", "cluster.schedule.type", "String", "none");
		}
	}

	/** Without a control cluster (pcs) to ask, the check stops before judging the HA clusters. */
	@Test
	public void haEnvironmentCheckNeedsTheControlCluster() throws Exception {
		String cluster = unique("ha_");
		grid().addRes(cluster, cluster, "cluster", "");
		grid().setAttribute(cluster, "cluster.ha.enable", "Boolean", "true");
		new HostHaEnvAlarmTask().run();
		// No alarm may exist for the HA cluster, because the task stops before judging it.
		assertTrue(openAlarms(cluster, "HA环境异常").isEmpty());
		grid().deleteResInfo(cluster);
	}

	@Test
	public void oldStorageCopiesAreReleasedAfterADay() throws Exception {
		String vm = Vms.stopped();
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
		grid().setAttribute(vm, "vm.oldstorageid", "String", Vms.storage());
		// The migration time is two days back, in the yyyy-MM-dd HH:mm:ss form, which is past the
		// one-day limit.
		grid().setAttribute(vm, "vm.migratestorage.time", "String",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(twoDaysAgo.getTime()));
		new CleanVmOldStorageVdiskTask().run();
		assertFalse(grid().getResInfo(vm).containsKey("vm.oldstorageid"));
	}

	@Test
	public void nightlyTasksWaitForTheirHours() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Skipped during hours 2, 3, 4 and 23 so the nightly tasks run outside their hours and
		// must leave the state alone.
		assumeFalse(hour == 2 || hour == 3 || hour == 4 || hour == 23);
		String vm = Vms.running();
		String image = unique("iso_");
		grid().addRes(image, image, "image", "");
		grid().setAttribute(image, "image.filename", "String", image + ".iso");
		Program.service(com.cloud.resource.IVmCd.class).addImage(request("vm.id", vm, "image.id", image));
		// Backdates the mount's log entry by five days, so only the time of day keeps the image
		// mounted.
		Store.update("update cloud_system_log set RECORD_TIME=date_sub(now(),interval 5 day) where OBJ_ID=? and OPERATE_TYPE='挂载光盘镜像'", vm);
		new CdromAndFloppyUmountTask().run();
		new BackUpMBRTask().run();
		new VmTemplateCacheStorageTask().run();
		new ScheduleBackUpDatabaseTask().run();
		// The image must still be attached after all four tasks.
		assertEquals(image, grid().getResInfo(vm).get("vm.cdrom.imageid"));
	}
}

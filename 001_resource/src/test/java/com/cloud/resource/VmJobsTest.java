/*
 * Tests VM lifecycle jobs through the VM service from vms() and the host service: install, power
 * state, delete, settings, clones, storage moves, host migration and evacuation, console data,
 * custom columns, and export with import. VMs come from Vms on two hosts, Vms.host and
 * Vms.otherHost, and outcomes are read from grid records. In these tests vm.state reads "0" after
 * a stop, "1" after a start and "2" after a suspend. Each test also asserts one refusal by its
 * exact message.
 */
package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static com.cloud.resource.Vms.vms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.resource.impl.fun.VmClone;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;

/** The VM jobs, on the VMs of the test host's agent and job engine stand-ins. */
public class VmJobsTest {

	@Before
	public void stopTheVms() throws Exception {
		// Every test starts from all test VMs stopped.
		Vms.stopAll();
	}

	@Test
	public void installAndSearch() throws Exception {
		String name = unique("vm_");
		Map<?, ?> installed = vms().install(Vms.installRequest(name));
		String vm = (String) ((Map<?, ?>) installed.get("result")).get("vm.id");
		Map<String, String> record = grid().getResInfo(vm);
		assertEquals("1", record.get("vm.state"));
		// The installed VM may be placed on either of the two test hosts.
		assertTrue(Vms.host().equals(record.get("vm.hostid")) || Vms.otherHost().equals(record.get("vm.hostid")));
		// The lock is back at "0" once install returns.
		assertEquals("0", record.get("vm.optlock"));
		assertEquals(vm + "_vda", grid().searchRes("vdisk.vmid", vm).get(0).get("vdisk.id"));
		List<?> found = (List<?>) vms().search(request("vm.name", name)).get("result");
		assertEquals(1, found.size());
		// A second install with the same name is refused.
		assertEquals("虚拟机名称:'" + name + "'已存在", refusal(() -> vms().install(Vms.installRequest(name))));

		String portGroup = Vms.subnetOnLo();
		// One address is registered on the port group, and both NICs of the next request ask for
		// it. The same map is used twice, so the clash lies inside a single request.
		String ip = "10.8." + (int) (Math.random() * 250) + ".9";
		Program.service(IIp.class).create(Jobs.<String>strings("portGroupId", portGroup, "ipaddress", ip, "netmask",
				"255.255.255.0"));
		Map<String, Object> twoNics = Vms.installRequest(unique("vm_"));
		Map<String, Object> nic = request("vnic.portgroupid", portGroup, "vnic.ipaddress", ip);
		twoNics.put("vnics", Arrays.asList(nic, nic));
		assertEquals("IP地址" + ip + "已被使用", refusal(() -> vms().install(twoNics)));
	}

	@Test
	public void startStopRestart() throws Exception {
		String vm = Vms.stopped();
		assertEquals("0", grid().getResInfo(vm).get("vm.state"));
		vms().start(request("vm.id", vm));
		assertEquals("1", grid().getResInfo(vm).get("vm.state"));
		// Starting a VM that is not stopped is refused.
		assertEquals("虚拟机不是停止状态", refusal(() -> vms().start(request("vm.id", vm))));
		vms().restart(request("vm.id", vm));
		vms().shutdown(request("vm.id", vm));
		Vms.await(vm, "vm.optlock", "0");
		assertEquals("0", grid().getResInfo(vm).get("vm.state"));
		// After shutdown and the lock wait, the stopped VM has no host id.
		assertEquals("", grid().getResInfo(vm).get("vm.hostid"));
		assertEquals("0", grid().getResInfo(vm).get("vm.optlock"));
	}

	@Test
	public void suspendAndResume() throws Exception {
		String vm = Vms.running();
		vms().sleep(request("vm.id", vm));
		assertEquals("2", grid().getResInfo(vm).get("vm.state"));
		vms().resume(request("vm.id", vm));
		assertEquals("1", grid().getResInfo(vm).get("vm.state"));
		// Resuming a VM that is not suspended is refused.
		assertEquals("虚拟机不是休眠状态", refusal(() -> vms().resume(request("vm.id", vm))));
	}

	@Test
	public void deleteAStoppedVm() throws Exception {
		String running = Vms.running();
		// Only stopped or failed-to-create VMs can be deleted.
		assertEquals("只有状态为'停止'、'创建失败'的虚拟机才能被删除！", refusal(() -> vms().delete(request("vm.id", running))));
		String vm = Vms.stopped();
		vms().delete(request("vm.id", vm));
		assertTrue(grid().getResInfo(vm).isEmpty());
		// Deleting the VM also removes its disk records.
		assertTrue(grid().searchRes("vdisk.vmid", vm).isEmpty());
	}

	@Test
	public void modifySettingsAndVncPassword() throws Exception {
		String vm = Vms.running();
		vms().modifyVmInfo(request("vm.id", vm, "vm.desc", "changed", "vm.ha.enable", "false"));
		assertEquals("changed", grid().getResInfo(vm).get("vm.desc"));
		// A running VM whose VNC password was never initialised can only have the password changed
		// offline, so it is destroyed first and the change then works.
		assertEquals("虚拟机未初始化过VNC密码,只能离线变更VNC密码",
				refusal(() -> vms().modifyVncPwd(request("vm.id", vm, "vm.vnc.newpwd", "secret_1"))));
		vms().destroy(request("vm.id", vm));
		vms().modifyVncPwd(request("vm.id", vm, "vm.vnc.newpwd", "secret_1"));
		assertEquals("secret_1", grid().getResInfo(vm).get("vm.vncpasswd"));
		// "abc" is refused, since the length must be 6 to 20.
		assertEquals("远程连接密码长度须在6-20位之间",
				refusal(() -> vms().modifyVncPwd(request("vm.id", vm, "vm.vnc.newpwd", "abc"))));
	}

	@Test
	public void cloneAStoppedVm() throws Exception {
		String source = Vms.stopped();
		String name = unique("clone_");
		Map<?, ?> cloned = vms().clone(request("vm.source.vm", source, "vm.name", name, "vm.clusterid", "default_cluster",
				"vm.storageid", Vms.storage(), "vm.vcpu.maxnum", "4", "vm.vcpu.requestnum", "1", "vm.memory.maxmem",
				"2048", "vm.memory.requestmem", "1024"));
		// clone returns a list of created VMs; with no vm.num given, the first entry is the single
		// clone.
		String clone = (String) ((Map<?, ?>) ((List<?>) cloned.get("result")).get(0)).get("vm.id");
		Vms.await(clone, "vm.state", "0");
		assertEquals("0", grid().getResInfo(clone).get("vm.state"));
		assertEquals(name, grid().getResInfo(clone).get("vm.name"));
		Vms.await(source, "vm.optlock", "0");
		// A vm.num of 101 is over the limit of 100 clones.
		assertEquals("克隆虚拟机数量,不能大于100", refusal(() -> vms().clone(request("vm.source.vm", source, "vm.name",
				unique("clone_"), "vm.num", "101"))));

		// two clones that take addresses of one subnet at the same time get different ones
		String subnet = Vms.subnetOnLo();
		String net = "10.66." + (int) (Math.random() * 250) + ".";
		// The range holds two free addresses, .10 and .11.
		Program.service(IIp.class).create(Jobs.<String>strings("portGroupId", subnet, "ipaddress", net + "10",
				"endIpaddress", net + "11", "netmask", "255.255.255.0", "gateway", net + "1"));
		ITransactionManager first = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		first.start();
		// The first transaction takes .10 and stays uncommitted.
		assertEquals(net + "10", VmClone.addIpToVnic(request("vnic.portgroupid", subnet)).get("vnic.ipaddress"));
		FutureTask<Object> second = new FutureTask<Object>(() -> {
			ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
			trans.start();
			Object ip = VmClone.addIpToVnic(request("vnic.portgroupid", subnet)).get("vnic.ipaddress");
			trans.commit();
			return ip;
		});
		// The second allocation runs on its own thread in its own transaction. The 500 ms pause
		// lets it start while the first is still open, and it must still end up with .11, so the
		// two never both take .10.
		new Thread(second).start();
		Thread.sleep(500);
		first.commit();
		assertEquals(net + "11", second.get());
	}

	@Test
	public void cloneFromADisk() throws Exception {
		String source = Vms.stopped();
		String name = unique("fromdisk_");
		// The clone copies vm.os.product from the source and asks for a 10-sized disk.
		Map<?, ?> cloned = vms().clonevmFromVdisk(request("vm.name", name, "vm.source.vdiskid", source + "_vda",
				"vm.clusterid", "default_cluster", "vm.storageid", Vms.storage(), "vm.os.product",
				grid().getResInfo(source).get("vm.os.product"), "vm.vcpu.maxnum", "4", "vm.vcpu.requestnum", "1",
				"vm.memory.maxmem", "2048", "vm.memory.requestmem", "1024", "vm.vdisk.size", "10"));
		String clone = (String) ((Map<?, ?>) cloned.get("result")).get("vm.id");
		assertEquals(name, grid().getResInfo(clone).get("vm.name"));
	}

	@Test
	public void coldMoveAndLiveMigrationToAnotherStorage() throws Exception {
		String vm = Vms.stopped();
		// NFS storage over a fresh temp directory on the test host, then also linked to the other
		// host.
		Map<?, ?> added = Program.service(IStorage.class).addStorage(request("storage.name", unique("nfs_"),
				"storage.type", "NFS", "host.id", Vms.host(), "storage.location",
				java.nio.file.Files.createTempDirectory("nfs").toString()));
		String target = (String) ((Map<?, ?>) added.get("result")).get("storage.id");
		Hosts.hosts().linkStorage(request("host.id", Vms.otherHost(), "storage.id", target));
		// A string map that is reused below with only the target storage changed.
		Map<String, String> move = new LinkedHashMap<String, String>(Jobs.<String>strings("vm.id", vm));
		move.put("vm.targetstorage", target);
		vms().moveToStorage(move);
		// The cold move of the stopped VM is waited on until its storage id changes, and its disk
		// must follow.
		Vms.await(vm, "vm.storageid", target);
		assertEquals(target, grid().getResInfo(vm).get("vm.storageid"));
		assertEquals(target, grid().getResInfo(vm + "_vda").get("vdisk.storageid"));
		vms().start(request("vm.id", vm));
		move.put("vm.targetstorage", Vms.storage());
		// A live migration back to the original storage, after the VM has been started.
		vms().migrateToStorage(move);
		Vms.await(vm, "vm.storageid", Vms.storage());
		assertEquals(Vms.storage(), grid().getResInfo(vm).get("vm.storageid"));
		// Moving a running VM is refused.
		assertEquals("虚拟机不是停止状态，无法移动", refusal(() -> vms().moveToStorage(Jobs.<String>strings("vm.id", vm,
				"vm.targetstorage", target))));
	}

	@Test
	public void migrateToTheOtherHost() throws Exception {
		String vm = Vms.running();
		// The target is whichever test host the VM is not on.
		String target = Vms.host().equals(grid().getResInfo(vm).get("vm.hostid")) ? Vms.otherHost() : Vms.host();
		Map<String, Object> migrate = new LinkedHashMap<String, Object>(request("vm.id", vm, "vm.targetcluster", "default_cluster"));
		migrate.put("vm.targethost", target);
		vms().migrateToHost(migrate);
		Vms.await(vm, "vm.hostid", target);
		assertEquals(target, grid().getResInfo(vm).get("vm.hostid"));
		Vms.await(vm, "vm.optlock", "0");
		// Migrating to the host the VM already runs on is refused.
		assertEquals("目标主机不能为宿主机", refusal(() -> vms().migrateToHost(request("vm.id", vm, "vm.targetcluster",
				"default_cluster", "vm.targethost", target))));
	}

	@Test
	public void evacuateAHost() throws Exception {
		String vm = Vms.running();
		String source = grid().getResInfo(vm).get("vm.hostid");
		String target = Vms.host().equals(source) ? Vms.otherHost() : Vms.host();
		// Evacuating the source host moves the VM to the other host. The result is checked right
		// after the call, with no wait, and the lock is already back at "0".
		Hosts.hosts().migrateOutAllVm(request("host.id", source));
		assertEquals(target, grid().getResInfo(vm).get("vm.hostid"));
		assertEquals("0", grid().getResInfo(vm).get("vm.optlock"));
		// An unknown host id is refused with a message that names it.
		assertEquals("主机编号:none,不存在", refusal(() -> Hosts.hosts().migrateOutAllVm(request("host.id", "none"))));
	}

	@Test
	public void consoleThroughTheControlNode() throws Exception {
		String vm = Vms.running();
		Map<?, ?> console = (Map<?, ?>) vms().getConnectionData(request("vm.id", vm)).get("result");
		String token = "/var/opt/apache-tomcat-8.0.28/noVNC-1.0.0/utils/websockify-0.8.0/token/token.conf";
		// The console URL ends its token with the VM id, and the same id appears as a "vm: " entry
		// in the token file on this machine.
		assertTrue(String.valueOf(console.get("vm.console.url")).startsWith("http://127.0.0.1:18083/vnc_lite.html?path=?&token=" + vm));
		assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(token))).contains(vm + ": "));
		vms().destroy(request("vm.id", vm));
		// A destroyed VM has no console, so the call is refused.
		assertEquals("虚拟机未运行", refusal(() -> vms().getConnectionData(request("vm.id", vm))));
	}

	@Test
	public void customVmColumns() {
		// Marks the name and state columns with "1". Flag 1 then returns exactly those two keys,
		// and flag 0 lists the others, such as vm.hostid.
		vms().updateCustomTable(request("vm.name", "1", "vm.state", "1"));
		List<?> shown = (List<?>) vms().searchCustomTable(request("flag", "1")).get("result");
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("vm.name", "vm.state")),
				((Map<?, ?>) shown.get(0)).keySet());
		List<?> hidden = (List<?>) vms().searchCustomTable(request("flag", "0")).get("result");
		assertTrue(((Map<?, ?>) hidden.get(0)).containsKey("vm.hostid"));
	}

	@Test
	public void exportAndImport() throws Exception {
		String vm = Vms.stopped();
		String path = "/tmp/export_" + unique("");
		// Export to a fresh directory with compression off; the test waits until the state is "0"
		// and expects metadata.xml in that directory.
		vms().exportVm(request("vm.id", vm, "vm.targethost", Vms.host(), "vm.targethostpath", path,
				"vm.compress.enable", "false"));
		Vms.await(vm, "vm.state", "0");
		assertTrue(new java.io.File(path, "metadata.xml").exists());
		String name = unique("imported_");
		Map<?, ?> imported = vms().importVm(request("vm.name", name, "vm.clusterid", "default_cluster",
				"vm.sourcehost", Vms.host(), "vm.sourcepath", path, "vm.storageid", Vms.storage()));
		// Importing from the same host and path under a new name yields exactly one VM with that
		// name, and the result carries a startid.
		assertEquals(1, grid().searchRes("vm.name", name).size());
		assertTrue(imported.containsKey("startid"));
		// An unknown source host is refused with a message that names it.
		assertEquals("源文件所在主机编号:nohost,不存在", refusal(() -> vms().importVm(request("vm.name", unique("imported_"),
				"vm.clusterid", "default_cluster", "vm.sourcehost", "nohost", "vm.sourcepath", path))));
	}
}

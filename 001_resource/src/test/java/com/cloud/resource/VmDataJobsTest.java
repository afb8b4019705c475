/*
 * Tests the VM snapshot, disk snapshot, backup and metadata services on VMs taken from Vms in a
 * stopped or running state, after @Before has stopped them all. Before checking results or
 * starting the next job on the same VM, the tests call Vms.await until an attribute such as an
 * enable flag or vm.optlock reaches its value. Outcomes are read back from the grid records, and
 * each test also checks one refusal message.
 */
package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static com.cloud.resource.Vms.vms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** VM snapshots, disk snapshots, backups and metadata of the test VMs. */
public class VmDataJobsTest {

	@Before
	public void stopTheVms() throws Exception {
		// Every test starts from all test VMs stopped.
		Vms.stopAll();
	}

	@Test
	public void vmSnapshots() throws Exception {
		IVmSnapShot snapshots = Program.service(IVmSnapShot.class);
		String vm = Vms.stopped();
		Map<?, ?> created = snapshots.createVmSnapshot(request("snapshot.vmid", vm, "snapshot.name", "s1",
				"snapshot.desc", "before upgrade"));
		// The snapshot id is read from the result map under snapshot.id.
		String snapshot = (String) ((Map<?, ?>) created.get("result")).get("snapshot.id");
		Vms.await(snapshot, "snapshot.enable", "true");
		assertEquals("true", grid().getResInfo(snapshot).get("snapshot.enable"));
		// Waits until vm.optlock is back to "0" before the next calls on this VM.
		Vms.await(vm, "vm.optlock", "0");
		List<?> listed = (List<?>) snapshots.getVmSnapshot(request("snapshot.vmid", vm)).get("result");
		assertEquals(1, listed.size());
		snapshots.modifyVmSnapshot(request("snapshot.id", snapshot, "snapshot.desc", "changed"));
		assertEquals("changed", grid().getResInfo(snapshot).get("snapshot.desc"));
		// Restoring is refused within one minute of the snapshot's creation, and this snapshot was
		// just made.
		assertEquals("快照创建1分钟内不允许恢复,请稍后再试", refusal(() -> snapshots.restoreVmSnapshot(request("snapshot.id", snapshot))));
		snapshots.deleteVmSnapshot(request("snapshot.id", snapshot));
		assertTrue(grid().getResInfo(snapshot).isEmpty());

		// on block storage the snapshot hangs under the VM
		String onBlock = Vms.stopped();
		// The block storage is added on the test host over a fresh temp file. The VM is then
		// pointed at it by writing vm.storageid straight into the grid record.
		Map<?, ?> block = Program.service(IStorage.class).addStorage(request("storage.name", unique("st_"), "storage.type",
				"LOCALBLOCK", "host.id", Vms.host(), "storage.location", File.createTempFile("disk", "").getPath()));
		grid().setAttribute(onBlock, "vm.storageid", "String", ((Map<?, ?>) block.get("result")).get("storage.id"));
		Map<?, ?> blockCreated = snapshots.createVmSnapshot(request("snapshot.vmid", onBlock, "snapshot.name", "s1"));
		String blockSnapshot = (String) ((Map<?, ?>) blockCreated.get("result")).get("snapshot.id");
		assertEquals(onBlock, grid().getResInfo(blockSnapshot).get("snapshot.parentid"));
	}

	@Test
	public void diskSnapshots() throws Exception {
		IVDiskSnapShot snapshots = Program.service(IVDiskSnapShot.class);
		String vm = Vms.running();
		// A VM's first disk has the id of the VM followed by "_vda".
		Map<?, ?> created = snapshots.createVDiskSnapShot(request("snapshot.vdiskid", vm + "_vda", "snapshot.name",
				unique("ds")));
		String snapshot = (String) ((Map<?, ?>) created.get("result")).get("snapshot.id");
		assertEquals(vm + "_vda", grid().getResInfo(snapshot).get("snapshot.vdiskid"));
		Vms.await(vm, "vm.optlock", "0");
		// destroy stops the VM at once, and its state reads "0" on return.
		vms().destroy(request("vm.id", vm));
		assertEquals("0", grid().getResInfo(vm).get("vm.state"));
		// Looking up by the VM id still finds the disk snapshot after the VM is off.
		List<?> listed = (List<?>) snapshots.getVDiskSnapShot(request("snapshot.vmid", vm)).get("result");
		assertEquals(snapshot, ((Map<?, ?>) listed.get(0)).get("snapshot.id"));
		snapshots.modifyVDiskSnapShot(request("snapshot.id", snapshot, "snapshot.desc", "changed"));
		assertEquals("changed", grid().getResInfo(snapshot).get("snapshot.desc"));
		// An unknown disk id is refused with a message that names it.
		assertEquals("虚拟磁盘:none,不存在", refusal(() -> snapshots.createVDiskSnapShot(request("snapshot.vdiskid", "none"))));
	}

	@Test
	public void backups() throws Exception {
		IVmBackUp backups = Program.service(IVmBackUp.class);
		String vm = Vms.stopped();
		// The backup name is the unique value cut to 8 characters. The call's result is not used,
		// so the backup is found below by its vm id.
		backups.createVmBackUp(request("backup.vmid", vm, "backup.storage", Vms.storage(), "backup.name",
				unique("b").substring(0, 8)));
		// get(0) takes the first backup recorded for this VM.
		String backup = grid().searchRes("backup.vmid", vm).get(0).get("backup.id");
		Vms.await(backup, "backup.enable", "true");
		assertEquals("true", grid().getResInfo(backup).get("backup.enable"));
		// The disk suffix list holds only "_vda", the one disk of this VM.
		assertEquals("_vda", grid().getResInfo(backup).get("backup.disksuffixlist"));
		Vms.await(vm, "vm.optlock", "0");
		backups.restoreVmBackUp(request("backup.id", backup));
		// Each of restore and delete waits for the VM's lock to return to "0" first.
		Vms.await(vm, "vm.optlock", "0");
		backups.deleteVmBackUp(request("backup.id", backup));
		assertTrue(grid().getResInfo(backup).isEmpty());
		// A name with a space is refused; only Chinese, letters, digits, underscore and hyphen are
		// allowed.
		assertEquals("备份名称,只能为中文、 字母、数字、下划线、中横杠的组合", refusal(() -> backups.createVmBackUp(request(
				"backup.vmid", vm, "backup.name", "备 份"))));
	}

	@Test
	public void metadataExportAndImport() throws Exception {
		IVmMetadata metadata = Program.service(IVmMetadata.class);
		String vm = Vms.stopped();
		// The metadata comes back as XML text that holds the VM id in a vm.id element.
		String xml = (String) metadata.getMetaData(request("vm.id", vm)).get("result");
		assertTrue(xml.contains("<vm.id>" + vm + "</vm.id>"));
		// Importing while the source VM still exists is refused because the name is taken.
		assertEquals("虚拟机名称:'" + grid().getResInfo(vm).get("vm.name") + "'已存在", refusal(() -> metadata.importMetaData(request("vm.metadataxml", xml,
				"vm.clusterid", "default_cluster", "vm.storageid", Vms.storage()))));
		Program.service(IVm.class).delete(request("vm.id", vm));
		// After the VM is deleted, the import recreates it under the same id, together with its
		// disk id vm + "_vda".
		metadata.importMetaData(request("vm.metadataxml", xml, "vm.clusterid", "default_cluster", "vm.storageid",
				Vms.storage()));
		assertEquals(vm + "_vda", grid().searchRes("vdisk.vmid", vm).get(0).get("vdisk.id"));
		// Inserting an x into the description keeps the XML well-formed, yet the import refuses it
		// as invalid even under a new name. The content is therefore checked beyond its syntax.
		assertEquals("元数据xml不合法", refusal(() -> metadata.importMetaData(request("vm.metadataxml", xml.replace(
				"<vm.desc>", "<vm.desc>x"), "vm.name", unique("vm_"), "vm.clusterid", "default_cluster"))));
	}
}

/*
 * Tests the VM device services: CPU, memory, boot device, CD and floppy images, USB, plain and
 * shared disks, and NICs. Each test takes a running or stopped VM from Vms after @Before has
 * stopped them all, changes a device through its service and reads the outcome from the VM's or
 * device's grid record. Each also asserts one refusal by its exact message.
 */
package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** CPU, memory, boot device, CD, floppy, USB, disks and NICs of the test VMs. */
public class VmDeviceJobsTest {

	@Before
	public void stopTheVms() throws Exception {
		// Every test starts from all test VMs stopped.
		Vms.stopAll();
	}

	@Test
	public void cpuAndMemory() throws Exception {
		String vm = Vms.running();
		// The vCPU count is raised to 2 while the VM runs.
		Program.service(IVmCpu.class).modifyVmCpu(request("vm.id", vm, "vm.vcpu.num", "2"));
		assertEquals("2", grid().getResInfo(vm).get("vm.vcpu.num"));
		// Lowering it back to 1 online is refused.
		assertEquals("不支持虚拟CPU核数在线减小", refusal(() -> Program.service(IVmCpu.class).modifyVmCpu(request("vm.id", vm,
				"vm.vcpu.num", "1"))));
		Program.service(IVmMem.class).modifyVmMem(request("vm.id", vm, "vm.memory.actual", "2048"));
		assertEquals("2048", grid().getResInfo(vm).get("vm.memory.actual"));
		// 2048 was accepted and 4096 is refused as above the maximum expandable memory, so that
		// maximum is at least 2048 and below 4096.
		assertEquals("当前实际分配内存,不能大于最大可扩展内存", refusal(() -> Program.service(IVmMem.class).modifyVmMem(request("vm.id",
				vm, "vm.memory.actual", "4096"))));
	}

	@Test
	public void bootDevice() throws Exception {
		String vm = Vms.stopped();
		// On a stopped VM the boot device is stored as given.
		Program.service(IVmBios.class).modifyVmBios(request("vm.id", vm, "vm.bios.bootdev", "cdrom"));
		assertEquals("cdrom", grid().getResInfo(vm).get("vm.bios.bootdev"));
		Program.service(IVm.class).start(request("vm.id", vm));
		// Once the VM has started, changing the boot device is refused, because it only takes
		// effect while the VM is stopped.
		assertEquals("只有虚拟机停止状态，设置启动设备才生效", refusal(() -> Program.service(IVmBios.class)
				.modifyVmBios(request("vm.id", vm, "vm.bios.bootdev", "disk"))));
	}

	@Test
	public void cdAndFloppyImages() throws Exception {
		String vm = Vms.running();
		String image = unique("iso_");
		// The image exists only as a grid record with a file name, which is enough for the CD and
		// floppy services.
		grid().addRes(image, image, "image", "");
		grid().setAttribute(image, "image.filename", "String", image + ".iso");
		IVmCd cd = Program.service(IVmCd.class);
		cd.addImage(request("vm.id", vm, "image.id", image));
		assertEquals(image, grid().getResInfo(vm).get("vm.cdrom.imageid"));
		Map<?, ?> mounted = (Map<?, ?>) cd.mountImageSearch(request("vm.id", vm)).get("result");
		// The mounted image path is read under the key vm.cd.srcmage and ends in the image's file
		// name.
		assertTrue(String.valueOf(mounted.get("vm.cd.srcmage")).endsWith(image + ".iso"));
		cd.removeImage(request("vm.id", vm));
		// Removing the image leaves vm.cdrom.imageid as an empty string, not absent.
		assertEquals("", grid().getResInfo(vm).get("vm.cdrom.imageid"));
		IVmFloppy floppy = Program.service(IVmFloppy.class);
		floppy.addImage(request("vm.id", vm, "image.id", image));
		assertEquals(image, grid().getResInfo(vm).get("vm.floppy.imageid"));
		// An unknown image id is refused with a message that names it.
		assertEquals("镜像编号:none,不存在", refusal(() -> floppy.addImage(request("vm.id", vm, "image.id", "none"))));
	}

	@Test
	public void usbDevices() throws Exception {
		String vm = Vms.running();
		IVmUsb usb = Program.service(IVmUsb.class);
		// This service takes the VM id under vmId, not vm.id.
		Map<?, ?> devices = usb.getUsbList(request("vmId", vm));
		assertTrue(devices.get("result") instanceof List);
		// Map and unmap both return null for this device id, bus and device number.
		assertNull(usb.mapUsbToVm(request("vm.id", vm, "usb.id", "1d6b:0002", "usb.bus", "1", "usb.device", "1")));
		assertNull(usb.unmapUsbToVm(request("vm.id", vm, "usb.id", "1d6b:0002", "usb.bus", "1", "usb.device", "1")));
		String stopped = Vms.stopped();
		// A stopped VM has no host, so its USB list is refused with a message naming the VM.
		assertEquals("未找到虚拟机 " + grid().getResInfo(stopped).get("vm.name") + "的宿主机", refusal(() -> usb.getUsbList(request("vmId", stopped))));
	}

	@Test
	public void disks() throws Exception {
		IVmDisk disks = Program.service(IVmDisk.class);
		String vm = Vms.running();
		// The added disk becomes the VM's second disk, with the id vm + "_vdb", and starts at size
		// 5.
		disks.addVdisk(request("vdisk.vmid", vm, "vdisk.desc", "data", "vdisk.size", "5"));
		String added = vm + "_vdb";
		assertEquals("true", grid().getResInfo(added).get("vdisk.enable"));
		// Grows the disk from 5 to 8.
		disks.extendVdisk(request("vdisk.id", added, "vdisk.size", "8"));
		assertEquals("8", grid().getResInfo(added).get("vdisk.size"));
		disks.editVdiskInfo(request("vdisk.id", added, "vdisk.name", "data1", "vdisk.desc", "数据盘"));
		assertEquals("data1", grid().getResInfo(added).get("vdisk.name"));
		// A size of 0 is refused.
		assertEquals("磁盘容量必须大于0", refusal(() -> disks.addVdisk(request("vdisk.vmid", vm, "vdisk.size", "0"))));

		Map<?, ?> created = disks.createVdisk(request("vdisk.name", unique("d"), "vdisk.size", "2", "vdisk.storageid",
				Vms.storage(), "vdisk.dev.type", "disk"));
		// A standalone disk, not yet tied to any VM; its id comes from the result map.
		String standalone = (String) ((Map<?, ?>) created.get("result")).get("vdisk.id");
		disks.mountVdisk(request("vdisk.vmid", vm, "vdisk.id", standalone));
		assertEquals(vm, grid().getResInfo(standalone).get("vdisk.vmid"));
		// The VM is destroyed first, so the unmount and remount below run with it stopped.
		Program.service(IVm.class).destroy(request("vm.id", vm));
		disks.umountVdisk(request("vdisk.vmid", vm, "vdisk.id", standalone));
		// Unmounting clears vdisk.vmid to an empty string.
		assertEquals("", grid().getResInfo(standalone).get("vdisk.vmid"));
		disks.deleteVdisk(request("vdisk.id", added));
		assertTrue(grid().getResInfo(added).isEmpty());
		disks.mountVdisk(request("vdisk.vmid", vm, "vdisk.id", standalone));
		// With vdb deleted, remounting the standalone disk gives it the freed name vdb.
		assertEquals("vdb", grid().getResInfo(standalone).get("vdisk.devname"));

		// A shared disk is tracked differently: mounting records a vm_sharedisk_mount relation and
		// does not set vdisk.vmid.
		Map<?, ?> shareCreated = Program.service(IShareDisk.class).create(request("vdisk.storageid", Vms.storage(),
				"vdisk.name", unique("sd_"), "vdisk.size", "1"));
		String shared = (String) ((Map<?, ?>) shareCreated.get("result")).get("vdisk.id");
		disks.mountVdisk(request("vdisk.vmid", vm, "vdisk.id", shared));
		assertTrue(grid().isExistRelation(vm, shared, "vm_sharedisk_mount"));
		disks.umountVdisk(request("vdisk.vmid", vm, "vdisk.id", shared));
		assertFalse(grid().isExistRelation(vm, shared, "vm_sharedisk_mount"));
	}

	@Test
	public void nics() throws Exception {
		IVmVnic nics = Program.service(IVmVnic.class);
		String vm = Vms.running();
		String portGroup = Vms.subnetOnLo();

		Map<?, ?> added = nics.addVnic(request("vnic.vmid", vm, "vnic.portgroupid", portGroup, "vnic.network.type",
				"bridge"));
		String nic = (String) ((Map<?, ?>) added.get("result")).get("vnic.id");
		// The port group from subnetOnLo is on the lo bridge, so the new NIC's bridge is lo.
		assertEquals("lo", grid().getResInfo(nic).get("vnic.bridgeid"));
		// The third octet is random in 0-249, which lowers the chance of meeting an address left
		// by an earlier run.
		String net = "10.9." + (int) (Math.random() * 250) + ".";
		nics.modifyVnic(request("vnic.id", nic, "vnic.portgroupid", portGroup, "vnic.ipaddress", net + "7",
				"vnic.netmask", "255.255.255.0", "vnic.gateway", net + "1"));
		assertEquals(net + "7", grid().getResInfo(nic).get("vnic.ipaddress"));
		// Same address and mask, only the gateway moves from .1 to .254.
		nics.modifyVnic(request("vnic.id", nic, "vnic.portgroupid", portGroup, "vnic.ipaddress", net + "7",
				"vnic.netmask", "255.255.255.0", "vnic.gateway", net + "254"));
		assertEquals(net + "254", grid().getResInfo(nic).get("vnic.gateway"));
		nics.setpolicyVnic(request("vnic.id", nic, "vnic.policy.mtu", "9000"));
		assertEquals("9000", grid().getResInfo(nic).get("vnic.policy.mtu"));
		// getVnics filters on any NIC field; both the MTU filter and the name filter find exactly
		// this one NIC.
		assertEquals(1, ((List<?>) nics.getVnics(request("vnic.vmid", vm, "vnic.policy.mtu", "9000")).get("result")).size());
		assertEquals(1, ((List<?>) nics.getVnics(request("vnic.vmid", vm, "vnic.name", grid().getResInfo(nic).get("vnic.name")))
				.get("result")).size());
		// An MTU of 100000 is above the 99999 limit.
		assertEquals("MTU(最大传输单元),不能大于99999", refusal(() -> nics.setpolicyVnic(request("vnic.id", nic, "vnic.policy.mtu",
				"100000"))));
		nics.deleteVnic(request("vnic.id", nic));
		assertTrue(grid().getResInfo(nic).isEmpty());
	}
}

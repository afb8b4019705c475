/*
 * Stand-in for the platform's libvirt domain builder (com.cloud.xml.domain.VMDomain): the domain XML
 * of a VM from its records (vm, vdisk, vnic, storage). The special map may carry the libvirt uuid
 * (uuid) and the host it will run on (vm.hostid).
 */
package com.cloud.xml.domain;

import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.impl.Activator;

import java.util.List;
import java.util.Map;

public class VMDomain {

	public String createVmXml(String vmId, boolean forInstall, Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		Map<String, String> vm = grid.getResInfo(vmId);
		long memoryKiB = Long.parseLong(value(vm, "vm.memory.actual", "1024")) * 1024;
		StringBuilder xml = new StringBuilder("<domain type='kvm'>\n");
		element(xml, "  ", "name", vmId);
		if (params.get("uuid") != null) {
			element(xml, "  ", "uuid", String.valueOf(params.get("uuid")));
		}
		element(xml, "  ", "description", value(vm, "vm.name", vmId));
		xml.append("  <memory unit='KiB'>").append(Long.parseLong(value(vm, "vm.memory.maxmem",
				value(vm, "vm.memory.actual", "1024"))) * 1024).append("</memory>\n");
		xml.append("  <currentMemory unit='KiB'>").append(memoryKiB).append("</currentMemory>\n");
		xml.append("  <vcpu placement='static' current='").append(value(vm, "vm.vcpu.num", "1")).append("'>")
				.append(value(vm, "vm.vcpu.maxnum", value(vm, "vm.vcpu.num", "1"))).append("</vcpu>\n");
		xml.append("  <os>\n    <type arch='x86_64' machine='pc'>hvm</type>\n");
		String boot = value(vm, "vm.bios.bootdev", "disk");
		xml.append("    <boot dev='").append(forInstall || boot.startsWith("cd") ? "cdrom" : "hd").append("'/>\n");
		xml.append("    <boot dev='").append(forInstall || boot.startsWith("cd") ? "hd" : "cdrom").append("'/>\n");
		xml.append("  </os>\n  <devices>\n");
		for (Map<String, String> vdisk : grid.searchRes("vdisk.vmid", vmId)) {
			Map<String, String> storage = grid.getResInfo(vdisk.get("vdisk.storageid"));
			boolean block = "block".equals(vdisk.get("vdisk.file.type"));
			xml.append("    <disk type='").append(block ? "block" : "file").append("' device='disk'>\n");
			xml.append("      <driver name='qemu' type='").append(block ? "raw" : "qcow2").append("'/>\n");
			xml.append("      <source ").append(block ? "dev" : "file").append("='")
					.append(escape(value(storage, "storage.location", "") + "/" + vdisk.get("vdisk.id"))).append("'/>\n");
			xml.append("      <target dev='").append(escape(value(vdisk, "vdisk.devname", "vda"))).append("' bus='")
					.append(escape(value(vdisk, "vdisk.drivertype", "virtio"))).append("'/>\n    </disk>\n");
		}
		xml.append("    <disk type='file' device='cdrom'>\n      <target dev='hdc' bus='ide'/>\n      <readonly/>\n");
		if (vm.get("vm.cdrom.imageid") != null && !vm.get("vm.cdrom.imageid").isEmpty()) {
			xml.append("      <source file='").append(escape(vm.get("vm.cdrom.imageid"))).append("'/>\n");
		}
		xml.append("    </disk>\n");
		List<Map<String, String>> vnics = grid.searchRes("vnic.vmid", vmId);
		for (Map<String, String> vnic : vnics) {
			xml.append("    <interface type='bridge'>\n");
			xml.append("      <mac address='").append(escape(value(vnic, "vnic.macaddress", ""))).append("'/>\n");
			xml.append("      <source bridge='").append(escape(value(vnic, "vnic.bridgeid", ""))).append("'/>\n");
			if (vnic.get("vnic.vlanid") != null && !vnic.get("vnic.vlanid").isEmpty()) {
				xml.append("      <vlan><tag id='").append(escape(vnic.get("vnic.vlanid"))).append("'/></vlan>\n");
			}
			xml.append("      <model type='virtio'/>\n    </interface>\n");
		}
		xml.append("    <graphics type='vnc' port='-1' autoport='yes' listen='0.0.0.0'");
		if (vm.get("vm.vncpasswd") != null && !vm.get("vm.vncpasswd").isEmpty()) {
			xml.append(" passwd='").append(escape(vm.get("vm.vncpasswd"))).append("'");
		}
		xml.append("/>\n  </devices>\n</domain>\n");
		return xml.toString();
	}

	private static String value(Map<String, String> record, String name, String otherwise) {
		String value = record.get(name);
		return value == null || value.isEmpty() ? otherwise : value;
	}

	private static void element(StringBuilder xml, String indent, String name, String text) {
		xml.append(indent).append('<').append(name).append('>').append(escape(text)).append("</").append(name)
				.append(">\n");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}
}

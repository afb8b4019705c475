package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static com.cloud.resource.Vms.vms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The VM jobs, on the VMs of the test host's agent and job engine stand-ins. */
public class VmJobsTest {

	@Test
	public void installAndSearch() throws Exception {
		String name = unique("vm_");
		Map<?, ?> installed = vms().install(Vms.installRequest(name));
		String vm = (String) ((Map<?, ?>) installed.get("result")).get("vm.id");
		Map<String, String> record = grid().getResInfo(vm);
		assertEquals("1", record.get("vm.state"));
		assertEquals(Vms.host(), record.get("vm.hostid"));
		assertEquals("0", record.get("vm.optlock"));
		assertEquals(vm + "_vda", grid().searchRes("vdisk.vmid", vm).get(0).get("vdisk.id"));
		List<?> found = (List<?>) vms().search(request("vm.name", name)).get("result");
		assertEquals(1, found.size());
		assertEquals("虚拟机名称:'" + name + "'已存在", refusal(() -> vms().install(Vms.installRequest(name))));
	}

	@Test
	public void startStopRestart() throws Exception {
		String vm = Vms.stopped();
		assertEquals("0", grid().getResInfo(vm).get("vm.state"));
		vms().start(request("vm.id", vm));
		assertEquals("1", grid().getResInfo(vm).get("vm.state"));
		assertEquals("虚拟机不是停止状态", refusal(() -> vms().start(request("vm.id", vm))));
		vms().restart(request("vm.id", vm));
		vms().shutdown(request("vm.id", vm));
		assertEquals("8", grid().getResInfo(vm).get("vm.optlock"));
	}
}

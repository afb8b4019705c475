/*
 * Covers virtual switches, VLANs, subnets (port groups) and their IP pools using grid records
 * only, with no host agent involved. Each test makes its own uniquely named switch, bridge or
 * subnet. It then checks the records the jobs write and the refusals that guard them, such as
 * duplicate names, VLAN limits and deletions blocked while a subnet still uses the parent.
 */
package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** vSwitches, VLANs, subnets and their IP pools: jobs on the data layer alone. */
public class NetworkJobsTest {

	/**
	 * The four services are fetched once per test instance, and JUnit creates a new instance for
	 * each test method.
	 */
	private final IVswitch vswitches = Program.service(IVswitch.class);

	private final IVlan vlans = Program.service(IVlan.class);

	private final IPortGroup portGroups = Program.service(IPortGroup.class);

	private final IIp ips = Program.service(IIp.class);

	private String addVswitch(String name) {
		Map<?, ?> added = vswitches.addVswitch(request("vswitch.name", name, "vswitch.desc", "test"));
		return (String) ((Map<?, ?>) added.get("result")).get("vswitch.id");
	}

	/** A bridge netcard as a host agent reports it. */
	private String bridge() {
		String name = unique("br");
		// The id takes the host1_ prefix, in the host_nic form that netcard records use, while the
		// name is the bare bridge name.
		grid().addRes("host1_" + name, name, "netcard", "");
		return "host1_" + name;
	}

	@Test
	public void vswitchLifecycle() {
		String name = unique("vs_");
		String id = addVswitch(name);
		assertEquals(name, grid().getResInfo(id).get("vswitch.name"));
		// A second switch with the same name is refused, and so is an empty name.
		assertEquals("虚拟交换机名称:'" + name + "'已存在", refusal(() -> addVswitch(name)));
		assertEquals("虚拟交换机名称,不能为空", refusal(() -> addVswitch("")));

		vswitches.modifyVswitch(request("vswitch.id", id, "vswitch.name", name + "x", "vswitch.desc", "changed"));
		assertEquals("changed", grid().getResInfo(id).get("vswitch.desc"));
		List<?> found = (List<?>) vswitches.searchVswitchs(request("vswitch.name", name + "x")).get("result");
		assertEquals(1, found.size());
		Map<?, ?> statistics = (Map<?, ?>) vswitches.statisticsRes(id).get("result");
		assertEquals("0", statistics.get("portgroup.num"));

		vswitches.deleteVswitch(request("vswitch.id", id));
		assertTrue(grid().getResInfo(id).isEmpty());
	}

	@Test
	public void vlanLifecycle() {
		String bridge = unique("brv");
		vlans.addVlan(request("vlan.bridge", bridge, "vlan.id", "100", "vlan.desc", "single"));
		// VLAN records are keyed bridge_vlanid, so VLAN 100 on this bridge is bridge_100, and it
		// starts unused.
		assertEquals("false", grid().getResInfo(bridge + "_100").get("vlan.isused"));
		assertEquals("vlan号:'100已被网桥" + bridge + "使用",
				refusal(() -> vlans.addVlan(request("vlan.bridge", bridge, "vlan.id", "100"))));
		assertEquals("VLAN号,不能大于4094", refusal(() -> vlans.addVlan(request("vlan.bridge", bridge, "vlan.id", "5000"))));

		// The range 200 through 205 adds six VLANs, which together with 100 makes the 7 found
		// below.
		vlans.addVlan(request("vlan.bridge", bridge, "vlan.id", "200", "vlan.endid", "205"));
		List<?> used = (List<?>) vlans.searchVlans(request("vlan.bridge", bridge)).get("result");
		assertEquals(7, used.size());
		// With pages of 3, dataCount still gives the full 7, and VLAN 100 comes first.
		Map<?, ?> page = vlans.searchVlans(request("vlan.bridge", bridge, "page.startnum", "1", "page.everypagenum", "3"));
		assertEquals("7", page.get("dataCount"));
		assertEquals("100", ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("vlan.name"));

		vlans.modifyVlan(request("vlan.id", bridge + "_100", "vlan.desc", "changed"));
		assertEquals("changed", grid().getResInfo(bridge + "_100").get("vlan.desc"));
		vlans.deleteVlan(request("vlan.id", bridge + "_100"));
		assertTrue(grid().getResInfo(bridge + "_100").isEmpty());
		// With 100 already deleted, 200 to 205 remain; removing 200, 201 and 205 leaves 202, 203
		// and 204.
		vlans.batchDeleteVlan(request("idList", new ArrayList<String>(Arrays.asList(bridge + "_200", bridge + "_201", bridge + "_205"))));
		assertEquals(3, ((List<?>) vlans.searchVlans(request("vlan.bridge", bridge)).get("result")).size());
	}

	@Test
	public void subnetLifecycle() {
		String vswitch = addVswitch(unique("vs_"));
		String bridge = bridge();
		// VLAN 30 must exist on the bridge before a subnet uses it; VLAN 31 was never added, so
		// the second subnet is refused.
		vlans.addVlan(request("vlan.bridge", bridge, "vlan.id", "30"));
		String name = unique("pg_");
		Map<?, ?> added = portGroups.addPortGroup(request("portgroup.name", name, "portgroup.vswitchid", vswitch,
				"portgroup.bridgeid", bridge, "portgroup.vlanid", "30"));
		String id = (String) ((Map<?, ?>) added.get("result")).get("portgroup.id");
		assertEquals(bridge, grid().getResInfo(id).get("portgroup.bridgeid"));
		// Creating the subnet marks its VLAN used, which blocks deleting the VLAN; deleting the
		// subnet clears the flag again.
		assertEquals("true", grid().getResInfo(bridge + "_30").get("vlan.isused"));
		assertEquals("网桥" + bridge + "的VLAN号31不存在", refusal(() -> portGroups.addPortGroup(request("portgroup.name",
				unique("pg_"), "portgroup.vswitchid", vswitch, "portgroup.bridgeid", bridge, "portgroup.vlanid", "31"))));
		assertEquals("该VLAN已被子网使用，禁止删除！", refusal(() -> vlans.batchDeleteVlan(request("vlan.bridge", bridge,
				"vlan.startid", "30"))));

		List<?> found = (List<?>) portGroups.searchPortGroups(request("portgroup.name", name)).get("result");
		assertEquals(1, found.size());
		assertEquals("该虚拟交换机已存在子网，必须先删除本虚拟交换机的下的子网",
				refusal(() -> vswitches.deleteVswitch(request("vswitch.id", vswitch))));
		portGroups.deletePortGroup(request("portgroup.id", id));
		assertTrue(grid().getResInfo(id).isEmpty());
		assertEquals("false", grid().getResInfo(bridge + "_30").get("vlan.isused"));
	}

	@Test
	public void ipPoolOfASubnet() {
		String vswitch = addVswitch(unique("vs_"));
		Map<?, ?> added = portGroups.addPortGroup(request("portgroup.name", unique("pg_"), "portgroup.vswitchid",
				vswitch, "portgroup.bridgeid", bridge()));
		String subnet = (String) ((Map<?, ?>) added.get("result")).get("portgroup.id");
		// Math.random() times 150 truncates to 0..149, so net runs 100..249, keeping the addresses
		// of separate runs apart.
		int net = 100 + (int) (Math.random() * 150);
		String first = "10.77." + net + ".10";

		ips.create(Jobs.<String>strings("portGroupId", subnet, "ipaddress", first, "endIpaddress", "10.77." + net
				+ ".12", "netmask", "255.255.255.0", "gateway", "10.77." + net + ".1"));
		assertEquals("10.77." + net + ".1/24", grid().getResInfo(subnet).get("portgroup.cidr"));
		Map<?, ?> page = ips.searchIpOverall(request("portGroupId", subnet, "page.startnum", "1", "page.everypagenum", "10"));
		assertEquals("3", page.get("dataCount"));
		Map<?, ?> row = (Map<?, ?>) ((List<?>) page.get("result")).get(0);
		assertEquals(first, row.get("ipaddress"));
		assertEquals("0", row.get("isused"));

		assertEquals("起始ip地址不在10.77." + net + ".1/24范围内", refusal(() -> ips.create(Jobs.<String>strings(
				"portGroupId", subnet, "ipaddress", "10.78.0.5", "netmask", "255.255.255.0", "gateway", "10.77." + net + ".1"))));
		assertEquals("掩码格式错误!", refusal(() -> ips.create(Jobs.<String>strings("portGroupId", subnet, "ipaddress",
				first, "netmask", "255.0.255.0"))));

		Map<?, ?> wide = portGroups.addPortGroup(request("portgroup.name", unique("pg_"), "portgroup.vswitchid", vswitch,
				"portgroup.bridgeid", bridge()));
		String wideSubnet = (String) ((Map<?, ?>) wide.get("result")).get("portgroup.id");
		// A /16 lets a range cross a third-octet boundary: .1.250 to .2.5 is 250..255 (six
		// addresses) plus 0..5 (six more), twelve in all.
		ips.create(Jobs.<String>strings("portGroupId", wideSubnet, "ipaddress", "10." + net + ".1.250", "endIpaddress", "10."
				+ net + ".2.5", "netmask", "255.255.0.0", "gateway", "10." + net + ".0.1"));
		assertEquals("12", ips.searchIpOverall(request("portGroupId", wideSubnet, "page.startnum", "1", "page.everypagenum",
				"10")).get("dataCount"));

		ips.modifyIp(Jobs.<String>strings("ipaddress", first, "dnsaddress", "10.77." + net + ".2"));
		page = ips.searchIpOverall(request("ipaddress", first, "page.startnum", "1", "page.everypagenum", "10"));
		assertEquals("10.77." + net + ".2", ((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("dnsaddress"));
		// Rows come back under lower-case keys, so the upper-case column name DNSADDRESS is
		// absent.
		assertNull(((Map<?, ?>) ((List<?>) page.get("result")).get(0)).get("DNSADDRESS"));
	}
}

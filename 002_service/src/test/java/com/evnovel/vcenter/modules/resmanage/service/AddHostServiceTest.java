package com.evnovel.vcenter.modules.resmanage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cloud.resource.active.Activator;
import com.communicate.nio.server.HostAgent;
import com.communicate.nio.server.MessageManager;
import com.communicate.nio.server.NioClient;
import com.grid.gridinfo.IGridData;
import com.platform.container.Launcher;
import com.thinkgem.jeesite.common.persistence.Page;
import com.thinkgem.jeesite.common.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The host onboarding service of the web part, from the web context of the started program. */
public class AddHostServiceTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so service(), and with it
	 * Launcher.start(null), runs once per test.
	 */
	private final AddHostService service = service();

	private final MockHttpServletRequest request = new MockHttpServletRequest();

	private final MockHttpServletResponse response = new MockHttpServletResponse();

	private static AddHostService service() {
		try {
			// The checked exception is wrapped so that service() can initialise a field.
			return Launcher.start(null).getWebContext().getBean(AddHostService.class);
		} catch (Exception e) {
			throw new IllegalStateException("the program did not start", e);
		}
	}

	private static IGridData grid() {
		return (IGridData) Activator.getReferenceService(IGridData.class.getName());
	}

	/**
	 * assertThrows fails the test when the job throws nothing or a different type, so reaching the
	 * return means a ServiceException was raised.
	 */
	private static String refusal(ThrowingRunnable job) {
		return assertThrows(ServiceException.class, job).getMessage();
	}

	/**
	 * Arguments are key, value pairs, and a later duplicate key overwrites the earlier one. An odd
	 * count, such as map("a", 1, "b"), fails at keysAndValues[i + 1] with
	 * ArrayIndexOutOfBoundsException. A key that is not a String fails the cast.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** The host at ip with a connected agent, added through the service when it is not there yet. */
	private String host(String ip) {
		String hostId = HostAgent.hostId(ip);
		// There are three cases. With no record, the host is added through the service using only
		// a start address. With a record but no session, a message is sent straight to the agent
		// at ip. Otherwise nothing is done before the collection step.
		if (grid().getResInfo(hostId).isEmpty()) {
			service.addHost(request, map("start.ip", ip));
		} else if (!MessageManager.checkSession(hostId)) {
			new NioClient(ip).sendMessage("ADD_DEPLOY_HOSTserverLsnIp:127.0.0.1", 24000L);
		}
		// collectupdate runs for the host in every case, including one that was already present
		// and connected.
		service.collectupdate(request, new String[] { hostId });
		return hostId;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(Object page) {
		// The cast is unchecked: the model's "page" must hold a Page whose rows are maps, or the
		// failure shows up later where a row is used.
		return ((Page<Map<String, Object>>) page).getList();
	}

	@Test
	public void addHostsByAddressRange() {
		// Leftovers from earlier runs are removed first so the success count starts from a known
		// state. The session is closed before deleteHost because the service refuses to delete a
		// connected host, as deployAndDelete shows.
		for (String ip : new String[] { "127.0.0.41", "127.0.0.42" }) {
			String hostId = HostAgent.hostId(ip);
			if (!grid().getResInfo(hostId).isEmpty()) {
				MessageManager.closeSession(hostId);
				service.deleteHost(request, hostId);
			}
		}
		// The range .41 to .42 holds two addresses, so successCount is 2.
		Map<?, ?> data = (Map<?, ?>) service.addHost(request, map("start.ip", "127.0.0.41", "end.ip", "127.0.0.42")).get("data");
		assertEquals(2, data.get("successCount"));
		assertEquals("127.0.0.41", grid().getResInfo(HostAgent.hostId("127.0.0.41")).get("host.register.address"));
		// .41 is already registered at this point, so adding it again counts as one ignored host.
		data = (Map<?, ?>) service.addHost(request, map("start.ip", "127.0.0.41")).get("data");
		assertEquals(1, data.get("ignoreCount"));
		assertEquals("添加部署主机异常: 起始IP地址不能为空", refusal(() -> service.addHost(request, map("start.ip", ""))));
		// "127.0.0" has only three octets.
		assertEquals("添加部署主机异常: 起始IP地址格式不正确", refusal(() -> service.addHost(request, map("start.ip", "127.0.0"))));
		// The third octets differ (0 and 1), so the end address falls outside the start address's
		// segment.
		assertEquals("添加部署主机异常: 结束ip与起始ip不在同一网段", refusal(() -> service.addHost(request, map("start.ip",
				"127.0.0.41", "end.ip", "127.0.1.42"))));
	}

	@Test
	public void deployHostListWithDiskSummaryAndClusters() {
		String hostId = host("127.0.0.43");
		Map<String, Object> model = service.searchDeployHosts(request, response, map("host.register.address", "127.0.0.43"));
		Map<String, Object> row = rows(model.get("page")).get(0);
		assertEquals(hostId, row.get("host.id"));
		assertTrue(String.valueOf(row.get("host.disk.info")).matches("(\\S+:\\d+G,?)*.*"));
		List<?> clusters = (List<?>) model.get("cluster");
		// Only the presence of default_cluster is checked, in the text of the whole cluster list.
		assertTrue(clusters.toString().contains("default_cluster"));
	}

	@Test
	public void licenceFiguresWithoutALicence() {
		List<String> hosts = new ArrayList<String>();
		// Eleven hosts, .50 through .60 inclusive, are each marked as deployed (state "2").
		for (int i = 50; i <= 60; i++) {
			hosts.add(host("127.0.0." + i));
			grid().setAttribute(hosts.get(hosts.size() - 1), "host.deploy.state", "String", "2");
		}
		try {
			Map<String, Object> licence = service.getLicense(request);
			// With no licence installed, the licence figures report 0 CPUs.
			assertEquals(0, licence.get("cpunum"));
			Map<String, String> deployed = new HashMap<String, String>();
			deployed.put("host.deploy.state", "2");
			// The expected host count comes from every host in the grid with deploy state "2", not
			// just these eleven, because other tests may leave deployed hosts behind.
			assertEquals(grid().searchResByType(deployed, "host").size(), licence.get("hostnum"));
		} finally {
			// The deploy state is reset, the session closed and the host deleted, in that order,
			// for each host. The finally block makes this happen even when an assertion fails.
			for (String hostId : hosts) {
				grid().setAttribute(hostId, "host.deploy.state", "String", "0");
				MessageManager.closeSession(hostId);
				service.deleteHost(request, hostId);
			}
		}
	}

	@Test
	public void nicsForBonding() {
		String hostId = host("127.0.0.43");
		Map<String, Object> model = service.findHostToNetworkList(request, response, map("host.register.address",
				"127.0.0.43"));
		Map<String, Object> row = rows(model.get("page")).get(0);
		assertEquals("lo", row.get("host.registerNetworkName"));
		Map<String, Object> nics = service.findNetworkMap(request, response, hostId);
		assertFalse(((List<?>) nics.get("network")).isEmpty());
	}

	@Test
	public void bindUnbindAndSaveNicUse() {
		String hostId = host("127.0.0.44");
		List<String> names = new ArrayList<String>();
		// The host's NIC records are found by netcard.hostid. Each record's id is hostId + "_" +
		// name, which the calls below rely on.
		for (Map<String, String> nic : grid().searchRes("netcard.hostid", hostId)) {
			names.add(nic.get("netcard.name"));
		}
		// The host needs at least two NICs, or get(1) throws IndexOutOfBoundsException.
		String first = names.get(0);
		String second = names.get(1);
		// The NICs are passed twice, once as comma-joined record ids and once as comma-joined
		// names. For first eth0 and second eth1 the bond is expected to be named "bond-eth0-eth1".
		service.bind(request, hostId, hostId + "_" + first + "," + hostId + "_" + second, "1", first + "," + second);
		assertEquals("bond-" + first + "-" + second, grid().getResInfo(hostId + "_" + first).get("netcard.bind.interface"));
		service.unbind(request, hostId, hostId + "_" + first + "," + hostId + "_" + second);
		assertFalse(grid().getResInfo(hostId + "_" + first).containsKey("netcard.bind.interface"));
		// Binding and unbinding take exactly two NICs, so a single id is refused.
		assertEquals("绑定和解绑网卡设备数量必须为2个", refusal(() -> service.unbind(request, hostId, hostId + "_" + first)));

		// The parameter is declared as a list of maps, but the service is handed a list holding
		// one inner list of maps, [[{lo=mgmt,vm}]]. The cast through Object makes that shape fit
		// the declared type.
		List<Object> uses = new ArrayList<Object>();
		uses.add(new ArrayList<Object>(Arrays.asList(map("lo", "mgmt,vm"))));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> networkList = (List<Map<String, Object>>) (Object) uses;
		service.saveNetcardUseType(request, hostId, networkList);
		// The use type is stored on the NIC record whose id is hostId + "_lo".
		assertEquals("mgmt,vm", grid().getResInfo(hostId + "_lo").get("netcard.use.type"));
	}

	@Test
	public void taskLogOfAHost() {
		String hostId = host("127.0.0.43");
		Map<String, Object> model = service.logList(request, response, hostId);
		// host() has just run collectupdate on this host, and the log of that host is expected to
		// contain rows.
		assertFalse(rows(model.get("page")).isEmpty());
		MockHttpServletRequest badPaging = new MockHttpServletRequest();
		// pageNo 0 is rejected as a paging parameter.
		badPaging.setParameter("pageNo", "0");
		assertEquals("分页参数pageNo不正确", refusal(() -> service.logList(badPaging, response, hostId)));
	}

	@Test
	public void deployAndDelete() throws Exception {
		String nfs = host("127.0.0.10");
		// Host .10 is marked with host.nfsnode.state "1" before the other host is deployed.
		grid().setAttribute(nfs, "host.nfsnode.state", "String", "1");
		String hostId = host("127.0.0.45");
		List<Object> uses = new ArrayList<Object>();
		uses.add(new ArrayList<Object>(Arrays.asList(map("lo", "mgmt,vm"))));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> networkList = (List<Map<String, Object>>) (Object) uses;
		// The NIC use is saved before deploy, in the same shape as in bindUnbindAndSaveNicUse.
		service.saveNetcardUseType(request, hostId, networkList);
		service.deploy(request, hostId);
		// Deployment finishes asynchronously. The loop polls up to 100 times at 100 ms intervals,
		// about 10 s in all, until deploy state "2" appears.
		for (int i = 0; i < 100 && !"2".equals(grid().getResInfo(hostId).get("host.deploy.state")); i++) {
			Thread.sleep(100);
		}
		assertEquals("2", grid().getResInfo(hostId).get("host.deploy.state"));

		// A deployed host with an open session is refused. Closing the session and clearing its
		// cluster id is what lets the next deleteHost remove the record entirely.
		assertTrue(refusal(() -> service.deleteHost(request, hostId)).startsWith("禁止删除'已连接'的物理主机"));
		MessageManager.closeSession(hostId);
		grid().setAttribute(hostId, "host.clusterid", "String", "");
		service.deleteHost(request, hostId);
		assertTrue(grid().getResInfo(hostId).isEmpty());
	}

	@Test
	public void cephOsdHostsAndTheirDisks() {
		String hostId = host("127.0.0.46");
		// A 500-size unmounted hard disk named sdz is added to the host so the Ceph calls have a
		// data disk candidate.
		String disk = hostId + "_sdz";
		grid().addRes(disk, "sdz", "disk", "sdz");
		grid().setAttributes(disk, map("disk.hostid", hostId, "disk.name", "sdz", "disk.size", "500",
				"disk.device.type", "harddisk", "disk.isshared", "false", "disk.isssd", "false", "disk.mount", ""));
		// System.nanoTime() gives each run its own Ceph cluster id.
		String ceph = "ceph" + System.nanoTime();
		grid().addRes(ceph, ceph, "cephcluster", "");
		grid().setAttribute(ceph, "cephcluster.disk.plan", "String", "0");
		// default_cluster is pointed at the new Ceph cluster. The finally block clears this link
		// again even when an assertion fails.
		grid().setAttribute("default_cluster", "cluster.cephcluster.id", "String", ceph);
		try {
			service.addCephOsdHost(request, map("hostList", new ArrayList<String>(Arrays.asList(hostId))));
			// Adding the host as an OSD host leaves host.osd.state at "-1" and marks the free
			// disk's use as data.
			assertEquals("-1", grid().getResInfo(hostId).get("host.osd.state"));
			assertEquals("data", grid().getResInfo(disk).get("disk.useas"));
			Map<String, Object> osdHosts = service.searchCephHost(request, response, map("host.useas", "true"));
			assertTrue(rows(osdHosts.get("page")).toString().contains(hostId));
			Map<String, Object> disks = service.searchDisk(request, map("host.id", hostId));
			assertTrue(rows(disks.get("page")).toString().contains(disk));
			// A plan in which the only disk is marked "nouse" has no data disk, so configDisk
			// refuses it.
			List<Object> plan = new ArrayList<Object>(Arrays.asList(map("disk.id", disk, "disk.size", "500",
					"disk.useas", "nouse")));
			assertTrue(refusal(() -> service.configDisk(request, map("host.id", hostId, "diskList", plan)))
					.contains("请选择数据磁盘。"));
			service.deleteCephOsdHost(request, hostId);
			assertFalse(grid().getResInfo(hostId).containsKey("host.osd.state"));
			// Once the host's OSD state is removed and its disk deleted, an unfiltered search for
			// eligible Ceph hosts no longer lists it.
			grid().deleteResInfo(disk);
			Map<String, Object> eligible = service.searchCephHost(request, response, map());
			assertFalse(rows(eligible.get("page")).toString().contains(hostId));
			assertFalse(service.isShowStorage());
		} finally {
			grid().setAttribute("default_cluster", "cluster.cephcluster.id", "String", "");
		}
	}

}

/*
 * Runs host onboarding, agent upgrade and the one-key check end to end against loopback hosts,
 * asserting on grid records and agent sessions. Each test first brings its host to a known state
 * with Hosts.removed, registered or deployed, then calls IHost jobs and reads the outcome back
 * from the grid. Refused requests are checked by the message of their SystemException via
 * Jobs.refusal.
 */
package com.cloud.resource;

import static com.cloud.resource.Hosts.hosts;
import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.communicate.nio.server.HostAgent;
import com.communicate.nio.server.MessageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The host jobs, through the agent stand-ins of loopback test hosts. */
public class HostJobsTest {

	@Test
	public void onboardingByAddressAndDeploy() throws Exception {
		// Any host left at this address is removed first, so the first add counts it as new rather
		// than ignored.
		Hosts.removed("127.0.0.21");
		Map<?, ?> added = hosts().addDeployHost(request("hostIpList", new ArrayList<String>(Arrays.asList("127.0.0.21"))));
		assertEquals(Arrays.asList("127.0.0.21"), ((Map<?, ?>) added.get("result")).get("successHostIps"));
		// Adding the same address a second time must report it under ignoreIps, not add it twice.
		added = hosts().addDeployHost(request("hostIpList", new ArrayList<String>(Arrays.asList("127.0.0.21"))));
		assertEquals(Arrays.asList("127.0.0.21"), ((Map<?, ?>) added.get("result")).get("ignoreIps"));
		String hostId = HostAgent.hostId("127.0.0.21");
		assertEquals("127.0.0.21", grid().getResInfo(hostId).get("host.register.address"));
		assertTrue(MessageManager.checkSession(hostId));
		// The octet 300 is over 255, so the address check refuses this request.
		assertEquals("IP地址格式不正确", refusal(() -> hosts().addDeployHost(request("hostIpList",
				new ArrayList<String>(Arrays.asList("127.0.0.300"))))));

		Map<?, ?> page = hosts().queryDeployHosts(Jobs.<String>strings("page.startnum", "1", "page.everypagenum", "30",
				"search.orderby", "orderbyip", "host.register.address", "127.0.0.21"));
		assertEquals("1", page.get("dataCount"));

		// deployed returns at once if deploy state is already 2. Otherwise it binds lo, runs the
		// deploy job and polls 100 times at 100 ms, up to ten seconds.
		Hosts.deployed("127.0.0.21");
		Map<String, String> host = grid().getResInfo(hostId);
		assertEquals("2", host.get("host.deploy.state"));
		assertEquals("default_cluster", host.get("host.clusterid"));
		assertEquals("2", host.get("host.netconfig.state"));
	}

	@Test
	public void agentUpgrade() throws Exception {
		Hosts.removed("127.0.0.26");
		String hostId = Hosts.registered("127.0.0.26");
		IInstaller installers = Program.service(IInstaller.class);
		Map<?, ?> added = installers.addInstaller(request("svcinstaller.name", Jobs.unique("agent_"), "svcinstaller.desc",
				"agent", "svcinstaller.createtime", "2026-12-01 10:00:00", "svcinstaller.version", "3.1.0",
				"svcinstaller.storageid", "mirrors_storage", "svcinstaller.storagedir", "/agent"));
		String installer = (String) ((Map<?, ?>) added.get("result")).get("heterogeneousvm.id");
		// The finally block deletes the installer record even when an assertion fails, so the
		// 3.1.0 package does not outlive the test.
		try {
			hosts().upgrade(request("hostId", hostId));
			Vms.await(hostId, "host.agent.version", "3.1.0");
			assertEquals("1", grid().getResInfo(hostId).get("host.upgrade.state"));
			hosts().querySystemInfo(request("hostId", hostId, "type", "cpu"));
			hosts().collectInfoAndupdate(request("host.id", hostId));
			assertEquals("3.1.0", grid().getResInfo(hostId).get("host.agent.version"));
			// The agent is now at 3.1.0, so another upgrade to an installer of the same version is
			// refused.
			assertEquals("安装包版本号与当前版本相同，不能升级!", refusal(() -> hosts().upgrade(request("hostId", hostId))));
		} finally {
			installers.deleteInstaller(request("svcinstaller.id", installer));
		}
	}

	@Test
	public void oneKeyCheckOfTheHosts() throws Exception {
		String hostId = Hosts.deployed("127.0.0.21");
		List<?> items = (List<?>) hosts().devcheck(request()).get("result");
		Map<?, ?> kvm = (Map<?, ?>) items.stream().filter(item -> hostId.equals(((Map<?, ?>) item).get("hostId"))
				&& "KVM虚拟化支持".equals(((Map<?, ?>) item).get("checkItem"))).findFirst().get();
		// The expected result follows the machine running the test: 0 when /proc/cpuinfo lists the
		// vmx or svm flag, otherwise 1.
		boolean supported = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).matches("(?s).*\\b(vmx|svm)\\b.*");
		assertEquals(supported ? 0 : 1, kvm.get("result"));
	}
}

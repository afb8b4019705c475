package com.cloud.resource;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.request;

import com.communicate.nio.server.HostAgent;
import com.communicate.nio.server.MessageManager;
import com.communicate.nio.server.NioClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Test hosts at loopback addresses, brought to the state a job needs through the program's own jobs.
 */
public class Hosts {

	public static IHost hosts() {
		return Program.service(IHost.class);
	}

	/** The host whose agent is at ip, registered (again, after a restart) and described by its agent. */
	public static String registered(String ip) {
		String hostId = HostAgent.hostId(ip);
		if (grid().getResInfo(hostId).isEmpty()) {
			hosts().addDeployHost(request("hostIpList", new ArrayList<String>(Arrays.asList(ip))));
		} else if (!MessageManager.checkSession(hostId)) {
			new NioClient(ip).sendMessage("ADD_DEPLOY_HOSTserverLsnIp:127.0.0.1", 24000L);
		}
		hosts().collectInfoAndupdate(request("host.id", hostId, "host.isDeploy", "true"));
		return hostId;
	}

	/** Removes the host at ip and its records, as an operator would after stopping its agent. */
	public static void removed(String ip) {
		String hostId = HostAgent.hostId(ip);
		if (!grid().getResInfo(hostId).isEmpty()) {
			MessageManager.closeSession(hostId);
			for (Map<String, String> vm : grid().searchRes("vm.hostid", hostId)) {
				grid().setAttribute(vm.get("vm.id"), "vm.hostid", "String", "");
			}
			grid().setAttribute(hostId, "host.clusterid", "String", "");
			hosts().delete(request("host.id", hostId));
		}
	}

	/** A host marked as the resource pool's NFS node, which deployment needs. */
	public static String nfsNode() {
		String hostId = registered("127.0.0.10");
		grid().setAttribute(hostId, "host.nfsnode.state", "String", "1");
		return hostId;
	}

	/** The host at ip, deployed (its NICs configured, the deploy jobs run) and in default_cluster. */
	public static String deployed(String ip) throws InterruptedException {
		String hostId = registered(ip);
		if (!"2".equals(grid().getResInfo(hostId).get("host.deploy.state"))) {
			nfsNode();
			Map<String, Object> uses = request();
			uses.clear();
			uses.put("lo", "mgmt,vm");
			hosts().configNetworkBind(request("operate.type", "save", "host.id", hostId, "host.templete.id", hostId,
					"netcard.use.type", uses));
			hosts().deployJob(request("host.ids", new ArrayList<String>(Arrays.asList(hostId))));
			for (int i = 0; i < 100 && !"2".equals(grid().getResInfo(hostId).get("host.deploy.state")); i++) {
				Thread.sleep(100);
			}
		}
		return hostId;
	}
}

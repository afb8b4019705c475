package com.cloud.resource;

import static com.cloud.resource.Hosts.hosts;
import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;

import com.communicate.nio.server.HostAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VMs on two deployed test hosts (127.0.0.31, 127.0.0.32) in default_cluster, on a shared storage
 * (an NFS store stood in for by a directory of this machine) that both reach, installed from an image
 * on the image store.
 */
public class Vms {

	private static String host;

	private static String otherHost;

	private static String storage;

	private static String image;

	public static IVm vms() {
		return Program.service(IVm.class);
	}

	public static synchronized String host() throws Exception {
		if (host == null) {
			host = Hosts.deployed("127.0.0.31");
			otherHost = Hosts.deployed("127.0.0.32");
			File shared = Files.createTempDirectory("nfs").toFile();
			Map<?, ?> added = Program.service(IStorage.class).addStorage(request("storage.name", unique("nfs_"),
					"storage.type", "NFS", "host.id", host, "storage.location", shared.getPath()));
			storage = (String) ((Map<?, ?>) added.get("result")).get("storage.id");
			new File(grid().getResInfo("mirrors_storage").get("storage.location")).mkdirs();
			for (String each : new String[] { host, otherHost }) {
				for (String store : new String[] { storage, "mirrors_storage" }) {
					if (!grid().isExistRelation(each, store, "host_storage_mount")) {
						hosts().linkStorage(request("host.id", each, "storage.id", store));
					}
				}
				HostAgent.heartbeat(each);
			}
			image = unique("centos7_");
			grid().addRes(image, image, "image", "CentOS 7");
			grid().setAttribute(image, "image.filename", "String", image + ".iso");
			grid().setAttribute(image, "image.os.family", "String", "linux");
			grid().setAttribute(image, "image.bit", "Long", "64");
			grid().setAttribute(image, "image.type", "String", "os");
		}
		return host;
	}

	public static String otherHost() throws Exception {
		host();
		return otherHost;
	}

	public static String storage() throws Exception {
		host();
		return storage;
	}

	/** The request of a VM with 1 (of up to 4) vCPU, 1024 (of up to 2048) MB and one 10 GB disk. */
	public static Map<String, Object> installRequest(String name) throws Exception {
		host();
		Map<String, Object> disk = new HashMap<String, Object>();
		disk.put("vdisk.size", "10");
		List<Map<String, Object>> disks = new ArrayList<Map<String, Object>>(Arrays.asList(disk));
		return request("vm.name", name, "vm.desc", "test", "vm.clusterid", "default_cluster", "vm.source.image", image,
				"vm.storageid", storage, "vm.vcpu.maxnum", "4", "vm.vcpu.requestnum", "1", "vm.memory.maxmem", "2048",
				"vm.memory.requestmem", "1024", "vdisks", disks);
	}

	/** A VM installed and running. */
	public static String running() throws Exception {
		Map<?, ?> installed = vms().install(installRequest(unique("vm_")));
		return (String) ((Map<?, ?>) installed.get("result")).get("vm.id");
	}

	/** Powers off the VMs left running on the test hosts, so the next ones find room. */
	public static void stopAll() throws Exception {
		for (String each : new String[] { host(), otherHost() }) {
			for (Map<String, String> vm : grid().searchRes("vm.hostid", each)) {
				if ("1".equals(vm.get("vm.state"))) {
					grid().setAttribute(vm.get("vm.id"), "vm.optlock", "Long", "0");
					vms().destroy(request("vm.id", vm.get("vm.id")));
				}
			}
		}
	}

	/** Waits for an asynchronous job to bring the attribute to the value. */
	public static void await(String id, String attribute, String value) throws InterruptedException {
		for (int i = 0; i < 100 && !value.equals(grid().getResInfo(id).get(attribute)); i++) {
			Thread.sleep(100);
		}
	}

	/** A subnet on the lo bridge that the test hosts report. */
	public static String subnetOnLo() {
		if (grid().getResInfo("lo").isEmpty()) {
			grid().addRes("lo", "lo", "netbr", "");
		}
		Map<?, ?> switched = Program.service(IVswitch.class).addVswitch(request("vswitch.name", unique("vs_")));
		Map<?, ?> subnet = Program.service(IPortGroup.class).addPortGroup(request("portgroup.name", unique("pg_"),
				"portgroup.vswitchid", ((Map<?, ?>) switched.get("result")).get("vswitch.id"), "portgroup.bridgeid", "lo"));
		return (String) ((Map<?, ?>) subnet.get("result")).get("portgroup.id");
	}

	/** A VM installed, then stopped. */
	public static String stopped() throws Exception {
		String vm = running();
		vms().destroy(request("vm.id", vm));
		return vm;
	}
}

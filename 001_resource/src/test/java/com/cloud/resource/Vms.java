package com.cloud.resource;

import static com.cloud.resource.Hosts.hosts;
import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.unique;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VMs on a deployed test host (127.0.0.31) in default_cluster, on a local storage of that host,
 * installed from an image on the image store.
 */
public class Vms {

	private static String host;

	private static String storage;

	private static String image;

	public static IVm vms() {
		return Program.service(IVm.class);
	}

	public static synchronized String host() throws Exception {
		if (host == null) {
			host = Hosts.deployed("127.0.0.31");
			storage = InfraJobsTest.localStorage(host);
			new File(grid().getResInfo("mirrors_storage").get("storage.location")).mkdirs();
			if (!grid().isExistRelation(host, "mirrors_storage", "host_storage_mount")) {
				hosts().linkStorage(request("host.id", host, "storage.id", "mirrors_storage"));
			}
			com.communicate.nio.server.HostAgent.heartbeat(host);
			image = unique("centos7_");
			grid().addRes(image, image, "image", "CentOS 7");
			grid().setAttribute(image, "image.filename", "String", image + ".iso");
			grid().setAttribute(image, "image.os.family", "String", "linux");
			grid().setAttribute(image, "image.type", "String", "os");
		}
		return host;
	}

	public static String storage() throws Exception {
		host();
		return storage;
	}

	/** The request of a VM with 2 (of up to 4) vCPUs, 1024 (of up to 2048) MB and one 10 GB disk. */
	public static Map<String, Object> installRequest(String name) throws Exception {
		host();
		Map<String, Object> disk = new HashMap<String, Object>();
		disk.put("vdisk.size", "10");
		List<Map<String, Object>> disks = new ArrayList<Map<String, Object>>(Arrays.asList(disk));
		return request("vm.name", name, "vm.desc", "test", "vm.clusterid", "default_cluster", "vm.source.image", image,
				"vm.storageid", storage, "vm.vcpu.maxnum", "4", "vm.vcpu.requestnum", "2", "vm.memory.maxmem", "2048",
				"vm.memory.requestmem", "1024", "vdisks", disks);
	}

	/** A VM installed and running. */
	public static String running() throws Exception {
		Map<?, ?> installed = vms().install(installRequest(unique("vm_")));
		return (String) ((Map<?, ?>) installed.get("result")).get("vm.id");
	}

	/** A VM installed, then stopped. */
	public static String stopped() throws Exception {
		String vm = running();
		vms().destroy(request("vm.id", vm));
		return vm;
	}
}

/*
 * Part of the job engine stand-in: runs a job "on its host". It records the run (jobrun) and a step
 * (jobrunstep), refuses a job whose host has no agent session, and answers result "0" with the keys
 * the caller reads, built from the request and from this machine; a run that is cancelled while it
 * runs is interrupted and answers result "2". What a host keeps between jobs
 * (the domains it runs, their consoles and migration settings, its flow rules and USB attachments)
 * is kept here per host.
 */
package com.job.server.services.impl;

import com.communicate.nio.server.HostAgent;
import com.communicate.nio.server.MessageManager;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IJobRunStep;
import com.grid.gridinfo.impl.Activator;
import com.job.global.JobErrorCode;
import com.platform.database.Store;
import com.platform.util.MD5Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class JobAnswers {

	/** vmId to the domain XML the host runs it with. */
	private static final Map<String, String> domains = new ConcurrentHashMap<String, String>();

	/** vmId to its VNC display. */
	private static final Map<String, Integer> displays = new ConcurrentHashMap<String, Integer>();

	/** vmId to {max bandwidth bytes/s, downtime limit ms}. */
	private static final Map<String, String[]> migration = new ConcurrentHashMap<String, String[]>();

	/** hostId to its flow rules. */
	private static final Map<String, List<Map<String, String>>> flows = new ConcurrentHashMap<String, List<Map<String, String>>>();

	/** vmId and device (hdc, fda) to the image mounted there. */
	private static final Map<String, String> media = new ConcurrentHashMap<String, String>();

	/** usbId to the VM it is attached to. */
	private static final Map<String, String> usbs = new ConcurrentHashMap<String, String>();

	/** startid to the thread of its run, while it runs. */
	private static final Map<String, Thread> runs = new ConcurrentHashMap<String, Thread>();

	/** startids of runs that were cancelled. */
	private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	private static final String[] STEP_NAMES = { "vmSnapshot", "创建快照", "deleteSnapshot", "删除快照" };

	static Map<String, Object> run(String functionId, Map<String, Object> params, long timeout) {
		String startid = String.valueOf(params.get("startid"));
		String hostId = host(params);
		record(startid, functionId);
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("result", "0");
		if (hostId != null && !MessageManager.checkSession(hostId)) {
			answer.put("result", JobErrorCode.HOST_DISCONNECTED);
		} else {
			runs.put(startid, Thread.currentThread());
			try {
				work(functionId, params, hostId, timeout, answer);
			} catch (RuntimeException e) {
				answer.put("result", "1");
				answer.put("resultinfo", e.getMessage());
			}
			synchronized (runs) {
				runs.remove(startid);
				if (cancelled.remove(startid)) {
					Thread.interrupted();
					answer.put("result", "2");
					answer.put("resultinfo", "任务被取消");
				}
			}
		}
		String stepName = functionId;
		for (int i = 0; i < STEP_NAMES.length; i += 2) {
			stepName = STEP_NAMES[i].equals(functionId) ? STEP_NAMES[i + 1] : stepName;
		}
		((IJobRunStep) Activator.getService(IJobRunStep.class.getName())).addJobRunStep(startid, stepName,
				"0".equals(answer.get("result")) ? "0" : "2", (String) answer.get("resultinfo"), hostId);
		return answer;
	}

	/** Stops the run of the startid: result "0", or "1" when none of that startid is running. */
	static Map<String, Object> cancel(String startid) {
		Map<String, Object> answer = new HashMap<String, Object>();
		synchronized (runs) {
			Thread run = runs.get(startid);
			if (run == null) {
				answer.put("result", "1");
				answer.put("resultinfo", "任务" + startid + "未在运行");
				return answer;
			}
			cancelled.add(startid);
			run.interrupt();
		}
		answer.put("result", "0");
		return answer;
	}

	private static void work(String functionId, Map<String, Object> params, String hostId, long timeout,
			Map<String, Object> answer) {
		Map<String, Object> job = jobParams(params);
		String vmId = text(job.get("vmId") != null ? job.get("vmId") : job.get("vm.id"));
		if ("vmStart".equals(functionId) || "vmInstall".equals(functionId) || "vmRestore".equals(functionId)) {
			domains.put(vmId, text(job.get(job.containsKey("vmBuildXml") ? "vmBuildXml" : "vmBootXml")));
		} else if ("vmStop".equals(functionId) || "vmDestroy".equals(functionId) || "vmSave".equals(functionId)
				|| "vmDelete".equals(functionId)) {
			domains.remove(vmId);
			if ("vmStop".equals(functionId)) {
				HostAgent.guestDown(hostId, vmId);
			}
		} else if ("vmMigrateOnHost".equals(functionId)) {
			String target = text(job.get("targetHostId"));
			if (!MessageManager.checkSession(target)) {
				throw new IllegalStateException("目标主机" + target + "连接已断开");
			}
			HostAgent.runs(target, vmId);
		} else if ("vmDomXml".equals(functionId)) {
			answer.put("domxml", running(vmId));
		} else if ("vmResume".equals(functionId)) {
			answer.put("msg", domains.containsKey(vmId) ? "" : "no domain");
		} else if ("vmVnc".equals(functionId)) {
			running(vmId);
			if (!displays.containsKey(vmId)) {
				displays.put(vmId, displays.size() + 1);
			}
			answer.put("vncInfo", "vnc://0.0.0.0:" + displays.get(vmId));
		} else if ("vmFindMigrationPolicyConfig".equals(functionId)) {
			String[] policy = migration.containsKey(vmId) ? migration.get(vmId) : new String[] { "33554432", "300" };
			answer.put("data", "max-bandwidth: " + policy[0] + " bytes/second\ndowntime-limit: " + policy[1] + " milliseconds");
		} else if ("vmSetMigrationPolicyConfig".equals(functionId)) {
			migration.put(vmId, new String[] { text(job.get("maxBandwidth")), text(job.get("downtimeLimit")) });
		} else if ("vmFindDisk".equals(functionId)) {
			long gigabytes = 0;
			for (Object vdisk : (Collection<?>) job.get("vdiskList")) {
				gigabytes += Long.parseLong(text(((Map<?, ?>) vdisk).get("vdisk.size")));
			}
			answer.put("vm.actual.size", gigabytes + "GB");
			answer.put("vm.real.size", gigabytes * 1024L * 1024 * 1024);
		} else if ("vmExport".equals(functionId)) {
			write(new File(text(job.get("targetPath")), "metadata.xml"), text(job.get("vmMetaDataXml")));
		} else if ("vmImport".equals(functionId) && "getMetadataxml".equals(job.get("operType"))) {
			answer.put("metadataxml", readFile(new File(text(job.get("sourcepath")))));
		} else if ("mountImage".equals(functionId)) {
			media.put(vmId + "/" + job.get("vdiskName"), text(job.get("imagePath")));
		} else if ("umountImage".equals(functionId)) {
			media.remove(vmId + "/" + job.get("vdiskName"));
		} else if ("mountImageSearch".equals(functionId)) {
			String mounted = media.get(vmId + "/" + job.get("imageType"));
			if (mounted != null) {
				answer.put("vm.cd.srcmage", mounted);
			}
		} else if ("vmPersonalCheck".equals(functionId)) {
			answer.put("status", "0");
		} else if ("heterogenousvmimport".equals(functionId)) {
			File source = new File(text(job.get("sourceFilePath")));
			readFile(source);
			answer.put("vdiskSize", Math.max(1L, (source.length() + (1L << 30) - 1) >> 30));
		} else if ("offlineCheckPersonable".equals(functionId)) {
			answer.put("personable", Boolean.TRUE);
			answer.put("md5Sum", MD5Util.getMD5(readFile(new File(text(job.get("sourceFilePath"))))));
		} else if ("phyHostEvncheck".equals(functionId)) {
			Map<String, String> outputs = new HashMap<String, String>();
			for (Map.Entry<?, ?> command : ((Map<?, ?>) job.get("commonds")).entrySet()) {
				outputs.put(text(command.getKey()), text(RunCommandUtil.exec(text(command.getValue()), timeout).get("stdout")));
			}
			answer.put("commonds", outputs);
		} else if ("getHostDevInfo".equals(functionId)) {
			answer.put("res", RunCommandUtil.exec("lscpu; free -m; lsblk", timeout).get("stdout"));
		} else if ("storageDiscovery".equals(functionId)) {
			HashMap<String, Object> luns = new HashMap<String, Object>();
			for (Map<String, String> disk : HostAgent.disks()) {
				HashMap<String, String> lun = new HashMap<String, String>();
				lun.put("lun.id", MD5Util.getMD5(hostId + disk.get("disk.device")));
				lun.put("lun.hostmultipath.device", disk.get("disk.device"));
				lun.put("lun.size", disk.get("disk.size"));
				luns.put(disk.get("disk.name"), lun);
			}
			answer.put("data", luns);
		} else if ("storageAdd".equals(functionId)) {
			addStorage(job, hostId, answer);
		} else if ("storageInit".equals(functionId)) {
			answer.put("vglocation", "/dev/vg_" + text(job.get("uuid")).trim());
		} else if ("checkHostStore".equals(functionId)) {
			List<String> seen = new ArrayList<String>();
			for (Object storage : (Collection<?>) params.get("storageList")) {
				if (new File(text(((Map<?, ?>) storage).get("storage.location"))).exists()) {
					seen.add(text(((Map<?, ?>) storage).get("storage.id")));
				}
			}
			answer.put("storageList", seen);
		} else if ("setFirewall".equals(functionId)) {
			setFirewall(params, hostId);
		} else if ("getFirewall".equals(functionId)) {
			answer.put("firewallList", flows.containsKey(hostId) ? new ArrayList<Map<String, String>>(flows.get(hostId))
					: new ArrayList<Map<String, String>>());
		} else if ("storageDistribution".equals(functionId)) {
			answer.put("resultMap", distribution((Map<?, ?>) job.get("storagesInfo"), timeout));
		} else if ("phyHostUpgrade".equals(functionId)) {
			String installer = text(job.get("installerFilename"));
			List<Map<String, String>> packages = ((IGridData) Activator.getService(IGridData.class.getName()))
					.searchRes("svcinstaller.name", installer);
			if (packages.isEmpty()) {
				throw new IllegalStateException("安装包" + installer + "不存在");
			}
			HostAgent.upgraded(hostId, packages.get(0).get("svcinstaller.version"));
		} else if ("cephClusterInfo".equals(functionId)) {
			answer.put("resultMap", CephState.describe());
		} else if ("downloadLog".equals(functionId)) {
			answer.put("resultMap", hostLog(hostId, text(params.get("logType"))));
		} else if ("getAvilableSriovPci".equals(functionId)) {
			List<String> functions = new ArrayList<String>();
			File[] devices = new File("/sys/bus/pci/devices").listFiles();
			for (int i = 0; devices != null && i < devices.length; i++) {
				if (new File(devices[i], "physfn").exists()) {
					functions.add(devices[i].getName());
				}
			}
			answer.put("PCI", functions.isEmpty() ? java.util.Collections.singletonList("Not Found VF") : functions);
		} else if ("usbHotplug".equals(functionId)) {
			usb(params, answer);
		}
	}

	/** The domain XML of a VM the host runs. */
	private static String running(String vmId) {
		if (!domains.containsKey(vmId)) {
			throw new IllegalStateException("虚拟机" + vmId + "未在主机上运行");
		}
		return domains.get(vmId);
	}

	/** A file store must be a directory on the host, a block store a device path; CEPH pools always exist. */
	private static void addStorage(Map<String, Object> job, String hostId, Map<String, Object> answer) {
		String type = text(job.get("storageType"));
		String location = text(job.get("storageLocation"));
		if ("CEPH".equals(type)) {
			answer.put("isright", "storage.id:" + MD5Util.getMD5(text(job.get("ip"))));
			answer.put("storage.size", "1024");
			answer.put("storage.usedsize", "0");
			return;
		}
		File path = new File(location);
		boolean block = "FCSAN".equals(type) || "ISCSI".equals(type) || "LOCALBLOCK".equals(type);
		if (!path.exists()) {
			answer.put("isright", "path");
			return;
		}
		if (block == path.isDirectory()) {
			answer.put("isright", "type");
			return;
		}
		boolean local = type.startsWith("LOCAL");
		answer.put("isright", "storage.id:" + MD5Util.getMD5((local ? hostId : "") + location));
		answer.put("storage.size", String.valueOf(path.getTotalSpace() >> 30));
		answer.put("storage.usedsize", String.valueOf((path.getTotalSpace() - path.getFreeSpace()) >> 30));
		if (block) {
			answer.put("storage.dev", location);
		}
	}

	/**
	 * Per host, the listings of its stores as the host reads them: ls -l of a file store's directory,
	 * the devices of a block store (a header, then name|type|size in GB), the images of a Ceph pool
	 * (no Ceph here: the header alone). A file store that cannot be listed answers runCommandError.
	 */
	private static List<Map<String, Object>> distribution(Map<?, ?> storagesInfo, long timeout) {
		List<Map<String, Object>> hosts = new ArrayList<Map<String, Object>>();
		for (Object stores : storagesInfo.values()) {
			Map<String, Object> listings = new HashMap<String, Object>();
			for (Object each : (Collection<?>) stores) {
				Map<?, ?> storage = (Map<?, ?>) each;
				String type = text(storage.get("storage.type"));
				String location = "'" + text(storage.get("storage.location")).replace("'", "'\\''") + "'";
				String[] keys = { "filestoreid", "fileinfo" };
				String listing;
				if ("CEPH".equals(type)) {
					keys = new String[] { "networkstoreid", "networkinfo" };
					listing = "NAME SIZE PARENT FMT PROT LOCK\n";
				} else if ("FCSAN".equals(type) || "ISCSI".equals(type) || "LOCALBLOCK".equals(type)) {
					keys = new String[] { "blkstoreid", "blockinfo" };
					StringBuilder devices = new StringBuilder("NAME|TYPE|SIZE\n");
					Object lsblk = RunCommandUtil.exec("lsblk -b -r -n -o NAME,TYPE,SIZE " + location, timeout).get("stdout");
					for (String line : text(lsblk).split("\n")) {
						String[] fields = line.trim().split(" ");
						if (fields.length == 3) {
							devices.append(String.format(java.util.Locale.ROOT, "%s|%s|%.2fg\n", fields[0], fields[1], Long.parseLong(fields[2]) / 1073741824.0));
						}
					}
					listing = devices.toString();
				} else {
					Map<String, Object> ls = RunCommandUtil.exec("ls -l " + location, timeout);
					listing = Integer.valueOf(0).equals(ls.get("ret")) ? text(ls.get("stdout")) : "runCommandError:" + ls.get("stderr");
				}
				((List<String>) listings.computeIfAbsent(keys[0], key -> new ArrayList<String>())).add(text(storage.get("storage.id")));
				((List<String>) listings.computeIfAbsent(keys[1], key -> new ArrayList<String>())).add(listing);
			}
			hosts.add(listings);
		}
		return hosts;
	}

	private static void setFirewall(Map<String, Object> params, String hostId) {
		if (!flows.containsKey(hostId)) {
			flows.put(hostId, new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>());
		}
		for (Object source : (Collection<?>) params.get("sourceVmMacList")) {
			for (Object target : (Collection<?>) params.get("targetVmMacList")) {
				Map<String, String> flow = new HashMap<String, String>();
				flow.put("protol", text(params.get("toolsType")));
				flow.put("dl_src", "dl_src=" + source);
				flow.put("dl_dst", "false".equals(text(target)) ? "false" : "dl_dst=" + target);
				flows.get(hostId).remove(flow);
				if ("add".equals(params.get("action"))) {
					flows.get(hostId).add(flow);
				}
			}
		}
	}

	/** The host's USB devices (sysfs), or attaching one to a VM and detaching it. */
	private static void usb(Map<String, Object> params, Map<String, Object> answer) {
		String action = text(params.get("action"));
		if ("query".equals(action)) {
			List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
			File[] entries = new File("/sys/bus/usb/devices").listFiles();
			for (int i = 0; entries != null && i < entries.length; i++) {
				File product = new File(entries[i], "idProduct");
				if (product.exists()) {
					String vendor = readFile(new File(entries[i], "idVendor")).trim();
					String id = vendor + ":" + readFile(product).trim();
					Map<String, String> usb = new HashMap<String, String>();
					usb.put("id", id);
					usb.put("name", readFile(new File(entries[i], "product")).trim() + "&&" + (usbs.containsKey(id) ? "1" : "0"));
					usb.put("device", readFile(new File(entries[i], "devnum")).trim());
					usb.put("bus", readFile(new File(entries[i], "busnum")).trim());
					devices.add(usb);
				}
			}
			answer.put("usbDict", devices);
		} else {
			String usbId = text(((Map<?, ?>) params.get("usbInfo")).get("usbId"));
			if ("hotplug".equals(action)) {
				usbs.put(usbId, text(params.get("vmId")));
			} else {
				usbs.remove(usbId);
			}
		}
	}

	/** The host's job log: its recorded steps, written to a file whose path is answered. */
	private static String hostLog(String hostId, String logType) {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		StringBuilder log = new StringBuilder();
		for (Map<?, ?> step : grid.searchData(new Object[] { hostId },
				"select RUN_TIME,STARTID,STEP_NAME,RUN_STATE,ERROR_INFO from jobrunstep where RUN_HOST=? order by RUN_TIME")) {
			log.append(step.get("RUN_TIME")).append(' ').append(step.get("STARTID")).append(' ')
					.append(step.get("STEP_NAME")).append(' ').append(step.get("RUN_STATE")).append(' ')
					.append(step.get("ERROR_INFO") == null ? "" : step.get("ERROR_INFO")).append('\n');
		}
		File file = new File(System.getProperty("java.io.tmpdir"), "hostlog/" + hostId + "_" + logType + ".log");
		write(file, log.toString());
		return file.getAbsolutePath();
	}

	/** The host named by the request: hostId or vm.hostid, at the top or in its parameter map. */
	private static String host(Map<String, Object> params) {
		for (Map<?, ?> level : new Map<?, ?>[] { params, jobParams(params) }) {
			for (String key : new String[] { "hostId", "vm.hostid", "vmHost" }) {
				if (level.get(key) instanceof String && !"".equals(level.get(key))) {
					return (String) level.get(key);
				}
			}
		}
		return null;
	}

	/** The request's parameter map (jobparams, startparams, installparams, ...), or the request. */
	private static Map<String, Object> jobParams(Map<String, Object> params) {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getKey().endsWith("params") || entry.getKey().endsWith("jobargs")) {
				if (entry.getValue() instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> job = (Map<String, Object>) entry.getValue();
					return job;
				}
			}
		}
		return params;
	}

	private static void record(String startid, String functionId) {
		Store.update("insert into jobrun (STARTID,FUNCTIONID,STARTTIME) values (?,?,now())"
				+ " on duplicate key update FUNCTIONID=values(FUNCTIONID),STARTTIME=now()", startid, functionId);
	}

	private static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("文件" + file + "不存在或不可读");
		}
	}

	private static void write(File file, String text) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("写文件" + file + "失败");
		}
	}

	private static String text(Object value) {
		return value == null ? "" : String.valueOf(value);
	}
}

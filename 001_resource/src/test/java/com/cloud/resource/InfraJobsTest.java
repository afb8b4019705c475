/*
 * Exercises host, cluster, storage, monitoring, bridge, image, driver, firewall, license and Ceph
 * jobs through services from Program.service, on loopback hosts brought up by Hosts.registered.
 * Tests often seed records straight into the grid to reach a state the job needs, call the job,
 * then assert on grid records or on the job's result map. Failing cases are checked by the
 * SystemException message that Jobs.refusal returns. Several expectations come from the machine
 * running the tests, such as its processor count, its free space on / or its filesystem sizes, so
 * results depend on that machine.
 */
package com.cloud.resource;

import static com.cloud.resource.Hosts.hosts;
import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.refusal;
import static com.cloud.resource.Jobs.request;
import static com.cloud.resource.Jobs.strings;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.communicate.nio.server.HostAgent;
import com.grid.gridinfo.ICacheData;
import com.platform.database.Store;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Host, cluster, storage and catalog jobs on registered loopback test hosts. */
public class InfraJobsTest {

	@Test
	public void hostInfoRefresh() {
		String host = Hosts.registered("127.0.0.22");
		// Deleting the lo netcard record first shows that collectInfoAndupdate recreates it,
		// rather than the assertion finding a leftover record.
		grid().deleteResInfo(host + "_lo");
		hosts().collectInfoAndupdate(request("host.id", host));
		assertEquals("127.0.0.22", grid().getResInfo(host + "_lo").get("netcard.ipaddress"));
		// The host's CPU count must equal this JVM's processor count, since the loopback host is
		// the test machine.
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), grid().getResInfo(host).get("host.cpu.num"));
		Map<?, ?> nics = hosts().queryNICs(request("host.id", host));
		assertFalse(((List<?>) nics.get("result")).isEmpty());
		Map<?, ?> hardware = hosts().querySystemInfo(request("hostId", host, "type", "cpu"));
		assertTrue(String.valueOf(hardware.get("result")).contains("CPU"));
		// An unknown host id is refused with a message that names the id.
		assertEquals("主机编号:none,不存在", refusal(() -> hosts().collectInfoAndupdate(request("host.id", "none"))));
	}

	@Test
	public void maintenanceMode() {
		String host = Hosts.registered("127.0.0.22");
		hosts().mending(request("host.id", host));
		assertEquals(Boolean.TRUE, grid().getAttibuteValue(host, "host.ismending"));
		hosts().unMending(request("host.id", host));
		assertEquals(Boolean.FALSE, grid().getAttibuteValue(host, "host.ismending"));
		// Leaving maintenance mode a second time is refused, because host.ismending is already
		// false.
		assertEquals("主机未进入运维模式", refusal(() -> hosts().unMending(request("host.id", host))));
	}

	@Test
	public void clustersAndMembership() throws Exception {
		ICluster clusters = Program.service(ICluster.class);
		String host = Hosts.registered("127.0.0.23");
		String name = unique("cl_");
		Map<?, ?> created = clusters.createCluster(request("cluster.name", name, "cluster.desc", "test"));
		String cluster = (String) ((Map<?, ?>) created.get("result")).get("cluster.id");
		// A new cluster gets a reserved-memory value of 3072 even though the request names none.
		assertEquals("3072", grid().getResInfo(cluster).get("cluster.config.preleavemem"));

		hosts().settingCluster(request("host.id", host, "host.clusterid", cluster));
		assertEquals(cluster, grid().getResInfo(host).get("host.clusterid"));
		// Joining the host sets the cluster's maximum CPU cores to twice the host's processors;
		// with 8 processors that is 16.
		assertEquals(String.valueOf(2 * Runtime.getRuntime().availableProcessors()),
				grid().getResInfo(cluster).get("cluster.config.maxcpucore"));
		Map<?, ?> statistics = (Map<?, ?>) clusters.statisticsClusterInfo(strings("clusterid", cluster)).get("result");
		assertEquals("1", statistics.get("cluster.host.num"));
		// A cluster with a member host cannot be deleted, so deleteCluster succeeds only after
		// unsettingCluster below.
		assertEquals("集群下已添加主机,不能删除", refusal(() -> clusters.deleteCluster(request("cluster.id", cluster))));
		clusters.modifyCluster(request("cluster.id", cluster, "cluster.config.cpudistrate", "3.0"));
		assertEquals("3.0", grid().getResInfo(cluster).get("cluster.config.cpudistrate"));
		// 3.0 is accepted and 4.0 refused, so 3.0 is the highest CPU overcommit ratio allowed.
		assertEquals("CPU超分配比,不能大于3.0", refusal(() -> clusters.modifyCluster(request("cluster.id", cluster,
				"cluster.config.cpudistrate", "4.0"))));
		String storage = localStorage(host);
		// Setting the same default storage twice must not fail, which shows that repeating the
		// change is accepted.
		for (int i = 0; i < 2; i++) {
			clusters.modifyCluster(request("cluster.id", cluster, "cluster.storage.defaultid", storage));
		}
		assertEquals(storage, grid().getResInfo(cluster).get("cluster.storage.defaultid"));

		// After leaving, the host's cluster id is the empty string, and a second unsetting is
		// refused.
		hosts().unsettingCluster(request("host.id", host));
		assertEquals("", grid().getResInfo(host).get("host.clusterid"));
		assertEquals("主机不在集群中", refusal(() -> hosts().unsettingCluster(request("host.id", host))));
		clusters.deleteCluster(request("cluster.id", cluster));
		assertTrue(grid().getResInfo(cluster).isEmpty());
		// The storage is deleted last, after the cluster that named it as default is gone.
		Program.service(IStorage.class).deleteStorage(request("storage.id", storage));
	}

	@Test
	public void resourcePoolStatistics() {
		Hosts.registered("127.0.0.22");
		IResPool pool = Program.service(IResPool.class);
		Map<?, ?> statistics = (Map<?, ?>) pool.resStatistics(request()).get("result");
		// The assertion allows more than one host, because other tests register further loopback
		// hosts.
		assertTrue(Integer.parseInt(String.valueOf(statistics.get("respool.host.num"))) >= 1);
		assertNotNull(statistics.get("clusterlist"));
		Map<?, ?> cluster = (Map<?, ?>) pool.getResInfo(request("resId", "default_cluster")).get("result");
		assertEquals("default_cluster", cluster.get("cluster.id"));
		// The search takes the default cluster's current name from the grid, so it holds whatever
		// that cluster is named.
		List<?> found = (List<?>) pool.search(strings("cluster.name", grid().getResInfo("default_cluster").get("cluster.name")))
				.get("result");
		assertEquals("default_cluster", ((Map<?, ?>) found.get(0)).get("cluster.id"));
	}

	/** A directory of this machine that a LOCALFILE storage of the host is added on. */
	static String localStorage(String host) throws Exception {
		// Each call creates a fresh temporary directory, so every storage added here has its own
		// location.
		File dir = Files.createTempDirectory("storage").toFile();
		Map<?, ?> added = Program.service(IStorage.class).addStorage(request("storage.name", unique("st_"), "storage.desc",
				"local", "storage.type", "LOCALFILE", "host.id", host, "storage.location", dir.getPath()));
		return (String) ((Map<?, ?>) added.get("result")).get("storage.id");
	}

	@Test
	public void storageAddSearchAndStatistics() throws Exception {
		IStorage storages = Program.service(IStorage.class);
		String host = Hosts.registered("127.0.0.22");
		String storage = localStorage(host);
		Map<String, String> record = grid().getResInfo(storage);
		assertEquals("LOCALFILE", record.get("storage.type"));
		assertEquals(host, record.get("storage.local.hostid"));
		// storage.size is the filesystem's total space in whole GiB. Shifting right by 30 divides
		// by 2^30, so 500.7 GiB reads as 500.
		assertEquals(String.valueOf(new File(record.get("storage.location")).getTotalSpace() >> 30), record.get("storage.size"));
		// Adding a local storage also relates it to its host and marks the host_storage pair
		// online.
		assertTrue(grid().isExistRelation(host, storage, "host_storage_mount"));
		assertEquals("true", Program.service(ICacheData.class).getAttribute(host + "_" + storage, "host.storage.online")
				.get("ATTRVALUE"));
		// Storage names are made unique per run, so the search by name finds exactly one.
		List<?> found = (List<?>) storages.searchStorages(request("storage.name", record.get("storage.name"))).get("result");
		assertEquals(1, found.size());
		Map<?, ?> statistics = (Map<?, ?>) storages.storageResStatistics(strings("storage.id", storage)).get("result");
		assertEquals("1", statistics.get("storage.host.num"));
		List<?> linked = (List<?>) storages.searchLinkHostOrVm(strings("storage.id", storage, "page.startnum", "1",
				"page.everypagenum", "10")).get("result");
		assertTrue(String.valueOf(linked).contains(host));

		// storage distribution: the vdisk files on the local stores of two hosts
		String other = localStorage(Hosts.registered("127.0.0.23"));
		// Each store gets a 512-byte vdisk file and a sparse file of 3<<29 bytes, which is 1.5
		// GiB. The sparse file takes almost no real space but reports its full length.
		for (String each : new String[] { storage, other }) {
			Files.write(new File(grid().getResInfo(each).get("storage.location"), each + "_vdb").toPath(), new byte[512]);
			try (RandomAccessFile sparse = new RandomAccessFile(new File(grid().getResInfo(each).get("storage.location"),
					each + "_vdc"), "rw")) {
				sparse.setLength(3L << 29);
			}
		}
		// The distribution is filtered by storage id to find each of the two stores.
		List<?> distribution = (List<?>) storages.storeStatistcs(strings()).get("result");
		for (String each : new String[] { storage, other }) {
			Map<?, ?> stored = (Map<?, ?>) distribution.stream().filter(s -> each.equals(((Map<?, ?>) s).get("storage.id")))
					.findFirst().get();
			assertTrue(String.valueOf(stored.get("storage.vdisks")).contains(each + "_vdb"));
			// A total of 1.5 means the 512-byte file disappears in the job's rounding, while the
			// sparse file counts at its full length.
			assertEquals("1.5", String.valueOf(stored.get("storage.vdisk.totalsize")));
		}
		storages.deleteStorage(request("storage.id", other));
		// A location that does not exist is refused, and the message carries the path.
		assertEquals("/nowhere'访问路径不存在'", refusal(() -> storages.addStorage(request("storage.name", unique("st_"),
				"storage.type", "LOCALFILE", "host.id", host, "storage.location", "/nowhere"))));
		storages.deleteStorage(request("storage.id", storage));
		assertTrue(grid().getResInfo(storage).isEmpty());
	}

	@Test
	public void diskAndNicMonitoring() {
		String host = Hosts.registered("127.0.0.22");
		// A heartbeat is sent before the current-data queries below.
		HostAgent.heartbeat(host);
		IMonitor monitor = Program.service(IMonitor.class);
		Map<String, Object> request = request("monitor.obj.type", "host", "monitor.obj", host);
		List<?> disks = (List<?>) monitor.searchEveryDiskCurrentData(request).get("result");
		// The disk list must contain dm-0, the name the root-mounted disk also takes below.
		assertTrue(String.valueOf(disks).contains("monitor.diskid=dm-0"));
		Map<?, ?> free = (Map<?, ?>) ((List<?>) monitor.searchDiskSurplussize(request("hostIds", Arrays.asList(host)))
				.get("result")).get(0);
		// Free space on / in GiB must match the job's figure within 1, which allows for writes
		// between the two readings.
		assertEquals(new File("/").getFreeSpace() >> 30, ((Long) free.get("surplussize")).longValue(), 1);
		List<?> nics = (List<?>) monitor.searchNetcardCurrentData(request).get("result");
		// The loopback NIC is expected with the all-zero MAC.
		assertTrue(String.valueOf(nics).contains("monitor.netcardmac=00:00:00:00:00:00"));
		request.put("lineType", "minute");
		request.put("monitor.netdevname", "lo");
		assertFalse(((List<?>) monitor.searchNetHistoryData(request).get("result")).isEmpty());

		// an hour of samples that has ended is on the day line
		Map<String, String> disk = grid().searchRes("disk.hostid", host).stream()
				.filter(d -> "harddisk".equals(d.get("disk.device.type"))).findFirst().get();
		// A disk mounted at / is sampled under the name dm-0; any other disk is sampled under its
		// own name.
		String name = "/".equals(disk.get("disk.mount")) ? "dm-0" : disk.get("disk.name");
		Store.update("delete from m_hour_disk where MACHINEID=?", host);
		// All hour rows and all minute rows from before this hour are removed. That leaves the
		// sample inserted next, dated an hour back and so in an hour that has ended, as the only
		// data for that hour.
		Store.update("delete from m_minute_disk where MACHINEID=? and CTIME<date_format(now(),'%Y-%m-%d %H:00:00')", host);
		Store.update("insert into m_minute_disk values (?,?,date_sub(now(),interval 1 hour),4096,2048)", host, name);
		// The second heartbeat comes after the seeding, and the day query that follows expects the
		// seeded sample in its first row.
		HostAgent.heartbeat(host);
		request.put("lineType", "day");
		request.put("monitor.diskname", disk.get("disk.name"));
		List<?> day = (List<?>) monitor.searchDiskHistoryData(request).get("result");
		// The seeded 4096 is read back as a read speed of 4 on the day line.
		assertEquals(4L, ((Map<?, ?>) day.get(0)).get("monitor.disk.readspeed"));
	}

	@Test
	public void lunScan() {
		String host = Hosts.registered("127.0.0.22");
		Map<?, ?> luns = Program.service(ILun.class).getLunList(request("hostId", host));
		assertFalse(((List<?>) luns.get("result")).isEmpty());
		// The first LUN entry must contain a /dev/ device path.
		assertTrue(String.valueOf(((List<?>) luns.get("result")).get(0)).contains("/dev/"));
		assertEquals("主机编号:nohost,不存在", refusal(() -> Program.service(ILun.class).getLunList(request("hostId", "nohost"))));
	}

	@Test
	public void sharedDisks() throws Exception {
		IShareDisk disks = Program.service(IShareDisk.class);
		String host = Hosts.registered("127.0.0.22");
		String storage = localStorage(host);
		// The local store is retyped as NFS in the grid, so the shared disk is created on a
		// storage of that type while its location stays the temporary directory.
		grid().setAttribute(storage, "storage.type", "String", "NFS");
		String name = unique("sd_");
		Map<?, ?> created = disks.create(request("vdisk.storageid", storage, "vdisk.name", name, "vdisk.size", "10"));
		String disk = (String) ((Map<?, ?>) created.get("result")).get("vdisk.id");
		assertEquals("sharedisk", grid().getResInfo(disk).get("vdisk.dev.type"));
		// A size of 0 is refused; the size must be a positive whole number.
		assertEquals("共享磁盘容量必须为正整数", refusal(() -> disks.create(request("vdisk.storageid", storage, "vdisk.name",
				unique("sd_"), "vdisk.size", "0"))));
		disks.delete(request("vdisk.id", disk));
		assertTrue(grid().getResInfo(disk).isEmpty());
	}

	@Test
	public void bridges() {
		INetbr bridges = Program.service(INetbr.class);
		String host = Hosts.registered("127.0.0.22");
		String bridge = unique("br-vm");
		// The bridge record is added straight to the grid, so modifyNetbr and deleteNetbr run on
		// it without any host-side bridge.
		grid().addRes(bridge, bridge, "netbr", "");
		bridges.modifyNetbr(request("netbr.id", bridge, "netbr.desc", "业务网桥"));
		assertEquals("业务网桥", grid().getResInfo(bridge).get("netbr.desc"));
		// Extending a bridge onto a NIC the host lacks is refused, and the message names both the
		// NIC and the host.
		assertEquals("网卡nic9在主机" + host + "上不存在,无法扩展网桥", refusal(() -> bridges.addNetbr(request("netbr.hostid",
				host, "netbr.netcard.name", "nic9"))));
		assertNotNull(bridges.netbrDistribution(request()).get("result"));
		bridges.deleteNetbr(request("netbr.id", bridge));
		assertTrue(grid().getResInfo(bridge).isEmpty());
	}

	@Test
	public void images() {
		IImage images = Program.service(IImage.class);
		String image = unique("img_");
		// The image is seeded directly in the grid, because addImage is refused below while the
		// control node's image storage is not mounted.
		grid().addRes(image, image, "image", "");
		grid().setAttribute(image, "image.os.family", "String", "otheros");
		grid().setAttribute(image, "image.filename", "String", image + ".iso");
		List<?> found = (List<?>) images.searchImages(strings("image.name", image)).get("result");
		assertEquals(1, found.size());
		assertEquals("控制节点镜像存储未挂载", refusal(() -> images.addImage(request("image.name", unique("img_"), "image.bit",
				"64", "image.version", "1", "image.type", "os", "image.filename", "a.iso"))));
		images.deleteImage(request("image.id", image));
		assertTrue(grid().getResInfo(image).isEmpty());
		String app = unique("app_");
		grid().addRes(app, app, "image", "");
		grid().setAttribute(app, "image.type", "String", "app");
		images.modifyImage(request("image.id", app, "image.desc", "changed"));
		assertEquals("changed", grid().getResInfo(app).get("image.desc"));
		// The app image is removed straight from the grid rather than through deleteImage.
		grid().deleteResInfo(app);
	}

	@Test
	public void openstackDrivers() {
		IOpenstackDriver drivers = Program.service(IOpenstackDriver.class);
		String host = Hosts.registered("127.0.0.22");
		String name = unique("drv_");
		drivers.saveDrive(request("drive.name", name, "drive.version", "1.0", "drive.port", "9696", "drive.ip",
				"127.0.0.1", "drive.desc", "neutron"));
		Map<?, ?> driver = (Map<?, ?>) ((List<?>) drivers.searchDrive(strings("openstackdriver.name", name)).get("result")).get(0);
		String id = (String) driver.get("openstackdriver.id");
		drivers.installDrive(request("openstackdriver.id", id, "openstackdriver.name", name + ".rpm", "host.id", host));
		// Installing records the driver id on the host, and while it is recorded deleteDrive is
		// refused.
		assertEquals(id, grid().getResInfo(host).get("host.openstack.driverid"));
		assertEquals("驱动已安装到主机中,请先卸载后再删除", refusal(() -> drivers.deleteDrive(request("openstackdriver.id", id))));
		drivers.uninstallDrive(request("openstackdriver.id", id, "openstackdriver.name", name + ".rpm", "host.id", host));
		assertEquals("", grid().getResInfo(host).get("host.openstack.driverid"));
		// A three-part address fails the IP format check.
		assertEquals("ip格式错误", refusal(() -> drivers.saveDrive(request("drive.name", unique("drv_"), "drive.version",
				"1.0", "drive.port", "9696", "drive.ip", "1.2.3"))));
		drivers.deleteDrive(request("openstackdriver.id", id));
	}

	@Test
	public void hostFirewallRules() {
		String host = Hosts.registered("127.0.0.22");
		Map<String, Object> rule = request("aclrule.target", "127.0.0.22", "aclrule.srcip", "10.1.1.1",
				"aclrule.protocal", "tcp", "aclrule.vmport", "22");
		hosts().hostAddFirewallAclRule(rule);
		// hostAddFirewallAclRule writes the new rule's id back into the map it was given, which is
		// where the id is read from.
		String id = (String) rule.get("aclrule.id");
		Map<?, ?> page = hosts().queryHostFirewallAclRules(request("aclrule.target", "127.0.0.22", "page.startnum", "1",
				"page.everypagenum", "10"));
		assertTrue(Integer.parseInt(String.valueOf(page.get("dataCount"))) >= 1);
		assertEquals("规则已存在", refusal(() -> hosts().hostAddFirewallAclRule(request("aclrule.target", "127.0.0.22",
				"aclrule.srcip", "10.1.1.1", "aclrule.protocal", "tcp", "aclrule.vmport", "22"))));
		// ftp is refused, because only tcp, udp and icmp are accepted.
		assertEquals("协议只能为tcp,udp或icmp", refusal(() -> hosts().hostAddFirewallAclRule(request("aclrule.target",
				"127.0.0.22", "aclrule.srcip", "10.1.1.1", "aclrule.protocal", "ftp"))));
		hosts().deleteHostAclRule(request("aclrule.id", id));
		// Deleting the same rule again is refused with its id in the message.
		assertEquals("规则" + id + "不存在", refusal(() -> hosts().deleteHostAclRule(request("aclrule.id", id))));
	}

	@Test
	public void licenceInstallIsRefusedAndNoneIsInstalled() {
		ILicense licence = Program.service(ILicense.class);
		// A malformed key string and a missing one are refused with different messages, and
		// afterwards no license is reported.
		assertEquals("license不合法", refusal(() -> licence.install(request("license.keystring", "AAAA"))));
		assertEquals("license密文,不能为空", refusal(() -> licence.install(request())));
		assertNull(licence.getLicense(request()).get("result"));
	}

	@Test
	public void cephClusterInfo() {
		String host = Hosts.registered("127.0.0.24");
		String ceph = unique("ceph");
		// The Ceph cluster, its RBD storage, the host's mount, its OSD state and a data disk are
		// all seeded by hand in the grid.
		grid().addRes(ceph, ceph, "cephcluster", "");
		grid().setAttribute(ceph, "cephcluster.monitorips", "String", "127.0.0.24");
		String storage = ceph + "_rbd";
		grid().addRes(storage, storage, "storage", "");
		grid().setAttribute(storage, "storage.type", "String", "CEPH");
		grid().setAttribute(storage, "storage.cephcluster.id", "String", ceph);
		grid().addRelation(host, storage, "host_storage_mount");
		grid().setAttribute(host + "_" + storage, "host.storage.online", "String", "true");
		grid().setAttribute(host, "host.osd.state", "String", "1");
		grid().setAttribute(host + "_vda", "disk.useas", "String", "data");

		Map<?, ?> info = Program.service(ICephCluster.class).getCephClusterInfo(strings("storage.cephcluster.id", ceph));
		Map<?, ?> monitor = (Map<?, ?>) ((List<?>) info.get("result")).get(0);
		assertEquals("true", monitor.get("host.ismon"));
		// The result gives the host's IP with its last octet replaced by x.
		assertEquals("127.0.0.x", monitor.get("host.ip"));
		// One OSD is listed, from the disk marked with disk.useas set to data.
		assertEquals(1, ((List<?>) monitor.get("host.osdlist")).size());
		assertEquals("CEPH集群编号:none,不存在", refusal(() -> Program.service(ICephCluster.class)
				.getCephClusterInfo(strings("storage.cephcluster.id", "none"))));
		// The OSD state is taken back so later tests on this host do not see it as an OSD node;
		// the other seeded records stay.
		grid().deleteAttribute(host, "host.osd.state");
	}
}

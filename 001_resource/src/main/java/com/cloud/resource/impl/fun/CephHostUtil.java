/*
 * Selects which hosts and disks can join the distributed storage cluster and records disk roles,
 * using host and disk attribute maps read from the grid service that Activator supplies. Hosts are
 * filtered by CPU count and rounded-up memory. Their disks are filtered by type, size, shared
 * flag, mount point, system use and mounted partitions. Each host is then checked against the
 * cluster's disk plan and whether its SSD space covers its HDDs. defaultAddCephHost chains the
 * three filters and writes the results inside a transaction, while the search methods page ids
 * through modelelement and fold attribute rows back into one map per element.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.system.SystemException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CephHostUtil {

	private final static Logger logger = LoggerFactory.getLogger(CephHostUtil.class);

	/**
	 * Memory floor in the unit of host.mem.size, compared only after the host value is rounded up
	 * to a multiple of 1024.
	 */
	public static final Integer minMem = 12*1024;
	/**
	 * Hosts need at least this many CPUs, compared against host.cpu.num.
	 */
	public static final Integer minCpu = 4;
	/**
	 * Hard disks whose disk.size is below this value are never candidates.
	 */
	public static final Integer minDisk = 100;
	/**
	 * Written to disk.useas for SSDs when cache mode is on; addDiskToHostList and checkCacheIsHdd
	 * read it back.
	 */
	public static final String DISK_CACHE = "cache";
	/**
	 * Written to disk.useas for every non-cache disk chosen for deployment.
	 */
	public static final String DISK_DATA = "data";
	public static final String HOST_MONITOR = "monitor";
	public static final String HOST_OSD = "osd";
	/**
	 * Matched against cephcluster.deploy.type; only this value turns cache mode on in
	 * getConfigDiskPlan.
	 */
	public static final String DEPLOY_FILESTORE = "filestore";
	public static final String DEPLOY_BLUESTORE = "bluestore";
	public static final String STGPUB = "172.20.10.0/24";

	/**
	 * Returns the hosts among ips that meet the CPU and memory floors. Returns null when ips is
	 * null or empty, or when the default cluster's storage cluster is missing or its
	 * cephcluster.config.ceph is not "true".
	 */
	public static List<Map<String,String>> getFullCpuAndMemCephHost(List<String> ips){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		if (ips == null || ips.size() < 1) {
			return null;
		}
		// The default cluster holds the id of its storage cluster resource under
		// cluster.cephcluster.id.
		Map<String, String> clusterInfo = grid.getResInfo("default_cluster");
		Map<String, String> cephCluster = grid.getResInfo(clusterInfo.get("cluster.cephcluster.id"));
		if (cephCluster != null && "true".equals(cephCluster.get("cephcluster.config.ceph"))) {
			// Joins the addresses into one comma-separated value and drops the trailing comma, so
			// [a, b] becomes "a,b". ips is known to be non-empty here, so the substring cannot go
			// negative.
			String ipstr = "";
			for (Iterator<String> iterator = ips.iterator(); iterator.hasNext();) {
				String ip = iterator.next();
				ipstr+=ip+",";
			}
			String prep = ipstr.substring(0, ipstr.length()-1);
			Map<String, String> searchParams = new HashMap<>();
			searchParams.put("host.register.address", prep);
			List<Map<String,String>> hostList = grid.searchResByType(searchParams, "host");

			List<Map<String,String>> fullHostList = new ArrayList<>();
			for (Iterator<Map<String, String>> iterator = hostList.iterator(); iterator.hasNext();) {
				Map<String, String> map = iterator.next();
				// A missing or non-numeric host.cpu.num or host.mem.size throws
				// NumberFormatException out of this method.
				int cpuNum = Integer.valueOf(map.get("host.cpu.num"));
				double memSize = Double.valueOf(map.get("host.mem.size"));
				// Rounds memory up to whole units of 1024 before the compare. For example, 12000
				// becomes ceil(11.72)=12, giving 12288, which passes minMem. 11000 becomes 11264
				// and fails.
				memSize = Math.ceil(memSize/1024) * 1024;
				if (cpuNum >= minCpu && memSize >= minMem) {
					fullHostList.add(map);
				}
			}
			return fullHostList;
		}
		return null;
	}

	/**
	 * Returns the candidate hard disks of the given hosts. cephHostList must be non-empty: an
	 * empty list leaves prep as "", and substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	public static List<Map<String,String>> getFullDiskList(List<Map<String,String>> cephHostList){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		StringBuilder bu = new StringBuilder();
		for (Iterator<Map<String, String>> iterator = cephHostList.iterator(); iterator.hasNext();) {
			Map<String, String> host = iterator.next();
			bu.append(host.get("host.id")+",");
		}
		String prep = bu.toString();
		prep = prep.substring(0, prep.length()-1);
		Map<String, String> searchParams = new HashMap<>();
		searchParams.clear();
		searchParams.put("disk.hostid", prep);
		List<Map<String,String>> diskMap = grid.searchResByType(searchParams, "disk");
		// Maps each host id to the names of its disks mounted at root, boot or swap, so that
		// system disks can be excluded below.
		Map<String, List<String>> systemDisk = getRootAndBootAndSwapDiskName(grid);

		List<Map<String,String>> hardDiskList = new ArrayList<>();
		Map<String, List<String>> partdiskName = new HashMap<>();
		for (Iterator<Map<String, String>> iterator = diskMap.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if ("harddisk".equals(map.get("disk.device.type"))) {//筛选物理磁盘
				// A hard disk is skipped if it is shared, smaller than minDisk, a system disk, or
				// has a non-empty mount. A missing disk.size throws NullPointerException from
				// parseFloat.
				if ("true".equals(map.get("disk.isshared")) || Float.parseFloat(map.get("disk.size")) < minDisk
						|| checkDiskIsSystemUse(systemDisk,map.get("disk.name"),map.get("disk.hostid")) 
						|| (map.get("disk.mount") != null && !"".equals(map.get("disk.mount")))) {
					continue;
				}
				hardDiskList.add(map);
			} else if ("partdisk".equals(map.get("disk.device.type"))) {
				// A null mount also passes this test, so partitions with no mount attribute are
				// recorded as mounted.
				if (!"".equals(map.get("disk.mount"))) {//选取有挂载点的分区磁盘
					if (partdiskName.containsKey(map.get("disk.hostid"))) {
						List<String> partname = partdiskName.get(map.get("disk.hostid"));
						partname.add(map.get("disk.name"));
						partdiskName.put(map.get("disk.hostid"), partname);
					} else {
						List<String> partname = new ArrayList<>();
						partname.add(map.get("disk.name"));
						partdiskName.put(map.get("disk.hostid"), partname);
					}
				}
			}
		}
		// Second pass: a hard disk is dropped if any recorded partition on the same host contains
		// its name, so partition sdb1 removes disk sdb. Iterator.remove is needed to delete while
		// iterating.
		for (Iterator<Map<String, String>> iterator = hardDiskList.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if (checkHardDiskOwnPart(map.get("disk.name"), map.get("disk.hostid"), partdiskName)) {
				iterator.remove();
			}
		}
		return hardDiskList;
	}

	/**
	 * Groups candidate disks by host id, then returns only the hosts whose disks suit the default
	 * cluster's plan, with all of each kept host's disks.
	 */
	public static Map<String, List<Map<String,String>>> getFullHostAndDisk(List<Map<String,String>> diskList){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, List<Map<String,String>>> hostDiskMap = new HashMap<>();
		for (Iterator<Map<String, String>> iterator = diskList.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if (hostDiskMap.containsKey(map.get("disk.hostid"))) {
				List<Map<String, String>> disk = hostDiskMap.get(map.get("disk.hostid"));
				disk.add(map);
				hostDiskMap.put(map.get("disk.hostid"), disk);
			} else {
				List<Map<String, String>> disk = new ArrayList<>();
				disk.add(map);
				hostDiskMap.put(map.get("disk.hostid"), disk);
			}
		}

		// Throws SystemException when the default cluster has no storage cluster.
		Map<String, String> nowPlan = getConfigDiskPlan("default_cluster");
		// True when no disk anywhere in the grid is marked cache, or when any cache disk is not
		// flagged SSD. In that case SSD capacity is not checked below.
		Boolean hddFlag = checkCacheIsHdd(grid);

		Map<String, List<Map<String,String>>> result = new HashMap<>();
		Set<String> keys = hostDiskMap.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			List<Map<String, String>> disk = hostDiskMap.get(key);
			List<Map<String, String>> ssdList = new ArrayList<>();
			List<Map<String, String>> hddList = new ArrayList<>();
			List<String> ssdDiskSize = new ArrayList<>();
			// Starts at 10000, so HDDs all larger than that still land in the 100 tier. A host
			// with no HDD keeps 10000.
			float minDiskSize = 10000;
			for (Iterator<Map<String, String>> iterator2 = disk.iterator(); iterator2.hasNext();) {
				Map<String, String> d = iterator2.next();
				// Only the exact string "true" counts as SSD; null or any other value goes to the
				// HDD side.
				if ("true".equals(d.get("disk.isssd"))) {//固态硬盘
					ssdList.add(d);
					ssdDiskSize.add(d.get("disk.size"));
				} else {//机械硬盘
					float diskSize = Float.parseFloat((d.get("disk.size")+""));
					minDiskSize = diskSize < minDiskSize ? diskSize : minDiskSize;
					hddList.add(d);
				}
			}
			
			if ("true".equals(nowPlan.get("config.cache.enable"))) {
				//使用缓存时需要判断参与部署的ssd是否填充满hdd
				if (hddFlag) {//缓存盘是hdd
					result.put(key, disk);
				} else {
					// In SSD cache mode, a host lacking either an HDD or an SSD is left out of the
					// result.
					if (hddList.size() > 0 && ssdDiskSize.size() > 0) {
						Long singelNeedSsdSize = 0L;
						// SSD space needed per HDD is set by the smallest HDD: 5 up to 500, 30 up
						// to 1000, otherwise 100.
						if (minDiskSize <= 500f) {
							singelNeedSsdSize = 5L;
						} else if (minDiskSize <= 1000f) {
							singelNeedSsdSize = 30L;
						} else {
							singelNeedSsdSize = 100L;
						}
						int partnum = 0;
						for (Iterator<String> iterator2 = ssdDiskSize.iterator(); iterator2.hasNext();) {
							String size = iterator2.next();
							float diskSize = Float.parseFloat(size);
							// Each SSD yields floor(size / need) cache slices. For example, a 240
							// SSD with a smallest HDD of 800 (need 30) gives 8 slices.
							int pNum = (int) Math.floor(diskSize / singelNeedSsdSize);
							partnum += pNum;
						}
						// The host is kept only if the slices cover every HDD, e.g. 8 slices allow
						// up to 8 HDDs. Unlike computeSsdFullHdd, a shortfall just omits the host.
						if (partnum >= hddList.size()) {
							result.put(key, disk);
						}					
					}
				}

			} else {
				//不使用缓存
				result.put(key, disk);
			}
		}
		return result;
	}
	
	/**
	 * Picks qualifying hosts from ips and marks them and their disks for storage deployment. Every
	 * exception is logged here and never reaches the caller.
	 */
	public static void defaultAddCephHost(List<String> ips){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			List<Map<String,String>> fullHostList = getFullCpuAndMemCephHost(ips);
			// No qualifying host ends the method quietly. This also guarantees getFullDiskList
			// gets a non-empty list.
			if (fullHostList == null || fullHostList.size() < 1) {
				return ;
			}
			List<Map<String,String>> fullDiskList = getFullDiskList(fullHostList);
			Map<String, List<Map<String,String>>> result = getFullHostAndDisk(fullDiskList);
			// An empty map means no host kept any suitable disk, for example when no candidate
			// disk survived filtering.
			if (result == null || result.size() <= 0) {
				return ;
			}
			// Reread so the cache flag below matches the plan used while filtering.
			Map<String, String> nowPlan = getConfigDiskPlan("default_cluster");

			// The attribute writes run between start and commit. Any exception rolls back and is
			// logged by the inner catch.
			ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
			try {
				trans.start();
				Set<String> keys = result.keySet();
				for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					// Gives the host a host.osd.state attribute. getOsdHost lists hosts that have
					// it, and getFullStorageHostId skips them.
					grid.setAttribute(key, "host.osd.state", "-1");//添加osd状态

					List<Map<String, String>> diskList = result.get(key);
					for (Iterator<Map<String, String>> it = diskList.iterator(); it.hasNext();) {
						Map<String, String> disk = it.next();
						// In cache mode, SSDs become cache and all other disks data. Otherwise
						// every chosen disk becomes data.
						if ("true".equals(nowPlan.get("config.cache.enable"))) {// 使用缓存
							if ("true".equals(disk.get("disk.isssd"))) {
								grid.setAttribute(disk.get("disk.id"), "disk.useas", DISK_CACHE);
							} else {
								grid.setAttribute(disk.get("disk.id"), "disk.useas", DISK_DATA);
							}
						} else {
							grid.setAttribute(disk.get("disk.id"), "disk.useas", DISK_DATA);
						}
					}
				}
				trans.commit();
			} catch (Exception e) {
				trans.rollback();
				logger.error("保存到数据库出错",e);
			}
		} catch (Exception e1) {
			// Catches failures before the transaction starts, such as the SystemException from
			// getConfigDiskPlan.
			logger.error("默认配置ceph出错", e1);
		}
	}
	
	/**
	 * Validates paging, computes eligible host ids, fetches one page of them and returns dataCount
	 * with that page's attribute maps. Returns null when no host is eligible.
	 */
	public static Map<String, Object> searchCephHostPage(Map<String, Object> params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			String startnum = (String) params.get("page.startnum");
			String everypagenum = (String) params.get("page.everypagenum");
			String searchOrderby ="";
			// Only the exact value "createtime" sorts newest first; anything else, or no value,
			// sorts by name. Only these two fixed strings are ever concatenated into the SQL.
			if (params.get("search.orderby") != null && "createtime".equals(params.get("search.orderby"))) {
				searchOrderby = "createtime DESC";
			} else {
				searchOrderby = "name ASC";
			}
			// startnum must be an integer from 1 to 1000000000 and everypagenum from 1 to 10;
			// otherwise SystemException is thrown before any lookup.
			checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
			checkIntegerParam("每页数量", everypagenum, 1, 10);
			List<String> ids = getFullStorageHostId(params);
			if (ids == null || ids.size() <= 0) {
				return null;
			}
			// The map holds "count", the total number of matches, and "result", the rows of the
			// requested page, each with an ID.
			Map pageMage = getPageMap(ids, startnum, everypagenum,searchOrderby);
			List<Map> resIdMaplist = (List<Map>) pageMage.get("result");
			List<String> resIdList = new ArrayList<String>();
			List<Map> resultList = null;
			if (resIdMaplist != null && resIdMaplist.size() > 0) {
				// One placeholder per id, so ids are bound as parameters rather than pasted into
				// the SQL.
				StringBuffer pix = new StringBuffer();
				for (Map<String, String> map : resIdMaplist) {
					resIdList.add(map.get("ID"));
					pix.append("?,");
				}
				String prep = pix.toString();
				prep = prep.substring(0,prep.length()-1);
				// Ordering by the element's sort key and then id keeps each element's attribute
				// rows together, which transAttrsToObjectMapList requires.
				String searchAttrSql ="select attr.* from modelelement m,modelattribute attr where m.id=attr.id and attr.id in("+ prep+") order by m." + searchOrderby + ", m.id";
				db.setSQL(searchAttrSql);
				db.setParameters(resIdList.toArray());
				ResultSet rs = db.executeOnlineQuery();

				List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
				resultList = transAttrsToObjectMapList(rsList);
			} else {
				resultList = new ArrayList<Map>();
			}
			Map<String, Object> resMap = new HashMap<String, Object>();
			// dataCount is the total across all pages, not the size of this page.
			resMap.put("dataCount", pageMage.get("count"));
			resMap.put("result", resultList);
			return resMap;
		} finally {
			if (db != null) {

				// Runs on every exit, including the early null return and thrown exceptions.
				db.close(); 
			}
		}

	}

	/**
	 * Lists hosts that have a host.osd.state attribute, leaving out those whose host.deploy.state
	 * is "2".
	 */
	public static List<Map<String, String>> getOsdHost() {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map<String,String>> result = grid.searchResByAttrname("host.osd.state");
		for (Iterator<Map<String,String>> iterator = result.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if ("2".equals(map.get("host.deploy.state"))) {
				// Removes entries from the list the grid returned, so that list must support
				// Iterator.remove.
				iterator.remove();
			}
		}
		return result;
	}
	
	/**
	 * Same as searchCephHostPage without paging: all eligible hosts in one list, with dataCount
	 * set to their number. Returns null when none qualify.
	 */
	public static Map<String, Object> searchCephHost(Map<String, Object> params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			String searchOrderby ="";
			if (params.get("search.orderby") != null && "createtime".equals(params.get("search.orderby"))) {
				searchOrderby = "createtime DESC";
			} else {
				searchOrderby = "name ASC";
			}
			List<String> ids = getFullStorageHostId(params);
			if (ids == null || ids.size() <= 0) {
				return null;
			}
			List<String> resIdList = new ArrayList<String>();
			List<Map> resultList = null;
			if (ids != null && ids.size() > 0) {
				StringBuffer pix = new StringBuffer();
				for (String id : ids) {
					resIdList.add(id);
					pix.append("?,");
				}
				String prep = pix.toString();
				prep = prep.substring(0,prep.length()-1);
				String searchAttrSql ="select attr.* from modelelement m,modelattribute attr where m.id=attr.id and attr.id in("+ prep+") order by m." + searchOrderby + ", m.id";
				db.setSQL(searchAttrSql);
				db.setParameters(resIdList.toArray());
				ResultSet rs = db.executeOnlineQuery();

				List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
				resultList = transAttrsToObjectMapList(rsList);
			} else {
				resultList = new ArrayList<Map>();
			}
			
			Map<String, Object> resMap = new HashMap<String, Object>();
			resMap.put("dataCount", ids.size());
			resMap.put("result", resultList);
			return resMap;
		} finally {
			if (db != null) {

				db.close(); 
			}
		}

	}
	/**
	 * Returns ids of hosts that can still be offered for storage. A host qualifies if its deploy
	 * state is not "2", it has no host.osd.state, it passes the CPU and memory floors, and it has
	 * a candidate disk that fits the cluster's plan.
	 */
	public static List<String> getFullStorageHostId(Map<String, Object> params) {		
		IGridData griddata = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String,String> searchMap = new HashMap<>();
		// An empty search map fetches every host.
		List<Map<String,String>> list = griddata.searchResByType(searchMap,"host");
		if (list.isEmpty()) {
			return null;
		}
		List<Map<String,String>> fullHostList = new ArrayList<Map<String,String>>();
		StringBuffer fullHostId = new StringBuffer();
		for (Iterator<Map<String, String>> iterator = list.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if ("2".equals(map.get("host.deploy.state"))) {
				continue;
			}
			// Hosts already marked by defaultAddCephHost are not offered again.
			if (map.containsKey("host.osd.state")) {//已经加入osd机器不能重复添加
				continue;
			}
			int cpuNum = Integer.valueOf(map.get("host.cpu.num"));
			double memSize = Double.valueOf(map.get("host.mem.size"));
			memSize = Math.ceil(memSize/1024) * 1024;
			if (cpuNum >= minCpu && memSize >= minMem) {
				fullHostList.add(map);
				fullHostId.append(map.get("host.id")+",");
			}
		}
		// Returning null here also keeps an empty id string from reaching the disk search.
		if (fullHostList.size() < 1) {
			return null;
		}
		String prep = fullHostId.toString();
		prep = prep.substring(0, prep.length()-1);
		searchMap.clear();
		searchMap.put("disk.hostid", prep);
		List<Map<String,String>> diskMap = griddata.searchResByType(searchMap, "disk");
		Map<String, List<String>> systemDisk = getRootAndBootAndSwapDiskName(griddata);

		List<Map<String,String>> hardDiskList = new ArrayList<>();
		Map<String, List<String>> partdiskName = new HashMap<>();
		for (Iterator<Map<String, String>> iterator = diskMap.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if ("harddisk".equals(map.get("disk.device.type"))) {//筛选物理磁盘
				// Same exclusion rules as getFullDiskList, applied across all qualifying hosts at
				// once.
				if ("true".equals(map.get("disk.isshared")) || Float.parseFloat(map.get("disk.size")) < minDisk
						|| checkDiskIsSystemUse(systemDisk,map.get("disk.name"),map.get("disk.hostid")) 
						|| (map.get("disk.mount") != null && !"".equals(map.get("disk.mount")))) {
					continue;
				}
				hardDiskList.add(map);
			} else if ("partdisk".equals(map.get("disk.device.type"))) {
				if (!"".equals(map.get("disk.mount"))) {//选取有挂载点的分区磁盘
					if (partdiskName.containsKey(map.get("disk.hostid"))) {
						List<String> partname = partdiskName.get(map.get("disk.hostid"));
						partname.add(map.get("disk.name"));
						partdiskName.put(map.get("disk.hostid"), partname);
					} else {
						List<String> partname = new ArrayList<>();
						partname.add(map.get("disk.name"));
						partdiskName.put(map.get("disk.hostid"), partname);
					}
				}
			}
		}

		// The contains check keeps each host id once, in the order its first candidate disk
		// appears.
		List<String> fullDiskHostId = new ArrayList<>();
		Map<String,Integer> hostDiskCount = new HashMap<>();
		for (Iterator<Map<String, String>> iterator = hardDiskList.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if (!checkHardDiskOwnPart(map.get("disk.name"), map.get("disk.hostid"), partdiskName)) {
				if (!fullDiskHostId.contains(map.get("disk.hostid"))) {
					fullDiskHostId.add(map.get("disk.hostid"));
				}
				if ("true".equals(map.get("disk.isssd"))) {//固态硬盘
					// Counts are keyed by host id plus "_ssd" or "_hdd". For example, a host h1
					// with two SSDs and one HDD ends with h1_ssd=2 and h1_hdd=1.
					Integer count = hostDiskCount.containsKey(map.get("disk.hostid")+"_ssd") ? hostDiskCount.get(map.get("disk.hostid")+"_ssd") : 0;
					hostDiskCount.put(map.get("disk.hostid")+"_ssd", count + 1);
				} else {//机械硬盘
					Integer count = hostDiskCount.containsKey(map.get("disk.hostid")+"_hdd") ? hostDiskCount.get(map.get("disk.hostid")+"_hdd") : 0;
					hostDiskCount.put(map.get("disk.hostid")+"_hdd", count + 1);
				}
			}
		}
		
		// A cluster.id in params replaces the default cluster when reading the plan.
		String clusterId = "default_cluster";
		if (params.containsKey("cluster.id")) {
			clusterId = (String)params.get("cluster.id");
		}
		Map<String,String> nowPlan = getConfigDiskPlan(clusterId);
		Boolean hddFlag = checkCacheIsHdd(griddata);//缓存盘是否是hdd
		
		for (Iterator<String> iterator = fullDiskHostId.iterator(); iterator.hasNext();) {
			String hostId = iterator.next();
			Integer ssdNum = hostDiskCount.containsKey(hostId+"_ssd") ? hostDiskCount.get(hostId+"_ssd") : 0;
			Integer hddNum = hostDiskCount.containsKey(hostId+"_hdd") ? hostDiskCount.get(hostId+"_hdd") : 0;
			// In cache mode, a host with no SSD is dropped unless the existing cache is
			// HDD-backed.
			if ("true".equals(nowPlan.get("config.cache.enable"))) {//使用ssd作为缓存
				if (ssdNum < 1) {
					if (!hddFlag) {
						iterator.remove();
						continue;
					}
				}
			} 
			// Plan "0" needs an HDD, "1" an SSD, "2" an HDD plus an SSD unless the cache is
			// HDD-backed, and "3" any disk. Any other value, or null, keeps the host. For example,
			// under "0" a host with one SSD and no HDD is removed.
			if ("0".equals(nowPlan.get("config.disk.plan"))) {//bluestore
				if (hddNum < 1) {
					iterator.remove();
					continue;
				}
			} else if("1".equals(nowPlan.get("config.disk.plan"))){//filestore 都是ssd
				if (ssdNum < 1) {
					iterator.remove();
					continue;
				}
			} else if("2".equals(nowPlan.get("config.disk.plan"))){//filestore ssd->hdd
				if (hddNum < 1 || (!hddFlag && ssdNum < 1)) {
					iterator.remove();
					continue;
				}
			} else if("3".equals(nowPlan.get("config.disk.plan"))){//混合
				if ((hddNum + ssdNum) < 1) {
					iterator.remove();
				}
			}
		}
		return fullDiskHostId;
	}
	
	/**
	 * Returns one page of attribute maps for the given disk ids, with dataCount from the page
	 * query. Paging is validated before ids, so bad paging throws even when ids is empty. A null
	 * or empty ids returns null.
	 */
	public static Map<String,Object> searchDiskByHostIdPage(Map<String,Object> params,List<String> ids){
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			String startnum = (String) params.get("page.startnum");
			String everypagenum = (String) params.get("page.everypagenum");
			String searchOrderby ="";
			if (params.get("search.orderby") != null && "createtime".equals(params.get("search.orderby"))) {
				searchOrderby = "createtime DESC";
			} else {
				searchOrderby = "name ASC";
			}
			checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
			checkIntegerParam("每页数量", everypagenum, 1, 10);
			if (ids == null || ids.size() <= 0) {
				return null;
			}
			List<Object> sqlParamList = new ArrayList<Object>();
			// The first parameter fills subtype=?, and the ids follow in placeholder order.
			sqlParamList.add("disk");
			// 每个id单独占一个占位符
			StringBuffer pix1 = new StringBuffer();
			for (String id : ids) {
				pix1.append("?,");
				sqlParamList.add(id);
			}
			String prep1 = pix1.toString();
			prep1 = prep1.substring(0, prep1.length()-1);
			String sql = "select id from modelelement where 1=1 and subtype=? and id in ("+prep1+") order by "+searchOrderby;
			// The end index is start plus page size; start 1 with 10 per page passes 1 and 11.
			Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum), Integer.parseInt(startnum)+Integer.parseInt(everypagenum));
			// The count is read as a String and passed through unchanged as dataCount.
			String count = (String) pageMap.get("count");
			List<Map> resIdMaplist = (List<Map>) pageMap.get("result");
			List<String> resIdList = new ArrayList<String>();
			List<Map> resultList = null;
			if (resIdMaplist != null && resIdMaplist.size() > 0) {
				StringBuffer pix = new StringBuffer();
				for (Map<String, String> map : resIdMaplist) {
					resIdList.add(map.get("ID"));
					pix.append("?,");
				}
				String prep = pix.toString();
				prep = prep.substring(0,prep.length()-1);
				String searchAttrSql ="select attr.* from modelelement m,modelattribute attr where m.id=attr.id and attr.id in("+ prep+") order by m." + searchOrderby + ", m.id";
				db.setSQL(searchAttrSql);
				db.setParameters(resIdList.toArray());
				ResultSet rs = db.executeOnlineQuery();

				List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
				resultList = transAttrsToObjectMapList(rsList);
			} else {
				resultList = new ArrayList<Map>();
			}
			Map<String, Object> resMap = new HashMap<String, Object>();
			resMap.put("dataCount", count);
			resMap.put("result", resultList);
			return resMap;
		} finally {
			if (db != null) {

				db.close(); 
			}
		}
	}
	
	/**
	 * Single-host version of the disk filter. It returns parallel lists under diskIdList and
	 * diskList, holding the ids and maps of the host's candidate hard disks.
	 */
	public static Map<String,Object> getFullDiskByHostId(String hostId){
		IGridData griddata = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String,String> searchMap = new HashMap<>();
		searchMap.put("disk.hostid", hostId);
		List<Map<String,String>> diskMap = griddata.searchResByType(searchMap, "disk");
		List<Map<String,String>> hardDiskList = new ArrayList<>();
		Map<String, List<String>> partdiskName = new HashMap<>();
		Map<String, List<String>> sysDisk = getRootAndBootAndSwapDiskName(griddata);
		for (Iterator<Map<String, String>> iterator = diskMap.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if ("harddisk".equals(map.get("disk.device.type"))) {//筛选物理磁盘
				// Same exclusion rules as the multi-host filters, tested in a different order; the
				// outcome per disk is the same.
				if ("true".equals(map.get("disk.isshared")) || Float.parseFloat(map.get("disk.size")) < minDisk
						|| (map.get("disk.mount") != null && !"".equals(map.get("disk.mount")))
						|| checkDiskIsSystemUse(sysDisk,map.get("disk.name"),map.get("disk.hostid"))) {//判断系统盘
					continue;
				}
				hardDiskList.add(map);
			} 
			// A separate if rather than else-if; a disk has one device type, so only one branch
			// applies.
			if ("partdisk".equals(map.get("disk.device.type"))) {
				if (!"".equals(map.get("disk.mount"))) {//选取有挂载点的分区磁盘
					if (partdiskName.containsKey(map.get("disk.hostid"))) {
						List<String> partname = partdiskName.get(map.get("disk.hostid"));
						partname.add(map.get("disk.name"));
						partdiskName.put(map.get("disk.hostid"), partname);
					} else {
						List<String> partname = new ArrayList<>();
						partname.add(map.get("disk.name"));
						partdiskName.put(map.get("disk.hostid"), partname);
					}
				}
			}
		}
		List<String> fullDiskId = new ArrayList<>();
		List<Map<String,String>> diskListMap = new ArrayList<>();
		for (Iterator<Map<String, String>> iterator = hardDiskList.iterator(); iterator.hasNext();) {
			Map<String, String> map = iterator.next();
			if (!checkHardDiskOwnPart(map.get("disk.name"), map.get("disk.hostid"), partdiskName)) {
				fullDiskId.add(map.get("disk.id"));
				diskListMap.add(map);
			}
		}
		Map<String,Object> result = new HashMap<>();
		result.put("diskIdList", fullDiskId);
		result.put("diskList", diskListMap);
		return result;
	}
	
	/**
	 * Groups, by host id, the names of disks whose mount is one of "/", "/boot", "/boot/efi" or
	 * "[swap]". The four mounts are passed as one comma-joined search value.
	 */
	public static Map<String,List<String>> getRootAndBootAndSwapDiskName(IGridData grid){
		Map<String,List<String>> result = new HashMap<>();
		Map<String,String> searchParams = new HashMap<>();
		searchParams.put("disk.mount", "/,/boot,/boot/efi,[swap]");
		List<Map<String,String>> rootList = grid.searchResByType(searchParams, "disk");
		for (Iterator<Map<String, String>> iterator = rootList.iterator(); iterator.hasNext();) {
			Map m = (Map) iterator.next();
			String hostId = (String) m.get("disk.hostid");
			if (result.containsKey(hostId)) {
				List<String> disk = result.get(m.get("disk.hostid"));
				disk.add((String)m.get("disk.name"));
				result.put(hostId, disk);
			} else {
				List<String> disk = new ArrayList<>();
				disk.add((String)m.get("disk.name"));
				result.put(hostId, disk);
			}
		}
		return result;
	}
	
	/**
	 * Strips digits from diskname, then returns true if any system disk name on the same host
	 * contains the result. For example, "sda" matches recorded "sda1". diskname must be non-null
	 * because removeDigital calls matcher on it. A null, empty or unknown host id gives false.
	 */
	public static Boolean checkDiskIsSystemUse(Map<String, List<String>> diskMap,String diskname,String hostId){
		diskname = removeDigital(diskname);
		if (hostId != null && !"".equals(hostId) && diskMap.containsKey(hostId)) {
			List<String> diskList = diskMap.get(hostId);
			for (Iterator<String> iterator = diskList.iterator(); iterator.hasNext();) {
				String d = iterator.next();
				if (d.contains(diskname)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Removes every decimal digit, so "sda1" becomes "sda".
	 */
	public static String removeDigital(String str) {  
		Pattern p = Pattern.compile("[\\d]");  
		Matcher matcher = p.matcher(str);  
		return matcher.replaceAll("");  
	}  
	
	/**
	 * Returns true when any mounted partition recorded for hostId contains diskName as a
	 * substring. Unlike checkDiskIsSystemUse, digits are not stripped here.
	 */
	public static Boolean checkHardDiskOwnPart(String diskName,String hostId,Map<String, List<String>> partnameMap){
		if (partnameMap.containsKey(hostId)) {
			List<String> partname = partnameMap.get(hostId);
			for (Iterator<String> iterator = partname.iterator(); iterator.hasNext();) {
				String name = iterator.next();
				if (name.contains(diskName)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds the plan map read by the filters: config.cache.enable and config.disk.plan. Throws
	 * SystemException if the cluster has no storage cluster id or that resource comes back empty.
	 */
	public static Map<String,String> getConfigDiskPlan(String clusterId){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String,String> result = new HashMap<>();
		Map<String, String> clusterMap = grid.getResInfo(clusterId);
		if (clusterMap.get("cluster.cephcluster.id") == null || "".equals((clusterMap.get("cluster.cephcluster.id")))) {
			throw new SystemException("计算集群"+clusterMap.get("cluster.id")+"没有部署分布式存储");
		}
		Map<String, String> cephCluster = grid.getResInfo(clusterMap.get("cluster.cephcluster.id"));
		if (cephCluster.isEmpty()) {
			throw new SystemException("未找到分布式存储集群"+clusterMap.get("cluster.cephcluster.id"));
		}
		// Filestore always means cache on with plan "2". Any other deploy type, including none,
		// means cache off, with the plan copied as stored, which may be null.
		if (DEPLOY_FILESTORE.equals(cephCluster.get("cephcluster.deploy.type"))) {//ssd作为缓存
			result.put("config.cache.enable", "true");
			result.put("config.disk.plan", "2");//固定为ssd->hdd
		} else {//bluestore 不走缓存
			result.put("config.cache.enable", "false");
			result.put("config.disk.plan", cephCluster.get("cephcluster.disk.plan"));
		} 
		return result;
	}
	
	/**
	 * Adds host.cachedisk, host.datadisk and host.alldisk strings to each host map in place; a
	 * null or empty list is left alone. When flag is true, the disk search also passes the cache
	 * and data roles as a filter.
	 */
	public static void addDiskToHostList(List<Map<String,String>> hostList,Boolean flag) {
		if (hostList == null || hostList.size() < 1) {
			return;
		}
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String,String> searchParams = new HashMap<>();
		for (Iterator<Map<String, String>> iterator = hostList.iterator(); iterator.hasNext();) {
			// Cleared for each host so the previous host's id and the optional role filter do not
			// carry over.
			searchParams.clear();
			Map<String, String> map = iterator.next();
			if (flag) {
				searchParams.put("disk.useas", DISK_CACHE+","+DISK_DATA);
			}
			searchParams.put("disk.hostid", map.get("host.id"));
			List<Map<String,String>> diskList = grid.searchResByType(searchParams, "disk");
			String cacheDisk = "";
			String dataDisk = "";
			String allDisk = "";
			for (Iterator<Map<String, String>> it = diskList.iterator(); it.hasNext();) {
				Map<String, String> disk = it.next();
				if (DISK_CACHE.equals(disk.get("disk.useas"))) {
					// Entries look like name:sizeG joined by commas, e.g. "sdb:500G,sdc:500G" once
					// the trailing comma is trimmed.
					cacheDisk += disk.get("disk.name")+":"+disk.get("disk.size")+"G,";
				} else if (DISK_DATA.equals(disk.get("disk.useas"))) {
					dataDisk += disk.get("disk.name")+":"+disk.get("disk.size")+"G,";
				} else {
					// Disks with no cache or data role are listed only if they are whole hard
					// disks; partitions are ignored.
					if ("harddisk".equals(disk.get("disk.device.type"))) {
						allDisk += disk.get("disk.name")+":"+disk.get("disk.size")+"G,";
					}
				}
			}
			// Trims the trailing comma only when something was appended; a host without such disks
			// gets "".
			if(!"".equals(cacheDisk)){
				cacheDisk = cacheDisk.substring(0, cacheDisk.length()-1);
			}
			if(!"".equals(dataDisk)){
				dataDisk = dataDisk.substring(0, dataDisk.length()-1);
			}
			if(!"".equals(allDisk)){
				allDisk = allDisk.substring(0, allDisk.length()-1);
			}
			
			map.put("host.cachedisk", cacheDisk);
			map.put("host.datadisk", dataDisk);
			map.put("host.alldisk", allDisk);
		}
	}
	
	/**
	 * Searches the whole grid, not one host, for disks used as cache. Returns true when there are
	 * none, or when any of them has isssd null, empty or "false". Returns false only when every
	 * cache disk has some other value, such as "true".
	 */
	public static Boolean checkCacheIsHdd(IGridData griddata) {
		List<Map<String,String>> diskList =  griddata.searchRes("disk.useas", DISK_CACHE);
		if (diskList == null || diskList.isEmpty()) {
			return true;
		}
		for (Iterator<Map<String, String>> iterator = diskList.iterator(); iterator.hasNext();) {
			Map<String, String> disk = iterator.next();
			if (disk.get("disk.isssd") == null || "".equals(disk.get("disk.isssd")) || "false".equals(disk.get("disk.isssd"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查如果使用ssd作为缓存时 磁盘是否填充满
	 */
	public static Boolean checkCacheIsFullData(List<Map> ssdList,List<Map> hddList){
		// Compares the total SSD size with need times the HDD count, rather than counting whole
		// slices as the other checks do. For example, SSDs of 7 and 8 with three HDDs of 400 (need
		// 5) pass here: 15 >= 15. Slice counting gives 1+1 = 2 < 3.
		int hddNumSize = hddList.size();
		float ssdTotalSize = 0L;
		for (Iterator<Map> it = ssdList.iterator(); it.hasNext();){
			Map<String,String> sMap = (Map<String, String>) it.next();
			ssdTotalSize += Float.parseFloat(sMap.get("disk.size"));
		}
		
		// Starts at 100000. With no HDDs the requirement is 100 * 0 = 0, so the result is true.
		float minHddSize = 100000f;
		for (Iterator<Map> iterator = hddList.iterator(); iterator.hasNext();) {
			Map<String, String> sMap = (Map<String, String>) iterator.next();
			float diskSize = Float.parseFloat(sMap.get("disk.size"));
			minHddSize = diskSize < minHddSize ? diskSize :minHddSize;
		}
		int singelneedSize = 0;
		if (minHddSize <= 500f) {
			singelneedSize = 5;
		} else if (minHddSize <= 1000f) {
			singelneedSize = 30;
		} else {
			singelneedSize = 100;
		}
		int needTotalSize = singelneedSize * hddNumSize;
		if (ssdTotalSize >= needTotalSize) {//磁盘填满
			return true;
		}
		return false;
	}
	
	/**
	 * 检查数据磁盘是否可以用于部署
	 */
	public static void checkDiskTypeCanConfigUseas(List<String> cacheList, List<String> dataList, String plan) {
		// Throws SystemException for the first data disk whose SSD flag conflicts with the plan.
		// Plans "0" and "2" reject SSD data disks, and plan "1" requires them.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map<String,String>> dataDiskList = null;
		if (dataList != null && dataList.size() > 0) {
			// List.toString gives "[a, b]"; cutting off the brackets leaves "a, b", with a space
			// after each comma, as the disk.id search value.
			String prep = dataList.toString();
			prep = prep.substring(1,prep.length()-1);
			Map<String, String> searchParams = new HashMap<String, String>();
			searchParams.put("disk.id", prep);
			dataDiskList = grid.searchResByType(searchParams, "disk");
		}
		if (dataDiskList != null) {
			// Matches each requested id against the returned maps; ids that the search did not
			// return are passed over without error.
			for (Iterator<String> it = dataList.iterator(); it.hasNext();){
				String diskId = it.next();
				for (Iterator<Map<String,String>> iterator = dataDiskList.iterator(); iterator.hasNext();){
					Map<String, String> m = iterator.next();
					if (!(m.get("disk.id").equals(diskId))) {
						continue;
					}
					if (("0".equals(plan) || "2".equals(plan)) && "true".equals(m.get("disk.isssd"))) {//bluestore ssd->hdd不能添加ssd作为数据盘
						throw new SystemException("磁盘:"+m.get("disk.name")+"是SSD，不能作为数据盘使用。");
					}
					if ("1".equals(plan) && !"true".equals(m.get("disk.isssd"))) {//filestore 都是ssd只能添加ssd作为数据盘
						throw new SystemException("磁盘:"+m.get("disk.name")+"不是SSD，不能作为数据盘使用。");
					}
				}
			}
		}
	}

	/**
	 * Folds attribute rows (ID, ATTRNAME, ATTRVALUE) into one map per run of equal IDs. For
	 * example, rows (h1,a,1),(h1,b,2),(h2,a,3) give [{a=1,b=2},{a=3}]. Rows must be grouped by ID,
	 * or one element yields several maps. The ID itself is not added as a key.
	 */
	private static List transAttrsToObjectMapList(List<Map> list) {
		List resList = new ArrayList();
		String crrentId = null;
		HashMap crrentMap = new HashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map map = (Map) it.next();
			if (crrentId == null) {
				crrentId = (String) map.get("ID");
			}
			if (crrentId.equals(map.get("ID"))) {
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));

			} else {
				resList.add(crrentMap);
				crrentMap = new HashMap();
				crrentId = (String) map.get("ID");
				crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
			}
		}
		// Flushes the last run; empty input returns an empty list.
		if (crrentMap != null && crrentMap.size() > 0 && list.size() > 0) {
			resList.add(crrentMap);
		}
		return resList;
	}
	/**
	 * Throws SystemException for a null or blank value, one that is not an optionally signed
	 * integer, or one outside [minValue, maxValue]. A value matching the pattern but beyond int
	 * range makes Integer.parseInt throw NumberFormatException instead.
	 */
	private static void checkIntegerParam(String paramName, Object paramValue, int minValue, int maxValue) {
		//首先检测参数是否为空
		if (paramValue == null||((String)paramValue).trim().equals("")) {
			throw new SystemException("参数:" + paramName + ",不能为空");
		}
		//参数值不为空,先检测是否为整数,然后根据最大值和最小值检测范围
		//正则验证字符串是否为整数
		if(!isMatch("^[+-]?[0-9]+$",paramValue.toString())){
			throw new SystemException("参数:" + paramName + ",只能为 整数");
		}
		//是整数,验证区间
		if(minValue>Integer.parseInt(paramValue.toString())){
			throw new SystemException("参数:" + paramName + ",不能小于"+minValue);
		}
		if(maxValue<Integer.parseInt(paramValue.toString())){
			throw new SystemException("参数:" + paramName + ",不能大于"+maxValue);
		}
	}
	/**
	 * matches() requires the whole string to fit the pattern, not just part of it.
	 */
	private static boolean isMatch(String regex, String orginal){
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(orginal);
		return matcher.matches();
	}

	/**
	 * Runs the host id page query on its own database access, closed before returning. ids must be
	 * non-empty, or the IN list is malformed; both callers check this first.
	 */
	public static Map getPageMap(List<String> ids, String startnum, String everypagenum,String searchOrderby) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			StringBuffer pix = new StringBuffer();
			List<Object> sqlParamList = new ArrayList<Object>();
			sqlParamList.add("host");
			for (Iterator<String> iterator = ids.iterator(); iterator.hasNext();) {
				String id = iterator.next();
				pix.append("?,");
				sqlParamList.add(id);
			}
			String prep = pix.toString();
			prep = prep.substring(0,prep.length()-1);
			String sql = "select id from modelelement where 1=1 and subtype=? and id in ("+prep +") order by "+searchOrderby;
			Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum), Integer.parseInt(startnum)+Integer.parseInt(everypagenum));
			return pageMap;
		} finally {
			if (db != null) {
				db.close(); 
			}
		}
	}
	
	/**
	 * Throws SystemException when the SSDs cannot give one slice per HDD, naming the shortfall.
	 * For example, one 50 SSD with need 30 and three HDDs gives 1 slice, so 2 * 30 = 60 more is
	 * required. An empty hostId leaves the host out of the message.
	 */
	public static void computeSsdFullHdd(List<String> ssdDiskSize,Long singelNeedSsdSize,int hddNum,String hostId) {
		int partnum = 0;
		for (Iterator<String> iterator2 = ssdDiskSize.iterator(); iterator2.hasNext();) {
			String size = iterator2.next();
			float diskSize = Float.parseFloat(size);
			int pNum = (int) Math.floor(diskSize / singelNeedSsdSize);//需要多少份分区
			partnum += pNum;
		}
		if (partnum < hddNum) {//参与部署osd的ssd没有填充满hdd
			if ("".equals(hostId)) {
				throw new SystemException("至少还需要" + (hddNum - partnum) * singelNeedSsdSize + "GB的磁盘作为缓存盘。");
			} else {
				throw new SystemException("主机：" + hostId + "至少还需要" + (hddNum - partnum) * singelNeedSsdSize + "GB的磁盘作为缓存盘。");
			}
		}
	}
	
	/**
	 * Rechecks one host using its current disk roles. Cache disks supply SSD sizes, and data disks
	 * supply the HDD count and smallest size. Other disks are ignored. Throws SystemException if
	 * the host has no data disk or too little cache.
	 */
	public static void patchCheckSsdFullHdd(Map<String, String> osdHost) {
		String hostId = osdHost.get("host.id");
		Map<String, Object> diskMap = CephHostUtil.getFullDiskByHostId(hostId);
		List<Map> diskList = (List<Map>) diskMap.get("diskList");
		List<String> ssdIdList = new ArrayList<>();
		List<String> hddIdList = new ArrayList<>();
		List<String> ssdDisk = new ArrayList<>();
		// Starts at 10000, matching the tiers used in getFullHostAndDisk.
		float minDiskSize = 10000.0f;
		for (Iterator<Map> iterator1 = diskList.iterator(); iterator1.hasNext();) {
			Map map = iterator1.next();
			String diskId = (String)map.get("disk.id");
			// Each candidate disk id goes through ResParamUtil.checkResId before any size is read.
			ResParamUtil.checkResId("磁盘编号", diskId);
			// Parsed for every candidate disk, whatever its role. A missing size becomes the text
			// "null", and parseFloat then throws NumberFormatException.
			float diskSize = Float.parseFloat(map.get("disk.size")+"");
			if ("cache".equals(map.get("disk.useas"))) {
				ssdIdList.add(diskId);
				ssdDisk.add(map.get("disk.size")+"");
			} else if ("data".equals(map.get("disk.useas"))) {
				hddIdList.add(diskId);
				minDiskSize = diskSize < minDiskSize ? diskSize : minDiskSize;
			}
		}
		if (hddIdList.size() <= 0) {
			throw new SystemException("主机" + hostId + "未配置数据磁盘！");
		}
		Long singelNeedSsdSize = 0L;
		if (minDiskSize <= 500f) {
			singelNeedSsdSize = 5L;
		} else if (minDiskSize <= 1000f) {
			singelNeedSsdSize = 30L;
		} else {
			singelNeedSsdSize = 100L;
		}
		computeSsdFullHdd(ssdDisk, singelNeedSsdSize, hddIdList.size(), hostId);
	}
	
	/**
	 * Returns a new list holding the same strings, so later adds or removes on either list do not
	 * affect the other.
	 */
	public static List<String> deepCopy(List<String> list){
		List<String> result = new ArrayList<>();
		for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			String string = iterator.next();
			result.add(string);
		}
		return result;
	}
}

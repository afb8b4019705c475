/*
 * Validates and carries out virtual NIC work for virtual machines. It reads VM and NIC records
 * from the grid resource service and, for SDN networks, calls Neutron through NeutronSdk. Adding a
 * NIC starts with validateAddVnicParams, which checks the request and picks the NIC's name.
 * sdnNetCartDel then creates or rebinds the Neutron port for a running VM, and vnicPersonalize
 * queues a vnicPersonalized job with the VM's NIC list. setVnicOvsHybrid runs a job for hybrid OVS
 * security group devices, searchPortForPage pages NICs by security group from the database, and
 * validateDeleteVnic and FeelTheBase both work on the numeric suffix of names like vnic3.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.neutron.sdk.NeutronSdk;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmVnic {
	private static final Logger logger = LoggerFactory.getLogger(VmVnic.class);

	/**
	 * Checks an add-NIC request field by field and throws SystemException at the first failure. On
	 * success it returns the lowest free name from vnic1 to vnic31 for the new NIC. Optional
	 * fields are checked only when their key is present, while the VM id is always required.
	 */
	public static String validateAddVnicParams(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String vnicName = null;
		// 网卡编号
		if (params.containsKey("vnic.id")) {
			ResParamUtil.checkAddIdParam("网卡编号", params.get("vnic.id"));
		}
		// 网卡描述
		if (params.containsKey("vnic.desc")) {
			ResParamUtil.checkLenthParam("虚拟网卡描述", params.get("vnic.desc"));
		}
		// 网卡类型
		if (params.containsKey("vnic.network.type")) {
			ResParamUtil.checkEnumParam("网络类型", params.get("vnic.network.type"), "bridge,sdn");
		}
		// 验证sdn网络基本信息
		if ("sdn".equals(params.get("vnic.network.type"))) {
			ResParamUtil.checkNotNullParam("sdn网络编号", params.get("vnic.portgroupid"));
			// An empty Neutron model is reported as Neutron not being configured, so no sdn NIC
			// can be added until it is set.
			if ("".equals(NeutronSdk.getNeutronModel())) {
				throw new SystemException("Neutron信息未配置");
			}
			if ("openstack".equals(NeutronSdk.getNeutronModel())) {
				ResParamUtil.checkNotNullParam("端口编号", params.get("vnic.portid"));
				ResParamUtil.checkNotNullParam("mac地址", params.get("vnic.macaddress"));
				// The pattern accepts six pairs of hex digits split by colons or hyphens, e.g.
				// 52:54:00:ab:cd:ef or 52-54-00-AB-CD-EF.
				if (!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", (String) params.get("vnic.macaddress"))) {//判断mac合法性
					throw new SystemException("mac地址不合法");
				}
				List<Map<String, String>> macList =grid.searchRes("vnic.macaddress", (String)params.get("vnic.macaddress"));
				if(macList.size() > 0) {
					throw new SystemException("此mac地址已被使用");
				}
			} else if ("plugin".equals(NeutronSdk.getNeutronModel())) {
				ResParamUtil.checkNotNullParam("安全组编号", params.get("vnic.securitygroup"));
			}
		}

		// mac地址
		if (params.containsKey("vnic.macaddress")) {
			// Any supplied MAC, sdn or not, is checked again here and rejected if the grid counts
			// a resource with that value, so an openstack-mode MAC passes through both checks.
			ResParamUtil.checkNotNullParam("mac地址", params.get("vnic.macaddress"));
			if (!ResParamUtil.isMatch("^[A-Fa-f0-9]{2}([:-][A-Fa-f0-9]{2}){5}", (String) params.get("vnic.macaddress"))) {//判断mac合法性
				throw new SystemException("mac地址不合法");
			}
			long macaddressNum = grid.getResCountByAttr("vnic.macaddress", (String) params.get("vnic.macaddress"));
			if (macaddressNum > 0) {
				throw new SystemException("不能设置相同的MAC地址");
			}
		}

		// 虚拟机编号
		ResParamUtil.checkResId("虚拟机编号", params.get("vnic.vmid"));
		Map<String, String> vmInfo = grid.getResInfo((String) params.get("vnic.vmid"));

		//判断虚拟机是否被锁，判断虚拟机状态
		DataUtil.checkVmLocked(vmInfo);
		// Only state "1" (running) and state "0" (stopped) pass. A running VM must also have an
		// available session to its host before a NIC can be added.
		if ((!"1".equals(vmInfo.get("vm.state"))) && (!"0".equals(vmInfo.get("vm.state")))) {
			throw new SystemException("虚拟机状态不是运行或停止状态");
		}

		if ("1".equals(vmInfo.get("vm.state"))) {
			DataUtil.checkVmHostSessionAvailable((String) params.get("vnic.vmid"));
		}
		List<Map<String, String>> vnicsList = grid.searchRes("vnic.vmid", (String) params.get("vnic.vmid"));
		// A VM that already has six or more NICs is refused, so at most five names are taken when
		// the name scan below runs.
		if (vnicsList.size() >= 6) {
			throw new SystemException("单个虚拟机网卡数量不能超过6个");
		}
		// 子网编号
		if ((!"true".equals(params.get("vnic.sriov.enable"))) && (!"sdn".equals(params.get("vnic.network.type")))) {
			ResParamUtil.checkResId("子网编号", params.get("vnic.portgroupid"));
		}
		// ip地址
		String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
		if (params.containsKey("vnic.ipaddress")) {
			ResParamUtil.checkNotNullParam("IP地址", params.get("vnic.ipaddress"));
			if (!ResParamUtil.isMatch(ipreg, params.get("vnic.ipaddress").toString())) {
				throw new SystemException("IP地址格式不正确");
			}
			List<Map<String, String>> vnicList = grid.searchRes("vnic.ipaddress", (String) params.get("vnic.ipaddress"));
			if (!vnicList.isEmpty()) {
				throw new SystemException("当前IP地址已被虚拟机" + vnicList.get(0).get("vnic.vmid") + "使用");
			}
		}
		if (params.containsKey("vnic.gateway")) {
			ResParamUtil.checkNotNullParam("网关地址", params.get("vnic.gateway"));
			if (!ResParamUtil.isMatch(ipreg, params.get("vnic.gateway").toString())) {
				throw new SystemException("网关地址格式不正确");
			}
		}

		// 子网掩码
		if (params.containsKey("vnic.netmask")) {
			ResParamUtil.checkNotNullParam("子网掩码", params.get("vnic.netmask"));
			if (!ResParamUtil.isMatch(ipreg, params.get("vnic.netmask").toString())) {
				throw new SystemException("个网卡,子网掩码格式不正确");
			}
		}

		// dns
		if (params.containsKey("vnic.dns")) {
			ResParamUtil.checkNotNullParam("DNS地址", params.get("vnic.dns"));
			if (!ResParamUtil.isMatch(ipreg, params.get("vnic.dns").toString())) {
				throw new SystemException("DNS地址格式不正确");
			}
		}

		if (params.containsKey("vnic.sriov.enable")) {
			ResParamUtil.checkBooleanParam("是否开启网卡高速模式", params.get("vnic.sriov.enable"));
			// Because only states "0" and "1" got this far, sriov can be turned on only while the
			// VM is stopped.
			if (("true".equals(params.get("vnic.sriov.enable"))) && ("1".equals(vmInfo.get("vm.state")))) {
				throw new SystemException("运行状态的虚拟机不允许开启网卡高速模式");
			}
		}

		//安全组编号
		if (params.containsKey("vnic.securitygroup")) {
			ResParamUtil.checkNotNullParam("安全组编号", params.get("vnic.securitygroup"));
		}

		ArrayList<String> vnicNames = new ArrayList();
		for (Map<String, String> vnici : vnicsList) {
			vnicNames.add(vnici.get("vnic.name"));
		}

		// Scans from vnic1 upward and takes the first unused name, e.g. existing vnic1 and vnic3
		// give vnic2. Since at most five names are in use, one of vnic1 to vnic6 is always free,
		// so a name is found.
		for (int i = 1; i <= 31; i++) {
			if (!vnicNames.contains("vnic" + i)) {
				vnicName = "vnic" + i;
				break;
			}
		}
		return vnicName;
	}

	/**
	 * Prepares the Neutron port for an sdn NIC on a running VM and returns "portId", plus
	 * "isovshybrid" and "ipAddress" in plugin mode when Neutron reports them. For any other
	 * network type or VM state it returns an empty map without contacting Neutron.
	 */
	public static Map<String, String> sdnNetCartDel(Map params, Map<String, String> vmInfo, String madAddr, String vnicId) {
		IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> portInfo = new HashMap();
		if (("sdn".equals(params.get("vnic.network.type"))) && ("1".equals(vmInfo.get("vm.state")))) {
			if ("".equals(NeutronSdk.getNeutronModel())) {
				throw new SystemException("Neutron信息未配置");
			}
			if ("plugin".equals(NeutronSdk.getNeutronModel())) {
				// Plugin mode creates a new port on the chosen network, bound to the VM's host and
				// device id with the given MAC. A requested IP becomes the port's single fixed IP.
				Map<String, Object> restParam = new HashMap();
				restParam.put("network_id", params.get("vnic.portgroupid"));
				restParam.put("binding:host_id", vmInfo.get("vm.hostid"));
				restParam.put("device_id", vmInfo.get("vm.id"));
				restParam.put("mac_address", madAddr);
				if (params.containsKey("vnic.ipaddress")) {
					Map<String, String> allowedIp = new HashMap();
					allowedIp.put("ip_address", (String) params.get("vnic.ipaddress"));
					List<Map<String, String>> allowedIps = new ArrayList();
					allowedIps.add(allowedIp);
					restParam.put("fixed_ips", allowedIps);
				}
				restParam.put("device_owner", "compute:nova");
				if ((params.containsKey("vnic.securitygroup")) && (!"".equals(params.get("vnic.securitygroup")))) {
					restParam.put("port_security_enabled", Boolean.valueOf(true));
					// The comma-separated value becomes a list, e.g. "sg1,sg2" gives [sg1, sg2].
					// Port security is enabled only when this value is non-empty.
					String[] groups = params.get("vnic.securitygroup").toString().split(",");
					List<String> securitygroups = Arrays.asList(groups);
					restParam.put("security_groups", securitygroups);
				}

				Map<String, Object> neturon = NeutronSdk.post(restParam, "ports", "创建端口");
				MorphDynaBean port = (MorphDynaBean) neturon.get("port");
				portInfo.put("portId", port.get("id").toString());
				MorphDynaBean vif = (MorphDynaBean) port.get("binding:vif_details");
				if (vif != null) {
					// The flag is upper-cased before comparing, so true and True both set
					// isovshybrid. Only the first fixed IP that Neutron returns is kept.
					Object ovs_hybrid_plug = vif.get("ovs_hybrid_plug").toString().toUpperCase();
					if ("TRUE".equals(ovs_hybrid_plug)) {
						portInfo.put("isovshybrid", "true");
					}
				}
				List<MorphDynaBean> fixedIps = (List) port.get("fixed_ips");
				String ipAddress = null;
				if ((fixedIps != null) && (fixedIps.size() > 0)) {
					ipAddress = (String) fixedIps.get(0).get("ip_address");
					portInfo.put("ipAddress", ipAddress);
				}
			} else if ("openstack".equals(NeutronSdk.getNeutronModel())) {
				// Openstack mode uses the caller's existing port. It fetches the port by id, fails
				// with one message for status 404 and another for any other non-200 status, then
				// updates only the port's host binding to the VM's host.
				Map<String, Object> restParam = new HashMap();
				portInfo.put("portId", (String) params.get("vnic.portid"));
				restParam.put("id", params.get("vnic.portid"));
				Map<String, Object> getNeutron = NeutronSdk.get(restParam, "ports", "获取端口");
				if ("404".equals(getNeutron.get("status"))) {
					throw new SystemException("Neutron端口" + params.get("vnic.portid") + "不存在");
				}
				if (!"200".equals(getNeutron.get("status"))) {
					throw new SystemException("获取neutron网络端口失败");
				}
				restParam.clear();
				restParam.put("binding:host_id", vmInfo.get("vm.hostid"));
				restParam.put("id", params.get("vnic.portid"));
				NeutronSdk.put(restParam, "ports", "修改端口");
			}
		}
		return portInfo;
	}

	/**
	 * Gathers NICs needing personalization and queues one asynchronous vnicPersonalized job for
	 * the VM, saving a log entry first and handing its id to the job. A NIC named by vnicId is
	 * kept only if it has a non-blank IP or uses dhcp; otherwise the method returns before the
	 * vnicList entries are queued as well.
	 */
	public static void vnicPersonalize(Map<String, String> vmInfo, String vnicId, Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String logId = "";
		List<Map<String, String>> temp = new ArrayList<Map<String, String>>();
		if (StringUtils.isNotEmpty(vnicId)) {
			Map<String, String> vnicInfo = grid.getResInfo(vnicId);
			// 静态配IP及dhcp类型的网卡才需要个性化
			if ((vnicInfo.get("vnic.ipaddress") == null || "".equals(vnicInfo.get("vnic.ipaddress").trim())) && (!"dhcp".equals(vnicInfo.get("vnic.bootproto")))) {
				return;
			}
			temp.add(vnicInfo);
		}
		// With an empty vnicId, only the vnicList entries go to the job. A vnicList given as an
		// empty string is ignored rather than cast to a list.
		if (params.containsKey("vnicList") && (!"".equals(params.get("vnicList")))) {
			List<Map<String, String>> vnics = (List<Map<String, String>>) params.get("vnicList");
			temp.addAll(vnics);
		}
		try {
			Map<String, Object> jobargs = new HashMap();
			jobargs.put("vnicList", temp);
			jobargs.put("hostId", vmInfo.get("vm.hostid"));

			jobargs.put("os", vmInfo.get("vm.os.product"));
			jobargs.put("vmId", vmInfo.get("vm.id"));
			jobargs.put("vmName", vmInfo.get("vm.name"));
			jobargs.put("methodString", "QEMU");

			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			logId = SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"), params.get("handlers_ip"), "个性化虚拟机网卡", "实际参数：" + jobargs, "3", "", "");

			jobThread.addJob("vnicPersonalized", jobargs, "个性化虚拟机网卡", logId);
		} catch (Exception e) {
			// Errors are logged, recorded against the log entry and rethrown to the caller.
			logger.error("个性化虚拟机网卡业务层异常:", e);
			// logId is still empty here if saveLog itself threw.
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
	}

	/**
	 * Returns one page of NICs filtered by security group membership, as a map with "dataCount"
	 * and "result". Each row holds ID, ipaddress and vmname from the query, plus vnic.portid and
	 * vnic.securitygroup read from the grid. The paging, ordering and handler keys are removed
	 * from the caller's own map.
	 */
	public static Map searchPortForPage(Map<String, String> searchParams) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		IGridData gd = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			String startnum = searchParams.get("page.startnum");
			String everypagenum = searchParams.get("page.everypagenum");
			String searchOrderby = searchParams.get("search.orderby");
			searchParams.remove("page.startnum");
			searchParams.remove("page.everypagenum");
			searchParams.remove("handlers_ip");
			searchParams.remove("handlers");
			searchParams.remove("search.orderby");
			if ((searchOrderby != null) && ("createtime".equals(searchOrderby)))
				searchOrderby = "createtime DESC";
			else {
				searchOrderby = "name ASC";
			}

			String securitygroupid = searchParams.get("vnic.securitygroup");

			List<Object> sqlParamList = new ArrayList();
			// Self-joins modelattribute four times: m1 is the NIC's security group row, m2 its IP,
			// m3 its VM id, and m4 the name of that VM, so NICs lacking any of these attributes
			// are not listed. By default it lists NICs whose group value does not contain the
			// given id, and methodType deleteQuery lists those whose value does.
			String sql = "select m1.id,m2.attrvalue as ipaddress,m4.attrvalue as vmname from modelattribute m1,modelattribute m2 ,modelattribute m3,modelattribute m4  where m1.id=m2.id and m1.id=m3.id and m3.attrvalue=m4.id  and m1.attrname='vnic.securitygroup' and m1.attrvalue not like ? and m2.attrname='vnic.ipaddress' and m3.attrname='vnic.vmid' and m4.attrname='vm.name'";
			if (searchParams.containsKey("methodType")) {
				if ("deleteQuery".equals(searchParams.get("methodType"))) {
					sql = "select m1.id,m2.attrvalue as ipaddress,m4.attrvalue as vmname from modelattribute m1,modelattribute m2 ,modelattribute m3,modelattribute m4  where m1.id=m2.id and m1.id=m3.id and m3.attrvalue=m4.id  and m1.attrname='vnic.securitygroup' and m1.attrvalue like ? and m2.attrname='vnic.ipaddress' and m3.attrname='vnic.vmid' and m4.attrname='vm.name'";
				}
			}
			// Parameters are added in the same order as the ? placeholders: the group pattern
			// first, then the optional trimmed IP and VM name substrings.
			sqlParamList.add("%" + securitygroupid + "%");
			if (searchParams.containsKey("vnic.ipaddress")) {
				if (!"".equals(searchParams.get("vnic.ipaddress"))) {
					sql = sql + " and m2.attrvalue like ?";
					sqlParamList.add("%" + searchParams.get("vnic.ipaddress").trim() + "%");
				}
			}
			if (searchParams.containsKey("vm.name")) {
				if (!"".equals(searchParams.get("vm.name"))) {
					sql = sql + " and m4.attrvalue like ?";
					sqlParamList.add("%" + searchParams.get("vm.name").trim() + "%");
				}
			}

			// The start and end bounds are startnum and startnum plus everypagenum, e.g. 20 and 10
			// give 20 and 30. A missing or non-numeric value makes parseInt throw.
			Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum), Integer.parseInt(startnum) + Integer.parseInt(everypagenum));
			String count = (String) pageMap.get("count");
			List<Map> resIdMaplist = (List<Map>) pageMap.get("result");
			for (Map vnic : resIdMaplist) {
				String portid = (String) gd.getAttibuteValue((String) vnic.get("ID"), "vnic.portid");
				String securitygroup = (String) gd.getAttibuteValue((String) vnic.get("ID"), "vnic.securitygroup");
				vnic.put("vnic.portid", portid);
				vnic.put("vnic.securitygroup", securitygroup);

			}

			Map resMap = new HashMap();
			resMap.put("dataCount", count);
			resMap.put("result", resIdMaplist);
			Map resultMap = resMap;
			return resultMap;
		} finally {
			// The connection is closed whether the query succeeds or throws.
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Runs the ovsHybrid job synchronously for one port, after saving a log entry tied to a fresh
	 * startid that is also passed in the job arguments. An optType of create or delete sets the
	 * log title. Any other value is treated as a modify and also sends oldHostId.
	 */
	public static void setVnicOvsHybrid(String vmId, String vnicMac, String hostId, String oldHostId, String portId, String optType) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String logId = "";
		try {
			Map<String, String> vmInfo = grid.getResInfo(vmId);
			String startid = SystemUtil.getUUID();
			Map<String, Object> jobparams = new HashMap();
			Map<String, Object> jobargs = new HashMap();
			String title = "";
			if ("create".equals(optType)) {
				title = "新增安全组混合模式设备";
			} else {
				if ("delete".equals(optType)) {
					title = "删除安全组混合模式设备";
				} else {
					title = "修改安全组混合模式设备";
					jobparams.put("oldHostId", oldHostId);
				}
			}
			jobparams.put("ovsPortId", portId);
			jobparams.put("macAddr", vnicMac);
			jobparams.put("vmId", vmId);
			jobparams.put("hostId", hostId);
			jobparams.put("optType", optType);
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			logId = SystemLogUtil.saveLog("system", vmInfo.get("vm.id"), vmInfo.get("vm.name"), "system", title, "实际参数：" + jobargs.toString(), "2", startid, "");

			// Runs the ovsHybrid job; any failure is logged, recorded and rethrown.
			JobRunUtil.executeJob("ovsHybrid", jobargs);
		} catch (Exception e) {
			logger.error("虚拟网卡安全组防火墙混合模式配置异常", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
	}

	// 判断网卡的顺序，只能删除最后一个网卡
	public static boolean validateDeleteVnic(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String vnicid = (String) params.get("vnic.id");
		Map resInfo = grid.getResInfo(vnicid);
		String vmId = (String) resInfo.get("vnic.vmid");
		List<Map<String, String>> vnicsList = grid.searchRes("vnic.vmid", vmId);
		// Names are compared by their numeric suffix so that vnic10 sorts after vnic2, e.g. vnic1,
		// vnic2, vnic10 leaves vnic10 last. A name without a number after "vnic" makes
		// Integer.valueOf throw.
		Collections.sort(vnicsList, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				String name1 = String.valueOf(o1.get("vnic.name")).replace("vnic", "");
				String name2 = String.valueOf(o2.get("vnic.name")).replace("vnic", "");
				return Integer.valueOf(name1).compareTo(Integer.valueOf(name2));
			}
		});
		int vnicsnum = vnicsList.size();
		Map<String, String> lastVnic = vnicsList.get(vnicsnum - 1);// 获取网卡list中的最后一个网卡
		String vnicName = (String) resInfo.get("vnic.name");
		// Returns true only when the requested NIC's name equals the highest-numbered NIC name of
		// its VM.
		if (vnicName.equals(lastVnic.get("vnic.name"))) {
			return true;
		}
		return false;
	}

	public static String FeelTheBase(String vnicName) { // 网卡序号加25后转为0x开头的十六进制串

		// e.g. vnic1 gives 26, which is hex 1a, so the result is "0x1a"; vnic7 gives 32, so the
		// result is "0x20". The "0x0" padding applies only when the sum is 15 or less.
		int resetOrder = 25 + Integer.parseInt(vnicName.replace("vnic", ""));
		String hex = Integer.toHexString(resetOrder);
		if (resetOrder <= 15) {
			hex = "0x0" + hex;
		} else {
			hex = "0x" + hex;
		}
		return hex;
	}
}

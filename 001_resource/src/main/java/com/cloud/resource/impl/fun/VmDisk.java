/*
 * Checks virtual machine disk requests and picks free device names of the form "vd" plus one
 * lowercase letter. Each method fetches the IGridData service through Activator and reads disk,
 * host and VM records from it as string maps. Failed checks throw SystemException, and the callers
 * rely on that. Data disks take letters upward from 'a', while shared disks take letters downward
 * from 'z'. The top letters are held back for shared disks already mounted, so the two kinds of
 * names don't collide.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关于虚拟机磁盘的ResService级别校验
 */
public class VmDisk {
	private static final Logger logger = LoggerFactory.getLogger(VmDisk.class);

	/**
	 * Returns the lowest free data-disk name for the VM. A letter counts as taken if any of three
	 * sources already holds it, and SystemException is thrown when every letter below the reserved
	 * range is taken.
	 */
	public static String genNewDiskName(String vmId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<String> oldDiskIds = new ArrayList<String>();
		List<String> oldDiskDevnameNames = new ArrayList<String>();
		List<Map<String, String>> oldDisks = grid.searchRes("vdisk.vmid", vmId);
		// 获取该主机下共享盘数,预留字符位给共享盘
		List<Map<String, String>> shareDisks = grid.searchResById1(vmId,"vm_sharedisk_mount");

		for (Map<String, String> disk : oldDisks) {
			oldDiskIds.add(disk.get("vdisk.id"));
			oldDiskDevnameNames.add(disk.get("vdisk.devname"));
		}

		int i;
		String newDiskName = null;
		// Each mounted shared disk removes one letter from the top. With 2 shared disks, maxdevnum
		// is 121, so the loop tries vda to vdx and leaves vdy and vdz free.
		int maxdevnum = 123 - shareDisks.size();// 预留共享盘字符
		for( i = 97; i < maxdevnum; i++ ){
			String name = "vd" + (char)i;
			// A name is free only if no disk of this VM has the id vmId_name or the device name,
			// and the grid holds no record under that id.
			if(!oldDiskIds.contains( vmId + "_" + name ) &&
					!oldDiskDevnameNames.contains(name) &&
					(grid.getResInfo( vmId + "_" + name ).isEmpty())	
			){//未被占用
				newDiskName = "vd" + (char)i;
				newDiskName = name;
				break;
			}
		}
		if( newDiskName == null ) throw new SystemException("所有磁盘名称均被占用");

		return newDiskName;
	}

	/**
	 * 生成共享磁盘挂载名称
	 * 从z往前（扣除已挂载共享盘数）逆向查找未被占用的名称
	 */
	public static String genNewShareDiskName(String vmId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<Map<String, String>> shareDisks = grid.searchResById1(vmId,
				"vm_sharedisk_mount");// 获取该主机下共享盘数,预留字符位给共享盘
		List<String> oldDiskNames = new ArrayList<String>();
		List<String> oldDiskDevnameNames = new ArrayList<String>();
		List<Map<String, String>> oldDisks = grid.searchRes("vdisk.vmid", vmId);
		for (Map<String, String> disk : oldDisks) {
			oldDiskNames.add(disk.get("vdisk.name"));
			oldDiskDevnameNames.add(disk.get("vdisk.devname"));
		}
		int i;
		String newDiskName = null;
		// The search starts below the letters held by mounted shared disks and walks down to 'a'.
		// With 2 shared disks, startnum is 120, so it tries vdx first. Unlike genNewDiskName, this
		// checks vdisk.name rather than the composed id.
		int startnum = 122 - shareDisks.size();// 预留共享盘字符
		for (i = startnum; i >= 97; i--) {
			String name = "vd" + (char) i;
			if (!oldDiskNames.contains(name) && 
					!oldDiskDevnameNames.contains(name)) {
				// 未被占用
				newDiskName = "vd" + (char) i;
				break;
			}
		}

		if (newDiskName == null)
			throw new SystemException("所有磁盘名称均被占用");

		return newDiskName;
	}

	/**
	 * Validates a request to create a disk from an image file. The checks run in order, and the
	 * first one that fails throws. They cover the id format, the name, the type (disk or
	 * sharedisk), the description length, the source path, the source host and the storage on that
	 * host.
	 */
	public static void validateCreateVdiskByImgParams(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		if (params.containsKey("vdisk.id")) {
			ResParamUtil.checkAddIdParam("磁盘编号", params.get("vdisk.id"));
		}
		// check name
		String newDiskName = (String) params.get("vdisk.name");
		ResParamUtil.checkNameLimitParam("磁盘名称", newDiskName, "vdisk"); // check
																			// vdisk.name
		ResParamUtil.checkEnumParam("磁盘类型", params.get("vdisk.dev.type"), "disk,sharedisk");

		// check vdisk.desc
		if (params.containsKey("vdisk.desc")) {
			ResParamUtil.checkLenthParam("磁盘描述",params.get("vdisk.desc"));
		}

		// check vdisk.sourcepath
		ResParamUtil.checkNotNullParam("源文件路径", params.get("vdisk.sourcepath"));
		String sourcepath = (String) params.get("vdisk.sourcepath");
		// Only this local copy loses its spaces. The value in params stays as given.
		sourcepath = sourcepath.replaceAll(" ",	"");// 去除空白字符
		// The path must start with '/', then have at least one letter, digit, '_' or '-', then at
		// least one more such character, '.' or '/'. For example, "/ab" and "/img/a.qcow2" pass,
		// but "/a" fails. The "//" test below rejects doubled slashes, which the pattern alone
		// would allow.
		String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
		if (ResParamUtil.isMatch(cnWordsLinux, sourcepath) && sourcepath.indexOf("//") == -1) {
		} else {
			throw new SystemException("源文件路径只能以/开头,不能有//,"+ "且只能包含字母、数字和下划线和'.'和中横杠");
		}

		// check vdisk.sourcehostid
		ResParamUtil.checkResId("源主机编号", params.get("vdisk.sourcehostid"));
		String sourcehost = (String) params.get("vdisk.sourcehostid");
		Map<String, String> hostInfoMap = grid.getResInfo(sourcehost);

		// check host state
		if (!"1".equals(hostInfoMap.get("host.state"))) {
			throw new SystemException("源主机不是运行状态");
		}
		// check host ha state
		DataUtil.checkHostSessionAvailable(sourcehost);

		// check vdisk.storageid
		ResParamUtil.checkResId("存储编号", params.get("vdisk.storageid"));
		DataUtil.checkHostStorageAvailable((String) params.get("vdisk.sourcehostid"), (String) params.get("vdisk.storageid"));

	}// end method

	/**
	 * Validates adding an image disk to an existing VM. The VM must be stopped (state "0") and not
	 * locked. The path and host checks match validateCreateVdiskByImgParams. Storage is checked
	 * against the VM's own vm.storageid, not a value taken from params.
	 */
	public static void validateAddVdiskByImgParams(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		ResParamUtil.checkResId("虚拟机编号", params.get("vdisk.vmid"));
		Map<String, String> vmInfo = grid.getResInfo((String) params.get("vdisk.vmid"));
		if (!"0".equals(vmInfo.get("vm.state"))) {
			throw new SystemException("停止的虚拟机才能从镜像添加磁盘");
		}

		// check 虚拟机锁状态
		DataUtil.checkVmLocked(vmInfo);

		// check vdisk.desc
		if (params.containsKey("vdisk.desc")) {
			ResParamUtil.checkLenthParam("磁盘描述",params.get("vdisk.desc"));
	
		}

		// check vdisk.sourcepath
		String sourcepath = (String) params.get("vdisk.sourcepath");
		ResParamUtil.checkNotNullParam("源文件路径", sourcepath);
		sourcepath = sourcepath.replaceAll(" ",	"");// 去除空白字符
		String cnWordsLinux = "(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
		if (ResParamUtil.isMatch(cnWordsLinux, sourcepath) && sourcepath.indexOf("//") == -1) {
		} else {
			throw new SystemException("源文件路径只能以/开头,不能有//,"+ "且只能包含字母、数字和下划线和'.'和中横杠");
		}
		// check vdisk.sourcehostid
		ResParamUtil.checkResId("源主机编号", params.get("vdisk.sourcehostid"));
		String sourcehost = (String) params.get("vdisk.sourcehostid");
		Map<String, String> hostInfoMap = grid.getResInfo(sourcehost);

		// check host state
		if (!"1".equals(hostInfoMap.get("host.state"))) {
			throw new SystemException("源主机不是运行状态");
		}

		// check host ha state
		DataUtil.checkHostSessionAvailable(sourcehost);

		// check host storage
		DataUtil.checkHostStorageAvailable((String) params.get("vdisk.sourcehostid"), vmInfo.get("vm.storageid"));

	}// end method

	/***
	 * 已挂盘不能删除 磁盘删除按编号 校验 返回true，忽略删除 false 正常验证
	 */
	public static boolean validateDeleteDisk(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

		// Returns true when the delete check can be skipped. That happens when the disk is
		// disabled, has no VM, has no device name, or holds the highest device letter among the
		// VM's disks. Otherwise it returns false and the normal check applies.
		Map<String, String> dbVDisk = grid.getResInfo(params.get("vdisk.id").toString());

		// 磁盘未启用(enable 为 false)时忽略删除校验
		String enable = dbVDisk.get("vdisk.enable");
		if ("false".equals(enable))
			return true;

		String vmId = dbVDisk.get("vdisk.vmid");
		if (ResParamUtil.isNullOrEmpty(vmId))
			return true;

		String vdiskDevname = dbVDisk.get("vdisk.devname");
		if (ResParamUtil.isNullOrEmpty(vdiskDevname))
			return true;
		List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmId);

		// Starts at 'a', so if every disk of the VM has a lower letter, the highest letter is
		// taken as 'a'.
		int devnum = 97;
		for (Map<String, String> map : vdiskList) {
			// Removes "vd" and uses only the first remaining character, which assumes
			// single-letter device names.
			String devName = map.get("vdisk.devname").replaceAll("vd", "").trim();
			char dev = devName.charAt(0); // 其实语义上devname 字段应该从vd开始的3个字符
											// 但现在是用grid统一提供的,vd后面就一个字符 所以就用做了一次简单的转换 而非语义上的大量字符转换
			int num = dev * 1;
			if (num > devnum)
				devnum = num;

		}
		String astrictVdiskName = "vd" + (char) devnum;
		String vdiskDevName = dbVDisk.get("vdisk.devname");
		// For example, if the VM has vda, vdb and vdc, deleting vdc returns true and deleting vdb
		// returns false.
		if (vdiskDevName.equals(astrictVdiskName))
			return true;

		else
			return false;

	}
}

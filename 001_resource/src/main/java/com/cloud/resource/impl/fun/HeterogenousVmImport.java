/*
 * Validates and records the import of a VM from an existing disk image into the grid resource
 * store. validateHeterogenousImportParams checks the parameter map against the grid: id
 * uniqueness, source host state and session, path shape, storage and enum fields. When no target
 * storage is given it puts the cluster's default into vm.storageid, so it must run before
 * buildHeterogenousVmDBDataByParams, which reads that key. The build step registers one vm
 * resource and one vda vdisk resource, writing fixed defaults plus values from the params and from
 * the image and storage records.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异构虚拟机导入类
 * 提供异构虚拟机导入基础类;
 *
 */
public class HeterogenousVmImport {

	private static final Logger logger = LoggerFactory.getLogger(HeterogenousVmImport.class);
	/**
	 * 异构虚拟机导入接口参数验证
	 * @param params 异构虚拟机导入参数
	 * @throws SystemException 错误信息
	 */
	public static void validateHeterogenousImportParams(Map<String,Object> params) {
		// The grid service is looked up from the registry on each call and is then used for the
		// id, host, cluster and storage lookups below.
		IGridData grid =(IGridData)Activator.getReferenceService(IGridData.class.getName());
		//校验虚拟机编号
		if(params.containsKey("vm.id")) {
			String vmId = (String) params.get("vm.id");
			// Whitespace-only ids are rejected, but the length check and the lookup below use the
			// untrimmed value.
			if(vmId == null || vmId.trim().equals("")){
				throw new SystemException("\u865a\u62df\u673a\u7f16\u53f7,\u4e0d\u80fd\u4e3a\u7a7a");
			}
			// The 50-character limit counts the raw string, surrounding spaces included.
			if(vmId.length() >50){
				throw new SystemException("\u865a\u62df\u673a\u7f16\u53f7,\u957f\u5ea6\u4e0d\u8d85\u8fc750\u4e2a\u5b57\u7b26");
			}

			// A non-empty record means a resource already uses this id, so the import is refused;
			// a null or empty map means the id is free.
			Map<String,String> vmMap=grid.getResInfo(vmId);
			if(vmMap != null && !vmMap.isEmpty()){
				throw new SystemException("\u865a\u62df\u673a\u7f16\u53f7\u5df2\u5b58\u5728");
			}
		}

		//虚拟机名称
		ResParamUtil.checkNameLimitParam("\u865a\u62df\u673a\u540d\u79f0", params.get("vm.name"), "vm", true);
		//集群编号
		ResParamUtil.checkResId("\u96c6\u7fa4\u7f16\u53f7", params.get("vm.clusterid"));
		//源主机编号
		ResParamUtil.checkResId("\u6e90\u4e3b\u673a\u7f16\u53f7", params.get("vm.sourcehost"));
		String vmSourcehost=(String) params.get("vm.sourcehost");
		//判断主机是否连接状态
		Map<String,String> hostInfoMap=grid.getResInfo(vmSourcehost);
		// The host record must hold host.state equal to the exact string "1"; a missing key fails
		// the same way.
		if(!"1".equals(hostInfoMap.get("host.state"))){
			throw new SystemException("\u6e90\u4e3b\u673a\u4e0d\u662f\u8fd0\u884c\u72b6\u6001\uff0c\u65e0\u6cd5\u5bfc\u5165");
		}
		DataUtil.checkHostSessionAvailable(vmSourcehost);
		//源文件路径
		ResParamUtil.checkNotNullParam("\u6e90\u6587\u4ef6\u8def\u5f84", params.get("vm.sourcepath"));
		//判断源路径是否正确
		String sourcepath = (String)  params.get("vm.sourcepath");
		// Every space is stripped before matching, so "/data/ a.img" is checked as "/data/a.img";
		// the stripped value is not written back into params.
		sourcepath=sourcepath.replaceAll(" ", "");
		// Trace: the path needs a leading "/", one or more of letters, digits, "_" or "-", then
		// one or more characters that may also include "/" and ".". "/a/b.img" passes, while "/x"
		// fails because it has only one character after the slash. "//" is rejected separately
		// because this pattern alone would accept "/a//b".
		String linuxPathRegex="(^[/][A-Za-z0-9_-]+[/A-Za-z0-9_.-]+$)";
		if(!ResParamUtil.isMatch(linuxPathRegex, sourcepath) || sourcepath.indexOf("//")!= -1){
			throw new SystemException("\u6e90\u6587\u4ef6\u8def\u5f84\u53ea\u80fd\u4ee5/\u5f00\u5934,\u4e0d\u80fd\u6709//,\u4e14\u53ea\u80fd\u5305\u542b\u5b57\u6bcd\u3001\u6570\u5b57\u548c\u4e0b\u5212\u7ebf\u548c'.'\u548c\u4e2d\u6a2a\u6760");
		}
		// The cluster record is only read when no storage was given.
		Map<String, String> cluster =grid.getResInfo(params.get("vm.clusterid").toString());
		//目标存储编号
		if(params.containsKey("vm.storageid")) {
			ResParamUtil.checkResId("\u76ee\u6807\u5b58\u50a8\u7f16\u53f7", params.get("vm.storageid"));
		}else {
			// The default comes from the cluster's cluster.storage.defaultid and is written into
			// params, so the caller's map carries it on to the build step.
			String defaultStorage = cluster.get("cluster.storage.defaultid");
			if(defaultStorage==null||"".equals(defaultStorage)) {
				throw new SystemException("\u4f60\u9009\u62e9\u7684\u96c6\u7fa4\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u4e3b\u5b58\u50a8");
			}
			ResParamUtil.checkResId("\u96c6\u7fa4\u9ed8\u8ba4\u4e3b\u5b58\u50a8\u7f16\u53f7", defaultStorage);
			params.put("vm.storageid", defaultStorage);
		}
		//磁盘驱动类型
		ResParamUtil.checkEnumParam("\u78c1\u76d8\u9a71\u52a8\u7c7b\u578b",
				params.get("vdisk.drivertype"),"ide,virtio");
		//操作系统编码
		ResParamUtil.checkResId("\u64cd\u4f5c\u7cfb\u7edf\u7f16\u7801", params.get("vm.os.product"));
		//是否模板
		if(params.containsKey("vm.istemplate")) {
			// This is checked only when present; the build step treats any value other than "true"
			// as false.
			ResParamUtil.checkEnumParam("\u662f\u5426\u4e3a\u6a21\u677f", params.get("vm.istemplate"), "true,false");
		}
		// Both final checks use vm.storageid, whether it was supplied or defaulted above.
		DataUtil.checkHostStorageAvailable((String) params.get("vm.sourcehost"),(String) params.get("vm.storageid"));
		DataUtil.checkCephOptAllow((String) params.get("vm.storageid"));
	}

	/**
	 * 通过输入参数，构建虚拟机相关的数据对象; 并保存到网格中
	 * @param params 异构虚拟机导入参数
	 * @return 虚拟机编号
	 * @throws SystemException 错误信息
	 */
	public static String buildHeterogenousVmDBDataByParams(Map params){
		// Any exception in this block, including one raised by a grid call, is logged and rethrown
		// wrapped in SystemException.
		try {
			IGridData grid =(IGridData)Activator.getReferenceService(IGridData.class.getName());
			String vmname=(String) params.get("vm.name");
			String vmId = "";
			// A supplied non-empty id is registered as given; otherwise addRes generates the id
			// and returns it.
			if(params.containsKey("vm.id") && !"".equals(params.get("vm.id"))){
				vmId=(String) params.get("vm.id");
				grid.addRes(vmId, vmname, "vm","\u4ece\u78c1\u76d8\u955c\u50cf\u5bfc\u5165");
			}else {
				vmId= grid.addRes(vmname,"vm","\u4ece\u78c1\u76d8\u955c\u50cf\u5bfc\u5165");
			}
			//判断是否是模板
			if("true".equals(params.get("vm.istemplate"))) {
				// The match is on the string, so only the exact value "true" marks a template.
				grid.setAttribute(vmId, "vm.istemplate", "Boolean", "true");
			}else {
				grid.setAttribute(vmId, "vm.istemplate", "Boolean", "false");
			}
			//虚拟机状态
			grid.setAttribute(vmId, "vm.state", "Long", "6");
			//资源分配锁
			grid.setAttribute(vmId, "vm.optlock", "Long", "10");
			//操作系统编码
			grid.setAttribute(vmId, "vm.os.product", "String",(String) params.get("vm.os.product"));
			//操作系统位数
			//操作系统系列
			Map<String,String> imageInfo =grid.getResInfo((String) params.get("vm.os.product"));
			// OS bits and family are copied from the image record named by vm.os.product; when
			// that record is null, neither attribute is set.
			if(imageInfo != null){
				grid.setAttribute(vmId, "vm.os.bits", "Long", imageInfo.get("image.bit"));
				grid.setAttribute(vmId, "vm.os.family", "String", imageInfo.get("image.os.family"));
			}
			//仿真类型
			grid.setAttribute(vmId, "vm.qemu.type", "String", "common");
			//远程连接类型
			grid.setAttribute(vmId, "vm.connection.type", "String", "VNC");
			//所在集群编号
			grid.setAttribute(vmId, "vm.clusterid", "String", (String) params.get("vm.clusterid"));
			//存储编号
			grid.setAttribute(vmId, "vm.storageid", "String", (String) params.get("vm.storageid"));
			//虚拟机VNC访问密码
			grid.setAttribute(vmId, "vm.vncpasswd", "String", "111111");
			//虚拟机高可用-默认开启
			grid.setAttribute(vmId, "vm.ha.enable", "Boolean", "true");
			//精简配置
			Map<String,String> storageInfo =grid.getResInfo((String) params.get("vm.storageid"));
			// storageInfo is read once and reused: storage.thin here, and storage.file.type for
			// the disk below.
			grid.setAttribute(vmId, "vm.isthinprovision", "Boolean", storageInfo.get("storage.thin"));
			//虚拟机弹性化
			grid.setAttribute(vmId, "vm.elastic", "Boolean", "false");
			//启动顺序
			grid.setAttribute(vmId, "vm.bios.bootdev", "String", "disk");
			//Hyper-V enhancement
			grid.setAttribute(vmId, "vm.hyperv.enable", "Boolean", "false");
			//cpu压力超卖比例
			grid.setAttribute(vmId, "vm.vcpu.elasticrate", "Real", "1");
			//vcpu初始分配值
			grid.setAttribute(vmId, "vm.vcpu.requestnum", "Long", "2");
			//vcpu最大值
			grid.setAttribute(vmId, "vm.vcpu.maxnum", "Long", "4");
			//vcpu
			grid.setAttribute(vmId, "vm.vcpu.num", "Long", "2");
			//内存最大值
			grid.setAttribute(vmId, "vm.memory.maxmem", "Long", "4096");
			//内存初始值
			grid.setAttribute(vmId, "vm.memory.requestmem", "Long", "4096");
			//内存实际值
			grid.setAttribute(vmId, "vm.memory.actual", "Long", "4096");
			//装机
			if(params.containsKey("personable")) {
				// The concatenation turns any value into text, e.g. Boolean true becomes "true"
				// and null becomes "null".
				grid.setAttribute(vmId, "vm.personable", "Boolean", params.get("personable")+ "");
			}
			//如果配置了校验值，将校验值存入网格数据库中
			if(params.containsKey("vm.md5")) {
				grid.setAttribute(vmId, "vm.md5", "String", (String) params.get("vm.md5"));
			}
			//===========vdisk attribute
			String vdiskId=vmId+"_vda";
			grid.addRes(vdiskId,"vda","vdisk","\u4ece\u78c1\u76d8\u955c\u50cf\u5bfc\u5165");
			//设备名
			grid.setAttribute(vdiskId, "vdisk.devname", "String", "vda");
			//虚拟机编号
			grid.setAttribute(vdiskId, "vdisk.vmid", "String", vmId);
			//所在存储编号
			grid.setAttribute(vdiskId, "vdisk.storageid", "String", (String) params.get("vm.storageid"));
			//设备类型
			grid.setAttribute(vdiskId, "vdisk.dev.type", "String", "disk");
			//文件类型
			grid.setAttribute(vdiskId, "vdisk.file.type", "String", storageInfo.get("storage.file.type"));
			//是否快照
			grid.setAttribute(vdiskId, "vdisk.issub", "Boolean", "false");
			//容量
			grid.setAttribute(vdiskId, "vdisk.size", "Long", "1");
			//磁盘驱动类型
			grid.setAttribute(vdiskId, "vdisk.drivertype", "String",(String) params.get("vdisk.drivertype"));

			// The id is returned whether it was supplied or generated.
			return vmId;
		} catch (Exception e) {
			logger.error("\u751f\u6210\u865a\u62df\u673a\u7f51\u683c\u6570\u636e\u5f02\u5e38\uff1a",e);
			throw new SystemException(e);
		}

	}
}

package com.cloud.resource.job;

/**
 * job定义类
 * 
 *
 */
public class JobDefine {

	/**
	 * 删除虚拟磁盘
	 */
	public static final String FUNC_DELETE_VDISK = "deleteVDisk";

	/**
	 * 虚拟机clone
	 */
	public static final String FUNC_VM_CLONE = "vmClone";

	/**
	 * 虚拟机离线clone
	 */
	public static final String FUNC_VM_OFFLINE_CLONE = "vmOffLineClone";

	/**
	 * 从源虚拟磁盘克隆出新的virtdisk
	 */
	public static final String FUNC_VM_CLONE_FROM_VDISK = "vmCloneFromVdisk";

	/**
	 * 设置虚拟CPU
	 */
	public static final String FUNC_VM_SETVCPU = "setvcpu";

	/**
	 * 设置虚拟内存
	 */
	public static final String FUNC_VM_SETVMEM = "setvmem";

	/**
	 * 扩容卷容量
	 */
	public static final String FUNC_VM_EXTENDDISK = "extendDisk";

	/**
	 * 从镜像文件中加载VirtDisk
	 */
	public static final String FUNC_VM_ATTACHDISK = "attachDisk";

	/**
	 * 加载镜像文件
	 */
	public static final String FUNC_VM_ATTACHDISK_BYIMG = "attachDiskByImg";

	/**
	 * 增加虚拟机虚拟网卡
	 */
	public static final String FUNC_VM_ATTACH_VNIC = "attachVnic";
	
	/**
	 * 删除虚拟机虚拟网卡
	 */
	public static final String FUNC_VM_DETACH_VNIC = "detachVnic";

	/**
	 * 虚拟机安装到指定的物理主机上
	 */
	public static final String FUNC_VM_INSTALL = "vmInstall";

	/**
	 * 启动虚拟机进程
	 */
	public static final String FUNC_VM_START = "vmStart";

	/**
	 * 重启虚拟机进程
	 */
	public static final String FUNC_VM_RESTART = "vmReStart";

	/**
	 * 虚拟机VNC
	 */
	public static final String FUNC_VM_VNC = "vmVnc";
	
	/**
	 * 虚拟机VNC密码修改
	 */
	public static final String FUNC_VNC_PWD_MODIFY = "vncPWDModify";

	/**
	 * 立即关闭虚拟机（如同拔电源线）
	 */
	public static final String FUNC_VM_STOP = "vmStop";

	/**
	 * 虚拟机挂起
	 */
	public static final String FUNC_VM_SUSPEND = "vmSuspend";

	/**
	 * 恢复挂起状态的虚拟机
	 */
	public static final String FUNC_VM_RESUME = "vmResume";

	/**
	 * 强行关闭虚拟机
	 */
	public static final String FUNC_VM_DESTROY = "vmDestroy";

	/**
	 * 虚拟机保存到指定的目录
	 */
	public static final String FUNC_VM_SAVE = "vmSave";

	/**
	 * 从指定目录加载虚拟机快照进行运行
	 */
	public static final String FUNC_VM_RESTORE = "vmRestore";

	/**
	 * 虚拟机删除
	 */
	public static final String FUNC_VM_DELETE = "vmDelete";

	/**
	 * 虚拟机domxml
	 */
	public static final String FUNC_VM_DOMXML = "vmDomXml";

	/**
	 * 虚拟机热迁移
	 */
	public static final String FUNC_VM_MIGRATE_HOST = "vmMigrateOnHost";

	/**
	 * 虚拟机热迁移（存储迁移）
	 */
	public static final String FUNC_VM_MIGRATE_STORAGE = "vmMigrateOnStorage";
	
	/**
	 * 虚拟机热迁移本地存储
	 */
	public static final String FUNC_VM_MIGRATE_LOCALSTORAGE = "vmMigrateOnLocalStorage";

	/**
	 * 虚拟机冷迁移
	 */
	public static final String FUNC_VM_MOVE_STORAGE = "vmMoveOnStorage";
	
	/**
	 * 虚拟机冷迁移本地存储
	 */
	public static final String FUNC_VM_MOVE_LOCALSTORAGE = "vmMoveOnLocalStorage";

	/**
	 * 物理主机重启
	 */
	public static final String FUNC_PHYSICAL_REBOOT = "phyHostReboot";
	
	/**
	 * 物理主机升级
	 */
	public static final String FUNC_PHYSICAL_UPGRADE = "phyHostUpgrade";
	
	/**
	 * 物理主机关机
	 */
	public static final String FUNC_PHYSICAL_STOP = "phyHostShutdown";

	/**
	 * 物理主机探测硬件告警信息
	 */
	public static final String FUNC_PHYSICAL_EVNCHECK = "phyHostEvncheck";

	/**
	 * 物理主机存储检查
	 */
	public static final String FUNC_CHECK_HOSTSTORE = "checkHostStore";

	/**
	 * 虚拟机挂载镜像搜索
	 */
	public static final String FUNC_VM_MOUNT_IMAGE_SEARCH = "mountImageSearch";

	/**
	 * 挂载镜像
	 */
	public static final String FUNC_VM_MOUNT_IMAGE = "mountImage";

	/**
	 * 挂载共享磁盘
	 */
	public static final String FUNC_VM_MOUNT_SHARE_DISK = "mountShareDisk";

	/**
	 * 卸载挂载的磁盘镜像
	 */
	public static final String FUNC_VM_UMOUNT_VDISK = "umountVDisk";
	
	/**
	 * 卸载镜像
	 */
	public static final String FUNC_VM_UMOUNT_IMAGE = "umountImage";

	/**
	 * 虚拟机备份创建
	 */
	public static final String FUNC_VM_BACKUP_CREATE = "vmBackUpCreate";

	/**
	 * 虚拟机备份恢复
	 */
	public static final String FUNC_VM_BACKUP_RESTORE = "vmBackUpRestore";

	/**
	 * 虚拟机备份删除
	 */
	public static final String FUNC_VM_BACKUP_DELETE = "vmBackUpDelete";

	/**
	 * job虚拟机快照功能名称
	 */
	public static final String FUNC_VM_SNAP_CREATE = "vmSnapshot";

	/**
	 * job删除虚拟机快照功能名称
	 */
	public static final String FUNC_VM_SNAP_DELETE = "deleteSnapshot";

	/**
	 * job恢复虚拟机快照功能名称
	 */
	public static final String FUNC_VM_SNAP_RESTORE = "snapRestore";

	/**
	 * job虚拟机导入功能名称
	 */
	public static final String FUNC_VM_IMPORT = "vmImport";

	/**
	 * job异构虚拟机导入功能名称
	 */
	public static final String FUNC_HETEROGENOUSVM_IMPORT = "heterogenousvmimport";

	/**
	 * job虚拟机导入磁盘元数据检查功能名称
	 */
	public static final String FUNC_CHECK_DISK_METADATA = "vmImportMetadata";

	/**
	 * 查询虚拟机挂载的磁盘
	 */
	public static final String FUNC_FIND_VM_DISK = "vmFindDisk";

	/**
	 * 查询虚拟机热迁移策略配置的服务
	 */
	public static final String FUNC_FIND_VM_MIGRATION_POLICY_CONFIG = "vmFindMigrationPolicyConfig";

	/**
	 * 设置虚拟机热迁移策略配置的服务
	 */
	public static final String FUNC_SET_VM_MIGRATION_POLICY_CONFIG = "vmSetMigrationPolicyConfig";

	/**
	 * job虚拟机导出功能名称
	 */
	public static final String FUNC_VM_EXPORT = "vmExport";

	/**
	 * job虚拟机创建设置权重
	 */
	public static final String FUNC_VM_SETWEIGHT = "vmSetWeight";

	/**
	 * 底层存储探测
	 */
	public static final String FUNC_STORAGE_DISCOVERY = "storageDiscovery";

	/**
	 * 存储PVCreate
	 */
	public static final String FUNC_STORAGE_PVCREATE = "storagePVCreate";

	/**
	 * 存储PVRemove
	 */
	public static final String FUNC_STORAGE_DESTROY = "storagePVRemove";

	/**
	 * 存储VGCreate
	 */
	public static final String FUNC_STORAGE_VGCREATE = "storageVGCreate";

	/**
	 * 存储VGRemove
	 */
	public static final String FUNC_STORAGE_DELETE = "storageVGRemove";

	/**
	 * 存储扩容
	 */
	public static final String FUNC_STORAGE_PVEXTEND = "storageVGExtend";

	/**
	 * 存储缩容
	 */
	public static final String FUNC_STORAGE_PVREDUCE = "storageVGReduce";

	/**
	 * 存储新增
	 */
	public static final String FUNC_STORAGE_ADD = "storageAdd";
	
	/**
	 * 存储池新增
	 */
	public static final String FUNC_STORAGE_INIT = "storageInit";

	/**
	 * 共享盘创建
	 */
	public static final String FUNC_CREATE_SHARE_VDISK = "createShareDisk";

	/**
	 * 共享盘删除
	 */
	public static final String FUNC_DELETE_SHARE_DISK = "deleteShareDisk";

	/**
	 * 主机存储分布调整
	 */
	public static final String FUNC_STORAGE_DISTRIBUTION = "storageDistribution";
	
	/**
	 * USB热插拔
	 */
	public static final String FUNC_USBHOTPLUG = "usbHotplug";
	
	/**
	 * 各个主机链接到storage
	 */
	public static final String FUNC_HOST_LINK_STORAGE = "hostLinkStorage";

	/**
	 * 获取主机上可用SRIOV资源
	 */
	public static final String FUNC_HOST_GET_PCI = "getAvilableSriovPci";
	
	/**
	 * 获取主机上设备信息
	 */
	public static final String FUNC_HOST_GET_DEV = "getHostDevInfo";

	/**
	 * 设置虚拟机接口网络策略
	 */
	public static final String FUNC_SET_NETWORKPOLICY_VNIC = "setNetWorkPolicyVnic";

	/**
	 * vnic定制化
	 */
	public static final String FUNC_VNIC_PERSONALIZED = "vnicPersonalized";
	
	/**
	 * 主机vnic定制化
	 */
	public static final String FUNC_VNIC_PERSONALIZEDHOST = "vnicPersonalizedHost";
	
	/**
	 * 虚拟机开机时候检查vmtools是否安装
	 */
	public static final String FUNC_VM_PERSONAL_CHECK = "vmPersonalCheck";
	
	/**
	 * 虚拟机弹性定制化
	 */
	public static final String FUNC_VM_ELASTIC = "vmElastic";
	
	/**
	 * 设置防火墙
	 */
	public static final String FUNC_HOST_SETFIREWALL = "setFirewall";
	
	/**
	 * 获取防火墙状态
	 */
	public static final String FUNC_HOST_GETFIREWALL = "getFirewall";
	
	/**
	 * 安装openstack驱动
	 */
	public static final String FUNC_OPENSTACKDRIVER_INSTALL = "openstackDriverInstall";
	
	/**
	 * 虚拟机配置文件下发
	 */
	public static final String CONFIGFILE_DELIVERY = "configFileDelivery";

	/**
	 * 虚拟机文件备份
	 */
	public static final String FUNC_VM_FILE_BACKUP = "vmFileBackup";
	
	/**
	 * 虚拟机文件恢复
	 */
	public static final String FUNC_VM_FILE_RESTORE = "vmFileRestore";
	/**
	 * ceph集群信息
	 */
	public static final String FUNC_CEPHCLUSTER_INFO = "cephClusterInfo";
	/**
	 * driver下载log
	 */
	public static final String FUNC_DOWNLOAD_LOG = "downloadLog";
	
	/**
	 * rescue虚拟机
	 */
	public static final String FUNC_VM_RESCUE = "vmRescue";
	
	/**
	 * deploy安装-基础网络
	 */
	public static final String FUNC_DEPLOY_BASIC = "deployBasic";
	/**
	 * deploy安装-Agent
	 */
	public static final String FUNC_DEPLOY_AGENT = "deployAgent";
	/**
	 * deploy安装-Neutron
	 */
	public static final String FUNC_DEPLOY_NEUTRON = "deployNeutron";
	
	/**
	 * 混合模式OVS替换
	 */
	public static final String FUNC_OVS_HYBRID = "ovsHybrid";
	
	/**
	 * CloudVm密码修改
	 */
	public static final String FUNC_CLOUDVM_PWDMODIFY = "cloudVmPwdModify";
	
	/**
	 * 镜像离线定制检查模板
	 */
	public static final String FUNC_OFFLINE_CHECK_TEPM = "offlineCheckPersonable";

	/**
	 * 创建虚拟网络桥
	 */
	public static final String FUNC_BRIDGE_CREATE = "createBridge";
}

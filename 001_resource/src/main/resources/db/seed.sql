-- Seed rows of the main database: the global parameters and code lists the program reads, and the
-- resources it expects to exist. Existing rows are kept.
USE starvcenter_db;

-- global parameters; REMARKS holds each value's rule "hint@@regex@@range@@note"
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, DESCRIPTION, SORT, REMARKS) VALUES
 ('svc_jobpool_corenum', '8', 'jobpool_corenum', 'svc_global_params', '任务线程池核心线程数', 1,
  '任务线程池核心线程数@@^([1-9]|[1-9]\\d|[1-4]\\d{2}|500)$@@1-500@@个'),
 ('svc_heart_timout', '60', 'heart_timout', 'svc_global_params', '主机心跳超时时间(秒)', 2,
  '主机心跳超时时间@@^([1-9]\\d|1\\d{2}|2[0-5]\\d|26\\d)$@@10-269@@秒'),
 ('svc_storage_quickest_useup', '7', 'storage_quickest_useup', 'svc_global_params', '存储容量预测告警天数', 3,
  '存储容量预测告警天数@@^([1-9]|[1-9]\\d|[1-2]\\d{2}|3[0-5]\\d|36[0-5])$@@1-365@@天'),
 ('svc_subvm_max_forparent', '100', 'subvm_max_forparent', 'svc_global_params', '单个父镜像的最大子虚拟机数', 4,
  '单个父镜像的最大子虚拟机数@@^([1-9]|[1-9]\\d{1,2}|1000)$@@1-1000@@台'),
 ('svc_hostcpu_max_rate', '90', 'hostcpu_max_rate', 'svc_global_params', '主机cpu利用率告警线(%)', 5,
  '主机cpu利用率告警线@@^([1-9]|[1-9]\\d|100)$@@1-100@@%'),
 ('svc_vmcpu_max_rate', '90', 'vmcpu_max_rate', 'svc_global_params', '虚拟机cpu利用率告警线(%)', 6,
  '虚拟机cpu利用率告警线@@^([1-9]|[1-9]\\d|100)$@@1-100@@%'),
 ('svc_hostmem_max_rate', '90', 'hostmem_max_rate', 'svc_global_params', '主机内存利用率告警线(%)', 7,
  '主机内存利用率告警线@@^([1-9]|[1-9]\\d|100)$@@1-100@@%'),
 ('svc_vmmem_max_rate', '90', 'vmmem_max_rate', 'svc_global_params', '虚拟机内存利用率告警线(%)', 8,
  '虚拟机内存利用率告警线@@^([1-9]|[1-9]\\d|100)$@@1-100@@%'),
 ('svc_load_alarm_timeout', '300', 'load_alarm_timeout', 'svc_global_params', '负载告警持续时间(秒)', 9,
  '负载告警持续时间@@^([6-9]\\d|[1-9]\\d{2}|[1-2]\\d{3}|3[0-5]\\d{2}|3600)$@@60-3600@@秒'),
 ('svc_auto_check_update_enable', 'false', 'auto_check_update_enable', 'svc_global_params', '自动检查更新', 10,
  '自动检查更新@@^(true|false)$@@true,false@@开关'),
 ('svc_maximum_login_interval', '90', 'maximum_login_interval', 'svc_global_params', '最大未登录间隔时间(天)', 11,
  '最大未登录间隔时间@@^([1-9]|[1-9]\\d|[1-9]\\d{2})$@@1-999@@天'),
 ('svc_safe_switch', 'false', 'safe_switch', 'svc_global_params', '安全开关', 12, NULL);

-- host firewall switch (the code names this row by its id)
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, DESCRIPTION, SORT) VALUES
 ('28ce988ee9aa4ba4a261951b980726dd', 'false', 'host_firewall_state', 'host_firewall_state', '主机防火墙', 1);

-- reasons of the VM operation locks
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT) VALUES
 ('vm_optlock_1', '1', '迁移中', 'vm_optlock', 1),
 ('vm_optlock_2', '2', '存储迁移中', 'vm_optlock', 2),
 ('vm_optlock_3', '3', '备份中', 'vm_optlock', 3),
 ('vm_optlock_4', '4', '备份恢复中', 'vm_optlock', 4),
 ('vm_optlock_5', '5', '快照创建中', 'vm_optlock', 5),
 ('vm_optlock_6', '6', '快照恢复中', 'vm_optlock', 6),
 ('vm_optlock_7', '7', '启动中', 'vm_optlock', 7),
 ('vm_optlock_8', '8', '关机中', 'vm_optlock', 8),
 ('vm_optlock_9', '9', '导出中', 'vm_optlock', 9),
 ('vm_optlock_10', '10', '导入中', 'vm_optlock', 10),
 ('vm_optlock_11', '11', '作为克隆源', 'vm_optlock', 11),
 ('vm_optlock_12', '12', '安装中', 'vm_optlock', 12),
 ('vm_optlock_13', '13', '克隆中', 'vm_optlock', 13),
 ('vm_optlock_14', '14', '存储移动中', 'vm_optlock', 14),
 ('vm_optlock_15', '15', '内存保存中', 'vm_optlock', 15),
 ('vm_optlock_16', '16', '删除中', 'vm_optlock', 16),
 ('vm_optlock_18', '18', '快照删除中', 'vm_optlock', 18),
 ('vm_optlock_99', '99', '状态未知', 'vm_optlock', 99),
 ('vm_optlock_-7', '-7', '启动中(未安装license)', 'vm_optlock', 100);

-- host environment checks: VALUE the item, REMARKS the command, PARENT_ID the node role, DESCRIPTION the
-- rule its output is judged by (comma-separated keywords that must appear, "!" after one that must not)
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT, PARENT_ID, REMARKS, DESCRIPTION) VALUES
 ('host_check_kvm', 'kvm', 'KVM虚拟化支持', 'host_check_item', 1, NULL, 'grep -m1 -owE "vmx|svm" /proc/cpuinfo || echo none', 'none!'),
 ('host_check_mem', 'mem', '内存', 'host_check_item', 2, NULL, 'free -m', 'Mem:'),
 ('host_one_check_control', 'time', '时间同步', 'host_one_check_item', 1, 'control', 'timedatectl show -p NTPSynchronized --value', 'yes'),
 ('host_one_check_db', 'db', '数据库', 'host_one_check_item', 2, 'db', 'mysqladmin ping', 'is alive'),
 ('host_one_check_nfs', 'nfs', 'NFS服务', 'host_one_check_item', 3, 'nfs', 'showmount -e', 'Export list'),
 ('host_one_check_computer', 'kvm', 'KVM虚拟化支持', 'host_one_check_item', 4, 'computer', 'grep -m1 -owE "vmx|svm" /proc/cpuinfo || echo none', 'none!');

-- the columns of the VM list that the operator may show (VALUE 1) or hide (VALUE 0): ID the column's key
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT) VALUES
 ('vm.name', '1', '名称', 'vm_table', 1),
 ('vm.state', '1', '状态', 'vm_table', 2),
 ('vm.ipaddress', '1', 'IP地址', 'vm_table', 3),
 ('vm.hostid', '1', '所在主机', 'vm_table', 4),
 ('vm.clusterid', '1', '所在集群', 'vm_table', 5),
 ('vm.storageid', '1', '所在存储', 'vm_table', 6),
 ('vm.vcpu.num', '1', 'CPU核数', 'vm_table', 7),
 ('vm.memory.actual', '1', '内存(MB)', 'vm_table', 8),
 ('vdisk.size', '1', '磁盘大小(GB)', 'vm_table', 9);

-- files that may be pushed to all hosts
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT) VALUES
 ('configfile_hosts', '/etc/hosts', 'hosts', 'common_configfile_list', 1);

-- elastic scaling of VMs (percent)
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT) VALUES
 ('elastic_1', '20', 'elastic_rate_vcpuelastic', 'elastic_params', 1),
 ('elastic_2', '20', 'elastic_condition_vcpuextend', 'elastic_params', 2),
 ('elastic_3', '40', 'elastic_condition_vcpureduce', 'elastic_params', 3),
 ('elastic_4', '10', 'elastic_minrate_cpu', 'elastic_params', 4),
 ('elastic_5', '25', 'elastic_rate_memelastic', 'elastic_params', 5),
 ('elastic_6', '80', 'elastic_condition_memextend', 'elastic_params', 6),
 ('elastic_7', '40', 'elastic_condition_memreduce', 'elastic_params', 7),
 ('elastic_8', '10', 'elastic_minrate_mem', 'elastic_params', 8);

-- newest version known from the update site
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT) VALUES
 ('system_version_info', '', 'version_info', 'system_version', 1),
 ('system_version_new', '', 'new_version', 'system_version', 2),
 ('system_version_hint', 'false', 'hint_version', 'system_version', 3);

-- nightly dump of the main database
INSERT IGNORE INTO sys_dict (ID, VALUE, LABEL, TYPE, SORT) VALUES
 ('database_backup_enable', 'false', 'database_backup_enable', 'database_backup_params', 1);

-- the default cluster
INSERT IGNORE INTO modelelement (ID, NAME, DESCRIPTION, SUBTYPE, CREATETIME) VALUES
 ('default_cluster', 'default_cluster', '默认集群', 'cluster', NOW());
INSERT IGNORE INTO modelattribute (ID, ATTRNAME, ATTRVALUE, ATTRTYPE) VALUES
 ('default_cluster', 'cluster.id', 'default_cluster', 'String'),
 ('default_cluster', 'cluster.name', 'default_cluster', 'String'),
 ('default_cluster', 'cluster.desc', '默认集群', 'String'),
 ('default_cluster', 'cluster.createtime', DATE_FORMAT(NOW(), '%Y-%m-%d %H:%i:%s'), 'Date'),
 ('default_cluster', 'cluster.config.preleavemem', '3072', 'Long'),
 ('default_cluster', 'cluster.config.cpudistrate', '2.0', 'Real'),
 ('default_cluster', 'cluster.config.memdistrate', '1.0', 'Real'),
 ('default_cluster', 'cluster.config.maxcpucore', '0', 'Long'),
 ('default_cluster', 'cluster.config.maxmem', '0', 'Long'),
 ('default_cluster', 'cluster.config.maxsnapshotnum', '3', 'Long'),
 ('default_cluster', 'cluster.config.maxbackupnum', '1', 'Long'),
 ('default_cluster', 'cluster.config.vmstartpolicy', 'balance', 'String'),
 ('default_cluster', 'cluster.ha.enable', 'false', 'Boolean'),
 ('default_cluster', 'cluster.ha.rebootselfable', 'true', 'Boolean'),
 ('default_cluster', 'cluster.schedule.type', 'none', 'String'),
 ('default_cluster', 'cluster.storage.defaultid', '', 'String'),
 ('default_cluster', 'cluster.cephcluster.id', '', 'String');

-- the image store (NFS) of the control node
INSERT IGNORE INTO modelelement (ID, NAME, DESCRIPTION, SUBTYPE, CREATETIME) VALUES
 ('mirrors_storage', 'mirrors_storage', '镜像存储', 'storage', NOW());
INSERT IGNORE INTO modelattribute (ID, ATTRNAME, ATTRVALUE, ATTRTYPE) VALUES
 ('mirrors_storage', 'storage.id', 'mirrors_storage', 'String'),
 ('mirrors_storage', 'storage.name', 'mirrors_storage', 'String'),
 ('mirrors_storage', 'storage.desc', '镜像存储', 'String'),
 ('mirrors_storage', 'storage.createtime', DATE_FORMAT(NOW(), '%Y-%m-%d %H:%i:%s'), 'Date'),
 ('mirrors_storage', 'storage.type', 'NFS', 'String'),
 ('mirrors_storage', 'storage.use.type', 'seconds', 'String'),
 ('mirrors_storage', 'storage.file.type', 'file', 'String'),
 ('mirrors_storage', 'storage.location', '/var/opt/epcloud/agent/files/mirrors', 'String'),
 ('mirrors_storage', 'storage.size', '0', 'Long'),
 ('mirrors_storage', 'storage.usedsize', '0', 'Long');

package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.VmInfoModify;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmImpl implements IVm {
    /** 日志. */
    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> modifyVmInfo(final Map<String, Object> params) {

        // If the failure happens before these are set, the failure log carries an empty name and a
        // null id.
        String resName = "";
        String id = null;
        Map<String, String> vmInfo = new HashMap<>();

        // All changes below run inside this transaction; any exception goes to the catch, which
        // rolls it back, writes a failure log and rethrows.
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        // 参数有效性检查（调用共用方法，先检查再修改属性）
        try {
            trans.start();

            // # 检查必须参数
            resName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
            id = (String) params.get("vm.id");
            // vmInfo is read once, before any write, so every later state check and the "before"
            // part of the log see the stored values, not values set earlier in this call.
            vmInfo = grid.getResInfo(id);

            // ## vm.name 虚拟机名称
            if (params.containsKey("vm.name") && !resName.equals(params.get("vm.name"))) {
                ResParamUtil.checkNameLimitParam("虚拟机名称", params.get("vm.name"), "vm");
                grid.setAttribute(id, "vm.name", "String", params.get("vm.name").toString());
            }

            // ## vm.appid 虚拟机所属应用编号
            if (params.containsKey("vm.appid") && !"".equals(params.get("vm.appid"))) {
                if (!"".equals(vmInfo.get("vm.appid")) && vmInfo.get("vm.appid") != null) {
                    if ("".equals(params.get("vm.appname")) && params.get("vm.appname") == null) {
                        String appName = (String) grid.getAttibuteValue(vmInfo.get("vm.appid"), "app.name");
                        throw new SystemException("虚拟机已属于应用" + appName);
                    }
                }
            }

            // ## vm.desc 虚拟机描述【可选】
            if (params.containsKey("vm.desc")) {
                ResParamUtil.checkLenthParam("虚拟机描述", params.get("vm.desc"));
                grid.setAttribute(id, "vm.desc", "String", params.get("vm.desc").toString());
            }

            // 原存储编号
            if (params.containsKey("vm.oldstorageid") && !"".equals(params.get("vm.oldstorageid"))) {
                // 若存在快照，不能切回原存储系统
                List<Map<String, String>> snapShots = grid.searchRes("snapshot.vmid", id);
                // Snapshots, backups and a running state each block switching back, and all these
                // checks run before any write in this block.
                if (!snapShots.isEmpty()) {
                    throw new SystemException("虚拟机含有快照,请删除快照再切回原存储");
                }
                // 若存在备份，不能切回原存储系统
                List<Map<String, String>> vmBackUpList = grid.searchRes("backup.vmid", id);
                if (!vmBackUpList.isEmpty()) {
                    throw new SystemException("虚拟机含有备份,请删除备份再切回原存储");
                }

                // 只能停止状态切回原存储
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("虚拟机不是停止状态,禁止切回原存储");
                }

                ResParamUtil.checkResId("原存储编号", params.get("vm.oldstorageid"));
                Map<String, String> oldStorageMap = grid.getResInfo((String) params.get("vm.oldstorageid"));

                // 设置虚拟机对象属性
                grid.setAttribute(id, "vm.storageid", "String", params.get("vm.oldstorageid").toString());
                // This swaps the two ids: the old storage becomes current and the current one is
                // kept as the old one.
                grid.setAttribute(id, "vm.oldstorageid", "String", vmInfo.get("vm.storageid").toString());

                // 设置虚拟机关联磁盘的属性
                List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", id);
                // Every disk of this VM is moved to the old storage and takes that storage's file
                // type.
                for (Map<String, String> vdisk : vdiskList) {
                    grid.setAttribute(vdisk.get("vdisk.id"), "vdisk.storageid", "String", params.get("vm.oldstorageid").toString());
                    // 设置虚拟机磁盘类型
                    grid.setAttribute(vdisk.get("vdisk.id"), "vdisk.file.type", "String", oldStorageMap.get("storage.file.type"));
                }
            }

            // vm.appid 虚拟机所属应用编号
            if (params.containsKey("vm.appid") && !"".equals(params.get("vm.appid"))) {
                ResParamUtil.checkResId("应用编号", params.get("vm.appid"));

                // 设置虚拟机应用编号
                grid.setAttribute(id, "vm.appid", "String", params.get("vm.appid").toString());

                // vm.appname【可选】
                if (params.containsKey("vm.appname") && !"".equals(params.get("vm.appname"))) {

                    // 设置虚拟机关联应用名称
                    grid.setAttribute(id, "vm.appname", "String", params.get("vm.appname").toString());
                }
            }

            // 解除与应用的关联关系
            if (params.containsKey("vm.appid") && "".equals(params.get("vm.appid"))) {
                // 设置虚拟机应用编号
                grid.setAttribute(id, "vm.appid", "String", params.get("vm.appid").toString());

                // 去除虚拟机关联应用名称
                grid.deleteAttribute(id, "vm.appname");
            }

            // vm.clusterid 虚拟机所属集群编号
            if (params.containsKey("vm.clusterid") && !"".equals(params.get("vm.clusterid"))) {
                ResParamUtil.checkResId("集群编号", params.get("vm.clusterid"));
                // A cluster change is allowed only while the VM is stopped; the id format is
                // checked first.
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只能在停止状态修改虚拟机所属集群");
                }

                // 设置虚拟机所属集群编号
                grid.setAttribute(id, "vm.clusterid", "String", params.get("vm.clusterid").toString());
            }

            // ## vm.ha.enable 虚拟机是否开启HA
            if (params.containsKey("vm.ha.enable")) {
                ResParamUtil.checkBooleanParam("是否开启HA", params.get("vm.ha.enable"));

                // 设置虚拟机是否开启HA属性
                grid.setAttribute(id, "vm.ha.enable", "Boolean", params.get("vm.ha.enable").toString());

            }

            // ##vm.redirectenable虚拟机日志重定向属性
            if (params.containsKey("vm.redirectenable")) {
                ResParamUtil.checkBooleanParam("是否开启虚拟机日志重定向", params.get("vm.redirectenable"));
                // 只能在停止状态下修改虚拟机日志重定向
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只能在停止状态修改虚拟机日志重定向");
                }

                // 设置虚拟机是否开启虚拟机日志重定向属性
                grid.setAttribute(id, "vm.redirectenable", "Boolean", params.get("vm.redirectenable").toString());
            }

            // ## vm.os.product 操作系统
            if (params.containsKey("vm.os.product")) {
                ResParamUtil.checkResId("操作系统", params.get("vm.os.product"));

                // 设置虚拟机操作系统
                grid.setAttribute(id, "vm.os.product", params.get("vm.os.product"));
            }

            // ## vm.connection.type 远程连接方式
            if (params.containsKey("vm.connection.type")) {
                ResParamUtil.checkEnumParam("远程连接方式", params.get("vm.connection.type"), "VNC,SPICE");
                // The connection type may be VNC or SPICE and changes only while the VM is
                // stopped.
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只能在停止状态修改虚拟机远程连接方式");
                }

                // 设置虚拟机远程连接方式
                grid.setAttribute(id, "vm.connection.type", "String", params.get("vm.connection.type").toString());
            }

            // ## vm.optlock 狀態鎖
            if (params.containsKey("vm.optlock")) {
                // Only the value "unlock" is accepted; anything else aborts the whole
                // modification.
                if (!"unlock".equals(params.get("vm.optlock"))) {
                    throw new SystemException("解锁参数值只能为'unlock'");
                }

                Map searchParms = new HashMap();
                searchParms.put("OBJ_ID", id);
                searchParms.put("OPERATE_RESULT", "2");
                // Any log entry for this VM with OPERATE_RESULT "2" blocks the unlock; the message
                // calls these tasks that are still running.
                List<Map> sysLogList = SystemLogUtil.search(searchParms);

                if (sysLogList != null && sysLogList.size() > 0) {
                    throw new SystemException("虚拟机存在'执行中'的任务,不能解锁");
                }
                // 解除锁定
                grid.setAttribute(id, "vm.optlock", "String", "0");

                // 状态值大于1或锁定值为99时，将虚拟机回置为停止状态
                try {
                    // This uses the state read before the unlock. If the stored state is null or
                    // not numeric, parseInt throws and the catch below handles it.
                    if (Integer.parseInt(vmInfo.get("vm.state")) > 1 || "99".equals(vmInfo.get("vm.optlock"))) {
                        grid.setAttribute(id, "vm.state", "String", "0");
                    }
                } catch (Exception e) {
                    // This exception is logged and not rethrown, so a bad stored state does not
                    // roll back the unlock that was already written.
                    logger.error("解锁回置虚拟机状态异常:", e);
                }
            }

            // ##vm.vdisk.dataplane
            if (params.containsKey("vm.vdisk.dataplane")) {
                // 停止状态 并且 存储为FCSAN 才可打开磁盘高速模式
                // 虚拟机当前状态
                String state = vmInfo.get("vm.state");
                String storageid = vmInfo.get("vm.storageid");
                Map<String, String> storageMap = grid.getResInfo(storageid);
                String storageType = storageMap.get("storage.type");
                ResParamUtil.checkBooleanParam("是否开启磁盘高速模式", params.get("vm.vdisk.dataplane"));

                // Both conditions must hold: the VM is stopped ("0") and its storage type is
                // FCSAN.
                if (!"0".equals(state.toString()) || !"FCSAN".equals(storageType)) {
                    throw new SystemException("开启磁盘高速模式虚拟机状态应为停止状态并且仅只有FCSAN存储的虚拟机可用。!!!");
                }
                // 设置虚拟机是否开启磁盘高速模式属性
                grid.setAttribute(id, "vm.vdisk.dataplane", "Boolean", params.get("vm.vdisk.dataplane").toString());
            }

            // ## vm.uefienable 是否启用UEFI启动模式
            if (params.containsKey("vm.uefienable")) {
                ResParamUtil.checkBooleanParam("是否启用UEFI启动模式", params.get("vm.uefienable"));

                // 设置虚拟机是否启用UEFI启动模式
                grid.setAttribute(id, "vm.uefienable", "Boolean", params.get("vm.uefienable").toString());
            }

            // The cluster id comes from the stored info, not from params, so a vm.clusterid change
            // in this same call does not affect the host-bind check or the cluster memory limit
            // below.
            String vmclusterId = vmInfo.get("vm.clusterid");

            // ## vm.host.bind是否绑定主机
            if (params.containsKey("vm.host.bind")) {

                // 存在内存文件时不允许解绑或修改绑定主机
                if (vmInfo.get("vm.memfile.path") != null && !"".equals(vmInfo.get("vm.memfile.path"))) {
                    throw new SystemException("虚拟机为带内存关机状态,不允许解绑或者修改绑定主机");
                }

                // 判断是否需要解绑主机
                if (params.get("vm.host.bind") != null && !"".equals(params.get("vm.host.bind").toString().trim())) {
                    ResParamUtil.checkResId("绑定主机", params.get("vm.host.bind"));

                    String hostId = params.get("vm.host.bind").toString();
                    Map<String, String> hostInfo = grid.getResInfo(hostId);
                    // 绑定的主机和虚拟机的集群是否一致
                    if (vmclusterId != null && !vmclusterId.equals(hostInfo.get("host.clusterid"))) {
                        throw new SystemException("绑定主机必须与虚拟机在同一集群");
                    }
                    // 判断主机是否共享虚拟机的存储
                    DataUtil.checkHostStorageAvailable(hostId, vmInfo.get("vm.storageid"));
                    grid.setAttribute(id, "vm.host.bind", "String", params.get("vm.host.bind").toString());
                } else {
                    grid.setAttribute(id, "vm.host.bind", "String", "");
                }

            }

            // This is loaded even when neither vm.istemplate nor vm.elastic is given; only the
            // cluster max-memory check uses it.
            Map<String, String> clusterInfo = grid.getResInfo(vmclusterId);
            // ## vm.istemplate 是否为虚拟机模板
            if (params.containsKey("vm.istemplate")) {
                ResParamUtil.checkBooleanParam("是否为虚拟机模板", params.get("vm.istemplate"));

                // The checks run only on a real change between "false" and "true". Rewriting the
                // same value skips them, but vm.hostid is still cleared.
                String old_istemplate = vmInfo.get("vm.istemplate");
                // #虚拟机转模板
                if ("false".equals(old_istemplate) && "true".equals(params.get("vm.istemplate"))) {
                    // 虚拟机转模板条件检查
                    VmInfoModify.validateVmToTemp(vmInfo);
                }
                if ("true".equals(old_istemplate) && "false".equals(params.get("vm.istemplate"))) {
                    // 模板转虚拟机条件检查
                    VmInfoModify.validateTempToVm(vmInfo);
                }

                // 设置虚拟机是否为模板
                grid.setAttribute(id, "vm.istemplate", "Boolean", params.get("vm.istemplate").toString());

                // 清空虚拟机所在主机
                grid.setAttribute(id, "vm.hostid", "String", "");
            }

            // ## vm.elastic 是否为开启弹性调度
            if (params.containsKey("vm.elastic")) {
                ResParamUtil.checkBooleanParam("是否为开启弹性调度", params.get("vm.elastic"));
                // A value other than "true" only writes the flag; the CPU and memory fields are
                // left untouched.
                String elastic = (String) params.get("vm.elastic");
                // #设置虚拟机是否开启弹性调度
                if ("true".equals(elastic)) {
                    // 是否有值
                    if (!params.containsKey("vm.vcpu.num")) {
                        throw new SystemException("弹性调度开启时必须设置预分配CPU数");
                    }
                    if (!params.containsKey("vm.vcpu.requestnum")) {
                        throw new SystemException("弹性调度开启时必须设置初始CPU数");
                    }
                    if (!params.containsKey("vm.memory.requestmem")) {
                        throw new SystemException("弹性调度开启时必须设置初始内存");
                    }
                    if (!params.containsKey("vm.memory.maxmem")) {
                        throw new SystemException("弹性调度开启时必须设置最大内存");
                    }

                    String cpuNum = (String) params.get("vm.vcpu.num");
                    String cpuRequestNum = (String) params.get("vm.vcpu.requestnum");
                    String maxMem = (String) params.get("vm.memory.maxmem");
                    String requestMem = (String) params.get("vm.memory.requestmem");

                    // 整数校验
                    ResParamUtil.checkIntegerParam("预分配CPU数", cpuNum);
                    ResParamUtil.checkIntegerParam("初始CPU数", cpuRequestNum);
                    ResParamUtil.checkIntegerParam("最大内存", maxMem);
                    ResParamUtil.checkIntegerParam("初始内存", requestMem);

                    // 判断预分配CPU数不能大于两倍的初始CPU数
                    if (Double.valueOf((String) params.get("vm.vcpu.num")) > 2 * Double.valueOf((String) params.get("vm.vcpu.requestnum"))) {
                        throw new SystemException("预分配CPU不能大于2倍初始CPU");
                    }
                    // 判断预分配CPU数不能小于初始CPU数
                    if (Double.valueOf((String) params.get("vm.vcpu.num")) < Double.valueOf((String) params.get("vm.vcpu.requestnum"))) {
                        throw new SystemException("预分配CPU不能小于初始CPU");
                    }

                    // 预分配CPU数不能大于虚拟机最大可扩展cpu数
                    if (Double.valueOf((String) params.get("vm.vcpu.num")) > Double.valueOf(vmInfo.get("vm.vcpu.maxnum"))) {
                        throw new SystemException("预分配CPU不能大于虚拟机最大可扩展CPU数");
                    }

                    // Both values are parsed as int; the VM's max memory may not exceed the
                    // cluster's configured max memory.
                    if (Integer.parseInt(maxMem) > Integer.parseInt(clusterInfo.get("cluster.config.maxmem"))) {
                        throw new SystemException("最大内存,不能大于集群配置最大内存");
                    }
                    // 最大内存不能大于两倍的初始分配内存
                    if (Double.valueOf((String) params.get("vm.memory.maxmem")) > 2 * Double.valueOf((String) params.get("vm.memory.requestmem"))) {
                        throw new SystemException("最大内存不能大于2倍初始内存");
                    }
                    // 判断最大内存数不能小于初始
                    if (Double.valueOf((String) params.get("vm.memory.maxmem")) < Double.valueOf((String) params.get("vm.memory.requestmem"))) {
                        throw new SystemException("最大内存不能小于初始内存");
                    }

                    // The rate is requestnum / num. The bounds above keep it between 0.5 and 1;
                    // for example, 4 / 6 gives 0.666….
                    double rate = Double.valueOf((String) params.get("vm.vcpu.requestnum")) / Double.valueOf((String) params.get("vm.vcpu.num"));

                    grid.setAttribute(id, "vm.elastic", "Boolean", params.get("vm.elastic").toString());
                    grid.setAttribute(id, "vm.vcpu.num", "Boolean", params.get("vm.vcpu.num").toString());
                    grid.setAttribute(id, "vm.vcpu.requestnum", "Boolean", params.get("vm.vcpu.requestnum").toString());
                    grid.setAttribute(id, "vm.memory.requestmem", "Boolean", params.get("vm.memory.requestmem").toString());
                    // The actual memory is reset to the requested memory at the same time.
                    grid.setAttribute(id, "vm.memory.actual", "Boolean", params.get("vm.memory.requestmem").toString());
                    grid.setAttribute(id, "vm.memory.maxmem", "Boolean", params.get("vm.memory.maxmem").toString());
                    grid.setAttribute(id, "vm.vcpu.elasticrate", "Real", String.valueOf(rate));

                } else {
                    grid.setAttribute(id, "vm.elastic", "Boolean", params.get("vm.elastic").toString());
                }

            }

            // ## vm.qemu.type 镜像类型
            if (params.containsKey("vm.qemu.type")) {
                ResParamUtil.checkEnumParam("镜像类型", params.get("vm.qemu.type"), "common,parent");

                String old_qumuType = vmInfo.get("vm.qemu.type");
                // 设置虚拟机是否为模板镜像
                if ("common".equals(old_qumuType) && "parent".equals(params.get("vm.qemu.type"))) {
                    // 普通镜像转模板镜像
                    VmInfoModify.tempToParentQemu(vmInfo);
                } else if ("parent".equals(old_qumuType) && "common".equals(params.get("vm.qemu.type"))) {
                    // 模板镜像转普通镜像
                    VmInfoModify.parentToTempQemu(vmInfo);
                }
                grid.setAttribute(id, "vm.qemu.type", "String", params.get("vm.qemu.type").toString());
            }

            // 写入系统日志
            SystemLogUtil.saveLog(params.get("handlers"), id, resName, params.get("handlers_ip"), "修改虚拟机信息", "实际参数：" + params.toString() + ";修改前虚拟机信息:" + vmInfo.toString(),
                    "0", "", "");

            // The commit comes after the success log, so a failure while saving the log also rolls
            // back.
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("修改虚拟机信息业务层异常", e);
            // 写入系统日志
            String errorInfo = null;
            // The exception message is preferred; a null message falls back to the full stack
            // trace in the log.
            if (e.getMessage() != null) {
                errorInfo = e.getMessage();
            } else {
                errorInfo = SystemUtil.getStackTrace(e);
            }
            SystemLogUtil.saveLog(params.get("handlers"), id, resName, params.get("handlers_ip"), "修改虚拟机信息", "实际参数：" + params.toString(), "1", "", errorInfo);
            // Only the message is passed on; the original exception is not attached.
            throw new SystemException(e.getMessage());
        }
        // On success this method always returns null.
        return null;
    }

}

/*
 * Validates a request to change a VM's virtual CPU settings and builds the map of attributes to
 * store. It reads the VM record and its cluster record through the grid service. It then checks,
 * in order, the VM's state and elastic flag, the maximum core count, the requested core count and
 * an optional socket/core layout, throwing SystemException at the first rule that fails. The
 * maximum and current core counts are added only when they differ from the stored values; the
 * socket and core fields are always put. A running VM may only gain cores, and the host must have
 * room for the added cores.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmCpu {
    private static final Logger logger = LoggerFactory.getLogger(VmCpu.class);

    /**
     * Expects "vm.id", "vm.vcpu.num" and the optional CPU keys as String values, since they are
     * cast or parsed as text. Returns only the attributes to update; callers persist them.
     */
    public static Map<String, Object> checkModifyVcpuParam(Map<String, Object> params) {
        Map<String, Object> updateAttributes = new HashMap<String, Object>();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String vmId = (String) params.get("vm.id");
        Map<String, String> vmInfo = grid.getResInfo(vmId);
        // State must be "0" or "1"; the messages treat "0" as stopped, and later checks allow some
        // changes only while the VM is stopped.
        if (!"1".equals(vmInfo.get("vm.state")) && !"0".equals(vmInfo.get("vm.state"))) {
            throw new SystemException("只有停止或运行状态的虚拟，才能变更CPU");
        }
        if ("true".equals(vmInfo.get("vm.elastic"))) {
            throw new SystemException("虚拟机开启了弹性调度,不能变更CPU");
        }
        String maxnum = null;
        // The cluster's "cluster.config.maxcpucore" caps both the maximum and the requested core
        // counts.
        Map<String, String> clusterInfo = grid.getResInfo(vmInfo.get("vm.clusterid"));
        if (params.containsKey("vm.vcpu.maxnum")) {
            ResParamUtil.checkIntegerParam("虚拟CPU最大可扩展核数", params.get("vm.vcpu.maxnum"));
            maxnum = (String) params.get("vm.vcpu.maxnum");
            if (Integer.parseInt(maxnum) < 1) {
                throw new SystemException("虚拟CPU最大可扩展核数,必须为正整数");
            }

            if (Integer.parseInt(maxnum) > Integer.parseInt(clusterInfo.get("cluster.config.maxcpucore"))) {
                throw new SystemException("虚拟CPU最大可扩展核数,不能大于集群配置cpu最大核数");
            }
            if (!maxnum.equals(vmInfo.get("vm.vcpu.maxnum"))) {
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只有虚拟机停止状态，才能变更CPU最大可扩展核数");
                }
                updateAttributes.put("vm.vcpu.maxnum", Long.parseLong((String) params.get("vm.vcpu.maxnum")));
            }
        } else {
            // With no new maximum supplied, the stored maximum is used, so the core-count and
            // socket checks below always have a bound to compare against.
            maxnum = vmInfo.get("vm.vcpu.maxnum");
        }

        ResParamUtil.checkIntegerParam("虚拟CPU核数", params.get("vm.vcpu.num"));
        String newCpuNum = (String) params.get("vm.vcpu.num");
        // Example: a maximum of 8 with a request of 10 fails here, before the positive-number and
        // cluster checks run.
        if (Integer.parseInt(maxnum) < Integer.parseInt(newCpuNum)) {
            throw new SystemException("虚拟CPU核数,不能大于虚拟CPU最大可扩展核数");
        }
        if (Integer.parseInt(newCpuNum) < 1) {
            throw new SystemException("虚拟CPU核数,必须为正整数");
        }
        if (Integer.parseInt(newCpuNum) > Integer.parseInt(clusterInfo.get("cluster.config.maxcpucore"))) {
            throw new SystemException("虚拟CPU核数,不能大于集群配置cpu最大核数");
        }

        String socketNum = null;
        String socketCoreNum = null;
        // If neither layout key is sent, both fields are written as empty strings, which clears
        // any stored layout.
        if (!params.containsKey("vm.vcpu.socket.num") && !params.containsKey("vm.vcpu.core.num")) {
            updateAttributes.put("vm.vcpu.socket.num", "");
            updateAttributes.put("vm.vcpu.core.num", "");
        } else {
            ResParamUtil.checkIntegerParam("CPU插槽数", params.get("vm.vcpu.socket.num"), 1, 8);
            ResParamUtil.checkIntegerParam("每插槽核数", params.get("vm.vcpu.core.num"), 1, 32);

            socketNum = params.get("vm.vcpu.socket.num").toString();
            socketCoreNum = params.get("vm.vcpu.core.num").toString();
            // Sending the same socket and core values to a running VM is allowed; only a real
            // layout change needs a stopped VM.
            if ((!socketNum.equals(vmInfo.get("vm.vcpu.socket.num")) || !socketCoreNum.equals(vmInfo.get("vm.vcpu.core.num")))) {
                if (!"0".equals(vmInfo.get("vm.state"))) {
                    throw new SystemException("只有虚拟机停止状态，才能变更CPU架构");
                }
            }
            // Example: 2 sockets × 4 cores = 8 passes when the maximum is 8; 2 × 3 = 6 fails.
            if ((Integer.parseInt(socketNum) * Integer.parseInt(socketCoreNum)) != Integer.parseInt(maxnum)) {
                throw new SystemException("虚拟机CPU插槽数与每插槽核数的乘积必须等于虚拟机最大可扩展数");
            }
            updateAttributes.put("vm.vcpu.socket.num", Long.parseLong(params.get("vm.vcpu.socket.num").toString()));
            updateAttributes.put("vm.vcpu.core.num", Long.parseLong(params.get("vm.vcpu.core.num").toString()));
        }

        if (socketNum != null && (Integer.parseInt(socketNum) * Integer.parseInt(socketCoreNum)) < Integer.parseInt(maxnum)) {
            throw new SystemException("'CPU插槽数'与'每插槽核数'乘集必须大于或等于CPU最大可扩展核数");
        }


        // The lock is checked only after every parameter rule has passed.
        DataUtil.checkVmLocked(vmInfo);
        // Compares the raw request value with the stored string, so the attribute is written only
        // when the text differs.
        if (!params.get("vm.vcpu.num").equals(vmInfo.get("vm.vcpu.num"))) {
            updateAttributes.put("vm.vcpu.num", Long.parseLong(newCpuNum));
            if ("1".equals(vmInfo.get("vm.state"))) {
                // Example: stored 4, new 6 gives 2 extra cores to check against the host; new 2
                // gives -2 and is rejected, because a running VM cannot lose cores.
                long addVcpuNum = Long.parseLong(newCpuNum) - Long.parseLong(vmInfo.get("vm.vcpu.num"));
                if (addVcpuNum < 0) {
                    throw new SystemException("不支持虚拟CPU核数在线减小");
                } else {
                    // Only CPU capacity is checked; the memory argument is 0.
                    DataUtil.checkHostResEnough(addVcpuNum, 0L, null, vmInfo.get("vm.hostid"));
                }
            }
        }


        return updateAttributes;
    }
}

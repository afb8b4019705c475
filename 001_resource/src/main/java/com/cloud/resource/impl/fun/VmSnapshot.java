/*
 * Static helpers for VM snapshots, each reading resource data through the IGridData service looked
 * up from Activator on every call. getSnapshotHostId picks the host for a snapshot operation: a
 * running VM's current host; otherwise the host logged for the latest successful snapshot-creation
 * step, checked for a live session and against the VM's host binding; otherwise the stored host
 * id. checkNameLimitParam validates a name with isMatch and a length limit, then optionally looks
 * for a duplicate. genSnapname draws three-digit names until one is unused for the VM, and
 * getFileSnapRootName walks parent links to the end of a snapshot chain.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is VmSnapshot functions module,used for a VM
 */
public class VmSnapshot {
    //日志记录器
    private static final Logger logger = LoggerFactory.getLogger(VmSnapshot.class);

    /**
     * get snapshot host id by vm
     *
     * @param vmId
     * @return
     */
    public static String getSnapshotHostId(String vmId)
    {
        //获取数据服务，用于获取虚拟机数据
        String snapHostId = "";
        try {
            IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
            //针对 如果该虚拟机有快照，快照主机 vm.hostid不一致
            // 根据vmId查询资源信息
            Map<String, String> vmInfo = grid.getResInfo(vmId);
            // State "1" with a non-empty vm.hostid counts as running; any other state, or a
            // running VM with no host id, falls through to the log lookup.
            if ("1".equals(vmInfo.get("vm.state")) && vmInfo.get("vm.hostid") != null&& !"".equals(vmInfo.get("vm.hostid"))) {
                //运行状态返回vm.hostid
                return vmInfo.get("vm.hostid");
            } else {
                //停止运行状态
                String sql ="select run.run_host from cloud_system_log log,jobrunstep run where run.startid=log.jobstartid and run.step_name='创建快照' and log.obj_id=? and log.operate_result='0' and log.operate_type='创建虚拟机快照'  order by log.record_time desc limit 1";
                // The query returns at most one row, newest by record time, so a size of 1 means a
                // host was found; an empty result leaves snapHostId as "".
                List<Map> resultList = grid.searchData(new Object[]{vmId}, sql);
                //判断是否查询到步骤中运行的主机信息
                if (resultList!=null&&resultList.size() == 1) {
                    snapHostId=(String)resultList.get(0).get("RUN_HOST");
                }
                if(!"".equals(snapHostId)){
                    // 检测快照主机在线状态，运行主机已离线时提示用户
                    if(!MessageManager.checkSession(snapHostId))
                    {
                        // The SystemExceptions thrown in this block are passed on to the caller,
                        // so an unusable snapHostId is not returned.
                        throw new SystemException( "虚拟快照主机'"+snapHostId+"',连接已断开") ;
                    }
                    //获取VM虚拟机绑定主机
                    String vmBindHostId = vmInfo.get("vm.host.bind");
                    //判断虚拟机是否绑定主机
                    if(vmBindHostId!=null&&!"".equals(vmBindHostId)&&!snapHostId.equals(vmBindHostId)){
                        throw new SystemException( "虚拟机绑定主机不是快照主机',请修改绑定或删除已存在的快照后重试!");
                    }
                }else{
                    // With no logged snapshot host, the stored vm.hostid is used even for a
                    // stopped VM; if that is empty too, "" is returned.
                    if (vmInfo.get("vm.hostid") != null&& !"".equals(vmInfo.get("vm.hostid"))) {
                        snapHostId=vmInfo.get("vm.hostid");
                    }
                }
            }
        } catch (SystemException e) {
            // Rethrown so the offline-host and binding messages reach the caller instead of being
            // logged by the generic catch below.
            throw e;
        } catch (Exception e) {
            // Other failures end here, including a missing IGridData service or VM record. The
            // method then returns the value reached so far, which is often "".
            logger.error("寻找快照主机异常:",e);
        }

        return snapHostId;
    }
    /**
     * 检查快照名称参数是否合法
     *
     * @param paramName
     * @param param
     */
    public static void checkNameLimitParam(String paramName, Map<String, String> param, String resType, Boolean isChineseAllow) {
        // The value is always read from "snapshot.name"; paramName only labels the error messages.
        String paramValue = param.get("snapshot.name");
        if (paramValue == null || paramValue.trim().equals("")) {
            throw new SystemException(paramName + ",不能为空") ;
        } else {
            //判断字符 包含中文
            if (!isChineseAllow && !isMatch("[A-Za-z0-9_-]+", paramValue.toString())) {
                throw new SystemException(paramName + ",只能为 字母、数字、下划线、中横杠的组合") ;
            }else if(isChineseAllow&&!isMatch("[A-Za-z0-9\\u4e00-\\u9fa5_-]+", paramValue.toString())) {
                throw new SystemException(paramName + ",只能为中文、 字母、数字、下划线、中横杠的组合") ;
            } else if (paramValue.toString().length() > 100) {
                throw new SystemException(paramName + ",长度不超过100个字符") ;
            } else {
                IGridData gd = (IGridData)Activator.getReferenceService(IGridData.class.getName());
                // The whole param map is the search criteria for resType, and any hit counts as a
                // duplicate; with a null resType no lookup is made.
                if (resType != null) {//用于检查克隆名称、虚拟机节点创建虚拟机名称的
                    List list = gd.searchResByType(param, resType);
                    if (list != null && list.size() > 0) {
                        throw new SystemException(paramName + ":'" + paramValue + "'已存在") ;
                    }
                }
            }
        }
    }
    //匹配参数
    public static boolean isMatch(String regex, String orginal){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        // matches() must cover the whole string, so "ab c" fails "[A-Za-z0-9_-]+" because of the
        // space.
        return matcher.matches();
    }

    /**
     * 自动生成快照名称
     *
     * @param vmId
     * @return
     */
    public static String genSnapname(String vmId) {
        IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());

        String random;
        List<String>  snapshotName;//记录快照名称
        do {
            //生成随机数
            random =((int)(Math.random() * 900) + 100)+"";
            // The VM's snapshot names are re-read on every draw, and the loop ends once the drawn
            // number is not among them.
            List<Map<String, String>> list = grid.searchRes("snapshot.vmid", vmId);
            snapshotName=new ArrayList<String>();
            //获取快照名称
            for(int i=0;i<list.size();i++){
                snapshotName.add(list.get(i).get("snapshot.name"));
            }
            //判断名称是否重复
        } while (snapshotName.contains(random)) ;
        return random;
    }

    //所有快照名称和对应的父名称
    public static String getFileSnapRootName(List<Map<String, String>> vmSnapShotList, String vmId) {
        // Starts at vmId. Each outer pass scans every snapshot for a child of temp, and the first
        // pass matches only direct children of the VM. With [A (parent vmId), B (parent A)], pass
        // 0 sets A and pass 1 sets B, so B is returned. When a node has several children, the last
        // one in list order wins. If no snapshot has vmId as its parent, vmId is returned.
        String temp = vmId;

        for (int i = 0; i < vmSnapShotList.size(); ++i) {
            for (Map<String, String> snapShot : vmSnapShotList) {
                if (i == 0 && vmId.equals(snapShot.get("snapshot.parentid"))) {
                    temp = snapShot.get("snapshot.id");
                } else if (i > 0 && temp.equals(snapShot.get("snapshot.parentid"))) {
                    temp = snapShot.get("snapshot.id");
                }
            }
        }

        return temp;
    }
}

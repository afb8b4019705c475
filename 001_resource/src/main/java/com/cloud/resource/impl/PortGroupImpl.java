/*
 * Manages port groups (subnets) stored as resources in a grid store, which is reached through the
 * Activator service registry. It can search them, create, modify and delete them, and list the VMs
 * whose vnics point at a port group. The create, modify and delete methods each take a transaction
 * from DatabaseUtil, validate input with ResParamUtil, write through IGridData, save a success log
 * and commit. On any exception they roll back, save a failure log holding the message or the stack
 * trace, and throw SystemException. Creating a port group marks its VLAN resource (id is bridge id
 * + "_" + vlan id) as used, and deleting it clears that flag again.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IPortGroup;
import com.cloud.resource.IVm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.PortGroupUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; each call looks up the services it needs from Activator.
 */
public class PortGroupImpl implements IPortGroup {
	private static final Logger logger = LoggerFactory.getLogger(PortGroupImpl.class);

	/**
	 * Returns a map whose "result" key holds the portgroup rows, after DataUtil has added names to
	 * them. If either paging key is present, the grid's page search fills the map and may add
	 * other keys. Otherwise a like-search runs over the remaining params.
	 */
	@Override
	public Map searchPortGroups(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

		Map<String, Object> resMap = new HashMap<String, Object>();
		// The caller keys are read before the else branch removes them from params, so the failure
		// log can still record who made the call.
		Object handlers = params.get("handlers");
		Object handlersIp = params.get("handlers_ip");
		try {
			if (params.containsKey("page.startnum") || params.containsKey("page.everypagenum")) {
				resMap = grid.searchResForPage(params, "portgroup");
			} else {
				// These keys are taken out of the caller's own params map before it is passed to
				// searchResBylike, so they are not sent along with the search terms.
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>> list = grid.searchResBylike(params, "portgroup");
				resMap.put("result", list);
			}
			// Both branches leave the raw rows under "result", and here they are replaced by the
			// enriched list.
			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");
			resMap.put("result", DataUtil.addNametoResInfo(resList));
			return resMap;
		} catch (Exception e) {
			logger.error("查询子网业务层异常：", e);
			// 系统日志
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlersIp, "查询子网", "实际参数：" + params.toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * On success returns {"result": {"portgroup.id": newId}}. All parameter checks and the VLAN
	 * lookup run before trans.start().
	 */
	@Override
	public Map<String, Object> addPortGroup(Map params) {
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// 参数有效性验证
			ResParamUtil.checkNameLimitParam("子网名称", params.get("portgroup.name"), "portgroup");
			ResParamUtil.checkLenthParam("子网描述", params.get("portgroup.desc"));
			ResParamUtil.checkResId("所属虚拟交换机", params.get("portgroup.vswitchid"));
			ResParamUtil.checkResId("网桥名称", params.get("portgroup.bridgeid"));

			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

			// Builds the resource id of the VLAN record under the given bridge. For example,
			// bridge "br0" with vlan "100" gives "br0_100". The value is only used inside the two
			// vlanid branches.
			String vlanId = params.get("portgroup.bridgeid") + "_" + params.get("portgroup.vlanid");
			// 当绑定了vlan时确认指定网桥下vLAN id是否存在
			if (params.containsKey("portgroup.vlanid")) {
				Map<String, String> map = grid.getResInfo(vlanId);
				// A VLAN that has no stored attributes counts as missing, the same as a null
				// lookup.
				if (map == null || map.isEmpty()) {
					throw new SystemException("网桥" + params.get("portgroup.bridgeid") + "的VLAN号"
							+ params.get("portgroup.vlanid") + "不存在");
				}

			}
			// The transaction starts only after validation has passed.
			trans.start();
			String id = grid.addRes((String) params.get("portgroup.name"), "portgroup",
					(String) params.get("portgroup.desc"));
			grid.setAttribute(id, "portgroup.vswitchid", "String", params.get("portgroup.vswitchid").toString());
			grid.setAttribute(id, "portgroup.bridgeid", "String", params.get("portgroup.bridgeid").toString());
			if (params.containsKey("portgroup.vlanid")) {
				grid.setAttribute(id, "portgroup.vlanid", "String", params.get("portgroup.vlanid").toString());
				// 标记vlan已被使用
				grid.setAttribute(vlanId, "vlan.isused", "Boolean", "true");
			}
			SystemLogUtil.saveLog(params.get("handlers"), id, params.get("portgroup.name"),
					params.get("handlers_ip"), "创建子网", "实际参数：" + params.toString(), "0", "", "");
			Map<String, Object> resultMap = new HashMap<String, Object>();
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("portgroup.id", id);
			resultMap.put("result", dataMap);
			// The success log is saved before the commit, so it is written while the transaction
			// is still open.
			trans.commit();
			return resultMap;

		} catch (Exception e) {
			trans.rollback();
			logger.error("创建子网业务层异常:", e);
			// 记录系统日志
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", params.get("portgroup.name"),
					params.get("handlers_ip"), "创建子网", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * resName is set to the value that checkResId returns for the id. It is compared with any
	 * requested new name and is written to both logs.
	 */
	@Override
	public Map<String, String> modifyPortGroup(Map params) {

		// Starts as "" so the failure log has a name even when checkResId throws.
		String resName = "";
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

			resName = ResParamUtil.checkResId("子网编号", params.get("portgroup.id"));

			String id = (String) params.get("portgroup.id");
			if (params.containsKey("portgroup.name")) {
				// The name check and write run only when the name actually changes. Sending back
				// the current name does nothing.
				if (!resName.equals(params.get("portgroup.name"))) {
					ResParamUtil.checkNameLimitParam("子网名称", params.get("portgroup.name"), "portgroup");
					grid.setAttribute(id, "portgroup.name", "String", params.get("portgroup.name").toString());
				}
			}

			if (params.containsKey("portgroup.desc")) {
				ResParamUtil.checkLenthParam("子网描述", params.get("portgroup.desc"));
				grid.setAttribute(id, "portgroup.desc", "String", params.get("portgroup.desc").toString());
			}

			SystemLogUtil.saveLog(params.get("handlers"), params.get("portgroup.id"), resName,
					params.get("handlers_ip"), "修改子网信息", "实际参数：" + params.toString(), "0", "", "");
			trans.commit();
			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改子网信息业务层异常:", e);
			// 记录系统日志
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("portgroup.id"), resName,
					params.get("handlers_ip"), "修改子网信息", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Steps in order: validate the id, load the stored attributes, refuse the default port group,
	 * refuse if any vnic still references it, release its VLAN, delete the resource and its IP
	 * records, log, commit.
	 */
	@Override
	public Map<String, String> deletePortGroup(Map params) {
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		// Declared outside the try so the catch can log the port group name once it has been
		// loaded, and "" before that.
		Map resInfo = null;
		try {
			trans.start();
			// 对表数据进行操作
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

			// 参数有效性验证
			ResParamUtil.checkResId("子网编号", params.get("portgroup.id"));
			resInfo = grid.getResInfo((String) params.get("portgroup.id"));
			// 校验default_portgroup不允许删除
			if ("default_portgroup".equals((String) params.get("portgroup.id"))) {
				throw new SystemException("不允许删除默认子网");
			}
			// 校验占用情况
			List vnics = grid.searchAttribute("vnic.portgroupid", params.get("portgroup.id").toString());
			// Any vnic whose vnic.portgroupid matches blocks the delete, because the port group is
			// still in use.
			if (vnics != null && vnics.size() > 0) {
				throw new SystemException("该子网已被虚拟机使用，禁止删除");
			}
			// 释放vLAN引用
			if (resInfo.containsKey("portgroup.vlanid")) {
				String bridgeId = (String) resInfo.get("portgroup.bridgeid");
				String vlanId = bridgeId + "_" + resInfo.get("portgroup.vlanid");
				grid.setAttribute(vlanId, "vlan.isused", "Boolean", "false");
			}
			// 删除表数据
			grid.deleteResInfo(params.get("portgroup.id").toString());
			// Removes the port group's IP records through PortGroupUtil once the resource itself
			// is deleted.
			PortGroupUtil.deletePortGroupIp((String) params.get("portgroup.id"));
			// 记录操作日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("portgroup.id"),
					resInfo.get("portgroup.name"), params.get("handlers_ip"), "删除子网",
					"实际参数：" + params.toString(), "0", "", "");
			trans.commit();
			return null;

		} catch (Exception e) {
			trans.rollback();
			logger.error("删除子网业务层异常:", e);
			// 记录系统日志
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("portgroup.id"),
					(resInfo != null ? resInfo.get("portgroup.name") : ""), params.get("handlers_ip"),
					"删除子网", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());

		}
	}

	/**
	 * Works in one of two modes. With VM filter or order keys, it hands a list of VM ids to
	 * IVm.search. Without them, it reads the VMs' attribute rows directly, with optional paging.
	 */
	@Override
	public Map<String, Object> searchVmsByPortgroup(Map params) {
		IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		 // 定义转换内容
        Map<String, Object> resMap = new HashMap<String, Object>();

        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        String portGroupId = (String) params.get("portgroup.id");
        String startnum = (String) params.get("page.startnum");
        String everypagenum = (String) params.get("page.everypagenum");

        List<Map> resIdMaplist = new ArrayList<Map>();
        try {
            // 找出该子网关联的所有虚拟机id
            ResParamUtil.checkResId("子网编号", params.get("portgroup.id"));
            // Self-join on modelattribute: m1 is a vnic row whose portgroupid equals the
            // parameter, and m2 is the same vnic's vmid row. DISTINCT returns each VM once, and
            // the alias makes the key "ID".
            String sql = "select distinct m2.attrvalue id from modelattribute m1,modelattribute m2 where m1.id=m2.id "
                    + "and m2.attrname='vnic.vmid' and m1.attrname='vnic.portgroupid' and m1.attrvalue=?";
            // 如果有搜索条件，则用子网关联的虚拟机id作为条件交给虚拟机搜索；否则直接按子网关联的虚拟机id查询
            if (params.containsKey("vm.state") || params.containsKey("search.orderby") || params.containsKey("vm.name")
                    || params.containsKey("vm.ips") || params.containsKey("vm.creator")) {
                // 先拿到portgroup对应的所有id
                db.setSQL(sql);
                db.setParameters(new Object[] { portGroupId });
                resIdMaplist = DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
                StringBuffer pix = new StringBuffer();
                if (resIdMaplist != null && resIdMaplist.size() > 0) {
                    for (Map map : resIdMaplist) {
                        String id = (String) map.get("ID");
                        // Joins the ids with commas. For example, ids a and b give "a,b," and the
                        // trailing comma is cut below.
                        pix.append(id + ",");
                    }
                    String prep = pix.toString();
                    // 去掉最后一个，
                    prep = prep.substring(0, prep.length() - 1);
                    params.put("vm.id", prep);
                    // When no VM is linked, vm.id is not set and portgroup.id stays in params for
                    // IVm.search.
                    params.remove("portgroup.id");

                }
                IVm vm=(IVm) Activator.getReferenceService(IVm.class.getName());
                resMap=vm.search(params);
                return resMap;
            } else {
                if (params.containsKey("page.startnum") || params.containsKey("page.everypagenum")) {
                    // The start must be between 1 and 1000000000, and the page size between 1 and
                    // 30.
                    ResParamUtil.checkIntegerParam("分页起始位置", params.get("page.startnum"), 1, 1000000000);
                    ResParamUtil.checkIntegerParam("每页数量", params.get("page.everypagenum"), 1, 30);
                    // 执行分页查询,并做转换
                    Map pageMap = db.executePageQuery(sql, new Object[] { portGroupId },
                            Integer.parseInt(startnum), Integer.parseInt(startnum) + Integer.parseInt(everypagenum));
                    // The third and fourth arguments above are start and start+size. For example,
                    // start 1 with size 10 passes 1 and 11. The total count is copied to
                    // "dataCount".
                    String count = (String) pageMap.get("count");
                    resIdMaplist = (List<Map>) pageMap.get("result");
                    resMap.put("dataCount", count);

                } else {
                    // 不分页拉取全部数据
                    db.setSQL(sql);
                    db.setParameters(new Object[] { portGroupId });
                    resIdMaplist = DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
                }

            }
            // 根据array去带出所有有效id，一次去查询所有属性

            List<String> resIdList = new ArrayList<String>();
            if (resIdMaplist != null && resIdMaplist.size() > 0) {
                // Adds one placeholder per id, so the ids are bound as parameters. For example,
                // three ids give "?,?,?".
                StringBuffer pix = new StringBuffer();
                for (Map map : resIdMaplist) {
                    resIdList.add((String) map.get("ID"));
                    pix.append("?,");
                }
                String prep = pix.toString();
                prep = prep.substring(0, prep.length() - 1);

                // 用id集合做条件拉取所有属性，并按名称排序
                String searchAttrSql = "select attr.* from modelelement m,modelattribute attr where m.id=attr.id "
                        + "and attr.id in(" + prep + ") order by m.name, attr.id";
                db.setSQL(searchAttrSql);

                db.setParameters(resIdList.toArray());
                List<Map> rsList = DataObjectHelper.convertMapWithList(db.executeOnlineQuery());

                // 把属性行转换为对象列表
                List<Map<String, String>> resList = this.transAttrsToObjectMapList(rsList);
                resMap.put("result", DataUtil.addNametoResInfo(resList));
                return resMap;
            }
            // No linked VM ids gives an empty result list, and the method returns after the
            // finally block.
            resMap.put("result", new ArrayList<Map>());

        } catch (Exception e) {
            logger.error("查询子网关联虚拟机业务层异常：", e);
            // 记录系统日志
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询子网",
                    "实际参数：" + params.toString(), "1", "", errorInfo);

            throw new SystemException(e.getMessage());
        } finally {
            // Runs on every path, including the return after delegating to IVm.
            if (db != null) {
                db.close();
            }
        }
        return resMap;
	}
	   /**
	    * Folds attribute rows (ID, ATTRNAME, ATTRVALUE) into one map per run of equal IDs. For
	    * example, rows (a,name,x), (a,state,y), (b,name,z) give [{name:x, state:y}, {name:z}]. If
	    * rows with the same id are not next to each other, they become separate maps. Each map
	    * holds only the attribute pairs, not the ID column.
	    */
	   private List transAttrsToObjectMapList(List<Map> list) {
	        List resList = new ArrayList();
	        String crrentId = null;
	        HashMap crrentMap = new HashMap();
	        for (Map map : list) {
	            if (crrentId == null) {
	                crrentId = (String) map.get("ID");
	            }
	            // 判断是否跟前面相等
	            if (crrentId.equals(map.get("ID"))) {
	                crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
	                continue;
	            } else {
	                // An ID change closes the current map and starts a new one with this row.
	                resList.add(crrentMap); // 此时需要把已有的对象加入列表
	                crrentMap = new HashMap();
	                crrentId = (String) map.get("ID");
	                crrentMap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
	            }
	        }
	        // Adds the last open map, which the loop never adds. An empty input gives an empty
	        // list.
	        if (crrentMap != null && crrentMap.size() > 0 && list.size() > 0) {
	            resList.add(crrentMap);
	        }
	        return resList;
	    }

}

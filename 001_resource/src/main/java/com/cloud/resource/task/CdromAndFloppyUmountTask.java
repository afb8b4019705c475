/*
 * When run between 02:00 and 04:59 while MessageManager has at least one session, finds VMs whose
 * last successful CD or floppy mount was logged more than three days ago and detaches their images
 * through the CD and floppy services. Services are looked up lazily and kept across runs, and a
 * failure on one device is logged without stopping the loop.
 */
package com.cloud.resource.task;

import com.cloud.resource.IVmCd;
import com.cloud.resource.IVmFloppy;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IGridData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每天检测挂载光盘影像超过三天的虚拟机，自动解除光驱和软驱
 *
 */
public class CdromAndFloppyUmountTask extends TimerTask{

	public static final Logger logger = LoggerFactory.getLogger(CdromAndFloppyUmountTask.class);
	
	IGridData grid=null;
	IVmCd vmCd=null;
	IVmFloppy vmFloppy=null;
	
	/**
	 * Returns each VM once if its latest successful CD or floppy mount was logged more than three
	 * days ago.
	 */
	public static String queryVmlastMountCdromTimeSql="SELECT OBJ_ID FROM CLOUD_SYSTEM_LOG WHERE (OPERATE_TYPE = '挂载光盘镜像' OR OPERATE_TYPE = '挂载软盘镜像') "+
			" AND OPERATE_RESULT = '0' GROUP BY OBJ_ID "+
			" HAVING DATEDIFF(NOW(),MAX(RECORD_TIME))>3 ORDER BY MAX(RECORD_TIME) DESC";
	@Override
	public void run() {
		try{
			if (MessageManager.sessionMap.isEmpty()) {
				return;
			}
			Calendar calendar = Calendar.getInstance();
			int curHour = calendar.get(Calendar.HOUR_OF_DAY);
			// Hours 2 to 4 inclusive, so the window runs from 02:00 to 04:59 local time.
			if(!(curHour>=2 && curHour<=4)) {
				return;
			}
			getRefrenceService();
			List<Map> vmList = grid.searchData(null, queryVmlastMountCdromTimeSql);
			for(Map vm : vmList){
				String vmId = (String) vm.get("OBJ_ID");
				Map<String, String> vmMap = grid.getResInfo(vmId);
				// VMs that still appear in the log but have no resource data are skipped.
				if(vmMap == null || vmMap.isEmpty()) {
					continue;
				}
				Map<String, Object> params = new HashMap<String, Object>();
				if(!ResParamUtil.isNullOrEmpty(vmMap.get("vm.cdrom.imageid"))){
					//存在光盘镜像
					try {
						String imageFileName = (String) grid.getAttibuteValue(
								vmMap.get("vm.cdrom.imageid"), "image.filename");
						// Images whose file name has this prefix stay mounted, and continue also
						// skips the floppy check for this VM.
						if (imageFileName!=null&&imageFileName.startsWith("StarMotion")) {//SM PE光驱不解绑定
							continue;
						}
						params.put("vm.id", vmId);
						params.put("handlers", "system");
						vmCd.removeImage(params);
					} catch (Exception e) {  // 有关联的光驱镜像则解除
						logger.error("解除虚拟机光驱镜像异常, vmId=" + vmId, e);
					}
				}
				if(!ResParamUtil.isNullOrEmpty(vmMap.get("vm.floppy.imageid"))){   
					// 有关联的软驱镜像则解除
					try {
						// The params map from the CD branch is reused; both keys are set again
						// with the same values.
						params.put("vm.id", vmId);
						params.put("handlers", "system");
						 vmFloppy.removeImage(params);
					} catch (Exception e) {
						logger.error("解除虚拟机软驱镜像异常, vmId=" + vmId, e);
					}
				}
			}
		}catch(Exception e){
			logger.error("自动解除虚拟机72小时未解除的光驱和软驱挂载异常", e);
		}
	}
	
	private void getRefrenceService() {
		if (grid == null) {
			grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		}
		if (vmCd == null) {
			vmCd = (IVmCd) Activator.getReferenceService(IVmCd.class.getName());
		}
		if(vmFloppy == null) {
			vmFloppy = (IVmFloppy) Activator.getReferenceService(IVmFloppy.class.getName());
		}
	}
}

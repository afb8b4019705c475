/*
 * Helpers for VM disk backups. They pick a random three-digit backup name not yet used by the VM's
 * existing backups, validate a name's characters and length (one variant also checks uniqueness
 * among resources of a type), and form a backup id from a disk id and a name. Every check reports
 * failure by throwing SystemException.
 */
package com.cloud.resource.impl.fun;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VmBackup {
	//获取备份随机名字
	public static String getBackupName( String vmId){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		
		List<String> oldBackupNames = new ArrayList<String>();
		// Collects backup.name from every backup resource whose backup.vmid matches.
		List<Map<String,String>> oldBackups =  grid.searchRes("backup.vmid", vmId);
		for (Map<String, String> disk : oldBackups) {
			String backupName = disk.get("backup.name");
			oldBackupNames.add(backupName);
		}
		
		String newBackupName = null;
		do{
			SecureRandom rnd = new SecureRandom();
			// nextInt(999) gives 0 to 998. Values below 100 are shifted up by 100, so names fall
			// in 100..998 and always have three digits; for example, 42 becomes 142.
			int randNum = rnd.nextInt(999);
			
			randNum = randNum < 100 ? randNum+100: randNum;
			if(!oldBackupNames.contains(String.valueOf(randNum))){
				newBackupName = String.valueOf(randNum);
				// Returns the first candidate that no existing backup of this VM uses; otherwise
				// draws again.
				return newBackupName;
			}
		}while (newBackupName == null);
		
		return newBackupName;
		
	}
	
	//备份名称判断
	public static void checkBackupNameLimitParam(String paramName,Object paramValue,String resType){
		if (paramValue == null || ((String)paramValue).trim().equals("")) {
			throw new SystemException(paramName + ",不能为空");
		}else{
			if (!ResParamUtil.isMatch("[A-Za-z0-9_-]+", paramValue.toString())) {
				throw new SystemException(paramName + ",只能为 字母、数字、下划线、中横杠的组合");
			}else if(paramValue.toString().length() > 10){
				throw new SystemException(paramName + ",长度不超过10个字符");
			}else{
				IGridData gd = (IGridData) Activator.getReferenceService(IGridData.class.getName());
				// The name must also be unused: any resource whose <resType>.name attribute equals
				// the value rejects it.
				List list = gd.searchAttribute(resType +".name", paramValue.toString());
				if(list != null && list.size() > 0 ){
					throw new SystemException(paramName +":'" +paramValue+ "'已存在");
				}
			}	
		}
	}
	
	//备份编号
	public static String getBackupId( String vdiskId, String backupName) {
		if (vdiskId == null ||"".equals(vdiskId.trim())) {
			throw new SystemException("磁盘编号，不能为空");
		} else if (backupName == null ||"".equals(backupName.trim())) {
			throw new SystemException("备份名称，不能为空");
		}else{
			// For example, disk vd1 and name 123 give vd1.bak.123.
			return vdiskId +".bak."+backupName;
		}
	}
	
	/**
	 * Runs the same empty, character and 10-character checks as checkBackupNameLimitParam, without
	 * the uniqueness lookup.
	 */
	public static void checkBackupName(String paramName,Object paramValue){
		if (paramValue == null || ((String)paramValue).trim().equals("")) {
			throw new SystemException(paramName + ",不能为空");
		}else{
			if (!ResParamUtil.isMatch("[A-Za-z0-9_-]+", paramValue.toString())) {
				throw new SystemException(paramName + ",只能为 字母、数字、下划线、中横杠的组合");
			}else if(paramValue.toString().length() > 10){
				throw new SystemException(paramName + ",长度不超过10个字符");
			}
		}
	}
	
}

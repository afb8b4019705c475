/*
 * Timer job that, only during hour 23 and only while some session exists, dumps four
 * starvcenter_db tables to the mirror directory and notifies hosts to back up. The work needs the
 * first database_backup_params value to be "true". It uses the first host with host.dbnode.state 1
 * as the dump source and requires the mirror directory to be an NFS mount whose server answers
 * showmount. Before dumping it prunes old .sql files. allinoneDeploy, set from the number of
 * control nodes, decides whether sendBackUpDataBaseListener posts anything.
 */
package com.cloud.resource.task;

import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.MessageManager;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.grid.gridinfo.impl.Activator;
import com.system.IGlobalParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库定时备份任务
 *
 */
public class ScheduleBackUpDatabaseTask extends TimerTask {
	
	public static final Logger log = LoggerFactory.getLogger(ScheduleBackUpDatabaseTask.class);
	
	public static SimpleDateFormat  sdf =  new SimpleDateFormat("HH");
	
	/**
	 * Public and static, so it holds the value from the latest 23:00 run: true only when exactly
	 * one control node exists.
	 */
	public static boolean allinoneDeploy = false;
	
	ISysCode syscode = null;
	IGridData grid =null;
	IGlobalParameter global = null;
	
	@Override
	public void run() {
		try {
			// With no open session, the whole run is skipped, backup included.
			if(MessageManager.sessionMap.isEmpty()) {
				return;
			}
			int currentHour= Integer.parseInt(sdf.format(new Date()));
			//目前规定只有23点的时候的允许做定时备份
			if(currentHour != 23){
				return;
			}
			getRefrenceService();
			//只有一个控制节点时视为all in one环境
			List<Map<String,String>> hostCtrNodeList = grid.searchResByAttrname("host.ctrnode.state");
			if(hostCtrNodeList!=null && hostCtrNodeList.size()==1) {
				// Recomputed on every run from the current number of control nodes.
				allinoneDeploy = true;
			} else {
				allinoneDeploy = false;
			}
			
			List<Map> codeInfo = syscode.getSysCodeList("database_backup_params");
			if(codeInfo!=null && !codeInfo.isEmpty() && "true".equals(codeInfo.get(0).get("VALUE"))) {
				Map<String,String> param = new HashMap<String, String>();
				param.put("host.dbnode.state", "1");
				List<Map<String,String>> hostList = grid.searchResByType(param, "host");
				String connnectIp = "";
				if(hostList!=null && !hostList.isEmpty()) {
					//获取数据库节点的IP
					connnectIp = hostList.get(0).get("host.register.address");
				}
				//检查镜像存储是否在线
				boolean isOnline = checkMirrorStorageOnline();
				if(isOnline) {
					//删除存储目录下超过5天的备份文件
					cleanBackupSqlFile();
					String path = "/var/opt/epcloud/agent/files/mirrors/starvcenter_db_backup";
					File backupDir = new File(path);
					if (!backupDir.exists()) {
						backupDir.mkdir();
					}
					if(!"".equals(connnectIp)) {
						// The timestamp in the name gives each nightly dump its own file.
						String ctime = DateFormatUtils.format(new Date(), "yyyy-MM-dd_HH:mm:ss");
						//备份starvcenter_db数据库下的表 modelattribute modelelement modelrelation ip_info 
						String backupStarVcenterName = path+File.separator+ "model_"+ctime+".sql";
						// The IP is passed through shellQuote. The password (setting db.password) goes
						// in an option file that only this user can read, not on the command line.
						// The mysqldump run gets a 300000 ms (5 min) timeout.
						Path optionFile = Files.createTempFile("mysqldump", ".cnf");
						try {
							// Backslashes are doubled and the value is double-quoted so the
							// option-file parser reads the password literally.
							Files.write(optionFile, ("[client]\npassword=\"" + global.getProperty("db.password", "").replace("\\", "\\\\")
									+ "\"\n").getBytes(StandardCharsets.UTF_8));
							String backupStarVcenterCmd  = "mysqldump --defaults-extra-file="+shellQuote(optionFile.toString())+" -uepcloud  -h"+shellQuote(connnectIp)+" -P3306  --single-transaction  "
									+ "starvcenter_db modelattribute modelelement modelrelation ip_info"+" > "+backupStarVcenterName;
							RunCommandUtil.exec(backupStarVcenterCmd, 300000L);
						} finally {
							// The finally removes the password file even when the dump throws.
							Files.delete(optionFile);
						}
					}
				
				}
			
				// Notification runs even when the storage is offline and no dump was taken.
				if(!"".equals(connnectIp)) {
					//通知主机进行数据库备份
					sendBackUpDataBaseListener(connnectIp);
				}
			}
		}catch(Exception e) {
			log.error("定时任务备份starvcenter_db元数据库表出错",e);
		}
		
	}
	
	/**
	 * all in one 环境下通知非控制节点备份mariadb增量文件
	 */
	public void sendBackUpDataBaseListener(String connnectDbIp) {
		// Posts only in an all-in-one deployment. Each host with no host.ctrnode.state value and a
		// live session gets a BACKUPDB_EVENT targeted at its ID, carrying hostId and connnectIp.
		try {
			List<Map<String, String>> hosts = grid.searchResBylike(new HashMap<String, String>(), "host");
			if(allinoneDeploy) {
				//通知有会话的非控制节点进行增量备份
				for (Map<String, String> host : hosts) {
					if(ResParamUtil.isNullOrEmpty(host.get("host.ctrnode.state")))
						if(MessageManager.checkSession(host.get("host.id"))) {
							Map<String, Object> context = new HashMap<String, Object>();
							context.put("hostId", host.get("host.id"));
							context.put("connnectIp",connnectDbIp);
							BaseEventObject eventObject = new BaseEventObject("BACKUPDB_EVENT", new HashMap<String, Object>());
							BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
							eventObject.setContext(context);
							eventObject.setTargetID(host.get("host.id"));
							log.error("执行数据库增量备份主机为["+host.get("host.id")+"]");
							eventUtilInstance.postEvent(eventObject);
							
						}
				}
				return;
			}
		}catch(Exception e2) {
			log.error("控制服务通知计算节点备份数据库事件异常:",e2);
		}
	}
	
	/**
	 * 清理starvcenter_db备份目录下超过5天的SQL文件
	 */
	public void cleanBackupSqlFile() {
		try {
			File file = new File("/var/opt/epcloud/agent/files/mirrors/starvcenter_db_backup");
			long currenttime= System.currentTimeMillis();
			File[] sqlFileList = file.listFiles();
			if(sqlFileList!=null) {
				for(File sqlFile : sqlFileList) {
					if(sqlFile.getName().endsWith(".sql")) {
						//文件修改时间超过5天，则删除
						if(((currenttime-sqlFile.lastModified())/(1000*60*60)) > 120) {
							sqlFile.delete();
						}
					}
				}
			}
			
		}catch(Exception e) {
			log.error("清除starvcenter_db一周前备份表sql文件出错",e);
		}
	}
	
	/**
	 * 检查挂载目录是否是nfs网络文件系统
	 * @return true:如果是则说明镜像存储在线
	 */
	public boolean checkMirrorStorageOnline() {
		// Reads the mount source as server:/path, and ":/" must sit at index 7 or later. For
		// nfshost1:/export the server is nfshost1, and showmount -e must then print "Export list
		// for" with no error text. A timeout from either command returns false.
		String nfsSeverIp = null;
		String CMD_GETNFSSERVER_IP = "mount -l -t nfs,nfs4 | grep  /var/opt/epcloud/agent/files/mirrors |awk '{print $1}'";
		Map<String, Object> result = RunCommandUtil.exec(CMD_GETNFSSERVER_IP, 5000L);
		if ("true".equals(result.get("istimeout"))) {
			return false;
		} else {
			String stdout = (String) result.get("stdout");
			if (stdout != null && stdout.indexOf(":/") >= 7) {
				nfsSeverIp = stdout.substring(0, stdout.indexOf(":/"));
				//判断NFS服务端是否有导出目录
				String CMD_SHOWMOUNT ="showmount -e "+nfsSeverIp;
				result = RunCommandUtil.exec(CMD_SHOWMOUNT, 5000L);
				if ("true".equals(result.get("istimeout"))) {
					return false;
				} else {
					stdout = (String) result.get("stdout");
					if (stdout != null && (stdout.indexOf("error")>0 || stdout.indexOf("ERROR")>0)) {
						return false;
					} 
					if(stdout!=null && stdout.indexOf("Export list for")<0) {
						return false;
					}
					return true;
				}
			}else {
				return false;
			}
		}
	}
	
	/**
	 * Each embedded single quote becomes '\'' so the shell reads the value literally: a'b becomes
	 * 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	private void getRefrenceService() {
		if(grid ==null) {
			grid = (IGridData) Activator.getService(IGridData.class.getName());
		}
		if(syscode == null) {
			syscode = (ISysCode) Activator.getService(ISysCode.class.getName());
		}
		if(global==null) {
			global = (IGlobalParameter) Activator.getService(IGlobalParameter.class.getName());
		}
	}

}

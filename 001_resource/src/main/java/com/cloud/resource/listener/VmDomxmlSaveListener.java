/*
 * Saves a VM's libvirt domain XML to a file named after the VM and host under the shared mirrors
 * directory. Before writing, checkMirrorStorageOnline confirms the NFS mount behind that directory
 * is served. If it is not online, nothing is written. Old files for the VM are deleted before the
 * new one is created, so the latest save replaces earlier ones.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明  异步保存vmdomxml监听器
 * </pre>
 */
public class VmDomxmlSaveListener implements BaseEventListener {
	public static final Logger log = LoggerFactory
			.getLogger(VmDomxmlSaveListener.class);

	private IGridData grid = null;

	/**
	 * Returns null in all cases; failures are only logged, and the writer is closed in finally.
	 */
	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		FileWriter writer = null;
		try {
			if (grid == null) {
				grid = (IGridData) Activator
						.getReferenceService(IGridData.class.getName());
			}
			Map<String, Object> content = event.getContext();
			String vmId = (String) content.get("vmId");
			String hostId = (String) content.get("hostId");
			String domXmlString = (String) content.get("domainxml");

			String basePath = "/var/opt/epcloud/agent/files/mirrors/vm_host_domxml";
			File domDir = new File(basePath);
			// mkdir creates only this last directory, so it relies on the mirrors path already
			// existing.
			if (!domDir.exists()) {
				domDir.mkdir();
			}
			// 判断共享存储是否在线
			boolean isOnline = checkMirrorStorageOnline();
			// When the check fails, the event is dropped and any older XML for the VM stays in
			// place.
			if (isOnline) {
				String currentFile = basePath + File.separator + vmId + "_"
						+ hostId + ".xml";
				File domFile = new File(currentFile);
				File[] domFileList = domDir.listFiles();
				if (domFileList != null) {
					// Every file whose name begins with the VM id is removed, whatever host the
					// earlier file was saved for.
					for (File sqlFile : domFileList) {
						if (sqlFile.getName().startsWith(vmId)) {
							sqlFile.delete();
						}
					}
				}
				// The new file is named <vmId>_<hostId>.xml and written with the XML text from the
				// event.
				domFile.createNewFile();
				writer = new FileWriter(domFile);
				writer.write(domXmlString);
				writer.flush();
			}
		} catch (Exception e) {
			log.error("异步保存虚拟机domxml监听器异常:", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					log.error("虚拟机domxml内容写入文件时流关闭异常:", e);
				}
			}
		}
		return null;
	}

	/**
	 * 检查虚拟机存储是否在线
	 * 
	 * @return true:在线 false:不在线
	 */
	public boolean checkMirrorStorageOnline() {
		// 获取NFS存储的IP地址
		String nfsSeverIp = null;
		// The first column of a matching mount line has the form server:/export.
		String CMD_GETNFSSERVER_IP = "mount -l -t nfs,nfs4 | grep  /var/opt/epcloud/agent/files/mirrors |awk '{print $1}'";
		Map<String, Object> result = RunCommandUtil.exec(CMD_GETNFSSERVER_IP,
				5000L);
		if ("true".equals(result.get("istimeout"))) {
			// 命令执行超时，判断此次NFS不在线
			return false;
		}
		String stdout = (String) result.get("stdout");
		if (stdout == null || stdout.indexOf(":/") < 7) {
			// 没有找到NFS服务器IP地址，判断此次NFS不在线
			return false;
		}
		nfsSeverIp = stdout.substring(0, stdout.indexOf(":/"));
		// 判断NFS存储是否正常对外提供服务
		String CMD_SHOWMOUNT = "showmount -e " + nfsSeverIp;
		// Each command has a 5000 ms limit, so the whole check takes at most about 10 seconds.
		Map<String, Object> resultMap = RunCommandUtil.exec(CMD_SHOWMOUNT, 5000L);
		if ("true".equals(resultMap.get("istimeout"))) {
			// 命令执行超时，判断此次NFS不在线
			return false;
		}
		String stdout1 = (String) resultMap.get("stdout");
		// Output that mentions error after its first character counts as offline.
		if ((stdout1 != null) && (stdout1.indexOf("error") > 0
				|| stdout1.indexOf("ERROR") > 0)) {
			// 判断此次NFS不在线
			return false;
		}
		// A served export list must contain this header; output without it counts as offline.
		if ((stdout1 != null) && stdout1.indexOf("Export list for") < 0) {
			// 判断此次NFS不在线
			return false;
		}
		// Reached only when the mount was found and showmount gave no offline sign.
		return true;
	}

}

/*
 * Computes the MD5 of a VM's cached disk file with md5sum and passes that digest to
 * VmTempCacheUtil to cache the VM as a template on the template cache storage.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.VmTempCacheUtil;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 说明  虚拟机缓存监听器
 * </pre>
 */
public class TempVmCacheListener implements BaseEventListener {
	public static final Logger log = LoggerFactory
			.getLogger(TempVmCacheListener.class);

	private IGridData grid = null;

	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		try {
			if (grid == null) {
				grid = (IGridData) Activator
						.getReferenceService(IGridData.class.getName());
			}
			Map<String, Object> content = event.getContext();
			String vmId = (String) content.get("vmId");

			// The disk is expected as <vmId>_vda under the mirrors directory; if it is missing,
			// the event only logs and returns.
			String diskPath = "/var/opt/epcloud/agent/files/mirrors/"
					+ vmId + "_vda";
			File diskFile = new File(diskPath);
			if (!diskFile.exists()) {
				log.error("缓存虚拟机模板时磁盘文件不存在");
				return null;
			}
			// The first field of md5sum output is the hex digest; the command may run for up to
			// 60000 ms.
			Map<String, Object> result = RunCommandUtil.exec("md5sum  "
					+ shellQuote(diskPath) + "  | awk '{print $1}'", 60000L);
			// Trimming removes the newline that ends the shell output.
			String md5String = (String) result.get("stdout");
			VmTempCacheUtil.vmTempCacheToStorage(grid,
			DataUtil.getTemplateCacheStorage(), vmId, md5String.trim());
		} catch (Exception e) {
			log.error("虚拟机模板缓存监听器异常:", e);
		}
		return null;
	}

	/**
	 * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
	 * literally: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}

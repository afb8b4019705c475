package com.cloud.resource.task;

import static com.cloud.resource.Jobs.grid;
import static com.cloud.resource.Jobs.unique;
import static org.junit.Assert.assertEquals;

import com.cloud.resource.Program;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.ISysCode;
import com.system.IGlobalParameter;
import com.updatesite.UpdateSite;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AutoCheckUpdateTaskTest {

	private final ISysCode codes = Program.service(ISysCode.class);

	/**
	 * Maps LABEL to VALUE for each system_version row; if a label repeats, the last row wins.
	 */
	private Map<String, String> versionCodes() {
		Map<String, String> values = new HashMap<String, String>();
		for (Map<?, ?> row : codes.getSysCodeList("system_version")) {
			values.put((String) row.get("LABEL"), (String) row.get("VALUE"));
		}
		return values;
	}

	@Test
	public void storesTheNewerVersionThatTheSiteKnowsAndClearsItOnceCurrent() throws Exception {
		String url = Program.service(IGlobalParameter.class).getProperty("check.update.baseurl", "");
		// Only the host part of the configured URL is replaced; the port is kept, and getPort
		// gives -1 when the URL names none.
		UpdateSite site = new UpdateSite("127.0.0.2", URI.create(url.replace("update-site.example", "127.0.0.2"))
				.getPort(), "9.9.9", "9.9.9: 修复若干问题");
		String host = unique("host_");
		grid().addRes(host, host, "host", "");
		grid().setAttribute(host, "host.agent.version", "String", "1.0.0");
		// The host id serves as both key and value in the session map.
		MessageManager.sessionMap.put(host, host);
		codes.modifySysCode("svc_auto_check_update_enable", "true");
		try {
			new AutoCheckUpdateTask().run();
			assertEquals("9.9.9: 修复若干问题", versionCodes().get("version_info"));
			assertEquals("9.9.9", versionCodes().get("new_version"));

			grid().setAttribute(host, "host.agent.version", "String", "9.9.9");
			new AutoCheckUpdateTask().run();
			assertEquals("", versionCodes().get("version_info"));
			assertEquals("", versionCodes().get("new_version"));
		} finally {
			codes.modifySysCode("svc_auto_check_update_enable", "false");
			MessageManager.sessionMap.remove(host);
			grid().deleteResInfo(host);
			site.stop();
		}
	}
}

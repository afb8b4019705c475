/*
 * Stand-in for the platform's container, which starts the program: reads the settings file, starts
 * Apache Felix embedded (boot delegation to the class path, so the bundle and the web part share
 * classes), starts the platform stand-ins that register as OSGi services (and the job engine's
 * listener of cancelled jobs), installs and starts the
 * resource bundle, then creates the web part's Spring context (com.evnovel.vcenter). It runs until
 * it is stopped.
 */
package com.platform.container;

import com.event.BaseEventUtil;
import com.job.server.services.impl.JobCancelListener;
import com.platform.database.DatabaseUtil;
import com.system.GlobalParameter;
import com.system.IGlobalParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Launcher {

	private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

	private static Launcher running;

	private Felix felix;

	private BaseEventUtil eventUtil;

	private AnnotationConfigApplicationContext webContext;

	/** java com.platform.container.Launcher [settings file] */
	public static void main(String[] args) throws Exception {
		final Launcher launcher = start(args.length > 0 ? args[0] : null);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				launcher.stop();
			}
		});
		launcher.felix.waitForStop(0);
	}

	/** Starts the program once in this JVM (the settings file, or server.properties on the class path). */
	public static synchronized Launcher start(String settingsFile) throws Exception {
		if (running == null) {
			running = new Launcher();
			running.run(settingsFile);
		}
		return running;
	}

	private void run(String settingsFile) throws Exception {
		Properties settings = new Properties();
		File settingsDir = new File(".");
		try (InputStream in = settingsFile != null ? new FileInputStream(settingsFile)
				: Launcher.class.getResourceAsStream("/server.properties")) {
			settings.load(in);
		}
		if (settingsFile != null) {
			settingsDir = new File(settingsFile).getAbsoluteFile().getParentFile();
		}
		DatabaseUtil.init(settings.getProperty("db.url"), settings.getProperty("db.user"),
				settings.getProperty("db.password"));

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();

		context.registerService(IGlobalParameter.class.getName(), new GlobalParameter(settings, settingsDir), null);
		eventUtil = new BaseEventUtil();
		eventUtil.addListener("JOBCANCELLEDEVENT", new JobCancelListener());
		context.registerService(BaseEventUtil.class.getName(), eventUtil, null);
		for (BundleActivator platform : new BundleActivator[] { new com.grid.gridinfo.impl.Activator(),
				new com.communicate.nio.server.Activator() }) {
			platform.start(context);
		}

		String location = settings.getProperty("bundle.location", Class.forName("com.cloud.resource.active.Activator")
				.getProtectionDomain().getCodeSource().getLocation().toString());
		Bundle resource = context.installBundle("reference:" + location);
		resource.start();
		logger.info("资源模块 " + location + " 状态: " + resource.getState());

		webContext = new AnnotationConfigApplicationContext("com.evnovel.vcenter");
		logger.info("管理服务已启动");
	}

	/** The web part's Spring context. */
	public AnnotationConfigApplicationContext getWebContext() {
		return webContext;
	}

	/** The framework's registry. */
	public BundleContext getBundleContext() {
		return felix.getBundleContext();
	}

	public void stop() {
		try {
			webContext.close();
			felix.stop();
			felix.waitForStop(30000);
			eventUtil.shutdown();
		} catch (Exception e) {
			logger.error("停止失败", e);
		}
	}
}

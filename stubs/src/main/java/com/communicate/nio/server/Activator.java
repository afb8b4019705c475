/*
 * Stand-in for the activator of the platform's communication bundle (com.communicate.nio.server):
 * keeps the framework's BundleContext, answers getService from the OSGi registry, reads this
 * server's identity (ServerStart) from the settings, and registers this control node's own agent
 * (at server.ip, named by this machine's short host name) as a host.
 */
package com.communicate.nio.server;

import com.system.IGlobalParameter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	private static BundleContext context;

	public void start(BundleContext bundleContext) {
		context = bundleContext;
		IGlobalParameter settings = (IGlobalParameter) getService(IGlobalParameter.class.getName());
		ServerStart.HOSTNAME = settings.getProperty("server.hostname", "");
		ServerStart.serverLsnIp = settings.getProperty("server.ip", "");
		ServerStart.isPcsDeploy = Boolean.parseBoolean(settings.getProperty("server.pcs", "false"));
		ServerStart.controllerNodeNetcardNameList.clear();
		for (String name : settings.getProperty("server.netcards", "").split(",")) {
			if (!name.trim().isEmpty()) {
				ServerStart.controllerNodeNetcardNameList.add(name.trim());
			}
		}
		HostAgent.register(HostAgent.MACHINE, ServerStart.serverLsnIp);
	}

	public void stop(BundleContext bundleContext) {
		context = null;
	}

	public static Object getService(String serviceName) {
		ServiceReference reference = context.getServiceReference(serviceName);
		return reference == null ? null : context.getService(reference);
	}
}

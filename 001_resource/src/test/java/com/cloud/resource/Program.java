package com.cloud.resource;

import com.platform.container.Launcher;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts the program as the launcher does (once per JVM) and hands out the services of its registry.
 */
public class Program {

	public static BundleContext registry() {
		try {
			return Launcher.start(null).getBundleContext();
		} catch (Exception e) {
			throw new IllegalStateException("the program did not start", e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T service(Class<T> type) {
		ServiceReference reference = registry().getServiceReference(type.getName());
		return reference == null ? null : (T) registry().getService(reference);
	}
}

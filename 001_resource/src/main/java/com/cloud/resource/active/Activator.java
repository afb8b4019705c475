package com.cloud.resource.active;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
    }

    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }
    /**
     * Set by start and cleared by stop. Calling getReferenceService before start or after stop
     * throws NullPointerException.
     */
    private static BundleContext context = null;

    /**
     * Returns null when no service is registered under className.
     */
    public static Object getReferenceService(String className) {
        ServiceReference sr = context.getServiceReference(className);
        // 判断服务是否存在
        if (sr != null) {
            return context.getService(sr);
        } else {
            return null;
        }
    }
}

/*
 * Starts and stops the resource bundle. start builds a Spring context from spring-resource.xml and
 * publishes its beans into OSGi, and stop undoes each of those steps. The "services" list becomes
 * OSGi services, the "listeners" map is attached to the event utility, and the "tasks" map runs on
 * a four-thread scheduler. The static context set in start backs getReferenceService, which the
 * service implementations call to reach other bundles' services, so those lookups work only
 * between start and stop.
 */
package com.cloud.resource.active;

import com.cloud.resource.impl.LicenseImpl;
import com.cloud.resource.impl.fun.LicenseInstall;
import com.event.BaseEventListener;
import com.event.BaseEventUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Activator implements BundleActivator {

    private static final Logger logger = LoggerFactory.getLogger(Activator.class);

    /** 资源模块的Spring上下文(spring-resource.xml) */
    private ClassPathXmlApplicationContext springContext;

    /**
     * Lets stop unregister what start registered. It holds one entry for each interface of each
     * service bean.
     */
    private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();

    private Map<String, BaseEventListener> listeners;

    private ScheduledExecutorService timer;

    /**
     * Creates the bundle's Spring context, registers each service under its interface names, the
     * listeners under their event names and schedules the timer tasks, then reads whether a licence
     * is installed.
     */
    @SuppressWarnings("unchecked")
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
        springContext = new ClassPathXmlApplicationContext("spring-resource.xml");
        // getInterfaces returns only the interfaces the bean's own class declares, so interfaces
        // inherited from a superclass are not used as service names. A bean with two declared
        // interfaces gets two registrations.
        for (Object service : (List<Object>) springContext.getBean("services")) {
            for (Class<?> type : service.getClass().getInterfaces()) {
                registrations.add(bundleContext.registerService(type.getName(), service, null));
            }
        }
        listeners = (Map<String, BaseEventListener>) springContext.getBean("listeners");
        // This lookup goes through the static context, which is why context is assigned before
        // anything else in start.
        BaseEventUtil eventUtil = (BaseEventUtil) getReferenceService(BaseEventUtil.class.getName());
        for (Map.Entry<String, BaseEventListener> listener : listeners.entrySet()) {
            eventUtil.addListener(listener.getKey(), listener.getValue());
        }
        // Each value is a period in milliseconds. It is used both as the first delay and as the
        // gap between the end of one run and the start of the next, so 60000 means the first run
        // comes one minute after start.
        Map<TimerTask, Long> tasks = (Map<TimerTask, Long>) springContext.getBean("tasks");
        timer = Executors.newScheduledThreadPool(4);
        for (Map.Entry<TimerTask, Long> task : tasks.entrySet()) {
            final TimerTask timerTask = task.getKey();
            // A failing run is logged, and the task runs again at its next period.
            timer.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        timerTask.run();
                    } catch (Throwable e) {
                        logger.error("定时任务" + timerTask.getClass().getSimpleName() + "运行异常", e);
                    }
                }
            }, task.getValue(), task.getValue(), TimeUnit.MILLISECONDS);
        }
        // 已存储且能解密的license视为已安装
        try {
            // The licence counts as installed only when getLicense returns a map whose "result"
            // entry is non-null. Any exception counts as not installed.
            LicenseInstall.setLicenseInstalled(new LicenseImpl().getLicense(new HashMap<String, Object>()).get("result") != null);
        } catch (Exception e) {
            logger.error("读取license失败", e);
            LicenseInstall.setLicenseInstalled(false);
        }
        logger.info("资源模块已启动: " + registrations.size() + "个服务, " + listeners.size() + "个事件监听, " + tasks.size() + "个定时任务");
    }

    public void stop(BundleContext bundleContext) throws Exception {
        // shutdownNow interrupts running tasks and stops new runs before the listeners and
        // services below are withdrawn.
        timer.shutdownNow();
        BaseEventUtil eventUtil = (BaseEventUtil) getReferenceService(BaseEventUtil.class.getName());
        for (Map.Entry<String, BaseEventListener> listener : listeners.entrySet()) {
            eventUtil.removeListener(listener.getKey(), listener.getValue());
        }
        for (ServiceRegistration registration : registrations) {
            registration.unregister();
        }
        // Clearing lets a later start on the same instance begin from an empty list.
        registrations.clear();
        springContext.close();
        context = null;
    }
    /**
     * Static so that the service classes can call getReferenceService without holding a reference
     * to the activator. It is null before start and after stop.
     */
    private static BundleContext context = null;

    /**
     * Returns the service registered under the given class name, or null when none is registered.
     * When several are registered, OSGi picks one by service ranking.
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

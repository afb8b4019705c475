/*
 * Stand-in for the activator of the platform's data bundle (com.grid.gridinfo.impl): registers the
 * data services on MariaDB in the OSGi registry and answers getService from it.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IAclRuleData;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IJobRunStep;
import com.grid.gridinfo.IMonitorData;
import com.grid.gridinfo.IResStatistics;
import com.grid.gridinfo.IScheduleRuleData;
import com.grid.gridinfo.ISysCode;
import com.grid.gridinfo.JobModel;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	private static BundleContext context;

	public void start(BundleContext bundleContext) {
		context = bundleContext;
		CacheData cache = new CacheData();
		bundleContext.registerService(ICacheData.class.getName(), cache, null);
		bundleContext.registerService(IGridData.class.getName(), new GridData(cache), null);
		bundleContext.registerService(ISysCode.class.getName(), new SysCode(), null);
		bundleContext.registerService(IAlarmData.class.getName(), new AlarmData(), null);
		bundleContext.registerService(IMonitorData.class.getName(), new MonitorData(), null);
		bundleContext.registerService(IJobRunStep.class.getName(), new JobRunStep(), null);
		bundleContext.registerService(IScheduleRuleData.class.getName(), new ScheduleRuleData(), null);
		bundleContext.registerService(IAclRuleData.class.getName(), new AclRuleData(), null);
		bundleContext.registerService(IResStatistics.class.getName(), new ResStatistics(), null);
		bundleContext.registerService(JobModel.class.getName(), new JobRun(), null);
	}

	public void stop(BundleContext bundleContext) {
		context = null;
	}

	public static Object getService(String serviceName) {
		ServiceReference reference = context.getServiceReference(serviceName);
		return reference == null ? null : context.getService(reference);
	}
}

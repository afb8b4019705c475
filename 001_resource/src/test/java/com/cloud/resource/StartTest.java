/*
 * Checks that the started program has a registry entry for each of 35 service interfaces, looked
 * up through Program.service.
 */
package com.cloud.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	/**
	 * Program.service returns null when no reference is registered under the interface name, so a
	 * missing service shows up as a null here.
	 */
	private static final Class<?>[] SERVICES = { IAlarm.class, IApp.class, ICephCluster.class, ICluster.class,
			IHost.class, IImage.class, IInstaller.class, IIp.class, ILicense.class, ILun.class, IMonitor.class,
			INetbr.class, IOpenstackDriver.class, IPortGroup.class, IResPool.class, IScheduleRule.class,
			IShareDisk.class, IStorage.class, ISyslog.class, ISystem.class, IVDiskSnapShot.class, IVlan.class,
			IVm.class, IVmBackUp.class, IVmBios.class, IVmCd.class, IVmCpu.class, IVmDisk.class, IVmFloppy.class,
			IVmMem.class, IVmMetadata.class, IVmSnapShot.class, IVmUsb.class, IVmVnic.class, IVswitch.class };

	@Test
	public void everyServiceIsInTheRegistry() {
		for (Class<?> type : SERVICES) {
			// The interface's simple name is the failure message, so a failure names the missing
			// service.
			assertNotNull(type.getSimpleName(), Program.service(type));
		}
		// Fixes the list length at 35, so dropping an entry from the array fails here.
		assertEquals(35, SERVICES.length);
	}
}

/*
 * Holds a process-wide flag for whether a license is installed, and reads this machine's id. The
 * id comes from the first of two fixed files that is readable and not blank after trimming; if
 * neither qualifies, an IllegalStateException is thrown.
 */
package com.cloud.resource.impl.fun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * license安装状态，以及本机的机器码
 */
public class LicenseInstall {

	/**
	 * volatile, so a value set by one thread is seen by readers on other threads without locking.
	 */
	private static volatile boolean licenseInstalled = false;

	public static boolean isLicenseInstalled() {
		return licenseInstalled;
	}

	public static void setLicenseInstalled(boolean installed) {
		licenseInstalled = installed;
	}

	/**
	 * The machine id of this node (/etc/machine-id, or D-Bus's copy of it).
	 */
	public static String getMachineCode() throws Exception {
		for (String file : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
			Path path = Paths.get(file);
			if (Files.isReadable(path)) {
				String code = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
				if (!code.isEmpty()) {
					return code;
				}
			}
		}
		throw new IllegalStateException("无法读取本机机器码");
	}
}

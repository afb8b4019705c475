/*
 * Stand-in for the platform's licence expiry check (com.communicate.nio.server.LicenseAuthCtr). No
 * licence can be validated here, so it always answers "expired".
 */
package com.communicate.nio.server;

public class LicenseAuthCtr {

	public static boolean isLicenseExpire() {
		return true;
	}
}

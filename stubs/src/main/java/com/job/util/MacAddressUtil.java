/*
 * Stand-in for the platform's MAC generator (com.job.util.MacAddressUtil): a random address in the
 * vendor's range (QEMU: 52:54:00).
 */
package com.job.util;

import java.security.SecureRandom;

public class MacAddressUtil {

	private static final SecureRandom random = new SecureRandom();

	public static String createRandomMacAddress(String vendor) {
		String prefix = "QEMU".equalsIgnoreCase(vendor) ? "52:54:00" : "02:00:00";
		return String.format("%s:%02x:%02x:%02x", prefix, random.nextInt(256), random.nextInt(256), random.nextInt(256));
	}
}

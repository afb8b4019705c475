package com.cloud.resource.util;

import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;

import java.util.Map;

/**
 * IPv4 地址、掩码和网段的校验与换算，以及子网IP地址池(ip_info)的写入
 */
public class IpUtil {

	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)";

	private static final String IP_REGEX = OCTET + "(\\." + OCTET + "){3}";

	public static boolean isIP(String ip) {
		return ip != null && ip.matches(IP_REGEX);
	}

	/**
	 * A dotted mask whose ones are contiguous from the left, e.g. 255.255.255.0.
	 */
	public static boolean isNetmask(String netmask) {
		if (!isIP(netmask)) {
			return false;
		}
		long mask = toLong(netmask);
		long inverted = ~mask & 0xFFFFFFFFL;
		return (inverted & (inverted + 1)) == 0;
	}

	/**
	 * Prefix length of a dotted mask: 255.255.255.0 gives 24.
	 */
	public static int maskStr2InetMask(String netmask) {
		return Long.bitCount(toLong(netmask));
	}

	/**
	 * Dotted mask of a prefix length ("24") or of a CIDR ("10.0.0.0/24"): 255.255.255.0.
	 */
	public static String getNetMask(String prefixOrCidr) {
		int prefix = Integer.parseInt(prefixOrCidr.substring(prefixOrCidr.indexOf('/') + 1).trim());
		return toIp(prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL);
	}

	/**
	 * True when ip lies in the network of the CIDR "a.b.c.d/n".
	 */
	public static boolean isInRange(String ip, String cidr) {
		String[] parts = cidr.split("/");
		int prefix = Integer.parseInt(parts[1].trim());
		long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return (toLong(ip) & mask) == (toLong(parts[0].trim()) & mask);
	}

	/**
	 * Adds the addresses startIp..endIp (only startIp when endIp is empty) to the subnet's pool,
	 * not used, with the subnet's gateway and the switch they belong to.
	 */
	public static void insertIpInfo(Map vswitchInfo, Map<String, String> portgroup, String startIp, String endIp,
			String dns, String netmask, String isused) {
		long first = toLong(startIp);
		long last = endIp == null || "".equals(endIp) ? first : toLong(endIp);
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL("insert into ip_info (IPADDRESS,PORT_GROUP_ID,PORT_GROUP_NAME,VSWITCH_ID,VSWITCH_NAME,NETMASK,"
					+ "GATEWAY,DNSADDRESS,ISUSED) values (?,?,?,?,?,?,?,?,?)");
			for (long ip = first; ip <= last; ip++) {
				db.setParameters(new Object[] { toIp(ip), portgroup.get("portgroup.id"), portgroup.get("portgroup.name"),
						vswitchInfo.get("vswitch.id"), vswitchInfo.get("vswitch.name"), netmask,
						portgroup.get("portgroup.gateway"), dns, "".equals(isused) ? "0" : isused });
				db.addBatch();
			}
			db.executeBatch();
		} finally {
			db.close();
		}
	}

	public static long toLong(String ip) {
		long value = 0;
		for (String octet : ip.trim().split("\\.")) {
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}

	private static String toIp(long value) {
		return (value >> 24 & 0xFF) + "." + (value >> 16 & 0xFF) + "." + (value >> 8 & 0xFF) + "." + (value & 0xFF);
	}
}

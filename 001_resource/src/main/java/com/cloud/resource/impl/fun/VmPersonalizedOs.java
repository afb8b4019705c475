/*
 * Holds a fixed list of operating system identifiers, filled once by a static block when the class
 * loads, for other code to match by exact string. Every entry ends in "_64" and belongs to one of
 * four families: redhat, win, centos or ubuntu.
 */
package com.cloud.resource.impl.fun;

import java.util.ArrayList;
import java.util.List;

public class VmPersonalizedOs {
	/**
	 * The list is public, static, non-final and mutable, so any caller can add or remove entries
	 * at runtime, and every other user sees the change. A lookup with contains scans the list
	 * linearly.
	 */
	public static List<String> supportOsList=new ArrayList<>();
	static {
		// Entries are grouped by family. Because matching is by exact string, each version needs
		// its own entry, and a missing version is simply unsupported.
		supportOsList.add("redhat_60_64");
		supportOsList.add("redhat_61_64");
		supportOsList.add("redhat_62_64");
		supportOsList.add("redhat_64_64");
		supportOsList.add("redhat_65_64");
		supportOsList.add("redhat_66_64");
		supportOsList.add("redhat_67_64");
		supportOsList.add("redhat_68_64");
		supportOsList.add("redhat_69_64");
		supportOsList.add("redhat_70_64");
		supportOsList.add("redhat_71_64");
		supportOsList.add("redhat_72_64");
		supportOsList.add("redhat_73_64");
		supportOsList.add("redhat_74_64");
		supportOsList.add("redhat_75_64");
		supportOsList.add("redhat_76_64");
		supportOsList.add("redhat_77_64");
		supportOsList.add("redhat_78_64");
		supportOsList.add("redhat_79_64");
		supportOsList.add("redhat_80_64");
		supportOsList.add("redhat_81_64");
		supportOsList.add("redhat_82_64");
		// Windows identifiers mix plain and R2 editions; "win_2016R2_64" and "win_2016_64" are
		// distinct strings and must each be listed.
		supportOsList.add("win_7_64");
		supportOsList.add("win_2008R2_64");
		supportOsList.add("win_10_64");
		supportOsList.add("win_2012_64");
		supportOsList.add("win_2012R2_64");
		supportOsList.add("win_2016_64");
		supportOsList.add("win_2016R2_64");
		supportOsList.add("win_2019_64");
		supportOsList.add("win_2019R2_64");
		supportOsList.add("centos_60_64");
		supportOsList.add("centos_61_64");
		supportOsList.add("centos_62_64");
		supportOsList.add("centos_63_64");
		supportOsList.add("centos_64_64");
		supportOsList.add("centos_65_64");
		supportOsList.add("centos_66_64");
		supportOsList.add("centos_67_64");
		supportOsList.add("centos_68_64");
		supportOsList.add("centos_69_64");
		supportOsList.add("centos_70_64");
		supportOsList.add("centos_71_64");
		supportOsList.add("centos_72_64");
		supportOsList.add("centos_73_64");
		supportOsList.add("centos_74_64");
		supportOsList.add("centos_75_64");
		supportOsList.add("centos_76_64");
		supportOsList.add("centos_77_64");
		supportOsList.add("centos_78_64");
		supportOsList.add("centos_79_64");
		supportOsList.add("centos_80_64");
		supportOsList.add("centos_81_64");
		supportOsList.add("centos_82_64");
		supportOsList.add("ubuntu_14_64");
		supportOsList.add("ubuntu_16_64");
		supportOsList.add("ubuntu_18_64");
		supportOsList.add("ubuntu_20_64");
		supportOsList.add("ubuntu_21_64");

	}
}

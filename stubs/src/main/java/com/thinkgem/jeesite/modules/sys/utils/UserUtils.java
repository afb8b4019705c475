/*
 * Stand-in for the web framework's sign-in (jeesite UserUtils), which is not rebuilt: the current
 * user is always the administrator.
 */
package com.thinkgem.jeesite.modules.sys.utils;

import com.thinkgem.jeesite.modules.sys.entity.User;

public class UserUtils {

	private static final User ADMIN = new User("admin");

	public static User getUser() {
		return ADMIN;
	}
}

/*
 * Stand-in for the web framework's user (jeesite User): the login name.
 */
package com.thinkgem.jeesite.modules.sys.entity;

public class User {

	private final String loginName;

	public User(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return loginName;
	}
}

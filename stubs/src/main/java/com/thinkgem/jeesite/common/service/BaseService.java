/*
 * Stand-in for the web framework's service base class (jeesite BaseService): a logger, the text of
 * an exception for the user, and the check of the request's paging parameters.
 */
package com.thinkgem.jeesite.common.service;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseService {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	public String handleException(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}

	/** pageNo and pageSize, when given, must be positive whole numbers. */
	public void pageValidate(HttpServletRequest request) {
		for (String name : new String[] { "pageNo", "pageSize" }) {
			String value = request.getParameter(name);
			if (value != null && !value.matches("[1-9]\\d{0,8}")) {
				throw new ServiceException("分页参数" + name + "不正确");
			}
		}
	}
}

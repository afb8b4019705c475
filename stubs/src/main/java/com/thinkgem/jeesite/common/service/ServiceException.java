/*
 * Stand-in for the web framework's service exception (jeesite ServiceException, unchecked).
 */
package com.thinkgem.jeesite.common.service;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}

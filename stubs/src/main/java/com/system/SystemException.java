/*
 * Stand-in for the platform's com.system.SystemException: the unchecked exception that carries a
 * service error message to the caller.
 */
package com.system;

public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}

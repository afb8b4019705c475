/*
 * Stand-in for the platform event bus's com.event.BaseEventException: an event got no answer in time
 * or its handler failed (unchecked).
 */
package com.event;

public class BaseEventException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseEventException(String message, Throwable cause) {
		super(message, cause);
	}
}

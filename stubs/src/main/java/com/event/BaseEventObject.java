/*
 * Stand-in for the platform event bus's com.event.BaseEventObject: an event name, its content, the
 * host it is addressed to (none: this server's listeners), the sender and the wait for an answer.
 */
package com.event;

import java.util.Map;

public class BaseEventObject {

	private final String eventName;

	private Map<String, Object> context;

	private String targetID;

	private String sourceID;

	private long sendEventTimeout = 60000L;

	public BaseEventObject(String eventName, Map context) {
		this.eventName = eventName;
		this.context = context;
	}

	public String getEventName() {
		return eventName;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetId) {
		this.targetID = targetId;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceId) {
		this.sourceID = sourceId;
	}

	public long getSendEventTimeout() {
		return sendEventTimeout;
	}

	public void setSendEventTimeout(long timeoutMs) {
		this.sendEventTimeout = timeoutMs;
	}
}

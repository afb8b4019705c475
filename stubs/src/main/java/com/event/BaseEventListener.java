/*
 * Stand-in for the platform event bus's com.event.BaseEventListener: handles one event and returns
 * its answer.
 */
package com.event;

import java.util.Map;

public interface BaseEventListener {

	Map<String, Object> doWork(BaseEventObject event);
}

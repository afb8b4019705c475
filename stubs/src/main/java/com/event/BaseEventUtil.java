/*
 * Stand-in for the platform's event bus (com.event.BaseEventUtil, an OSGi service), in this JVM.
 * Listeners are registered by event name. An event addressed to a host goes to that host's agent
 * (com.communicate.nio.server.HostAgent); any other runs the listeners of its name. postEvent
 * hands the event to another thread; sendEvent waits for the answer up to the event's timeout.
 */
package com.event;

import com.communicate.nio.server.HostAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseEventUtil {

	private static final Logger logger = LoggerFactory.getLogger(BaseEventUtil.class);

	private final Map<String, List<BaseEventListener>> listeners = new ConcurrentHashMap<String, List<BaseEventListener>>();

	private final ExecutorService workers = Executors.newCachedThreadPool();

	public void addListener(String eventName, BaseEventListener listener) {
		listeners.putIfAbsent(eventName, new CopyOnWriteArrayList<BaseEventListener>());
		listeners.get(eventName).add(listener);
	}

	public void removeListener(String eventName, BaseEventListener listener) {
		List<BaseEventListener> named = listeners.get(eventName);
		if (named != null) {
			named.remove(listener);
		}
	}

	public Map<String, Object> getResult(String code, String message) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("RET", code);
		result.put("MESSAGE", message);
		return result;
	}

	public void postEvent(final BaseEventObject eventObject) {
		workers.submit(new Callable<Map<String, Object>>() {
			public Map<String, Object> call() {
				try {
					return deliver(eventObject);
				} catch (RuntimeException e) {
					logger.error("事件" + eventObject.getEventName() + "处理异常", e);
					throw e;
				}
			}
		});
	}

	public Map<String, Object> sendEvent(final BaseEventObject eventObject) {
		Future<Map<String, Object>> answer = workers.submit(new Callable<Map<String, Object>>() {
			public Map<String, Object> call() {
				return deliver(eventObject);
			}
		});
		try {
			return answer.get(eventObject.getSendEventTimeout(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			answer.cancel(true);
			throw new BaseEventException("事件" + eventObject.getEventName() + "响应超时", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BaseEventException("事件" + eventObject.getEventName() + "被中断", e);
		} catch (ExecutionException e) {
			throw new BaseEventException("事件" + eventObject.getEventName() + "处理异常:" + e.getCause().getMessage(),
					e.getCause());
		}
	}

	/** The agent's answer, or the last answer of the event's listeners. */
	private Map<String, Object> deliver(BaseEventObject event) {
		if (event.getTargetID() != null) {
			return HostAgent.answer(event);
		}
		Map<String, Object> answer = null;
		List<BaseEventListener> named = listeners.get(event.getEventName());
		if (named != null) {
			for (BaseEventListener listener : named) {
				answer = listener.doWork(event);
			}
		}
		return answer;
	}

	public void shutdown() {
		workers.shutdownNow();
	}
}

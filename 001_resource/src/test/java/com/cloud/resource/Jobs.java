package com.cloud.resource;

import static org.junit.Assert.assertThrows;

import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.function.ThrowingRunnable;

/**
 * Input for the jobs: request maps, unique names, and the error text of a refused request.
 */
public class Jobs {

	/** A request map of the given keys and values, from the operator "tester" at 127.0.0.1. */
	public static Map<String, Object> request(Object... keysAndValues) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("handlers", "tester");
		request.put("handlers_ip", "127.0.0.1");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return request;
	}

	/** The same with String values. */
	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> strings(Object... keysAndValues) {
		return (Map<String, T>) (Map<String, ?>) request(keysAndValues);
	}

	public static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	public static IGridData grid() {
		return Program.service(IGridData.class);
	}

	/** The message of the SystemException the job is refused with. */
	public static String refusal(ThrowingRunnable job) {
		return assertThrows(SystemException.class, job).getMessage();
	}
}

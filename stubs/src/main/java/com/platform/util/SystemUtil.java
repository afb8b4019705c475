/*
 * Stand-in for the platform's com.platform.util.SystemUtil: ids, stack traces and the SQL value check.
 */
package com.platform.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

public class SystemUtil {

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getStackTrace(Exception e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/** Escapes the wildcards of a value that goes into a LIKE pattern, so they match themselves. */
	public static String checkSqlParam(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}

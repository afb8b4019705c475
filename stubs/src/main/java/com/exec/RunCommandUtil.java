/*
 * Stand-in for the platform's command runner (com.exec.RunCommandUtil): runs the command with
 * bash -c on this machine and answers ret (Integer exit code), stdout, stderr and istimeout. A command
 * whose thread is interrupted is killed.
 */
package com.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RunCommandUtil {

	public static Map<String, Object> exec(String command, long timeoutMs) {
		Map<String, Object> result = new HashMap<String, Object>();
		Process process = null;
		try {
			process = new ProcessBuilder("bash", "-c", command).start();
			process.getOutputStream().close();
			Reader out = new Reader(process.getInputStream());
			Reader err = new Reader(process.getErrorStream());
			boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
			if (!finished) {
				process.destroyForcibly();
			}
			out.join(1000);
			err.join(1000);
			result.put("ret", finished ? process.exitValue() : -1);
			result.put("stdout", out.text());
			result.put("stderr", err.text());
			result.put("istimeout", finished ? "false" : "true");
		} catch (IOException e) {
			result.put("ret", -1);
			result.put("stdout", "");
			result.put("stderr", e.getMessage());
			result.put("istimeout", "false");
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			result.put("ret", -1);
			result.put("stdout", "");
			result.put("stderr", "interrupted");
			result.put("istimeout", "false");
		}
		return result;
	}

	/** The same; expect names the text a successful answer contains ("ttl" for ping). */
	public static Map<String, Object> exec(String command, long timeoutMs, String expect) {
		Map<String, Object> result = exec(command, timeoutMs);
		String stdout = (String) result.get("stdout");
		if ((Integer) result.get("ret") == 0 && !stdout.toLowerCase().contains(expect.toLowerCase())) {
			result.put("ret", 1);
		}
		return result;
	}

	private static class Reader extends Thread {

		private final InputStream in;

		private final ByteArrayOutputStream text = new ByteArrayOutputStream();

		Reader(InputStream in) {
			this.in = in;
			setDaemon(true);
			start();
		}

		public void run() {
			byte[] buffer = new byte[4096];
			try {
				for (int n; (n = in.read(buffer)) > 0;) {
					synchronized (text) {
						text.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the process is gone
			}
		}

		String text() {
			synchronized (text) {
				return new String(text.toByteArray(), StandardCharsets.UTF_8);
			}
		}
	}
}

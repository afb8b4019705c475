/*
 * Stand-in for the platform's parallel reachability checks (com.check.util.MultiIpCheck).
 * multiIpCheck asks each address in parallel; multiSrcIpListen watches the given netcards of this
 * machine for packets from the addresses (tcpdump), and without netcards checks the addresses.
 */
package com.check.util;

import com.exec.RunCommandUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MultiIpCheck {

	private final boolean anyAnswers;

	public MultiIpCheck() {
		this(true);
	}

	/** anyAnswers: true when one answering address is enough, false when all must answer. */
	public MultiIpCheck(boolean anyAnswers) {
		this.anyAnswers = anyAnswers;
	}

	public boolean multiIpCheck(List<String> ipList, final long ipCheckTimeout) {
		if (ipList.isEmpty()) {
			return false;
		}
		ExecutorService pool = Executors.newFixedThreadPool(ipList.size());
		try {
			List<Future<Boolean>> answers = new ArrayList<Future<Boolean>>();
			for (final String ip : ipList) {
				answers.add(pool.submit(new Callable<Boolean>() {
					public Boolean call() {
						return CheckUtil.isIpConnected(ip, ipCheckTimeout);
					}
				}));
			}
			for (Future<Boolean> answer : answers) {
				if (answer.get() == anyAnswers) {
					return anyAnswers;
				}
			}
			return !anyAnswers;
		} catch (Exception e) {
			return false;
		} finally {
			pool.shutdownNow();
		}
	}

	public boolean multiSrcIpListen(List<String> srcNetcards, List<String> ipList, int timeoutMs) {
		if (srcNetcards.isEmpty()) {
			return multiIpCheck(ipList, timeoutMs);
		}
		StringBuilder hosts = new StringBuilder();
		for (String ip : ipList) {
			hosts.append(hosts.length() == 0 ? "src host " : " or src host ").append(ip);
		}
		for (String netcard : srcNetcards) {
			String command = "timeout " + Math.max(timeoutMs / 1000, 1) + " tcpdump -c 1 -n -i " + netcard + " '"
					+ hosts + "' 2>/dev/null | grep -c .";
			if ((Integer) RunCommandUtil.exec(command, timeoutMs + 2000L).get("ret") == 0) {
				return true;
			}
		}
		return false;
	}
}

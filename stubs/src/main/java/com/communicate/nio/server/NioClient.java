/*
 * Stand-in for the platform's client to a host agent (com.communicate.nio.server.NioClient). The
 * agent is the in-process stand-in HostAgent for that address.
 */
package com.communicate.nio.server;

public class NioClient {

	private final String ipAddress;

	public NioClient(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/** ADD_DEPLOY_HOST... asks the agent to register with this server; "addHost_success" on success. */
	public String sendMessage(String message, long timeoutMs) {
		if (!message.startsWith("ADD_DEPLOY_HOST")) {
			return "";
		}
		return HostAgent.register(HostAgent.hostId(ipAddress), ipAddress);
	}

	public void stop() {
	}
}

/*
 * Stand-in for the platform's communication server (com.communicate.nio.server.ServerStart): this
 * control node's identity, set from the settings when the communication stand-in starts.
 */
package com.communicate.nio.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStart {

	public static String HOSTNAME;

	public static String serverLsnIp;

	public static boolean isPcsDeploy;

	public static List<String> controllerNodeNetcardNameList = new CopyOnWriteArrayList<String>();
}

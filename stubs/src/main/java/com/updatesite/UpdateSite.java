/*
 * Stand-in for the vendor's update site, an outside server: answers POST <path>/collect with the
 * JSON the update check reads (result, errmsg, version_info, new_version), comparing the reported
 * respool_version with the newest version it is set to know.
 *
 * java com.updatesite.UpdateSite <address> <port> <newest version> <text of the newest version>
 */
package com.updatesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UpdateSite implements HttpHandler {

	private final HttpServer server;

	private final String newestVersion;

	private final String versionInfo;

	public UpdateSite(String address, int port, String newestVersion, String versionInfo) throws IOException {
		this.newestVersion = newestVersion;
		this.versionInfo = versionInfo;
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new UpdateSite(args[0], Integer.parseInt(args[1]), args[2], args[3]);
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/collect")) {
			answer = "{\"result\":\"1\",\"errmsg\":\"unknown request\"}";
		} else {
			String reported = field(read(exchange.getRequestBody()), "respool_version");
			boolean newer = compare(newestVersion, reported) > 0;
			answer = "{\"result\":0,\"errmsg\":\"\",\"version_info\":\"" + escape(newer ? versionInfo : "无")
					+ "\",\"new_version\":\"" + escape(newer ? newestVersion : "当前已经是最新版本") + "\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Dotted versions compared part by part as numbers; a missing version is the oldest. */
	static int compare(String a, String b) {
		String[] left = a.isEmpty() ? new String[0] : a.split("\\.");
		String[] right = b.isEmpty() ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int l = i < left.length ? Integer.parseInt(left[i].replaceAll("\\D", "0")) : 0;
			int r = i < right.length ? Integer.parseInt(right[i].replaceAll("\\D", "0")) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}

	private static String field(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && name.equals(pair.substring(0, equals))) {
				return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
			}
		}
		return "";
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the two servers that the app talks to, run on this machine: it serves the list of
 * phones that record both sides of a call (devices.csv beside this file, MANUFACTURER,MODEL a line)
 * to CheckCompatTask at /devices.csv, and takes the stats forms that StatSender posts to /stats,
 * answering "ok" and keeping each form, a line each, in memory and in its log file.
 *
 * Start: java stubs/StandInServer.java [port] [log file]  (defaults: 8642, received-stats.log)
 */
public class StandInServer {

	private final HttpServer server;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer(int port, Path devices, Path log) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/devices.csv", exchange -> answer(exchange, 200, Files.readAllBytes(devices)));
		server.createContext("/stats", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, new byte[0]);
				return;
			}
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(form);
			Files.write(log, (form + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
	}

	public static StandInServer start(int port, Path devices, Path log) throws IOException {
		return new StandInServer(port, devices, log);
	}

	/** The forms posted so far, as their url-encoded bodies. */
	public List<String> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		Path log = Paths.get(args.length > 1 ? args[1] : "received-stats.log");
		// run from the project or from stubs/
		Path devices = Files.exists(Paths.get("devices.csv")) ? Paths.get("devices.csv") : Paths.get("stubs", "devices.csv");
		start(port, devices, log);
		System.out.println("stand-in server on http://localhost:" + port + " (/devices.csv, /stats)");
	}
}

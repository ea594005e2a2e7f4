// Stand-in for the result-submission web portal (tasks.impl.portal.PortalSubmission).
// It accepts what PortalSubmission sends and nothing more: POST /upload with the headers email,
// assayName, auth and fileName and the zipped results table as the body. A request lacking one of
// those headers gets 400; otherwise the body is stored as <folder>/<fileName> and the answer is
// 200 with the request's email header, which the program shows in its success message.
// The one-time code in "auth" is not checked.
//
// Start (JDK single-file launcher):  java stubs/PortalStandIn.java <port> <folder>
// e.g.  java stubs/PortalStandIn.java 8080 /tmp/portal-uploads
// The program posts to the portalUploadUrl setting (main.config.PortalProperties, default
// http://localhost:8080/upload). Stop it with Ctrl+C.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PortalStandIn {

	private static final String[] REQUIRED_HEADERS = {"email", "assayName", "auth", "fileName"};

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java stubs/PortalStandIn.java <port> <folder>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path folder = Path.of(args[1]).toAbsolutePath();
		Files.createDirectories(folder);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/upload", exchange -> {
			try (exchange) {
				handle(exchange, folder);
			}
		});
		server.start();
		System.out.println("Portal stand-in: POST http://localhost:" + port + "/upload, files go to " + folder);
	}

	private static void handle(HttpExchange exchange, Path folder) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "Only POST is accepted.");
			return;
		}
		for (String header : REQUIRED_HEADERS) {
			String value = exchange.getRequestHeaders().getFirst(header);
			if (value == null || value.isBlank()) {
				reply(exchange, 400, "Missing header: " + header);
				return;
			}
		}
		String email = exchange.getRequestHeaders().getFirst("email");
		// Only the last name part is kept, so the file stays inside the folder.
		Path target = folder.resolve(Path.of(exchange.getRequestHeaders().getFirst("fileName")).getFileName());
		try (InputStream body = exchange.getRequestBody()) {
			Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
		}
		System.out.println("Stored " + target + " (" + Files.size(target) + " bytes) for "
				+ email + ", assay " + exchange.getRequestHeaders().getFirst("assayName"));
		exchange.getResponseHeaders().add("email", email);
		reply(exchange, 200, "Received " + target.getFileName());
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		if (status != 200) {
			System.out.println("Refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + status + " " + text);
		}
		byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}

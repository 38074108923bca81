/*
 * Stand-in for the two servers that the SDK calls and that cannot be had here; not the real ones.
 *   /v1/validate.php          the licence server: it always refuses. From the posted form it answers
 *                             {"Code":"400"} no key, 401 no secret, 402 no package_name,
 *                             412 platform not android, else 201. Never 200.
 *   /api/v1/videoProcess.php  a small working replacement of the processing server: it stores the
 *                             multipart "video" part in the folder under a new name and answers
 *                             {"Status":"In-Process","TxnId":…,"ContentId":…}, or {"Status":"Failed"}
 *                             when the video part is missing or empty.
 * Start: java stubs/JetStreamStubServer.java [port] [folder]   (port 8088, folder "uploads")
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JetStreamStubServer {

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 1 ? args[1] : "uploads");
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, folder);
		System.out.println("Stub servers on http://127.0.0.1:" + server.getAddress().getPort()
				+ ", videos stored in " + folder.getAbsolutePath());
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/validate.php", exchange -> {
			Map<String, String> form = new TreeMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
			}
			String code = isEmpty(form.get("key")) ? "400" : isEmpty(form.get("secret")) ? "401"
					: isEmpty(form.get("package_name")) ? "402"
					: !"android".equals(form.get("platform")) ? "412" : "201";
			System.out.println("validate.php " + form + " -> " + code);
			answer(exchange, "{\"Code\":\"" + code + "\"}");
		});
		server.createContext("/api/v1/videoProcess.php", exchange -> {
			Map<String, byte[]> parts = parts(exchange.getRequestBody().readAllBytes(),
					exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] video = parts.remove("video");
			String answer = "{\"Status\":\"Failed\"}";
			if (video != null && video.length > 0) {
				String contentId = UUID.randomUUID().toString();
				Files.write(new File(folder, contentId + ".mp4").toPath(), video);
				answer = "{\"Status\":\"In-Process\",\"TxnId\":\"" + UUID.randomUUID()
						+ "\",\"ContentId\":\"" + contentId + "\"}";
			}
			Map<String, String> fields = new TreeMap<>();
			parts.forEach((name, value) -> fields.put(name, new String(value, UTF_8)));
			System.out.println("videoProcess.php " + fields + " video "
					+ (video == null ? "missing" : video.length + " bytes") + " -> " + answer);
			answer(exchange, answer);
		});
		server.start();
		return server;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> parts(byte[] body, String contentType) {
		Map<String, byte[]> parts = new TreeMap<>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!boundary.find())
			return parts;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headEnd < 0 || !name.find() || name.start() > headEnd)
				continue;
			// The part ends with the CRLF that comes before the next boundary.
			parts.put(name.group(1), part.substring(headEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
		}
		return parts;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

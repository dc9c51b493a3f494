// Stand-in for the remote API that GenerateMacHeaderUtil calls, for local runs only: it checks the
// API key and the MAC Authorization value as generateMacToken signs them, and answers in JSON.
// Start: java stubs/ApiStub.java PORT KEY SECRET
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiStub {

	private static String key;
	private static String secret;

	public static void main(String[] args) throws Exception {
		key = args[1];
		secret = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ApiStub::handle);
		server.start();
		System.out.println("ApiStub listening on 127.0.0.1:" + args[0]);
	}

	private static String hmac(byte[] input) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(input));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	// Returns the failed check, or null when the request is signed as generateMacToken signs it.
	private static String check(HttpExchange exchange, byte[] body, String resource) throws Exception {
		if (!key.equals(exchange.getRequestHeaders().getFirst("X-AMEX-API-KEY"))) {
			return "wrong API key";
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("MAC ")) {
			return "no MAC Authorization";
		}
		Map<String, String> fields = new HashMap<>();
		for (String part : auth.substring(4).split(",")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2) {
				fields.put(pair[0], pair[1].replaceAll("^\"|\"$", ""));
			}
		}
		if (!key.equals(fields.get("id"))) {
			return "wrong id";
		}
		String bodyHash = hmac(body);
		if (!bodyHash.equals(fields.get("bodyhash"))) {
			return "wrong bodyhash";
		}
		String[] host = exchange.getRequestHeaders().getFirst("Host").trim().toLowerCase().split(":");
		String port = host.length > 1 ? host[1] : "80";
		String macInput = fields.get("ts") + "\n" + fields.get("nonce") + "\n" + exchange.getRequestMethod() + "\n"
				+ resource + "\n" + host[0] + "\n" + port + "\n" + bodyHash + "\n";
		return hmac(macInput.getBytes()).equals(fields.get("mac")) ? null : "wrong mac";
	}

	private static void handle(HttpExchange exchange) {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			URI uri = exchange.getRequestURI();
			String query = uri.getQuery();
			String resource = uri.getPath() + (query == null || query.isEmpty() ? "" : "?" + query);
			String failed = check(exchange, body, resource);
			String answer = failed != null ? "{\"error\": " + quote(failed) + "}"
					: "{\"method\": " + quote(exchange.getRequestMethod()) + ", \"resource\": " + quote(resource)
							+ ", \"payload\": " + quote(new String(body)) + "}";
			byte[] bytes = answer.getBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(failed != null ? 401 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}
}

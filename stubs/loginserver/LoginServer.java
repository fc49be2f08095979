// Stand-in for the game's login server, which is not part of this project: a small
// HTTP server on this machine (the port that userlogin_url names) that authenticates
// players, signs orders with a shared secret and takes role reports. It keeps the last
// JSON body that each path received, so that a run can read it.
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginServer {
	public static final String ANNC_VERSION = "2";
	public static final String ANNC = "{\"title\":\"公告\",\"text\":\"欢迎\"}";
	public static final String SERVER_VERSION = "5";

	private interface Route {
		JSONObject answer(JSONObject request) throws JSONException;
	}

	private final HttpServer server;
	private final String secret;
	private final Map<String, JSONObject> lastBodies = new ConcurrentHashMap<>();

	public LoginServer(int port, String secret) throws IOException {
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/playerAuth", this::playerAuth);
		route("/order/createOrder", this::createOrder);
		route("/notifyRolelog", request -> new JSONObject().put("code", 0));
		server.start();
	}

	public JSONObject lastBody(String path) {
		return lastBodies.get(path);
	}

	public void stop() {
		server.stop(0);
	}

	private void route(String path, Route route) {
		server.createContext(path, exchange -> {
			byte[] out;
			try {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));
				lastBodies.put(path, request);
				out = route.answer(request).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				reply(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
				return;
			}
			reply(exchange, 200, out);
		});
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private JSONObject playerAuth(JSONObject request) throws JSONException {
		if (request.optString("accountId").isEmpty() || request.optString("token").isEmpty()) {
			return new JSONObject().put("code", 1).put("message", "账号验证失败");
		}
		JSONObject player = new JSONObject().put("loginKey", UUID.randomUUID().toString())
				.put("token", UUID.randomUUID().toString());
		JSONArray servers = new JSONArray()
				.put(new JSONObject().put("id", "1").put("name", "一区").put("state", "1"))
				.put(new JSONObject().put("id", "2").put("name", "二区").put("state", "0"));
		Object anncInfo = ANNC_VERSION.equals(request.optString("anncVersion")) ? JSONObject.NULL
				: new JSONObject().put("version", ANNC_VERSION).put("annc", ANNC);
		Object serverInfo = SERVER_VERSION.equals(request.optString("serverVersion")) ? JSONObject.NULL
				: new JSONObject().put("version", SERVER_VERSION).put("servers", servers);
		JSONObject data = new JSONObject().put("player", player).put("anncInfo", anncInfo)
				.put("serverInfo", serverInfo);
		return new JSONObject().put("code", 0).put("data", data);
	}

	// ticket = MD5(secret + key=value&... over every other field, keys sorted)
	private JSONObject createOrder(JSONObject request) throws JSONException {
		List<String> keys = new ArrayList<>();
		for (Iterator<String> it = request.keys(); it.hasNext();) {
			String key = it.next();
			if (!key.equals("ticket")) {
				keys.add(key);
			}
		}
		Collections.sort(keys);
		StringBuilder signed = new StringBuilder(secret);
		for (String key : keys) {
			signed.append(signed.length() > secret.length() ? "&" : "").append(key).append('=')
					.append(request.getString(key));
		}
		if (!md5(signed.toString()).equals(request.optString("ticket"))) {
			return new JSONObject().put("code", 1).put("message", "签名错误");
		}
		return new JSONObject().put("code", 200).put("message", UUID.randomUUID().toString());
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

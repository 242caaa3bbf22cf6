/*
 * Stand-in for opencaching.de's OKAPI (www.opencaching.de/okapi/services/...), mounted at /okapi/.
 * It is not OKAPI: it answers the calls the app makes in the formats OKAPI's public documentation
 * gives, over the caches of stubs/data/okapi-caches.json (an object keyed by cache code, values in
 * the field names of services/caches/geocaches).
 *
 *   services/oauth/request_token, authorize, access_token: a plain sign-in stand-in for OAuth 1.0a.
 *       Tokens are issued to anyone who sends oauth_consumer_key; authorize grants at once and
 *       redirects to the oauth_callback with oauth_token and oauth_verifier. Signatures and access
 *       tokens are only checked for presence.
 *   services/caches/search/nearest: center=lat|lon, radius (km), limit, status (default Available).
 *   services/caches/geocaches: cache_codes=a|b, fields=a|b (is_found needs an access token).
 *   services/logs/submit: records the log in memory (needs an access token); submitted logs come
 *       back first in the cache's latest_logs, as on OKAPI.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OkapiHandler implements HttpHandler {

	private static final Pattern OAUTH_HEADER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String DEFAULT_FIELDS = "code|name|location|type|status";

	/** the caches by code, as read from the data file */
	private final Map<String, Object> caches;
	/** request token -> secret, callback, verifier once authorized */
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	/** submitted logs, newest last: cache_code, logtype, when, comment, access token, uuid */
	private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());
	private int counter = 0;

	@SuppressWarnings("unchecked")
	public OkapiHandler(File data) throws IOException {
		// a data folder without the cache file serves no caches
		File file = new File(data, "okapi-caches.json");
		caches = file.isFile() ? (Map<String, Object>) new Json(Files.readString(file.toPath())).value() : new LinkedHashMap<>();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = StandInServer.parameters(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.putAll(StandInServer.parameters(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)));
			}
			String header = exchange.getRequestHeaders().getFirst("Authorization");
			if (header != null && header.startsWith("OAuth ")) {
				Matcher m = OAUTH_HEADER.matcher(header);
				while (m.find()) {
					params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
				}
			}
			String service = exchange.getRequestURI().getPath().replaceFirst("^/okapi/services/", "");
			// Any consumer key is accepted; OKAPI rejects keys it has not issued.
			if (!service.equals("oauth/authorize") && !params.containsKey("consumer_key") && !params.containsKey("oauth_consumer_key")) {
				error(exchange, 401, "This method requires the consumer_key argument (Level 1) or an OAuth request.");
				return;
			}
			switch (service) {
				case "oauth/request_token": requestToken(exchange, params); break;
				case "oauth/authorize": authorize(exchange, params); break;
				case "oauth/access_token": accessToken(exchange, params); break;
				case "caches/search/nearest": nearest(exchange, params); break;
				case "caches/geocaches": geocaches(exchange, params); break;
				case "logs/submit": submit(exchange, params); break;
				default: error(exchange, 404, "No such method: " + service);
			}
		} catch (RuntimeException e) {
			error(exchange, 400, e.toString());
		}
	}

	private synchronized String next(String prefix) {
		return prefix + (++counter) + Long.toHexString(System.nanoTime() & 0xffffff);
	}

	private void requestToken(HttpExchange exchange, Map<String, String> params) throws IOException {
		if (params.get("oauth_callback") == null || params.get("oauth_signature") == null) {
			error(exchange, 401, "oauth_callback and oauth_signature are required.");
			return;
		}
		String token = next("rt");
		String secret = next("rs");
		requestTokens.put(token, new String[] {secret, params.get("oauth_callback"), null});
		text(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	/** The user signs in and grants access at once; OKAPI then redirects to the callback. */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String[] request = params.get("oauth_token") == null ? null : requestTokens.get(params.get("oauth_token"));
		if (request == null) {
			text(exchange, 400, "Unknown or expired request token.");
			return;
		}
		request[2] = String.valueOf(java.util.concurrent.ThreadLocalRandom.current().nextInt(10000000, 100000000));
		String callback = request[1];
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + request[2]);
		StandInServer.send(exchange, 302, "text/plain", new byte[0]);
	}

	private void accessToken(HttpExchange exchange, Map<String, String> params) throws IOException {
		String[] request = params.get("oauth_token") == null ? null : requestTokens.get(params.get("oauth_token"));
		if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier")) || params.get("oauth_signature") == null) {
			error(exchange, 401, "Invalid request token or verifier.");
			return;
		}
		requestTokens.remove(params.get("oauth_token"));
		text(exchange, 200, "oauth_token=" + next("at") + "&oauth_token_secret=" + next("as"));
	}

	@SuppressWarnings("unchecked")
	private void nearest(HttpExchange exchange, Map<String, String> params) throws IOException {
		String[] center = params.getOrDefault("center", "").split("\\|");
		if (center.length != 2) {
			error(exchange, 400, "Invalid value for center, expected lat|lon.");
			return;
		}
		double lat = Double.parseDouble(center[0]);
		double lon = Double.parseDouble(center[1]);
		double radius = Double.parseDouble(params.getOrDefault("radius", "1e9"));
		int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
		List<String> status = List.of(params.getOrDefault("status", "Available").split("\\|"));
		List<Object[]> found = new ArrayList<>();
		for (Object value : caches.values()) {
			Map<String, Object> cache = (Map<String, Object>) value;
			String[] loc = ((String) cache.get("location")).split("\\|");
			double km = StandInServer.distanceKm(lat, lon, Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
			if (km <= radius && status.contains(cache.get("status"))) {
				found.add(new Object[] {km, cache.get("code")});
			}
		}
		found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		List<Object> results = new ArrayList<>();
		for (int i = 0; i < found.size() && i < limit; i++) {
			results.add(found.get(i)[1]);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("results", results);
		answer.put("more", found.size() > limit);
		json(exchange, 200, answer);
	}

	@SuppressWarnings("unchecked")
	private void geocaches(HttpExchange exchange, Map<String, String> params) throws IOException {
		String codes = params.get("cache_codes");
		if (codes == null || codes.isEmpty()) {
			error(exchange, 400, "Missing required parameter: cache_codes");
			return;
		}
		String token = params.get("oauth_token");
		Map<String, Object> answer = new LinkedHashMap<>();
		for (String code : codes.split("\\|")) {
			Map<String, Object> cache = (Map<String, Object>) caches.get(code);
			if (cache == null) {
				answer.put(code, null);
				continue;
			}
			Map<String, Object> out = new LinkedHashMap<>();
			for (String field : params.getOrDefault("fields", DEFAULT_FIELDS).split("\\|")) {
				if (field.equals("is_found")) {
					if (token == null) {
						error(exchange, 401, "The is_found field requires an access token (Level 3).");
						return;
					}
					out.put(field, hasFound(code, token));
				} else if (field.equals("url")) {
					out.put(field, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + code);
				} else if (field.equals("latest_logs")) {
					out.put(field, latestLogs(code, (List<Object>) cache.get("latest_logs")));
				} else if (cache.containsKey(field)) {
					out.put(field, cache.get(field));
				} else {
					error(exchange, 400, "Invalid value for fields: '" + field + "' is not a valid field code.");
					return;
				}
			}
			answer.put(code, out);
		}
		json(exchange, 200, answer);
	}

	private boolean hasFound(String code, String token) {
		synchronized (logs) {
			for (Map<String, String> log : logs) {
				// Only Found it logs submitted here under the same access token count; OKAPI
				// counts the user's whole history.
				if (code.equals(log.get("cache_code")) && token.equals(log.get("token")) && "Found it".equals(log.get("logtype"))) {
					return true;
				}
			}
		}
		return false;
	}

	private List<Object> latestLogs(String code, List<Object> stored) {
		List<Object> list = new ArrayList<>();
		synchronized (logs) {
			for (Map<String, String> log : logs) {
				if (code.equals(log.get("cache_code"))) {
					Map<String, Object> entry = new LinkedHashMap<>();
					entry.put("uuid", log.get("uuid"));
					entry.put("date", log.get("when"));
					// The author is made up from the access token; OKAPI gives the real user's
					// uuid and username.
					entry.put("user", Map.of("uuid", "u-" + log.get("token"), "username", "user " + log.get("token")));
					entry.put("type", log.get("logtype"));
					entry.put("comment", log.get("comment"));
					list.add(0, entry);
				}
			}
		}
		list.addAll(stored);
		return list;
	}

	private void submit(HttpExchange exchange, Map<String, String> params) throws IOException {
		String token = params.get("oauth_token");
		if (token == null || params.get("oauth_signature") == null) {
			error(exchange, 401, "This method requires an access token (Level 3).");
			return;
		}
		String code = params.get("cache_code");
		if (code == null || !caches.containsKey(code)) {
			error(exchange, 400, "Invalid value for cache_code: no such cache.");
			return;
		}
		String type = params.get("logtype");
		if (!List.of("Found it", "Didn't find it", "Comment", "Will attend", "Attended").contains(type)) {
			error(exchange, 400, "Invalid value for logtype: " + type);
			return;
		}
		Map<String, String> log = new LinkedHashMap<>();
		log.put("cache_code", code);
		log.put("logtype", type);
		// A log without when keeps an empty date; OKAPI takes the time of submission.
		log.put("when", params.getOrDefault("when", ""));
		log.put("comment", params.getOrDefault("comment", ""));
		log.put("token", token);
		log.put("uuid", next("log-"));
		logs.add(log);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("message", "Your cache log entry was posted successfully.");
		answer.put("log_uuid", log.get("uuid"));
		answer.put("log_uuids", List.of(log.get("uuid")));
		json(exchange, 200, answer);
	}


	private static void text(HttpExchange exchange, int status, String body) throws IOException {
		StandInServer.send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange exchange, int status, Object value) throws IOException {
		StringBuilder sb = new StringBuilder();
		Json.write(sb, value);
		StandInServer.send(exchange, status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** OKAPI's error object */
	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("developer_message", message);
		error.put("reason_stack", status == 401 ? List.of("invalid_oauth_request") : List.of("bad_request"));
		error.put("status", status);
		json(exchange, status, Map.of("error", error));
	}

	/** Just enough JSON for the data file and the answers. */
	static final class Json {
		private final String s;
		private int pos = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				while (skip() != '}') {
					String key = (String) value();
					skip();
					pos++; // ':'
					map.put(key, value());
					if (skip() == ',') {
						pos++;
					}
				}
				pos++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				while (skip() != ']') {
					list.add(value());
					if (skip() == ',') {
						pos++;
					}
				}
				pos++;
				return list;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (pos++; s.charAt(pos) != '"'; pos++) {
					char ch = s.charAt(pos);
					if (ch == '\\') {
						ch = s.charAt(++pos);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(pos + 1, pos + 5), 16);
							pos += 4;
						} else if ("bfnrt".indexOf(ch) >= 0) {
							ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
						}
					}
					sb.append(ch);
				}
				pos++;
				return sb.toString();
			}
			int start = pos;
			while (pos < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos)) < 0) {
				pos++;
			}
			String word = s.substring(start, pos);
			return word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : (Object) Double.valueOf(word);
		}

		private char skip() {
			while (Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
			return s.charAt(pos);
		}

		@SuppressWarnings("unchecked")
		static void write(StringBuilder sb, Object value) {
			if (value instanceof Map) {
				sb.append('{');
				String sep = "";
				for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
					sb.append(sep);
					write(sb, e.getKey());
					sb.append(':');
					write(sb, e.getValue());
					sep = ",";
				}
				sb.append('}');
			} else if (value instanceof List) {
				sb.append('[');
				String sep = "";
				for (Object o : (List<Object>) value) {
					sb.append(sep);
					write(sb, o);
					sep = ",";
				}
				sb.append(']');
			} else if (value instanceof String) {
				sb.append(StandInServer.quote((String) value));
			} else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
				sb.append(((Double) value).longValue());
			} else {
				sb.append(value);
			}
		}
	}
}

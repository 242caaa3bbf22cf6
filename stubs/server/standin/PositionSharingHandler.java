/*
 * Stands in for the position sharing server's sendposition.php. A phone POSTs the JSON
 *   {"self":{"id":"..","lat":"..","lon":"..","alt":"..","speed":".."},"friends":[{"id":".."},...]}
 * The server keeps the latest "self" position of each id in memory (a position without numeric
 * lat/lon, e.g. "NaN" before the first fix, is not kept) with the time it arrived, and answers
 *   {"friends":[{"id":"..","lat":"..","lon":"..","alt":"..","speed":"..","time":"<seconds>"},...]}
 * with one entry for each requested friend id whose position it knows.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PositionSharingHandler implements HttpHandler {
	private static final Pattern SELF = Pattern.compile("\"self\"\\s*:\\s*\\{([^{}]*)\\}");
	private static final Pattern FRIENDS = Pattern.compile("\"friends\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+0-9.eEaN]+))");

	/** latest position of each id: its fields plus "time" in seconds */
	private final Map<String, Map<String, String>> positions = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInServer.send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String json = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
		Matcher self = SELF.matcher(json);
		Map<String, String> position = self.find() ? fields(self.group(1)) : new LinkedHashMap<>();
		String id = position.get("id");
		if (id == null) {
			StandInServer.send(exchange, 400, "text/plain", "no self id".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (isNumber(position.get("lat")) && isNumber(position.get("lon"))) {
			position.put("time", "" + System.currentTimeMillis() / 1000);
			positions.put(id, position);
		}
		StringBuilder answer = new StringBuilder("{\"friends\":[");
		Matcher friends = FRIENDS.matcher(json);
		if (friends.find()) {
			Matcher friend = OBJECT.matcher(friends.group(1));
			String sep = "";
			while (friend.find()) {
				Map<String, String> known = positions.get(String.valueOf(fields(friend.group(1)).get("id")));
				if (known != null) {
					answer.append(sep).append('{');
					String fsep = "";
					for (Map.Entry<String, String> e : known.entrySet()) {
						answer.append(fsep).append(StandInServer.quote(e.getKey())).append(':').append(StandInServer.quote(e.getValue()));
						fsep = ",";
					}
					answer.append('}');
					sep = ",";
				}
			}
		}
		StandInServer.send(exchange, 200, "application/json;charset=UTF-8", answer.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> fields(String object) {
		Map<String, String> map = new LinkedHashMap<>();
		Matcher m = FIELD.matcher(object);
		while (m.find()) {
			map.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
		}
		return map;
	}

	private static boolean isNumber(String s) {
		try {
			return s != null && !Double.isNaN(Double.parseDouble(s)) && !Double.isInfinite(Double.parseDouble(s));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}

/*
 * Stands in for api.geonames.org's findNearbyWikipediaJSON: answers the nearest entries of the
 * place list in <data>/geonames/places.tsv, ordered by distance from lat/lng, at most maxRows
 * (default 5) and within radius km if one is given, in geonames' JSON fields. A request without a
 * usable lat or lng gets geonames' error object {"status":{"message":...,"value":14}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GeonamesHandler implements HttpHandler {
	/** geonames' code for an invalid or missing parameter */
	private static final int INVALID_PARAMETER = 14;

	private final File places;

	GeonamesHandler(File data) {
		places = new File(data, "geonames/places.tsv");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/findNearbyWikipediaJSON")) {
			StandInServer.send(exchange, 404, "text/plain", "unknown service".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> p = StandInServer.parameters(exchange.getRequestURI().getRawQuery());
		String json;
		try {
			double lat = Double.parseDouble(p.get("lat"));
			double lng = Double.parseDouble(p.get("lng"));
			if (Double.isNaN(lat) || Double.isNaN(lng)) {
				throw new NumberFormatException("NaN");
			}
			json = nearby(lat, lng, Integer.parseInt(p.getOrDefault("maxRows", "5")),
					p.containsKey("radius") ? Double.parseDouble(p.get("radius")) : Double.MAX_VALUE);
		} catch (NumberFormatException | NullPointerException e) {
			json = "{\"status\":{\"message\":\"missing or invalid parameter lat/lng\",\"value\":" + INVALID_PARAMETER + "}}";
		}
		StandInServer.send(exchange, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private String nearby(double lat, double lng, int maxRows, double radiusKm) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] f = line.split("\t");
				double km = StandInServer.distanceKm(lat, lng, Double.parseDouble(f[1]), Double.parseDouble(f[2]));
				if (km <= radiusKm) {
					String[] row = Arrays.copyOf(f, 9);
					row[8] = String.format(Locale.ROOT, "%.4f", km);
					rows.add(row);
				}
			}
		}
		rows.sort(Comparator.comparingDouble(r -> Double.parseDouble(r[8])));
		StringBuilder sb = new StringBuilder("{\"geonames\":[");
		for (int i = 0; i < Math.min(maxRows, rows.size()); i++) {
			String[] r = rows.get(i);
			// Every entry says lang en, whatever lang the request gives; geonames answers in the
			// requested language.
			sb.append(i > 0 ? "," : "").append("{\"geoNameId\":").append(r[0]).append(",\"lat\":").append(r[1])
					.append(",\"lng\":").append(r[2]).append(",\"elevation\":").append(r[3])
					.append(",\"feature\":").append(StandInServer.quote(r[4])).append(",\"title\":").append(StandInServer.quote(r[5]))
					.append(",\"wikipediaUrl\":").append(StandInServer.quote(r[6])).append(",\"summary\":").append(StandInServer.quote(r[7]))
					.append(",\"lang\":\"en\",\"distance\":\"").append(r[8]).append("\"}");
		}
		return sb.append("]}").toString();
	}

}

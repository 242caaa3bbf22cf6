/*
 * Stands in for the download servers: the POI database downloads (poi_*.db.gz, gzipped SQLite
 * files with the app's poi table) and OpenAndroMaps' map archives (maps/<area>.zip holding a
 * .map file). GET /downloads/<path> answers the file <data>/downloads/<path>, 404 if there is
 * none; paths leaving the folder are refused.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class DownloadsHandler implements HttpHandler {
	private final File root;

	DownloadsHandler(File data) {
		root = new File(data, "downloads");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".gz") ? "application/gzip" : "application/octet-stream";
		StandInServer.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}
}

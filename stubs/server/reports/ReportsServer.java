// A small working replacement of the reports servers that the app calls (reports.example and
// upload-server.example), keeping its reports in memory. Run: java stubs/server/reports/ReportsServer.java
// (it listens on 127.0.0.1 port 80; stubs/hosts points both names at this machine).
package reports;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class ReportsServer {
	static class Report {
		String lat, lon, title, description, type, reportDate, fixedDate = "null", imageKey;
		Set<String> voters = new HashSet<>(), fixers = new HashSet<>();

		int fixed() {
			return fixers.isEmpty() ? 0 : 1;
		}
	}

	private final Map<String, Report> reports = new LinkedHashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<String, String> uids = new HashMap<>();
	private final Set<String> uploadKeys = new HashSet<>();
	/** What follows the upload address in the /getUploadKey answer. */
	public String uploadAddressEnd = "\n";

	public static void main(String[] args) throws IOException {
		new ReportsServer().start(80);
		System.out.println("reports server on http://127.0.0.1:80/");
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			raw = (raw == null ? "" : raw + "&") + new String(body, StandardCharsets.UTF_8);
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String answer = null;
		byte[] bytes = null;
		if (path.equals("/getUploadKey")) {
			String key = UUID.randomUUID().toString();
			uploadKeys.add(key);
			answer = "http://upload-server.example/upload/" + key + uploadAddressEnd;
		} else if (path.startsWith("/upload/") && uploadKeys.remove(path.substring(8))) {
			Headers h = exchange.getRequestHeaders();
			answer = add(h.getFirst("lat"), h.getFirst("long"), h.getFirst("title"), h.getFirst("description"),
					h.getFirst("type"), part(h.getFirst("Content-Type"), body, "imageFromUser")) + "\n";
		} else if (path.equals("/getAll")) {
			answer = getAll();
		} else if (path.equals("/getProblem")) {
			answer = problem(query.get("id"));
		} else if (path.equals("/getImage")) {
			bytes = images.get(query.get("imageKey"));
		} else if (path.equals("/upu")) {
			answer = upu(query.get("pid"), query.get("ftk"));
		} else if (path.equals("/action")) {
			answer = action(query.get("uid"), query.get("pid"), "true".equals(query.get("vote")),
					"true".equals(query.get("fixed")));
		}
		if (answer != null)
			bytes = answer.getBytes(StandardCharsets.UTF_8);
		if (bytes == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	// the part of a multipart/form-data body sent under this name
	static byte[] part(String contentType, byte[] body, String name) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"" + name + "\""))
				return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	public synchronized String add(String lat, String lon, String title, String description, String type, byte[] image) {
		Report r = new Report();
		r.lat = lat;
		r.lon = lon;
		r.title = title;
		r.description = description;
		r.type = type;
		r.reportDate = LocalDate.now().toString();
		r.imageKey = UUID.randomUUID().toString();
		images.put(r.imageKey, image);
		String id = "" + (reports.size() + 1);
		reports.put(id, r);
		return id;
	}

	public synchronized String getAll() {
		StringBuilder all = new StringBuilder();
		for (Map.Entry<String, Report> e : reports.entrySet())
			all.append("x:" + e.getValue().lat + ";y:" + e.getValue().lon + ";id:" + e.getKey() + ";fixed:"
					+ e.getValue().fixed() + "\n");
		return all.toString();
	}

	public synchronized String problem(String id) {
		Report r = reports.get(id);
		return r == null ? null : r.title + "\n" + r.description + "\n" + r.type + "\n" + r.voters.size() + "\n"
				+ r.reportDate + "\n" + r.fixed() + "\n" + r.fixedDate + "\n" + r.imageKey + "\n";
	}

	public synchronized String upu(String pid, String token) {
		Report r = reports.get(pid);
		if (r == null)
			return null;
		String uid = uids.computeIfAbsent(token, t -> "u" + (uids.size() + 1));
		return uid + "\n" + r.voters.contains(uid) + "\n" + r.fixers.contains(uid) + "\n";
	}

	public synchronized String action(String uid, String pid, boolean vote, boolean fixed) {
		Report r = reports.get(pid);
		if (r == null)
			return null;
		if (vote)
			r.voters.add(uid);
		if (fixed && r.fixers.add(uid) && r.fixers.size() == 1)
			r.fixedDate = LocalDate.now().toString();
		return "true\n";
	}
}

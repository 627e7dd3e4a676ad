/*
 * StudyPortal: a stand-in for the study portal, the outside server that
 * JsonWrapper posts to, which can't be reached from here.
 * 
 *  It answers the form fields do, for, with (a JSON object whose searchterm
 *  is the text typed) and token from the teachers and courses of
 *  stubs/portal-data.tsv, read at start:
 *  do=search_teachers gives {"data":[{"name":...},...]}, do=search_courses
 *  gives {"data":[{"coursename":...},...]} (a course matches by its own name
 *  or its teacher's name), any other do a JSON error with no data.
 * 
 *  Start it from the project's root: java stubs/StudyPortal.java 8080
 * 
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyPortal {

	private static final Pattern SEARCHTERM = Pattern.compile("\"searchterm\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Study portal stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	//	Serves the portal on the loopback port given; port 0 takes a free one
	public static HttpServer start(int port) throws IOException {
		final List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/portal-data.tsv"))) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			//	JsonWrapper's form comes in ISO-8859-1, HttpClient's default
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				String[] field = pair.split("=", 2);
				form.put(URLDecoder.decode(field[0], StandardCharsets.ISO_8859_1),
						field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.ISO_8859_1) : "");
			}
			byte[] body = answer(rows, form.get("do"), form.get("with")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String answer(List<String[]> rows, String action, String with) {
		Matcher term = SEARCHTERM.matcher(with == null ? "" : with);
		String searchterm = term.find() ? term.group(1).replaceAll("\\\\(.)", "$1").toLowerCase() : "";
		String key;
		Set<String> names = new LinkedHashSet<String>();
		if ("search_teachers".equals(action)) {
			key = "name";
			for (String[] row : rows) {
				if (row[0].toLowerCase().contains(searchterm)) names.add(row[0]);
			}
		} else if ("search_courses".equals(action)) {
			key = "coursename";
			for (String[] row : rows) {
				if (row[1].toLowerCase().contains(searchterm) || row[0].toLowerCase().contains(searchterm)) names.add(row[1]);
			}
		} else {
			return "{\"error\":\"unknown action\"}";
		}
		StringBuilder json = new StringBuilder();
		for (String name : names) {
			json.append(json.length() == 0 ? "" : ",").append("{\"").append(key).append("\":\"")
					.append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		return "{\"data\":[" + json + "]}";
	}
}

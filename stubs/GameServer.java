/*
 * Stand-in for the game's web server (Server-URL and Leaderboard-URL in the JAD): the picture
 * gallery and the online ranking, kept in memory, answering the /net/*.asp requests the way
 * GameMenuCanvas reads them. Start: java -cp killboss-stubs.jar GameServer [port]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	/** The uploaded pictures by name, in the order they came. */
	private final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
	/** Each player's id, name (4 hex digits a character) and best score. */
	private final List<Object[]> players = new ArrayList<Object[]>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Game server on localhost:" + server.getAddress().getPort());
	}

	/** Starts the server on a loopback port (0: a free one). */
	public static HttpServer start(int port) throws IOException {
		final GameServer game = new GameServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/net/", exchange -> {
			try {
				game.answer(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		String name = query.get("n");
		byte[] body;
		if (path.equals("/net/getGallery.asp")) {
			StringBuilder list = new StringBuilder().append(pictures.size()).append('\r');
			for (String each : pictures.keySet()) {
				list.append(each).append('\r');
			}
			body = list.toString().getBytes("ISO-8859-1");
		} else if (path.equals("/net/get.asp")) {
			body = pictures.containsKey(name) ? pictures.get(name) : "NOK".getBytes();
		} else if (path.equals("/net/checkName.asp")) {
			body = (pictures.containsKey(name) ? "NOK" : "OK").getBytes();
		} else if (path.equals("/net/put.asp")) {
			body = "NOK".getBytes();
			byte[] picture = readAll(exchange.getRequestBody());
			if (name != null && !pictures.containsKey(name) && picture.length > 0) {
				pictures.put(name, picture);
				body = "OK".getBytes();
			}
		} else if (path.equals("/net/post.asp")) {
			body = post(query).getBytes("ISO-8859-1");
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Keeps the player's best score; answers its id, its row, then the rows from the best down. */
	private String post(Map<String, String> query) {
		Object[] player = null;
		for (Object[] each : players) {
			if (String.valueOf(each[0]).equals(query.get("UID"))) {
				player = each;
			}
		}
		if (player == null) {
			player = new Object[] { players.size() + 1, "", 0 };
			players.add(player);
		}
		if (query.containsKey("name")) {
			player[1] = query.get("name");
		}
		int score = query.containsKey("score") ? Integer.parseInt(query.get("score")) : 0;
		player[2] = Math.max((Integer) player[2], score);
		players.sort((a, b) -> (Integer) b[2] - (Integer) a[2]);
		StringBuilder answer = new StringBuilder().append(player[0]).append('\r').append(players.indexOf(player))
				.append('\r');
		for (Object[] each : players) {
			answer.append(each[2]).append(' ').append(each[1]).append('\r');
		}
		return answer.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}

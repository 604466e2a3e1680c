/*
 * Stand-in for the three servers that the widget calls and that can't be reached here:
 * koponyeg.hu (the weather feed idojaras_rss.php and its pictures), weather.yahooapis.com
 * (forecastrss) and query.yahooapis.com (the YQL place search). One small HTTP server on
 * 127.0.0.1 port 80 answers all three, computing each answer from the request and its own small
 * tables of places and current weather. stubs/hosts points the names at it (given to the test
 * JVM with -Djdk.net.hosts.file).
 */
package com.lanralor.android.widget;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class WeatherServers {

	/** koponyeg.hu regions: number, station, condition, °C, picture and its colour (RGB). */
	private static final String[][] REGIONS = {
			{ "1", "Budapest", "Derült", "3", "derult", "FFFF00" },
			{ "2", "Debrecen", "Havazás", "-2", "havazas", "FFFFFF" },
			{ "3", "Szeged", "Gyengén felhős", "5", "felhos", "C0C0C0" },
			{ "4", "Miskolc", "Köd", "0", "kod", "808080" },
			{ "5", "Pécs", "Eső", "6", "eso", "0000FF" },
			{ "6", "Győr", "Borult", "4", "borult", "404040" } };

	/** Yahoo places: woeid, name, country, admin1, admin2, postal (an empty one is left out), condition code, text, °C. */
	private static final String[][] PLACES = {
			{ "12577915", "Budapest", "Hungary", "Budapest", "Budapest", "1011", "26", "Cloudy", "3" },
			{ "804365", "Kecskemet", "Hungary", "Bacs-Kiskun", "Kecskemet", "6000", "32", "Sunny", "5" },
			{ "807244", "Pecs", "Hungary", "Baranya", "Pecs", "7600", "11", "Showers", "7" },
			{ "802331", "Buk", "Hungary", "Vas", "Koszegi", "9737", "20", "Foggy", "1" },
			{ "514235", "Buk", "Poland", "Wielkopolskie", "Poznanski", "64-320", "16", "Snow", "-4" },
			{ "803014", "Tata", "Hungary", "Komarom-Esztergom", "", "", "30", "Partly Cloudy", "4" },
			{ "803015", "Tata", "Hungary", "Komarom-Esztergom", "Tatai", "2890", "30", "Partly Cloudy", "4" } };

	private static HttpServer server;

	private WeatherServers() {
	}

	/** Starts the stand-in once for this JVM; a server already listening on the port is used as it is. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", WeatherServers::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		try {
			if (host.startsWith("koponyeg.hu") && path.equals("/idojaras_rss.php")) {
				reply(exchange, "application/rss+xml", koponyeg(param(query, "regios")).getBytes(StandardCharsets.UTF_8));
			} else if (host.startsWith("koponyeg.hu") && path.startsWith("/kepek/")) {
				reply(exchange, "image/png", picture(path.substring(7).replace(".png", "")));
			} else if (host.startsWith("weather.yahooapis.com") && path.equals("/forecastrss")) {
				reply(exchange, "application/rss+xml", yahoo(param(query, "w"), "f".equals(param(query, "u"))).getBytes(StandardCharsets.UTF_8));
			} else if (host.startsWith("query.yahooapis.com") && path.equals("/v1/public/yql")) {
				reply(exchange, "text/xml", places(param(query, "q")).getBytes(StandardCharsets.UTF_8));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String param(String query, String name) {
		if (query == null) {
			return "";
		}
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static String now(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
		return format.format(new Date());
	}

	private static String koponyeg(String region) {
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:koponyeg=\"http://koponyeg.hu/rss\">\n<channel>\n<title>koponyeg.hu</title>\n");
		for (String[] r : REGIONS) {
			if (r[0].equals(region)) {
				feed.append("<koponyeg:jelenido idokep=\"").append(r[2]).append("\" homerseklet=\"").append(r[3])
						.append("\" allomas=\"").append(r[1]).append("\" datum=\"").append(now("EEE, dd MMM yyyy HH:mm:ss Z"))
						.append("\" idokep_img=\"http://koponyeg.hu/kepek/").append(r[4]).append(".png\"/>\n");
			}
		}
		return feed.append("</channel>\n</rss>\n").toString();
	}

	private static byte[] picture(String name) throws IOException {
		for (String[] r : REGIONS) {
			if (r[4].equals(name)) {
				// Each picture is a plain 40×40 square in the region's single colour, not a drawn
				// weather icon like the ones the real site serves.
				BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 40; x++) {
					for (int y = 0; y < 40; y++) {
						image.setRGB(x, y, Integer.parseInt(r[5], 16));
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				return png.toByteArray();
			}
		}
		return null;
	}

	private static String yahoo(String woeid, boolean fahrenheit) {
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\">\n<channel>\n");
		for (String[] p : PLACES) {
			if (p[0].equals(woeid)) {
				int celsius = Integer.parseInt(p[8]);
				long temp = fahrenheit ? Math.round(celsius * 9 / 5.0 + 32) : celsius;
				feed.append("<title>Yahoo! Weather - ").append(p[1]).append("</title>\n")
						.append("<yweather:location city=\"").append(p[1]).append("\" region=\"").append(p[3])
						.append("\" country=\"").append(p[2]).append("\"/>\n")
						.append("<yweather:units temperature=\"").append(fahrenheit ? "F" : "C").append("\"/>\n")
						.append("<item>\n<yweather:condition text=\"").append(p[7]).append("\" code=\"").append(p[6])
						.append("\" temp=\"").append(temp).append("\" date=\"")
						.append(now("EEE, dd MMM yyyy hh:mm ")).append(now("a").toLowerCase(Locale.US)).append(now(" z"))
						.append("\"/>\n</item>\n");
			}
		}
		return feed.append("</channel>\n</rss>\n").toString();
	}

	private static String places(String yql) {
		// Only the quoted text of the query is used, matched case-insensitively against the place
		// names; the rest of the YQL statement is ignored, whereas the real service runs the whole
		// query.
		Matcher m = Pattern.compile("text=\"(.*)\"").matcher(yql);
		String town = m.find() ? m.group(1) : "";
		StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\">\n<results>\n");
		for (String[] p : PLACES) {
			if (p[1].equalsIgnoreCase(town)) {
				result.append("<place><woeid>").append(p[0]).append("</woeid><name>").append(p[1]).append("</name>")
						.append(element("country", p[2])).append(element("admin1", p[3])).append(element("admin2", p[4]))
						.append(element("postal", p[5])).append("</place>\n");
			}
		}
		return result.append("</results>\n</query>\n").toString();
	}

	private static String element(String tag, String text) {
		return text.isEmpty() ? "" : "<" + tag + ">" + text + "</" + tag + ">";
	}
}

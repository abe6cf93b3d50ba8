/*
 * Stand-in for the map web API that baiduapi/Map calls over HTTP (place suggestion, search and detail,
 * geocoder forward and reverse with pois, driving direction, route matrix v1 and v2): a small HTTP server
 * on 127.0.0.1 answering from the place list below. Geocoding matches place names and addresses, reverse
 * geocoding gives the nearest place, and driving distance is the great-circle distance in metres
 * (duration at 50 km/h). Own code; not the service's.
 */
package com.vellelia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses each request's path and query and answers from the place list, which the static block
 * builds once. Every reply is HTTP 200 with a JSON body whose status field carries the outcome,
 * and start must run before any request is served.
 */
public class MapApiServer {
	/** uid|name|address|province|city|district|lng|lat */
	private static final String[] PLACES = { "sh01|外滩|上海市黄浦区中山东一路1号|上海市|上海市|黄浦区|121.490317|31.241701",
			"sh02|人民广场|上海市黄浦区人民大道120号|上海市|上海市|黄浦区|121.475190|31.232780",
			"sh03|浦东物流园|上海市浦东新区华东路5001号|上海市|上海市|浦东新区|121.634760|31.205390",
			"sh04|外高桥物流园|上海市浦东新区港城路1200号|上海市|上海市|浦东新区|121.590470|31.352380",
			"bj01|朝阳物流园|北京市朝阳区东坝中路38号|北京市|北京市|朝阳区|116.540110|39.966740",
			"bj02|中关村|北京市海淀区中关村大街27号|北京市|北京市|海淀区|116.316830|39.983420",
			"gz01|天河物流园|广州市天河区黄村路88号|广东省|广州市|天河区|113.417920|23.133720",
			"sz01|南山物流园|深圳市南山区西丽留仙大道3370号|广东省|深圳市|南山区|113.948330|22.578390" };

	private static class Place {
		String uid, name, address, province, city, district;
		double lng, lat;

		JSONObject location() {
			return new JSONObject().put("lng", lng).put("lat", lat);
		}
	}

	private static final List<Place> places = new ArrayList<>();

	static {
		for (String line : PLACES) {
			String[] f = line.split("\\|");
			Place p = new Place();
			p.uid = f[0];
			p.name = f[1];
			p.address = f[2];
			p.province = f[3];
			p.city = f[4];
			p.district = f[5];
			p.lng = Double.parseDouble(f[6]);
			p.lat = Double.parseDouble(f[7]);
			places.add(p);
		}
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port) with daemon threads; returns its base URL. */
	public static String start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MapApiServer::handle);
		Thread starter = new Thread(server::start);
		starter.setDaemon(true); // the server's dispatcher thread inherits it, so the JVM can end
		starter.start();
		starter.join();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			answer = new JSONObject().put("status", 2).put("message", "Parameter Invalid: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/**
	 * The key parameter ak, which the real map service requires on each request, is never read
	 * here, so requests without one are answered too.
	 */
	private static JSONObject answer(String path, Map<String, String> q) {
		JSONObject ok = new JSONObject().put("status", 0).put("message", "ok");
		if (path.startsWith("/place/v2/suggestion") || path.startsWith("/place/v2/search")) {
			boolean suggestion = path.contains("suggestion");
			String query = need(q, "query"), region = need(q, "region");
			boolean limit = !suggestion || "true".equals(q.get("city_limit"));
			int size = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : 10;
			JSONArray list = new JSONArray();
			for (Place p : places)
				if ((p.name.contains(query) || !suggestion && p.address.contains(query)) && list.length() < size
						&& (!limit || p.city.equals(region) || p.province.equals(region)))
					list.put(new JSONObject().put("uid", p.uid).put("name", p.name).put("location", p.location())
							.put("city", p.city).put("district", p.district).put("address", suggestion ? null : p.address));
			return ok.put(suggestion ? "result" : "results", list);
		}
		if (path.startsWith("/place/v2/detail")) {
			JSONArray list = new JSONArray();
			for (String uid : need(q, "uids").split(","))
				for (Place p : places)
					if (p.uid.equals(uid))
						list.put(new JSONObject().put("uid", p.uid).put("name", p.name).put("address", p.address).put("location", p.location()));
			return ok.put("result", list);
		}
		if (path.startsWith("/geocoder/v2")) {
			if (q.containsKey("address")) {
				String address = q.get("address");
				for (Place p : places)
					if (address.contains(p.name) || address.contains(p.address) || p.address.contains(address) && !address.isEmpty())
						return ok.put("result", new JSONObject().put("location", p.location()).put("precise", 1).put("level", "地产小区"));
				return new JSONObject().put("status", 1).put("message", "无相关结果");
			}
			double[] at = point(need(q, "location"));
			List<Place> near = new ArrayList<>(places);
			// Reverse geocoding gives the nearest listed place's address and components however
			// far away it is, and pois are the three nearest listed places, not points of interest
			// around the location.
			near.sort(Comparator.comparingDouble(p -> metres(at[0], at[1], p.lat, p.lng)));
			Place p = near.get(0);
			JSONArray pois = new JSONArray();
			for (int i = 0; "1".equals(q.get("pois")) && i < 3; i++)
				pois.put(new JSONObject().put("uid", near.get(i).uid).put("name", near.get(i).name).put("addr", near.get(i).address)
						.put("point", new JSONObject().put("x", near.get(i).lng).put("y", near.get(i).lat))
						.put("distance", Math.round(metres(at[0], at[1], near.get(i).lat, near.get(i).lng))));
			return ok.put("result", new JSONObject().put("location", new JSONObject().put("lng", at[1]).put("lat", at[0]))
					.put("formatted_address", p.address).put("addressComponent", new JSONObject().put("province", p.province)
							.put("city", p.city).put("district", p.district))
					.put("pois", pois));
		}
		if (path.startsWith("/direction/v1/routematrix") || path.startsWith("/routematrix/v2/driving")) {
			JSONArray elements = new JSONArray();
			for (String o : need(q, "origins").split("\\|"))
				for (String d : need(q, "destinations").split("\\|"))
					elements.put(leg(point(o), point(d)));
			return path.startsWith("/direction") ? ok.put("result", new JSONObject().put("elements", elements)) : ok.put("result", elements);
		}
		if (path.startsWith("/direction/v1")) {
			double[] o = point(need(q, "origin")), d = point(need(q, "destination"));
			long m = Math.round(metres(o[0], o[1], d[0], d[1]));
			JSONObject from = new JSONObject().put("lng", o[1]).put("lat", o[0]), to = new JSONObject().put("lng", d[1]).put("lat", d[0]);
			JSONObject step = new JSONObject().put("stepOriginLocation", from).put("stepDestinationLocation", to)
					.put("path", o[1] + "," + o[0] + ";" + d[1] + "," + d[0]).put("distance", m).put("duration", seconds(m));
			JSONObject route = new JSONObject().put("distance", m).put("duration", seconds(m)).put("originLocation", from)
					.put("destinationLocation", to).put("steps", new JSONArray().put(step));
			return ok.put("type", 2).put("result", new JSONObject().put("routes", new JSONArray().put(route)));
		}
		return new JSONObject().put("status", 3).put("message", "no such service " + path);
	}

	private static JSONObject leg(double[] o, double[] d) {
		long m = Math.round(metres(o[0], o[1], d[0], d[1]));
		return new JSONObject().put("distance", new JSONObject().put("text", m / 1000.0 + "公里").put("value", m))
				.put("duration", new JSONObject().put("text", seconds(m) / 60 + "分钟").put("value", seconds(m)));
	}

	private static long seconds(long metres) {
		return Math.round(metres * 3.6 / 50);
	}

	private static String need(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null || v.isEmpty())
			throw new IllegalArgumentException(key);
		return v;
	}

	/** "lat,lng" */
	private static double[] point(String text) {
		String[] f = text.split(",");
		return new double[] { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) };
	}

	/** Great-circle distance in metres. */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((r2 - r1) / 2), 2)
				+ Math.cos(r1) * Math.cos(r2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}

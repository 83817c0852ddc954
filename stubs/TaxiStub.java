/*
 * Stand-in for the taxi server and the three geocoders (Yandex, Google, Nominatim) that the app
 * talks to; none of them can be had here. It answers only what the app asks, in the shapes the
 * app parses, computing each answer from the request and stubs/taxi_data.txt. Dispatching is not
 * rebuilt: an order takes the nearest free car and moves one stage per status poll.
 *
 * Run: java stubs/TaxiStub.java [port] [data file]   (port 80 by default: the geocoders' URLs
 * carry no port). The SMS with a registration code is printed on this console.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TaxiStub {
	static final Map<String, String> settings = new HashMap<>();
	static final List<String[]> carTypes = new ArrayList<>(); // id, name, per km, start
	static final List<String[]> houses = new ArrayList<>(); // street, number, lat, lon
	static final Map<String, String[]> cars = new LinkedHashMap<>(); // call -> call, lat, lon, status, driver, phone, colour, model, plate
	static final Map<String, String> codes = new HashMap<>(), registered = new HashMap<>();
	static final Map<String, Integer> wrongCodes = new HashMap<>();
	static final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
	static final Map<String, String> lastRide = new HashMap<>(); // phone -> finished order not rated yet
	static final List<String> blackList = new ArrayList<>(); // blocked phones
	static Path photo;
	static int nextOrder = 1;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/taxi_data.txt");
		photo = data.resolveSibling("photo.png");
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("setting|")) settings.put(f[1], f[2]);
			if (line.startsWith("car_type|")) carTypes.add(new String[] {f[1], f[2], f[3], f[4]});
			if (line.startsWith("house|")) houses.add(new String[] {f[1], f[2], f[3], f[4]});
			if (line.startsWith("black_list|")) blackList.add(f[1]);
			if (line.startsWith("car|")) cars.put(f[1], new String[] {f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]});
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TaxiStub::handle);
		server.start();
		System.out.println("TaxiStub listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String answer = null;
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		try {
			if (path.equals("/taxi/get_taxi.php")) answer = taxi(q);
			else if (path.equals("/taxi/card_registration.php"))
				answer = "{\"reg_url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/taxi/card.html\"}";
			else if (path.equals("/taxi/card.html")) {
				answer = "<html><body><h3>Регистрация карты</h3><form>Номер карты: <input name=card></form></body></html>";
				type = "text/html; charset=utf-8";
			} else if (path.startsWith("/taxi/img/")) {
				body = Files.readAllBytes(photo);
				type = "image/png";
			} else if (path.equals("/1.x/")) answer = yandex(q);
			else if (path.equals("/maps/api/geocode/json")) answer = google(q);
			else if (path.equals("/search")) answer = nominatim(q);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (body == null && answer != null) body = answer.getBytes(StandardCharsets.UTF_8);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	// ---------------------------------------------------------------- taxi server

	static String taxi(Map<String, String> q) {
		String phone = q.getOrDefault("phone", ""), code = q.getOrDefault("code", "");
		if (q.containsKey("get_cars_position")) return carsPosition(q.get("id_order"));
		if (q.containsKey("get_driver_info_map")) {
			String[] car = cars.get(q.get("call"));
			if (car == null) return "{\"error\":\"unknown call\"}";
			return "{\"name\":" + s(car[4]) + ",\"color\":" + s(car[6]) + ",\"auto\":" + s(car[7]) + ",\"gos_number\":" + s(car[8])
					+ ",\"phone\":" + s(car[5]) + ",\"img\":" + s("/taxi/img/car_" + car[0] + ".png") + ",\"img2\":"
					+ s("/taxi/img/driver_" + car[0] + ".png") + "}";
		}
		if (q.containsKey("get_pre_calculation")) {
			String[] type = carType(q.get("car_type"));
			double km = routeKm(q.get("points"));
			long price = price(type, km);
			return "{\"pre_calculation\":\"" + price + "\",\"distance\":" + String.format("%.2f", km).replace(',', '.') + "}";
		}
		if (q.containsKey("get_street_list")) {
			List<String> names = new ArrayList<>();
			for (String[] h : houses) if (!names.contains(s(h[0]))) names.add(s(h[0]));
			return "{\"street_list\":" + names + "}";
		}
		if (q.containsKey("rate_order")) {
			Map<String, String> order = orders.get(q.get("id_order"));
			if (order == null) return "{\"rate_order\":{\"status\":\"1\"}}";
			order.put("rating", q.get("rating"));
			order.put("comment", q.getOrDefault("comment", ""));
			lastRide.remove(order.get("phone"), order.get("id"));
			System.out.println("Order " + order.get("id") + " rated " + q.get("rating") + ": " + order.get("comment"));
			return "{\"rate_order\":{\"status\":\"0\"}}";
		}
		if (q.containsKey("get_address")) {
			String[] p = q.get("points").split("\\|");
			String[] h = nearest(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
			return "{\"address\":" + s(settings.get("country") + "|" + settings.get("city") + "|" + h[0] + "|" + h[1]) + "}";
		}
		switch (q.getOrDefault("step", "")) {
			case "0":
				if (wrongCodes.getOrDefault(phone, 0) >= 3) return "{\"get_code\":{\"status\":\"-1\"}}";
				if (registered.containsKey(phone)) return "{\"get_code\":{\"status\":\"1\"}}";
				String newCode = String.format("%04d", new Random().nextInt(10000));
				codes.put(phone, newCode);
				System.out.println("SMS to " + phone + ": " + newCode);
				return "{\"get_code\":{\"status\":\"0\"}}";
			case "1":
				if (wrongCodes.getOrDefault(phone, 0) >= 3) return "{\"set_code\":{\"status\":\"-1\"}}";
				if (!code.equals(codes.get(phone))) {
					wrongCodes.merge(phone, 1, Integer::sum);
					return "{\"set_code\":{\"status\":\"1\"}}";
				}
				registered.put(phone, code);
				codes.remove(phone);
				return "{\"set_code\":{\"status\":\"0\"," + settingsJson(phone) + "}}";
			case "-2":
				return "{\"status_order\":" + statusOrder(phone, code) + "}";
			case "2":
				return "{\"set_order\":" + newOrder(q, phone, code) + "}";
			case "3":
			case "4":
				return "{\"status_order\":" + pollOrder(orders.get(q.get("id_order"))) + "}";
			case "11":
				Map<String, String> order = orders.get(q.get("id_order"));
				if (order == null || !active(order)) return "{\"cancel_order\":{\"status\":\"1\"}}";
				order.put("status", "cancelled");
				freeCar(order);
				return "{\"cancel_order\":{\"status\":\"0\"}}";
		}
		return null;
	}

	static String settingsJson(String phone) {
		StringBuilder json = new StringBuilder();
		for (String key : new String[] {"map_type", "enter_end_address", "price_type", "map_server_local", "c_address_format", "dist_coef"})
			json.append(s(key)).append(':').append(s(settings.get(key))).append(',');
		List<String> types = new ArrayList<>();
		for (String[] t : carTypes) types.add(s(t[0] + "|" + t[1]));
		return json + "\"black_list\":\"" + (blackList.contains(phone) ? "t" : "f") + "\",\"car_types\":" + types;
	}

	static String statusOrder(String phone, String code) {
		if (!code.equals(registered.get(phone))) return "{\"status\":null}";
		for (Map<String, String> order : orders.values())
			if (order.get("phone").equals(phone) && active(order))
				return "{\"status\":" + s(order.get("status")) + ",\"id\":" + s(order.get("id")) + "," + rideJson(order) + "}";
		String last = lastRide.get(phone);
		if (last == null) return "{\"status\":\"-100\",\"id\":\"\",\"need_rate\":\"0\"," + settingsJson(phone) + "}";
		Map<String, String> ride = orders.get(last);
		return "{\"status\":\"-100\",\"id\":\"\",\"need_rate\":\"1\",\"id_order\":" + s(last) + "," + rideJson(ride) + "," + settingsJson(phone) + "}";
	}

	static String newOrder(Map<String, String> q, String phone, String code) {
		String country = q.getOrDefault("country", ""), city = q.getOrDefault("city", "");
		if (!country.equals("") && !country.equals(settings.get("country"))) return "{\"status\":\"101\",\"id_order\":\"0\"}";
		if (!city.equals("") && !city.equals(settings.get("city"))) return "{\"status\":\"103\",\"id_order\":\"0\"}";
		if (find(q.getOrDefault("street", "").split("\\|")[0], 1).isEmpty()) return "{\"status\":\"104\",\"id_order\":\"0\"}";
		if (!code.equals(registered.get(phone))) return "{\"status\":\"106\",\"id_order\":\"0\"}";
		int active = 0;
		for (Map<String, String> order : orders.values()) if (order.get("phone").equals(phone) && active(order)) active++;
		if (active >= Integer.parseInt(settings.get("order_limit"))) return "{\"status\":\"105\",\"id_order\":\"0\"}";
		String[] type = carType(q.get("car_type"));
		if (!type[0].equals(q.get("car_type")) && !q.get("car_type").equals("0")) return "{\"status\":\"108\",\"id_order\":\"0\"}";
		Map<String, String> order = new HashMap<>();
		order.put("id", String.valueOf(nextOrder++));
		order.put("phone", phone);
		order.put("status", "0");
		order.put("car_type", type[0]);
		order.put("address", q.get("street").replace("|", " - "));
		String[] x = q.getOrDefault("x", "0").split("\\|"), y = q.getOrDefault("y", "0").split("\\|");
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < x.length && i < y.length; i++) points.append(i > 0 ? "|" : "").append(x[i]).append(',').append(y[i]);
		order.put("points", points.toString());
		order.put("lat", x[0]);
		order.put("lon", y[0]);
		orders.put(order.get("id"), order);
		String advanced = q.getOrDefault("advanced", "");
		return "{\"status\":\"0\",\"id_order\":" + s(order.get("id")) + (advanced.equals("") ? "" : ",\"advanced\":" + s(advanced)) + "}";
	}

	// status now, then one stage further: 0 search, 2 car assigned, 3 car on position, 5 customer on board, 6 finished
	static String pollOrder(Map<String, String> order) {
		if (order == null) return "{\"status\":null}";
		String status = order.get("status");
		String json = "{\"status\":" + s(status) + ",\"id\":" + s(order.get("id")) + "," + rideJson(order) + "}";
		double lat = Double.parseDouble(order.get("lat")), lon = Double.parseDouble(order.get("lon"));
		if (status.equals("0")) {
			String[] best = null;
			for (String[] car : cars.values())
				if (car[3].equals("1") && (best == null || km(lat, lon, car) < km(lat, lon, best))) best = car;
			if (best == null) {
				order.put("status", "11");
			} else {
				best[3] = "3";
				order.put("call", best[0]);
				order.put("status", "2");
				// about 30 km/h, at least two minutes
				long minutes = Math.max(2, Math.round(km(lat, lon, best) * 2));
				order.put("onpos", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000)) + "+02");
			}
		} else if (status.equals("2")) {
			String[] car = cars.get(order.get("call"));
			car[1] = order.get("lat");
			car[2] = order.get("lon");
			order.put("status", "3");
		} else if (status.equals("3")) {
			order.put("status", "5");
		} else if (status.equals("5")) {
			double route = routeKm(order.get("points"));
			String[] type = carType(order.get("car_type"));
			order.put("distance", String.valueOf(Math.round(route * 1000)));
			order.put("downtime", String.valueOf(60 + new Random().nextInt(240)));
			order.put("price", String.valueOf(price(type, route)));
			String[] point = order.get("points").split("\\|");
			String[] end = point[point.length - 1].split(",");
			String[] car = cars.get(order.get("call"));
			car[1] = end[0];
			car[2] = end[1];
			order.put("status", "6");
			freeCar(order);
			lastRide.put(order.get("phone"), order.get("id"));
		}
		return json;
	}

	static String rideJson(Map<String, String> order) {
		String[] car = cars.get(order.get("call"));
		if (car == null) return "\"address\":" + s(order.get("address"));
		return "\"call\":" + s(car[0]) + ",\"name\":" + s(car[4]) + ",\"phone\":" + s(car[5]) + ",\"color\":" + s(car[6])
				+ ",\"auto\":" + s(car[7]) + ",\"gos_number\":" + s(car[8]) + ",\"img\":" + s("/taxi/img/car_" + car[0] + ".png")
				+ ",\"img2\":" + s("/taxi/img/driver_" + car[0] + ".png") + ",\"date_time_onpos\":" + s(order.getOrDefault("onpos", "null"))
				+ ",\"address\":" + s(order.get("address")) + ",\"distance\":" + s(order.getOrDefault("distance", "0"))
				+ ",\"downtime\":" + s(order.getOrDefault("downtime", "0")) + ",\"price\":" + s(order.getOrDefault("price", "0"));
	}

	static boolean active(Map<String, String> order) {
		return !order.get("status").equals("6") && !order.get("status").equals("11") && !order.get("status").equals("cancelled");
	}

	static void freeCar(Map<String, String> order) {
		String[] car = cars.get(order.get("call"));
		if (car != null) car[3] = "1";
	}

	// the car of the order drives a quarter of the way to the pickup at each poll
	static String carsPosition(String idOrder) {
		Map<String, String> order = orders.get(idOrder);
		if (order != null && order.get("status").equals("2")) {
			String[] car = cars.get(order.get("call"));
			car[1] = String.format("%.6f", Double.parseDouble(car[1]) + (Double.parseDouble(order.get("lat")) - Double.parseDouble(car[1])) / 4).replace(',', '.');
			car[2] = String.format("%.6f", Double.parseDouble(car[2]) + (Double.parseDouble(order.get("lon")) - Double.parseDouble(car[2])) / 4).replace(',', '.');
		}
		List<String> rows = new ArrayList<>();
		for (String[] car : cars.values()) rows.add(s(car[0] + "|" + car[1] + "|" + car[2] + "|" + car[3]));
		return "{\"s\":\"1\",\"cars_position\":" + rows + "}";
	}

	// the car type's start price and price per km
	static long price(String[] type, double km) {
		return Math.round(Double.parseDouble(type[3]) + Double.parseDouble(type[2]) * km);
	}

	static String[] carType(String id) {
		for (String[] t : carTypes) if (t[0].equals(id)) return t;
		return carTypes.get(0);
	}

	// ---------------------------------------------------------------- geocoders

	static String yandex(Map<String, String> q) {
		// This stub reads only geocode and results and checks no API key, which Yandex's geocoder
		// requires. Coordinates give just the single nearest house, where Yandex's reverse
		// geocoding lists several objects, from the house out to larger enclosing areas.
		List<String[]> found = lookup(q.get("geocode"), true, Integer.parseInt(q.getOrDefault("results", "10")));
		List<String> members = new ArrayList<>();
		for (String[] h : found) {
			String premise = h[1].equals("") ? "" : ",\"Premise\":{\"PremiseNumber\":" + s(h[1]) + "}";
			members.add("{\"GeoObject\":{\"name\":" + s(label(h)) + ",\"Point\":{\"pos\":\"" + h[3] + " " + h[2] + "\"},"
					+ "\"metaDataProperty\":{\"GeocoderMetaData\":{\"AddressDetails\":{\"Country\":{\"CountryName\":" + s(settings.get("country"))
					+ ",\"Locality\":{\"LocalityName\":" + s(settings.get("city")) + ",\"Thoroughfare\":{\"ThoroughfareName\":" + s(h[0])
					+ premise + "}}}}}}}}");
		}
		return "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":" + members + "}}}";
	}

	static String google(Map<String, String> q) {
		// No key is read here, unlike Google's Geocoding API, which answers REQUEST_DENIED without
		// one. A latlng gets one result, the nearest listed house, where Google's reverse
		// geocoding returns several. The results here also lack place_id and types, which Google's
		// results carry.
		List<String[]> found = q.containsKey("latlng") ? lookup(q.get("latlng"), false, 1) : lookup(q.getOrDefault("address", ""), true, 10);
		List<String> results = new ArrayList<>();
		for (String[] h : found) {
			String number = h[1].equals("") ? "" : "{\"long_name\":" + s(h[1]) + ",\"types\":[\"street_number\"]},";
			results.add("{\"formatted_address\":" + s(label(h)) + ",\"address_components\":[" + number
					+ "{\"long_name\":" + s(h[0]) + ",\"types\":[\"route\"]},{\"long_name\":" + s(settings.get("city"))
					+ ",\"types\":[\"locality\",\"political\"]},{\"long_name\":" + s(settings.get("country")) + ",\"types\":[\"country\",\"political\"]}],"
					+ "\"geometry\":{\"location\":{\"lat\":" + h[2] + ",\"lng\":" + h[3] + "}}}");
		}
		return "{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":" + results + "}";
	}

	static String nominatim(Map<String, String> q) {
		List<String> results = new ArrayList<>();
		// Each result here includes an address object whatever the request asks, where Nominatim
		// adds it only when addressdetails=1 is sent. Fields such as place_id, osm_type and
		// boundingbox, which Nominatim returns, are left out.
		for (String[] h : lookup(q.getOrDefault("q", ""), true, Integer.parseInt(q.getOrDefault("limit", "10"))))
			results.add("{\"lat\":\"" + h[2] + "\",\"lon\":\"" + h[3] + "\",\"display_name\":" + s(label(h)) + ",\"address\":{"
					+ (h[1].equals("") ? "" : "\"house_number\":" + s(h[1]) + ",") + "\"road\":" + s(h[0]) + ",\"city\":"
					+ s(settings.get("city")) + ",\"country\":" + s(settings.get("country")) + "}}");
		return results.toString();
	}

	// "lon,lat" (Yandex) or "lat,lng" (Google) gives the nearest house; other text is searched
	static List<String[]> lookup(String text, boolean lonFirst, int max) {
		if (text.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")) {
			String[] p = text.split(",");
			double a = Double.parseDouble(p[0].trim()), b = Double.parseDouble(p[1].trim());
			List<String[]> found = new ArrayList<>();
			found.add(lonFirst ? nearest(b, a) : nearest(a, b));
			return found;
		}
		return find(text, max);
	}

	// streets named in the text (a word, its start of 3 letters or more, or run together with another word), with the house given
	static List<String[]> find(String text, int max) {
		List<String> words = new ArrayList<>(), numbers = new ArrayList<>();
		for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
			if (w.matches("[0-9]+")) numbers.add(w);
			else if (w.length() >= 3 && !w.equals(settings.get("country").toLowerCase()) && !w.equals(settings.get("city").toLowerCase())) words.add(w);
		}
		List<String[]> found = new ArrayList<>();
		List<String> streets = new ArrayList<>();
		for (String[] h : houses) {
			if (streets.contains(h[0]) || found.size() >= max) continue;
			boolean named = false;
			for (String part : h[0].toLowerCase().split(" ")) for (String w : words) named |= part.startsWith(w) || w.contains(part);
			if (!named) continue;
			streets.add(h[0]);
			String[] hit = new String[] {h[0], "", h[2], h[3]};
			for (String[] same : houses) if (same[0].equals(h[0]) && numbers.contains(same[1])) hit = same;
			found.add(hit);
		}
		return found;
	}

	static String[] nearest(double lat, double lon) {
		String[] best = houses.get(0);
		for (String[] h : houses) if (km(lat, lon, h[2], h[3]) < km(lat, lon, best[2], best[3])) best = h;
		return best;
	}

	static String label(String[] h) {
		return h[0] + (h[1].equals("") ? "" : ", " + h[1]) + ", " + settings.get("city");
	}

	static double routeKm(String points) {
		String[] p = points.split("\\|");
		double total = 0;
		for (int i = 1; i < p.length; i++) {
			String[] a = p[i - 1].split(","), b = p[i].split(",");
			total += km(Double.parseDouble(a[0]), Double.parseDouble(a[1]), b[0], b[1]);
		}
		return total;
	}

	static double km(double lat, double lon, String[] car) {
		return km(lat, lon, car[1], car[2]);
	}

	static double km(double lat1, double lon1, String lat, String lon) {
		double lat2 = Double.parseDouble(lat), lon2 = Double.parseDouble(lon);
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String s(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}

/*
 * Small working replacement for the OpenWeatherMap service (api.openweathermap.org), which can't be
 * reached from these machines. It answers the two calls the app makes, from a data file of cities and
 * their daily figures (one line a city: id|name|country|day;day;... with each day as
 * humidity,pressure,speed,deg,icon,description,min,max):
 *   /data/2.5/find?q=text             cities whose name holds the text, any case
 *   /data/2.5/forecast/daily?id=&cnt= cnt days from today for the city, cycling through its days
 * Start it with: java -cp target/classes openweathermap.OpenWeatherMapServer <port> <data file>
 * and set the app's "urlMeteo" preference to http://localhost:<port>.
 */
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherMapServer {

    public static HttpServer start(int port, Path data) throws IOException {
        List<String[]> cities = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] city = line.split("\\|");
            if (city.length == 4) {
                cities.add(city);
            }
        }
        // Neither handler reads an appid parameter, whereas the real service refuses requests that
        // lack a valid key.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/find", exchange -> {
            String q = query(exchange).getOrDefault("q", "").toLowerCase(Locale.ROOT);
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (String[] city : cities) {
                if (city[1].toLowerCase(Locale.ROOT).contains(q)) {
                    // Each match carries only id, name and country, whereas the real find results
                    // also hold coordinates and current weather.
                    list.append(count++ == 0 ? "" : ",").append("{\"id\":").append(city[0])
                            .append(",\"name\":\"").append(city[1]).append("\",\"sys\":{\"country\":\"")
                            .append(city[2]).append("\"}}");
                }
            }
            answer(exchange, 200, "{\"message\":\"like\",\"cod\":\"200\",\"count\":" + count + ",\"list\":[" + list + "]}");
        });
        server.createContext("/data/2.5/forecast/daily", exchange -> {
            Map<String, String> params = query(exchange);
            for (String[] city : cities) {
                if (city[0].equals(params.get("id"))) {
                    String[] days = city[3].split(";");
                    // Any cnt is served here, while the real service gives at most 16 days.
                    int cnt = Integer.parseInt(params.getOrDefault("cnt", "7"));
                    StringBuilder list = new StringBuilder();
                    LocalDate today = LocalDate.now();
                    for (int i = 0; i < cnt; i++) {
                        String[] d = days[i % days.length].split(",");
                        long dt = today.plusDays(i).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
                        // Temperatures give only min and max here, whereas the real daily forecast
                        // also has day, night, evening and morning values.
                        list.append(i == 0 ? "" : ",").append("{\"dt\":").append(dt)
                                .append(",\"temp\":{\"min\":").append(d[6]).append(",\"max\":").append(d[7])
                                .append("},\"pressure\":").append(d[1]).append(",\"humidity\":").append(d[0])
                                .append(",\"weather\":[{\"icon\":\"").append(d[4]).append("\",\"description\":\"")
                                .append(d[5]).append("\"}],\"speed\":").append(d[2]).append(",\"deg\":").append(d[3]).append("}");
                    }
                    answer(exchange, 200, "{\"city\":{\"id\":" + city[0] + ",\"name\":\"" + city[1]
                            + "\",\"country\":\"" + city[2] + "\"},\"cod\":\"200\",\"cnt\":" + cnt + ",\"list\":[" + list + "]}");
                    return;
                }
            }
            answer(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}

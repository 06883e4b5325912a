// Stand-in for the IPTV server the app signs in to (its player API and timeshift streams), for one
// account, listening on 127.0.0.1 only:
// - /player_api.php?username=&password=&action=get_simple_data_table&stream_id= answers the
//   stream's EPG for the last 7 days and today from epg.txt beside this file (a daily schedule, UTC);
// - /timeshift/<username>/<password>/<minutes>/<yyyy-MM-dd:HH-mm>/<stream_id>.ts answers with
//   timeshift.wav (half a second of silence: players tell its format from its content), keeps
//   each path asked in timeshifts and prints it when it differs from the one before.
// A wrong username or password gets 401. From the project folder:
//   java -cp target/classes iptv.IptvServer PORT USERNAME PASSWORD
package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IptvServer {

    private static final Path DIR = Paths.get("stubs/iptv");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public final List<String> timeshifts = new CopyOnWriteArrayList<>();
    private final String username;
    private final String password;
    private final HttpServer http;

    public IptvServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/player_api.php", this::playerApi);
        http.createContext("/timeshift/", this::timeshift);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void playerApi(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) {
            answer(exchange, 401, new byte[0]);
            return;
        }
        // Only this action is answered here; the server's player API answers others too, which get
        // 400 in this stub.
        if (!"get_simple_data_table".equals(query.get("action"))) {
            answer(exchange, 400, new byte[0]);
            return;
        }
        List<String> schedule = Files.readAllLines(DIR.resolve("epg.txt"));
        StringBuilder listings = new StringBuilder();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (LocalDate day = today.minusDays(7); !day.isAfter(today); day = day.plusDays(1)) {
            for (String line : schedule) {
                String[] entry = line.split("\t");
                if (line.startsWith("#") || !entry[0].equals(query.get("stream_id"))) {
                    continue;
                }
                LocalDateTime start = day.atTime(LocalTime.parse(entry[1]));
                LocalDateTime end = day.atTime(LocalTime.parse(entry[2]));
                listings.append(listings.length() == 0 ? "" : ",").append(String.format(
                        "{\"title\":\"%s\",\"start\":\"%s\",\"end\":\"%s\",\"description\":\"%s\"}", entry[3],
                        TIME.format(start), TIME.format(end.isAfter(start) ? end : end.plusDays(1)), entry[4]));
            }
        }
        answer(exchange, 200, ("{\"epg_listings\":[" + listings + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void timeshift(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (parts.length != 7 || !parts[2].equals(username) || !parts[3].equals(password)) {
            answer(exchange, 401, new byte[0]);
            return;
        }
        if (timeshifts.isEmpty() || !path.equals(timeshifts.get(timeshifts.size() - 1))) {
            System.out.println("asked " + path);
        }
        timeshifts.add(path);
        answer(exchange, 200, Files.readAllBytes(DIR.resolve("timeshift.wav")));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        IptvServer server = new IptvServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("IPTV server at " + server.url());
    }
}

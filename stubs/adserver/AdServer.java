// Stand-in for the ad SDK's servers (init.ads.example, serve.example, location.northwind.example,
// tracking.example): a small HTTP server on 127.0.0.1 that answers from a data file of apps and
// their partners (stubs/adserver/partners.json) and from the request. The SDK reaches it when the
// system property elviza.ads.baseUrl holds its base URL. It also serves the SDK's own ads: VAST for
// a chocolate partner's ad URL (/adrerver/vast), whose media (a silent WAV) and trackers point
// back at it.
//   java -cp ... adserver.AdServer [PORT] [DATA_FILE]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    /** The data file: countryCode, and apps by API key (partners, AppSiteDetail, StateCode, demandPartners, ad_units). */
    public final JSONObject data;
    /** Every request, as "METHOD /path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The bodies posted to the tracker endpoints. */
    public final List<JSONObject> trackerPosts = new CopyOnWriteArrayList<>();
    /** The status the tracker endpoints answer. */
    public volatile int trackerStatus = 200;
    /** The length of the own ads' media. */
    public static final int AD_SECONDS = 6;
    private final HttpServer server;

    public AdServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        requests.add(line);
        System.out.println("adserver: " + line);
        int status = 200;
        String reply;
        try {
            if (path.startsWith("/adrerver/ssp/getinitconfig/")) {
                reply = initConfig(data.getJSONObject("apps").optJSONObject(path.split("/")[4]));
            } else if (path.equals("/adrerver/ssp/getconfig")) {
                JSONObject request = new JSONObject(body);
                reply = config(data.getJSONObject("apps").optJSONObject(request.optString("apikey")), request);
            } else if (path.startsWith("/location")) {
                reply = new JSONObject().put("countryCode", data.getString("countryCode")).toString();
            } else if (path.startsWith("/trk")) {
                trackerPosts.add(new JSONObject(body));
                status = trackerStatus;
                reply = "";
            } else if (path.equals("/adrerver/vast")) {
                reply = vast(exchange.getRequestURI().getRawQuery());
            } else if (path.equals("/adrerver/vast/track")) {
                reply = "";
            } else if (path.equals("/adrerver/vast/media.wav")) {
                answer(exchange, 200, "audio/wav", silence(AD_SECONDS));
                return;
            } else {
                reply = null;
            }
        } catch (JSONException e) {
            status = 400;
            reply = e.toString();
        }
        if (reply == null) {
            status = 404;
            reply = "";
        }
        answer(exchange, status, path.equals("/adrerver/vast") ? "application/xml" : "application/json",
                reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An inline linear ad for the ad request's query (its partner and ad size), its pixels
     * (impression, click, start, quartiles, complete, skip, close) reporting back here. With
     * wrapper=1 in the query it is a wrapper whose own impression pixel reports too, leading to the
     * same request without wrapper=1.
     */
    private static String vast(String query) {
        String ad = "partner=" + param(query, "partner") + "&size=" + param(query, "size");
        String track = "https://serve.example/adrerver/vast/track?" + ad + "&event=";
        if ("1".equals(param(query, "wrapper"))) {
            return "<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>adserver</AdSystem>"
                    + "<VASTAdTagURI><![CDATA[https://serve.example/adrerver/vast?" + query.replace("wrapper=1", "wrapper=0")
                    + "]]></VASTAdTagURI><Impression><![CDATA[" + track + "wrapperImpression]]></Impression>"
                    + "</Wrapper></Ad></VAST>";
        }
        StringBuilder events = new StringBuilder();
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip", "close"}) {
            events.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(track).append(event)
                    .append("]]></Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad><InLine><AdSystem>adserver</AdSystem><AdTitle><![CDATA[" + ad + "]]></AdTitle>"
                + "<Impression><![CDATA[" + track + "impression]]></Impression><Creatives><Creative><Linear>"
                + "<Duration>" + String.format("00:00:%02d", AD_SECONDS) + "</Duration><TrackingEvents>" + events + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[https://landing.example/?" + ad + "]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + track + "click]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/wav\" width=\"320\" height=\"480\">"
                + "<![CDATA[https://serve.example/adrerver/vast/media.wav]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** A WAV of the given seconds of silence (8 kHz, 8-bit mono). */
    private static byte[] silence(int seconds) {
        int size = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        Arrays.fill(wav.array(), 44, 44 + size, (byte) 0x80);
        return wav.array();
    }

    /** The app's init config: country, app details, and each partner as a top-level object. */
    private String initConfig(JSONObject app) throws JSONException {
        if (app == null) {
            return null;
        }
        JSONObject config = new JSONObject().put("CountryCode", data.getString("countryCode"));
        for (String key : new String[]{"StateCode", "AppSiteDetail", "demandPartners"}) {
            config.putOpt(key, app.opt(key));
        }
        JSONArray partners = app.getJSONArray("partners");
        for (int i = 0; i < partners.length(); i++) {
            config.put("partner" + i, partners.get(i));
        }
        return config.toString();
    }

    /** An auction: the app's partners whose ad_format matches the requested ad unit and size. */
    private String config(JSONObject app, JSONObject request) throws JSONException {
        if (app == null) {
            return null;
        }
        String type = adType(request.getString("ad_unit").replaceAll("_p\\d+$", ""));
        String auctionId = UUID.randomUUID().toString();
        JSONArray matching = new JSONArray();
        JSONArray partners = app.getJSONArray("partners");
        for (int i = 0; i < partners.length(); i++) {
            String[] format = partners.getJSONObject(i).getString("ad_format").split("\\|");
            if (adType(format[0]).equals(type) && format[1].equals(request.getString("size"))) {
                matching.put(partners.get(i));
            }
        }
        JSONObject config = new JSONObject()
                .put("auction_id", auctionId)
                .put("secret", UUID.randomUUID().toString().replace("-", ""))
                .put("tracker_endpoint", "https://tracking.example/trk/" + auctionId)
                .put("trk_url", "https://tracking.example/trk/" + auctionId + "?partner=PARTNER_ID&measure=MEASURE&rt=RESPONSE_TIME")
                .put("tracker", "https://tracking.example/trk/" + auctionId + "?partner=PARTNER_ID&measure=MEASURE")
                .put("partners", matching);
        JSONObject adUnits = app.optJSONObject("ad_units");
        JSONObject settings = adUnits != null ? adUnits.optJSONObject(type) : null;
        for (Iterator<String> keys = settings != null ? settings.keys() : null; keys != null && keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, settings.get(key));
        }
        return config.toString();
    }

    /** The SDK asks for a 300x250 banner as "inview". */
    private static String adType(String type) {
        return type.replace("inview", "banner");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/adserver/partners.json");
        System.out.println("ad server on " + server.baseUrl() + " (-D" + "elviza.ads.baseUrl=" + server.baseUrl() + ")");
    }
}

/*
 * Stand-in for the app's two outside services: the content service (config, RSS feeds, stations
 * list, images and audio, served from the files under stubs/content) and the forecast service
 * (path /forecast/<lat>,<lon>, answered with forecast.io-shaped JSON computed from the latitude,
 * longitude and today's date). Plain JDK HTTP server on localhost.
 *
 * Run: java stubs/server/contentserver/ContentServer.java 18473 stubs/content
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {

    private static final String[][] TYPES = {
            {".json", "application/json; charset=utf-8"},
            {".xml", "application/rss+xml; charset=utf-8"},
            {".html", "text/html; charset=utf-8"},
            {".png", "image/png"},
            {".wav", "audio/wav"},
    };

    private static final long DAY = 86400;

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mRoot;

    private ContentServer(int port, File root) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static ContentServer start(int port, File root) throws IOException {
        return new ContentServer(port, root);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 1 ? args[1] : "stubs/content");
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18473, root);
        System.out.println("Content server on http://localhost:" + (args.length > 0 ? args[0] : "18473") + "/ serving " + root);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/forecast/")) {
            String json = forecast(path.substring("/forecast/".length()), System.currentTimeMillis() / 1000);
            if (json == null)
                send(exchange, 400, "text/plain; charset=utf-8", "Bad coordinates\n".getBytes("UTF-8"));
            else
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
            return;
        }
        File file = new File(mRoot, path).getCanonicalFile();
        if (!file.getPath().startsWith(mRoot.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes("UTF-8"));
            return;
        }
        String type = "application/octet-stream";
        for (String[] t : TYPES)
            if (file.getName().endsWith(t[0]))
                type = t[1];
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The forecast for "<lat>,<lon>" at the given time (seconds), or null when the coordinates are
     * not two numbers within range. Days start at local midnight, taken from the longitude (15
     * degrees an hour); day 0 is today.
     */
    static String forecast(String point, long now) {
        String[] parts = point.split(",");
        double lat, lon;
        try {
            if (parts.length != 2)
                return null;
            lat = Double.parseDouble(parts[0].trim());
            lon = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180))
            return null;

        long offset = Math.round(lon / 15) * 3600;
        long today = Math.floorDiv(now + offset, DAY);
        double hour = (now + offset - today * DAY) / 3600.0;

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "{\"latitude\":%.4f,\"longitude\":%.4f,\"offset\":%d,\"currently\":",
                lat, lon, offset / 3600));
        Day current = new Day(lat, lon, today, hour);
        current.appendCurrent(sb, now, hour >= 6 && hour < 19);
        sb.append(",\"daily\":{\"data\":[");
        for (int i = 0; i < 8; i++) {
            if (i > 0)
                sb.append(',');
            new Day(lat, lon, today + i, -1).appendDaily(sb, (today + i) * DAY - offset);
        }
        sb.append("]}}");
        return sb.toString();
    }

    /**
     * The weather of one day (days since the epoch) at one point. The season follows the day of
     * the year and the hemisphere, the yearly mean and swing follow the latitude, and a value
     * hashed from the place and the day moves the weather from day to day. With hour >= 0 the
     * temperature is the one at that local hour, else the day's mean.
     */
    private static class Day {
        final double min, max, temperature, precip, humidity, cloud, wind;
        final int bearing;

        Day(double lat, double lon, long day, double hour) {
            double dayOfYear = (day % 365.2425 + 365.2425) % 365.2425;
            double abs = Math.abs(lat);
            // Warmest around July 20 in the north, January 20 in the south.
            double season = Math.cos(2 * Math.PI * (dayOfYear - 201) / 365.2425) * Math.signum(lat);
            double mean = 80 - 0.7 * abs + 0.5 * abs * season + 8 * (noise(lat, lon, day, 1) - 0.5);
            double range = 10 + 8 * noise(lat, lon, day, 2);
            min = mean - range / 2;
            max = mean + range / 2;
            // Coldest before dawn (4h), warmest in the afternoon (16h).
            temperature = hour < 0 ? mean : mean - range / 2 * Math.cos(2 * Math.PI * (hour - 4) / 24);
            humidity = clamp(0.35 + 0.5 * noise(lat, lon, day, 3) + 0.1 * Math.cos(Math.toRadians(lat)));
            cloud = clamp(noise(lat, lon, day, 4) * 0.7 + humidity * 0.4);
            precip = clamp(cloud * cloud * humidity * 1.3 - 0.05);
            wind = 2 + 22 * Math.pow(noise(lat, lon, day, 5), 2) + abs / 10;
            // Trade winds from the east near the equator, westerlies at mid latitudes, varied a bit.
            double prevailing = abs < 30 || abs > 60 ? 90 : 270;
            bearing = (int) Math.round(prevailing + 90 * (noise(lat, lon, day, 6) - 0.5) + 360) % 360;
        }

        String icon(boolean daytime) {
            if (precip >= 0.5)
                return min + max <= 60 ? "snow" : min + max <= 72 ? "sleet" : "rain";
            if (wind >= 20)
                return "wind";
            if (humidity >= 0.8 && cloud >= 0.6)
                return "fog";
            if (cloud >= 0.75)
                return "cloudy";
            if (cloud >= 0.35)
                return daytime ? "partly-cloudy-day" : "partly-cloudy-night";
            return daytime ? "clear-day" : "clear-night";
        }

        String summary(String icon) {
            if (icon.equals("snow")) return "Snow";
            if (icon.equals("sleet")) return "Sleet";
            if (icon.equals("rain")) return precip >= 0.8 ? "Rain" : "Light Rain";
            if (icon.equals("wind")) return "Breezy";
            if (icon.equals("fog")) return "Foggy";
            if (icon.equals("cloudy")) return "Overcast";
            if (icon.startsWith("partly")) return "Partly Cloudy";
            return "Clear";
        }

        void appendCurrent(StringBuilder sb, long time, boolean daytime) {
            String icon = icon(daytime);
            sb.append(String.format(Locale.US,
                    "{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"temperature\":%.2f,"
                            + "\"precipProbability\":%.2f,\"humidity\":%.2f,\"cloudCover\":%.2f,"
                            + "\"windSpeed\":%.2f,\"windBearing\":%d}",
                    time, summary(icon), icon, temperature, precip, humidity, cloud, wind, bearing));
        }

        void appendDaily(StringBuilder sb, long time) {
            String icon = icon(true);
            String summary = summary(icon) + String.format(Locale.US, " throughout the day, high of %.0f\u00b0.", max);
            sb.append(String.format(Locale.US,
                    "{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"temperatureMin\":%.2f,"
                            + "\"temperatureMax\":%.2f,\"precipProbability\":%.2f,\"humidity\":%.2f,"
                            + "\"cloudCover\":%.2f,\"windSpeed\":%.2f,\"windBearing\":%d}",
                    time, summary, icon, min, max, precip, humidity, cloud, wind, bearing));
        }
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * A value in [0, 1) that depends on the place (to about 10 km), the day and which quantity it
     * is for.
     */
    private static double noise(double lat, double lon, long day, int which) {
        long h = Math.round(lat * 10) * 73856093L ^ Math.round(lon * 10) * 19349663L ^ day * 83492791L ^ which * 2654435761L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }
}

/*
 * HoroscopeServer: a stand-in for the app's horoscope server, which cannot be had here.
 *
 * The app does not call this server by name: it requests URLs such as
 * http://horoscope.example/horoscope_xml.php?... and reaches this server through the
 * JVM proxy settings http.proxyHost/http.proxyPort. Requests therefore arrive as proxy
 * requests with an absolute URI; any host is answered, dispatching on the last path
 * segment. Texts come from a plain data file (system property horoscope.data, else
 * stubs/server/horoscope-data.txt relative to the current directory).
 *
 * Run from the repo root: java stubs/server/stubserver/HoroscopeServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class HoroscopeServer {

    static final String[] SIGNS = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo",
            "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces"};
    static final String[] CHINESE = {"Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake",
            "Horse", "Sheep", "Monkey", "Rooster", "Dog", "Pig"};
    // Western signs cycle through the elements in this order: Aries Fire, Taurus Earth, ...
    static final String[] ELEMENTS = {"Fire", "Earth", "Air", "Water"};
    static final String[] PERIOD_LABELS = {"Yesterday", "Daily", "Tomorrow", "Weekly", "Monthly", "Yearly"};
    static final String[] PERIOD_WORDS = {"yesterday", "today", "tomorrow", "this week", "this month", "this year"};

    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    static final String XML_ERROR = XML_HEAD + "<horoscope><error>invalid request</error></horoscope>";
    static final String TEXT_ERROR = "error: invalid request";
    static final String XML_TYPE = "text/xml; charset=UTF-8";
    static final String TEXT_TYPE = "text/plain; charset=UTF-8";

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);
    static final DateTimeFormatter DAY_NO_YEAR = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);

    private HoroscopeServer() { }

    /** Binds 127.0.0.1 on port (0 = a free port), starts and returns the server. */
    public static HttpServer start(int port) throws IOException {
        Path file = Path.of(System.getProperty("horoscope.data", "stubs/server/horoscope-data.txt"));
        Data data = Data.load(file);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> handle(exchange, data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Horoscope server replacement on 127.0.0.1:" + server.getAddress().getPort());
    }

    // Proxy requests carry an absolute URI; dispatch on the last path segment, any host.
    static void handle(HttpExchange exchange, Data data) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> q = parseQuery(uri.getRawQuery());
            LocalDate today = LocalDate.now();
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "horoscope_xml.php" -> send(exchange, 200, XML_TYPE, horoscope(q, data, today));
                case "chinese_horoscope_xml.php" -> send(exchange, 200, XML_TYPE, chinese(q, data, today));
                case "signcompatibility_xml.php" -> send(exchange, 200, XML_TYPE, compatibility(q, data));
                case "horoscope_widget.php" -> send(exchange, 200, TEXT_TYPE, widget(q, data, today));
                default -> send(exchange, 404, TEXT_TYPE, "not found: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, TEXT_TYPE, "server error");
        } finally {
            exchange.close();
        }
    }

    // --- the four requests; each returns an error body on any invalid parameter ---

    static String horoscope(Map<String, String> q, Data data, LocalDate today) {
        int p = number(q.get("p"), 6);
        int s = number(q.get("s"), 12);
        if (p == 0 || s == 0 || !md5("" + p + s).equals(q.get("key"))) {
            return XML_ERROR;
        }
        String key = SIGNS[s - 1].toLowerCase(Locale.ROOT);
        return item("fortime", fortime(p, today),
                "description", description(data, p, s, today),
                "characteristics", data.one(key + ".characteristics"),
                "profile", data.one(key + ".profile"));
    }

    static String chinese(Map<String, String> q, Data data, LocalDate today) {
        int p = number(q.get("p"), 6);
        int s = number(q.get("s"), 12);
        if (p != 6 || s == 0 || !md5("6" + s).equals(q.get("key"))) {
            return XML_ERROR;
        }
        String sign = CHINESE[s - 1];
        String key = "chinese." + sign.toLowerCase(Locale.ROOT);
        String year = String.valueOf(today.getYear());
        String yearText = pick(data.list("chinese.year"), random("chinese|" + s + "|" + year))
                .replace("{year}", year).replace("{sign}", sign);
        return item("fortime", year,
                "description", data.one(key + ".text") + " " + yearText,
                "characteristics", data.one(key + ".characteristics"),
                "profile", data.one(key + ".profile"));
    }

    static String compatibility(Map<String, String> q, Data data) {
        int a = number(q.get("s1"), 12);
        int b = number(q.get("s2"), 12);
        String lang = q.getOrDefault("lang", "");
        if (a == 0 || b == 0 || !md5("" + a + lang + b).equals(q.get("key"))) {
            return XML_ERROR;
        }
        int ea = (a - 1) % 4;
        int eb = (b - 1) % 4;
        String pair = ELEMENTS[Math.min(ea, eb)] + "." + ELEMENTS[Math.max(ea, eb)];
        String text = SIGNS[a - 1] + " (" + ELEMENTS[ea] + ") and " + SIGNS[b - 1] + " (" + ELEMENTS[eb] + "): "
                + data.one("compat." + pair.toLowerCase(Locale.ROOT));
        return item("compatibility", text);
    }

    static String widget(Map<String, String> q, Data data, LocalDate today) {
        int p = number(q.get("p"), 6);
        int s = number(q.get("s"), 12);
        if (p == 0 || s == 0 || !md5("" + p + s).equals(q.get("key"))) {
            return TEXT_ERROR;
        }
        String info = SIGNS[s - 1] + " - " + PERIOD_LABELS[p - 1] + ", " + fortime(p, today);
        return info + "::" + description(data, p, s, today);
    }

    // --- texts and dates ---

    /** Opening naming the sign plus 3 general sentences, fixed by sign, period and period start. */
    static String description(Data data, int p, int s, LocalDate today) {
        Random rnd = random("western|" + s + "|" + p + "|" + periodStart(p, today));
        String opening = pick(data.list("opening"), rnd)
                .replace("{sign}", SIGNS[s - 1]).replace("{period}", PERIOD_WORDS[p - 1]);
        List<String> pool = new ArrayList<>(data.list("general"));
        Collections.shuffle(pool, rnd);
        return opening + " " + String.join(" ", pool.subList(0, 3));
    }

    static LocalDate periodStart(int p, LocalDate today) {
        return switch (p) {
            case 1 -> today.minusDays(1);
            case 2 -> today;
            case 3 -> today.plusDays(1);
            case 4 -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case 5 -> today.withDayOfMonth(1);
            default -> today.withDayOfYear(1);
        };
    }

    /** "Dec 18, 2026", "Dec 14 - Dec 20, 2026" (week Monday-Sunday), "December 2026", "2026". */
    static String fortime(int p, LocalDate today) {
        LocalDate start = periodStart(p, today);
        LocalDate end = start.plusDays(6);
        return switch (p) {
            case 4 -> (start.getYear() == end.getYear() ? start.format(DAY_NO_YEAR) : start.format(DAY))
                    + " - " + end.format(DAY);
            case 5 -> start.format(MONTH);
            case 6 -> String.valueOf(start.getYear());
            default -> start.format(DAY);
        };
    }

    // --- helpers ---

    /** Parses "1".."max" (digits only); anything else gives 0. */
    static int number(String value, int max) {
        if (value == null || !value.matches("\\d{1,2}")) {
            return 0;
        }
        int n = Integer.parseInt(value);
        return n >= 1 && n <= max ? n : 0;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // malformed %-escape: skip the parameter, the request then fails its checks
            }
        }
        return q;
    }

    /** Lowercase md5 hex, left-padded with '0' to 32 characters. */
    static String md5(String s) {
        String hex = new BigInteger(1, digest(s)).toString(16);
        return "0".repeat(32 - hex.length()) + hex;
    }

    static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Random seeded from the md5 of seed, so nearby seeds still give unrelated picks. */
    static Random random(String seed) {
        return new Random(ByteBuffer.wrap(digest(seed)).getLong());
    }

    static String pick(List<String> list, Random rnd) {
        return list.get(rnd.nextInt(list.size()));
    }

    /** XML document with one item; arguments are tag, text, tag, text, ... */
    static String item(String... tagsAndTexts) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<horoscope><item>");
        for (int i = 0; i < tagsAndTexts.length; i += 2) {
            String tag = tagsAndTexts[i];
            sb.append('<').append(tag).append('>').append(escape(tagsAndTexts[i + 1]))
                    .append("</").append(tag).append('>');
        }
        return sb.append("</item></horoscope>").toString();
    }

    // Element content only needs &, < and >; quotes stay as they are, so each text is
    // one plain text node (the app reads only the first child node of each element).
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The data file: "key=value" lines, # comments; a repeated key forms a list. */
    static final class Data {
        final Map<String, List<String>> values = new HashMap<>();

        static Data load(Path file) throws IOException {
            Data data = new Data();
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    throw new IOException(file + ":" + (i + 1) + ": expected key=value");
                }
                data.values.computeIfAbsent(line.substring(0, eq).strip(), k -> new ArrayList<>())
                        .add(line.substring(eq + 1).strip());
            }
            return data;
        }

        List<String> list(String key) {
            List<String> list = values.get(key);
            if (list == null) {
                throw new IllegalStateException("missing data key: " + key);
            }
            return list;
        }

        String one(String key) {
            return list(key).get(0);
        }
    }
}

// Part of the stand-in for the app's backend, which can't be had here: the server, its routes and its state.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves the JSON API, the add-card and 3-D Secure pages, the terms pages, dish images and the remote
 * log on one loopback port. State lives in the public fields; every request runs under this object's lock.
 */
public class BackendServer {
    static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, User> users = new LinkedHashMap<>();
    /** access token to user id */
    public final Map<String, String> tokens = new HashMap<>();
    /** refresh token to the access token issued with it */
    public final Map<String, String> refreshTokens = new HashMap<>();
    public final Map<String, Address> addresses = new LinkedHashMap<>();
    public final Map<String, Card> cards = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
    /** portions sold per dish id of a day */
    public final Map<String, Integer> sold = new HashMap<>();
    /** the JSON bodies the app's remote log posted */
    public final List<String> logLines = new ArrayList<>();
    /** SMS and e-mails "sent", as "recipient: text" */
    public final List<String> outbox = new ArrayList<>();

    /** Menu and venue settings, seeded from menu.json. */
    public final List<Dish> dishes = new ArrayList<>();
    public final Map<String, Promo> promos = new LinkedHashMap<>();
    public LocalTime opens, closes;
    public final Set<DayOfWeek> closedDays = EnumSet.noneOf(DayOfWeek.class);
    public boolean preorder, preorderDiscounts, almostOnDemand, threeDs;
    public String venueId, areaName, closedMessage, minVersion, latestVersion;
    public double minimumOrder, charity, yellowsRate;
    public int etaMinutes, startDay, endDay;
    public Clock clock = Clock.systemDefaultZone();

    final Places places;
    final Accounts accounts = new Accounts(this);
    final Kitchen kitchen = new Kitchen(this);
    final Payments payments = new Payments(this);
    private HttpServer http;
    private ExecutorService pool;
    private int seq;

    @SuppressWarnings("unchecked")
    BackendServer() {
        Map<String, Object> menu = (Map<String, Object>) Json.parse(resource("menu.json"));
        opens = LocalTime.parse((String) menu.get("opens"));
        closes = LocalTime.parse((String) menu.get("closes"));
        for (Object d : (List<Object>) menu.get("closed_days")) closedDays.add(DayOfWeek.of(((Double) d).intValue()));
        startDay = num(menu, "start_day").intValue();
        endDay = num(menu, "end_day").intValue();
        minimumOrder = num(menu, "minimum_order");
        etaMinutes = num(menu, "eta").intValue();
        charity = num(menu, "charity_money_per_order");
        yellowsRate = num(menu, "yellows_rate");
        Map<String, Object> venue = (Map<String, Object>) menu.get("venue");
        venueId = (String) venue.get("id");
        areaName = (String) venue.get("area_name");
        threeDs = (Boolean) venue.get("3ds_enabled");
        closedMessage = (String) menu.get("closed_message");
        preorder = (Boolean) menu.get("can_preorder");
        preorderDiscounts = (Boolean) menu.get("preorder_discounts_enabled");
        almostOnDemand = (Boolean) menu.get("almost_on_demand");
        minVersion = (String) menu.get("min_version");
        latestVersion = (String) menu.get("latest_version");
        for (Object o : (List<Object>) menu.get("dishes")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Dish d = new Dish();
            d.id = (String) m.get("id");
            d.category = (String) m.get("category");
            d.name = (String) m.get("name");
            d.codeName = (String) m.get("code_name");
            d.description = (String) m.get("description");
            d.label = (String) m.get("label");
            d.timeOfDay = (String) m.get("time_of_day");
            d.color = (String) m.get("color_hex");
            d.hasCheese = Boolean.TRUE.equals(m.get("has_cheese"));
            d.cost = num(m, "cost");
            d.stock = num(m, "stock").intValue();
            d.calories = num(m, "calories").intValue();
            List<Object> t = (List<Object>) m.get("preorder_prices");
            d.tiers = new double[4];
            for (int i = 0; i < 4; i++) d.tiers[i] = t == null ? d.cost : (Double) t.get(i);
            for (Object tag : (List<Object>) m.get("tags")) d.tags.add((String) tag);
            dishes.add(d);
        }
        for (Object o : (List<Object>) ((Map<String, Object>) Json.parse(resource("vouchers.json"))).get("vouchers")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Promo p = new Promo();
            p.code = (String) m.get("code");
            p.kind = (String) m.get("kind");
            p.name = (String) m.get("name");
            p.description = (String) m.get("description");
            p.percent = m.containsKey("percent") ? num(m, "percent") : 0;
            p.absolute = m.containsKey("absolute") ? num(m, "absolute") : 0;
            p.cap = m.containsKey("cap") ? num(m, "cap") : 0;
            p.requiresSms = Boolean.TRUE.equals(m.get("requires_sms_verification"));
            promos.put(p.code.toUpperCase(Locale.ROOT), p);
        }
        places = new Places(this, (Map<String, Object>) Json.parse(resource("streets.json")));
    }

    private static Double num(Map<String, Object> m, String key) {
        return (Double) m.get(key);
    }

    static String resource(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer();
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + s.url());
        Thread.currentThread().join();
    }

    // ---- set-up for tests

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public synchronized User addUser(String email, String name, String password) {
        User u = new User(nextId("u"));
        u.email = email;
        u.name = name;
        u.passwordHash = Accounts.hash(password);
        users.put(u.id, u);
        return u;
    }

    /** Issues an access token for the user, as the password grant does. */
    public synchronized String issueToken(User u) {
        return (String) issue(u).get("access_token");
    }

    /** Adds an address at a street number of the seed streets and makes it the user's default. */
    public synchronized Address addAddress(User u, String street, String number) {
        Address a = new Address(nextId("a"), u.id);
        a.street = street;
        a.number = number;
        places.locate(a);
        addresses.put(a.id, a);
        u.defaultAddressId = a.id;
        return a;
    }

    /** Gives the user an offer of the promo with this code (see vouchers.json), active for 30 days. */
    public synchronized Offer giveOffer(User u, String promoCode) {
        Offer o = new Offer(nextId("of"), promos.get(promoCode.toUpperCase(Locale.ROOT)), now() + 30L * 86400000);
        u.offers.add(o);
        return o;
    }

    /** Moves the order the given minutes on in its course (PENDING, ASSIGNED, DELIVERED). */
    public synchronized void advanceOrder(String orderId, int minutes) {
        for (Order o : orders) {
            if (o.id.equals(orderId)) {
                o.createdAt -= minutes * 60000L;
                o.assignAt -= minutes * 60000L;
                o.deliverAt -= minutes * 60000L;
            }
        }
    }

    // ---- shared helpers

    long now() {
        return clock.millis();
    }

    LocalDateTime dateTimeNow() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), clock.getZone());
    }

    LocalDate today() {
        return dateTimeNow().toLocalDate();
    }

    LocalTime timeNow() {
        return dateTimeNow().toLocalTime();
    }

    String date(long millis) {
        return date(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), clock.getZone()));
    }

    String date(LocalDateTime t) {
        return t.atZone(clock.getZone()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"));
    }

    long millis(LocalDateTime t) {
        return t.atZone(clock.getZone()).toInstant().toEpochMilli();
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    /** A random URL-safe token. */
    static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    Map<String, Object> issue(User u) {
        String access = token(), refresh = token();
        tokens.put(access, u.id);
        refreshTokens.put(refresh, access);
        return Json.obj("access_token", access, "expires_in", 31536000, "token_type", "bearer",
                "scope", "zaltador", "refresh_token", refresh);
    }

    User auth(Req r) {
        String id = tokens.get(r.get("access_token"));
        return id == null ? null : users.get(id);
    }

    int remaining(Dish d, LocalDate day) {
        return Math.max(0, d.stock - sold.getOrDefault(d.idOn(day), 0));
    }

    void send(String to, String text) {
        outbox.add(to + ": " + text);
        System.out.println("[backend stand-in] to " + to + ": " + text);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Refusal e) {
            reply = e.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        reply.send(ex);
    }

    private Reply route(Req r) {
        String p = r.path, m = r.method;
        if (p.startsWith("/inputs/") && m.equals("POST")) {
            logLines.add(r.body);
            return Reply.ok(Json.obj("response", "ok"));
        }
        if (p.equals("/api/oauth/v2/token")) return accounts.token(r);
        if (p.equals("/api/addresses/reverse_places")) return places.reverse(r);
        if (p.equals("/api/v2/addresses/places.json")) return places.autocomplete(r);
        if (p.equals("/api/v2/today_dishes.json")) return kitchen.menu(r, auth(r));
        if (p.equals("/api/v2/users.json") && m.equals("POST")) return accounts.register(r);
        if (p.startsWith("/api/v2/users/") && p.endsWith("/reset_password.json") && m.equals("POST")) {
            return accounts.reset(p.substring(14, p.length() - 20));
        }
        if (p.equals("/api/v3/init_3ds")) return kitchen.secure(r);
        if (p.startsWith("/add-card")) return payments.addCard(r);
        if (p.startsWith("/images/")) return Reply.png(image(p.substring(8).replace(".png", ""), r.get("w")));
        switch (p) {
            case "/init-3ds-piraeus/success": return Reply.html(200, "Payment authorised", "<p>Returning to the app.</p>");
            case "/init-3ds-piraeus/fail": return Reply.html(200, "Payment not authorised", "<p>Returning to the app.</p>");
            case "/terms": return Reply.html(200, "Terms of use", "<p>Orders are delivered to the address given, "
                    + "within the hours shown on the menu. Prices include VAT.</p>");
            case "/policy": return Reply.html(200, "Privacy policy", "<p>We keep your name, e-mail, phone and "
                    + "addresses only to deliver your orders.</p>");
            case "/referral-terms": return Reply.html(200, "Referral terms", "<p>Invite friends with your link; "
                    + "when they order, you both get credits.</p>");
        }
        User u = auth(r);
        if (!p.startsWith("/api/")) return Reply.error(404, "Not found");
        if (u == null) return Reply.error(401, "The access token provided is invalid.");
        switch (m + " " + p) {
            case "GET /api/v2/users/me.json": return Reply.ok(u.json(this));
            case "PATCH /api/v2/users/me.json": return accounts.patch(r, u);
            case "PATCH /api/v2/users/me/password.json": return accounts.password(r, u);
            case "POST /api/v2/users/me/anonymize.json": return accounts.anonymize(u);
            case "GET /api/v2/users/me/offers.json": return accounts.offers(u, true);
            case "GET /api/v2/users/me/offers_history.json": return accounts.offers(u, false);
            case "POST /api/v2/users/me/sms/sendcode.json": return accounts.sendCode(u);
            case "POST /api/v2/users/me/sms/verifycode.json": return accounts.verifyCode(r, u);
            case "GET /api/v2/users/me/current_order.json": return kitchen.currentOrder(r, u);
            case "GET /api/v2/addresses.json": return places.list(u);
            case "POST /api/v2/addresses.json": return places.create(r, u);
            case "GET /api/v2/cards.json": return payments.list(r, u);
            case "DELETE /api/v2/cards.json": return payments.delete(r, u);
            case "POST /api/v2/cards/setdefault.json": return payments.setDefault(r, u);
            case "GET /api/v2/card_yellows.json": return payments.yellows(r, u);
            case "GET /api/v3/orders.json": return kitchen.orders(r, u);
            case "POST /api/v3/orders.json": return kitchen.place(r, u);
            case "POST /api/v3/orders/validate_promo.json": return kitchen.validatePromo(r, u);
        }
        String[] parts = p.split("/");
        if (parts.length == 5 && p.startsWith("/api/v2/timeslots/") && m.equals("GET")) {
            return kitchen.timeslots(u, parts[4].replace(".json", ""));
        }
        if (p.startsWith("/api/v2/addresses/")) {
            if (parts.length == 5 && m.equals("PATCH")) return places.patch(r, u, parts[4].replace(".json", ""));
            if (parts.length == 5 && m.equals("DELETE")) return places.delete(u, parts[4].replace(".json", ""));
            if (parts.length == 6 && p.endsWith("/setdefault.json") && m.equals("POST")) {
                return places.setDefault(u, parts[4]);
            }
        }
        return Reply.error(404, "No such endpoint: " + m + " " + p);
    }

    /** A small one-colour PNG: the dish's colour for a dish image, grey otherwise. */
    private byte[] image(String name, String width) {
        int w = 320;
        try {
            w = Math.max(16, Math.min(640, Integer.parseInt(width)));
        } catch (NumberFormatException ignored) {
        }
        int h = w * 3 / 4, rgb = 0x9E9E9E;
        for (Dish d : dishes) if (d.id.equals(name)) rgb = Integer.parseInt(d.color.substring(1), 16);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] header = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
            chunk(png, "IHDR", header);
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        for (int s = 24; s >= 0; s -= 8) out.write(data.length >> s);
        out.write(t);
        out.write(data);
        long c = crc.getValue();
        for (int s = 24; s >= 0; s -= 8) out.write((int) (c >> s));
    }

    /** A request: its query and form fields merged into one map. */
    static final class Req {
        final String method, path, body, host;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) parseForm(body, params);
        }

        String get(String key) {
            return params.get(key);
        }

        /** The server's address as the client named it, so redirects stay on the same origin. */
        String base() {
            return "http://" + host;
        }

        /** Lenient: a '+' is a space, and a '%' not followed by two hex digits stays as it is. */
        static void parseForm(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!k.isEmpty()) into.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        static String decode(String s) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '+') {
                    out.write(' ');
                } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                    out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                    i += 2;
                } else {
                    out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
            return out.toString(StandardCharsets.UTF_8);
        }

        private static int hex(char c) {
            return Character.digit(c, 16);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object v) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object v) {
            return json(200, v);
        }

        static Reply error(int status, String message) {
            return json(status, Json.obj("error", message));
        }

        /** {"error": {"field": ["message", ...], ...}} */
        static Reply fields(Map<String, List<String>> errors) {
            return json(400, Json.obj("error", errors));
        }

        static Reply html(int status, String title, String content) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                    + content + "</body></html>";
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] bytes) {
            return new Reply(200, "image/png", bytes);
        }

        static Reply redirect(String location) {
            Reply r = new Reply(302, "text/html; charset=utf-8", new byte[0]);
            r.location = location;
            return r;
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            if (location != null) ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Thrown by a handler to answer at once with an error. */
    static final class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    static Refusal refuse(int status, String message) {
        return new Refusal(Reply.error(status, message));
    }
}

/*
 * Stand-in for the app's own backend server and for Facebook's Graph API (sign-in service), for
 * running the app here. Neither server can be had, so this small program serves both from memory
 * over https on one port (443 unless -Dbackend.port is set), with a self-signed certificate for the
 * six placeholder hosts and graph.facebook.com (see stubs/hosts). This file holds the app's
 * backend: users, sessions, phone registration, reviews and matches, search, chat, photos, push
 * tokens and billing (which always declines). FacebookGraph.java answers the Graph calls.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {

    public static final String[] HOSTS = {"api.service.example", "api.backend.example",
            "backend.example", "service.example", "api.example", "server.example", "graph.facebook.com"};
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String KEY_ALIAS = "backend";
    /** Public address of the photo host; stored photo files are served below it. */
    public static final String PHOTO_BASE = "https://server.example";

    static final String DATE = "yyyy-MM-dd";
    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ssZ";
    /** The pattern of the app's R.string.date_format_minutes (subscription dates and "today"). */
    public static final String DATE_MINUTES = "yyyy-MM-dd HH:mm";

    private static BackendStandIn running;

    // ---- State (in memory). Request handling runs under this instance's lock; test code that
    // changes state while the server runs can synchronize on the instance as well.

    /** Users by id: a Facebook user's id is the Facebook id, a phone user's is the registration id. */
    public final Map<Long, User> users = new LinkedHashMap<>();
    /** Session token -> user id. */
    public final Map<String, Long> sessions = new HashMap<>();
    public final Map<Long, PhoneRegistration> phoneRegistrations = new LinkedHashMap<>();
    /** Reviews by reviewer id, then by reviewed id. */
    public final Map<Long, Map<Long, Review>> reviews = new HashMap<>();
    public final List<Match> matches = new ArrayList<>();
    public final List<Block> blocks = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Photo> photos = new ArrayList<>();
    /** Subscriptions by user id. Billing here always declines, so they stay empty unless a test adds one. */
    public final Map<Long, List<Subscription>> subscriptions = new HashMap<>();
    /** Facebook's Graph stand-in (access tokens, profiles, albums). */
    public final FacebookGraph facebook = new FacebookGraph(this);

    public final int port;
    private HttpsServer server;
    private ExecutorService executor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private long nextRegistrationId = 100000001L;
    private long nextPhotoId = 1;
    private long nextFileId = 1;
    private long nextMessageId = 1;

    public static class User {
        public long id;
        public String name, email, password, phone, gender, date_birth, phrase, hidden, country;
        public String latitude, longitude, interested_in, interested_in_man, interested_in_woman,
                interested_in_trans, facebook_key;
        public Double stature;
        public boolean from_facebook;
        /** False unless test code sets it; nothing the app can call makes a user paid. */
        public boolean paid;
        public final Set<String> gcmTokens = new LinkedHashSet<>();
        public Date lastLogin;

        public User(long id) {
            this.id = id;
        }
    }

    public static class PhoneRegistration {
        public long id;
        public String phone, code;
        public boolean verified;
        /** Set once the registration was used to sign up. */
        public Long userId;
    }

    public static class Review {
        public long from, to;
        public char action;
        public String superLikeMessage;
        public Date date = new Date();
    }

    public static class Match {
        public long userOne, userTwo;
        public Date matched = new Date();

        public boolean has(long a, long b) {
            return (userOne == a && userTwo == b) || (userOne == b && userTwo == a);
        }

        public long other(long id) {
            return userOne == id ? userTwo : userOne;
        }
    }

    public static class Block {
        public long from, to;
        public String reason;
        public Date date = new Date();
    }

    public static class Message {
        public long id, from, to;
        public Date timestamp;
        public String text;
    }

    public static class Photo {
        public long photoId, userId;
        public int position;
        /** The URL the app sees: the one it sent, or where the uploaded file is served. */
        public String url;
        /** The uploaded image, or null when the photo is only a URL. */
        public transient byte[] file;
        transient long fileId;
    }

    public static class Subscription {
        public String subscription_id, plan_id, current_period_start, current_period_end,
                canceled_at, status;
    }

    // ---- Start and stop

    private BackendStandIn(int port) {
        this.port = port;
        registerRoutes();
    }

    /** Starts the stand-in once (port from -Dbackend.port, default 443) and returns it. */
    public static synchronized BackendStandIn start() {
        if (running == null) {
            BackendStandIn b = new BackendStandIn(Integer.getInteger("backend.port", 443));
            try {
                b.listen();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in could not start on port " + b.port, e);
            }
            running = b;
        }
        return running;
    }

    public void stop() {
        synchronized (BackendStandIn.class) {
            if (server != null) {
                server.stop(0);
                executor.shutdownNow();
                server = null;
            }
            if (running == this)
                running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn b = start();
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + b.port + " for "
                + String.join(", ", HOSTS) + " (keystore " + keystoreFile().getAbsolutePath() + ")");
        System.out.flush();
        new CountDownLatch(1).await();
    }

    public static File keystoreFile() {
        return new File(System.getProperty("backend.keystore", "target/backend.p12"));
    }

    /** Makes the PKCS12 key store (also the clients' trust store) with keytool when missing. */
    static File ensureKeystore() throws Exception {
        File ks = keystoreFile();
        if (ks.exists())
            return ks;
        File dir = ks.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS)
            san.append("dns:").append(host).append(',');
        san.append("ip:127.0.0.1");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", KEY_ALIAS, "-dname", "CN=" + HOSTS[0], "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", ks.getAbsolutePath(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-ext", san.toString())
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + out);
        return ks;
    }

    private void listen() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ensureKeystore())) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now, before a test host such as Robolectric puts its own
        // security provider first.
        ssl.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    // ---- Facebook test/start helpers (what a Facebook access token stands for)

    public FacebookGraph.FacebookUser putFacebookUser(String accessToken, String fbId, String name,
                                                      String email, String birthday, String gender) {
        return facebook.putUser(accessToken, fbId, name, email, birthday, gender);
    }

    public FacebookGraph.Album putFacebookAlbum(String accessToken, String albumId, String name,
                                               List<String> photoUrls) {
        return facebook.putAlbum(accessToken, albumId, name, photoUrls);
    }

    // ---- HTTP plumbing

    /** One request: method, decoded path segments, query and form parameters, raw body. */
    static class Req {
        String method, host, token, contentType, contentEncoding;
        String[] seg;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One answer: status, content type, bytes, and a Location for redirects. */
    static class Reply {
        int status;
        String type;
        byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(Req q, User me) throws Exception;
    }

    private static class Route {
        boolean auth;
        String method;
        String[] pattern;
        Handler handler;
    }

    private void exchange(HttpExchange ex) {
        Reply r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.host = ex.getRequestHeaders().getFirst("Host");
            q.token = ex.getRequestHeaders().getFirst("token");
            q.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            q.contentEncoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            q.seg = segments(ex.getRequestURI().getPath());
            parseForm(ex.getRequestURI().getRawQuery(), q.query);
            q.body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (q.host != null && q.host.startsWith("graph."))
                    r = facebook.handle(q);
                else
                    r = route(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "Internal error: " + e);
        }
        try {
            if (r.location != null)
                ex.getResponseHeaders().set("Location", r.location);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0)
                ex.getResponseBody().write(r.body);
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                out.add(s);
        return out.toArray(new String[0]);
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty())
            return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    Reply ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return json(200, o);
    }

    Reply okMessage(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(200, o);
    }

    /** Error body: Service and ServiceError read its "message". */
    Reply error(int status, String message) {
        return json(status, errorBody(message));
    }

    static JsonObject errorBody(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    Reply validation(String message, String... fields) {
        JsonObject o = errorBody(message);
        JsonObject data = new JsonObject();
        JsonArray v = new JsonArray();
        for (String f : fields)
            v.add(f);
        data.add("validation", v);
        o.add("data", data);
        return json(400, o);
    }

    private void on(boolean auth, String method, String pattern, Handler h) {
        Route r = new Route();
        r.auth = auth;
        r.method = method;
        r.pattern = segments(pattern);
        r.handler = h;
        routes.add(r);
    }

    private Reply route(Req q) throws Exception {
        for (Route r : routes) {
            if (!r.method.equals(q.method) || r.pattern.length != q.seg.length)
                continue;
            boolean match = true;
            for (int i = 0; i < r.pattern.length && match; i++)
                match = r.pattern[i].equals("*") || r.pattern[i].equals(q.seg[i]);
            if (!match)
                continue;
            User me = null;
            if (r.auth) {
                Long id = q.token == null ? null : sessions.get(q.token);
                me = id == null ? null : users.get(id);
                if (me == null)
                    return error(401, "Invalid or expired session token");
            }
            return r.handler.handle(q, me);
        }
        return error(404, "No route for " + q.method + " /" + String.join("/", q.seg));
    }

    /** Literal routes come before the ones with a variable in the same place. */
    private void registerRoutes() {
        // before login
        on(false, "POST", "phone/registration/*", (q, me) -> registerPhone(q.seg[2]));
        on(false, "POST", "phone/checkCode/*", (q, me) -> checkCode(q, q.seg[2]));
        on(false, "POST", "users/signup", (q, me) -> signUp(q));
        on(false, "POST", "users/login", (q, me) -> login(q));
        on(false, "POST", "users", (q, me) -> signUpFacebook(q));
        on(false, "GET", "photos/goToPhotoUrlByPosition/*/*", (q, me) -> photoByPosition(q.seg[2], q.seg[3]));
        on(false, "GET", "photos/file/*", (q, me) -> photoFile(q.seg[2]));
        // session
        on(true, "POST", "users/userlogin", (q, me) -> saveUserLogin(me));
        on(true, "PUT", "users", (q, me) -> updateUser(q, me));
        on(true, "DELETE", "users", (q, me) -> deleteUser(me));
        on(true, "GET", "users/countries", (q, me) -> countries());
        on(true, "GET", "users/paid", (q, me) -> paid(me));
        on(true, "GET", "users/subscriptions", (q, me) -> subscriptionsOf(me));
        on(true, "POST", "users/subscription/cancel", (q, me) -> cancelSubscription(me));
        on(true, "POST", "subscribe", (q, me) -> subscribe(q, me));
        on(true, "POST", "users/gcm", (q, me) -> addGcm(q, me));
        on(false, "DELETE", "users/gcm/*", (q, me) -> deleteGcm(q.seg[2]));
        on(true, "GET", "users/getLikes", (q, me) -> likes(me));
        on(true, "GET", "users/matches", (q, me) -> matchesOf(me));
        on(true, "POST", "users/findUsersWithin", (q, me) -> findUsers(q, me));
        on(true, "DELETE", "users/photos/*", (q, me) -> deletePhoto(q.seg[2], me));
        on(true, "GET", "users/*/info", (q, me) -> info(q.seg[1], me));
        on(true, "GET", "users/*/photos", (q, me) -> photosOf(q.seg[1]));
        on(true, "POST", "block/*", (q, me) -> block(q, q.seg[1], me));
        on(true, "POST", "match/unmatchedusers", (q, me) -> unmatchedUsers(q, me));
        on(true, "POST", "match", (q, me) -> reviews(q, me));
        on(true, "DELETE", "match/*", (q, me) -> unmatch(q.seg[1], me));
        on(true, "POST", "message", (q, me) -> sendMessage(q, me));
        on(true, "GET", "message/*/*", (q, me) -> messagesWith(q.seg[1], q.seg[2], me));
        on(true, "POST", "photos", (q, me) -> savePhoto(q, me, false));
        on(true, "PUT", "photos", (q, me) -> savePhoto(q, me, true));
        // Facebook user check (after every literal users/x route)
        on(false, "GET", "users/*", (q, me) -> checkFacebookUser(q.seg[1], q.query.get("facebook_key")));
    }

    // ---- JSON helpers

    JsonObject object(Req q) {
        try {
            JsonElement e = JsonParser.parseString(q.text());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive())
                return e.getAsString();
        }
        return null;
    }

    static Double dbl(JsonObject o, String... keys) {
        return number(str(o, keys));
    }

    static Double number(String s) {
        if (s == null)
            return null;
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long id(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    static Integer age(String dateBirth) {
        if (dateBirth == null)
            return null;
        try {
            Calendar birth = Calendar.getInstance();
            SimpleDateFormat f = new SimpleDateFormat(DATE);
            f.setLenient(false);
            birth.setTime(f.parse(dateBirth));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
                age--;
            return age;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Great-circle distance in km, or null when a position is unknown. */
    static Double distanceKm(String lat1, String lng1, String lat2, String lng2) {
        Double a = number(lat1), b = number(lng1), c = number(lat2), d = number(lng2);
        if (a == null || b == null || c == null || d == null)
            return null;
        double dLat = Math.toRadians(c - a), dLng = Math.toRadians(d - b);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a))
                * Math.cos(Math.toRadians(c)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String distanceText(User a, User b) {
        Double d = distanceKm(a.latitude, a.longitude, b.latitude, b.longitude);
        return d == null ? null : String.valueOf(Math.round(d));
    }

    String photoList(long userId) {
        List<String> urls = new ArrayList<>();
        for (Photo p : photosOfUser(userId))
            urls.add(p.url);
        return urls.isEmpty() ? null : String.join(" ", urls);
    }

    /** The user as Usuario JSON: the full record for the user themself, a profile for others. */
    JsonObject view(User u, boolean self, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("name", u.name);
        o.addProperty("date_birth", u.date_birth);
        o.addProperty("age", age(u.date_birth));
        o.addProperty("gender", u.gender);
        o.addProperty("stature", u.stature);
        o.addProperty("phrase", u.phrase);
        o.addProperty("country", u.country);
        o.addProperty("photos", photoList(u.id));
        o.addProperty("from_facebook", u.from_facebook);
        if (self) {
            o.addProperty("token", token);
            o.addProperty("email", u.email);
            o.addProperty("phone", u.phone);
            o.addProperty("hidden", u.hidden);
            o.addProperty("paid", u.paid);
            o.addProperty("latitude", u.latitude);
            o.addProperty("longitude", u.longitude);
            o.addProperty("interested_in", u.interested_in);
            o.addProperty("interested_in_man", u.interested_in_man);
            o.addProperty("interested_in_woman", u.interested_in_woman);
            o.addProperty("interested_in_trans", u.interested_in_trans);
            if (u.from_facebook)
                o.addProperty("facebookId", String.valueOf(u.id));
        }
        return o;
    }

    String newSession(User u) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        sessions.put(token, u.id);
        u.lastLogin = new Date();
        return token;
    }

    User emailOwner(String email) {
        for (User u : users.values())
            if (u.email != null && u.email.equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    /** Copies the profile fields present in the body (Gson leaves nulls out). */
    void merge(User u, JsonObject b) {
        if (str(b, "name") != null) u.name = str(b, "name");
        if (str(b, "gender") != null) u.gender = str(b, "gender");
        if (str(b, "date_birth") != null) u.date_birth = str(b, "date_birth");
        if (dbl(b, "stature") != null) u.stature = dbl(b, "stature");
        if (str(b, "phrase") != null) u.phrase = str(b, "phrase");
        if (str(b, "hidden") != null) u.hidden = str(b, "hidden");
        if (str(b, "country") != null) u.country = str(b, "country");
        if (str(b, "latitude") != null) u.latitude = str(b, "latitude");
        if (str(b, "longitude") != null) u.longitude = str(b, "longitude");
        if (str(b, "interested_in") != null) u.interested_in = str(b, "interested_in");
        if (str(b, "interested_in_man") != null) u.interested_in_man = str(b, "interested_in_man");
        if (str(b, "interested_in_woman") != null) u.interested_in_woman = str(b, "interested_in_woman");
        if (str(b, "interested_in_trans") != null) u.interested_in_trans = str(b, "interested_in_trans");
    }

    // ---- Relations

    Review review(long from, long to) {
        Map<Long, Review> m = reviews.get(from);
        return m == null ? null : m.get(to);
    }

    static boolean positive(Review r) {
        return r != null && (r.action == 'l' || r.action == 's');
    }

    Match match(long a, long b) {
        for (Match m : matches)
            if (m.has(a, b))
                return m;
        return null;
    }

    boolean blocked(long a, long b) {
        for (Block x : blocks)
            if ((x.from == a && x.to == b) || (x.from == b && x.to == a))
                return true;
        return false;
    }

    /** The caller's interests (radio m/f/b/t and the man/woman/trans switches) against a gender. */
    static boolean interested(User me, String gender) {
        boolean any = me.interested_in != null || me.interested_in_man != null
                || me.interested_in_woman != null || me.interested_in_trans != null;
        if (!any)
            return true;
        if (gender == null)
            return false;
        String in = me.interested_in == null ? "" : me.interested_in.toLowerCase();
        switch (gender.toLowerCase()) {
            case "m":
                return "yes".equalsIgnoreCase(me.interested_in_man) || in.equals("m") || in.equals("b");
            case "f":
                return "yes".equalsIgnoreCase(me.interested_in_woman) || in.equals("f") || in.equals("b");
            case "t":
                return "yes".equalsIgnoreCase(me.interested_in_trans) || in.equals("t");
            default:
                return false;
        }
    }

    /** Match JSON (model/gson/Match) for the other user, with the review they sent to the caller. */
    JsonObject matchView(User me, User other, Date when) {
        JsonObject o = new JsonObject();
        Review r = review(other.id, me.id);
        o.addProperty("id", other.id);
        o.addProperty("name", other.name);
        o.addProperty("matched", format(when, DATE_TIME));
        o.addProperty("phrase", other.phrase);
        o.addProperty("distance", distanceText(me, other));
        o.addProperty("stature", other.stature);
        o.addProperty("date_birth", other.date_birth);
        if (r != null) {
            o.addProperty("action", String.valueOf(r.action));
            o.addProperty("super_like_message", r.superLikeMessage);
        }
        return o;
    }

    // ---- Sign-up and login

    Reply registerPhone(String phone) {
        String number = phone.replaceAll("[\\s()-]", "");
        if (!number.matches("\\+?\\d{6,16}"))
            return validation("Invalid phone number", "phone");
        PhoneRegistration reg = null;
        for (PhoneRegistration p : phoneRegistrations.values())
            if (p.phone.equals(number))
                reg = p;
        if (reg != null && reg.userId != null && users.containsKey(reg.userId))
            return error(409, "This phone number is already registered");
        if (reg == null) {
            reg = new PhoneRegistration();
            reg.id = nextRegistrationId++;
            reg.phone = number;
            phoneRegistrations.put(reg.id, reg);
        }
        reg.code = String.format("%06d", random.nextInt(1000000));
        reg.verified = false;
        System.out.println("[backend stand-in] SMS code for " + number + ": " + reg.code
                + " (registration id " + reg.id + ")");
        System.out.flush();
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(reg.id));
        return ok(data);
    }

    Reply checkCode(Req q, String idText) {
        Long id = id(idText);
        PhoneRegistration reg = id == null ? null : phoneRegistrations.get(id);
        if (reg == null)
            return error(404, "Unknown phone registration");
        JsonObject b = object(q);
        String phone = str(b, "phone");
        String code = str(b, "code");
        if (phone != null && !reg.phone.equals(phone.replaceAll("[\\s()-]", "")))
            return error(400, "The phone number does not match this registration");
        if (code == null || !code.trim().equals(reg.code))
            return error(400, "Invalid code");
        reg.verified = true;
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(reg.id));
        return ok(data);
    }

    Reply signUp(Req q) {
        JsonObject b = object(q);
        Long id = id(str(b, "id"));
        PhoneRegistration reg = id == null ? null : phoneRegistrations.get(id);
        if (reg == null || !reg.verified)
            return validation("The phone number was not verified", "phone");
        if (reg.userId != null && users.containsKey(reg.userId))
            return error(409, "This phone number is already registered");
        List<String> missing = new ArrayList<>();
        for (String f : new String[]{"name", "email", "password", "date_birth", "gender"})
            if (blank(str(b, f)))
                missing.add(f);
        if (!missing.isEmpty())
            return validation("Missing fields", missing.toArray(new String[0]));
        String email = str(b, "email").trim();
        if (emailOwner(email) != null)
            return validation("This e-mail is already in use", "email");
        User u = new User(reg.id);
        merge(u, b);
        u.email = email;
        u.password = str(b, "password");
        u.phone = reg.phone;
        u.from_facebook = false;
        if (u.hidden == null)
            u.hidden = "no";
        users.put(u.id, u);
        reg.userId = u.id;
        return ok(view(u, true, newSession(u)));
    }

    Reply login(Req q) {
        JsonObject b = object(q);
        String email = str(b, "email"), password = str(b, "password");
        User u = blank(email) ? null : emailOwner(email);
        if (u == null || u.password == null || !u.password.equals(password))
            return error(404, "Wrong e-mail or password");
        return ok(view(u, true, newSession(u)));
    }

    Reply signUpFacebook(Req q) {
        JsonObject b = object(q);
        Long id = id(str(b, "id"));
        if (id == null)
            return validation("Missing Facebook id", "id");
        FacebookGraph.FacebookUser fb = facebook.userForToken(str(b, "facebook_key"));
        if (fb == null || !fb.id.equals(String.valueOf(id)))
            return validation("The Facebook access token does not belong to this user", "facebook_key");
        if (users.containsKey(id))
            return error(409, "This Facebook user is already registered");
        List<String> missing = new ArrayList<>();
        for (String f : new String[]{"date_birth", "gender"})
            if (blank(str(b, f)))
                missing.add(f);
        if (!missing.isEmpty())
            return validation("Missing fields", missing.toArray(new String[0]));
        String email = str(b, "email");
        if (!blank(email) && emailOwner(email) != null)
            return validation("This e-mail is already in use", "email");
        User u = new User(id);
        merge(u, b);
        if (blank(u.name))
            u.name = fb.name;
        u.email = blank(email) ? null : email.trim();
        u.facebook_key = str(b, "facebook_key");
        u.from_facebook = true;
        if (u.hidden == null)
            u.hidden = "no";
        users.put(u.id, u);
        return ok(view(u, true, newSession(u)));
    }

    Reply checkFacebookUser(String idText, String facebookKey) {
        Long id = id(idText);
        FacebookGraph.FacebookUser fb = facebook.userForToken(facebookKey);
        if (id == null || fb == null || !fb.id.equals(String.valueOf(id)))
            return error(400, "The Facebook access token does not belong to this user");
        User u = users.get(id);
        if (u == null)
            return error(404, "User not found");
        u.facebook_key = facebookKey;
        return ok(view(u, true, newSession(u)));
    }

    Reply saveUserLogin(User me) {
        me.lastLogin = new Date();
        return okMessage("Login saved");
    }

    // ---- Profile

    Reply updateUser(Req q, User me) {
        JsonObject b = object(q);
        String email = str(b, "email");
        if (!blank(email)) {
            User owner = emailOwner(email);
            if (owner != null && owner != me)
                return validation("This e-mail is already in use", "email");
            me.email = email.trim();
        }
        merge(me, b);
        return ok(view(me, true, null));
    }

    Reply deleteUser(User me) {
        long id = me.id;
        users.remove(id);
        sessions.values().removeIf(v -> v == id);
        reviews.remove(id);
        for (Map<Long, Review> m : reviews.values())
            m.remove(id);
        matches.removeIf(m -> m.userOne == id || m.userTwo == id);
        blocks.removeIf(x -> x.from == id || x.to == id);
        messages.removeIf(m -> m.from == id || m.to == id);
        photos.removeIf(p -> p.userId == id);
        subscriptions.remove(id);
        for (PhoneRegistration p : phoneRegistrations.values())
            if (p.userId != null && p.userId == id)
                p.userId = null;
        return okMessage("Account deleted");
    }

    Reply info(String idText, User me) {
        Long id = id(idText);
        User u = id == null ? null : users.get(id);
        if (u == null || blocked(me.id, u.id))
            return error(404, "User not found");
        JsonObject o = view(u, u == me, null);
        if (u != me)
            o.addProperty("distance", distanceText(me, u));
        return ok(o);
    }

    Reply countries() {
        Set<String> set = new TreeSet<>();
        for (User u : users.values())
            if (!blank(u.country))
                set.add(u.country);
        JsonArray a = new JsonArray();
        for (String c : set)
            a.add(c);
        return json(200, a);
    }

    Reply block(Req q, String idText, User me) {
        Long id = id(idText);
        if (id == null || !users.containsKey(id) || id == me.id)
            return error(404, "User not found");
        Block x = new Block();
        x.from = me.id;
        x.to = id;
        x.reason = str(object(q), "reason");
        blocks.add(x);
        matches.removeIf(m -> m.has(me.id, id));
        return okMessage("User blocked");
    }

    // ---- Push tokens

    Reply addGcm(Req q, User me) {
        JsonObject b = object(q);
        String token = str(b, "token", "gcmToken", "fcmToken", "gcm_token", "fcm_token", "registration_id");
        if (token == null)
            for (Map.Entry<String, JsonElement> e : b.entrySet())
                if (e.getValue().isJsonPrimitive() && !e.getValue().getAsString().equals(String.valueOf(me.id)))
                    token = e.getValue().getAsString();
        if (blank(token))
            return error(400, "Missing push token");
        me.gcmTokens.add(token);
        return okMessage("Token saved");
    }

    /** Needs no live session: the app also calls it right after deleting the account. */
    Reply deleteGcm(String token) {
        for (User u : users.values())
            u.gcmTokens.remove(token);
        return okMessage("Token removed");
    }

    // ---- Billing: a plain stand-in that declines every payment

    Reply paid(User me) {
        JsonObject data = new JsonObject();
        data.addProperty("paid", me.paid);
        return ok(data);
    }

    /** Always declines with 400, so the app shows its failure toast and posts PaymentBus false. */
    Reply subscribe(Req q, User me) {
        JsonObject pairs = object(q).getAsJsonObject("nameValuePairs");
        String plan = pairs == null ? null : str(pairs, "plan_id");
        return error(400, "Payment declined: this build has no billing service"
                + (plan == null ? "" : " (plan " + plan + ")"));
    }

    Reply subscriptionsOf(User me) {
        JsonObject data = new JsonObject();
        data.addProperty("today", format(new Date(), DATE_MINUTES));
        data.add("subscriptions", gson.toJsonTree(subscriptions.getOrDefault(me.id, new ArrayList<>())));
        return ok(data);
    }

    Reply cancelSubscription(User me) {
        boolean any = false;
        for (Subscription s : subscriptions.getOrDefault(me.id, new ArrayList<>()))
            if ("active".equals(s.status)) {
                s.status = "canceled";
                s.canceled_at = format(new Date(), DATE_MINUTES);
                any = true;
            }
        return any ? okMessage("Subscription canceled") : error(404, "No active subscription");
    }

    // ---- Reviews, likes and matches

    Reply reviews(Req q, User me) {
        JsonArray list;
        try {
            list = JsonParser.parseString(q.text()).getAsJsonArray();
        } catch (Exception e) {
            return error(400, "Expected a list of reviews");
        }
        JsonArray matched = new JsonArray();
        for (JsonElement e : list) {
            if (!e.isJsonObject())
                return error(400, "Expected a list of reviews");
            JsonObject o = e.getAsJsonObject();
            String action = str(o, "action");
            Long to = id(str(o, "to_user"));
            if (action == null || action.length() != 1 || "lds".indexOf(action.charAt(0)) < 0)
                return error(400, "Invalid action " + action);
            if (to == null || to == me.id || !users.containsKey(to) || blocked(me.id, to))
                continue;
            Review r = new Review();
            r.from = me.id;
            r.to = to;
            r.action = action.charAt(0);
            r.superLikeMessage = str(o, "super_like_message");
            reviews.computeIfAbsent(me.id, k -> new HashMap<>()).put(to, r);
            if (positive(r) && positive(review(to, me.id)) && match(me.id, to) == null) {
                Match m = new Match();
                m.userOne = to;
                m.userTwo = me.id;
                matches.add(m);
                matched.add(String.valueOf(to));
            }
        }
        JsonObject data = new JsonObject();
        data.add("matches", matched);
        return ok(data);
    }

    Reply likes(User me) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Map<Long, Review>> e : reviews.entrySet()) {
            Review r = e.getValue().get(me.id);
            User from = users.get(e.getKey());
            if (from == null || !positive(r) || review(me.id, from.id) != null
                    || match(me.id, from.id) != null || blocked(me.id, from.id))
                continue;
            list.add(matchView(me, from, r.date));
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("today", format(new Date(), DATE));
        inner.add("data", list);
        return ok(inner);
    }

    Reply matchesOf(User me) {
        JsonArray list = new JsonArray();
        for (Match m : matches) {
            if (m.userOne != me.id && m.userTwo != me.id)
                continue;
            User other = users.get(m.other(me.id));
            if (other != null)
                list.add(matchView(me, other, m.matched));
        }
        JsonObject o = new JsonObject();
        o.add("matches", list);
        o.add("data", list);
        return json(200, o);
    }

    Reply unmatch(String idText, User me) {
        Long id = id(idText);
        if (id == null)
            return error(404, "User not found");
        matches.removeIf(m -> m.has(me.id, id));
        return okMessage("Unmatched");
    }

    Reply unmatchedUsers(Req q, User me) {
        JsonArray out = new JsonArray();
        try {
            for (JsonElement e : JsonParser.parseString(q.text()).getAsJsonArray()) {
                Long id = e.isJsonPrimitive() ? id(e.getAsString()) : null;
                if (id != null && match(me.id, id) == null)
                    out.add(String.valueOf(id));
            }
        } catch (Exception e) {
            return error(400, "Expected a list of user ids");
        }
        return ok(out);
    }

    // ---- Search

    Reply findUsers(Req q, User me) {
        JsonObject b = object(q);
        String lat = str(b, "lat", "latitude"), lng = str(b, "lng", "lon", "longitude");
        if (number(lat) != null && number(lng) != null) {
            me.latitude = lat;
            me.longitude = lng;
        }
        Set<String> countries = new LinkedHashSet<>();
        JsonElement c = b.get("countries");
        if (c != null && c.isJsonArray())
            for (JsonElement e : c.getAsJsonArray())
                if (e.isJsonPrimitive() && !blank(e.getAsString()))
                    countries.add(e.getAsString());
        if (countries.contains("all"))
            countries.clear();
        Double maxDistance = number(q.query.get("distance"));
        Double minAge = number(q.query.get("minAge")), maxAge = number(q.query.get("maxAge"));
        Double minStature = number(q.query.get("minStature"));
        List<User> found = new ArrayList<>();
        Map<Long, Double> dist = new HashMap<>();
        for (User u : users.values()) {
            if (u == me || "yes".equalsIgnoreCase(u.hidden) || review(me.id, u.id) != null
                    || match(me.id, u.id) != null || blocked(me.id, u.id))
                continue;
            Double d = distanceKm(me.latitude, me.longitude, u.latitude, u.longitude);
            if (maxDistance != null && (d == null || d > maxDistance))
                continue;
            Integer age = age(u.date_birth);
            if ((minAge != null && (age == null || age < minAge)) || (maxAge != null && (age == null || age > maxAge)))
                continue;
            if (minStature != null && u.stature != null && u.stature < minStature)
                continue;
            if (!countries.isEmpty() && (u.country == null || !countries.contains(u.country)))
                continue;
            if (!interested(me, u.gender))
                continue;
            found.add(u);
            dist.put(u.id, d);
        }
        found.sort((x, y) -> Double.compare(dist.get(x.id) == null ? Double.MAX_VALUE : dist.get(x.id),
                dist.get(y.id) == null ? Double.MAX_VALUE : dist.get(y.id)));
        JsonArray list = new JsonArray();
        for (User u : found.subList(0, Math.min(found.size(), 50))) {
            JsonObject o = view(u, false, null);
            Double d = dist.get(u.id);
            o.addProperty("distance", d == null ? null : String.valueOf(Math.round(d)));
            list.add(o);
        }
        return ok(list);
    }

    // ---- Chat

    JsonObject messageView(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("from_user", String.valueOf(m.from));
        o.addProperty("to_user", String.valueOf(m.to));
        o.addProperty("timestamp", format(m.timestamp, ISO));
        o.addProperty("text", m.text);
        return o;
    }

    Reply sendMessage(Req q, User me) {
        JsonObject b = object(q);
        Long to = id(str(b, "to_user"));
        String text = str(b, "text");
        if (to == null || !users.containsKey(to) || match(me.id, to) == null || blocked(me.id, to))
            return error(400, "You can only write to your matches");
        if (blank(text))
            return validation("Empty message", "text");
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = me.id;
        m.to = to;
        m.text = text;
        try {
            m.timestamp = new SimpleDateFormat(ISO).parse(str(b, "timestamp"));
        } catch (Exception e) {
            m.timestamp = new Date();
        }
        messages.add(m);
        return ok(messageView(m));
    }

    Reply messagesWith(String otherText, String since, User me) {
        Long other = id(otherText);
        Long ts = id(since);
        if (other == null || ts == null)
            return error(400, "Expected /message/{userId}/{timestamp in ms}");
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (((m.from == me.id && m.to == other) || (m.from == other && m.to == me.id))
                    && m.timestamp.getTime() > ts)
                list.add(m);
        list.sort((x, y) -> x.timestamp.compareTo(y.timestamp) != 0
                ? x.timestamp.compareTo(y.timestamp) : Long.compare(x.id, y.id));
        JsonArray a = new JsonArray();
        for (Message m : list)
            a.add(messageView(m));
        return ok(a);
    }

    // ---- Photos

    List<Photo> photosOfUser(long userId) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos)
            if (p.userId == userId)
                list.add(p);
        list.sort((x, y) -> Integer.compare(x.position, y.position));
        return list;
    }

    JsonObject photoView(Photo p) {
        JsonObject o = new JsonObject();
        o.addProperty("photoId", p.photoId);
        o.addProperty("userId", String.valueOf(p.userId));
        o.addProperty("position", p.position);
        o.addProperty("url", p.url);
        return o;
    }

    Reply photosOf(String idText) {
        Long id = id(idText);
        if (id == null || !users.containsKey(id))
            return error(404, "User not found");
        JsonArray a = new JsonArray();
        for (Photo p : photosOfUser(id))
            a.add(photoView(p));
        return ok(a);
    }

    /** POST adds a photo in its slot (replacing what was there), PUT replaces the photo photoId. */
    Reply savePhoto(Req q, User me, boolean replace) {
        JsonObject b = object(q);
        Double pos = dbl(b, "position");
        String url = str(b, "url"), file = str(b, "photoFile");
        byte[] bytes = null;
        if (!blank(file)) {
            try {
                bytes = Base64.getMimeDecoder().decode(file);
            } catch (IllegalArgumentException e) {
                return validation("photoFile is not base64", "photoFile");
            }
        } else if (blank(url)) {
            return validation("A photo needs a url or a photoFile", "url", "photoFile");
        }
        Photo p;
        if (replace) {
            Long photoId = id(str(b, "photoId"));
            p = null;
            for (Photo x : photos)
                if (photoId != null && x.photoId == photoId && x.userId == me.id)
                    p = x;
            if (p == null)
                return error(404, "Photo not found");
            if (pos != null)
                p.position = pos.intValue();
        } else {
            int position = pos == null ? 0 : pos.intValue();
            photos.removeIf(x -> x.userId == me.id && x.position == position);
            p = new Photo();
            p.photoId = nextPhotoId++;
            p.userId = me.id;
            p.position = position;
            photos.add(p);
        }
        if (p.position < 0 || p.position > 4) {
            photos.remove(p);
            return validation("position must be 0 to 4", "position");
        }
        p.file = bytes;
        if (bytes != null) {
            p.fileId = nextFileId++;
            p.url = PHOTO_BASE + "/photos/file/" + p.fileId;
        } else {
            p.url = url;
        }
        return ok(photoView(p));
    }

    Reply deletePhoto(String idText, User me) {
        Long id = id(idText);
        boolean removed = photos.removeIf(p -> id != null && p.photoId == id && p.userId == me.id);
        return removed ? okMessage("Photo deleted") : error(404, "Photo not found");
    }

    static String imageType(byte[] b) {
        return b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }

    Reply photoByPosition(String userText, String posText) {
        Long userId = id(userText), pos = id(posText);
        for (Photo p : photos)
            if (userId != null && pos != null && p.userId == userId && p.position == pos) {
                if (p.file != null)
                    return new Reply(200, imageType(p.file), p.file);
                Reply r = new Reply(302, "text/plain", new byte[0]);
                r.location = p.url;
                return r;
            }
        return error(404, "No photo in this position");
    }

    Reply photoFile(String fileText) {
        Long fileId = id(fileText);
        for (Photo p : photos)
            if (p.file != null && fileId != null && p.fileId == fileId)
                return new Reply(200, imageType(p.file), p.file);
        return error(404, "Photo not found");
    }
}

/*
 * Stand-in for Facebook's Graph API (the sign-in service) and, with BackendStandIn.java, for the
 * app's own backend server, for running the app here. It answers at graph.facebook.com the Graph
 * calls the Facebook SDK and the app make: me (and {id}) with the requested fields, me/albums,
 * {album}/photos, {id}/picture (a plain solid-colour PNG), me/permissions and oauth/access_token
 * (token refresh), the SDK's app settings, gatekeepers and activities, and batches of these. What
 * an access token stands for is put here by the start or by a test (putUser, putAlbum).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

public class FacebookGraph {

    static final String GRAPH = "https://graph.facebook.com";
    static final String VERSION = "v3.2";
    /** Placeholder picture colours, picked by id so different pictures tell apart. */
    static final int[] COLOURS = {0x3F51B5, 0x009688, 0xE53935, 0xFB8C00, 0x6D4C41, 0x43A047, 0x8E24AA, 0x1E88E5};

    public static class FacebookUser {
        public String id, name, email, gender, location;
        /** Graph's format, MM/dd/yyyy. */
        public String birthday;
        public final List<String> permissions = new ArrayList<>(Arrays.asList(
                "public_profile", "email", "user_birthday", "user_gender", "user_location", "user_photos"));
        public final Map<String, Album> albums = new LinkedHashMap<>();
    }

    public static class Album {
        public String id, name;
        public Date createdTime = new Date();
        public final List<Photo> photos = new ArrayList<>();
    }

    public static class Photo {
        public String id, name, source;
        public Date createdTime = new Date();
    }

    /** Access token -> the Facebook user it stands for. */
    public final Map<String, FacebookUser> tokens = new LinkedHashMap<>();
    private final Object lock;
    private long nextPhotoId = 7000000001L;

    FacebookGraph(Object lock) {
        this.lock = lock;
    }

    /** Registers (or updates) the user an access token stands for; gender is "male"/"female". */
    public FacebookUser putUser(String accessToken, String fbId, String name, String email,
                                String birthday, String gender) {
        synchronized (lock) {
            FacebookUser u = userById(fbId);
            if (u == null) {
                u = new FacebookUser();
                u.id = fbId;
            }
            u.name = name;
            u.email = email;
            u.birthday = birthday;
            u.gender = gender;
            tokens.put(accessToken, u);
            return u;
        }
    }

    /**
     * Adds an album to the token's user. Each photo gets an id; a null URL stands for the photo's
     * own Graph picture.
     */
    public Album putAlbum(String accessToken, String albumId, String name, List<String> photoUrls) {
        synchronized (lock) {
            FacebookUser u = tokens.get(accessToken);
            if (u == null)
                throw new IllegalArgumentException("unknown access token " + accessToken);
            Album a = new Album();
            a.id = albumId;
            a.name = name;
            for (String url : photoUrls) {
                Photo p = new Photo();
                p.id = String.valueOf(nextPhotoId++);
                p.source = url != null ? url : GRAPH + "/" + p.id + "/picture";
                a.photos.add(p);
            }
            u.albums.put(albumId, a);
            return a;
        }
    }

    public FacebookUser userForToken(String accessToken) {
        synchronized (lock) {
            return accessToken == null ? null : tokens.get(accessToken);
        }
    }

    FacebookUser userById(String id) {
        for (FacebookUser u : tokens.values())
            if (u.id.equals(id))
                return u;
        return null;
    }

    // ---- Requests

    BackendStandIn.Reply handle(BackendStandIn.Req q) throws IOException {
        Map<String, String> params = new LinkedHashMap<>(q.query);
        byte[] body = q.body;
        if (body.length > 0 && "gzip".equalsIgnoreCase(q.contentEncoding))
            body = BackendStandIn.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        String type = q.contentType == null ? "" : q.contentType;
        if (type.startsWith("multipart/form-data"))
            parseMultipart(body, type, params);
        else if (body.length > 0)
            BackendStandIn.parseForm(new String(body, StandardCharsets.UTF_8), params);
        String[] seg = q.seg;
        if (seg.length > 0 && seg[0].matches("v\\d+\\.\\d+"))
            seg = Arrays.copyOfRange(seg, 1, seg.length);
        if (seg.length == 0 && params.containsKey("batch"))
            return batch(params);
        String method = params.getOrDefault("method", q.method).toUpperCase();
        return route(method, seg, params);
    }

    static void parseMultipart(byte[] body, String type, Map<String, String> into) {
        int b = type.indexOf("boundary=");
        if (b < 0)
            return;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headEnd < 0 || name < 0 || name > headEnd)
                continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            into.put(key, value);
        }
    }

    /**
     * Each sub-request result in this stub carries only a Content-Type header. The real batch
     * endpoint returns more response headers for each item.
     */
    BackendStandIn.Reply batch(Map<String, String> params) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement e : JsonParser.parseString(params.get("batch")).getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            String url = r.has("relative_url") ? r.get("relative_url").getAsString() : "";
            int qm = url.indexOf('?');
            Map<String, String> p = new LinkedHashMap<>();
            if (params.containsKey("access_token"))
                p.put("access_token", params.get("access_token"));
            BackendStandIn.parseForm(qm < 0 ? null : url.substring(qm + 1), p);
            if (r.has("body"))
                BackendStandIn.parseForm(r.get("body").getAsString(), p);
            String[] seg = BackendStandIn.segments(qm < 0 ? url : url.substring(0, qm));
            if (seg.length > 0 && seg[0].matches("v\\d+\\.\\d+"))
                seg = Arrays.copyOfRange(seg, 1, seg.length);
            String method = r.has("method") ? r.get("method").getAsString().toUpperCase() : "GET";
            BackendStandIn.Reply reply = route(method, seg, p);
            JsonObject item = new JsonObject();
            item.addProperty("code", reply.status);
            JsonArray headers = new JsonArray();
            JsonObject h = new JsonObject();
            h.addProperty("name", "Content-Type");
            h.addProperty("value", reply.type);
            headers.add(h);
            item.add("headers", headers);
            item.addProperty("body", new String(reply.body, StandardCharsets.UTF_8));
            out.add(item);
        }
        return json(200, out);
    }

    BackendStandIn.Reply route(String method, String[] seg, Map<String, String> p) {
        FacebookUser me = tokens.get(p.get("access_token"));
        String first = seg.length > 0 ? seg[0] : "";
        if (seg.length == 2 && seg[1].equals("picture") && method.equals("GET"))
            return picture(first, p);
        if (first.equals("me") || first.equals("oauth")) {
            if (me == null)
                return graphError(400, 190, "OAuthException", "Invalid OAuth access token.");
            if (seg.length == 1 && method.equals("GET"))
                return json(200, profile(me, p.get("fields")));
            if (seg.length == 2 && seg[1].equals("albums") && method.equals("GET"))
                return albums(me, p);
            if (seg.length == 2 && seg[1].equals("permissions") && method.equals("GET"))
                return permissions(me);
            if (seg.length == 2 && seg[1].equals("access_token") && first.equals("oauth"))
                return refresh(p.get("access_token"));
        }
        if (seg.length == 2 && seg[1].equals("photos") && method.equals("GET")) {
            if (me == null)
                return graphError(400, 190, "OAuthException", "Invalid OAuth access token.");
            return albumPhotos(seg[0], p);
        }
        if (seg.length == 2 && seg[1].equals("mobile_sdk_gk") && method.equals("GET")) {
            // the SDK's gatekeepers for this app: none
            JsonObject entry = new JsonObject();
            entry.add("gatekeepers", new JsonArray());
            JsonArray data = new JsonArray();
            data.add(entry);
            JsonObject o = new JsonObject();
            o.add("data", data);
            return json(200, o);
        }
        if (seg.length == 2 && seg[1].equals("activities") && method.equals("POST")) {
            // app events (install, activation): accepted and dropped
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            return json(200, o);
        }
        if (seg.length == 1 && !first.equals("me") && method.equals("GET")) {
            FacebookUser u = userById(first);
            if (u != null)
                return json(200, profile(u, p.get("fields")));
            // the SDK's app settings request (GET /{app id}?fields=...): no settings to report
            JsonObject o = new JsonObject();
            o.addProperty("id", first);
            return json(200, o);
        }
        return graphError(400, 100, "GraphMethodException",
                "Unsupported " + method.toLowerCase() + " request: /" + String.join("/", seg));
    }

    JsonObject profile(FacebookUser u, String fields) {
        Set<String> wanted = fields(fields, "id,name");
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        String name = u.name == null ? "" : u.name.trim();
        int space = name.indexOf(' ');
        for (String f : wanted) {
            switch (f) {
                case "name": o.addProperty("name", u.name); break;
                case "first_name": o.addProperty("first_name", space < 0 ? name : name.substring(0, space)); break;
                case "last_name": o.addProperty("last_name", space < 0 ? "" : name.substring(name.lastIndexOf(' ') + 1)); break;
                case "email": if (u.email != null) o.addProperty("email", u.email); break;
                case "birthday": if (u.birthday != null) o.addProperty("birthday", u.birthday); break;
                case "gender": if (u.gender != null) o.addProperty("gender", u.gender); break;
                case "link": o.addProperty("link", "https://www.facebook.com/" + u.id); break;
                case "location":
                    if (u.location != null) {
                        JsonObject l = new JsonObject();
                        l.addProperty("id", String.valueOf(Math.abs(u.location.hashCode())));
                        l.addProperty("name", u.location);
                        o.add("location", l);
                    }
                    break;
                default:
            }
        }
        return o;
    }

    static Set<String> fields(String fields, String defaults) {
        Set<String> set = new LinkedHashSet<>();
        for (String f : (fields == null || fields.trim().isEmpty() ? defaults : fields).split(","))
            if (!f.trim().isEmpty())
                set.add(f.trim());
        return set;
    }

    BackendStandIn.Reply albums(FacebookUser me, Map<String, String> p) {
        Set<String> wanted = fields(p.get("fields"), "name,created_time");
        List<JsonObject> items = new ArrayList<>();
        for (Album a : me.albums.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            if (wanted.contains("name")) o.addProperty("name", a.name);
            if (wanted.contains("created_time")) o.addProperty("created_time", BackendStandIn.format(a.createdTime, BackendStandIn.ISO));
            if (wanted.contains("count")) o.addProperty("count", a.photos.size());
            items.add(o);
        }
        return page(items, "me/albums", p);
    }

    BackendStandIn.Reply albumPhotos(String albumId, Map<String, String> p) {
        Album album = null;
        for (FacebookUser u : tokens.values())
            if (u.albums.containsKey(albumId))
                album = u.albums.get(albumId);
        if (album == null)
            return graphError(400, 100, "GraphMethodException", "Unsupported get request: /" + albumId + "/photos");
        Set<String> wanted = fields(p.get("fields"), "name,created_time");
        List<JsonObject> items = new ArrayList<>();
        for (Photo ph : album.photos) {
            JsonObject o = new JsonObject();
            o.addProperty("id", ph.id);
            if (wanted.contains("name") && ph.name != null) o.addProperty("name", ph.name);
            if (wanted.contains("source")) o.addProperty("source", ph.source);
            if (wanted.contains("created_time")) o.addProperty("created_time", BackendStandIn.format(ph.createdTime, BackendStandIn.ISO));
            items.add(o);
        }
        return page(items, albumId + "/photos", p);
    }

    /** One page of a Graph list: limit (default 25) items from the "after" cursor, with a next link. */
    BackendStandIn.Reply page(List<JsonObject> items, String path, Map<String, String> p) {
        Long limitParam = BackendStandIn.id(p.get("limit"));
        Long afterParam = BackendStandIn.id(p.get("after"));
        int limit = limitParam == null || limitParam < 1 ? 25 : limitParam.intValue();
        int from = afterParam == null ? 0 : (int) Math.min(items.size(), Math.max(0, afterParam));
        int to = Math.min(items.size(), from + limit);
        JsonArray data = new JsonArray();
        for (JsonObject o : items.subList(from, to))
            data.add(o);
        JsonObject o = new JsonObject();
        o.add("data", data);
        if (to > from) {
            // In this stub the before and after cursors are plain item offsets (for example "0"
            // and "25"), which the next request reads back as numbers. Real Graph cursors are
            // opaque strings, so code that works out offsets from them would only work against
            // this stub.
            JsonObject cursors = new JsonObject();
            cursors.addProperty("before", String.valueOf(from));
            cursors.addProperty("after", String.valueOf(to));
            JsonObject paging = new JsonObject();
            paging.add("cursors", cursors);
            if (to < items.size()) {
                StringBuilder next = new StringBuilder(GRAPH + "/" + VERSION + "/" + path + "?");
                Map<String, String> np = new LinkedHashMap<>();
                for (String k : new String[]{"access_token", "fields"})
                    if (p.containsKey(k))
                        np.put(k, p.get(k));
                np.put("limit", String.valueOf(limit));
                np.put("after", String.valueOf(to));
                for (Map.Entry<String, String> e : np.entrySet())
                    next.append(e.getKey()).append('=').append(encode(e.getValue())).append('&');
                next.setLength(next.length() - 1);
                paging.addProperty("next", next.toString());
            }
            o.add("paging", paging);
        }
        return json(200, o);
    }

    /**
     * Every permission in the user's list is reported as "granted" in this stub. The real endpoint
     * also lists declined permissions with the status "declined", so a user who turned down a
     * permission can't be reproduced here.
     */
    BackendStandIn.Reply permissions(FacebookUser me) {
        JsonArray data = new JsonArray();
        for (String perm : me.permissions) {
            JsonObject o = new JsonObject();
            o.addProperty("permission", perm);
            o.addProperty("status", "granted");
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return json(200, o);
    }

    /**
     * This stub hands back the caller's own token unchanged, with expires_at set 60 days after now
     * (60*24*3600 seconds). It ignores the grant type and any app id or secret. The real
     * oauth/access_token endpoint checks the app's credentials and can issue a different token.
     */
    BackendStandIn.Reply refresh(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("expires_at", System.currentTimeMillis() / 1000 + 60L * 24 * 3600);
        return json(200, o);
    }

    /**
     * This stub answers a picture request with a generated solid-colour PNG in the response body,
     * with its size taken from width, height or type. The real Graph API redirects /{id}/picture
     * to the stored image by default instead of returning image bytes.
     */
    BackendStandIn.Reply picture(String id, Map<String, String> p) {
        Long w = BackendStandIn.id(p.get("width")), h = BackendStandIn.id(p.get("height"));
        String type = p.getOrDefault("type", "normal");
        int base = type.equals("large") ? 200 : type.equals("album") ? 180 : type.equals("small")
                || type.equals("square") ? 50 : 100;
        int width = (int) Math.max(1, Math.min(600, w != null ? w : h != null ? h : base));
        int height = (int) Math.max(1, Math.min(600, h != null ? h : width));
        int colour = COLOURS[Math.abs(id.hashCode() % COLOURS.length)];
        return new BackendStandIn.Reply(200, "image/png", png(width, height, colour));
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++)
                    z.write(row);
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(header);
            d.writeInt(width);
            d.writeInt(height);
            d.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    BackendStandIn.Reply json(int status, JsonElement body) {
        return new BackendStandIn.Reply(status, "application/json; charset=UTF-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    BackendStandIn.Reply graphError(int status, int code, String type, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        e.addProperty("code", code);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return json(status, o);
    }
}

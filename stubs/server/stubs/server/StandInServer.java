// Stand-in for the app's backend: a small HTTP server on the JDK's com.sun.net.httpserver, bound to
// 127.0.0.1, answering every endpoint the app calls (paths relative to the base URL, including the
// OTP and DND calls whose hosts the app routes to the same base) with real work on the Store.
package stubs.server;

import com.google.gson.*;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.Store.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    interface Handler {
        Res handle(Req r) throws Exception;
    }

    static final class Req {
        String method, path;
        com.sun.net.httpserver.Headers headers;
        Map<String, String> query = new HashMap<>(), vars = new HashMap<>();
        Map<String, Multipart.Part> parts = new HashMap<>();
        JsonElement json;

        String header(String name) {
            return headers.getFirst(name);
        }

        String v(String name) {
            return vars.get(name);
        }

        JsonObject obj() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        String s(String... keys) {
            return str(obj(), keys);
        }

        Double d(String... keys) {
            return num(s(keys));
        }

        Integer i(String... keys) {
            Double d = d(keys);
            return d == null ? null : d.intValue();
        }

        /** A path variable as a number, -1 when it is not one. */
        long id(String name) {
            Double d = num(v(name));
            return d == null ? -1 : d.longValue();
        }

        List<String> types() {
            return query.containsKey("activityTypes") ? Arrays.asList(query.get("activityTypes").split(",")) : null;
        }
    }

    static final class Res {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    /** Thrown by a handler to answer with res at once. */
    static final class Fail extends RuntimeException {
        final Res res;

        Fail(Res res) {
            super(null, null, false, false);
            this.res = res;
        }
    }

    private record Route(String method, String[] parts, Handler handler) {
        Map<String, String> match(String[] segs) {
            if (segs.length != parts.length) return null;
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && !segs[i].isEmpty()) vars.put(parts[i].substring(1, parts[i].length() - 1), segs[i]);
                else if (!parts[i].equals(segs[i])) return null;
            }
            return vars;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] PHONE_KEYS = {"phoneNumber", "mobileNumber", "number", "phone", "contactNumber", "mobile"},
            NAME_KEYS = {"name", "displayName", "profileName", "contactName"};
    /** A 1x1 PNG served for a user without a picture. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        registration();
        home();
        safetyNetwork();
        panic();
        thinkingAboutYou();
        fitness();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    // ---- plumbing ------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            r.headers = ex.getRequestHeaders();
            byte[] body = ex.getRequestBody().readAllBytes();
            String q = ex.getRequestURI().getRawQuery(), ct = r.header("Content-Type");
            if (q != null) for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) r.query.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
            }
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) r.parts = Multipart.parse(ct, body);
            else if (body.length > 0) r.json = parse(new String(body, UTF_8));
            res = dispatch(r);
        } catch (Fail f) {
            res = f.res;
        } catch (Exception e) {
            e.printStackTrace();
            res = env(500, "ERROR", String.valueOf(e), null);
        }
        System.out.println("[stand-in] " + r.method + " /" + r.path + " -> " + res.code);
        ex.getResponseHeaders().set("Content-Type", res.type);
        res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
        ex.close();
    }

    private Res dispatch(Req r) throws Exception {
        boolean known = false;
        for (Route rt : routes) {
            Map<String, String> vars = rt.match(r.path.split("/", -1));
            if (vars == null) continue;
            known = true;
            if (!rt.method().equals(r.method)) continue;
            r.vars = vars;
            synchronized (store) {
                return rt.handler().handle(r);
            }
        }
        return env(known ? 405 : 404, "ERROR", "No endpoint " + r.method + " /" + r.path, null);
    }

    private void on(String method, String template, Handler h) {
        routes.add(new Route(method, template.split("/"), h));
    }

    static JsonElement parse(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(true);
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A JSON object from key, value pairs; a key "a,b" sets the same value under each alias. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) for (String k : ((String) kv[i]).split(",")) j.add(k, tree(kv[i + 1]));
        return j;
    }

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        JsonArray a = new JsonArray();
        for (Object x : (Collection<?>) v) a.add(tree(x));
        return a;
    }

    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    static Double num(String v) {
        try {
            return v == null || v.trim().isEmpty() ? null : Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String s(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    static Res raw(int code, String type, byte[] body) {
        Res r = new Res();
        r.code = code;
        r.type = type;
        r.body = body;
        return r;
    }

    static Res json(JsonObject body) {
        return raw(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    static Res env(int code, String status, String message, Object data) {
        Res r = json(o("status", status, "message", message, "data", data));
        r.code = code;
        return r;
    }

    static Res ok(Object data) {
        return env(200, "OK", "Success", data);
    }

    static Res ok(Object data, String message) {
        return env(200, "OK", message, data);
    }

    static Res err(String message) {
        return env(200, "ERROR", message, null);
    }

    static Res unauth(String message) {
        return env(401, "ERROR", message, null);
    }

    /** v, or an ERROR answer with message when v is null. */
    static <T> T need(T v, String message) {
        if (v == null) throw new Fail(err(message));
        return v;
    }

    static Res html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return raw(code, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    static String esc(Object s) {
        return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    /** The calling user: x-clove-session-id, else x-clove-user-id as a user id or a session code. */
    private User caller(Req r) {
        User u = store.userBySession(r.header("x-clove-session-id"));
        if (u == null) u = store.user(r.header("x-clove-user-id"));
        if (u == null) u = store.userBySession(r.header("x-clove-user-id"));
        if (u != null) u.lastSeen = Store.now();
        return u;
    }

    /** The user named by the first present path variable or body key, else the caller; ERROR if none. */
    private User who(Req r, String... keys) {
        for (String k : keys) {
            User u = store.user(r.vars.containsKey(k) ? r.v(k) : r.s(k));
            if (u != null) return u;
        }
        return need(caller(r), "User not found");
    }

    /** Whether the request proves to be from u (its session, or an OTP token for its number): only then is its session code returned. */
    private boolean self(Req r, User u) {
        return u == store.userBySession(r.header("x-clove-session-id")) || Store.samePhone(tokenPhone(r), u.mobileNumber);
    }

    /** The number of a valid x-clove-auth-token (Base64 of "phone:otp"), else null. */
    private String tokenPhone(Req r) {
        try {
            String s = new String(Base64.getMimeDecoder().decode(r.header("x-clove-auth-token").trim()), UTF_8);
            int i = s.lastIndexOf(':');
            return i > 0 && store.checkOtp(s.substring(0, i), s.substring(i + 1)) ? Store.norm(s.substring(0, i)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The number of the auth token when it is valid and for the given number; else answers 401. */
    private String verified(Req r, String phone) {
        String tp = tokenPhone(r);
        if (tp == null || phone != null && !Store.samePhone(tp, phone)) throw new Fail(unauth("Invalid OTP"));
        return tp;
    }

    /** The panic with this code if it is still active; else ERROR "... is not active" / "... was rescued by ...". */
    private Panic live(String code) {
        Panic p = need(store.panic(code), "Panic not found");
        if (!p.active) throw new Fail(err(inactive(p)));
        return p;
    }

    /** [name, phone] of each entry of the body's contact list (the first array found). */
    static List<String[]> contacts(JsonElement body) {
        JsonArray a = body != null && body.isJsonArray() ? body.getAsJsonArray() : null;
        if (a == null && body != null && body.isJsonObject())
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet())
                if (a == null && e.getValue().isJsonArray()) a = e.getValue().getAsJsonArray();
        List<String[]> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) {
            if (e.isJsonObject()) out.add(new String[]{str(e.getAsJsonObject(), NAME_KEYS), str(e.getAsJsonObject(), PHONE_KEYS)});
            else if (e.isJsonPrimitive()) out.add(new String[]{null, e.getAsString()});
        }
        for (String[] c : out) need(Store.validPhone(c[1]) ? c : null, "Invalid phone number " + c[1]);
        return out;
    }

    static double distMeters(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int cmpVersion(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static String pick(JsonObject j, String current, String... keys) {
        String v = str(j, keys);
        return v != null ? v : current;
    }

    // ---- JSON shapes ---------------------------------------------------------------------------

    private String dp(User u) {
        return u == null ? null : baseUrl() + "user/" + u.id;
    }

    private String name(User u) {
        return u == null ? null : u.name;
    }

    private JsonElement userJson(User u, boolean self) {
        if (u == null) return JsonNull.INSTANCE;
        JsonArray accepted = new JsonArray(), belongs = new JsonArray();
        for (long id : u.acceptedOrgs)
            if (store.orgs.containsKey(id)) accepted.add(o("id", id, "network,organization", orgJson(store.orgs.get(id), u)));
        for (long id : u.belongsTo) belongs.add(o("networkId,angelNetworkId", id));
        String dp = dp(u), id = s(u.id);
        return o("id,userId", id, "code", self ? u.session : null, "name", u.name, "emailId", u.email,
                "mobileNumber,phoneNumber", u.mobileNumber, "gender", u.gender,
                "profilePictureName", u.profilePictureName, "socialMediaDetails", u.socialMediaId, "deviceID", u.deviceID,
                "status", "ACTIVE", "isCloveUser", u.isCloveUser, "cloveDeviceBleId", u.cloveDeviceBleId, "bleId", u.bleId,
                "dateCreated", u.dateCreated, "dateModified", u.dateModified, "updateCount", s(u.updateCount),
                "dpUrl,profilePictureUrl,profileImageUrl,photoUrl", dp, "isExistingUser", "1",
                "organizationAccepted", accepted, "organizationBelongsTo", belongs, "lifeSavedCount", u.lifeSavedCount);
    }

    private JsonObject relJson(Relation r) {
        User nominee = r.nomineeUserId == null ? null : store.users.get(r.nomineeUserId);
        String name = r.name != null ? r.name : name(nominee);
        return o("nomineeId,id", r.id, "nomineeCloveUserId,nomineeUserId,inviteeId", r.nomineeUserId,
                "nomineeContactNumber,phoneNumber,mobileNumber", r.phone, "nomineeName,name", name, "acceptStatus", r.acceptStatus,
                "isNominee,requestType", r.isNominee, "isPrimaryNominee", 0, "testMode", r.testMode, "status", 1, "createdBy", r.ownerId,
                "dateCreated", r.dateCreated, "dateModified", r.dateModified, "inviteText", r.inviteText,
                "nomineeUser,nominee", userJson(nominee, false), "creator,inviter", userJson(store.users.get(r.ownerId), false));
    }

    private JsonArray rels(long ownerId, int isNominee) {
        JsonArray a = new JsonArray();
        for (Relation r : store.relations.values()) if (r.ownerId == ownerId && r.isNominee == isNominee) a.add(relJson(r));
        return a;
    }

    private JsonObject orgJson(Org org, User viewer) {
        boolean acc = viewer != null && viewer.acceptedOrgs.contains(org.id), as = viewer != null && viewer.belongsTo.contains(org.id);
        return o("id", org.id, "name", org.name, "networkId", org.networkId, "description", org.description, "icon,imageUrl", org.icon, "isPrivate,private", org.isPrivate, "isLocked,locked", org.isLocked, "isAccepted,accepted", acc, "isAssigned,assigned", as);
    }

    private JsonObject panicJson(Panic p) {
        return o("id", p.id, "userId", s(p.userId), "panicCode", p.code, "dateCreated", p.dateCreated, "dateModified", p.dateModified,
                "latitude", s(p.lat), "longitude", s(p.lon), "originLatitude", s(p.originLat), "originLongitude", s(p.originLon),
                "isActive", p.active ? 1 : 0, "testMode", p.test ? 1 : 0, "rescueStatus", p.rescueStatus, "rescuedBy", p.rescuedBy,
                "panicSeen", p.seen, "panicUser", userJson(store.users.get(p.userId), false));
    }

    private String inactive(Panic p) {
        User n = store.users.get(p.userId);
        String who = "Panic of " + (n == null ? "the user" : n.name);
        return p.rescuedBy != null ? who + " was rescued by " + p.rescuedBy : who + " is not active";
    }

    /** The connection as listed for the viewer: the other person's name, number and picture. */
    private JsonObject connJson(TauConn c, User viewer) {
        boolean sent = viewer == null || viewer.id == c.senderId, acc = "ACCEPTED".equals(c.status), conf = sent && c.current;
        User sender = store.users.get(c.senderId), other = sent ? (c.recipientId == null ? null : store.users.get(c.recipientId)) : sender;
        String name = sent ? (c.recipientName != null ? c.recipientName : other != null ? other.name : c.recipientPhone) : name(sender);
        String pic = dp(other), phone = sent ? c.recipientPhone : sender == null ? null : sender.mobileNumber;
        return o("connectionId,id", c.id, "userId", viewer == null ? c.senderId : viewer.id, "senderId", c.senderId,
                "connectedUserId,recipientId", c.recipientId, "name", name, "recipientName", c.recipientName, "phoneNumber", phone,
                "status", c.status, "configured", conf, "accepted", acc, "rejected", "REJECTED".equals(c.status),
                "sentByUser,createdByUser", sent, "shareLocation", c.shareLocation, "createdAt", c.createdAt,
                "profilePicUrl,dpUrl", pic);
    }

    private JsonObject tauLogJson(TauLog l) {
        User me = store.users.get(l.ownerId), peer = store.users.get(l.peerId), sender = l.type == 0 ? me : peer;
        return o("id", l.id, "reaction", l.reaction, "thinkingAboutYouMessage", o("id", l.messageId, "type", l.type,
                "createdAt", l.createdAt, "messageText", l.text, "location", l.location, "latitude", l.lat, "longitude", l.lon,
                "senderName", name(sender), "receiverName", name(l.type == 0 ? peer : me), "senderImageUrl", dp(sender),
                "liked", l.reaction != null));
    }

    private static JsonObject fitJson(FitLog f) {
        return o("date", f.date, "createdDate", f.date + "T00:00:00.000Z", "steps,value", f.steps, "calories", f.calories,
                "target", f.target, "activityType", f.activityType, "activityBaseUnit", "STEPS", "userId", s(f.userId), "modifiedDate", f.modified);
    }

    private static JsonObject goalJson(Goal g) {
        return o("goalId", s(g.id), "id", g.id, "target", g.target, "targetedDays", g.targetedDays, "activityType", g.activityType,
                "activityBaseUnit,targetBaseUnit", g.unit, "startDate", g.startDate, "createdDate", g.created,
                "modifiedDate,lastModifiedDate", g.modified, "userId", s(g.userId));
    }

    /** A buddy request (requestId, no id) or, once accepted, the buddy (id = the relation, for DELETE fitness/buddy/{id}). */
    private JsonObject buddyJson(BuddyReq b, User viewer) {
        User from = store.users.get(b.fromUserId), to = b.toUserId == null ? null : store.users.get(b.toUserId);
        boolean mine = viewer == null || viewer.id == b.fromUserId;
        String toName = to != null && to.name != null ? to.name : b.toName;
        User other = mine ? to : from;
        long otherId = other == null ? 0 : other.id;
        return o("id", "ACCEPTED".equals(b.status) ? b.id : 0, "requestId", b.id, "buddyId", s(otherId), "userId", otherId, "fromUserId", b.fromUserId,
                "toUserId", b.toUserId == null ? 0 : b.toUserId, "fromUserName", name(from),
                "fromUserMobileNumber", from == null ? null : from.mobileNumber, "fromUserDpUrl", dp(from),
                "fromUserProfilePictureName", from == null ? null : from.profilePictureName, "toUserName", toName,
                "toCloverName", b.toName, "toUserMobileNumber", b.toPhone, "toUserDpUrl", dp(to),
                "toUserProfilePictureName", to == null ? null : to.profilePictureName, "requestStatus", b.status,
                "lastInvitedDate", b.lastInvited, "inviteLinkId", s(b.id), "inviteText", b.inviteText, "name", mine ? toName : name(from),
                "mobileNumber", mine ? b.toPhone : from == null ? null : from.mobileNumber, "dpUrl,profilePic", dp(other),
                "gender", other == null ? null : other.gender, "profilePictureName", other == null ? null : other.profilePictureName);
    }

    private boolean involves(BuddyReq b, User u) {
        return b.fromUserId == u.id || Objects.equals(b.toUserId, u.id) || b.toUserId == null && Store.samePhone(b.toPhone, u.mobileNumber);
    }

    // ---- A. registration, profile, device ------------------------------------------------------

    private void registration() {
        on("POST", "auth/otp", r -> {
            String phone = need(Store.validPhone(r.s("mobileNumber")) ? r.s("mobileNumber") : null, "Invalid phone number");
            store.issueOtp(phone, r.i("otpLength") == null ? 6 : r.i("otpLength"));
            return ok(null, "OTP sent");
        });
        on("GET", "telephone/dnd/{phone}/status", r -> {
            String st = store.dnd(r.v("phone"));
            return ok(o("mobileNumber", Store.norm(r.v("phone")), "status", st, "type", st));
        });
        on("GET", "userbymobile/{phone}", r -> {
            verified(r, r.v("phone"));
            return ok(userJson(need(store.userByPhone(r.v("phone")), "User not found"), false));
        });
        on("DELETE", "removeUser", r -> {
            String tp = verified(r, r.header("x-clovenet-mobileNumber"));
            User u = store.user(r.header("x-clovenet-id"));
            u = need(u != null && Store.samePhone(u.mobileNumber, tp) ? u : store.userByPhone(tp), "User not found");
            store.removeUser(u);
            return ok(null, "User removed");
        });
        on("PUT", "updateUserPhoneNo", r -> {
            String num = verified(r, need(r.s("mobileNumber"), "mobileNumber is required")), old;
            User u = who(r, "userId"), other = store.userByPhone(num);
            if (other != null && other != u) return err("Mobile number is already registered");
            old = u.mobileNumber;
            u.mobileNumber = num;
            touch(u);
            for (Relation x : store.relations.values())
                if (x.ownerId != u.id && (Objects.equals(x.nomineeUserId, u.id) || Store.samePhone(x.phone, old))) x.phone = num;
            for (TauConn c : store.tauConns.values()) if (Objects.equals(c.recipientId, u.id) || Store.samePhone(c.recipientPhone, old)) c.recipientPhone = num;
            for (BuddyReq b : store.buddyReqs.values()) if (Objects.equals(b.toUserId, u.id) || Store.samePhone(b.toPhone, old)) b.toPhone = num;
            store.link(u);
            return ok(userJson(u, true));
        });
        on("POST", "users", r -> {
            JsonObject j = partJson(r, "registration");
            String phone = verified(r, str(j, "mobileNumber"));
            if (store.userByPhone(phone) != null) return err("A user with this mobile number already exists");
            return signIn(r, store.addUser(phone, null), j, "User registered");
        });
        on("POST", "user/{id}/register/returning", r -> {
            User u = need(store.user(r.v("id")), "User not found");
            verified(r, u.mobileNumber);
            return signIn(r, u, partJson(r, "updation"), "Welcome back");
        });
        on("PUT", "users/{id}", r -> {
            User u = need(store.user(r.v("id")), "User not found");
            profile(r, u, partJson(r, "updation"));
            return ok(userJson(u, self(r, u)), "Profile updated");
        });
        on("POST", "user/dp", r -> {
            User u = caller(r);
            if (u == null) return unauth("Session expired");
            need(r.parts.get("profilePicture"), "No picture");
            profile(r, u, new JsonObject());
            return ok(userJson(u, self(r, u)), "Picture updated");
        });
        on("GET", "user/{id}", r -> {
            User u = store.user(r.v("id"));
            if (u == null) return raw(404, "text/plain", "No such user".getBytes(UTF_8));
            return u.photo != null ? raw(200, u.photoType, u.photo) : raw(200, "image/png", PLACEHOLDER_PNG);
        });
        on("GET", "users/{id}", r -> {
            User u = need(store.user(r.v("id")), "User not found");
            return ok(userJson(u, self(r, u)));
        });
        on("PUT", "user", r -> {
            User u = need(caller(r), "User not found");
            String ble = r.s("cloveDeviceBleId");
            if (ble == null || ble.isEmpty()) return err("cloveDeviceBleId is required");
            u.cloveDeviceBleId = ble;
            touch(u);
            return ok(userJson(u, self(r, u)), "Device registered");
        });
        on("PUT", "usersgcmupdate/{uid}", r -> {
            User u = need(store.user(r.v("uid")), "User not found");
            u.gcmRegKey = need(r.s("gcmRegKey"), "gcmRegKey is required");
            return ok(null, "Push token updated");
        });
        on("POST", "app/referral", r -> {
            Event f = store.event(0, 0, "REFERRAL", r.s("referrerData"), null);
            store.referrals.put(f.id = store.next("referral"), f);
            JsonObject rd = o("referrerId", f.id, "referrerData", f.text);
            return json(o("status", "OK", "message", "Referral recorded", "referrerData", rd, "data", o("referrerData", rd)));
        });
        on("PUT", "app/referral/{id}", r -> {
            String tp = verified(r, r.s("mobileNumber"));
            Event f = need(store.referrals.get(r.id("id")), "Referral not found");
            f.ref = tp;
            return ok(o("referrerId", f.id, "mobileNumber", tp));
        });
    }

    private JsonObject partJson(Req r, String name) {
        Multipart.Part p = r.parts.get(name);
        JsonElement e = p == null ? r.json : parse(p.text());
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Applies the sign-up/profile JSON fields present in j and the profilePicture part, if any. */
    private static void profile(Req r, User u, JsonObject j) {
        u.name = pick(j, u.name, "name");
        u.email = pick(j, u.email, "email", "emailId");
        u.gender = pick(j, u.gender, "gender");
        u.password = pick(j, u.password, "password");
        u.socialMediaId = pick(j, u.socialMediaId, "socialMediaId");
        u.role = pick(j, u.role, "role");
        u.bleId = pick(j, u.bleId, "bleId");
        u.gcmRegKey = pick(j, u.gcmRegKey, "gcmRegKey");
        u.cloveDeviceBleId = pick(j, u.cloveDeviceBleId, "cloveDeviceBleId");
        u.isCloveUser = pick(j, u.isCloveUser, "isCloveUser");
        u.deviceID = pick(j, u.deviceID, "deviceID");
        Multipart.Part p = r.parts.get("profilePicture");
        if (p != null && p.data.length > 0) {
            boolean png = p.data.length > 3 && p.data[1] == 'P' && p.data[2] == 'N' && p.data[3] == 'G';
            u.photo = p.data;
            u.photoType = p.type != null && p.type.startsWith("image/") ? p.type : png ? "image/png" : "image/jpeg";
            u.profilePictureName = "dp_" + u.id + "_" + (u.updateCount + 1) + (png ? ".png" : ".jpg");
        }
        touch(u);
    }

    private static void touch(User u) {
        u.updateCount++;
        u.dateModified = Store.now();
    }

    /** Applies the profile, opens a new session and returns it in the x-clove-session-id header. */
    private Res signIn(Req r, User u, JsonObject j, String message) {
        profile(r, u, j);
        String session = store.newSession(u);
        JsonObject data = userJson(u, true).getAsJsonObject();
        data.addProperty("sessionId", session);
        Res res = ok(data, message);
        res.headers.put("x-clove-session-id", session);
        return res;
    }

    // ---- B. home, update, content --------------------------------------------------------------

    private void home() {
        on("GET", "homeScreen", r -> {
            User u = caller(r);
            if (u == null) return html(401, "Session expired", "<p>Please sign in again.</p>");
            if (!store.homeFeed) return raw(200, "text/html; charset=utf-8", new byte[0]);
            int waiting = 0;
            for (Relation x : store.relations.values())
                if (x.acceptStatus == 0 && x.ownerId != u.id && (Objects.equals(x.nomineeUserId, u.id) || Store.samePhone(x.phone, u.mobileNumber))) waiting++;
            Panic p = store.activePanic(u.id);
            return html(200, "Hello " + (u.name == null ? "" : u.name), "<p>Guardians: " + store.acceptedOf(u.id, 1).size()
                    + "</p><p>Safety clovers: " + store.acceptedOf(u.id, 0).size() + "</p><p>Invitations waiting for you: " + waiting
                    + "</p>" + (p != null ? "<p><b>Panic " + esc(p.code) + " is active</b></p>" : ""));
        });
        on("GET", "app/referral", r -> {
            User u = caller(r);
            String me = u == null || u.name == null ? "I" : u.name;
            return ok(o("referralTemplates", Arrays.asList(
                    o("type", "SAFETY_INVITE", "message", me + " would like you in their safety network. Install the app: " + store.shareUrl),
                    o("type", "FITNESS_BUDDY_INVITE", "message", me + " would like you as a fitness buddy. Install the app: " + store.shareUrl))));
        });
        on("POST", "software/update", r -> {
            String v = r.s("appVersion"), st = "NONE";
            User u = caller(r);
            if (u != null) u.appName = r.s("appName");
            if (store.minAppVersion != null && cmpVersion(v, store.minAppVersion) < 0) st = "BLOCK";
            else if (store.latestAppVersion != null && cmpVersion(v, store.latestAppVersion) < 0) st = "NOTIFY";
            String msg = st.equals("NONE") ? "" : store.updateMessage;
            JsonObject share = o("shareUrl,shareUrlCove,clove,cloveNet", store.shareUrl);
            return ok(o("status,performAction", st, "message,textMessage", msg, "htmlMessageUrl", null,
                    "updateInfo", o("type", st.equals("BLOCK") ? "ENFORCE" : "OPTIONAL", "url", store.updateUrl, "shareLinks", share),
                    "app", o("updateUrl", store.updateUrl, "updateVersion,latestVersion", store.latestAppVersion,
                            "updateStatus", st, "shareUrls", share), "firmware", o("updateStatus", "NONE")));
        });
        on("POST", "survey/answer/{question}/{option}", r -> {
            User u = caller(r);
            Store.Survey q = need(store.surveys.get(r.id("question")), "Question not found");
            if (r.id("option") < 1 || r.id("option") > q.options.size()) return err("Option not found");
            store.surveyAnswers.add(store.event(u == null ? 0 : u.id, 0, "SURVEY_ANSWER", r.v("option"), r.v("question")));
            return ok(null, "Answer recorded");
        });
        on("POST", "app/support", r -> {
            JsonObject b = r.obj(), dev = b.has("device") && b.get("device").isJsonObject() ? b.getAsJsonObject("device") : new JsonObject();
            return html(200, "Support", "<p>" + esc(str(b, "appName")) + " " + esc(str(b, "appVersion")) + " on " + esc(str(dev, "manufacturer"))
                    + " " + esc(str(dev, "model")) + "</p><p>If the watch does not connect, keep it close to the phone and search again.</p>"
                    + "<button onclick='CoveWebInterface.postMessage(JSON.stringify({messageType:\"UI_SUPPORT_NAV\",data:{tag:\"DVC_DISCOVERY\"}}))'>"
                    + "Search for the watch</button>");
        });
    }

    // ---- C. safety network ---------------------------------------------------------------------

    private void safetyNetwork() {
        on("GET", "{uid}/usernominees", r -> ok(rels(who(r, "uid").id, 1)));
        on("POST", "{uid}/usernominees", r -> invite(r, 1));
        on("GET", "{uid}/userinvitee", r -> ok(rels(who(r, "uid").id, 0)));
        on("POST", "invitePeople/{uid}", r -> invite(r, 0));
        on("GET", "getMySecondLevelNetwork/{uid}", r -> {
            User u = who(r, "uid");
            JsonArray out = new JsonArray();
            for (long g : store.acceptedOf(u.id, 1))
                for (Relation c : store.relations.values()) {
                    if (c.ownerId != g || c.isNominee != 0 || Objects.equals(c.nomineeUserId, u.id)) continue;
                    User cu = c.nomineeUserId == null ? null : store.users.get(c.nomineeUserId);
                    out.add(o("id", s(c.id), "cloveUserId", s(g), "dateAccepted", c.acceptStatus == 1 ? c.dateModified : null,
                            "isAccepted", c.acceptStatus, "isNominee", 0, "nomineeId", s(g), "inviteeId", s(c.nomineeUserId),
                            "inviteeUser", cu != null ? userJson(cu, false) : o("name", c.name, "mobileNumber", c.phone),
                            "nomineeUser", userJson(store.users.get(g), false)));
                }
            return ok(out);
        });
        on("DELETE", "removeNominee/{uid}", r -> removeRelation(r, 1, "x-clove-mobileNumber"));
        on("DELETE", "removeInvitee/{uid}", r -> removeRelation(r, 0, "x-clovenet-mobileNumber"));
        on("POST", "user/lookup", r -> {
            JsonArray users = new JsonArray();
            Set<User> seen = new HashSet<>();
            for (String[] c : contacts(r.json)) {
                User u = store.userByPhone(c[1]);
                if (u == null || !seen.add(u)) continue;
                boolean on = u.session != null;
                List<JsonObject> sessions = on ? List.of(o("appName,appDisplayName", u.appName, "osName", "ANDROID",
                        "lastConnectDate", u.lastSeen != null ? u.lastSeen : u.dateModified, "appHealthStatus", "OK")) : List.of();
                users.add(o("userId", s(u.id), "name", u.name, "mobileNumber", u.mobileNumber, "dpUrl", dp(u), "featureSet",
                        o("safetyNet", o("active", on, "userSessions", sessions), "tau,fitnessSocial", o("active", on))));
            }
            return ok(o("users", users));
        });
        on("POST", "getAllDependentCloveUser", r -> dependents(r, 1));
        on("POST", "getAllDependentCloveUserInvitees", r -> dependents(r, 0));
        on("POST", "userNominationStatus", r -> respond(r, 1, "cloveUserId", "nomineeId"));
        on("POST", "userInvitationStatus", r -> respond(r, 0, "inviterUserId", "inviteeUserId"));
        on("GET", "getallorganization", r -> {
            User u = caller(r);
            JsonArray nets = new JsonArray(), locs = new JsonArray();
            for (Org org : store.orgs.values()) {
                nets.add(orgJson(org, u));
                for (Store.Location l : org.locations)
                    locs.add(o("id", l.id, "orgId", l.orgId, "city", l.city, "address", l.address, "phone", l.phone,
                            "noOfVolunteers", l.noOfVolunteers, "mainOrgDetails", orgJson(org, u)));
            }
            return ok(o("networks", nets, "locations", locs));
        });
        on("PUT", "acceptRejectOrganization", r -> {
            JsonObject b = r.obj();
            User u = who(r, "userId", "userID", "cloveUserId");
            String ids = str(b, "organizationIds", "orgIds", "networkIds", "ids"), st = str(b, "status", "acceptStatus", "action");
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                String k = e.getKey().toLowerCase();
                if (ids == null && e.getValue().isJsonPrimitive() && !k.contains("user") && !k.contains("status")) ids = e.getValue().getAsString();
            }
            Set<Long> given = new LinkedHashSet<>();
            boolean anyPublic = false;
            for (String id : (ids == null ? "" : ids).split("[,\\s]+")) {
                Double d = num(id);
                Org org = d == null ? null : store.orgs.get(d.longValue());
                if (org != null && given.add(org.id)) anyPublic |= !org.isPrivate;
            }
            if (st != null && (st.toUpperCase().startsWith("REJECT") || st.equals("2"))) u.acceptedOrgs.removeAll(given);
            else {
                // The selection screen sends the whole public choice; joining a private (corporate) network only adds it.
                if (anyPublic || given.isEmpty()) u.acceptedOrgs.removeIf(id -> store.orgs.get(id) == null || !store.orgs.get(id).isPrivate);
                u.acceptedOrgs.addAll(given);
            }
            return ok(userJson(u, false), "Networks updated");
        });
        on("GET", "safety/group/{id}/info", r -> {
            Org org = store.orgs.get(r.id("id"));
            if (org == null) return html(404, "Not found", "<p>No such group.</p>");
            StringBuilder b = new StringBuilder("<p>" + esc(org.description) + "</p><ul>");
            for (Store.Location l : org.locations) b.append("<li>").append(esc(l.city)).append(": ").append(esc(l.address)).append(" ").append(esc(l.phone));
            return html(200, org.name, b.append("</ul>").toString());
        });
        on("POST", "getNetworkPeople", r -> {
            User me = who(r, "userID", "userId");
            Double lat = r.d("latitude"), lon = r.d("longitude"), max = r.d("maxDistance");
            if (lat != null && lon != null) store.setLocation(me.id, lat, lon);
            Map<Long, String> people = new LinkedHashMap<>();
            for (long g : store.acceptedOf(me.id, 1)) people.put(g, "nominee");
            for (long c : store.acceptedOf(me.id, 0)) people.putIfAbsent(c, "invitee");
            for (Relation x : store.relations.values())
                if (Objects.equals(x.nomineeUserId, me.id) && x.acceptStatus == 1) people.putIfAbsent(x.ownerId, x.isNominee == 1 ? "responsibility" : "inviter");
            JsonArray out = new JsonArray();
            people.forEach((id, rel) -> {
                User u = store.users.get(id);
                double km = u == null || u.lat == null || me.lat == null ? Double.MAX_VALUE : distMeters(me.lat, me.lon, u.lat, u.lon) / 1000;
                if (km <= (max == null ? 3 : max))
                    out.add(o("user_id", s(u.id), "name", u.name, "latitude", s(u.lat), "longitude", s(u.lon), "distance", (float) km, "relation", rel));
            });
            return ok(out);
        });
    }

    private Res invite(Req r, int isNominee) {
        User owner = who(r, "uid");
        for (String[] c : contacts(r.json)) {
            if (Store.samePhone(c[1], owner.mobileNumber)) continue;
            Relation rel = null;
            for (Relation x : store.relations.values())
                if (x.ownerId == owner.id && x.isNominee == isNominee && Store.samePhone(x.phone, c[1])) rel = x;
            if (rel == null) {
                rel = new Relation();
                rel.id = store.next("relation");
                rel.ownerId = owner.id;
                rel.isNominee = isNominee;
                rel.phone = Store.norm(c[1]);
                rel.dateCreated = Store.now();
                store.relations.put(rel.id, rel);
            }
            User n = store.userByPhone(c[1]);
            if (n != null) rel.nomineeUserId = n.id;
            if (c[0] != null) rel.name = c[0];
            if (rel.acceptStatus == 2) rel.acceptStatus = 0;
            rel.dateModified = Store.now();
            rel.inviteText = String.format("Hi %s! I have " + (isNominee == 1 ? "nominated you as my Safety Guardian" : "added you to my safety network as a Safety Clover")
                    + ". Please install the app at %s to accept the invite.", rel.name != null ? rel.name : "there", store.shareUrl);
            if (n != null && rel.acceptStatus == 0)
                store.push(owner.id, n.id, isNominee == 1 ? "YOU_WERE_NOMINATED_REMOVED_MESSAGE" : "YOU_WERE_INVITED_REMOVED_MESSAGE",
                        owner.name + (isNominee == 1 ? " has nominated you as a Safety Guardian" : " has added you to the safety network as a Safety Clover"),
                        "NOMINATED");
        }
        return ok(rels(owner.id, isNominee));
    }

    private Res removeRelation(Req r, int isNominee, String header) {
        User owner = who(r, "uid");
        String phone = r.header(header) != null ? r.header(header) : r.header(isNominee == 1 ? "x-clovenet-mobileNumber" : "x-clove-mobileNumber");
        List<Relation> gone = new ArrayList<>();
        for (Relation x : store.relations.values())
            if (x.ownerId == owner.id && x.isNominee == isNominee && Store.samePhone(x.phone, phone)) gone.add(x);
        if (gone.isEmpty()) return err(isNominee == 1 ? "Guardian not found" : "Safety clover not found");
        for (Relation x : gone) {
            store.relations.remove(x.id);
            if (x.nomineeUserId != null)
                store.push(owner.id, x.nomineeUserId, isNominee == 1 ? "YOU_WERE_NOMINATED_REMOVED_MESSAGE" : "YOU_WERE_INVITED_REMOVED_MESSAGE",
                        owner.name + " has removed you from the safety network", "REMOVED");
        }
        return ok(rels(owner.id, isNominee), "Removed");
    }

    /** Relations naming the user (by id, or by number until linked) as guardian (isNominee 1) or clover (0). */
    private Res dependents(Req r, int isNominee) {
        User u = who(r, "userId");
        String phone = r.s("phoneNo") != null ? r.s("phoneNo") : u.mobileNumber;
        JsonArray out = new JsonArray();
        for (Relation x : store.relations.values()) {
            if (x.isNominee != isNominee || x.ownerId == u.id) continue;
            if (x.nomineeUserId == null && Store.samePhone(x.phone, phone)) x.nomineeUserId = u.id;
            if (Objects.equals(x.nomineeUserId, u.id)) out.add(relJson(x));
        }
        return ok(out);
    }

    private Res respond(Req r, int isNominee, String ownerKey, String meKey) {
        Double owner = num(r.s(ownerKey));
        User me = who(r, meKey);
        Integer st = r.i("acceptStatus");
        if (st == null || st < 0 || st > 2) return err("Invalid acceptStatus");
        Relation rel = null, other = null;
        for (Relation x : store.relations.values())
            if (owner != null && x.ownerId == owner.longValue()
                    && (Objects.equals(x.nomineeUserId, me.id) || Store.samePhone(x.phone, me.mobileNumber))) {
                if (x.isNominee == isNominee) rel = x;
                else other = x;
            }
        // The safety screens answer every request they decline through userInvitationStatus, so an
        // invitation answer for a pair with only a guardian nomination applies to that nomination.
        if (rel == null && isNominee == 0) rel = other;
        need(rel, isNominee == 1 ? "Nomination not found" : "Invitation not found");
        rel.acceptStatus = st;
        rel.nomineeUserId = me.id;
        rel.dateModified = Store.now();
        store.push(me.id, rel.ownerId, rel.isNominee == 1 ? "NOMINEE_ACCEPT_REJECT_MESSAGE" : "INVITEE_ACCEPT_REJECT_MESSAGE",
                me.name + (st == 1 ? " accepted" : st == 2 ? " declined" : " reset") + " your invitation", String.valueOf(st));
        return ok(relJson(rel), "Status updated");
    }

    // ---- D. panic ------------------------------------------------------------------------------

    private void panic() {
        on("POST", "createPanic/{uid}", r -> {
            User u = who(r, "uid", "userID");
            Double lat = r.d("latitude"), lon = r.d("longitude");
            if (lat != null && lon != null) store.setLocation(u.id, lat, lon);
            Panic p = store.activePanic(u.id);
            if (p != null && !p.test) return ok(panicJson(p), "Panic already active");
            p = store.createPanic(u.id, u.lat != null ? u.lat : 0, u.lon != null ? u.lon : 0, null);
            // App users near the needy who are not in their network are asked whether they will help.
            Map<Long, String> responders = store.responders(p);
            for (User near : store.users.values())
                if (near.id != u.id && !responders.containsKey(near.id) && near.lat != null
                        && distMeters(p.lat, p.lon, near.lat, near.lon) <= NEARBY_HELPER_METERS)
                    store.push(p.userId, near.id, "PANIC_GET_LOCATION_MESSAGE", p.code, p.code);
            return ok(panicJson(p), "Panic created");
        });
        on("POST", "updatelocation", r -> {
            User u = who(r, "userID");
            store.setLocation(u.id, need(r.d("latitude"), "latitude is required"), need(r.d("longitude"), "longitude is required"));
            return ok(null, "Location updated");
        });
        // Google's Directions answer (not the app's envelope): one leg from origin to destination.
        on("GET", "maps/api/directions/json", r -> {
            // Origin and destination are read only as "lat,lon" pairs. Google also accepts
            // addresses and place IDs for both, and those end here in an INVALID_REQUEST answer.
            // No API key is asked for or checked here, unlike Google, which answers REQUEST_DENIED
            // without a valid key.
            double[] from = latLon(r.query.get("origin")), to = latLon(r.query.get("destination"));
            if (from == null || to == null) return json(o("status", "INVALID_REQUEST", "routes", new JsonArray()));
            // The distance is the great-circle distance between the two points, and the duration
            // divides it by a fixed 30 km/h. Google measures both along the road route it finds,
            // so its figures for the same two points are usually larger than this straight-line
            // result.
            double meters = distMeters(from[0], from[1], to[0], to[1]);
            long seconds = Math.round(meters / DRIVING_METERS_PER_SECOND);
            JsonArray steps = new JsonArray();
            // Exactly one step is returned, and its polyline is the straight segment from origin
            // to destination. Google's steps follow the roads and also carry duration,
            // start_location, end_location, travel_mode and html_instructions, none of which this
            // step has.
            steps.add(o("polyline", o("points", encodePolyline(from, to)), "distance", o("text", km(meters), "value", Math.round(meters))));
            JsonArray legs = new JsonArray();
            // The duration text is always whole minutes with "mins": 45 seconds rounds to "1 mins"
            // and two hours reads "120 mins". Google writes "1 min" and switches to hours for long
            // trips. The leg also lacks the start_address and end_address that Google includes.
            legs.add(o("distance", o("text", km(meters), "value", Math.round(meters)),
                    "duration", o("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds),
                    "start_location", o("lat", from[0], "lng", from[1]), "end_location", o("lat", to[0], "lng", to[1]), "steps", steps));
            // Only one route is given, and it has none of the overview_polyline, bounds or summary
            // that Google's routes carry. The answer also has no geocoded_waypoints list.
            JsonArray routes = new JsonArray();
            routes.add(o("legs", legs));
            return json(o("status", "OK", "routes", routes));
        });
        on("POST", "relationship", r -> {
            User from = need(store.user(r.s("source")), "User not found"), to = need(store.user(r.s("destination")), "User not found");
            store.relationships.add(store.event(from.id, to.id, "RELATIONSHIP", need(r.s("relationship"), "relationship is required"), null));
            return ok(null, "Relationship saved");
        });
        on("POST", "getpanicdetails", r -> {
            User needy = store.user(r.s("needyID"));
            Double viewer = num(r.s("userID"));
            Panic p = needy == null ? null : store.activePanic(needy.id);
            if (p == null || viewer != null && viewer.longValue() != needy.id && !store.responders(p).containsKey(viewer.longValue()))
                return err("No active panic");
            return ok(panicJson(p));
        });
        on("GET", "panic/current", r -> {
            User u = caller(r);
            if (u == null) return unauth("Session expired");
            Panic p = store.latestPanic(u.id);
            return ok(p == null ? o("isActive", 0, "rescuedBy", null) : panicJson(p));
        });
        on("POST", "deletepanicscenario", r -> {
            Panic p = live(r.s("panicCode"));
            String st = r.s("rescueStatus");
            store.closePanic(p, st == null ? "FALSE_ALARM" : st.toUpperCase(), store.user(r.s("userID")));
            return ok(panicJson(p), "Panic closed");
        });
        on("POST", "getalllocation", r -> {
            Panic p = live(r.s("panicCode"));
            User needy = store.users.get(p.userId);
            Double viewer = num(r.s("userID"));
            if (viewer != null && viewer.longValue() != p.userId) p.seen = 1;
            boolean approx = p.approxAt != null && p.approxAt.compareTo(p.dateModified) > 0;
            String name = name(needy), pic = dp(needy);
            JsonObject master = o("userId", s(p.userId), "panicCode", p.code, "latitude", p.lat, "longitude", p.lon,
                    "approximateLatitude", p.approxLat, "approximateLongitude", p.approxLon,
                    "approximateLatitudeValue", approx ? s(p.approxLat) : "", "approximateLongitudeValue", approx ? s(p.approxLon) : "",
                    "timeStamp,timestamp", p.dateCreated, "testMode", p.test ? 1 : 0,
                    "details,detailsText", name + " needs help",
                    "needyProfile", o("name", name, "profilePicUrl,dpUrl", pic, "mobileNumber", needy == null ? null : needy.mobileNumber),
                    "userProfile", o("name", name, "photoUrl", pic), "nearByDevices", sightingsOfNeedy(p, needy));
            JsonArray others = new JsonArray();
            store.responders(p).forEach((id, rel) -> {
                User u = store.users.get(id);
                if (u == null || u.lat == null) return;
                StringBuilder msg = new StringBuilder();
                for (Action a : p.actions) if (a.userId == u.id) msg.append(msg.length() > 0 ? ", " : "").append(a.action);
                Integer willing = p.volunteers.get(u.id);
                // status: NM guardian, TN drill guardian (both skipped by forwarding), CL clover, NR other responder.
                String status = rel.equals("TM") ? "TN" : rel.equals("NM") || rel.equals("CL") ? rel : "NR";
                others.add(o("id,userid", s(u.id), "name", u.name, "mobileNumber", u.mobileNumber, "dpUrl", dp(u),
                        "orgLogoUrl", "", "relationstatus", rel, "status", status, "latitude", s(u.lat), "longitude", s(u.lon),
                        "locatedon", u.locatedOn, "messagesAboutUser", msg.toString(), "needyid", s(p.userId), "paniccode", p.code,
                        "distanceToNeedy", (float) distMeters(p.lat, p.lon, u.lat, u.lon), "willing_to_help", willing == null ? 0 : willing));
            });
            return ok(o("panicMasterData", master, "otherUserData", others));
        });
        on("POST", "getShareUrl", r -> {
            Panic p = live(r.s("panicCode"));
            if (p.accessKey == null) p.accessKey = store.token();
            return ok(o("accessUrl", baseUrl() + "panic/share/" + p.accessKey));
        });
        on("GET", "panic/share/{key}", r -> {
            Panic p = null;
            for (Panic x : store.panics.values()) if (r.v("key").equals(x.accessKey)) p = x;
            if (p == null) return html(404, "Not found", "<p>This link is not valid.</p>");
            return html(200, (name(store.users.get(p.userId))) + " needs help", "<p>" + (p.active
                    ? "Last known position: " + p.lat + ", " + p.lon + " (" + p.dateModified + ")" : esc(inactive(p))) + "</p>");
        });
        on("GET", "panic/{code}/securityAgency", r -> {
            User n = store.users.get(need(store.panic(r.v("code")), "Panic not found").userId);
            JsonArray out = new JsonArray();
            for (Org org : store.orgs.values())
                if (n != null && (n.acceptedOrgs.contains(org.id) || n.belongsTo.contains(org.id)))
                    for (Agency a : org.agencies) out.add(o("name", a.name, "phoneNumber", a.phoneNumber, "profilePicUrl", a.profilePicUrl, "organization", org.name));
            return ok(out);
        });
        on("POST", "phoneCall", r -> {
            User from = need(store.user(r.s("callingUserId")), "User not found"), to = need(store.user(r.s("receivingUserId")), "User not found");
            if (!"WHITELIST".equalsIgnoreCase(store.dnd(to.mobileNumber)))
                return err("The call cannot be connected because " + to.name + "'s number is blocked under TRAI NDNC regulations");
            store.calls.add(store.event(from.id, to.id, "CALL", null, r.s("panicCode")));
            return ok(null, "Call is being connected");
        });
        on("POST", "forwardpanicticket", r -> {
            Panic p = live(r.s("panicCode"));
            JsonElement t = r.obj().get("toUserID");
            List<String> ids = new ArrayList<>();
            if (t != null && t.isJsonArray()) for (JsonElement e : t.getAsJsonArray()) ids.add(e.getAsString());
            else if (t != null && t.isJsonPrimitive()) ids.addAll(Arrays.asList(t.getAsString().split("[,\\s]+")));
            int n = 0;
            for (String id : ids) {
                User u = store.user(id);
                if (u == null || u.id == p.userId) continue;
                if (p.forwardedTo.add(u.id)) store.push(p.userId, u.id, "PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL", p.code, p.code);
                n++;
            }
            return n == 0 ? err("No valid recipients") : ok(o("forwardedTo", p.forwardedTo), "Forwarded to " + n + " user(s)");
        });
        on("POST", "guardianActionDuringPanic", r -> {
            Panic p = live(r.s("panicCode"));
            Action a = new Action();
            a.userId = who(r, "userID").id;
            a.name = store.users.get(a.userId).name;
            a.action = need(r.s("action"), "action is required");
            a.at = Store.now();
            p.actions.add(a);
            store.push(p.userId, "GENERIC_MESSAGE", a.name + ": " + a.action);
            return ok(actionJson(a, p));
        });
        on("POST", "getActionsByGuardians", r -> {
            Panic p = need(store.panic(r.s("panicCode")), "Panic not found");
            JsonArray out = new JsonArray();
            for (Action a : p.actions) out.add(actionJson(a, p));
            return ok(out);
        });
        on("POST", "cloveUserAcceptsToHelp", r -> {
            Panic p = live(r.s("panicCode"));
            int st = need(r.i("acceptStatus"), "acceptStatus is required");
            p.volunteers.put(who(r, "cloveNetUserId").id, st);
            return ok(null, st == 1 ? "Thank you for helping" : "Response recorded");
        });
        on("POST", "panic/nearByDevice", r -> {
            Panic p = store.panic(r.s("panicCode"));
            if (p == null || !p.active)
                return json(o("status", "ERROR", "code", "ERROR_PANIC_100498", "message", p == null ? "Panic not found" : inactive(p), "data", null));
            Double lat = r.d("latitude"), lon = r.d("longitude");
            User needy = store.users.get(p.userId);
            JsonElement devices = r.obj().get("devices");
            int n = 0;
            for (JsonElement e : devices != null && devices.isJsonArray() ? devices.getAsJsonArray() : new JsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject d = e.getAsJsonObject().deepCopy();
                d.addProperty("latitude", lat);
                d.addProperty("longitude", lon);
                d.addProperty("reportedAt", Store.now());
                p.nearbyDevices.add(d);
                n++;
                // A sighting of the needy's own watch or phone gives an approximate position.
                if (ofNeedy(needy, d) && lat != null && lon != null) {
                    p.approxLat = lat;
                    p.approxLon = lon;
                    p.approxAt = Store.now();
                }
            }
            return ok(o("count", n), "Devices recorded");
        });
        on("PUT", "enableTestMode/{uid}", r -> {
            User u = who(r, "uid");
            Set<Long> guardians = new LinkedHashSet<>();
            for (String[] c : contacts(r.json))
                for (Relation x : store.relations.values())
                    if (x.ownerId == u.id && x.isNominee == 1 && x.acceptStatus == 1 && x.nomineeUserId != null && Store.samePhone(x.phone, c[1]))
                        guardians.add(x.nomineeUserId);
            if (guardians.isEmpty()) return err("Select at least one guardian who has accepted");
            endDrills(u);
            for (Relation x : store.relations.values()) if (x.ownerId == u.id && guardians.contains(x.nomineeUserId)) x.testMode = 1;
            // The app reads data as a string: the drill's panic code.
            return ok(store.createPanic(u.id, u.lat != null ? u.lat : 0, u.lon != null ? u.lon : 0, guardians).code, "Test mode started");
        });
        on("PUT", "endTestMode/{uid}", r -> {
            endDrills(who(r, "uid"));
            return ok(null, "Test mode ended");
        });
    }

    /** Whether a reported device is the needy's own watch or phone. */
    private static boolean ofNeedy(User needy, JsonObject device) {
        String addr = str(device, "address", "macAddress", "btMacAddress");
        return needy != null && addr != null && (addr.equalsIgnoreCase(needy.cloveDeviceBleId) || addr.equalsIgnoreCase(needy.bleId));
    }

    /**
     * The places where the needy's own devices were seen, one per reported position, as the handler
     * screens read them: details {latitude, longitude, priority}, the latest sighting ranked highest.
     */
    private static JsonArray sightingsOfNeedy(Panic p, User needy) {
        Map<String, JsonObject> places = new LinkedHashMap<>();
        for (JsonObject d : p.nearbyDevices) {
            String lat = str(d, "latitude"), lon = str(d, "longitude");
            if (!ofNeedy(needy, d) || lat == null || lon == null) continue;
            places.remove(lat + "," + lon);
            places.put(lat + "," + lon, o("latitude", lat, "longitude", lon));
        }
        JsonArray out = new JsonArray();
        int priority = 0;
        for (JsonObject place : places.values()) {
            place.addProperty("priority", String.valueOf(++priority));
            out.add(o("details", place));
        }
        return out;
    }

    /** How far from the needy an app user is asked to help; and the speed a route's duration assumes (30 km/h). */
    private static final double NEARBY_HELPER_METERS = 3000, DRIVING_METERS_PER_SECOND = 30000 / 3600.0;

    /** "12.97,77.59" as {lat, lon}; null when it is not that. */
    private static double[] latLon(String v) {
        String[] parts = v == null ? new String[0] : v.split(",");
        Double lat = parts.length == 2 ? num(parts[0]) : null, lon = parts.length == 2 ? num(parts[1]) : null;
        return lat == null || lon == null ? null : new double[]{lat, lon};
    }

    private static String km(double meters) {
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }

    /** Google's encoded polyline of the points (1e-5 degrees, zigzag deltas in 5-bit chunks). */
    static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - prevLat, lon - prevLon}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            prevLat = lat;
            prevLon = lon;
        }
        return out.toString();
    }

    private void endDrills(User u) {
        for (Panic p : store.panics.values()) if (p.userId == u.id && p.test && p.active) store.closePanic(p, "TEST_ENDED", u);
        for (Relation x : store.relations.values()) if (x.ownerId == u.id) x.testMode = 0;
    }

    private static JsonObject actionJson(Action a, Panic p) {
        return o("userId", s(a.userId), "name", a.name, "actionTaken", a.action, "actionTakenOn", a.at, "panicCode", p.code);
    }

    // ---- E. Thinking About You -----------------------------------------------------------------

    private void thinkingAboutYou() {
        on("POST", "thinkingAboutYou/config", r -> {
            User me = need(caller(r), "User not found");
            String phone = need(Store.validPhone(r.s("recipientMobileNumber")) ? r.s("recipientMobileNumber") : null, "Invalid phone number");
            if (Store.samePhone(phone, me.mobileNumber)) return err("You cannot connect to yourself");
            TauConn c = null;
            for (TauConn x : store.tauConns.values()) if (x.senderId == me.id && Store.samePhone(x.recipientPhone, phone)) c = x;
            if (c == null) {
                c = new TauConn();
                c.id = store.next("tauConn");
                c.senderId = me.id;
                c.recipientPhone = Store.norm(phone);
                c.createdAt = Store.now();
                c.status = "REJECTED";
                store.tauConns.put(c.id, c);
            }
            if ("REJECTED".equals(c.status)) {
                User to = store.userByPhone(phone);
                c.status = "PENDING";
                c.recipientId = to == null ? null : to.id;
                if (to != null) store.push(me.id, to.id, "TAU_NEW_REQUEST_MESSAGE", me.name + " wants to connect with you on Thinking About You", null);
            }
            c.recipientName = pick(r.obj(), c.recipientName, "recipientName");
            c.shareLocation = Boolean.parseBoolean(r.s("shareLocation"));
            if (r.s("makeCurrentConfig") == null || Boolean.parseBoolean(r.s("makeCurrentConfig"))) {
                for (TauConn x : store.tauConns.values()) x.current = x.senderId == me.id ? x == c : x.current;
            }
            return ok(connJson(c, me), "Connection saved");
        });
        on("GET", "thinkingAboutYou/connection", r -> {
            User me = need(caller(r), "User not found");
            JsonArray list = new JsonArray();
            for (TauConn c : store.tauConns.values()) if (c.senderId == me.id || Objects.equals(c.recipientId, me.id)) list.add(connJson(c, me));
            return ok(o("connections,connectionList", list));
        });
        on("GET", "thinkingAboutYou/connection/{id}/{action}", r -> {
            TauConn c = need(store.tauConns.get(r.id("id")), "Connection not found");
            User me = caller(r);
            String a = r.v("action").toLowerCase();
            if (!a.equals("accept") && !a.equals("reject")) return err("Unknown action " + a);
            if (a.equals("accept") && me != null && me.id == c.senderId) return err("Only the recipient can accept this request");
            c.status = a.equals("accept") ? "ACCEPTED" : "REJECTED";
            if (c.recipientId == null && me != null && me.id != c.senderId) c.recipientId = me.id;
            long other = me != null && me.id == c.senderId && c.recipientId != null ? c.recipientId : c.senderId;
            store.push(other, "THINKINGABOUTYOU_ACCEPT_REJECT_MESSAGE", c.status);
            return ok(connJson(c, me), "Connection " + c.status.toLowerCase());
        });
        on("DELETE", "thinkingAboutYou/connection/{id}", r -> {
            TauConn c = need(store.tauConns.get(r.id("id")), "Connection not found");
            User me = caller(r);
            if (me != null && me.id != c.senderId && !Objects.equals(me.id, c.recipientId)) return err("Connection not found");
            store.tauConns.remove(c.id);
            return ok(null, "Connection deleted");
        });
        on("POST", "thinkingAboutYou", r -> {
            User me = need(caller(r), "User not found");
            TauConn c = null;
            for (TauConn x : store.tauConns.values())
                if ("ACCEPTED".equals(x.status) && x.recipientId != null && (x.senderId == me.id || x.recipientId == me.id)
                        && (c == null || !(c.current && c.senderId == me.id))) c = x;
            need(c, "No connection");
            long peer = c.senderId == me.id ? c.recipientId : c.senderId, mid = store.next("tauMessage");
            String at = Store.now();
            TauLog mine = tauLog(me.id, peer, 0, mid, at, r);
            store.push(me.id, peer, "THINKING_ABOUT_YOU", tauLog(peer, me.id, 1, mid, at, r).text, null);
            return ok(tauLogJson(mine), "Sent");
        });
        on("GET", "thinkingAboutYou/log", r -> {
            User me = need(caller(r), "User not found");
            JsonArray logs = new JsonArray();
            for (TauLog l : store.tauLogs.values()) if (l.ownerId == me.id) logs.add(tauLogJson(l));
            return ok(o("logs", logs));
        });
        on("GET", "thinkingAboutYou/{id}/smileBack", r -> {
            TauLog l = myLog(r);
            if (l.type == 0) return err("You cannot smile back at your own message");
            for (TauLog x : store.tauLogs.values()) if (x.messageId == l.messageId) x.reaction = "SMILE";
            store.push(l.ownerId, l.peerId, "SMILE_BACK", name(store.users.get(l.ownerId)) + " smiled back at you", null);
            return ok(tauLogJson(l), "Smiled back");
        });
        on("DELETE", "thinkingAboutYou/log/all", r -> {
            User me = need(caller(r), "User not found");
            store.tauLogs.values().removeIf(l -> l.ownerId == me.id);
            return ok(null, "Log cleared");
        });
        on("DELETE", "thinkingAboutYou/log/{id}", r -> {
            store.tauLogs.remove(myLog(r).id);
            return ok(null, "Deleted");
        });
    }

    private TauLog myLog(Req r) {
        TauLog l = store.tauLogs.get(r.id("id"));
        User me = caller(r);
        return need(l == null || me != null && l.ownerId != me.id ? null : l, "Message not found");
    }

    private TauLog tauLog(long owner, long peer, int type, long messageId, String at, Req r) {
        TauLog l = new TauLog();
        l.id = store.next("tauLog");
        l.ownerId = owner;
        l.peerId = peer;
        l.type = type;
        l.messageId = messageId;
        l.createdAt = at;
        l.text = r.s("text");
        l.location = r.s("location");
        l.lat = r.d("latitude") == null ? 0 : r.d("latitude");
        l.lon = r.d("longitude") == null ? 0 : r.d("longitude");
        store.tauLogs.put(l.id, l);
        return l;
    }

    // ---- F. fitness ----------------------------------------------------------------------------

    private void fitness() {
        on("POST", "fitness/log", r -> {
            User me = need(caller(r), "User not found");
            JsonElement logs = r.obj().get("fitnessLogs");
            int n = 0;
            for (JsonElement e : logs != null && logs.isJsonArray() ? logs.getAsJsonArray() : new JsonArray()) {
                JsonObject j = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String date = str(j, "date", "createdDate"), type = pick(j, "WALK", "activityType");
                if (date == null || date.length() < 10) continue;
                FitLog f = null;
                for (FitLog x : store.fitLogs) if (x.userId == me.id && x.date.equals(date.substring(0, 10)) && x.activityType.equals(type)) f = x;
                if (f == null) {
                    store.fitLogs.add(f = new FitLog());
                    f.userId = me.id;
                    f.date = date.substring(0, 10);
                    f.activityType = type;
                }
                Double steps = num(str(j, "steps", "value")), cal = num(str(j, "calories")), target = num(str(j, "target"));
                if (steps != null) f.steps = steps.intValue();
                if (cal != null) f.calories = cal;
                if (target != null) f.target = target.intValue();
                f.modified = Store.now();
                n++;
            }
            return ok(o("count", n), n + " log(s) saved");
        });
        on("GET", "fitness/log", r -> {
            User me = need(caller(r), "User not found");
            String from = r.query.getOrDefault("fromDate", "0000"), to = r.query.getOrDefault("toDate", "9999");
            List<FitLog> rows = new ArrayList<>();
            for (FitLog f : store.fitLogs)
                if (f.userId == me.id && f.date.compareTo(from) >= 0 && f.date.compareTo(to) <= 0 && (r.types() == null || r.types().contains(f.activityType))) rows.add(f);
            rows.sort(Comparator.comparing(f -> f.date));
            JsonArray out = new JsonArray();
            for (FitLog f : rows) out.add(fitJson(f));
            return ok(out);
        });
        on("GET", "fitness/config", r -> {
            User me = caller(r);
            JsonObject profile = o("height", me != null && me.height != null ? me.height : store.defaultHeight,
                    "weight", me != null && me.weight != null ? me.weight : store.defaultWeight);
            return json(o("status", "OK", "message", "Success", "data", o("defaultHeight", store.defaultHeight,
                    "defaultWeight", store.defaultWeight, "userProfile", profile), "userProfile", profile));
        });
        on("POST", "fitness/config", r -> {
            User me = need(caller(r), "User not found");
            String h = r.s("height"), w = r.s("weight");
            if (num(h) == null && num(w) == null) return err("height or weight is required");
            me.height = num(h) != null ? h : me.height;
            me.weight = num(w) != null ? w : me.weight;
            return ok(o("userProfile", o("height", me.height, "weight", me.weight)), "Profile saved");
        });
        on("GET", "fitness/summary", r -> {
            User me = need(caller(r), "User not found");
            long steps = 0;
            double cal = 0, height = num(me.height) != null ? num(me.height) : num(store.defaultHeight);
            for (FitLog f : store.fitLogs) if (f.userId == me.id) {
                steps += f.steps;
                cal += f.calories;
            }
            double km = steps * height * 0.415 / 100 / 1000;
            FitLog today = todayLog(me.id);
            Goal g = goalOf(me.id, "WALK");
            return ok(o("userId", s(me.id), "name", me.name, "totalSteps", steps, "totalCalories", cal, "totalKm,kiloMeters", km,
                    "height", me.height != null ? me.height : store.defaultHeight, "weight", me.weight != null ? me.weight : store.defaultWeight,
                    "steps", today == null ? 0 : today.steps, "target", g == null ? 0 : g.target, "goalId", g == null ? null : s(g.id)));
        });
        on("GET", "fitness/goal", r -> {
            User me = need(caller(r), "User not found");
            JsonArray out = new JsonArray();
            for (Goal g : store.goals.values()) if (g.userId == me.id && (r.types() == null || r.types().contains(g.activityType))) out.add(goalJson(g));
            return ok(out);
        });
        on("POST", "fitness/goal", r -> {
            User me = need(caller(r), "User not found");
            String type = pick(r.obj(), "WALK", "activityType");
            Goal g = goalOf(me.id, type);
            if (g == null) {
                store.goals.put((g = new Goal()).id = store.next("goal"), g);
                g.userId = me.id;
                g.activityType = type;
                g.created = Store.now();
            }
            g.unit = pick(r.obj(), g.unit, "activityBaseUnit");
            g.startDate = pick(r.obj(), java.time.LocalDate.now().toString(), "startDate");
            return ok(setGoal(r, g, true), "Goal saved");
        });
        on("PUT", "fitness/goal/{id}", r -> ok(setGoal(r, need(store.goals.get(r.id("id")), "Goal not found"), false), "Goal updated"));
        on("POST", "fitness/goal/{id}/cheer", r -> {
            Goal g = need(store.goals.get(r.id("id")), "Goal not found");
            User me = need(caller(r), "User not found");
            boolean buddies = false;
            for (BuddyReq b : store.buddyReqs.values())
                buddies |= "ACCEPTED".equals(b.status) && involves(b, me) && (b.fromUserId == g.userId || Objects.equals(b.toUserId, g.userId));
            if (!buddies || g.userId == me.id) return err("Not a buddy of this goal's owner");
            String text = r.s("message") != null ? r.s("message") : r.s("type");
            store.cheers.add(store.event(me.id, g.userId, r.s("type"), r.s("message"), s(g.id)));
            store.pushOutbox.add(store.event(me.id, g.userId, "FITNESSBUDDY_CHEER_MESSAGE", me.name + ": " + text, r.s("type")));
            return ok(null, "Cheer sent");
        });
        on("POST", "fitness/buddy/request", r -> {
            User me = need(caller(r), "User not found");
            List<String[]> cs = contacts(r.json);
            if (cs.isEmpty()) return err("No contacts selected");
            JsonArray logs = new JsonArray();
            int sent = 0;
            for (String[] c : cs) {
                if (Store.samePhone(c[1], me.mobileNumber)) continue;
                BuddyReq b = null;
                for (BuddyReq x : store.buddyReqs.values()) {
                    User from = store.users.get(x.fromUserId);
                    boolean pair = x.fromUserId == me.id && Store.samePhone(x.toPhone, c[1]) || from != null && Store.samePhone(from.mobileNumber, c[1]) && involves(x, me);
                    if (pair && ("PENDING".equals(x.status) || "ACCEPTED".equals(x.status))) b = x;
                }
                if (b == null) {
                    store.buddyReqs.put((b = new BuddyReq()).id = store.next("buddy"), b);
                    User to = store.userByPhone(c[1]);
                    b.fromUserId = me.id;
                    b.toPhone = Store.norm(c[1]);
                    b.toName = c[0];
                    b.toUserId = to == null ? null : to.id;
                    b.created = b.lastInvited = Store.now();
                    b.inviteText = String.format("Hi %s! %s would like you as a fitness buddy. Install the app at %s to accept.",
                            c[0] == null ? "there" : c[0], me.name, store.shareUrl);
                    if (to != null) store.push(me.id, to.id, "FITNESSBUDDY_NEW_REQUEST_MESSAGE", me.name + " would like you as a fitness buddy", null);
                    sent++;
                }
                logs.add(buddyJson(b, me));
            }
            return ok(o("requestLogs", logs), sent + " invitation(s) sent");
        });
        on("GET", "fitness/buddy/request", r -> ok(o("buddyRequests", buddies(r, "PENDING", "REJECTED"))));
        on("GET", "fitness/buddy", r -> ok(o("acceptedBuddies", buddies(r, "ACCEPTED"))));
        on("GET", "fitness/buddy/goal", r -> {
            User me = need(caller(r), "User not found");
            JsonArray out = new JsonArray();
            for (BuddyReq b : store.buddyReqs.values()) {
                User buddy = !involves(b, me) || !"ACCEPTED".equals(b.status) ? null : store.users.get(b.fromUserId == me.id ? b.toUserId : (Long) b.fromUserId);
                if (buddy == null) continue;
                JsonArray goals = new JsonArray();
                FitLog today = todayLog(buddy.id);
                int steps = today == null ? 0 : today.steps;
                for (Goal g : store.goals.values())
                    if (g.userId == buddy.id && (r.types() == null || r.types().contains(g.activityType)))
                        goals.add(o("id,goalId", g.id, "type", g.activityType, "target", g.target, "steps,progress", steps));
                if (goals.isEmpty()) continue;
                out.add(o("buddy", o("userId", s(buddy.id), "name", buddy.name, "photo,photoUrl", dp(buddy), "mobileNumber", buddy.mobileNumber),
                        "goals", goals, "requestId", b.id));
            }
            return ok(o("buddiesGoals", out));
        });
        on("GET", "fitness/buddy/request/{id}/{action}", r -> {
            BuddyReq b = need(store.buddyReqs.get(r.id("id")), "Request not found");
            User me = caller(r);
            String a = r.v("action").toLowerCase();
            if (me != null && (me.id == b.fromUserId) != a.equals("reinvite")) return err("Cannot " + a + " this request");
            if (a.equals("accept") || a.equals("reject")) {
                if (!"PENDING".equals(b.status)) return err("Request is not pending");
                b.status = a.equals("accept") ? "ACCEPTED" : "REJECTED";
                if (b.toUserId == null && me != null && me.id != b.fromUserId) b.toUserId = me.id;
                store.push(b.fromUserId, "FITNESSBUDDY_ACCEPT_REJECT_REQUEST_MESSAGE", b.status);
            } else if (a.equals("reinvite") && !"ACCEPTED".equals(b.status)) {
                b.status = "PENDING";
                b.lastInvited = Store.now();
                if (b.toUserId != null) store.push(b.toUserId, "FITNESSBUDDY_REQUEST_PENDING_MESSAGE", b.inviteText);
            } else return err("Cannot " + a + " this request");
            return ok(buddyJson(b, me), "Request " + b.status.toLowerCase());
        });
        on("DELETE", "fitness/buddy/request/{id}", r -> {
            BuddyReq b = need(store.buddyReqs.get(r.id("id")), "Request not found");
            if (!"PENDING".equals(b.status) && !"REJECTED".equals(b.status)) return err("Request is not pending");
            b.status = "CANCELLED";
            return ok(buddyJson(b, caller(r)), "Request cancelled");
        });
        on("DELETE", "fitness/buddy/{id}", r -> {
            BuddyReq b = need(store.buddyReqs.get(r.id("id")), "Buddy not found");
            User me = caller(r);
            if (!"ACCEPTED".equals(b.status)) return err("Buddy not found");
            b.status = "UNFRIENDED";
            Long other = me != null && me.id == b.fromUserId ? b.toUserId : (Long) b.fromUserId;
            if (other != null) store.push(other, "FITNESSBUDDY_UNFRIEND_MESSAGE", name(me));
            return ok(buddyJson(b, me), "Buddy removed");
        });
    }

    private JsonObject setGoal(Req r, Goal g, boolean targetRequired) {
        Double target = r.d("target");
        if (targetRequired || target != null) g.target = need(target != null && target > 0 ? target : null, "target is required").intValue();
        if (r.i("targetedDays") != null) g.targetedDays = r.i("targetedDays");
        g.modified = Store.now();
        return goalJson(g);
    }

    private JsonArray buddies(Req r, String... statuses) {
        User me = need(caller(r), "User not found");
        JsonArray out = new JsonArray();
        for (BuddyReq b : store.buddyReqs.values()) if (involves(b, me) && Arrays.asList(statuses).contains(b.status)) out.add(buddyJson(b, me));
        return out;
    }

    private FitLog todayLog(long userId) {
        for (FitLog f : store.fitLogs)
            if (f.userId == userId && f.date.equals(java.time.LocalDate.now().toString()) && "WALK".equals(f.activityType)) return f;
        return null;
    }

    private Goal goalOf(long userId, String type) {
        for (Goal g : store.goals.values()) if (g.userId == userId && g.activityType.equals(type)) return g;
        return null;
    }
}

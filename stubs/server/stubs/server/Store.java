// Stand-in for the app's backend: the in-memory store behind StandInServer (users, OTPs,
// safety relations, organisations, panics, Thinking About You, fitness, referrals, push outbox).
package stubs.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

public final class Store {

    public static final class User {
        public long id, lifeSavedCount;
        public String mobileNumber, name, email, gender, password, socialMediaId, role, bleId, cloveDeviceBleId, deviceID,
                gcmRegKey, isCloveUser = "1", session, profilePictureName, photoType, dateCreated, dateModified,
                height, weight, locatedOn, lastSeen, appName;
        public byte[] photo;
        public int updateCount;
        public Double lat, lon;
        public final Set<Long> acceptedOrgs = new LinkedHashSet<>(), belongsTo = new LinkedHashSet<>();
    }

    /** A guardian (isNominee 1) or safety clover (isNominee 0) invitation from ownerId to a number. */
    public static final class Relation {
        public long id, ownerId;
        public String phone, name, inviteText, dateCreated, dateModified;
        public int isNominee, acceptStatus, testMode;
        public Long nomineeUserId;
    }

    public static final class Org {
        public long id;
        public String name, networkId, icon, description;
        public boolean isPrivate, isLocked;
        public final List<Location> locations = new ArrayList<>();
        public final List<Agency> agencies = new ArrayList<>();
    }

    public static final class Location {
        public long id, orgId, noOfVolunteers;
        public String city, address, phone;
    }

    public static final class Agency {
        public String name, phoneNumber, profilePicUrl;
    }

    public static final class Action {
        public long userId;
        public String name, action, at;
    }

    public static final class Panic {
        public long id, userId;
        public String code, dateCreated, dateModified, rescueStatus, rescuedBy, accessKey, approxAt;
        public boolean active = true, test;
        public int seen;
        public double lat, lon, originLat, originLon;
        public Double approxLat, approxLon;
        public final Set<Long> forwardedTo = new LinkedHashSet<>(), testGuardians = new LinkedHashSet<>();
        public final Map<Long, Integer> volunteers = new LinkedHashMap<>();
        public final List<Action> actions = new ArrayList<>();
        public final List<JsonObject> nearbyDevices = new ArrayList<>();
    }

    public static final class TauConn {
        public long id, senderId;
        public Long recipientId;
        public String recipientPhone, recipientName, status = "PENDING", createdAt;
        public boolean shareLocation, current;
    }

    /** One side's copy of a Thinking About You message: type 0 = sent by owner, 1 = received. */
    public static final class TauLog {
        public long id, ownerId, peerId, messageId;
        public int type;
        public String text, location, createdAt, reaction;
        public double lat, lon;
    }

    public static final class FitLog {
        public long userId;
        public String date, activityType = "WALK", modified;
        public int steps, target;
        public double calories;
    }

    public static final class Goal {
        public long id, userId;
        public String activityType = "WALK", unit = "STEPS", startDate, created, modified;
        public int target, targetedDays = 1;
    }

    public static final class BuddyReq {
        public long id, fromUserId;
        public Long toUserId;
        public String toPhone, toName, status = "PENDING", created, lastInvited, inviteText;
    }

    /**
     * Something that happened, kept for tests: a push (type from CloveCMMessageTypes), a cheer (ref = goal id),
     * a bridged call (ref = panic code), a survey answer (text = option, ref = question) or a referral
     * (text = referrer data, ref = the number verified for it).
     */
    public static final class Event {
        public long id, fromUserId, toUserId;
        public String type, text, ref, at;
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Relation> relations = new LinkedHashMap<>();
    public final Map<Long, Org> orgs = new LinkedHashMap<>();
    public final Map<Long, Panic> panics = new LinkedHashMap<>();
    public final Map<Long, TauConn> tauConns = new LinkedHashMap<>();
    public final Map<Long, TauLog> tauLogs = new LinkedHashMap<>();
    public final List<FitLog> fitLogs = new ArrayList<>();
    public final Map<Long, Goal> goals = new LinkedHashMap<>();
    public final Map<Long, BuddyReq> buddyReqs = new LinkedHashMap<>();
    public final Map<Long, Event> referrals = new LinkedHashMap<>();
    public final List<Event> cheers = new ArrayList<>(), calls = new ArrayList<>(), surveyAnswers = new ArrayList<>(),
            pushOutbox = new ArrayList<>();
    /** How helpers said someone is related to a needy person (from = that someone, to = the needy, text = relation). */
    public final List<Event> relationships = new ArrayList<>();
    private final Map<String, String[]> otps = new HashMap<>();
    private final Map<String, String> dnd = new HashMap<>();

    /** Settings a test may change: app update policy, share link, default body profile, OTP lifetime (ms). */
    public String latestAppVersion, minAppVersion, updateUrl = "http://share.example/app", shareUrl = "http://share.example/app",
            updateMessage = "A new version of the app is available.", defaultHeight = "170", defaultWeight = "70";
    public long otpTtl = 30 * 60 * 1000L;
    /** Whether the server has a home feed to show; without one, homeScreen answers with an empty page. */
    public boolean homeFeed = true;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> counters = new HashMap<>();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    long next(String kind) {
        return counters.merge(kind, 1L, Long::sum);
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** Drops spaces, dashes, dots and brackets; "00" becomes "+". */
    public static String norm(String phone) {
        if (phone == null) return null;
        String p = phone.trim().replaceAll("[\\s\\-().]", "");
        return p.startsWith("00") ? "+" + p.substring(2) : p;
    }

    public static boolean validPhone(String phone) {
        String p = norm(phone);
        return p != null && p.matches("\\+?[0-9]{8,15}") && (!p.startsWith("+91") || p.matches("\\+91[1-9][0-9]{9}"));
    }

    /** Equal after norm, or equal in the last 10 digits when one of them has no country code. */
    public static boolean samePhone(String a, String b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b) || a.startsWith("+") && b.startsWith("+")) return a.equals(b);
        String x = a.replace("+", ""), y = b.replace("+", "");
        return x.length() >= 10 && y.length() >= 10 && x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
    }

    /** Issues a new random OTP of 4-6 digits for the number (replacing the last one) and logs it. */
    public String issueOtp(String phone, int length) {
        String code = digits(Math.max(4, Math.min(6, length)));
        otps.put(norm(phone), new String[]{code, String.valueOf(System.currentTimeMillis() + otpTtl)});
        System.out.println("[stand-in] OTP for " + norm(phone) + ": " + code);
        return code;
    }

    /** The OTP last issued for this number, or null. */
    public String otp(String phone) {
        String[] o = otps.get(norm(phone));
        return o == null ? null : o[0];
    }

    public boolean checkOtp(String phone, String code) {
        String[] o = otps.get(norm(phone));
        return o != null && code != null && o[0].equals(code.trim()) && Long.parseLong(o[1]) > System.currentTimeMillis();
    }

    /** DND state of a number: "WHITELIST" (default, not blocked) or e.g. "DND". */
    public void setDnd(String phone, String status) {
        dnd.put(norm(phone), status);
    }

    public String dnd(String phone) {
        return dnd.getOrDefault(norm(phone), "WHITELIST");
    }

    public User user(String id) {
        try {
            return id == null ? null : users.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public User userByPhone(String phone) {
        for (User u : users.values()) if (samePhone(u.mobileNumber, phone)) return u;
        return null;
    }

    public User userBySession(String session) {
        for (User u : users.values()) if (session != null && session.equals(u.session)) return u;
        return null;
    }

    /** Registers a user (as sign-up does) and links what waits for that number. */
    public User addUser(String phone, String name) {
        User u = new User();
        u.id = next("user");
        u.mobileNumber = norm(phone);
        u.name = name;
        u.dateCreated = u.dateModified = now();
        users.put(u.id, u);
        link(u);
        return u;
    }

    /** A new session token for the user (also sent as its {@code code}). */
    public String newSession(User u) {
        return u.session = token();
    }

    /** Attaches relations, TAU connections and buddy requests addressed to the user's number. */
    public void link(User u) {
        for (Relation r : relations.values())
            if (r.ownerId != u.id && samePhone(r.phone, u.mobileNumber)) r.nomineeUserId = u.id;
        for (TauConn c : tauConns.values()) if (c.senderId != u.id && samePhone(c.recipientPhone, u.mobileNumber)) c.recipientId = u.id;
        for (BuddyReq b : buddyReqs.values()) if (b.fromUserId != u.id && samePhone(b.toPhone, u.mobileNumber)) b.toUserId = u.id;
    }

    /** Deletes a user with what it owns; invitations addressed to it fall back to its number. */
    public void removeUser(User u) {
        Long id = u.id;
        users.remove(id);
        relations.values().removeIf(r -> r.ownerId == id);
        for (Relation r : relations.values()) if (id.equals(r.nomineeUserId)) r.nomineeUserId = null;
        tauConns.values().removeIf(c -> c.senderId == id);
        for (TauConn c : tauConns.values()) if (id.equals(c.recipientId)) c.recipientId = null;
        tauLogs.values().removeIf(l -> l.ownerId == id);
        buddyReqs.values().removeIf(b -> b.fromUserId == id);
        for (BuddyReq b : buddyReqs.values()) if (id.equals(b.toUserId)) b.toUserId = null;
        fitLogs.removeIf(f -> f.userId == id);
        goals.values().removeIf(g -> g.userId == id);
        panics.values().removeIf(p -> p.userId == id);
    }

    /** Sets a user's last known position (what the app's location upload does); moves an active panic along. */
    public void setLocation(long userId, double lat, double lon) {
        User u = users.get(userId);
        if (u == null) return;
        u.lat = lat;
        u.lon = lon;
        u.locatedOn = now();
        Panic p = activePanic(userId);
        if (p != null) {
            p.lat = lat;
            p.lon = lon;
            p.dateModified = u.locatedOn;
        }
    }

    /** Registered users who accepted to be the owner's guardians (isNominee 1) or clovers (0). */
    public List<Long> acceptedOf(long ownerId, int isNominee) {
        List<Long> out = new ArrayList<>();
        for (Relation r : relations.values())
            if (r.ownerId == ownerId && r.isNominee == isNominee && r.acceptStatus == 1 && r.nomineeUserId != null) out.add(r.nomineeUserId);
        return out;
    }

    public Org addOrg(String name, boolean isPrivate) {
        Org o = new Org();
        o.id = next("org");
        o.name = o.description = name;
        o.networkId = "NW" + o.id;
        o.isPrivate = isPrivate;
        orgs.put(o.id, o);
        return o;
    }

    /** Starts a panic at the given position; non-null testGuardians makes it a drill seen only by them. */
    public Panic createPanic(long userId, double lat, double lon, Collection<Long> testGuardians) {
        Panic p = new Panic();
        p.id = next("panic");
        p.userId = userId;
        p.code = "P" + digits(8);
        p.test = testGuardians != null;
        if (p.test) p.testGuardians.addAll(testGuardians);
        p.lat = p.originLat = lat;
        p.lon = p.originLon = lon;
        p.dateCreated = p.dateModified = now();
        panics.put(p.id, p);
        for (long g : responders(p).keySet()) push(p.userId, g, "PANIC_ALERT_MESSAGE", p.code, p.code);
        return p;
    }

    public Panic panic(String code) {
        for (Panic p : panics.values()) if (p.code.equals(code)) return p;
        return null;
    }

    /** The user's latest active panic (drills included), or null. */
    public Panic activePanic(long userId) {
        Panic found = null;
        for (Panic p : panics.values()) if (p.userId == userId && p.active) found = p;
        return found;
    }

    public Panic latestPanic(long userId) {
        Panic found = null;
        for (Panic p : panics.values()) if (p.userId == userId) found = p;
        return found;
    }

    /** Closes the panic; a RESCUED panic records the closer's name and counts a life saved. */
    public void closePanic(Panic p, String rescueStatus, User closer) {
        p.active = false;
        p.rescueStatus = rescueStatus;
        p.dateModified = now();
        if ("RESCUED".equals(rescueStatus) && closer != null) {
            p.rescuedBy = closer.name;
            if (closer.id != p.userId) closer.lifeSavedCount++;
        }
        User needy = users.get(p.userId);
        String ended = (needy == null ? "The" : needy.name + "'s") + " panic has ended"
                + ("RESCUED".equals(rescueStatus) && p.rescuedBy != null ? ": rescued by " + p.rescuedBy : "");
        for (long r : responders(p).keySet()) push(p.userId, r, "PANIC_END_MESSAGE", ended, p.code);
    }

    /** Who sees the panic and why: NM guardian, TM drill guardian, CL clover, FW forwarded to, VL volunteer. */
    public Map<Long, String> responders(Panic p) {
        Map<Long, String> out = new LinkedHashMap<>();
        if (p.test) {
            for (long g : p.testGuardians) out.put(g, "TM");
            return out;
        }
        for (long g : acceptedOf(p.userId, 1)) out.put(g, "NM");
        for (long c : acceptedOf(p.userId, 0)) out.putIfAbsent(c, "CL");
        for (long f : p.forwardedTo) out.putIfAbsent(f, "FW");
        p.volunteers.forEach((v, s) -> {
            if (s == 1) out.putIfAbsent(v, "VL");
        });
        out.remove(p.userId);
        return out;
    }

    /** Records what a real server would push to the user's phone (type names from CloveCMMessageTypes). */
    public void push(long toUserId, String type, String text) {
        push(0, toUserId, type, text, null);
    }

    /** A push sent on behalf of a user (0 = the service itself); ref is the status, panic code or cheer type it is about. */
    public void push(long fromUserId, long toUserId, String type, String text, String ref) {
        pushOutbox.add(event(fromUserId, toUserId, type, text, ref));
    }

    /** The app's push message types, in the order of their numbers on the wire (the app's CloveCMMessageTypes). */
    public static final List<String> MESSAGE_TYPES = List.of("PANIC_ALERT_MESSAGE", "GENERIC_MESSAGE",
            "INVITEE_ACCEPT_REJECT_MESSAGE", "NOMINEE_ACCEPT_REJECT_MESSAGE", "YOU_WERE_NOMINATED_REMOVED_MESSAGE",
            "PANIC_GET_LOCATION_MESSAGE", "HEALTH_CHECK_MESSAGE", "PANIC_END_MESSAGE", "BAD_MESSAGE",
            "YOU_WERE_INVITED_REMOVED_MESSAGE", "PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL",
            "FITNESSBUDDY_ACCEPT_REJECT_REQUEST_MESSAGE", "FITNESSBUDDY_NEW_REQUEST_MESSAGE", "FITNESSBUDDY_UNFRIEND_MESSAGE",
            "FITNESSBUDDY_CHEER_MESSAGE", "THINKING_ABOUT_YOU", "SMILE_BACK", "THINKINGABOUTYOU_ACCEPT_REJECT_MESSAGE",
            "TAU_NEW_REQUEST_MESSAGE", "PANIC_SCAN_NEAR_BY_DEVICE_MESSAGE", "SOFTWARE_UPDATE_CHECK",
            "FITNESSBUDDY_REQUEST_PENDING_MESSAGE", "FITNESSBUDDY_LESS_BUDDIES_MESSAGE", "TAU_NOT_CONFIGURED_MESSAGE",
            "PANIC_USE_TRAIL_MODE_MESSAGE", "SAFETYNET_LESS_NOMINEE_MESSAGE", "SAFETYNET_LESS_INVITEE_MESSAGE",
            "SAFETYNET_NOMINEE_REQUEST_PENDING_MESSAGE", "SAFETYNET_INVITEE_REQUEST_PENDING_MESSAGE", "SURVEY_QUESTION_MESSAGE");

    /**
     * What FCM hands to the phone holding this push token: the data messages queued for its user, oldest first,
     * taken out of the outbox. Data keys: messageType (number), senderId, senderName (the app's name when the
     * service itself sends), text, timeStamp (ms), and per type status, panicCode or survey (JSON).
     */
    public List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> out = new ArrayList<>();
        User to = null;
        for (User u : users.values()) if (token != null && token.equals(u.gcmRegKey)) to = u;
        if (to == null) return out;
        for (Iterator<Event> it = pushOutbox.iterator(); it.hasNext(); ) {
            Event e = it.next();
            if (e.toUserId != to.id) continue;
            it.remove();
            User from = users.get(e.fromUserId);
            Map<String, String> data = new LinkedHashMap<>();
            data.put("messageType", String.valueOf(MESSAGE_TYPES.indexOf(e.type)));
            data.put("senderId", from == null ? "" : String.valueOf(from.id));
            data.put("senderName", from == null ? "Clove" : from.name);
            data.put("text", e.text);
            data.put("timeStamp", String.valueOf(Instant.parse(e.at).toEpochMilli()));
            if (e.ref != null) data.put(e.type.startsWith("PANIC_") ? "panicCode" : "status", e.ref);
            Survey q = e.type.equals("SURVEY_QUESTION_MESSAGE") ? surveys.get(Long.parseLong(e.ref)) : null;
            if (q != null) data.put("survey", surveyJson(q));
            out.add(data);
        }
        return out;
    }

    /** A survey question with its answer options (option ids 1..n). */
    public static final class Survey {
        public long id;
        public String text;
        public List<String> options = new ArrayList<>();
    }

    public final Map<Long, Survey> surveys = new LinkedHashMap<>();

    /** Asks every registered user a question: the survey push goes to all of them. */
    public Survey addSurvey(String text, String... options) {
        Survey q = new Survey();
        q.id = next("survey");
        q.text = text;
        q.options.addAll(Arrays.asList(options));
        surveys.put(q.id, q);
        for (User u : users.values()) push(0, u.id, "SURVEY_QUESTION_MESSAGE", text, String.valueOf(q.id));
        return q;
    }

    public static String surveyJson(Survey q) {
        JsonObject j = new JsonObject();
        j.addProperty("questionId", String.valueOf(q.id));
        j.addProperty("text", q.text);
        com.google.gson.JsonArray options = new com.google.gson.JsonArray();
        for (int i = 0; i < q.options.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("optionId", String.valueOf(i + 1));
            o.addProperty("value", q.options.get(i));
            options.add(o);
        }
        j.add("options", options);
        return j.toString();
    }

    Event event(long from, long to, String type, String text, String ref) {
        Event e = new Event();
        e.id = next("event");
        e.fromUserId = from;
        e.toUserId = to;
        e.type = type;
        e.text = text;
        e.ref = ref;
        e.at = now();
        return e;
    }
}

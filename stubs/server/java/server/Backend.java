// Replacement server (stand-in for the app's backend, see ReplacementServer): all of its state,
// kept in memory, and every endpoint of the api interfaces (src/main/java/api) on it.
package server;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import server.Req.Fail;
import server.Req.Part;

/**
 * Keeps every user, edge, share, conversation and uploaded file in plain in-memory collections and
 * answers each request through handle. handle checks an injected fault first, then the public
 * login and info routes, then the logged-in routes keyed by exact path; any other path is served
 * from the stored files. Logged-in routes find the caller from uid/token headers or Basic auth and
 * refresh lastSeen. Errors leave as Fail with an HTTP status, and Gson type errors become 400.
 * visible() hides users whose profile is incomplete or who are blocked in either direction, and
 * most lists pass through it.
 */
final class Backend {

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Country ids without a flag in LanguageFlags.flagResources; the others of 1..249 are valid. */
    private static final Set<Integer> NO_FLAG = Set.of(28, 31, 33, 77, 89, 97, 190, 213, 237);
    private static final Map<String, Integer> TOKEN_PRODUCTS = Map.of("tokens_200", 200, "tokens_400", 400, "tokens_800", 800);
    /**
     * PAGE is the page size of available users, MAX_RECIPIENTS caps the audience of one post, and
     * MAX_ATTACHMENTS caps the profile photos of one user.
     */
    private static final int PAGE = 21, MAX_RECIPIENTS = 10, MAX_ATTACHMENTS = 15;

    static final class User {
        final long id;
        final String email;
        final Instant joinDate = now();
        final Set<String> tokens = new HashSet<>();
        String username, picture, description, facebook, instagram, twitter, fcmToken, loginMethod;
        Boolean gender;
        LocalDate birthdate;
        Integer countryId;
        List<Integer> languageIds = new ArrayList<>();
        Instant lastSeen = joinDate, premiumUntil = Instant.EPOCH;
        int tokenBalance = 50, sockets;

        User(long id, String email, String loginMethod) {
            this.id = id;
            this.email = email;
            this.loginMethod = loginMethod;
        }
    }

    static final class Code {
        final String code, locale;
        final Instant expires = now().plus(10, ChronoUnit.MINUTES);
        int attempts;

        Code(String code, String locale) {
            this.code = code;
            this.locale = locale;
        }
    }

    private record Edge(long from, long to, Instant time) {}

    private record Report(long id, long reporter, String kind, long targetId, String reason, Instant time) {}

    private record Gift(long id, String file, int price) {}

    private record ReceivedGift(long id, long giftId, long sender, long receiver, Instant time) {}

    private record Message(long id, long conversationId, long ownerId, String text, String image, Instant time) {}

    private record Attachment(long id, long user, String path, Instant time) {}

    private record Purchase(String token, String orderId, String productId, long user, String kind, Instant time) {}

    record StoredFile(byte[] bytes, String contentType) {}

    private static final class Recipient {
        final long user;
        /**
         * Status 0 is pending, 1 answered with a chat, 2 skipped or hidden, and 3 means its chat
         * has ended; conversationId is set when the recipient answers.
         */
        int status;
        Long conversationId;

        Recipient(long user) {
            this.user = user;
        }
    }

    private static final class Share {
        final long id, owner;
        final String text, image, voice;
        final Integer voiceSize;
        final boolean direct;
        final Instant time = now();
        final List<Recipient> recipients = new ArrayList<>();
        boolean archived;

        Share(long id, long owner, String text, String image, String voice, Integer voiceSize, boolean direct) {
            this.id = id;
            this.owner = owner;
            this.text = text;
            this.image = image;
            this.voice = voice;
            this.voiceSize = voiceSize;
            this.direct = direct;
        }

        Recipient recipient(long user) {
            for (Recipient r : recipients) if (r.user == user) return r;
            return null;
        }
    }

    private static final class Conversation {
        final long id, owner, starter, shareId;
        final Instant created = now();
        final Map<Long, Long> readMarker = new HashMap<>();
        final List<Message> messages = new ArrayList<>();

        Conversation(long id, long owner, long starter, long shareId) {
            this.id = id;
            this.owner = owner;
            this.starter = starter;
            this.shareId = shareId;
        }

        boolean has(long user) {
            return owner == user || starter == user;
        }

        long other(long user) {
            return owner == user ? starter : owner;
        }

        Message last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        Instant lastTime() {
            return messages.isEmpty() ? created : last().time;
        }

        int unread(long user) {
            // Counts the other side's messages whose id is above this user's read marker; with no
            // marker every such message counts, since ids start at 1.
            long marker = readMarker.getOrDefault(user, 0L);
            return (int) messages.stream().filter(m -> m.ownerId != user && m.id > marker).count();
        }
    }

    private record Filters(Boolean gender, List<Integer> countries, List<Integer> ageRange, boolean withPicture) {
        boolean matches(User u) {
            if (gender != null && !gender.equals(u.gender)) return false;
            if (!countries.isEmpty() && !countries.contains(u.countryId)) return false;
            if (ageRange.size() == 2) {
                int age = age(u.birthdate);
                // The two ends may come in either order, so [30,18] accepts ages 18 to 30; a list
                // of any other length sets no age limit.
                if (age < Math.min(ageRange.get(0), ageRange.get(1)) || age > Math.max(ageRange.get(0), ageRange.get(1))) return false;
            }
            return !withPicture || u.picture != null;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> counters = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    private final List<Edge> likes = new ArrayList<>(), blocks = new ArrayList<>(), requests = new ArrayList<>(), friendships = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<Long, Gift> gifts = new LinkedHashMap<>();
    private final List<ReceivedGift> receivedGifts = new ArrayList<>();
    private final Map<Long, Share> shares = new LinkedHashMap<>();
    private final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    private final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    /** "<user id> <path>": endpoints a test has set to answer 403 for that user. */
    final Set<String> refusals = new HashSet<>();
    /** Paths a test has set to answer one status to everyone (a server fault). */
    final Map<String, Integer> faults = new HashMap<>();
    int versionCode = 129;
    boolean maintenanceMode;
    /** Sends socket event "conversations" to a user; ReplacementServer sets it. */
    BiConsumer<Long, Map<String, Integer>> emitter = (user, counts) -> {};

    private final Map<String, Function<Req, Object>> publicRoutes = new HashMap<>();
    private final Map<String, BiFunction<Req, User, Object>> routes = new HashMap<>();

    Backend() {
        publicRoutes.put("/login_with_email_and_token", this::sendSecurityCode);
        publicRoutes.put("/login_with_security_code", this::loginWithSecurityCode);
        publicRoutes.put("/login_with_google", this::loginWithGoogle);
        publicRoutes.put("/info.json", r -> obj("version_code", versionCode, "maintenance_mode", maintenanceMode));

        routes.put("/api/v1/delete_account", (r, me) -> ok(() -> deleteUser(me)));
        routes.put("/api/v1/block_user", this::blockUser);
        routes.put("/api/v1/available_users", this::availableUsers);
        routes.put("/api/v1/blocked_users", (r, me) -> blockedUsers(me));
        routes.put("/api/v1/unblock_user", (r, me) -> {
            remove(blocks, me.id, r.queryLong("user_id"));
            return blockedUsers(me);
        });
        routes.put("/api/v1/complaint_user", (r, me) -> ok(() -> report(me, "user", r.jsonLong("user_id"), r.string("reason"))));

        routes.put("/api/v1/create_conversation", this::createConversation);
        routes.put("/api/v1/conversations", this::conversations);
        routes.put("/api/v1/end_conversation", (r, me) -> ok(() -> end(conversation(r.queryLong("conversation_id"), me))));
        routes.put("/api/v1/block_user_vc", this::blockConversationUser);
        routes.put("/api/v1/complaint_conversation", (r, me) -> {
            Conversation c = conversation(r.jsonLong("conversation_id"), me);
            return ok(() -> {
                report(me, "conversation", c.id, r.string("reason"));
                end(c);
            });
        });
        routes.put("/api/v1/pending_conversations_data", this::pendingConversations);
        routes.put("/api/v1/messages", this::messages);
        routes.put("/api/v1/create_text_message", this::createTextMessage);
        routes.put("/api/v1/create_image_message", this::createImageMessage);

        routes.put("/api/v1/friends_ids", (r, me) -> toArray(friends(me), u -> new JsonPrimitive(u.id)));
        routes.put("/api/v1/friends", (r, me) -> toArray(friends(me), this::userByUserId));
        routes.put("/api/v1/remove_friend", this::removeFriend);
        routes.put("/api/v1/friendship_requests", (r, me) -> friendRequests(me));
        routes.put("/api/v1/add_friend", this::addFriend);
        routes.put("/api/v1/accept_friendship_request", this::acceptFriendRequest);
        routes.put("/api/v1/decline_friendship_request", (r, me) -> {
            remove(requests, r.queryLong("requester_id"), me.id);
            return friendRequests(me);
        });
        routes.put("/api/v1/cancel_friendship_request", (r, me) -> {
            remove(requests, me.id, r.queryLong("responder_id"));
            return friendRequests(me);
        });

        routes.put("/api/v1/like", this::like);
        routes.put("/api/v1/unlike", (r, me) -> ok(() -> remove(likes, me.id, r.jsonLong("user_id"))));
        routes.put("/api/v1/liking_users", (r, me) -> toArray(likers(me), this::userByUserId));

        routes.put("/api/v1/can_share", (r, me) -> new JsonObject());
        routes.put("/api/v1/create_share", this::createShare);
        routes.put("/api/v1/create_share_directly", this::createShareDirectly);
        routes.put("/api/v1/received_shares", this::receivedShares);
        routes.put("/api/v1/skip_share", (r, me) -> {
            Recipient mine = recipient(shares.get(r.jsonLong("share_id")), me);
            if (mine == null || mine.status != 0) throw new Fail(404);
            mine.status = 2;
            return new JsonObject();
        });
        routes.put("/api/v1/complaint_share", this::reportShare);
        routes.put("/api/v1/block_user_vs", this::blockShareUser);
        routes.put("/api/v1/sent_shares", (r, me) -> ownShares(me, false));
        routes.put("/api/v1/archived_shares", (r, me) -> ownShares(me, true));
        routes.put("/api/v1/archive_share", (r, me) -> {
            Share s = ownShare(r.jsonLong("share_id"), me);
            s.archived = true;
            for (Recipient x : s.recipients) if (x.status == 0) x.status = 2;
            return new JsonObject();
        });
        routes.put("/api/v1/delete_share", (r, me) -> ok(() -> deleteShare(ownShare(r.queryLong("share_id"), me))));

        routes.put("/api/v1/profile_attachments", (r, me) -> attachmentList(me));
        routes.put("/api/v1/add_profile_attachment", this::addAttachment);
        routes.put("/api/v1/delete_profile_attachment", (r, me) -> {
            Attachment a = attachments.get(r.queryLong("profile_attachment_id"));
            if (a == null || a.user != me.id) throw new Fail(404);
            deleteAttachment(a);
            return attachmentList(me);
        });

        routes.put("/api/v1/handle_buy_tokens", this::buyTokens);
        routes.put("/api/v1/handle_purchase", this::handlePurchase);

        routes.put("/gifts", (r, me) -> toArray(gifts.values(), g -> obj("id", g.id, "image", g.file, "price", g.price)));
        routes.put("/send_gift", this::sendGift);
        routes.put("/received_gifts", this::receivedGifts);
        routes.put("/tokens", (r, me) -> obj("tokens", me.tokenBalance));

        routes.put("/complete_profile", this::completeProfile);
        routes.put("/change_username", this::changeUsername);
        routes.put("/change_description", (r, me) -> {
            String description = r.string("description");
            if (description != null && description.length() > 500) throw new Fail(400);
            return ok(() -> me.description = description);
        });
        routes.put("/change_social_links", (r, me) -> ok(() -> {
            me.facebook = r.string("facebook_username");
            me.instagram = r.string("instagram_username");
            me.twitter = r.string("twitter_username");
        }));
        routes.put("/change_languages", (r, me) -> {
            List<Integer> ids = languages(r.element("languages"));
            return ok(() -> me.languageIds = ids);
        });
        routes.put("/change_gender", (r, me) -> {
            if (r.has("gender")) me.gender = r.element("gender").getAsBoolean();
            else if (me.gender == null) throw new Fail(400);
            else me.gender = !me.gender;
            return new JsonObject();
        });
        routes.put("/change_country", (r, me) -> {
            int country = country(r.element("country_id"));
            return ok(() -> me.countryId = country);
        });
        routes.put("/change_birthdate", (r, me) -> {
            LocalDate birthdate = birthdate(r.string("birthdate"));
            return ok(() -> me.birthdate = birthdate);
        });
        routes.put("/change_profile_picture", this::changeProfilePicture);
        routes.put("/remove_profile_picture", (r, me) -> ok(() -> dropPicture(me)));
        routes.put("/change_fcm_token", (r, me) -> ok(() -> me.fcmToken = r.string("fcm_token")));

        routes.put("/profile_status", (r, me) -> obj("likes", likers(me).size(), "friends", friends(me).size()));
        routes.put("/premium", (r, me) -> obj("premium", premium(me)));
        routes.put("/last_seen", (r, me) -> {
            User u = users.get(r.queryLong("user_id"));
            if (u == null) throw new Fail(404);
            return obj("last_seen", lastSeen(u));
        });
        routes.put("/profile_info", this::profileInfo);

        String faq = toArray(List.of(
                new String[] {"How do I sign in?", "Enter your e-mail address and the six-digit code sent to it."},
                new String[] {"Who receives my posts?", "Up to ten people who match the filters you chose."},
                new String[] {"How do I get tokens?", "Buy them in the app; every new account starts with 50."}),
                qa -> obj("q", qa[0], "a", qa[1])).toString();
        files.put("/faq.json", new StoredFile(faq.getBytes(StandardCharsets.UTF_8), "application/json"));
        files.put("/privacy_policy_without_head.html", page("Privacy policy",
                "This server keeps the data you send in memory only, and forgets it when it stops."));
        files.put("/terms_of_use_without_head.html", page("Terms of use",
                "Be kind to the people you meet, and send nothing that you do not own."));
        files.put("/default_profile_picture.png", new StoredFile(png(0x9e9e9e), "image/png"));
        // Not in price order: SendGiftActivity sorts the catalogue itself.
        int[][] catalogue = {{25, 0x8e24aa}, {10, 0xe53935}, {100, 0x43a047}, {50, 0x1e88e5}, {500, 0xfb8c00}, {250, 0xfdd835}};
        for (int[] g : catalogue) {
            // Each gift gets its id from the gift counter and a random file name, and its PNG is
            // stored under that id.
            Gift gift = new Gift(next("gift"), hex(8) + ".png", g[0]);
            gifts.put(gift.id, gift);
            files.put("/uploads/gift/image/" + gift.id + "/" + gift.file, new StoredFile(png(g[1]), "image/png"));
        }
    }

    /** Answers one request: a JsonElement, or a StoredFile for static paths; other codes are thrown as Fail. */
    Object handle(Req r) {
        try {
            // This runs before routing and before auth, so a fault set on a path also answers
            // public routes and static files and needs no valid login.
            if (faults.containsKey(r.path)) throw new Fail(faults.get(r.path));
            Function<Req, Object> open = publicRoutes.get(r.path);
            if (open != null) return open.apply(r);
            BiFunction<Req, User, Object> route = routes.get(r.path);
            // A path with no route is served from the stored files without a login; a method other
            // than GET, or an unknown path, gives 404.
            if (route == null) return file(r);
            User me = auth(r);
            // The key is "<id> <path>", e.g. "3 /premium"; it is checked after auth, so a caller
            // who is not logged in gets 401, not 403.
            if (refusals.contains(me.id + " " + r.path)) throw new Fail(403);
            return route.apply(r, me);
        } catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException | ClassCastException e) {
            // Gson's getAs... on a value of the wrong type, or an unparsable number
            throw new Fail(400);
        }
    }

    // ---- authentication

    private User auth(Req r) {
        String uid = r.header("uid"), token = r.header("token"), basic = r.header("Authorization");
        // Basic credentials override the headers: "Basic " plus base64 of "7:abc" gives uid 7 and
        // token abc, and a pair without a colon leaves both null, so the answer is 401.
        if (basic != null && basic.startsWith("Basic ")) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Fail(401);
            }
            int colon = pair.indexOf(':');
            uid = colon < 0 ? null : pair.substring(0, colon);
            token = colon < 0 ? null : pair.substring(colon + 1);
        }
        User me = byToken(uid, token);
        if (me == null) throw new Fail(401);
        me.lastSeen = now();
        return me;
    }

    private User byToken(String uid, String token) {
        try {
            // Long.parseLong throws on a null or non-numeric uid, and the catch turns that into no
            // user.
            User u = users.get(Long.parseLong(uid));
            return u != null && u.tokens.contains(token) ? u : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user a socket_token "<user_id>_<auth_token>" names, or null. */
    User bySocketToken(String socketToken) {
        // Splits at the first underscore, so "12_ab" gives uid 12 and token "ab"; login tokens are
        // hex and hold no underscore.
        int i = socketToken == null ? -1 : socketToken.indexOf('_');
        return i < 0 ? null : byToken(socketToken.substring(0, i), socketToken.substring(i + 1));
    }

    void online(User u, int change) {
        // Counts open sockets, never below zero; while the count is above zero, lastSeen() reports
        // the current time.
        u.sockets = Math.max(0, u.sockets + change);
        u.lastSeen = now();
    }

    // ---- login

    private Object sendSecurityCode(Req r) {
        String email = lower(r.string("email")), captcha = r.string("hcaptchaToken");
        if (email == null || !EMAIL.matcher(email).matches() || captcha == null || captcha.isEmpty()) throw new Fail(403);
        // %06d pads the number below one million to six digits, so 4213 becomes "004213"; a new
        // request replaces any earlier code for that address.
        Code code = new Code(String.format("%06d", random.nextInt(1_000_000)), r.string("locale"));
        codes.put(email, code);
        // The stand-in for the e-mail: the code goes to the log, and tests read it from codes.
        System.out.println("[replacement server] security code for " + email + ": " + code.code);
        return new JsonObject();
    }

    private Object loginWithSecurityCode(Req r) {
        String email = lower(r.string("email"));
        Code code = email == null ? null : codes.get(email);
        // attempts grows with each failed try, so after five wrong codes even the right one fails;
        // an expired or unknown code also gives 401.
        if (code == null || code.expires.isBefore(now()) || code.attempts >= 5 || !code.code.equals(r.string("password"))) {
            if (code != null) code.attempts++;
            throw new Fail(401);
        }
        codes.remove(email);
        return login(findOrCreate(email, "email"));
    }

    private Object loginWithGoogle(Req r) {
        String email = lower(r.string("email")), claim;
        try {
            // The signature cannot be checked offline; the token must still be a JWT.
            String[] jwt = r.string("idToken").split("\\.");
            if (jwt.length != 3) throw new Fail(401);
            JsonObject payload = new JsonParser().parse(
                    new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            claim = payload.has("email") ? lower(payload.get("email").getAsString()) : null;
        } catch (RuntimeException e) {
            throw new Fail(401);
        }
        // When both the body email and the token's email claim are present they must be equal;
        // when only one is present, that one is used.
        if (email == null) email = claim;
        if (email == null || (claim != null && !claim.equals(email)) || !EMAIL.matcher(email).matches()) throw new Fail(401);
        return login(findOrCreate(email, "google"));
    }

    private User findOrCreate(String email, String method) {
        for (User u : users.values()) if (u.email.equals(email)) return u;
        User u = new User(next("user"), email, method);
        String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_.]", "");
        base = base.isEmpty() ? "user" : base.substring(0, Math.min(base.length(), 20));
        u.username = base;
        for (int i = 1; usernameTaken(u.username, null); i++) u.username = base + i;
        users.put(u.id, u);
        return u;
    }

    private JsonObject login(User u) {
        // Each login adds a token and keeps the earlier ones, so several sessions stay valid until
        // deleteUser clears them.
        String token = hex(16);
        u.tokens.add(token);
        u.lastSeen = now();
        return obj("banned", false, "id", u.id, "auth_token", token, "email", u.email, "username", u.username,
                "profile_picture", u.picture, "facebook_username", u.facebook, "instagram_username", u.instagram,
                "twitter_username", u.twitter, "gender", u.gender, "description", u.description,
                "birthdate", u.birthdate == null ? null : u.birthdate.toString(), "country_id", u.countryId,
                "language_ids", u.languageIds);
    }

    // ---- users, blocks, reports

    private static boolean complete(User u) {
        return u.gender != null && u.birthdate != null && u.countryId != null;
    }

    private boolean blocked(long a, long b) {
        return has(blocks, a, b) || has(blocks, b, a);
    }

    /** Whether a user may appear to me: it exists, its profile is complete and neither blocks the other. */
    private boolean visible(User me, long other) {
        User u = users.get(other);
        return u != null && complete(u) && !blocked(me.id, other);
    }

    private boolean usernameTaken(String name, User except) {
        for (User u : users.values()) if (u != except && u.username != null && u.username.equalsIgnoreCase(name)) return true;
        return false;
    }

    private Instant lastSeen(User u) {
        return u.sockets > 0 ? now() : u.lastSeen;
    }

    private boolean premium(User u) {
        return u.premiumUntil.isAfter(now());
    }

    private static String thumb(User u) {
        return u.picture == null ? null : "/uploads/user/profile_picture/" + u.id + "/thumb_" + u.picture;
    }

    private JsonObject userById(User u) {
        return obj("id", u.id, "username", u.username, "profile_picture", thumb(u), "country_id", u.countryId);
    }

    private JsonObject userByUserId(User u) {
        return obj("user_id", u.id, "username", u.username, "profile_picture", thumb(u), "country_id", u.countryId);
    }

    private void deleteUser(User u) {
        // Shares the user owns are deleted with their files; in other shares the user's recipient
        // entry only turns to status 2.
        for (Share s : new ArrayList<>(shares.values())) if (s.owner == u.id) deleteShare(s);
        for (Share s : shares.values()) for (Recipient x : s.recipients) if (x.user == u.id) x.status = 2;
        for (Conversation c : new ArrayList<>(conversations.values())) if (c.has(u.id)) end(c);
        for (List<Edge> edges : List.of(likes, blocks, requests, friendships)) edges.removeIf(e -> e.from == u.id || e.to == u.id);
        receivedGifts.removeIf(g -> g.sender == u.id || g.receiver == u.id);
        for (Attachment a : new ArrayList<>(attachments.values())) if (a.user == u.id) deleteAttachment(a);
        dropPicture(u);
        u.tokens.clear();
        users.remove(u.id);
    }

    private Object blockUser(Req r, User me) {
        User target = users.get(r.jsonLong("user_id"));
        // An unknown or own id is a no-op: any other answer than 200 or 403 logs the app out.
        if (target != null && target != me) block(me, target);
        return new JsonObject();
    }

    private void block(User a, User b) {
        if (!has(blocks, a.id, b.id)) blocks.add(new Edge(a.id, b.id, now()));
        for (List<Edge> edges : List.of(friendships, requests, likes)) {
            remove(edges, a.id, b.id);
            remove(edges, b.id, a.id);
        }
        for (Conversation c : new ArrayList<>(conversations.values())) if (c.has(a.id) && c.has(b.id)) end(c);
        for (Share s : shares.values()) {
            for (Recipient x : s.recipients) {
                if ((s.owner == a.id && x.user == b.id) || (s.owner == b.id && x.user == a.id)) x.status = 2;
            }
        }
    }

    private JsonArray blockedUsers(User me) {
        JsonArray list = new JsonArray();
        for (Edge e : newest(blocks)) if (e.from == me.id && users.containsKey(e.to)) list.add(userById(users.get(e.to)));
        return list;
    }

    private void report(User me, String kind, long targetId, String reason) {
        reports.add(new Report(next("report"), me.id, kind, targetId, reason, now()));
    }

    private Object availableUsers(Req r, User me) {
        List<User> found = matching(me, new Filters(bool(r.query("selected_gender")), ints(r.queryAll("selected_countries_ids[]")),
                ints(r.queryAll("selected_age_range[]")), "true".equals(r.query("selected_pp_status"))));
        // The offset is clamped to 0..size, then one page is taken: with 50 matches and offset 42
        // the answer holds entries 42 to 49.
        int from = (int) Math.min(Math.max(0, r.queryLong("offset")), found.size());
        return toArray(found.subList(from, Math.min(from + PAGE, found.size())), u -> obj("id", u.id, "username", u.username,
                "country_id", u.countryId, "profile_picture", thumb(u), "last_seen", lastSeen(u)));
    }

    /** Visible users other than me that pass the filters, most recently seen first. */
    private List<User> matching(User me, Filters filters) {
        List<User> found = new ArrayList<>();
        for (User u : users.values()) if (u != me && visible(me, u.id) && filters.matches(u)) found.add(u);
        // The most recently seen come first, and ties go by ascending id.
        found.sort(Comparator.comparing((User u) -> u.lastSeen).reversed().thenComparingLong(u -> u.id));
        return found;
    }

    // ---- conversations and messages

    private Conversation conversation(long id, User me) {
        Conversation c = conversations.get(id);
        if (c == null || !c.has(me.id)) throw new Fail(404);
        return c;
    }

    private Object createConversation(Req r, User me) {
        Share s = shares.get(r.jsonLong("share_id"));
        Recipient mine = recipient(s, me);
        if (mine == null || mine.status != 0 || s.archived || !visible(me, s.owner)) throw new Fail(404);
        Conversation c = null;
        // An existing chat between the two users is reused whatever post started it, so answering
        // a second post from the same owner adds no new chat and no copied message.
        for (Conversation x : conversations.values()) if (x.has(me.id) && x.has(s.owner)) c = x;
        if (c == null) {
            c = new Conversation(next("conversation"), s.owner, me.id, s.id);
            conversations.put(c.id, c);
            if (s.text != null || s.image != null) {
                // The chat opens on the post it answers, which I have read.
                long id = next("message");
                // The post image is copied to a message path, so end(), which removes message
                // files, leaves the share's own file in place.
                c.messages.add(new Message(id, c.id, s.owner, s.text, copy(s.image, "/uploads/message/image/" + id), now()));
                c.readMarker.put(me.id, id);
            }
        }
        mine.status = 1;
        mine.conversationId = c.id;
        return obj("id", c.id, "user_id", s.owner, "last_message_time", c.lastTime());
    }

    private Object conversations(Req r, User me) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations.values()) if (c.has(me.id) && visible(me, c.other(me.id))) mine.add(c);
        // reversed() applies to the whole comparator: the newest activity comes first, and on a
        // tie the higher id does.
        mine.sort(Comparator.comparing(Conversation::lastTime).thenComparingLong(c -> c.id).reversed());
        return toArray(mine, c -> {
            User o = users.get(c.other(me.id));
            return obj("id", c.id, "user_id", o.id, "country_id", o.countryId, "username", o.username, "profile_picture", thumb(o),
                    "last_message_text", c.last() == null ? null : c.last().text, "last_message_time", c.lastTime());
        });
    }

    private void end(Conversation c) {
        conversations.remove(c.id);
        for (Message m : c.messages) if (m.image != null) files.remove(m.image);
        for (Share s : shares.values()) for (Recipient x : s.recipients) if (Objects.equals(x.conversationId, c.id)) x.status = 3;
    }

    private Object blockConversationUser(Req r, User me) {
        Conversation c = conversation(r.jsonLong("conversation_id"), me);
        User other = users.get(c.other(me.id));
        if (other != null) block(me, other);
        else end(c);
        return new JsonObject();
    }

    private Object pendingConversations(Req r, User me) {
        String socketToken = r.query("socket_token");
        if (socketToken != null && bySocketToken(socketToken) != me) throw new Fail(401);
        JsonObject counts = new JsonObject();
        for (Conversation c : conversations.values()) {
            int unread = c.has(me.id) && visible(me, c.other(me.id)) ? c.unread(me.id) : 0;
            if (unread > 0) counts.addProperty(String.valueOf(c.id), unread);
        }
        return counts;
    }

    private Object messages(Req r, User me) {
        Conversation c = conversation(r.queryLong("conversation_id"), me);
        // Fetching marks every message up to the last as read, even when last_message_id asks only
        // for the tail.
        if (c.last() != null) c.readMarker.put(me.id, c.last().id);
        return messagesAfter(c, r.queryLong("last_message_id"));
    }

    private JsonArray messagesAfter(Conversation c, long after) {
        JsonArray list = new JsonArray();
        for (Message m : c.messages) {
            if (m.id > after) list.add(obj("id", m.id, "owner_id", m.ownerId, "text", m.text, "image", m.image, "time", m.time));
        }
        return list;
    }

    private Object createTextMessage(Req r, User me) {
        Conversation c = conversation(r.jsonLong("conversation_id"), me);
        String text = r.string("text");
        if (text == null || text.trim().isEmpty()) throw new Fail(400);
        return send(c, me, new Message(next("message"), c.id, me.id, text, null, now()), r.jsonLong("last_message_id"));
    }

    private Object createImageMessage(Req r, User me) {
        Conversation c = conversation(Req.toLong(r.partText("conversation_id")), me);
        long after = Req.toLong(r.partText("last_message_id"));
        Part image = r.part("image");
        if (image == null) throw new Fail(400);
        long id = next("message");
        return send(c, me, new Message(id, c.id, me.id, null, store("/uploads/message/image/" + id, image), now()), after);
    }

    private JsonArray send(Conversation c, User me, Message m, long after) {
        c.messages.add(m);
        // The sender's own message counts as read for the sender, and the other user's new unread
        // count is pushed through emitter.
        c.readMarker.put(me.id, m.id);
        long other = c.other(me.id);
        emitter.accept(other, Map.of(String.valueOf(c.id), c.unread(other)));
        return messagesAfter(c, after);
    }

    // ---- friends and likes

    private List<User> friends(User me) {
        List<User> list = new ArrayList<>();
        for (Edge e : newest(friendships)) {
            // Each friendship is stored in one direction only; -1 marks an edge that does not
            // involve me, and it is skipped.
            long other = e.from == me.id ? e.to : e.to == me.id ? e.from : -1;
            if (other >= 0 && visible(me, other)) list.add(users.get(other));
        }
        return list;
    }

    private boolean friends(long a, long b) {
        return has(friendships, a, b) || has(friendships, b, a);
    }

    private Object removeFriend(Req r, User me) {
        long friend = r.queryLong("friend_id");
        remove(friendships, me.id, friend);
        remove(friendships, friend, me.id);
        return toArray(friends(me), this::userByUserId);
    }

    private JsonArray friendRequests(User me) {
        JsonArray list = new JsonArray();
        for (Edge e : newest(requests)) {
            boolean sent = e.from == me.id;
            long other = sent ? e.to : e.from;
            if ((sent || e.to == me.id) && visible(me, other)) {
                JsonObject item = userByUserId(users.get(other));
                item.addProperty("is_sent", sent);
                list.add(item);
            }
        }
        return list;
    }

    private Object addFriend(Req r, User me) {
        long responder = r.jsonLong("responder_id");
        Conversation c = conversation(r.jsonLong("conversation_id"), me);
        if (c.other(me.id) != responder) throw new Fail(404);
        if (friends(me.id, responder)) return obj("error", 0);
        if (has(requests, me.id, responder)) return obj("error", 1);
        if (has(requests, responder, me.id)) return obj("error", 2);
        requests.add(new Edge(me.id, responder, now()));
        return new JsonObject();
    }

    private Object acceptFriendRequest(Req r, User me) {
        long requester = r.jsonLong("requester_id");
        JsonObject reply = new JsonObject();
        if (has(requests, requester, me.id) && visible(me, requester)) {
            remove(requests, requester, me.id);
            remove(requests, me.id, requester);
            // Requests in both directions are dropped, so two crossed requests end as a single
            // friendship.
            if (!friends(me.id, requester)) friendships.add(new Edge(requester, me.id, now()));
        } else {
            reply.addProperty("error", 0);
        }
        reply.add("requests", friendRequests(me));
        return reply;
    }

    private Object like(Req r, User me) {
        long target = r.jsonLong("user_id");
        if (target == me.id) throw new Fail(400);
        if (!visible(me, target)) throw new Fail(404);
        if (!has(likes, me.id, target)) likes.add(new Edge(me.id, target, now()));
        return new JsonObject();
    }

    /** Visible users who like the given user, newest first. */
    private List<User> likers(User target) {
        List<User> list = new ArrayList<>();
        for (Edge e : newest(likes)) if (e.to == target.id && visible(target, e.from)) list.add(users.get(e.from));
        return list;
    }

    // ---- shares

    private static Recipient recipient(Share s, User me) {
        return s == null ? null : s.recipient(me.id);
    }

    private Share ownShare(long id, User me) {
        Share s = shares.get(id);
        if (s == null || s.owner != me.id) throw new Fail(404);
        return s;
    }

    private Object createShare(Req r, User me) {
        checkShareParts(r, me);
        List<User> found = matching(me, new Filters(bool(r.partText("selected_gender")), ints(r.partTexts("selected_countries_ids[]")),
                ints(r.partTexts("selected_age_range[]")), "true".equals(r.partText("selected_pp_status"))));
        if (found.isEmpty()) throw new Fail(403);
        // The post goes to at most the first 10 matches in matching() order, the most recently
        // seen; with no match the answer is 403.
        return publish(r, me, false, found.subList(0, Math.min(MAX_RECIPIENTS, found.size())));
    }

    private Object createShareDirectly(Req r, User me) {
        checkShareParts(r, me);
        long target = Req.toLong(r.partText("target_user_id"));
        if (target == me.id || !visible(me, target)) throw new Fail(403);
        return publish(r, me, true, List.of(users.get(target)));
    }

    /** Share uploads also carry id and auth_token parts; they must name the user of the headers. */
    private void checkShareParts(Req r, User me) {
        String id = r.partText("id"), token = r.partText("auth_token");
        // The id and auth_token parts are optional, but when sent they must match the logged-in
        // user, or the answer is 401.
        if ((id != null && !id.trim().equals(String.valueOf(me.id))) || (token != null && !me.tokens.contains(token))) throw new Fail(401);
        String text = r.partText("text");
        if ((text == null || text.trim().isEmpty()) && r.part("image") == null && r.part("voice") == null) throw new Fail(400);
        if (text != null && text.length() > 1000) throw new Fail(400);
    }

    private Object publish(Req r, User me, boolean direct, List<User> to) {
        long id = next("share");
        String text = r.partText("text");
        Part image = r.part("image"), voice = r.part("voice");
        Share s = new Share(id, me.id, text == null || text.trim().isEmpty() ? null : text,
                image == null ? null : store("/uploads/share/image/" + id, image),
                voice == null ? null : store("/uploads/share/voice/" + id, voice), voice == null ? null : voice.data.length, direct);
        for (User u : to) s.recipients.add(new Recipient(u.id));
        shares.put(id, s);
        return new JsonObject();
    }

    private List<Share> newestShares() {
        List<Share> list = new ArrayList<>(shares.values());
        Collections.reverse(list);
        return list;
    }

    private Object receivedShares(Req r, User me) {
        JsonArray list = new JsonArray();
        for (Share s : newestShares()) {
            Recipient mine = s.recipient(me.id);
            if (mine == null || mine.status != 0 || s.archived || !visible(me, s.owner)) continue;
            User o = users.get(s.owner);
            list.add(obj("id", s.id, "text", s.text, "image", s.image, "voice", s.voice, "voice_size", s.voiceSize,
                    "user_id", o.id, "username", o.username, "country_id", o.countryId, "profile_picture", thumb(o), "time", s.time));
        }
        return list;
    }

    private Object reportShare(Req r, User me) {
        Share s = shares.get(r.jsonLong("share_id"));
        if (s == null) throw new Fail(404);
        report(me, "share", s.id, r.string("reason"));
        Recipient mine = s.recipient(me.id);
        if (mine != null) mine.status = 2;
        return new JsonObject();
    }

    private Object blockShareUser(Req r, User me) {
        Share s = shares.get(r.jsonLong("share_id"));
        if (s == null) throw new Fail(404);
        User owner = users.get(s.owner);
        if (owner != null && owner != me) block(me, owner);
        Recipient mine = s.recipient(me.id);
        if (mine != null) mine.status = 2;
        return new JsonObject();
    }

    private Object ownShares(User me, boolean archived) {
        JsonArray list = new JsonArray();
        for (Share s : newestShares()) {
            if (s.owner != me.id || s.archived != archived) continue;
            JsonArray recipients = new JsonArray();
            for (Recipient x : s.recipients) {
                if (!visible(me, x.user)) continue;
                JsonObject item = userById(users.get(x.user));
                item.addProperty("status", x.status);
                recipients.add(item);
            }
            list.add(obj("id", s.id, "text", s.text, "image", s.image, "voice", s.voice, "voice_size", s.voiceSize,
                    "time", s.time, "direct", s.direct, "recipients", recipients));
        }
        return list;
    }

    private void deleteShare(Share s) {
        shares.remove(s.id);
        if (s.image != null) files.remove(s.image);
        if (s.voice != null) files.remove(s.voice);
    }

    // ---- profile attachments

    private JsonArray attachmentList(User me) {
        JsonArray list = new JsonArray();
        for (Attachment a : attachments.values()) if (a.user == me.id) list.add(obj("id", a.id, "image", a.path));
        return list;
    }

    private Object addAttachment(Req r, User me) {
        Part image = r.part("image");
        if (image == null || attachments.values().stream().filter(a -> a.user == me.id).count() >= MAX_ATTACHMENTS) throw new Fail(400);
        long id = next("attachment");
        attachments.put(id, new Attachment(id, me.id, store("/uploads/profile_attachment/image/" + id, image), now()));
        return attachmentList(me);
    }

    private void deleteAttachment(Attachment a) {
        attachments.remove(a.id);
        files.remove(a.path);
    }

    // ---- purchases, gifts and tokens

    private Object buyTokens(Req r, User me) {
        String token = r.string("purchase_token");
        Integer amount = TOKEN_PRODUCTS.get(r.string("product_id"));
        if (token == null || amount == null) throw new Fail(400);
        // The store is checked before the duplicate check, so a replayed token must still be a
        // paid purchase of this product.
        checkWithStore(token, r.string("product_id"));
        Purchase known = purchases.get(token);
        if (known != null) {
            // A token already credited gives 200 again with no second credit for the same user,
            // and 403 for anyone else.
            if (known.user != me.id) throw new Fail(403);
            return new JsonObject();
        }
        purchases.put(token, new Purchase(token, r.string("order_id"), r.string("product_id"), me.id, "tokens", now()));
        me.tokenBalance += amount;
        return new JsonObject();
    }

    private Object handlePurchase(Req r, User me) {
        String token = r.string("purchase_token");
        if (token == null) throw new Fail(400);
        checkWithStore(token, "premium");
        Purchase known = purchases.get(token);
        if (known != null) {
            if (known.user != me.id) throw new Fail(403);
            return new JsonObject();
        }
        purchases.put(token, new Purchase(token, r.string("order_id"), null, me.id, "premium", now()));
        // Premium is extended from the current end while it is active, else from now: 10 days left
        // plus one purchase gives 40 days.
        me.premiumUntil = (premium(me) ? me.premiumUntil : now()).plus(Duration.ofDays(30));
        return new JsonObject();
    }

    /**
     * Asks the store (the billing stand-in) about the token, as the real backend does before it
     * credits anything: unless the store issued it for this product and it is paid, 402.
     */
    private static void checkWithStore(String token, String productId) {
        com.android.billingclient.api.Purchase issued = BillingClient.issuedPurchase(token);
        if (issued == null || !issued.getSkus().contains(productId)
                || issued.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
            throw new Fail(402);
        }
    }

    private Object sendGift(Req r, User me) {
        Gift gift = gifts.get(r.jsonLong("giftId"));
        long target = r.jsonLong("target_user_id");
        if (gift == null || target == me.id || !visible(me, target)) throw new Fail(404);
        if (me.tokenBalance < gift.price) throw new Fail(403);
        me.tokenBalance -= gift.price;
        receivedGifts.add(new ReceivedGift(next("received_gift"), gift.id, me.id, target, now()));
        return new JsonObject();
    }

    private Object receivedGifts(Req r, User me) {
        JsonArray list = new JsonArray();
        for (ReceivedGift g : newest(receivedGifts)) {
            if (g.receiver != me.id || !visible(me, g.sender)) continue;
            User sender = users.get(g.sender);
            list.add(obj("id", g.giftId, "image", gifts.get(g.giftId).file, "user_id", sender.id, "username", sender.username,
                    "profile_picture", thumb(sender), "country_id", sender.countryId));
        }
        return list;
    }

    // ---- profile

    private Object completeProfile(Req r, User me) {
        LocalDate birthdate = birthdate(r.string("birthdate"));
        int country = country(r.element("country_id"));
        List<Integer> languages = languages(r.element("languages"));
        if (!r.has("gender")) throw new Fail(400);
        me.gender = r.element("gender").getAsBoolean();
        me.birthdate = birthdate;
        me.countryId = country;
        me.languageIds = languages;
        return new JsonObject();
    }

    private Object changeUsername(Req r, User me) {
        String name = r.string("username") == null ? "" : r.string("username").trim();
        if (name.isEmpty() || name.length() > 30) throw new Fail(400);
        if (usernameTaken(name, me)) throw new Fail(403);
        me.username = name;
        return new JsonObject();
    }

    private Object changeProfilePicture(Req r, User me) {
        Part image = r.part("profile_picture");
        if (image == null) throw new Fail(400);
        dropPicture(me);
        String path = store("/uploads/user/profile_picture/" + me.id, image);
        me.picture = path.substring(path.lastIndexOf('/') + 1);
        // The thumbnail path maps to the same bytes as the picture, and thumb() hands this path
        // out in user lists.
        files.put("/uploads/user/profile_picture/" + me.id + "/thumb_" + me.picture, files.get(path));
        return obj("profile_picture", me.picture);
    }

    private void dropPicture(User u) {
        if (u.picture == null) return;
        files.remove("/uploads/user/profile_picture/" + u.id + "/" + u.picture);
        files.remove("/uploads/user/profile_picture/" + u.id + "/thumb_" + u.picture);
        u.picture = null;
    }

    private Object profileInfo(Req r, User me) {
        User t = users.get(r.queryLong("user_id"));
        if (t == null || !complete(t)) throw new Fail(404);
        JsonArray gifts = new JsonArray(), photos = new JsonArray();
        for (ReceivedGift g : newest(receivedGifts)) {
            if (g.receiver == t.id && (g.sender == me.id || visible(me, g.sender))) {
                gifts.add(obj("id", g.giftId, "image", this.gifts.get(g.giftId).file));
            }
        }
        for (Attachment a : attachments.values()) {
            if (a.user == t.id) photos.add(obj("id", a.id, "image", a.path.substring(a.path.lastIndexOf('/') + 1)));
        }
        return obj("blocked", blocked(me.id, t.id), "gifts", gifts, "photos", photos, "liked", has(likes, me.id, t.id),
                "can_receive_post_directly", t != me && visible(me, t.id), "gender", t.gender, "description", t.description,
                "likes", likers(t).size(), "friends", friends(t).size(), "last_seen", lastSeen(t), "join_date", t.joinDate,
                "birthdate", t.birthdate.toString(), "language_ids", t.languageIds, "facebook_username", t.facebook,
                "instagram_username", t.instagram, "twitter_username", t.twitter);
    }

    /** The app sends birthdates unpadded, "2005-3-7"; at least 14 years old. */
    private static LocalDate birthdate(String text) {
        try {
            String[] ymd = text.trim().split("-");
            LocalDate date = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
            // The length is checked only after indexing: "2005-3" throws and is caught, and
            // "2005-3-7-1" fails the check; ages 14 to 149 pass.
            if (ymd.length == 3 && age(date) >= 14 && age(date) < 150) return date;
        } catch (RuntimeException e) {
            // unparsable
        }
        throw new Fail(400);
    }

    private static int country(JsonElement id) {
        // A missing id reads as 0 and is rejected like any id out of range.
        int country = id == null ? 0 : id.getAsInt();
        if (country < 1 || country > 249 || NO_FLAG.contains(country)) throw new Fail(400);
        return country;
    }

    private static List<Integer> languages(JsonElement ids) {
        List<Integer> list = new ArrayList<>();
        // Duplicates are dropped before the limits are checked, so [3,3,5] becomes [3,5]; the list
        // needs 1 to 10 distinct ids, each from 1 to 100.
        if (ids != null) for (JsonElement id : ids.getAsJsonArray()) if (!list.contains(id.getAsInt())) list.add(id.getAsInt());
        if (list.isEmpty() || list.size() > 10 || list.stream().anyMatch(id -> id < 1 || id > 100)) throw new Fail(400);
        return list;
    }

    private static int age(LocalDate birthdate) {
        return Period.between(birthdate, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    // ---- files

    private Object file(Req r) {
        if (!r.method.equals("GET")) throw new Fail(404);
        StoredFile f = files.get(r.path);
        // A thumbnail that was never made is the picture itself.
        if (f == null && r.path.contains("/thumb_")) f = files.get(r.path.replaceFirst("/thumb_", "/"));
        if (f == null) throw new Fail(404);
        return f;
    }

    /** Stores an upload under a fresh name in dir, keeping the extension of the part's file name. */
    private String store(String dir, Part part) {
        String name = part.fileName == null ? "" : part.fileName;
        // The extension is lower-cased so contentType can match it: "photo.JPG" gives dir/<16
        // hex>.jpg as image/jpeg, and a name without a dot gets no extension and
        // application/octet-stream.
        String path = dir + "/" + hex(8) + (name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT));
        files.put(path, new StoredFile(part.data, contentType(path)));
        return path;
    }

    private String copy(String from, String dir) {
        StoredFile f = from == null ? null : files.get(from);
        if (f == null) return null;
        String path = dir + "/" + hex(8) + from.substring(from.lastIndexOf('.'));
        files.put(path, f);
        return path;
    }

    private static String contentType(String path) {
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".aac")) return "audio/aac";
        return "application/octet-stream";
    }

    private static StoredFile page(String title, String text) {
        return new StoredFile(("<h2>" + title + "</h2>\n<p>" + text + "</p>\n").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** A 48x48 PNG: a disc of the given colour on white. */
    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            // Pixels whose squared distance from the centre is below 400, a radius of 20, take the
            // colour.
            for (int y = 0; y < 48; y++) image.setRGB(x, y, (x - 24) * (x - 24) + (y - 24) * (y - 24) < 400 ? rgb : 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- helpers

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private long next(String kind) {
        // merge starts each kind at 1 and adds 1 per call, so the ids of each kind run 1, 2, 3.
        return counters.merge(kind, 1L, Long::sum);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static Boolean bool(String s) {
        return s == null ? null : Boolean.valueOf(s.trim());
    }

    /** Query values and multipart parts ("4", sent as JSON) of an array parameter. */
    private static List<Integer> ints(List<String> values) {
        List<Integer> list = new ArrayList<>();
        // Quotes are stripped, so a multipart value sent as JSON "\"4\"" parses as 4; a non-number
        // throws NumberFormatException, which handle turns into 400.
        for (String v : values) list.add(Integer.parseInt(v.replace("\"", "").trim()));
        return list;
    }

    private static boolean has(List<Edge> edges, long from, long to) {
        for (Edge e : edges) if (e.from == from && e.to == to) return true;
        return false;
    }

    private static void remove(List<Edge> edges, long from, long to) {
        edges.removeIf(e -> e.from == from && e.to == to);
    }

    private static <T> List<T> newest(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static JsonObject ok(Runnable change) {
        change.run();
        return new JsonObject();
    }

    private static <T> JsonArray toArray(Collection<T> items, Function<T, JsonElement> item) {
        JsonArray list = new JsonArray();
        for (T t : items) list.add(item.apply(t));
        return list;
    }

    /** A JSON object from key/value pairs; null values stay as explicit JSON nulls. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], json(pairs[i + 1]));
        return o;
    }

    private static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement e) return e;
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Instant t) return new JsonPrimitive(TIME.format(t));
        if (value instanceof Collection<?> c) return toArray(c, Backend::json);
        return new JsonPrimitive(value.toString());
    }
}

package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantafen.app.AppController;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.util.ApiClients;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.ReplacementServer;

/**
 * Test helpers: the replacement server, accounts made on it through its endpoints, the other side of
 * a job (shares, chats, purchases), and waiting on the main looper, where the app's network replies arrive.
 */
public final class Phone {

    public static final String V1 = "https://chat.example/api/v1/", V2 = "https://apiv2.chat.example/";

    private static final AtomicInteger counter = new AtomicInteger();
    private static final OkHttpClient http = new OkHttpClient();

    private Phone() {
    }

    public static ReplacementServer server() {
        return ReplacementServer.start();
    }

    /**
     * Starts the server and gives the test's new application what a fresh process has. All tests
     * share one JVM: Robolectric starts no manifest providers (Picasso's), FileProvider keeps the
     * roots of the first test's data directory, EventBus keeps the screens of earlier tests as
     * subscribers, and AppController's statics keep the last test's flags, socket and unread counts.
     */
    public static void freshApp() {
        server();
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppController.mainActivityVisible = AppController.conversationsVisible = AppController.conversationVisible = false;
        AppController.conversationsChanged = AppController.profileChanged = AppController.blockListChanged = false;
        AppController.hasNewActivity = AppController.hasNewPost = AppController.hasNewNotification = AppController.giftReceived = false;
        AppController.unreadCountsByConversation = new LongSparseArray<>();
        if (AppController.socket != null) AppController.socket.disconnect();
        AppController.socket = null;
    }

    /** A fresh app signed in as a new "me", with a new "ana" to talk to: {me, ana}. */
    public static Account[] signedInWithAna() {
        freshApp();
        Account me = newAccount("me", true, 83), ana = newAccount("ana", false, 83);
        signIn(me);
        return new Account[] {me, ana};
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app's main client runs no request, then runs what their ends posted to the main looper. */
    public static void waitForRequestsToEnd() {
        Dispatcher calls = ((OkHttpClient) ApiClients.getMainRetrofit().callFactory()).dispatcher();
        waitUntil("the requests to end", () -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user with a complete profile, made through the login and complete_profile endpoints. */
    public static final class Account {
        public final long id;
        public final String token;
        public final String email;
        public final String username;
        public final int countryId;

        Account(long id, String token, String email, String username, int countryId) {
            this.id = id;
            this.token = token;
            this.email = email;
            this.username = username;
            this.countryId = countryId;
        }
    }

    /** Signs a new e-mail up and completes its profile: born 2000-01-15, speaking language 21. */
    public static Account newAccount(String name, boolean male, int countryId) {
        String email = name + counter.incrementAndGet() + "_" + System.nanoTime() + "@mail.example";
        JsonObject user = login(email);
        Account account = new Account(user.get("id").getAsLong(), user.get("auth_token").getAsString(), email,
                user.get("username").getAsString(), countryId);
        call(account, "PATCH", V2 + "complete_profile",
                json("birthdate", "2000-1-15", "country_id", countryId, "languages", new int[]{21}, "gender", male));
        return account;
    }

    /** Logs the e-mail in with the code the server sends, as the login screen does: the server's user. */
    public static JsonObject login(String email) {
        server();
        call(null, "POST", V2 + "login_with_email_and_token", json("email", email, "hcaptchaToken", "test", "locale", "en"));
        return call(null, "POST", V2 + "login_with_security_code", json("email", email, "password", server().securityCode(email)))
                .getAsJsonObject();
    }

    /** Stores the account in the app's preferences as a finished login does. */
    public static void signIn(Account account) {
        AppController.preferences.edit()
                .putLong("user_id", account.id)
                .putString("auth_token", account.token)
                .putString("email", account.email)
                .putString("username", account.username)
                .putBoolean("gender", true)
                .putString("birthdate", "2000-1-15")
                .putInt("country_id", account.countryId)
                .putString("language_ids", "[21]")
                .apply();
    }

    public static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        return o;
    }

    /**
     * One request as the account (both the main client's headers and the Basic credentials), or
     * without credentials for null. Fails unless the answer is 200.
     */
    public static JsonElement call(Account account, String method, String url, JsonObject body) {
        return send(account, method, url, body == null && method.equals("GET") ? null
                : RequestBody.create(MediaType.get("application/json"), body == null ? "{}" : body.toString()));
    }

    /** A multipart upload as the account. Fails unless the answer is 200. */
    public static JsonElement upload(Account account, String url, MultipartBody body) {
        return send(account, "POST", url, body);
    }

    private static JsonElement send(Account account, String method, String url, RequestBody body) {
        Request.Builder request = new Request.Builder().url(url).method(method, body);
        if (account != null) {
            request.header("uid", String.valueOf(account.id)).header("token", account.token)
                    .header("Authorization", Credentials.basic(String.valueOf(account.id), account.token));
        }
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (response.code() != 200) throw new AssertionError(method + " " + url + " answered " + response.code() + ": " + text);
            return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A share made as the account through the app's multipart endpoint, with one more text part. */
    public static void share(Account from, String endpoint, String text, byte[] voice, String part, Object value) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(from.id)).addFormDataPart("auth_token", from.token)
                .addFormDataPart(part, String.valueOf(value));
        if (text != null) body.addFormDataPart("text", text);
        if (voice != null) body.addFormDataPart("voice", "0.aac", RequestBody.create(MediaType.get("audio/*"), voice));
        upload(from, V1 + endpoint, body.build());
    }

    /** The owner shares a text straight to the other, who answers it: the new conversation's id. */
    public static long converse(Account owner, Account other, String text) {
        share(owner, "create_share_directly", text, null, "target_user_id", other.id);
        JsonObject share = call(other, "GET", V1 + "received_shares", null).getAsJsonArray().get(0).getAsJsonObject();
        return call(other, "POST", V1 + "create_conversation", json("share_id", share.get("id"))).getAsJsonObject().get("id").getAsLong();
    }

    public static void say(Account as, long conversation, String text) {
        call(as, "POST", V1 + "create_text_message", json("conversation_id", conversation, "last_message_id", 0, "text", text));
    }

    /** The purchases of this BillingClient.SkuType the store holds, asked as the app asks. */
    public static List<Purchase> ownedPurchases(String type) {
        List<List<Purchase>> answer = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        client.queryPurchasesAsync(type, (result, purchases) -> answer.add(purchases));
        waitUntil("the owned purchases", () -> !answer.isEmpty());
        client.endConnection();
        return answer.get(0);
    }

    /** Installs a camera app that takes MediaStore.ACTION_IMAGE_CAPTURE. */
    public static void installCamera() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
    }
}

package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantafen.app.AppController;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.ReplacementServer;

/**
 * Test helpers: the replacement server, accounts made on it through its endpoints, and waiting on
 * the main looper, where the app's network replies arrive.
 */
public final class Phone {

    private static final AtomicInteger counter = new AtomicInteger();
    private static final OkHttpClient http = new OkHttpClient();

    private Phone() {
    }

    public static ReplacementServer server() {
        return ReplacementServer.start();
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
        JsonObject send = new JsonObject();
        send.addProperty("email", email);
        send.addProperty("hcaptchaToken", "test");
        send.addProperty("locale", "en");
        call(null, "POST", "https://apiv2.chat.example/login_with_email_and_token", send);
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", server().securityCode(email));
        JsonObject user = call(null, "POST", "https://apiv2.chat.example/login_with_security_code", login).getAsJsonObject();
        Account account = new Account(user.get("id").getAsLong(), user.get("auth_token").getAsString(), email,
                user.get("username").getAsString(), countryId);
        JsonObject profile = new JsonObject();
        profile.addProperty("birthdate", "2000-1-15");
        profile.addProperty("country_id", countryId);
        profile.add("languages", new JsonParser().parse("[21]"));
        profile.addProperty("gender", male);
        call(account, "PATCH", "https://apiv2.chat.example/complete_profile", profile);
        return account;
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

    /**
     * One request as the account (both the main client's headers and the Basic credentials), or
     * without credentials for null. Fails unless the answer is 200.
     */
    public static JsonElement call(Account account, String method, String url, JsonObject body) {
        Request.Builder request = new Request.Builder().url(url)
                .method(method, body == null && method.equals("GET") ? null
                        : RequestBody.create(MediaType.get("application/json"), body == null ? "{}" : body.toString()));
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
}

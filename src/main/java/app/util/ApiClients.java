/*
 * Builds and caches four Retrofit instances that share Gson conversion, JSON Content-Type and
 * Accept headers, a 20-second connect and write timeout and a 30-second read timeout; they differ
 * only in base host and in which credentials each request carries. Each getter builds its instance
 * on the first call and returns the cached one afterwards, and clearInstances drops all four so
 * that the next call of each getter builds a new one. The interceptors read user_id and auth_token
 * from AppController.preferences on every request, not when the client is built, so the
 * credentialed clients send whatever is stored at the moment of the call.
 */
package app.util;

import android.util.Base64;

import com.lantafen.app.AppController;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClients {

    /**
     * Each field stays null until its getter first runs, and becomes null again after
     * clearInstances.
     */
    private static Retrofit mainRetrofit;
    private static Retrofit v2BasicRetrofit;
    private static Retrofit plainRetrofit;
    private static Retrofit v2Retrofit;

    /**
     * Only the cached references are reset; the next call of each getter builds a new OkHttpClient
     * and Retrofit pair from scratch.
     */
    public static void clearInstances() {
        mainRetrofit = null;
        plainRetrofit = null;
        v2BasicRetrofit = null;
        v2Retrofit = null;
    }

    // basic authentication
    private static String basicAuth(String username,String password) {
        // Joins the two parts with a colon and Base64-encodes them without line breaks, since a
        // header value may not contain any; for example, user 42 with token abc gives "Basic
        // NDI6YWJj".
        String s = username+":"+password;
        return "Basic "+ Base64.encodeToString(s.getBytes(),Base64.NO_WRAP);
    }

    public static Retrofit getMainRetrofit() {
        if (mainRetrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.header("Content-Type", "application/json");
                        builder.header("Accept", "application/json");
                        // header() replaces a header of the same name already on the request,
                        // while addHeader() appends one, so uid and token are added beside any the
                        // caller set. With no stored user the id falls back to 0 and is sent as
                        // "0".
                        builder.addHeader("uid", String.valueOf(AppController.preferences.getLong("user_id", 0)));
                        builder.addHeader("token", AppController.preferences.getString("auth_token", null));

                        Request request = builder.build();
                        return chain.proceed(request);
                    }).connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();

            mainRetrofit = new Retrofit.Builder().baseUrl("https://chat.example")
                    .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();

        }
        return mainRetrofit;
    }

    public static Retrofit getV2BasicRetrofit() {
        if (v2BasicRetrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.header("Content-Type", "application/json");
                        builder.header("Accept", "application/json");
                        // Carries the same two stored values as the main client, but as a single
                        // Basic Authorization header with the user id in the name position and the
                        // token as the password; header() overwrites any Authorization the call
                        // already had.
                        builder.header("Authorization",basicAuth(String.valueOf(AppController.preferences.getLong("user_id", 0)),
                                AppController.preferences.getString("auth_token", null)));
                        Request request = builder.build();
                        return chain.proceed(request);
                    }).connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();


            v2BasicRetrofit = new Retrofit.Builder().baseUrl("https://apiv2.chat.example")
                    .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();
        }

        return v2BasicRetrofit;
    }

    public static Retrofit getV2Retrofit() {
        if (v2Retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder();
                        // Adds no credential headers; apart from that it matches
                        // getV2BasicRetrofit and targets the same host.
                        builder.header("Content-Type", "application/json");
                        builder.header("Accept", "application/json");
                        Request request = builder.build();
                        return chain.proceed(request);
                    }).connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();

            v2Retrofit = new Retrofit.Builder().baseUrl("https://apiv2.chat.example")
                    .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();
        }

        return v2Retrofit;
    }

    public static Retrofit getPlainRetrofit() {
        if (plainRetrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder();
                        // Same setup as getV2Retrofit but on the main client's host, so requests
                        // carry neither the uid and token headers nor Basic auth.
                        builder.header("Content-Type", "application/json");
                        builder.header("Accept", "application/json");

                        Request request = builder.build();
                        return chain.proceed(request);
                    }).connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();

            plainRetrofit = new Retrofit.Builder().baseUrl("https://chat.example")
                    .addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();
        }

        return plainRetrofit;
    }
}

/*
 * Reads account state on relative paths, each reply a JSON object. Tokens, profile status and
 * premium status take no id, while profile info and last-seen take a user id.
 */
package api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UserStatusApi {

    @GET("tokens")
    Call<JsonObject> getTokens();

    @GET("profile_status")
    Call<JsonObject> getStatus();

    @GET("profile_info")
    Call<JsonObject> getProfile(
            @Query("user_id") long userId
    );

    @GET("premium")
    Call<JsonObject> getPremiumStatus();

    @GET("last_seen")
    Call<JsonObject> getLastSeen(
            @Query("user_id") long userId
    );
}

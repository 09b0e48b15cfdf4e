/*
 * Declares like calls: liking or unliking from a JSON body, both replying with a raw body, and
 * listing the users who liked, as a JSON array.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LikeApi {
    @POST("/api/v1/unlike")
    Call<ResponseBody> unlike(
            @Body JsonObject requestBody
    );

    @POST("/api/v1/like")
    Call<ResponseBody> like(
            @Body JsonObject requestBody
    );

    @GET("/api/v1/liking_users")
    Call<JsonArray> getLikingUsers();
}

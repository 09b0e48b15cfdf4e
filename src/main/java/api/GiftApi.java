/*
 * Declares gift calls: listing gifts, sending one from a JSON body, and listing received gifts.
 * Paths are relative, so they resolve under the client's base path.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface GiftApi {

    @GET("gifts")
    Call<JsonArray> getGifts();

    @POST("send_gift")
    Call<ResponseBody> sendGift(
            @Body JsonObject requestBody
    );

    @GET("received_gifts")
    Call<JsonArray> getReceivedGifts();
}

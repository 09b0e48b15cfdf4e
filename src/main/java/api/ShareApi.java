/*
 * Declares share calls: creating a share for matching users or directly for one user; listing
 * received, sent and archived shares; archiving, skipping, deleting and reporting; blocking a
 * user; and checking whether sharing is allowed. Creation is multipart, with the id and auth token
 * sent as form parts. The other write calls use a JSON body or a query id.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ShareApi {
    @DELETE("/api/v1/delete_share")
    Call<ResponseBody> deleteShare(
            @Query("share_id") long shareId
    );

    /**
     * Uses block_user_vs, separate from the blocking routes in AccountApi and ConversationApi.
     */
    @POST("/api/v1/block_user_vs")
    Call<ResponseBody> blockUser(
            @Body JsonObject requestBody
    );

    @GET("/api/v1/can_share")
    Call<ResponseBody> canShare();

    /**
     * Null parts (text, image or voice) are dropped from the request. Every
     * MultipartBody.Part needs its own form-data name.
     */
    @Multipart
    @POST("/api/v1/create_share_directly")
    Call<ResponseBody> sendPostToUser(
            @Part MultipartBody.Part id,
            @Part MultipartBody.Part authToken,
            @Part MultipartBody.Part text,
            @Part MultipartBody.Part image,
            @Part MultipartBody.Part voice,
            @Part MultipartBody.Part targetUserId
    );

    @POST("/api/v1/complaint_share")
    Call<ResponseBody> reportPost(
            @Body JsonObject requestBody
    );

    @GET("/api/v1/received_shares")
    Call<JsonArray> getReceivedPosts();

    @PATCH("/api/v1/archive_share")
    Call<ResponseBody> archiveShare(
            @Body JsonObject requestBody
    );

    @GET("/api/v1/archived_shares")
    Call<JsonArray> getArchivedPosts();

    @GET("/api/v1/sent_shares")
    Call<JsonArray> getSentShares();

    /**
     * Takes the same filters as AccountApi.getAvailableUsers, but as multipart. Gender and picture
     * status come as ready-made parts. Each list element becomes its own part named
     * selected_countries_ids[] or selected_age_range[], with its value produced by the configured
     * converter, and a null list adds no part.
     */
    @Multipart
    @POST("/api/v1/create_share")
    Call<ResponseBody> sendPost(
            @Part MultipartBody.Part id,
            @Part MultipartBody.Part authToken,
            @Part MultipartBody.Part text,
            @Part MultipartBody.Part image,
            @Part MultipartBody.Part voice,
            @Part MultipartBody.Part selectedGender,
            @Part("selected_countries_ids[]") ArrayList<Integer> selectedCountriesIds,
            @Part("selected_age_range[]") ArrayList<Integer> selectedAgeRange,
            @Part MultipartBody.Part selectedPpStatus
    );

    @PATCH("/api/v1/skip_share")
    Call<ResponseBody> skipPost(
            @Body JsonObject requestBody
    );

}

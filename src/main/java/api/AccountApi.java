/*
 * Declares Retrofit calls for account actions: deleting the account, blocking, unblocking and
 * reporting users, listing blocked users, and paging through available users. Each method only
 * builds a Call, and nothing is sent until the caller executes or enqueues it.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AccountApi {

    @DELETE("/api/v1/delete_account")
    Call<ResponseBody> deleteAccount();

    @POST("/api/v1/block_user")
    Call<ResponseBody> block(
            @Body JsonObject requestBody
    );

    /**
     * A null Boolean filter is left out of the query. Each list element repeats the bracketed
     * name, so ids 3 and 7 give selected_countries_ids[]=3&selected_countries_ids[]=7. The
     * primitive offset is always sent.
     */
    @GET("/api/v1/available_users")
    Call<JsonArray> getAvailableUsers(
            @Query("selected_gender") Boolean selectedGender,
            @Query("selected_countries_ids[]") ArrayList<Integer> selectedCountriesIds,
            @Query("selected_age_range[]") ArrayList<Integer> selectedAgeRange,
            @Query("selected_pp_status") Boolean selectedPpStatus,
            @Query("offset") long offset
    );

    /**
     * Expects a JSON array reply, unlike block, which returns a raw body.
     */
    @DELETE("/api/v1/unblock_user")
    Call<JsonArray> unblockUser(
            @Query("user_id") long userId
    );

    @GET("/api/v1/blocked_users")
    Call<JsonArray> getBlockedUsers();

    @POST("/api/v1/complaint_user")
    Call<ResponseBody> report(
            @Body JsonObject requestBody
    );

}

/*
 * Declares friendship calls: listing friends or only their ids, reading incoming requests,
 * sending, accepting, declining and cancelling requests, and ending a friendship. Accepting and
 * sending take a Map of names to Long ids as the body.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FriendApi {

    @GET("/api/v1/friends_ids")
    Call<JsonArray> getFriendIds();

    @GET("/api/v1/friends")
    Call<JsonArray> getFriends();

    @POST("/api/v1/accept_friendship_request")
    Call<JsonObject> acceptRequest(
            @Body Map<String, Long> requestBody
    );

    /**
     * Declining names the user by requester_id, while cancelling below uses responder_id, so each
     * call must get the id of the matching side.
     */
    @DELETE("/api/v1/decline_friendship_request")
    Call<JsonArray> declineRequest(
            @Query("requester_id") long requesterId
    );

    @GET("/api/v1/friendship_requests")
    Call<JsonArray> getFriendRequests();

    @DELETE("/api/v1/cancel_friendship_request")
    Call<JsonArray> cancelRequest(
            @Query("responder_id") long responderId
    );
    @POST("/api/v1/add_friend")
    Call<JsonObject> sendFriendRequest(
            @Body Map<String, Long> requestBody
    );
    @DELETE("/api/v1/remove_friend")
    Call<JsonArray> endFriendship(
            @Query("friend_id") long friendId
    );
}

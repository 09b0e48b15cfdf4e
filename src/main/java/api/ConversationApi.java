/*
 * Declares conversation calls: starting one from a JSON body, which replies with a JSON object;
 * listing conversations; ending one by id; and blocking or reporting a user from a conversation.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ConversationApi {

    @POST("/api/v1/create_conversation")
    Call<JsonObject> startConversation(
            @Body JsonObject requestBody
    );

    @DELETE("/api/v1/end_conversation")
    Call<ResponseBody> deleteConversation(
            @Query("conversation_id") long conversationId
    );

    @GET("/api/v1/conversations")
    Call<JsonArray> getConversations();

    /**
     * Posts to block_user_vc, a route separate from AccountApi.block and ShareApi.blockUser.
     */
    @POST("/api/v1/block_user_vc")
    Call<ResponseBody> blockUser(
            @Body JsonObject requestBody
    );

    @POST("/api/v1/complaint_conversation")
    Call<ResponseBody> reportConversation(
            @Body JsonObject requestBody
    );
}

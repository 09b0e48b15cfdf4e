/*
 * Declares message calls: fetching pending conversation data with a socket token, paging a
 * conversation's messages, and sending text as a JSON body or an image as multipart.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface MessageApi {

    @GET("/api/v1/pending_conversations_data")
    Call<JsonObject> getPendingConversationsData(
            @Query("socket_token") String socketToken
    );

    /**
     * Both ids are primitives, so both query parameters are always sent.
     */
    @GET("/api/v1/messages")
    Call<JsonArray> fetchMessages(
            @Query("conversation_id") long conversationId,
            @Query("last_message_id") long lastMessageId
    );

    /**
     * The conversation id and last message id go as their own named multipart parts, not as query
     * or JSON fields.
     */
    @Multipart
    @POST("/api/v1/create_image_message")
    Call<JsonArray> sendImageMessage(
            @Part MultipartBody.Part conversationId,
            @Part MultipartBody.Part lastMessageId,
            @Part MultipartBody.Part image
    );


    @POST("/api/v1/create_text_message")
    Call<JsonArray> sendTextMessage(
            @Body JsonObject requestBody
    );
}

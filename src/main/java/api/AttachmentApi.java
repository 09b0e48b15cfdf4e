/*
 * Declares profile attachment calls: listing attachments, uploading one image as multipart, and
 * deleting by attachment id. Each replies with a JSON array.
 */
package api;

import com.google.gson.JsonArray;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface AttachmentApi {
	@DELETE("/api/v1/delete_profile_attachment")
	Call<JsonArray> deleteAttachment(
		@Query("profile_attachment_id") long profileAttachmentId
	);

	@Multipart
	@POST("/api/v1/add_profile_attachment")
	Call<JsonArray> uploadAttachment(
		@Part MultipartBody.Part image
	);

	@GET("/api/v1/profile_attachments")
	Call<JsonArray> getAttachments();
}

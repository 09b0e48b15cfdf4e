/*
 * Declares profile update calls on relative paths, most of them PATCH requests that reply with a
 * raw body. Bodies are JsonObject or Map values turned into the request by the client's converter.
 * The picture upload is the only POST and the only call that replies with a JSON object.
 */
package api;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ProfileApi {
	/**
	 * Takes a Map of mixed value types, unlike the single-field updates below, which take a
	 * JsonObject.
	 */
	@PATCH("complete_profile")
	Call<ResponseBody> completeProfile(
		@Body Map<String, Object> requestBody
	);

	@PATCH("change_social_links")
	Call<ResponseBody> updateSocialLinks(
		@Body JsonObject requestBody
	);

	@PATCH("change_languages")
	Call<ResponseBody> updateLanguages(
		@Body Map<String, List<Integer>> requestBody
	);

	@PATCH("change_username")
	Call<ResponseBody> updateUsername(
		@Body JsonObject requestBody
	);

	@PATCH("change_description")
	Call<ResponseBody> updateDescription(
		@Body JsonObject requestBody
	);

	@Multipart
	@POST("change_profile_picture")
	Call<JsonObject> uploadProfilePicture(
		@Part MultipartBody.Part image
	);

	@PATCH("change_fcm_token")
	Call<ResponseBody> updateFcmToken(
		@Body JsonObject requestBody
	);

	@PATCH("remove_profile_picture")
	Call<ResponseBody> removeProfilePicture();
	
	@PATCH("change_gender")
	Call<ResponseBody> updateGender(
		@Body JsonObject requestBody
	);

	@PATCH("change_country")
	Call<ResponseBody> updateCountry(
		@Body JsonObject requestBody
	);

	@PATCH("change_birthdate")
	Call<ResponseBody> updateBirthdate(
		@Body JsonObject requestBody
	);
}

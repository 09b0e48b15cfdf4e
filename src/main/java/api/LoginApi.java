/*
 * Declares login calls on relative paths: two sign-in routes that reply with JSON objects, and
 * sendSecurityCode, which posts to login_with_email_and_token and replies with a raw body.
 */
package api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginApi {
	@POST("login_with_google")
	Call<JsonObject> loginWithGoogle(
		@Body JsonObject requestBody
	);

	@POST("login_with_security_code")
	Call<JsonObject> loginWithSecurityCode(
		@Body JsonObject requestBody
	);

	@POST("login_with_email_and_token")
	Call<ResponseBody> sendSecurityCode(
		@Body JsonObject requestBody
	);
}

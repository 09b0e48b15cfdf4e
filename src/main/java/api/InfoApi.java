/*
 * Fetches app info, the privacy policy and the terms of use from fixed full URLs, and fetches JSON
 * arrays or raw pages from URLs the caller supplies.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface InfoApi {

    @GET("https://service.example/info.json")
    Call<JsonObject> getAppInfo();

    @GET
    Call<JsonArray> fetchJsonArray(@Url String url);

    @GET("https://service.example/privacy_policy_without_head.html")
    Call<ResponseBody> getPrivacyPolicy();

    @GET
    Call<ResponseBody> fetchPageFromUrl(@Url String url);

    @GET("https://service.example/terms_of_use_without_head.html")
    Call<ResponseBody> getTermsOfUse();
}

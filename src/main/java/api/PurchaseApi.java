/*
 * Posts token-purchase and general purchase data as JSON bodies. Both calls reply with a raw body.
 */
package api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PurchaseApi {

	@POST("/api/v1/handle_buy_tokens")
	Call<ResponseBody> handleBuyTokens(
		@Body JsonObject requestBody
	);

	@POST("/api/v1/handle_purchase")
	Call<ResponseBody> handlePurchase(
		@Body JsonObject requestBody
	);

}

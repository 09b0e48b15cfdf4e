/*
 * Fetches a JSON array of question and answer pairs from the URL in R.string.faq_url and shows
 * them in a RecyclerView, keeping the loader visible until the request settles. The request is
 * kept in a field so onDestroy can cancel it, and the failure callback returns early for a
 * cancelled call so no dialog opens over a destroyed screen. Any code other than 200, and any
 * transport failure, hides the loader and shows the full connection-error dialog.
 */
package com.lantafen;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import adapter.FaqAdapter;
import api.ApiServices;
import app.dialog.ConnectionErrorDialog;
import model.FaqItem;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.util.AppUtils;

public class FAQActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FaqAdapter adapter;
    private LinearLayout loader;
    /**
     * Held so onDestroy can cancel a request that is still in flight.
     */
    private Call<JsonArray> call;

    private final List<FaqItem> faqs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_faq);
        setupToolbar(R.string.faq);
        loader = findViewById(R.id.loader);
        loadFaqs();
    }

    @Override
    protected void onDestroy() {

        if (call != null) {
            call.cancel();
        }

        super.onDestroy();
    }

    private void loadFaqs() {
        call = ApiServices.getInfoApi().fetchJsonArray(getString(R.string.faq_url));
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // Only exactly 200 counts as success; every other code, including other 2xx codes,
                // takes the error branch.
                if (response.code() == 200) {

                    JsonArray array = response.body();
                    // Each element is read as an object with string fields "q" and "a" and becomes
                    // one FaqItem, in the order the server sent them.
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject object = array.get(i).getAsJsonObject();
                        faqs.add(new FaqItem(object.get("q").getAsString(),
                                object.get("a").getAsString()));
                    }

                    // The RecyclerView is looked up and bound only once data arrives, so it stays
                    // hidden until then.
                    recyclerView = findViewById(R.id.rv_faq);
                    adapter = new FaqAdapter(faqs);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    recyclerView.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);

                } else {
                    loader.setVisibility(View.GONE);
                    AppUtils.showDialog(FAQActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                // A cancel from onDestroy ends up here; returning keeps the destroyed activity
                // from touching views or showing a dialog.
                if (call.isCanceled()) return;
                loader.setVisibility(View.GONE);
                AppUtils.showDialog(FAQActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

}

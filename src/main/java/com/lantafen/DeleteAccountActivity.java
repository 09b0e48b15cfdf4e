/*
 * Asks the user to confirm and then sends an account deletion request, logging out on HTTP 200.
 * The request is kept in deleteCall so onDestroy can cancel it if the screen closes first. A
 * cancelled call lands in onFailure, which returns early without touching the UI.
 */
package com.lantafen;

import android.os.Bundle;
import android.view.View;

import api.ApiServices;

import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;

import app.util.AppUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteAccountActivity extends BaseActivity {

    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    /**
     * Holds the running request so onDestroy can cancel it; it stays null until confirm is tapped.
     */
    private Call<ResponseBody> deleteCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_account);

        setupToolbar(R.string.delete_account);

        findViewById(R.id.cancel).setOnClickListener(view -> onCancelClicked(view));
        findViewById(R.id.confirm).setOnClickListener(view -> onConfirmClicked(view));
    }


    @Override
    protected void onDestroy() {
        if(deleteCall != null) {
            deleteCall.cancel();
        }

        super.onDestroy();
    }


    private void deleteAccount() {
        loadingDialog.showDialog(this);

        deleteCall = ApiServices
                .getAccountApi()
                .deleteAccount();

        deleteCall.enqueue(new Callback<ResponseBody>() {
            // 200 logs out, 403 shows the wrong-password message, 401 goes to handleUnauthorized,
            // and any other code shows the error dialog.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // hide the dialog
                loadingDialog.dismissAllowingStateLoss();

                // check the status
                if(response.code() == 200) {
                    logout();
                }
                else if(response.code() == 403) {
                    // 403 is reported as a wrong password
                    showMessageById(R.string.wrong_password);
                }
                else if(response.code() == 401) {
                    handleUnauthorized();
                }
                else {
                    // unexpected
                    AppUtils.showDialog(DeleteAccountActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancel from onDestroy also reports here; returning early keeps dialogs off a
                // screen that is closing.
                if (call.isCanceled()) return;
                // hide the dialog
                loadingDialog.dismissAllowingStateLoss();

                // connection failure
                AppUtils.showDialog(DeleteAccountActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private void onConfirmClicked(View view) {
        deleteAccount();
    }

    private void onCancelClicked(View view) {
        // Cancel behaves like the back button.
        onBackPressed();
    }
}

// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.HCaptcha: the SDK is not served to this
// build and the captcha service cannot be reached here. verifyWithHCaptcha answers the success
// listeners on the main looper with a token made for that call (a random UUID); a setup without a
// site key answers the failure listeners instead.
package com.hcaptcha.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HCaptcha {

    private final List<OnSuccessListener<HCaptchaTokenResponse>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private HCaptchaConfig config;

    private HCaptcha() {
    }

    public static HCaptcha getClient(Activity activity) {
        return new HCaptcha();
    }

    public HCaptcha addOnSuccessListener(OnSuccessListener<HCaptchaTokenResponse> listener) {
        successListeners.add(listener);
        return this;
    }

    public HCaptcha addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public HCaptcha setup(HCaptchaConfig config) {
        this.config = config;
        return this;
    }

    public HCaptcha verifyWithHCaptcha() {
        Handler handler = new Handler(Looper.getMainLooper());
        if (config == null || config.siteKey == null || config.siteKey.isEmpty()) {
            HCaptchaException error = new HCaptchaException("No site key set up");
            handler.post(() -> {
                for (OnFailureListener listener : failureListeners) {
                    listener.onFailure(error);
                }
            });
            return this;
        }
        HCaptchaTokenResponse response = new HCaptchaTokenResponse(UUID.randomUUID().toString());
        handler.post(() -> {
            for (OnSuccessListener<HCaptchaTokenResponse> listener : successListeners) {
                listener.onSuccess(response);
            }
        });
        return this;
    }
}

// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.tasks.OnSuccessListener (SDK not served
// to this build). Hears a successful verification.
package com.hcaptcha.sdk.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}

// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.tasks.OnFailureListener (SDK not served
// to this build). Hears a failed verification.
package com.hcaptcha.sdk.tasks;

import com.hcaptcha.sdk.HCaptchaException;

public interface OnFailureListener {

    void onFailure(HCaptchaException exception);
}

// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.HCaptchaException (SDK not served to
// this build). The error a failed verification hands to the failure listeners.
package com.hcaptcha.sdk;

public class HCaptchaException extends Exception {

    HCaptchaException(String message) {
        super(message);
    }
}

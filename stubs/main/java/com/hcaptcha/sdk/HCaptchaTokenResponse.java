// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.HCaptchaTokenResponse (SDK not served to
// this build; the captcha service cannot be reached here). Carries the token of one verification.
package com.hcaptcha.sdk;

public class HCaptchaTokenResponse {

    private final String tokenResult;

    HCaptchaTokenResponse(String tokenResult) {
        this.tokenResult = tokenResult;
    }

    public String getTokenResult() {
        return tokenResult;
    }
}

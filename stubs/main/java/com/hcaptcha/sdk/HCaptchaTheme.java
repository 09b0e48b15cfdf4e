// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.HCaptchaTheme (SDK not served to this
// build). The colour theme of the captcha widget.
package com.hcaptcha.sdk;

public enum HCaptchaTheme {
    LIGHT
}

// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.HCaptchaSize (SDK not served to this
// build). The size of the captcha widget.
package com.hcaptcha.sdk;

public enum HCaptchaSize {
    NORMAL
}

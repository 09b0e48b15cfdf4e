// Stand-in for the hCaptcha Android SDK's com.hcaptcha.sdk.HCaptchaConfig (SDK not served to this
// build). The settings the app passes to HCaptcha.setup.
package com.hcaptcha.sdk;

/**
 * Builder values go unchanged into the config, with unset ones left null;
 * HCaptcha.verifyWithHCaptcha reads only siteKey and fails when it is null or empty.
 */
public class HCaptchaConfig {

    final String siteKey;
    final HCaptchaSize size;
    final HCaptchaTheme theme;

    private HCaptchaConfig(String siteKey, HCaptchaSize size, HCaptchaTheme theme) {
        this.siteKey = siteKey;
        this.size = size;
        this.theme = theme;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String siteKey;
        private HCaptchaSize size;
        private HCaptchaTheme theme;

        public Builder siteKey(String siteKey) {
            this.siteKey = siteKey;
            return this;
        }

        public Builder size(HCaptchaSize size) {
            this.size = size;
            return this;
        }

        public Builder theme(HCaptchaTheme theme) {
            this.theme = theme;
            return this;
        }

        public HCaptchaConfig build() {
            return new HCaptchaConfig(siteKey, size, theme);
        }
    }
}

// Stand-in for play-services-ads'
// com.google.android.gms.ads.rewarded.ServerSideVerificationOptions: the ad service cannot be
// reached here. Names the user the ad network would report the reward for.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {

    private final String userId;

    private ServerSideVerificationOptions(String userId) {
        this.userId = userId;
    }

    public static class Builder {
        private String userId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId);
        }
    }
}

package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's SkuDetailsParams: the stand-in store has no details to ask for. */
public class SkuDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Both setters drop their argument, unlike the library's builder.
         */
        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}

// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt here): only the members smoquit calls.
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static class Builder {
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

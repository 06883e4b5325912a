// Stand-in for Google Mobile Ads' RequestConfiguration: the child-directed tag and content rating.
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    // Unspecified until set.
    private int tagForChildDirectedTreatment = -1;
    private String maxAdContentRating = "";

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment).setMaxAdContentRating(maxAdContentRating);
    }

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTagForChildDirectedTreatment(int tag) {
            configuration.tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            configuration.maxAdContentRating = rating;
            return this;
        }

        /**
         * Returns the builder's own object, so setters called after build still change it, whereas
         * the SDK builds a new configuration.
         */
        public RequestConfiguration build() {
            return configuration;
        }
    }
}

// Stand-in for Audience Network's load-ad configs and their builders: one for every kind of ad, keeping the listener.
package com.facebook.ads;

public final class LoadAdConfig<L extends AdListener> {
    L listener;

    public LoadAdConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Bid, cache flags, media cache flag and ad experience are all ignored here, while Audience
     * Network applies them.
     */
    public LoadAdConfig<L> withBid(String bid) {
        return this;
    }

    public LoadAdConfig<L> withCacheFlags(CacheFlag flags) {
        return this;
    }

    public LoadAdConfig<L> withMediaCacheFlag(NativeAdBase.MediaCacheFlag flag) {
        return this;
    }

    public LoadAdConfig<L> withAdExperience(AdExperienceType type) {
        return this;
    }

    public LoadAdConfig<L> build() {
        return this;
    }
}

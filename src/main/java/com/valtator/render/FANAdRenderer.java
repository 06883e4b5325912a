/*
 * Renders Audience Network bids for inline and blocking placements under the "facebook" key.
 * install registers one instance in both renderer maps. The inline render builds a native ad or a
 * banner AdView. It hands the FANAdController to the callback, then starts loading the ad with the
 * bid markup and the controller as listener. The binding function puts the view into the container
 * only when onAdLoaded fires. The blocking render builds an interstitial or rewarded video whose
 * binding shows the ad full screen once loaded. Companion holds static configuration shared by all
 * renders: the native view delegate and the legacy banner placement ids.
 */
package com.valtator.render;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtator.Nimbus;
import com.valtator.NimbusAd;
import com.valtator.NimbusError;
import com.valtator.internal.Component;
import com.facebook.ads.Ad;
import com.facebook.ads.AdExperienceType;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.RewardedVideoAd;

import java.util.Collection;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Renders Ad Markup for the INLINE and BLOCKING positions
 */
public final class FANAdRenderer implements Renderer, Renderer.Blocking, Component {
    /**
     * Lets the app supply its own view for a loaded native ad. Returning null falls back to the
     * default NativeAdView rendering.
     */
    public interface Delegate {
        @Nullable View customViewForRendering(@NonNull ViewGroup container, @NonNull NativeAd nativeAd);
    }

    public static final String FACEBOOK = "facebook";
    public static final Companion Companion = new Companion(null);
    /**
     * Read at each native bind, so a delegate set through Companion.setDelegate applies to any
     * native ad that loads afterwards.
     */
    public static volatile Delegate sDelegate;
    /**
     * Placement ids whose 50-high banners use the fixed 320x50 size. Null behaves like an empty
     * set.
     */
    public static Collection<String> legacyIds;

    public static final class Companion {
        private final boolean isLegacySize(NimbusAd ad) {
            Collection<String> ids = legacyIds;
            // A null collection means no placement is legacy.
            return ids != null ? ids.contains(ad.placementId()) : false;
        }

        @Nullable
        public final AdSize adSizeForNimbusAd(@NonNull NimbusAd ad) {
            Intrinsics.checkNotNullParameter(ad, "ad");
            // Only heights 50, 90 and 250 map to a size. For example, height 50 with a listed
            // placement id gives BANNER_320_50 and otherwise BANNER_HEIGHT_50; height 90 gives
            // BANNER_HEIGHT_90; height 300 gives null.
            int adHeight = ad.height();
            if (adHeight != 50) {
                return adHeight != 90 ?
                        adHeight != 250 ? null : AdSize.RECTANGLE_HEIGHT_250 : AdSize.BANNER_HEIGHT_90;
            } else return isLegacySize(ad) ? AdSize.BANNER_320_50 : AdSize.BANNER_HEIGHT_50;
        }

        public final void setDelegate(@Nullable FANAdRenderer.Delegate delegate) {
            sDelegate = delegate;
        }

        public final void setLegacyBannerPlacementIds(@Nullable Collection<String> ids) {
            legacyIds = ids;
        }

        private Companion() {
        }

        /**
         * Constructor taking the Kotlin default-constructor marker. The static Companion field is
         * created through it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * {@inheritDoc}
     */
    public @Override void install() {
        // The same instance serves both INLINE and BLOCKING lookups for the "facebook" key.
        INLINE.put(FACEBOOK, this);
        BLOCKING.put(FACEBOOK, this);
    }

    @Override
    public <T extends Renderer.Listener & NimbusError.Listener> void render(@NonNull NimbusAd nimbusAd, @NonNull ViewGroup viewGroup, @Nullable T callback) {
        Intrinsics.checkNotNullParameter(nimbusAd, "nimbusAd");
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        // Initializes the Audience Network SDK with the container's context the first time it is
        // needed.
        if (!AudienceNetworkAds.isInitialized(viewGroup.getContext()))
            AudienceNetworkAds.initialize(viewGroup.getContext());

        try {
            String adType = nimbusAd.type();
            // A null type makes the string switch throw NullPointerException. The catch below
            // reports that as a renderer error.
            switch (adType) {
                case "native": {
                    NativeAd nativeAd = new NativeAd(viewGroup.getContext(), nimbusAd.placementId());

                    FANAdController nativeController = new FANAdController(new FANAdController.ViewBinder((controller, ad) -> {
                        // Binds when the callback's ad is this native ad, or when this native ad
                        // already reports loaded.
                        if (Intrinsics.areEqual(nativeAd, ad) || nativeAd.isAdLoaded()) {
                            Delegate delegate = sDelegate;
                            View renderedView = null;
                            if (delegate != null) {
                                // The delegate gets the container and the ad first; the default
                                // NativeAdView is used only if it returns null.
                                renderedView = delegate.customViewForRendering(viewGroup, nativeAd);
                            }
                            if (renderedView == null) {
                                renderedView = NativeAdView.render(viewGroup.getContext(), nativeAd);
                            }

                            controller.view = renderedView;
                            // The rendered view fills the container.
                            viewGroup.addView(renderedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            return true;
                        }
                        return false;
                    }), nimbusAd);
                    // The caller receives the controller before loadAd is issued, so it can add
                    // listeners ahead of any load, click or impression callback. The view appears
                    // only later, when onAdLoaded runs this binding.
                    if (callback != null) {
                        callback.onAdRendered(nativeController);
                    }
                    // All media is cached with the load, the bid markup selects the ad, and the
                    // controller receives the network's callbacks.
                    nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                            .withBid(nimbusAd.markup())
                            .withAdListener(nativeController).build());
                    } break;
                case "static": {
                    // The banner size comes from the ad height through adSizeForNimbusAd, so a
                    // height other than 50, 90 or 250 passes a null size.
                    AdView adView = new AdView(viewGroup.getContext(), nimbusAd.placementId(), FANAdRenderer.Companion.adSizeForNimbusAd(nimbusAd));
                    FANAdController bannerController = new FANAdController(new FANAdController.ViewBinder((controller, ad) -> {
                        // Matches by placement id instead of by instance. A null ad compares as a
                        // null id.
                        if (Intrinsics.areEqual(adView.getPlacementId(), (ad != null ? ad.getPlacementId() : null))) {
                            controller.view = adView;
                            viewGroup.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            return true;
                        }

                        return false;
                    }), nimbusAd);
                    if (callback != null) {
                        callback.onAdRendered(bannerController);
                    }
                    // The controller is passed as the banner's listener, so onAdLoaded later runs
                    // the binding above.
                    adView.loadAd(adView.buildLoadAdConfig()
                            .withAdListener(bannerController)
                            .withBid(nimbusAd.markup())
                            .build());
                    } break;
                default:
                    // Types other than native and static are refused through the callback, with no
                    // controller created.
                    if (callback != null) {
                        callback.onError(new NimbusError(NimbusError.ErrorType.RENDERER_ERROR,
                                "Facebook ad not supported by this renderer", null));
                    }
            }

        } catch (Exception e) {
            // Any exception thrown while building or loading is reported to the callback as a
            // renderer error wrapping the cause.
            if (callback != null) {
                callback.onError(new NimbusError(NimbusError.ErrorType.RENDERER_ERROR,
                        "Error loading Facebook Ad", e));
            }
        }
    }

    @Override
    public @Nullable AdController render(@NonNull NimbusAd nimbusAd, @NonNull Activity activity) {
        Intrinsics.checkNotNullParameter(nimbusAd, "nimbusAd");
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (!AudienceNetworkAds.isInitialized(activity)) AudienceNetworkAds.initialize(activity);

        FANAdController controller = null;
        try {
            String adType = nimbusAd.type();
            switch (adType) {
                case "static": {
                    // A static blocking ad is shown as an interstitial.
                    InterstitialAd interstitialAd = new InterstitialAd(activity,
                            nimbusAd.placementId());
                    controller = new FANAdController(new FANAdController.ViewBinder((viewBinder, ad) -> {
                        // Shows only if the callback's ad is this interstitial and it reports
                        // loaded; show's result becomes the binding result.
                        if (Intrinsics.areEqual(interstitialAd, ad) && interstitialAd.isAdLoaded())
                        return interstitialAd.show();
                        return false;
                    }), nimbusAd);
                    // The load caches all assets and uses the bid markup. The controller is the
                    // listener, so dismissal destroys it.
                    interstitialAd.loadAd(interstitialAd
                            .buildLoadAdConfig()
                            .withAdListener(controller)
                            .withCacheFlags(CacheFlag.ALL)
                            .withBid(nimbusAd.markup()).build());
                } break;
                case "video": {
                    // A video blocking ad is shown as a rewarded video.
                    RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(activity,
                            nimbusAd.placementId());
                    controller = new FANAdController(new FANAdController.ViewBinder((viewBinder, ad) -> {
                        if (Intrinsics.areEqual(rewardedVideoAd, ad) && rewardedVideoAd.isAdLoaded())
                        return rewardedVideoAd.show();
                        return false;
                    }), nimbusAd);
                    rewardedVideoAd.loadAd(rewardedVideoAd
                            .buildLoadAdConfig()
                            .withAdExperience(AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL)
                            .withAdListener(controller)
                            .withBid(nimbusAd.markup())
                            .build());
                } break;
            }
        } catch (Exception e) {
            // Only a warning is logged; controller stays null, or holds whatever was assigned
            // before the exception.
            Nimbus.log(Log.WARN, "Error loading Facebook Ad");
        }
        return controller;
    }

    /**
     * Named form of the interstitial binding, holding the interstitial it shows.
     */
    static final class InterstitialBinding extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
        private final InterstitialAd interstitialAd;

        InterstitialBinding(InterstitialAd ad) {
            super(2);
            this.interstitialAd = ad;
        }

        public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
            Intrinsics.checkNotNullParameter(receiver, "$receiver");
            // Yields false unless the ad is this interstitial and it is loaded; otherwise yields
            // the result of show.
            return !Intrinsics.areEqual(this.interstitialAd, ad) || !this.interstitialAd.isAdLoaded() ? false : this.interstitialAd.show();
        }
    }

    /**
     * Named form of the rewarded-video binding, holding the video it shows.
     */
    static final class RewardedVideoBinding extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
        private final RewardedVideoAd rewardedVideoAd;

        RewardedVideoBinding(RewardedVideoAd ad) {
            super(2);
            this.rewardedVideoAd = ad;
        }

        public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
            Intrinsics.checkNotNullParameter(receiver, "$receiver");
            // Yields false unless the ad is this rewarded video and it is loaded; otherwise yields
            // the result of show.
            return !Intrinsics.areEqual(this.rewardedVideoAd, ad) || !this.rewardedVideoAd.isAdLoaded() ? false : this.rewardedVideoAd.show();
        }
    }

    /**
     * Named form of the banner binding, holding the AdView and the container it is added to.
     */
    static final class BannerBinding extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
        private final AdView adView;
        private final ViewGroup viewGroup;

        BannerBinding(AdView view, ViewGroup group) {
            super(2);
            this.adView = view;
            this.viewGroup = group;
        }

        public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
            boolean z;
            Intrinsics.checkNotNullParameter(receiver, "$receiver");
            // Matches the loaded ad by placement id; a null ad never matches a non-null placement
            // id.
            if (Intrinsics.areEqual(this.adView.getPlacementId(), ad != null ? ad.getPlacementId() : null)) {
                receiver.view = this.adView;
                this.viewGroup.addView(this.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                z = true;
            } else {
                z = false;
            }
            return Boolean.valueOf(z);
        }
    }

    /**
     * Named form of the native binding, holding the native ad and its container.
     */
    static final class NativeBinding extends Lambda<Boolean> implements Function2<FANAdController.ViewBinder, Ad, Boolean> {
        private final NativeAd nativeAd;
        private final ViewGroup viewGroup;

        NativeBinding(NativeAd ad, ViewGroup group) {
            super(2);
            this.nativeAd = ad;
            this.viewGroup = group;
        }

        public final Boolean invoke(FANAdController.ViewBinder receiver, Ad ad) {
            boolean z;
            Intrinsics.checkNotNullParameter(receiver, "$receiver");
            // Either condition suffices: the ad is this native ad, or this native ad already
            // reports loaded.
            if (Intrinsics.areEqual(this.nativeAd, ad) || this.nativeAd.isAdLoaded()) {
                FANAdRenderer.Delegate delegate = FANAdRenderer.sDelegate;
                View renderedView = null;
                if (delegate != null) {
                    // The delegate's view wins; a null result falls back to NativeAdView.render.
                    renderedView = delegate.customViewForRendering(this.viewGroup, this.nativeAd);
                }
                if (renderedView == null) {
                    renderedView = NativeAdView.render(this.viewGroup.getContext(), this.nativeAd);
                }
                receiver.view = renderedView;
                this.viewGroup.addView(renderedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                z = true;
            } else {
                z = false;
            }
            return Boolean.valueOf(z);
        }
    }
}

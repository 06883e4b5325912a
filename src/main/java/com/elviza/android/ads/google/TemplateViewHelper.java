/*
 * Builds a native ad view from one of two inflated templates and fills it from a Google Mobile Ads
 * NativeAd. The constructor inflates at once: layoutType 0 picks the small template and any other
 * value the medium one, but only layoutType 1 also gets a MediaView. bindNativeAd writes the ad's
 * text, rating and icon into those views, registers each with the NativeAdView, and attaches the
 * ad last. destroy frees the ad and the view.
 */
package com.elviza.android.ads.google;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

class TemplateViewHelper {
    private final int layoutType;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private MediaView mediaView;
    private TextView headlineView;
    private TextView storeView;
    private TextView bodyView;
    private Button ctaView;
    private ImageView iconView;
    private RatingBar ratingBar;

    public TemplateViewHelper(Context context, int layoutType){
        this.layoutType = layoutType;
        inflateLayout(context);
    }

    private void inflateLayout(Context context){
        int layoutId = layoutType == 0 ? R.layout.elviza_small_native_template : R.layout.elviza_medium_native_template;
        ViewGroup layout = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        nativeAdView = new NativeAdView(context);
        nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nativeAdView.addView(layout);

        headlineView = layout.findViewById(R.id.primary);
        storeView = layout.findViewById(R.id.secondary);
        bodyView = layout.findViewById(R.id.body);
        ratingBar = layout.findViewById(R.id.rating_bar);
        // Disabled so the bar only displays the ad's rating and cannot be changed by touch.
        ratingBar.setEnabled(false);
        ctaView = layout.findViewById(R.id.cta);

        // The icon view is made in code and fills the template's icon container.
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ViewGroup iconContainer = layout.findViewById(R.id.icon_container);
        iconContainer.addView(iconView);

        if(layoutType == 1){
            mediaView = new MediaView( context );
            mediaView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ViewGroup mediaContainer = layout.findViewById(R.id.media_view_container);
            mediaContainer.addView(mediaView);
        }
    }

    /**
     * Example: store "S" with advertiser "" gives true; any non-empty advertiser gives false.
     */
    private boolean isStoreOnly(NativeAd nativeAd){
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    public void destroy(){
        // nativeAd stays null until bindNativeAd runs, so destroying before binding frees only the
        // view.
        if(nativeAd != null){
            nativeAd.destroy();
        }
        if (nativeAdView != null){
            nativeAdView.destroy();
        }
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public void bindNativeAd(NativeAd nativeAd){
        this.nativeAd = nativeAd;
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();

        nativeAdView.setCallToActionView(ctaView);
        nativeAdView.setHeadlineView(headlineView);
        // mediaView is null for any layout other than type 1, so no media view is registered then.
        nativeAdView.setMediaView(mediaView);

        // The secondary line shows the store when there is no advertiser, else the advertiser,
        // else it stays empty.
        String secondaryText = "";
        storeView.setVisibility(View.VISIBLE);

        if (isStoreOnly(nativeAd)) {
            nativeAdView.setStoreView(storeView);
            secondaryText = store;
        } else if (!TextUtils.isEmpty(advertiser)) {
            nativeAdView.setAdvertiserView(storeView);
            secondaryText = advertiser;
        }

        headlineView.setText(headline);
        ctaView.setText(cta);
        // A positive rating replaces the secondary line: for 4.5 the store text is hidden and the
        // bar shows 4.5 of 5 stars. A null or zero rating shows the secondary text and hides the
        // bar.
        if (starRating != null && starRating > 0.0) {
            storeView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setMax(5);
            ratingBar.setRating(new Float(starRating));
            nativeAdView.setStarRatingView(ratingBar);
        } else {
            storeView.setText(secondaryText);
            storeView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        }

        if(icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(View.GONE);
        }

        // findViewById returns null when the template has no body view, and then the body text is
        // skipped.
        if(bodyView != null) {
            bodyView.setText(body);
            nativeAdView.setBodyView(bodyView);
        }

        // The ad is attached only after every asset view above has been registered.
        nativeAdView.setNativeAd(nativeAd);

    }
}

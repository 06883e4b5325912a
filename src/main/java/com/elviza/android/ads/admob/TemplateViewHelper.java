/*
 * Builds a Google Mobile Ads NativeAdView from one of two XML templates and fills it from a
 * NativeAd. The constructor inflates the layout and caches the asset views. bindNativeAd writes
 * the ad's text, rating and icon into them, registers them with the NativeAdView and attaches the
 * ad last. destroy releases both the ad and the view, and callers attach the view obtained from
 * getNativeAdView.
 */
package com.elviza.android.ads.admob;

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

public class TemplateViewHelper
{
    private NativeAdView nativeAdView;
    private NativeAd nativeAd;
    /**
     * 0 selects the small template. Any other value selects the medium template, but only 1 also
     * gets a media view.
     */
    private final int layoutType;
    private TextView headlineView, storeView, bodyView;
    private Button callToActionView;
    private RatingBar ratingBar;
    private ImageView iconView;
    private MediaView mediaView;

    public TemplateViewHelper(Context context, int layoutType)
    {
        this.layoutType = layoutType;
        inflateLayout(context);
    }

    private void inflateLayout(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = layoutType == 0 ? R.layout.elviza_small_native_template : R.layout.elviza_medium_native_template;
        // Inflated without a parent, then wrapped in a NativeAdView created in code that matches
        // the parent's width and wraps its content in height.
        ViewGroup layoutView = (ViewGroup) layoutInflater.inflate(layoutId, null);

        nativeAdView = new NativeAdView(context);
        nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nativeAdView.addView(layoutView);

        headlineView = layoutView.findViewById(R.id.primary);
        storeView = layoutView.findViewById(R.id.secondary);
        bodyView = layoutView.findViewById(R.id.body);
        ratingBar = layoutView.findViewById(R.id.rating_bar);
        // Disabled so the rating bar only displays a value and cannot be changed by touch.
        ratingBar.setEnabled(false);
        callToActionView = layoutView.findViewById(R.id.cta);

        // The icon ImageView is created in code and fills icon_container.
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup iconContainer = layoutView.findViewById(R.id.icon_container);
        iconContainer.addView(iconView);

        // For any layoutType other than 1, mediaView stays null and bindNativeAd registers a null
        // media view.
        if (layoutType == 1)
        {
            mediaView = new MediaView(context);
            mediaView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup mediaContainer = layoutView.findViewById(R.id.media_view_container);
            mediaContainer.addView(mediaView);
        }
    }

    /**
     * True only when the store is non-empty and the advertiser is empty or null. A store name with
     * no advertiser gives true; when both are set it gives false.
     */
    private boolean isStoreOnly(NativeAd ad)
    {
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    /**
     * The null checks allow destroy before any ad has been bound.
     */
    public void destroy()
    {
        if (nativeAd != null)
        {
            nativeAd.destroy();
        }
        if (nativeAdView != null)
        {
            nativeAdView.destroy();
        }
    }

    public NativeAdView getNativeAdView()
    {
        return nativeAdView;
    }

    public void bindNativeAd(NativeAd nativeAd)
    {
        // Kept so destroy can release the ad later.
        this.nativeAd = nativeAd;
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();

        NativeAdView adView = getNativeAdView();
        // Registering each asset view tells the NativeAdView which view shows which asset.
        adView.setCallToActionView(callToActionView);
        adView.setHeadlineView(headlineView);
        adView.setMediaView(mediaView);
        storeView.setVisibility(View.VISIBLE);

        // Stays empty when the ad has no store-only text and no advertiser.
        String secondaryText = "";

        // The store is shown only when no advertiser is present. When both are set, the advertiser
        // wins and storeView is registered as the advertiser view.
        if (isStoreOnly(nativeAd))
        {
            adView.setStoreView(storeView);
            secondaryText = store;
        } else if (!TextUtils.isEmpty(advertiser))
        {
            adView.setAdvertiserView(storeView);
            secondaryText = advertiser;
        }

        // Set the secondary view to be the star rating if available.
        headlineView.setText(headline);
        callToActionView.setText(cta);

        // A positive rating replaces the secondary text. For example, 4.5 shows 4.5 of 5 stars and
        // hides storeView. A null or 0 rating shows the text and hides the bar.
        if (starRating != null && starRating > 0)
        {
            storeView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setMax(5);
            // Converts the Double rating to the float RatingBar expects.
            ratingBar.setRating(new Float(starRating));
            adView.setStarRatingView(ratingBar);
        } else
        {
            storeView.setText(secondaryText);
            storeView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        }

        // A missing icon collapses the icon view rather than leaving an empty slot.
        if (icon != null)
        {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else
        {
            iconView.setVisibility(View.GONE);
        }

        // findViewById returns null when the inflated template has no body view, so the body is
        // then neither set nor registered.
        if (bodyView != null)
        {
            bodyView.setText(body);
            adView.setBodyView(bodyView);
        }

        // Called after every asset view is registered, so the ad is attached to a fully populated
        // view.
        adView.setNativeAd(nativeAd);
    }
}

/*
 * Builds an Android view for a Pangle feed ad: it inflates one of two templates, fills in the
 * title, description, source, icon, call-to-action and ad logo, and registers these views with the
 * ad so its clicks are reported. A template id of 0 picks the small template and returns right
 * after registration. Any other id picks the medium template and also fills a media area with
 * either a video view or the first ad image, chosen by image mode. For video, a listener puts the
 * cover image in place of the video once it completes or fails. Clicks from the SDK reach the
 * mediation listener through an interaction listener made for each view.
 */
package com.elviza.android.ads.pangle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationNativeAdListener;
import com.elviza.android.ads.Mediator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class used to create a Pangle ad view from the Pangle ad object.
 */
class PangleNativeAdHelper {

    private static final String TAG = "PangleMediatorNAD";

    public PangleNativeAdHelper() {
    }

    /**
     * Public entry point for showing the cover image. The video listener also calls it when
     * playback ends or fails.
     */
    public static void addCoverImage(FrameLayout imageContainer, FrameLayout.LayoutParams layoutParams, TTFeedAd feedAd) {
        loadCoverImage(imageContainer, layoutParams, feedAd);
    }

    /**
     * Does nothing when the ad has no valid video cover. Otherwise it downloads the cover in the
     * background and shows it when the download finishes. The new ImageView takes the caller's
     * layout params, so it fills the container the same way the video did.
     */
    private static void loadCoverImage(FrameLayout imageContainer, FrameLayout.LayoutParams layoutParams, TTFeedAd feedAd) {
        if (feedAd.getVideoCoverImage() != null && feedAd.getVideoCoverImage().isValid()) {
            ImageView image = new ImageView(imageContainer.getContext());
            image.setLayoutParams(layoutParams);
            try {
                DownloadBitmapTask bitmapTask = new DownloadBitmapTask(imageContainer.getContext()) {
                    @Override
                    public void onPostExecute(Bitmap bitmap) {
                        // Clears the container first, so the cover replaces the video view (or an
                        // earlier cover) rather than stacking on top of it.
                        imageContainer.removeAllViews();
                        image.setImageBitmap(bitmap);
                        imageContainer.addView(image);
                    }
                };
                // A malformed cover URL is only logged, and the container keeps whatever it held.
                bitmapTask.execute(new URL(feedAd.getVideoCoverImage().getImageUrl()));
            } catch (MalformedURLException e) {
                ChocolateLogger.e(TAG, "addCoverImage failed", e);
            }
        }
    }

    /**
     * Only completion and error change the UI. Both fall back to the cover image in the same media
     * container with the same params; the other callbacks just log.
     */
    private static TTFeedAd.VideoAdListener createVideoListener(FrameLayout imageContainer,
                                                                FrameLayout.LayoutParams layoutParams,
                                                                TTFeedAd feedAd) {
        return new TTFeedAd.VideoAdListener() {
            @Override
            public void onProgressUpdate(long current, long duration) {
                ChocolateLogger.i(TAG, "onProgressUpdate " + current + " | " + duration);
            }

            @Override
            public void onVideoAdComplete(TTFeedAd ad) {
                ChocolateLogger.i(TAG, "onVideoAdComplete");
                addCoverImage(imageContainer, layoutParams,feedAd);
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd ad) {
                ChocolateLogger.i(TAG, "onVideoAdContinuePlay");
            }

            @Override
            public void onVideoAdPaused(TTFeedAd ad) {
                ChocolateLogger.i(TAG, "onVideoAdPaused");
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd ad) {
                ChocolateLogger.i(TAG, "onVideoAdStartPlay");
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                ChocolateLogger.i(TAG, "onVideoError");
                addCoverImage(imageContainer, layoutParams, feedAd);
            }

            @Override
            public void onVideoLoad(TTFeedAd ad) {
                ChocolateLogger.i(TAG, "onVideoLoad");
            }
        };
    }

    /**
     * The template is inflated with no parent, so the caller must attach the returned view. The
     * title is always filled in. The description is filled in only for id 1. Source, icon, button
     * text and logo are each skipped when the ad gives none.
     */
    public static ViewGroup createNativeAdView(Context context,
                                               Mediator mediator,
                                               MediationNativeAdListener mediationNativeAdListener,
                                               TTFeedAd feedAd,
                                               int nativeTemplateLayoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For example, an id of 0 inflates the small template, and 1 or 2 inflate the medium one.
        // The view ids used below must exist in whichever template is inflated.
        ViewGroup nativeAdView = (ViewGroup) inflater.inflate(nativeTemplateLayoutId == 0
                ? R.layout.elviza_small_native_template : R.layout.elviza_medium_native_template, null);

        // Both lists go to registerViewForInteraction. Views in the first are text and controls,
        // and views in the second are the icon and media. The interaction listener treats a click
        // on either the same way.
        List<View> clickableViews = new ArrayList<>();
        List<View> creativeViews = new ArrayList<>();

        ChocolateLogger.i(TAG, "ad.getTitle() " + feedAd.getTitle());
        TextView titleView = nativeAdView.findViewById(R.id.primary);
        titleView.setText(feedAd.getTitle());
        clickableViews.add(titleView);

        // Only an id of exactly 1 fills the body text. Any other medium id leaves the template's
        // body view as it is.
        if(nativeTemplateLayoutId == 1) {
            ChocolateLogger.i(TAG, "ad.getDescription() " + feedAd.getDescription());
            TextView descriptionView = nativeAdView.findViewById(R.id.body);
            descriptionView.setText(feedAd.getDescription());
            clickableViews.add(descriptionView);
        }

        if (feedAd.getSource() != null) {
            ChocolateLogger.i(TAG, "ad.getSource() " + feedAd.getSource());
            TextView sourceView = nativeAdView.findViewById(R.id.ad_notification_view);
            sourceView.setText(feedAd.getSource());
            clickableViews.add(sourceView);
        }

        TTImage icon = feedAd.getIcon();
        // The icon is loaded asynchronously into a new ImageView. Its container is cleared first,
        // so only this icon is shown, and the icon counts as a creative view rather than a
        // clickable one.
        if (icon != null && icon.isValid()) {
            ChocolateLogger.i(TAG, "icon.getImageUrl() " + icon.getImageUrl() + " w: " + icon.getWidth() + " h: " + icon.getHeight());
            ImageView iconView = new ImageView(context);
            PangleImageHelper.loadImage(context, icon.getImageUrl(), iconView);
            FrameLayout layout = nativeAdView.findViewById(R.id.icon_container);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            layout.removeAllViews();
            layout.addView(iconView, params);
            creativeViews.add(iconView);
        }

        if (feedAd.getButtonText() != null) {
            ChocolateLogger.i(TAG, "ad.getButtonText() " + feedAd.getButtonText());
            Button cta = nativeAdView.findViewById(R.id.cta);
            cta.setText(feedAd.getButtonText());
            clickableViews.add(cta);
        }

        Bitmap adLogoBitmap = feedAd.getAdLogo();
        ChocolateLogger.i(TAG, "ad.getAdLogoView: " + feedAd.getAdLogoView() + " ad.getAdLogo: " + feedAd.getAdLogo());
        // With no logo bitmap, the privacy icon view keeps its template content and is not made
        // clickable.
        if(adLogoBitmap != null) {
            ImageView adLogoView = nativeAdView.findViewById(R.id.native_privacy_information_icon_image);
            adLogoView.setImageBitmap(adLogoBitmap);
            clickableViews.add(adLogoView);
        }

        // The small template has no media area, so its views are registered here and the media
        // steps below are skipped.
        if (nativeTemplateLayoutId == 0) {
            feedAd.registerViewForInteraction(nativeAdView, creativeViews, clickableViews, createInteractionListener(mediator, mediationNativeAdListener));
            return nativeAdView;
        }

        // The media container is cleared once, before either a video or an image is added. Any
        // other image mode leaves it empty, and the ad is still registered.
        FrameLayout mediaLayout = nativeAdView.findViewById(R.id.media_view_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mediaLayout.removeAllViews();

        // video image modes
        if(feedAd.getImageMode() == 5 ||
           feedAd.getImageMode() == 50) {

            View videoView = feedAd.getAdView();
            ChocolateLogger.i(TAG, "ad.getAdView (video): " + feedAd.getAdView());

            // A null video view leaves the media area empty.
            if(videoView != null) {
                // A View can have only one parent, and addView throws if it already has one, so
                // the video view is detached first. removeAllViews also drops any siblings it had
                // there. A failure is logged and the add is still attempted.
                if(videoView.getParent() != null && videoView.getParent() instanceof ViewGroup) {
                    try {
                        ((ViewGroup) videoView.getParent()).removeAllViews();
                    } catch (Exception e) {
                        ChocolateLogger.e(TAG, "", e);
                    }
                }
                // The listener is set before the view is added, so completion or error can later
                // swap the video for the cover in this same container.
                feedAd.setVideoAdListener(createVideoListener(mediaLayout, params, feedAd));
                creativeViews.add(videoView);
                mediaLayout.addView(videoView, params);
            }
        } else if (feedAd.getImageMode() == 3
                || feedAd.getImageMode() == 33) {

            // Only the first image in the list is used. An empty or null list, or an invalid first
            // image, leaves the media area empty.
            if (feedAd.getImageList() != null && !feedAd.getImageList().isEmpty()) {
                TTImage adImage = feedAd.getImageList().get(0);
                ChocolateLogger.i(TAG, "ad.getImage: " + adImage.getImageUrl() + " " + adImage.getWidth() + "/" + adImage.getHeight());
                if(adImage.isValid()) {
                    ImageView imageView = new ImageView(context);
                    PangleImageHelper.loadImage(context, adImage.getImageUrl(), imageView);
                    mediaLayout.addView(imageView, params);
                    creativeViews.add(imageView);
                }
            }
        }

        feedAd.registerViewForInteraction(nativeAdView, creativeViews, clickableViews, createInteractionListener(mediator, mediationNativeAdListener));

        return nativeAdView;
    }

    /**
     * A click on the content and a click on the creative both report the same onNativeAdClicked,
     * and a null listener makes clicks no-ops. onAdShow is empty, so impressions are not passed on
     * from here.
     */
    private static TTNativeAd.AdInteractionListener createInteractionListener(Mediator mediator,
                                                                              MediationNativeAdListener mediationNativeAdListener) {
        return new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                ChocolateLogger.i(TAG, "native onAdClicked.  view: " + view);
                if(mediationNativeAdListener != null) {
                    mediationNativeAdListener.onNativeAdClicked(mediator);
                }
            }
            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                ChocolateLogger.i(TAG, "native onAdCreativeClick.  view: " + view);
                if(mediationNativeAdListener != null) {
                    mediationNativeAdListener.onNativeAdClicked(mediator);
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {

            }
        };
    }
}

// Stand-in for the Pangle SDK's feed (native) ad: plain assets derived from the code id, a plain
// ad view, and clicks reported from the views registered for interaction.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

public class TTFeedAd implements TTNativeAd {

    private final Context context;
    private final String codeId;

    TTFeedAd(Context context, String codeId) {
        this.context = context;
        this.codeId = codeId;
    }

    public interface VideoAdListener {
        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoLoad(TTFeedAd ad);
    }

    public String getTitle() {
        return "Pangle " + codeId;
    }

    public String getDescription() {
        return "Native ad " + codeId;
    }

    public String getSource() {
        return "Advertiser " + codeId;
    }

    public String getButtonText() {
        return "Open " + codeId;
    }

    public TTImage getIcon() {
        return image("icon", 64);
    }

    public TTImage getVideoCoverImage() {
        return image("cover", 640);
    }

    public List<TTImage> getImageList() {
        return Collections.singletonList(image("image", 640));
    }

    /** Video mode: the media is the plain ad view. */
    public int getImageMode() {
        return 5;
    }

    public View getAdView() {
        return PlainAd.view(context, codeId);
    }

    public void setVideoAdListener(VideoAdListener listener) {
        // Only onVideoLoad is ever reported, and at once; no playback, progress or completion
        // callbacks follow as they would for a real video.
        listener.onVideoLoad(this);
    }

    public Bitmap getAdLogo() {
        Bitmap logo = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(PlainAd.COLOR);
        return logo;
    }

    public View getAdLogoView() {
        ImageView view = new ImageView(context);
        view.setImageBitmap(getAdLogo());
        return view;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> creativeViews, List<View> clickViews,
                                           AdInteractionListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        for (View view : creativeViews) {
            view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
        }
        // Show is reported at once on registration, where the real SDK waits until the ad is
        // actually on screen.
        listener.onAdShow(this);
    }

    private TTImage image(String name, int size) {
        return new TTImage(size, size, "file:///pangle/" + codeId + "/" + name + ".png");
    }
}

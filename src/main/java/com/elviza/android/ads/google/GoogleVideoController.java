/*
 * Plays one IMA preroll ad inside an ExoPlayer view and reports its lifecycle to a
 * GooglePrerollAdListener. The constructor merges custom targeting into the ad tag URL and creates
 * the player view. setUpPlayer then builds the IMA loader, media source and player, and must run
 * before playAd. IMA ad and error events return through the static dispatch methods into the
 * handlers, which keep the adDisplayed, paused and adError flags. Completion, a start after an
 * error, and detaching from the window all end in release, which tears the player down.
 */
package com.elviza.android.ads.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.ChocolateLogger;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.URLEncoder;
import java.util.Iterator;

@SuppressLint("ViewConstructor")
class GoogleVideoController extends RelativeLayout {

    private static final String TAG = "PrerollView";

    private String appName;
    private String adTagUrl;
    private String adId;

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private ImaAdsLoader adsLoader;

    private GooglePrerollAdListener adListener;

    private boolean adDisplayed;
    private boolean paused;
    private boolean adError;

    public GoogleVideoController(Context context, String url, String adId, GooglePrerollAdListener adListener, AdRequest request) {
        super(context);

        this.adId = adId;
        this.adListener = adListener;

        // Concatenating with an empty string keeps appName non-null; a null app name becomes the
        // text "null" in the user agent.
        this.appName = "" + request.getAppName();

        adTagUrl = buildAdTagUrl(url, request);

        playerView = new PlayerView(getContext());
        RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        playerView.setLayoutParams(params);
    }

    /**
     * adsLoader is null until setUpPlayer assigns it, which happens before the media source
     * factory that calls this is created.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        // Every ad configuration uses the same IMA loader.
        return adsLoader;
    }

    /**
     * Adds the request's custom targeting to the cust_params value of the ad tag. Pairs are joined
     * with %3D and %26, the encoded = and &, because cust_params is a query string nested inside
     * one parameter. Only values are URL-encoded, and keys with a null value are skipped. On any
     * exception the url as it stands is returned without the targeting.
     */
    private String buildAdTagUrl(String url, AdRequest request) {
        try {
            if (request.getCustomTargeting() != null && request.getCustomTargeting().length() > 0) {
                StringBuilder customTargets = new StringBuilder();
                Iterator<String> iterator = request.getCustomTargeting().keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = request.getCustomTargeting().optString(key, null);
                    if (value != null) {
                        if (customTargets.length() > 0)
                            customTargets.append("%26");
                        customTargets.append(key).append("%3D").append(URLEncoder.encode(value, "UTF-8"));
                        ChocolateLogger.i(TAG, "addCustomTargeting: " + key + "=" + value);
                    }
                }

                // Example: targeting {a: "x y"} gives a%3Dx+y; for
                // "...?iu=1&cust_params=k%3Dv&env=vp" it goes in before "&env", giving
                // cust_params=k%3Dv%26a%3Dx+y&env=vp. If cust_params is last it is appended at the
                // end, and without cust_params "&cust_params=a%3Dx+y" is added.
                String paramKey = "cust_params=";
                int start = url.indexOf(paramKey);
                if (start != -1) {

                    StringBuilder urlBuilder = new StringBuilder(url);
                    start += paramKey.length();
                    int end = urlBuilder.indexOf("&", start);
                    if (end != -1) {
                        urlBuilder.insert(end, "%26" + customTargets.toString());
                        return urlBuilder.toString();
                    } else {
                        return urlBuilder.toString() + "%26" + customTargets.toString();
                    }
                } else {
                    url += ("&" + paramKey + customTargets.toString());
                }
            }
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "addCustomParams: ", ex);
        }
        return url;
    }

    /**
     * Completion is reported only when no ad error was seen; views are removed and the player
     * released in both cases.
     */
    private void handleAdCompleted() {
        adDisplayed = false;
        if (!adError)
            adListener.onPrerollAdCompleted(this, adId);
        ChocolateLogger.i(TAG, "adCompleted.  isAdError?: " + adError);
        removeAllViews();
        release();
    }

    /**
     * Static entry points for the IMA listeners built in setUpPlayer; they forward to the private
     * handlers.
     */
    public static void dispatchAdError(GoogleVideoController googleVideoController, AdErrorEvent adErrorEvent) {
        googleVideoController.handleAdErrorEvent(adErrorEvent);
    }

    public static void dispatchAdEvent(GoogleVideoController googleVideoController, AdEvent adEvent) {
        googleVideoController.handleAdEvent(adEvent);
    }

    private void handleAdErrorEvent(AdErrorEvent adErrorEvent) {
        ChocolateLogger.e(TAG, "handleAdErrorEvent: " + adErrorEvent.getError().toString());
        // Setting adError suppresses the later shown and completed callbacks, so after a failure
        // the listener hears neither.
        adError = true;
        adListener.onPrerollAdFailed(this, adId, 3);
    }

    private void handleAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            case LOADED:
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                adListener.onPrerollAdLoaded(this, adId);
                break;
            case STARTED:
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                handleAdStarted();
                break;
            case TAPPED:
                ChocolateLogger.i(TAG, "Event: " + adEvent.getType());
                adListener.onPrerollAdClicked(this, adId);
                break;
            case COMPLETED:
            case ALL_ADS_COMPLETED:
                ChocolateLogger.i(TAG, "Event : " + adEvent.getType());
                // release runs again after handleAdCompleted; the second call finds player null
                // and only clears the view's player.
                handleAdCompleted();
                release();
                break;
            default:
                break;
        }
    }

    private void handleAdStarted() {
        // adDisplayed is set even after an error; if adError is already set the ad is torn down
        // instead of reported as shown.
        adDisplayed = true;
        if (!adError)
            adListener.onPrerollAdShown(this, adId);
        else {
            ChocolateLogger.e(TAG, "Ad Playback Error");
            removeAllViews();
            release();
        }
    }

    public void release() {
        try {
            // The null check makes release repeatable: the first call detaches and frees the
            // loader and player and nulls player, and later calls only clear the view. The loader
            // is detached from the player before either is released.
            if (player != null) {
                adsLoader.setPlayer(null);
                adsLoader.release();
                playerView.setPlayer(null);
                player.release();
                player = null;
                ChocolateLogger.i(TAG, "Player released");
            }
            playerView.setPlayer(null);
        } catch (Exception ex) {
            ChocolateLogger.e(TAG, "destroy", ex);
        }
    }

    /**
     * pause and resume act only while an ad is displayed and read the paused flag without changing
     * it; onWindowFocusChanged owns that flag.
     */
    public void pause() {
        if (player != null && adDisplayed && !paused) {
            ChocolateLogger.i(TAG, "player pause");
            player.pause();
        }
    }

    /**
     * setUpPlayer must run first; player is null before it and after release.
     */
    public void playAd() {
        player.setPlayWhenReady(true);
        ChocolateLogger.i(TAG, "playAd");
    }

    public void setUpPlayer()
    {
        // The view is added here, so setUpPlayer should be called once per controller; adding a
        // view that already has a parent throws.
        addView(playerView);

        ImaAdsLoader.Builder imaAdsLoaderBuilder = new ImaAdsLoader.Builder(getContext());
        adsLoader = imaAdsLoaderBuilder
                .setAdEventListener(new com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(com.google.ads.interactivemedia.v3.api.AdEvent adEvent) {
                        dispatchAdEvent(GoogleVideoController.this, adEvent);
                    }
                })
                .setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        dispatchAdError(GoogleVideoController.this, adErrorEvent);
                    }
                })
                .build();

        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), appName));

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(defaultDataSourceFactory);
        // Each ad configuration gets the shared loader, and the player view supplies the ad
        // overlay.
        mediaSourceFactory.setAdsLoaderProvider(adsConfiguration -> getAdsLoader(adsConfiguration));
        mediaSourceFactory.setAdViewProvider(playerView);

        // The content is a bundled asset that the ad tag plays in front of; only the ad's events
        // are reported.
        Uri contentUri = Uri.parse("file:///android_asset/vpaid_blankvideo.mp4");
        Uri adTagUri = Uri.parse(adTagUrl);
        MediaItem mediaItem = new MediaItem.Builder().setUri(contentUri).setAdTagUri(adTagUri).build();

        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(getContext());
        player = playerBuilder
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        playerView.setPlayer(player);
        playerView.setUseController(false);


        // The loader is attached to the player before the media item is set and prepared.
        adsLoader.setPlayer(player);
        player.setMediaItem(mediaItem);
        player.prepare();
    }

    public void resume() {
        if (player != null && adDisplayed && paused) {
            ChocolateLogger.i(TAG, "player resume");
            player.play();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChocolateLogger.i(TAG, "onDetachedFromWindow");
        // Detaching from the window frees the player even if the ad never completed.
        release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        ChocolateLogger.i(TAG, "onWindowFocusChanged hasFocus:" + hasWindowFocus + " isPaused: " + paused + " isAdDisplayed: " + adDisplayed);
        if (hasWindowFocus) {
            // The flag changes only after resume or pause is called, since both check its old
            // value; flipping it first would make them do nothing.
            if (adDisplayed && paused) {
                resume();
                paused = false;
            }
        } else {
            if (adDisplayed && !paused) {
                pause();
                paused = true;
            }
        }
    }
}

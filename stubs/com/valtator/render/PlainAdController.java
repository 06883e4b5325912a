// Stand-in for the Nimbus SDK's own ad controllers: a plain view of the ad that reports its impression, clicks and video end.
package com.valtator.render;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtator.NimbusAd;
import com.valtator.internal.NimbusTaskManager;

final class PlainAdController extends BaseAdController implements View.OnAttachStateChangeListener, Runnable {
    /** A video plays for this long once started, then reports COMPLETED. */
    private static final int VIDEO_MILLIS = 15 * 1000;

    /** True while a video has not played to its end. */
    private boolean video;
    private TextView view;

    PlainAdController(NimbusAd ad, ViewGroup container, boolean video) {
        this.video = video;
        view = new TextView(container.getContext());
        view.setText("Nimbus\n" + ad.markup());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(video ? 0xFF6A1B9A : 0xFF00796B);
        view.setOnClickListener(v -> dispatchAdEvent(AdEvent.CLICKED));
        view.addOnAttachStateChangeListener(this);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void start() {
        if (video && view != null) {
            NimbusTaskManager.getMain().removeCallbacks(this);
            NimbusTaskManager.getMain().postDelayed(this, VIDEO_MILLIS);
        }
    }

    @Override
    public void stop() {
        NimbusTaskManager.getMain().removeCallbacks(this);
    }

    @Override
    public void run() {
        video = false;
        dispatchAdEvent(AdEvent.COMPLETED);
    }

    @Override
    public void destroy() {
        if (view != null) {
            stop();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
            dispatchAdEvent(AdEvent.DESTROYED);
        }
    }

    /** The impression is reported once the view is first shown, after the caller has added its listeners. */
    @Override
    public void onViewAttachedToWindow(View v) {
        v.removeOnAttachStateChangeListener(this);
        NimbusTaskManager.getMain().post(() -> {
            if (view != null) {
                dispatchAdEvent(AdEvent.IMPRESSION);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}

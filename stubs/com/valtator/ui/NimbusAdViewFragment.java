// Stand-in for the Nimbus SDK's NimbusAdViewFragment: a plain full-screen dialog that renders the ad and has a close button.
package com.valtator.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;
import com.valtator.render.AdController;
import com.valtator.render.AdEvent;
import com.valtator.render.Renderer;
import com.valtator.render.StaticAdRenderer;
import com.valtator.render.VideoAdRenderer;

import java.util.ArrayList;
import java.util.Collection;

public class NimbusAdViewFragment extends DialogFragment implements Renderer.Listener, AdController.Listener {
    private NimbusAd ad;
    private final Collection<AdController.Listener> listeners = new ArrayList<>();
    private AdController controller;
    private boolean dismissOnComplete;
    private int closeButtonDelay;

    public static NimbusAdViewFragment forNimbusAd(NimbusAd ad) {
        NimbusAdViewFragment fragment = new NimbusAdViewFragment();
        fragment.ad = ad;
        fragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        return fragment;
    }

    public void addListeners(Collection<AdController.Listener> listeners) {
        this.listeners.addAll(listeners);
    }

    public void setDismissOnComplete(boolean dismissOnComplete) {
        this.dismissOnComplete = dismissOnComplete;
    }

    /** The close button shows this many milliseconds after the ad. */
    public void setCloseButtonDelay(int closeButtonDelay) {
        this.closeButtonDelay = closeButtonDelay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        Renderer renderer = "video".equals(ad.type()) ? new VideoAdRenderer() : new StaticAdRenderer();
        renderer.render(ad, root, this);
        Button close = new Button(requireContext());
        close.setText("Close");
        close.setVisibility(View.INVISIBLE);
        close.setOnClickListener(v -> dismiss());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        root.postDelayed(() -> close.setVisibility(View.VISIBLE), closeButtonDelay);
        return root;
    }

    @Override
    public void onAdRendered(AdController controller) {
        this.controller = controller;
        controller.listeners().addAll(listeners);
        controller.listeners().add(this);
        controller.start();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        if (adEvent == AdEvent.COMPLETED && dismissOnComplete) {
            dismiss();
        }
    }

    @Override
    public void onError(NimbusError error) {
        dismiss();
    }

    /** Closing the dialog ends the ad. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (controller != null) {
            controller.destroy();
        }
    }
}

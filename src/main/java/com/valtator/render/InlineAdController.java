/*
 * Keeps one inline slot refreshed on a timer. The controller holds its container weakly and
 * requests ads through the manager with itself as listener. It renders each response into the
 * container through AdResponseRenderer, becoming the listener of every rendered child controller.
 * Attach, response, error and exposure callbacks all post this Runnable to the main handler, and
 * run decides what to do. ts records the last request, render or impression. A new request is made
 * only once the refresh interval has elapsed and the current ad is absent or at least partly
 * exposed. start and stop toggle the started flag and the pending posts.
 */
package com.valtator.render;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;

import com.valtator.Nimbus;
import com.valtator.NimbusAdManager;
import com.valtator.NimbusError;
import com.valtator.android.nimbus.R;
import com.valtator.internal.NimbusTaskManager;
import com.valtator.request.NimbusRequest;
import com.valtator.request.NimbusResponse;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Auto-updating INLINE {@link com.valtator.render.AdController}
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class InlineAdController extends BaseAdController implements AdController.Listener, NimbusAdManager.Listener, Runnable {
    /**
     * Performs each refresh request, with this controller as the response listener.
     */
    public final NimbusAdManager manager;
    /**
     * The app's listener: it receives each response before rendering, and errors when at most one
     * controller listener is registered.
     */
    public final NimbusAdManager.Listener caller;
    /**
     * Added to every rendered child controller, so the app's listeners receive the child's events.
     */
    public final Collection<AdController.Listener> listeners;
    /**
     * Milliseconds between refreshes, never below 20000.
     */
    public final int refreshInterval;
    /**
     * Held weakly; run destroys this controller once the container has been collected.
     */
    public final WeakReference<ViewGroup> container;
    public final NimbusRequest request;

    /**
     * The currently rendered child. It is null before the first render and after the child reports
     * DESTROYED.
     */
    public AdController controller;
    /**
     * Pending results set by the manager callbacks and consumed by the next run.
     */
    public NimbusError error;
    public NimbusResponse response;
    public int volume;

    /**
     * Set when a refresh was due but the ad was not exposed. The next measurement with any
     * exposure then posts run.
     */
    public boolean updateOnExposure;

    /** uptime in milliseconds of the last ad request, render or impression */
    public long ts;

    public InlineAdController(
            @NonNull NimbusAdManager manager,
            @NonNull NimbusRequest request,
            @NonNull NimbusAdManager.Listener listener,
            @NonNull ViewGroup container,
            int refreshIntervalSeconds) {
        this.manager = manager;
        this.request = request;
        this.caller = listener;
        this.listeners = new CopyOnWriteArrayList<>();
        this.container = new WeakReference<>(container);
        if (refreshIntervalSeconds < 20) Nimbus.log(Log.WARN,
                "Cannot set a refresh interval for less than 20 seconds; defaulting to 20 seconds");
        // The seconds value is clamped to at least 20 and converted to milliseconds: 10 gives
        // 20000, 45 gives 45000.
        this.refreshInterval = Math.max(refreshIntervalSeconds, 20) * 1000;
        this.updateOnExposure = false;
        container.addOnAttachStateChangeListener(this);
        // If the container is already attached, the attach handler runs now and posts the first
        // run.
        if (ViewCompat.isAttachedToWindow(container)) onViewAttachedToWindow(container);
    }

    @Override
    public Collection<AdController.Listener> listeners() {
        return listeners;
    }

    @Override
    public @Nullable View getView() {
        return container.get();
    }

    @Override
    public void start() {
        started = true;
        if (controller != null) {
            controller.start();
            // An ad already exists, so the next refresh is scheduled from ts instead of requesting
            // at once.
            scheduleUpdate(this);
        } else run(); // no ad yet; load the first one
    }

    @Override
    public void stop() {
        // Removing the pending run stops the refresh timer; started stays false until start.
        NimbusTaskManager.getMain().removeCallbacks(this);
        started = false;
        if (controller != null) controller.stop();
    }

    @Override
    public void destroy() {
        // Cancels pending runs before tearing down the child, so no refresh starts afterwards.
        NimbusTaskManager.getMain().removeCallbacks(this);
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        ViewGroup container = this.container.get();
        if (container != null) {
            container.setTag(R.id.nimbus_inline_controller, null);
            container.removeOnAttachStateChangeListener(this);
        }
        // Drops the weak reference, so any run that is still in flight finds no container.
        this.container.clear();
        dispatchAdEvent(AdEvent.DESTROYED);
    }

    @Override
    public void setVolume(@IntRange(from = 0, to = 100) int volume) {
        this.volume = volume;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public float getDuration() {
        // Without a child, reports the refresh interval in milliseconds.
        return controller != null ? controller.getDuration() : refreshInterval;
    }

    @Override
    public void onMeasured(int percentageExposed, @NonNull Rect rect) {
        // Only the first exposed measurement after a deferred refresh posts a run; clearing the
        // flag stops repeated posts.
        if (updateOnExposure && percentageExposed > 0) {
            updateOnExposure = false;
            NimbusTaskManager.getMain().post(this);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        super.onViewAttachedToWindow(view);
        // Posting instead of running inline lets the attach callback finish first.
        NimbusTaskManager.getMain().post(this);
    }

    @Override
    public void onAdEvent(AdEvent event) {
        // An impression after the interval has elapsed restarts the timer. For example, with a
        // 30000 ms interval and ts at 0, an impression at 31000 sets ts to 31000 and schedules the
        // next run 30000 ms later.
        if (event == AdEvent.IMPRESSION && SystemClock.uptimeMillis() - ts > refreshInterval) {
            // impression after the refresh interval has passed; restart the refresh timer
            ts = SystemClock.uptimeMillis();
            scheduleUpdate(this);
        } else if (event == AdEvent.DESTROYED) {
            // The child destroyed itself, for example after an error, so the next due run requests
            // a new ad.
            controller = null;
        }
    }

    @Override
    public void onAdRendered(AdController controller) {
        this.controller = controller;
        // This controller and the app's listeners follow the child's events, so impressions and
        // destruction reach onAdEvent.
        controller.listeners().add(this);
        this.controller.listeners().addAll(listeners);
        // Rendering restarts the refresh timer a full interval out.
        ts = SystemClock.uptimeMillis();
        scheduleUpdate(this);
    }

    @Override
    public void onAdResponse(NimbusResponse response) {
        this.response = response;
        // Handling is deferred to run on the main thread.
        NimbusTaskManager.getMain().post(this);
    }

    @Override
    public void onError(NimbusError nimbusError) {
        this.error = nimbusError;
        NimbusTaskManager.getMain().post(this);
    }

    @Override
    public void run() {
        // A destroyed controller ignores posts that were queued before destroy.
        if (state == AdState.DESTROYED) return;

        if (error != null) {
            // With more than one listener the error is dispatched to them; otherwise it goes to
            // the caller.
            if (listeners.size() > 1) dispatchError(error);
            else caller.onError(error);
            // A no-bid restarts the full interval. Other errors keep the old ts, so the scheduled
            // run can fire at once if the interval has already elapsed.
            if (error.errorType == NimbusError.ErrorType.NO_BID) ts = SystemClock.uptimeMillis();
            scheduleUpdate(this);
            error = null;
        }

        ViewGroup container = this.container.get();
        // The weak reference was cleared, meaning the container is gone, so this controller
        // reports an error and shuts itself down.
        if (container == null) {
            dispatchError(new NimbusError(NimbusError.ErrorType.CONTROLLER_ERROR,
                    "ViewGroup not valid; did you forget to call destroy() on this AdController", null));
            destroy();
            return;
        }

        // Not started or detached: nothing happens now; start or a later attach posts again.
        if (!started || !ViewCompat.isAttachedToWindow(container)) return;

        if (!container.hasWindowFocus()) {
            // Without window focus, the work is deferred until the container's next pre-draw.
            OneShotPreDrawListener.add(container, this);
        } else if (response != null) {
            caller.onAdResponse(response);
            response.companionAds(request.getCompanionAds());
            // The old child is destroyed before the new response renders into the same container.
            if (controller != null) {
                controller.destroy();
                controller = null;
            }
            AdResponseRenderer.render(response, this.container.get(), this);
            response = null;
        } else if (SystemClock.uptimeMillis() - ts >= refreshInterval && (controller == null || exposure > 0)) {
            ts = SystemClock.uptimeMillis();
            Nimbus.log(Log.INFO, "Refreshing Nimbus ad for position: " + request.position);
            manager.makeRequest(this.container.get().getContext(), request, this);
        } else updateOnExposure = true;
    }

    public static void scheduleUpdate(InlineAdController c) {
        // The delay is the remaining interval, floored at 0. For example, with a 30000 ms interval
        // and ts at 10000, a call at 25000 waits 15000 ms, and a call at 45000 posts with no
        // delay.
        NimbusTaskManager.getMain().postDelayed(c, Math.max(0, c.refreshInterval - (SystemClock.uptimeMillis() - c.ts)));
    }
}

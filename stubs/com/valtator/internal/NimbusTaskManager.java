// Stand-in for the Nimbus SDK's NimbusTaskManager: the main-looper handler, and a "background" executor that also runs there.
package com.valtator.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class NimbusTaskManager {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = new AbstractExecutorService() {
        @Override
        public void execute(Runnable command) {
            main.post(command);
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }
    };

    public static ExecutorService getBackground() {
        return background;
    }

    public static Handler getMain() {
        return main;
    }
}

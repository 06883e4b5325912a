// Stand-in for the Nimbus SDK's entry point: keeps the loggers and hands log messages to them.
package com.valtator;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Nimbus {
    public interface Logger {
        void log(int logLevel, String message);
    }

    private static final Collection<Logger> loggers = new CopyOnWriteArrayList<>();

    public static void initialize(Context context, String publisherKey, String apiKey) {
        log(Log.INFO, "Nimbus initialized for " + publisherKey);
    }

    public static void addLogger(Logger logger) {
        loggers.add(logger);
    }

    public static void setTestMode(boolean enabled) {
        log(Log.INFO, "Nimbus test mode: " + enabled);
    }

    public static void log(int logLevel, String message) {
        for (Logger logger : loggers) {
            logger.log(logLevel, message);
        }
    }
}

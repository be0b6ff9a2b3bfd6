package com.selsatix.CrashingReport;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Logs an uncaught exception through Crashlytics, then hands it on to the handler it replaced.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashReportHandler(Context context) {
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Crashlytics.logException(throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

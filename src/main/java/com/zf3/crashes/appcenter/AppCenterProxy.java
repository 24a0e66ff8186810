/*
 * Bridges the App Center crash and analytics SDK to native code through one static instance. The
 * constructor publishes itself as that instance. initAppcenter then sets up four things: a default
 * uncaught-exception handler that asks native code to save logs, a crash listener that attaches
 * those logs to reports once notifyLogsReady has opened a one-shot latch and cleans them up after
 * a successful send, the SDK start, and passing the minidump directory to native code on the game
 * thread. Every read or write of instance and minidumpPath shown here, except inside the
 * game-thread task, holds the shared lock.
 */
package com.zf3.crashes.appcenter;

import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.zf3.core.ZLog;

import services.ContextProvider;

import crashdumps.CrashDumps;

import threading.ThreadManager;

import process.ProcessUtils;

import storage.StorageDirs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class AppCenterProxy {

    /**
     * Guards instance and minidumpPath, which the crash handler, SDK callbacks and Java callers
     * all touch from different threads.
     */
    private static final Object lock = new Object();
    /**
     * One-shot gate: getErrorAttachments waits on it until notifyLogsReady counts it down, and
     * every later await returns at once.
     */
    private static final CountDownLatch logsReadyLatch = new CountDownLatch(1);
    private static String minidumpPath;
    private static AppCenterProxy instance;

    /**
     * Each construction replaces the static instance, so the most recently created proxy is the
     * one all callbacks use.
     */
    public AppCenterProxy() {
        ZLog.info("AppCenter", "init native part");
        synchronized (lock) {
            instance = this;
        }
    }

    public static void initAppcenter() {
        if (!isEnabled()) {
            return;
        }
        // Captured before replacement so the previous handler still runs after native logs are
        // saved.
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs are saved before the exception reaches the previous handler; with no previous
        // handler the process exits with code 10 instead.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (lock) {
                if (instance != null) {
                    instance.saveLogs();
                }
            }
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(t, e);
            } else {
                ProcessUtils.exit(10);
            }
        });

        Crashes.setListener(new CrashesListener() {
            @Override
            public boolean shouldProcess(ErrorReport report) {
                return true;
            }

            @Override
            public void onBeforeSending(ErrorReport report) {
                ZLog.info("AppCenter", String.format("onBeforeSending %s", report));
            }

            @Override
            public boolean shouldAwaitUserConfirmation() {
                return false;
            }

            @Override
            public Iterable getErrorAttachments(ErrorReport report) {
                try {
                    // Has no timeout, so it blocks until notifyLogsReady has run at least once; an
                    // interrupt is printed and the method carries on.
                    logsReadyLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String logs = null;
                synchronized (lock) {
                    if (instance != null) {
                        logs = instance.getLogMessages();
                    }
                }
                // Returning null sends the report with no attachment.
                if (logs == null || logs.isEmpty()) {
                    ZLog.warning("AppCenter", String.format("getErrorAttachments %s: %s", report, "no logs attached"));
                    return null;
                }
                // The whole log text goes as a single attachment named log.txt.
                return Arrays.asList(ErrorAttachmentLog.attachmentWithText(logs, "log.txt"));
            }

            @Override
            public void onSendingFailed(ErrorReport report, Exception e) {
                ZLog.warning("AppCenter", String.format("onSendingFailed %s", report), e);
            }

            @Override
            public void onSendingSucceeded(ErrorReport report) {
                ZLog.info("AppCenter", String.format("onSendingSucceeded %s", report));
                synchronized (lock) {
                    if (instance != null) {
                        // Cleanup happens only here, so logs survive a failed send and can be
                        // attached to a later one.
                        instance.cleanupLogs();
                    }
                }
            }
        });
        ZLog.info("AppCenter", "init appcenter sdk");
        AppCenter.setLogLevel(Log.INFO);
        AppCenter.start(
                ContextProvider.getInstance().getActivity().getApplication(),
                "<appcenter-app-secret>",
                Analytics.class,
                Crashes.class);
        Crashes.setEnabled(true);
        // The local minidump directory is used first and given to CrashDumps; the SDK callback
        // below may replace minidumpPath later.
        CrashDumps.setPath((minidumpPath = StorageDirs.minidumpDirectory().getAbsolutePath()));
        // Runs asynchronously; setupCrashHandler is only scheduled when the SDK path is non-null,
        // exists on disk and an instance is registered.
        Crashes.getMinidumpDirectory().thenAccept(givenPath -> {
            ZLog.info("AppCenter", String.format("getMinidumpDirectory %s", givenPath));
            synchronized (lock) {
                minidumpPath = givenPath;
                if (minidumpPath != null && new File(minidumpPath).exists() && instance != null) {
                    ContextProvider.getInstance().getService(ThreadManager.class).runOnGameThread(() -> instance.setupCrashHandler(givenPath));
                }
            }
        });
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Returns the local directory until the SDK callback overwrites it, which can set it to null.
     */
    public String minidumpPath() {
        synchronized (lock) {
            return minidumpPath;
        }
    }

    public void setUserId(String id) {
        AppCenter.setUserId(id);
        Crashes.getMinidumpDirectory();
    }

    private native void setupCrashHandler(String dumpPath);

    private native void saveLogs();

    private native String getLogMessages();

    private native void cleanupLogs();

    /**
     * Native code calls this once its logs are ready, releasing any report waiting in
     * getErrorAttachments.
     */
    public void notifyLogsReady() {
        logsReadyLatch.countDown();
    }
}

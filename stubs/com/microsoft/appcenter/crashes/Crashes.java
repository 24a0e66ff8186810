// Stand-in for AppCenter Crashes (a crash reporting service, not rebuilt).
package com.microsoft.appcenter.crashes;

import android.app.Application;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

import java.io.File;

/**
 * Keeps the listener, reports its minidump folder and runs the listener's steps for a crash
 * report it is handed.
 */
public class Crashes {
	private static CrashesListener listener;
	private static boolean enabled = true;
	private static File minidumpDirectory;

	public static synchronized void start(Application application) {
		File directory = new File(application.getFilesDir(), "error/minidump");
		directory.mkdirs();
		minidumpDirectory = directory;
	}

	public static synchronized void setListener(CrashesListener crashesListener) {
		listener = crashesListener;
	}

	/** Enables or disables sending reports. */
	public static synchronized void setEnabled(boolean enable) {
		enabled = enable;
	}

	/** The minidump directory: null until started. */
	public static synchronized AppCenterFuture<String> getMinidumpDirectory() {
		return new AppCenterFuture<String>(minidumpDirectory == null ? null : minidumpDirectory.getAbsolutePath());
	}

	/** Runs the listener's steps for the report and sends it; false when it is not sent. */
	public static boolean sendErrorReport(ErrorReport report) {
		CrashesListener crashesListener;
		synchronized (Crashes.class) {
			if (!enabled || minidumpDirectory == null || listener == null) {
				return false;
			}
			crashesListener = listener;
		}
		if (!crashesListener.shouldProcess(report) || crashesListener.shouldAwaitUserConfirmation()) {
			return false;
		}
		Iterable<ErrorAttachmentLog> attachments = crashesListener.getErrorAttachments(report);
		crashesListener.onBeforeSending(report);
		report.sent(attachments);
		crashesListener.onSendingSucceeded(report);
		return true;
	}
}

// Stand-in for AppCenter's crash report: the crashed thread and error, and what was sent with it.
package com.microsoft.appcenter.crashes.model;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

public class ErrorReport {
	private final String threadName;
	private final Throwable throwable;
	private Iterable<ErrorAttachmentLog> attachments;

	public ErrorReport(Thread thread, Throwable throwable) {
		this.threadName = thread.getName();
		this.throwable = throwable;
	}

	public synchronized void sent(Iterable<ErrorAttachmentLog> sentAttachments) {
		attachments = sentAttachments;
	}

	/** The attachments it was sent with, null for none. */
	public synchronized Iterable<ErrorAttachmentLog> getAttachments() {
		return attachments;
	}

	@Override
	public String toString() {
		return "ErrorReport{" + threadName + ", " + throwable + "}";
	}
}

// Stand-in for AppCenter's crash listener: the steps a crash report goes through before it is sent.
package crashlistener;

import attachments.ErrorAttachment;

import reports.ErrorReport;

public interface CrashesListener {
	boolean shouldProcess(ErrorReport report);

	boolean shouldAwaitUserConfirmation();

	Iterable<ErrorAttachment> getErrorAttachments(ErrorReport report);

	void onBeforeSending(ErrorReport report);

	void onSendingFailed(ErrorReport report, Exception e);

	void onSendingSucceeded(ErrorReport report);
}

// Stand-in for AppCenter's error attachment: a named text file sent with a crash report.
package attachments;

public class ErrorAttachment {
	private final String text;
	private final String fileName;

	private ErrorAttachment(String text, String fileName) {
		this.text = text;
		this.fileName = fileName;
	}

	public static ErrorAttachment attachmentWithText(String text, String fileName) {
		return new ErrorAttachment(text, fileName);
	}

	public String getText() {
		return text;
	}

	public String getFileName() {
		return fileName;
	}
}

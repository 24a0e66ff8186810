package process;

/**
 * Ends the app's process.
 */
public class ProcessUtils {
	public static void exit(int code) {
		System.exit(code);
	}
}

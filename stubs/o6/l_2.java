// Stand-in for the PlayOn audio-ad kit's log settings (an ad service, not rebuilt).
package o6;

public class l_2 {
	/** Log levels. */
	public enum a_2 {
		Debug
	}
}

package a9;

/**
 * Posted on the event bus when Firebase hands over a new messaging token.
 */
public class TokenEvent {
	public final String token;

	public TokenEvent(String token) {
		this.token = token;
	}
}

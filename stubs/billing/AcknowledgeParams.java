// Stand-in for the Google Play Billing library's parameters of a purchase acknowledge request.
package billing;

public class AcknowledgeParams {
	private final String token;

	AcknowledgeParams(String token) {
		this.token = token;
	}

	public static Builder b() {
		return new Builder();
	}

	public static class Builder {
		private String token;

		public Builder b(String token) {
			this.token = token;
			return this;
		}

		public AcknowledgeParams a() {
			return new AcknowledgeParams(token);
		}
	}
}

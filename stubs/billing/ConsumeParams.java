// Stand-in for the Google Play Billing library's parameters of a purchase consume request.
package billing;

public class ConsumeParams {
	private final String token;

	ConsumeParams(String token) {
		this.token = token;
	}

	public String getPurchaseToken() {
		return token;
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

		public ConsumeParams a() {
			return new ConsumeParams(token);
		}
	}
}

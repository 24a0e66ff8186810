// Stand-in for the Google Play Billing library's parameters of a billing config request.
package billing;

public class ProductParams {
	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		public ProductParams a() {
			return new ProductParams();
		}
	}
}

// Stand-in for Amplitude's revenue.
package x;

public class q_2 {
	String productId;
	double price;

	/** Sets the product id. */
	public q_2 c(String productId) {
		this.productId = productId;
		return this;
	}

	/** Sets the price. */
	public q_2 b(double price) {
		this.price = price;
		return this;
	}
}

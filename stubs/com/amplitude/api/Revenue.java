// Stand-in for Amplitude's revenue.
package com.amplitude.api;

public class Revenue {
	String productId;
	double price;

	/** Sets the product id. */
	public Revenue setProductId(String productId) {
		this.productId = productId;
		return this;
	}

	/** Sets the price. */
	public Revenue setPrice(double price) {
		this.price = price;
		return this;
	}
}

// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the pricing cache handler.
package unnamed;

public class eg extends dk {
	public eg(db store, ei cache) {
	}
}

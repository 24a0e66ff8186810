// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): a store listener that runs the purchase executor.
package unnamed;

public class ib implements db.Listener {
	public ib(ic execute) {
	}
}

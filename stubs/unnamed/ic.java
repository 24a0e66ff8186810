// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the purchase executor.
package unnamed;

public class ic {
	public ic(hu mode, he storage, ia statuses, ju clock, db payments) {
	}
}

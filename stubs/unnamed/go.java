// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the grant validation handler.
package unnamed;

public class go extends dk {
	public go(db store, ia statuses, gs shared) {
	}
}

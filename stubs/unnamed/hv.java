// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the purchase validation handler.
package unnamed;

public class hv extends dk {
	public hv(hu mode, ic execute, he storage, gd grants, String packageName, db payments) {
	}
}

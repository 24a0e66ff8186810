// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the grant reader.
package unnamed;

public class gd {
	public gd(dd sessionId, db payments) {
	}
}

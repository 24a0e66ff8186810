// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the validation mode.
package unnamed;

public class hu {
	public static final hu a = new hu();
}

// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the store listener that tells the pricing handler.
package unnamed;

public class ej implements db.Listener {
	public ej(el handler) {
	}
}

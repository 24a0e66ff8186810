// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the shared settings.
package unnamed;

public class gs {
}

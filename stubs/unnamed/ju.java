// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the stable clock.
package unnamed;

public class ju {
}

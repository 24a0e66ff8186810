// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the session id.
package unnamed;

public class dd {
}

// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the server communicator.
package unnamed;

public class dp {
}

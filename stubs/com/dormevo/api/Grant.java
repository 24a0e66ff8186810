// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the grant a purchase gives.
package com.dormevo.api;

public class Grant {
}

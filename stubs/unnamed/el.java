// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the pricing handler.
package unnamed;

import com.dormevo.api.Grant;

public class el extends dk {
	public el(dp communicator, db store, ei cache, Grant grant, long time) {
	}
}

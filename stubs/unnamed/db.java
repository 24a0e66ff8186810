// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the payments store, itself a handler; it keeps its listeners.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class db extends dk {
	public final List<Listener> listeners = new ArrayList<Listener>();

	/** Told of the store's changes. */
	public interface Listener {
	}

	public void a(Listener listener) {
		listeners.add(listener);
	}
}

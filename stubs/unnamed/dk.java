// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): an intent handler; it keeps the intents it is handed.
package unnamed;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class dk {
	public final List<Intent> intents = new ArrayList<Intent>();

	public void a(Intent intent) {
		intents.add(intent);
	}
}

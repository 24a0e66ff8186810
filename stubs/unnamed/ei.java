// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): a table on the kit's database.
package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

public class ei {
	public ei(SQLiteOpenHelper dbHelper) {
	}
}

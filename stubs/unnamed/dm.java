// Stand-in for the pricing kit's internals that PricingService builds (an older billing path, not rebuilt): the container of the kit's parts, one per service.
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormevo.api.Grant;

public class dm {
	public static final String a = "PricingService";
	private static dm instance;
	private final SQLiteOpenHelper dbHelper;
	private final db store = new db();
	private final dp communicator = new dp();
	private final gs shared = new gs();
	private final ju clock = new ju();

	private dm(Context context) {
		dbHelper = new SQLiteOpenHelper(context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Makes the container for a starting service; a() returns it from then on. */
	public static dm b(Context context) {
		instance = new dm(context);
		return instance;
	}

	public static dm a() {
		return instance;
	}

	public static dd c(Context context) {
		return new dd();
	}

	public static long f() {
		return System.currentTimeMillis();
	}

	/** Starts the kit's work: nothing runs in this stand-in. */
	public static void m() {
	}

	/** Stops the kit's work. */
	public static void n() {
	}

	public SQLiteOpenHelper g() {
		return dbHelper;
	}

	public db h() {
		return store;
	}

	public dp d() {
		return communicator;
	}

	public Grants e() {
		return new Grants();
	}

	public gs k() {
		return shared;
	}

	public ju i() {
		return clock;
	}

	/** Gives the grant the user holds. */
	public static class Grants {
		public Grant c() {
			return new Grant();
		}
	}
}

/*
 * An Android Service that builds a set of handler objects in onCreate and registers each under an
 * integer id, then routes every start intent to the handler whose id the intent carries. intentFor
 * puts that id in the intentHandlerId extra, and onStartCommand looks it up in the handler map.
 * Android runs onCreate before onStartCommand, so the map is filled before the first dispatch.
 * onDestroy calls dm.n before the platform's own teardown.
 */
package com.dormevo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.util.Log;

import com.dormevo.api.Grant;

import java.util.HashMap;
import java.util.Map;

import unnamed.db;
import unnamed.dd;
import unnamed.dk;
import unnamed.dm;
import unnamed.dp;
import unnamed.eg;
import unnamed.ei;
import unnamed.ej;
import unnamed.el;
import unnamed.gd;
import unnamed.go;
import unnamed.gs;
import unnamed.hb;
import unnamed.he;
import unnamed.hu;
import unnamed.hv;
import unnamed.ia;
import unnamed.ib;
import unnamed.ic;
import unnamed.ju;

public class PricingService extends Service {
	
	// Our intent handler identifiers
	public static int HANDLER_ID_1 = 1;
	/**
	 * Of these ids, onCreate registers handlers for 1, 3, 4, 5 and 6; an intent carrying 2 or any
	 * other unregistered id is logged and dropped by onStartCommand.
	 */
	public static int HANDLER_ID_2 = 2;
	public static int HANDLER_ID_3 = 3;
	public static int HANDLER_ID_4 = 4;
	public static int HANDLER_ID_5 = 5;
	public static int HANDLER_ID_6 = 6;

	/**
	 * Helper method to make intents for this service
	 */
	public static Intent intentFor(Context context, int intent) {
		// For example, intentFor(ctx, HANDLER_ID_4) starts this service and onStartCommand
		// dispatches the intent to the handler registered under 4.
		Intent serviceIntent = new Intent(context, PricingService.class);
		serviceIntent.putExtra("intentHandlerId", intent);
		return serviceIntent;
	}

	/**
	 * Keyed by handler id and filled only in onCreate; registering the same id twice would keep
	 * only the later handler.
	 */
	private Map<Integer, dk> handlers;
	private dm container;
	private db store;

	@Override
	public void onCreate() {
		super.onCreate();

		this.container = dm.b(this);
		this.handlers = new HashMap<Integer, dk>();

		SQLiteOpenHelper dbHelper = container.g();
		
		store = container.h();
		
		dp communicator = container.d();
		db dataStore = store;
		
		Grant grant = this.container.e().c();
		long true_FakeTime = dm.f();

		ei cacheData = new ei(dbHelper);
		el pricingIntentHandler = new el(communicator, dataStore, cacheData, grant, true_FakeTime);
		registerHandler(HANDLER_ID_1, pricingIntentHandler);
		eg pricingCacheIntentHandler = new eg(dataStore, cacheData);
		registerHandler(HANDLER_ID_5, pricingCacheIntentHandler);
		// pricingIntentHandler must be built before this line, because it is wrapped in the ej
		// object handed to store.
		store.a(new ej(pricingIntentHandler));

		registerHandler(HANDLER_ID_3, container.h());

		dd sessionId = dm.c(this);
		db payments = store;
		String packageName = getPackageName();

		gs shared = container.k();

		ju stableClock = dm.a().i();
		ia statuses = new ia(dbHelper);
		he storage = new he(dbHelper);
		// The same execute, storage and statuses instances are shared by the objects passed to
		// payments and by the handler registered under HANDLER_ID_4.
		ic execute = new ic(hu.a, storage, statuses, stableClock, payments);
		payments.a(new ib(execute));
		payments.a(new hb(execute));

		gd gr = new gd(sessionId, payments);

		go grantValidator = new go(dataStore, statuses, shared);
		registerHandler(HANDLER_ID_6, grantValidator);

		hv validate = new hv(hu.a, execute, storage, gr, packageName, payments);
		registerHandler(HANDLER_ID_4, validate);
		
		dm.m();
		String d = dm.a;
	}

	private void registerHandler(int id, dk handler) {
		handlers.put(id, handler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android passes a null intent when it restarts a sticky service, so that case skips
		// dispatch and still returns START_STICKY.
		if (intent != null) {
			// -1 is the default when the extra is missing, so -1 can never serve as a handler id.
			int handlerId = intent.getIntExtra("intentHandlerId", -1);
			if (handlerId != -1) {
				dk handler = handlers.get(handlerId);
				if (handler != null) {
					handler.a(intent);
				} else {
					Log.w(dm.a, "IntentHandler not found intentHandlerId=" + handlerId);
				}
			} else {
				Log.w(dm.a, "Intent missing intentHandlerId");
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onDestroy() {
        dm.n();
        super.onDestroy();
    }
}

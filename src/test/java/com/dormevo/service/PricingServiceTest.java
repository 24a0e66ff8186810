/*
 * Robolectric tests for PricingService.onStartCommand with intents built by intentFor. They check
 * that the result is START_STICKY, which intent is recorded in the intents list the test reads,
 * and what is logged under the given tag for an unknown id, a missing id and a null intent.
 */
package com.dormevo.service;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import unnamed.dm;

@RunWith(RobolectricTestRunner.class)
public class PricingServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startIntentReachesTheHandlerRegisteredUnderItsIdAndTheServiceIsSticky() {
		PricingService service = Robolectric.setupService(PricingService.class);
		Intent forStore = PricingService.intentFor(context, PricingService.HANDLER_ID_3);

		// The first start, with HANDLER_ID_3, must return START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(forStore, 0, 1));
		service.onStartCommand(PricingService.intentFor(context, PricingService.HANDLER_ID_1), 0, 2);

		// Only the HANDLER_ID_3 intent may appear in the list; the HANDLER_ID_1 start must not add
		// to it.
		assertEquals(List.of(forStore), dm.a().h().intents);
	}

	@Test
	public void unknownAndMissingIdsAreLoggedAndANullIntentIsIgnored() {
		PricingService service = Robolectric.setupService(PricingService.class);
		service.onStartCommand(PricingService.intentFor(context, PricingService.HANDLER_ID_2), 0, 1);
		service.onStartCommand(new Intent(context, PricingService.class), 0, 2);
		// A null intent must still return START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(dm.a);
		// Exactly two lines are expected, so the null intent must log nothing.
		assertEquals(2, logs.size());
		assertEquals("IntentHandler not found intentHandlerId=2", logs.get(0).msg);
		assertEquals("Intent missing intentHandlerId", logs.get(1).msg);
		// Neither the unknown id nor the missing id may add an intent to the list.
		assertEquals(List.of(), dm.a().h().intents);
	}
}

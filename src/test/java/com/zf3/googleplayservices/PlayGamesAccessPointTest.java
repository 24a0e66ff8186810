/*
 * Drives Play Games sign-in through PlayGamesAccessPointAccessor with CtrApp started, while
 * ShadowAccessor records each sign-in callback in heard as handle:result. start puts the chosen
 * API client list into the build config before building the activity, then makes an accessor with
 * handle 42 and clears heard. answerSignIn answers whatever sign-in screen the activity started.
 * finish cleans up the accessor, destroys the activity unless a test already did, and restores the
 * static client list for later tests.
 */
package com.zf3.googleplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.zaldelix.ctr.CtrApp;
import com.zf.zbuild.ZBuildConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import services.ContextProvider;

/** Play Games sign-in from the started CtrApp, as the engine drives it through the Accessor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayGamesAccessPointTest.ShadowAccessor.class)
public class PlayGamesAccessPointTest {
	static final List<String> heard = new ArrayList<String>();
	/**
	 * The list from the build config, kept so it can be put back after a test replaces it.
	 */
	private static final List<String> BUILT_CLIENTS = ZBuildConfig.GooglePlayGamesApiClient;
	private ActivityController<CtrApp> controller;
	private PlayGamesAccessPointAccessor accessor;

	@Implements(PlayGamesAccessPointAccessor.class)
	public static class ShadowAccessor {
		@Implementation
		protected void onSignInCompleted(long nativeHandle, boolean signedIn) {
			heard.add(nativeHandle + ":" + signedIn);
		}
	}

	/** Answers the sign-in screen that the sign-in showed, the way the host hands on its result. */
	public static void answerSignIn(Activity app, int resultCode) {
		// Idles first so that a sign-in screen posted to the main looper has been started before
		// the test looks for it.
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
		// No screen means nothing asked to sign in, as when no API client was built, so there is
		// nothing to answer.
		if (screen != null) {
			shadowOf(app).receiveResult(screen.intent, resultCode, null);
			ShadowLooper.idleMainLooper();
		}
	}

	private CtrApp start(List<String> clients) {
		// Lets one test start the app several times, as the client loop does, by finishing the
		// previous run first.
		if (controller != null) {
			finish();
		}
		// Set before the activity is built so that startup reads this list.
		ZBuildConfig.GooglePlayGamesApiClient = clients;
		controller = Robolectric.buildActivity(CtrApp.class).setup();
		accessor = new PlayGamesAccessPointAccessor(42);
		// Cleared after startup, so heard holds only callbacks the test itself caused.
		heard.clear();
		return controller.get();
	}

	private static PlayGamesAccessPoint accessPoint() {
		return ContextProvider.getInstance().getService(PlayGamesAccessPoint.class);
	}

	@After
	public void finish() {
		accessor.cleanup();
		// A test that destroys the activity itself must not have it destroyed a second time.
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
		controller = null;
		ZBuildConfig.GooglePlayGamesApiClient = BUILT_CLIENTS;
	}

	@Test
	public void signInIsHeardByTheEngine() {
		CtrApp app = start(BUILT_CLIENTS);
		assertFalse(accessor.signedIn());
		accessor.signIn();
		answerSignIn(app, Activity.RESULT_OK);
		assertEquals(Arrays.asList("42:true"), heard);
		assertTrue(accessor.signedIn());
		assertEquals("local_player", accessor.playerId());
	}

	@Test
	public void signOutLeavesNoPlayer() {
		CtrApp app = start(BUILT_CLIENTS);
		// Before any sign-in the player id is empty, not null.
		assertEquals("", accessor.playerId());
		accessor.signIn();
		answerSignIn(app, Activity.RESULT_OK);
		accessor.signOut();
		ShadowLooper.idleMainLooper();
		assertFalse(accessor.signedIn());
		assertEquals("", accessor.playerId());
	}

	@Test
	public void aCancelledSignInScreenReachesTheHelperAndTheEngine() {
		CtrApp app = start(BUILT_CLIENTS);
		accessor.signIn();
		answerSignIn(app, Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList("42:false"), heard);
		assertFalse(accessor.signedIn());
	}

	@Test
	public void stopDisconnectsAndTheNextStartReconnects() {
		CtrApp app = start(BUILT_CLIENTS);
		accessor.signIn();
		answerSignIn(app, Activity.RESULT_OK);
		// Stopping the activity disconnects. Starting it again reconnects without answering a new
		// sign-in screen and reports success a second time.
		controller.pause().stop();
		assertFalse(accessor.signedIn());
		controller.start();
		ShadowLooper.idleMainLooper();
		assertTrue(accessor.signedIn());
		assertEquals(Arrays.asList("42:true", "42:true"), heard);
	}

	@Test
	public void destroyStopsEventHandling() {
		start(BUILT_CLIENTS);
		PlayGamesAccessPoint accessPoint = accessPoint();
		// The access point listens on the default EventBus while the activity lives and stops once
		// the activity is destroyed.
		assertTrue(EventBus.getDefault().isRegistered(accessPoint));
		controller.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(accessPoint));
	}

	@Test
	public void apiClientsResolveFromTheBuildConfig() {
		// GAMES 1: the games API alone; SNAPSHOT 9: games and saved games, in either order.
		String[][] withClients = {{"GAMES"}, {"SNAPSHOT"}, {"SNAPSHOT", "GAMES"}};
		for (String[] clients : withClients) {
			CtrApp app = start(Arrays.asList(clients));
			accessor.signIn();
			answerSignIn(app, Activity.RESULT_OK);
			GoogleApiClient apiClient = accessPoint().getApiClient();
			assertTrue(apiClient.hasConnectedApi(Games.API));
			// Drive must be connected exactly when saved games were asked for: {"GAMES"} gives
			// false, while {"SNAPSHOT"} and {"SNAPSHOT", "GAMES"} give true.
			assertEquals(clients.length > 1 || clients[0].equals("SNAPSHOT"), apiClient.hasConnectedApi(Drive.API));
		}
		// None 0: no client is built, so there is nothing to sign in with.
		List<List<String>> withNone = Arrays.asList(null, new ArrayList<String>(), Arrays.asList("LEADERBOARDS"));
		// A null list, an empty list and one naming only LEADERBOARDS all leave getApiClient null,
		// so sign-in does nothing.
		for (List<String> clients : withNone) {
			CtrApp app = start(clients);
			accessor.signIn();
			answerSignIn(app, Activity.RESULT_OK);
			assertNull(accessPoint().getApiClient());
			assertFalse(accessor.signedIn());
		}
	}
}

/*
 * Exercises FacebookManager through a started CtrApp and the login activity result.
 * ShadowFacebookManager replaces each native callback so that it appends a line, prefixed with the
 * manager's handle, to the shared engine list. Tests create managers through create so cleanup
 * reaches each one. They answer the login screen through loginAnswers and read callbacks through
 * reported, which runs the main looper first. The SDK session is logged out before each test, so
 * no login carries over.
 */
package com.zf3.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.zaldelix.ctr.CtrApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** FacebookManager as the engine drives it, from the started app to its native callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookManagerTest.ShadowFacebookManager.class)
public class FacebookManagerTest {
	/**
	 * Static because the shadow is a static nested class and cannot reach the test's instance
	 * fields; cleared before each test.
	 */
	static final List<String> engine = new ArrayList<String>();
	private final List<FacebookManager> managers = new ArrayList<FacebookManager>();
	private ShadowActivity app;

	@Implements(FacebookManager.class)
	public static class ShadowFacebookManager {
		@Implementation
		protected void selfDataUpdated(long handle, FacebookManager.UserData data) {
			engine.add(handle + " self " + data.id + " " + data.name + " " + data.hasPicture + " " + data.friends);
		}

		@Implementation
		protected void userDataUpdated(long handle, FacebookManager.UserData data) {
			engine.add(handle + " user " + data.id + " " + data.name);
		}

		@Implementation
		protected void userDataRequestFailed(long handle, String error) {
			engine.add(handle + " request failed: " + error);
		}

		@Implementation
		protected void onLoggedIn(long handle, boolean restored, String userId, String[] performed, String[] declined) {
			engine.add(handle + " logged in " + restored + " " + userId + " " + Arrays.toString(performed)
					+ " " + Arrays.toString(declined));
		}

		@Implementation
		protected void onProfileLoaded(long handle, String userId, String name) {
			engine.add(handle + " profile " + userId + " " + name);
		}

		@Implementation
		protected void onLogInFailed(long handle, String reason) {
			engine.add(handle + " login failed: " + reason);
		}

		@Implementation
		protected void onLogInCanceled(long handle) {
			engine.add(handle + " login canceled");
		}
	}

	@Before
	public void start() {
		// Logs out first so a session granted in an earlier test is not restored by the next
		// manager.
		LoginManager.getInstance().logOut();
		engine.clear();
		app = shadowOf(Robolectric.buildActivity(CtrApp.class).setup().get());
	}

	@After
	public void cleanup() {
		// Reaches every manager made through create, whether or not the test already cleaned it
		// up.
		for (FacebookManager manager : managers) {
			manager.cleanup();
		}
	}

	private FacebookManager create(long handle) {
		FacebookManager manager = new FacebookManager(handle);
		managers.add(manager);
		return manager;
	}

	/** The login screen answers through the activity's result, as the SDK's would. */
	private void loginAnswers(FacebookManager manager, int resultCode, Intent data) {
		manager.login(new String[] {"public_profile", "user_friends"});
		// The login must start an activity for result with the SDK's login action; that same
		// intent is then answered as the result.
		Intent asked = app.getNextStartedActivityForResult().intent;
		assertEquals(LoginManager.ACTION_LOGIN, asked.getAction());
		app.receiveResult(asked, resultCode, data);
	}

	private List<String> reported() {
		// Lets callbacks posted to the main looper run, then copies and clears the list, so each
		// call returns only what arrived since the previous one.
		ShadowLooper.idleMainLooper();
		List<String> calls = new ArrayList<String>(engine);
		engine.clear();
		return calls;
	}

	@Test
	public void loginGrantsTheAskedPermissionsAndIsRestoredByTheNextManager() {
		FacebookManager manager = create(7);
		// A fresh manager with no saved session reports nothing.
		assertEquals(Arrays.asList(), reported());
		loginAnswers(manager, Activity.RESULT_OK, null);
		// A new login reports restored false for user 1, with both asked permissions granted and
		// none declined, followed by the profile.
		assertEquals(Arrays.asList("7 logged in false 1 [public_profile, user_friends] []", "7 profile 1 Local User"),
				reported());

		// A second manager finds the existing session and reports it with restored true, under its
		// own handle 8.
		create(8);
		assertEquals(Arrays.asList("8 logged in true 1 [public_profile, user_friends] []", "8 profile 1 Local User"),
				reported());

		// After logout no session remains, so manager 9 reports nothing.
		manager.logout();
		create(9);
		assertEquals(Arrays.asList(), reported());
	}

	@Test
	public void cancelAndErrorOfTheLoginReachTheEngine() {
		FacebookManager manager = create(7);
		loginAnswers(manager, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("7 login canceled"), reported());
		// An OK result that carries an error extra is reported as a failure with the extra's text,
		// not as a login.
		loginAnswers(manager, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "Network down"));
		assertEquals(Arrays.asList("7 login failed: Network down"), reported());
	}

	@Test
	public void requestsAreAnsweredForTheSignedInUser() {
		FacebookManager manager = create(7);
		loginAnswers(manager, Activity.RESULT_OK, null);
		reported();

		manager.requestCurrentUserData();
		// The signed-in user's own data has no picture and an empty friends list.
		assertEquals(Arrays.asList("7 self 1 Local User false []"), reported());
		manager.requestUserData("1");
		assertEquals(Arrays.asList("7 user 1 Local User"), reported());
		manager.batchRequestUsersData(new String[] {"1", "42"});
		// A batch answers each id separately and in order: id 1 succeeds and the unknown id 42
		// fails with its own message.
		assertEquals(Arrays.asList("7 user 1 Local User", "7 request failed: Object with ID '42' does not exist."),
				reported());
	}

	@Test
	public void everyRequestWithoutALoginFailsWithItsMessage() {
		FacebookManager manager = create(7);
		manager.requestCurrentUserData();
		manager.requestUserData("1");
		manager.batchRequestUsersData(new String[] {"1", "2"});
		String failed = "7 request failed: You should login before making any requests.";
		// Without a login each request fails once, the batch included, so three calls give three
		// failures rather than one per batch id.
		assertEquals(Arrays.asList(failed, failed, failed), reported());
	}

	@Test
	public void callbacksPendingAtCleanupReachTheEngineWithHandleZero() {
		FacebookManager manager = create(7);
		loginAnswers(manager, Activity.RESULT_OK, null);
		reported();
		manager.requestUserData("1");
		// Cleanup comes before the looper runs, so the pending answer is still delivered, but
		// under handle 0.
		manager.cleanup();
		assertEquals(Arrays.asList("0 user 1 Local User"), reported());
	}

	@Test
	public void sdkSettingsRoundTrip() {
		FacebookManager manager = create(7);
		// Each setting is turned off and then on again, showing that the getter follows the setter
		// both ways.
		manager.setAutoLogAppEventsEnabled(false);
		manager.setAdvertiserIDCollectionEnabled(false);
		assertFalse(manager.isAutoLogAppEventsEnabled());
		assertFalse(manager.isAdvertiserIDCollectionEnabled());
		manager.setAutoLogAppEventsEnabled(true);
		manager.setAdvertiserIDCollectionEnabled(true);
		assertTrue(manager.isAutoLogAppEventsEnabled());
		assertTrue(manager.isAdvertiserIDCollectionEnabled());
	}
}

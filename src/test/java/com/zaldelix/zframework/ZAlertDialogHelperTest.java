/*
 * Tests ZAlertDialogHelper.showTextPopup, which shows an AlertDialog once the main looper runs and
 * passes the answer to alertDialogCallback on the game thread. The dialog takes a title, a
 * message, a hint, two button labels and an input kind. The nested shadow records each answer as
 * button number and text, marking calls made on the GL thread that the setup captures. Button 0 is
 * positive and 1 negative, and without a text field the text is "YES" or "NO". A null hint means
 * no field and a null positive label shows "Ok". Input kind 1 gives an email field, 2 a phone
 * field and 0 plain text, all without suggestions.
 */
package com.zaldelix.zframework;

import static com.zaldelix.zframework.ShadowZRenderer.onGlThread;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowZRenderer.class, ShadowZRenderer.OfCtrRenderer.class, ZAlertDialogHelperTest.ShadowZAlertDialogHelper.class })
public class ZAlertDialogHelperTest {
	@Implements(ZAlertDialogHelper.class)
	public static class ShadowZAlertDialogHelper {
		/**
		 * Synchronized because the GL thread adds to it while the test reads it.
		 */
		static final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void alertDialogCallback(int button, String text) {
			answers.add(button + " " + text + (Thread.currentThread() == glThread ? " on the game thread" : ""));
		}
	}

	// Static so the shadow, a separate static class, can compare the calling thread against it.
	private static Thread glThread;
	private ZAlertDialogHelper popups;

	@Before
	public void startGame() {
		popups = new ZAlertDialogHelper(ShadowZRenderer.start().get(), ShadowZRenderer.view());
		// Captures the GL thread so each answer can be checked to arrive on it.
		onGlThread(() -> glThread = Thread.currentThread());
		ShadowZAlertDialogHelper.answers.clear();
	}

	private static AlertDialog shown() {
		// The dialog is shown by work posted to the main looper, so it exists only after idling.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText field(AlertDialog dialog) {
		return (EditText) shadowOf(dialog).getView();
	}

	/** Pressed twice, as a quick finger may. */
	private static void press(AlertDialog dialog, int which) {
		// The second click comes after the first answer, so any answer it sent would appear as an
		// extra entry.
		dialog.getButton(which).performClick();
		dialog.getButton(which).performClick();
		// Idling the main looper and then running an empty GL task lets the answer pass from the
		// click to the GL thread before the check.
		ShadowLooper.idleMainLooper();
		onGlThread(() -> { });
	}

	@Test
	public void theTypedTextReachesTheEngineOnceOnTheGameThread() {
		popups.showTextPopup("Sign up", "Your address", "you@example.com", "Send", "Later", 1);
		AlertDialog dialog = shown();
		assertEquals("Sign up", shadowOf(dialog).getTitle());
		assertEquals("Your address", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("you@example.com", field(dialog).getHint());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				field(dialog).getInputType());
		field(dialog).setText("me@example.com");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Pressing the negative button after the dialog has already answered must add nothing.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(asList("0 me@example.com on the game thread"), ShadowZAlertDialogHelper.answers);
	}

	@Test
	public void withoutTextFieldYesAnswersYesNoAnswersNoAndOnlyAButtonClosesIt() {
		popups.showTextPopup("Quit?", "", null, null, "No", 0);
		AlertDialog dialog = shown();
		assertNull(field(dialog));
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Back leaves the dialog open; it closes through a button.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The answer text is YES or NO whatever the button labels say.
		popups.showTextPopup("Quit?", null, null, "Yes", "No", 0);
		press(shown(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(asList("0 YES on the game thread", "1 NO on the game thread"), ShadowZAlertDialogHelper.answers);

		// An empty hint still gives a text field, and input kind 2 makes it a phone field.
		popups.showTextPopup("Phone", null, "", "Ok", null, 2);
		assertEquals(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field(shown()).getInputType());
		popups.showTextPopup("Name", null, "", "Ok", null, 0);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field(shown()).getInputType());
	}
}

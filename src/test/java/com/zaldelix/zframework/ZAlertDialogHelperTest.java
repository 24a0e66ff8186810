package com.zaldelix.zframework;

import static com.zaldelix.zframework.ShadowZRenderer.onGlThread;
import static com.zaldelix.zframework.ShadowZRenderer.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import com.zaldelix.ctr.CtrApp;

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
@Config(shadows = { ShadowZRenderer.class, ZAlertDialogHelperTest.ShadowZAlertDialogHelper.class })
public class ZAlertDialogHelperTest {
	@Implements(ZAlertDialogHelper.class)
	public static class ShadowZAlertDialogHelper {
		static final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void alertDialogCallback(int button, String text) {
			answers.add(button + " " + text + (Thread.currentThread() == glThread ? " on the game thread" : ""));
		}
	}

	private static Thread glThread;
	private ZAlertDialogHelper popups;

	@Before
	public void startGame() {
		CtrApp app = ShadowZRenderer.start().get();
		onGlThread(() -> glThread = Thread.currentThread());
		popups = new ZAlertDialogHelper(app, view());
		ShadowZAlertDialogHelper.answers.clear();
	}

	private static AlertDialog shown() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		button.performClick();
		button.performClick();
		ShadowLooper.idleMainLooper();
		onGlThread(() -> { });
	}

	@Test
	public void theTypedTextReachesTheEngineOnceOnTheGameThread() {
		popups.showTextPopup("Sign up", "Your address", "you@example.com", "Send", "Later", 1);
		AlertDialog dialog = shown();
		assertEquals("Sign up", shadowOf(dialog).getTitle());
		assertEquals("Your address", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("you@example.com", field.getHint());
		assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());
		field.setText("me@example.com");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(asList("0 me@example.com on the game thread"), ShadowZAlertDialogHelper.answers);
	}

	@Test
	public void withoutTextFieldYesAnswersYesNoAnswersNoAndOnlyAButtonClosesIt() {
		popups.showTextPopup("Quit?", "", null, null, "No", 0);
		AlertDialog dialog = shown();
		assertNull(shadowOf(dialog).getView());
		assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		popups.showTextPopup("Quit?", null, null, "Yes", "No", 0);
		press(shown(), DialogInterface.BUTTON_NEGATIVE);
		popups.showTextPopup("Phone", null, "", "Ok", null, 2);
		dialog = shown();
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		assertEquals(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, ((EditText) shadowOf(dialog).getView()).getInputType());
		popups.showTextPopup("Name", null, "", "Ok", null, 0);
		EditText name = (EditText) shadowOf(shown()).getView();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, name.getInputType());
		assertEquals(asList("0 YES on the game thread", "1 NO on the game thread"), ShadowZAlertDialogHelper.answers);
	}
}

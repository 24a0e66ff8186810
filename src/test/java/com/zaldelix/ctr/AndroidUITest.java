/*
 * Uses Robolectric to check that AndroidUI.buildAlert dialogs show their title, message and icon,
 * and call the right button or cancel listener. It also checks that descriptionView fills its five
 * text views. The listeners append to heard, and the final order proves which callbacks fired and
 * in what order.
 */
package com.zaldelix.ctr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zaldelix.ctr.ads.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidUITest {
	private CtrApp app;
	/**
	 * Each button or cancel listener appends its own word here, so the assertion checks both which
	 * callbacks fired and their order.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void startGame() {
		// setup runs the activity through create, start and resume, so CtrApp.onCreate has filled
		// ServiceLocator.
		app = Robolectric.buildActivity(CtrApp.class).setup().get();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The dialog hands the click to its listener through a main-looper message, so the looper
		// is idled before anything is checked.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void alertsShowTheirTextsAndHandOnButtonsAndCancel() {
		AlertDialog one = AndroidUI.buildAlert(app, "Saved", "Progress saved", "OK",
				(dialog, which) -> heard.add("ok")).show();
		assertEquals("Saved", shadowOf(one).getTitle());
		assertEquals("Progress saved", shadowOf(one).getMessage());
		// The alert is expected to carry the app's icon drawable.
		assertEquals(R.drawable.icon, shadowOf(one).getIconId());
		click(one, DialogInterface.BUTTON_POSITIVE);

		AlertDialog two = AndroidUI.buildAlert(app, "Buy?", "One box", "Buy", (dialog, which) -> heard.add("buy"),
				"Cancel", (dialog, which) -> heard.add("no"), dialog -> heard.add("cancelled")).show();
		// The negative button must call only its click listener ("no"), not the cancel listener.
		click(two, DialogInterface.BUTTON_NEGATIVE);
		AndroidUI.buildAlert(app, "Buy?", "One box", "Buy", (dialog, which) -> heard.add("buy"),
				"Cancel", (dialog, which) -> heard.add("no"), dialog -> heard.add("cancelled")).show().cancel();
		// The overload with a null click listener must still pass cancellation to its cancel
		// listener.
		AndroidUI.buildAlert(app, "Error", "Try again", "OK", null, dialog -> heard.add("cancelled too")).show().cancel();
		// Cancel listeners are also called through main-looper messages, so they run only after
		// this idle.
		ShadowLooper.idleMainLooper();
		assertEquals(asList("ok", "no", "cancelled", "cancelled too"), heard);
	}

	@Test
	public void descriptionViewShowsItsFiveTexts() {
		View view = AndroidUI.descriptionView(app, "Box", "Description", "Ten levels", "Price", "0.99");
		List<CharSequence> texts = new ArrayList<CharSequence>();
		// The five texts are read back in the order they were passed to descriptionView.
		for (int id : new int[] { R.id.item_name, R.id.description, R.id.descriptionText, R.id.price, R.id.priceText }) {
			texts.add(((TextView) view.findViewById(id)).getText().toString());
		}
		assertEquals(asList("Box", "Description", "Ten levels", "Price", "0.99"), texts);
	}
}

/*
 * Shows a modal text or confirmation popup on the activity's UI thread and reports the chosen
 * button back through the native alertDialogCallback. The dialog is built inside a Runnable posted
 * with runOnUiThread. Each button click wraps the callback in another Runnable and hands it to
 * m_view.queueEvent instead of calling native code from the UI thread. A shared flag limits each
 * dialog to one reported click.
 */
package com.zaldelix.zframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zaldelix.ctr.CtrView;

public class ZAlertDialogHelper {

	public ZAlertDialogHelper(Activity activity, CtrView view) {
		m_activity = activity;
		m_view = view;
	}

	
	/**
	 * Reset to false each time a dialog is built and set by whichever button fires first, so later
	 * clicks on the same dialog are ignored.
	 */
	private boolean	buttonProcessed	= false;
	
	public void showTextPopup(final String title, final String description, final String text, final String yesButton, final String noButton, final int type) {
		Runnable dialogRunnable = new Runnable() {
		    public void run() {
		        buttonProcessed	= false;
		        final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                // Back presses and outside touches do not dismiss, so the dialog closes through
                // its buttons.
                builder.setCancelable(false);
		        builder.setTitle(title);
		        if (description != null && ! description.isEmpty())
		        	builder.setMessage(description);

                // Created even without a text field because the positive listener captures it; it
                // is only attached when text is non-null.
                final EditText input = new EditText(m_activity);
		        builder.setPositiveButton(yesButton == null ? "Ok" : yesButton, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface di, int i) {
		        		if (!buttonProcessed) {
		        			buttonProcessed	= true;
		        			// With text "Name" the result is whatever the user typed; with text
		        			// null it is "YES".
		        			final String		res	= (text != null) ? input.getText().toString() : "YES";
		        			m_view.queueEvent(new Runnable() {
		                         public void run() {
		                        	 alertDialogCallback(0, res);
		                         }
	        				});
		        		}
		        	}
		        });
		        
		        // Without noButton the dialog has only the positive button, so only button 0 can
		        // be reported.
		        if (noButton != null)
		        builder.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface di, int i) {
		        		if (!buttonProcessed) {
		        			buttonProcessed	= true;
		        			m_view.queueEvent(new Runnable() {
		                         public void run() {
		                        	 alertDialogCallback(1, "NO");
		                         }
	        				});
		        		}
		        	}
		        });

		        if (text != null) {
			        
			        // The text argument becomes a hint, not a prefilled value.
			        input.setHint(text);
			        input.setSelectAllOnFocus(true);
			        input.setSingleLine();
			        builder.setView(input);
			        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			        
			        // Type 1 selects email input, 2 phone input, any other value plain text.
			        switch (type) {
				        case 1:
				        	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					        break;
				        case 2:
				        	input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					        break;
				        default:
				        	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					        break;
			        }
		        }
		        
		        builder.create().show();
		    }
		};
		m_activity.runOnUiThread(dialogRunnable);
	}
	
	/**
	 * Button 0 is the positive button and 1 the negative one.
	 */
	public native void alertDialogCallback(int button, String text);

	private final Activity	m_activity;
	private CtrView			m_view;
}

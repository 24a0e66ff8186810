/*
 * Static helpers that build dialogs and a view but do not show them: alert builders, a spinner
 * progress dialog and an inflated item-description view. The buildAlert overloads chain. The
 * five-argument form passes a null cancel listener to the six-argument form, which sets the icon,
 * title, message and positive button. The eight-argument form adds a negative button to the
 * five-argument result.
 */
package com.zaldelix.ctr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zaldelix.ctr.ads.R;

public class AndroidUI {
	/**
	 * The six-argument buildAlert applies this resource id, and every overload reaches that
	 * method, so all alerts carry this icon.
	 */
	private static final int icon = R.drawable.icon;
	
	public static AlertDialog.Builder buildAlert(Context context, String title, String message, String buttonName, DialogInterface.OnClickListener listener) {
		return buildAlert(context, title, message, buttonName, listener, null);
	}
	
	public static ProgressDialog buildProgressDialog(Context context, String title) {
		ProgressDialog result = new ProgressDialog( context );
		result.setMessage(title);
		result.setIndeterminate(true);
		result.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog is not cancelable, so the back key cannot dismiss it and the caller must
		// dismiss it.
		result.setCancelable(false);
		return result;
	}
	
	public static View descriptionView(Context context, String name, String description, String descriptionText, String price, String priceText) {
		// Inflated with no parent, so the view is unattached and its XML root layout parameters
		// are not applied until the caller adds it to a parent.
		View result = View.inflate(context, R.layout.item_description, null);
		
		// Each id must exist in item_description; if one is missing, findViewById returns null and
		// setText throws.
		TextView tv = result.findViewById(R.id.item_name);
		tv.setText(name);
		tv = result.findViewById(R.id.description);
		tv.setText(description);
		tv = result.findViewById(R.id.descriptionText);
		tv.setText(descriptionText);
		tv = result.findViewById(R.id.price);
		tv.setText(price);
		tv = result.findViewById(R.id.priceText);
		tv.setText(priceText);
		
		return result;
	}
	
	public static AlertDialog.Builder buildAlert(Context context, String title, String message, String buttonName, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonName, listener);
		// A null cancel listener leaves the builder without one, which the five-argument overload
		// relies on.
		if (cancelListener!=null) {
			builder.setOnCancelListener(cancelListener);
		}
		return builder;
	}
	
	public static AlertDialog.Builder buildAlert(Context context, String title, String message, String positiveButton, DialogInterface.OnClickListener positiveListener, String negativeButton, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = buildAlert(context, title, message, positiveButton, positiveListener);
		builder.setNegativeButton(negativeButton, negativeListener);
		// Set here because the delegate call above was made without the cancel listener.
		if (cancelListener!=null) {
			builder.setOnCancelListener(cancelListener);
		}
		return builder;
	}
}

package com.zaldelix.ctr.pushes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

public interface PushManagerInterface {
	/**
	 * Initializes the push service.
	 * @param appContext current android context
	 * @param view glView.
	 */
	public void initialize (Context appContext, Activity activity, SharedPreferences preferences, GLSurfaceView view);

	/**
	 * set tag as pair name/value
	 */
	public void setTag (String key, String value);
	
	/**
	 * set all tags, in json format
	 */
	public void setTags (String jsonTags);
	
	/**
	 * Set to true to enable pushes, false to disable
	 */
	public void enableNotifications (boolean enabled);
	
	/**
	 * Called when the GL surface is ready; an implementation may hold back events that arrived
	 * earlier and replay them here.
	 */
	public void glInitialisedCallback ();
}

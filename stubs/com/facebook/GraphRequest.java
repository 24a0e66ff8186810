// Stand-in for the Facebook SDK's Graph request: answered on the main thread from the signed-in local user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final String graphPath;
	private Bundle parameters;
	private final Callback callback;

	public GraphRequest(AccessToken token, String graphPath, Bundle parameters, String httpMethod, Callback callback) {
		this.token = token;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
		return new GraphRequest(token, "me", null, null, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Runs the request; its callback gets the answer on the main thread. */
	public void executeAsync() {
		// The SDK returns a GraphRequestAsyncTask from this method; this stub returns nothing.
		final GraphResponse response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private GraphResponse answer() {
		Profile user = Profile.getCurrentProfile();
		if (token == null || token != AccessToken.getCurrentAccessToken() || user == null) {
			return new GraphResponse(null, new FacebookRequestError("The access token is not valid."));
		}
		if (!graphPath.equals("me") && !graphPath.equals(user.getId())) {
			return new GraphResponse(null, new FacebookRequestError("Object with ID '" + graphPath + "' does not exist."));
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", user.getId());
		fields.put("name", user.getName());
		// A fixed silhouette; the Graph API also gives the picture's URL and size.
		fields.put("picture", Collections.singletonMap("data", Collections.singletonMap("is_silhouette", true)));
		String asked = parameters == null ? null : parameters.getString("fields");
		Map<String, Object> object = new HashMap<String, Object>();
		for (String field : (asked == null ? "id,name" : asked).split(",")) {
			// The Graph API errors on a field it doesn't know; this stub leaves unknown fields
			// out.
			if (fields.containsKey(field)) {
				object.put(field, fields.get(field));
			}
		}
		return new GraphResponse(new JSONObject(object), null);
	}
}

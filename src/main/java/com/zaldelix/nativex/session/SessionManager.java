/*
 * Opens a tracking session for an app by posting device details to a remote session service, then
 * reports the returned id asynchronously through a listener. createSession builds the body,
 * attaches the listener to a single shared handler and posts. The handler parses the response,
 * stores the id in the manager and calls back. endSession only clears the stored id locally and
 * sends no request.
 */
package com.zaldelix.nativex.session;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zaldelix.nativex.util.NXLog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager
{
    final private String TAG = "NativeX:SessionManager";
    /////////////////////////////////////////////////////////////////////////////////////////////
    public SessionManager(Activity a_activity, int a_appId)
    {
        this.m_activity = a_activity; 
        this.m_appId = a_appId;
        this.m_client = new AsyncHttpClient();
        this.m_sessionResponse = new CreateSessionResponseHandler();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void createSession(ICreateSessionListener a_sessionListener)
    {
        try
        {
            JSONObject json = new JSONObject();
            // The body carries the device model, a fixed SDK marker and the platform API level as
            // an integer.
            json.put("DeviceGenerationInfo", Build.MODEL);
            json.put("PublisherSDKVersion", "API");
            json.put("IsUsingSdk", false);
            json.put("OSVersion", Build.VERSION.SDK_INT);

            JSONArray UDIDs = new JSONArray();
            JSONObject UDIDnumber = new JSONObject();
            // The device's Android ID is sent as the single identifier entry, with type code 4.
            UDIDnumber.put("Value", Settings.Secure.getString(this.m_activity.getContentResolver(), "android_id"));
            UDIDnumber.put("Type", 4);
            UDIDs.put(UDIDnumber);
            json.put("UDIDs", UDIDs);

            json.put("AppId", this.m_appId);

            ConnectivityManager connManager = (ConnectivityManager)this.m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Cellular is reported whenever Wi-Fi is not confirmed connected, including when no
            // Wi-Fi info exists, so other networks also count as cellular.
            if (mWifi != null && mWifi.isConnected())
                json.put("IsOnCellular", false);
            else
                json.put("IsOnCellular", true);

            String postJson = json.toString();
            StringEntity postEntity = new StringEntity(postJson);
            ((CreateSessionResponseHandler)this.m_sessionResponse).setListener(a_sessionListener);
            // The listener now sits on the shared handler, so overlapping requests all notify the
            // newest listener.
            this.m_client.post(this.m_activity, "https://api.w3i.com/PublicServices/MobileTrackingApiRestV1.svc/Session/Get",
                               postEntity, "application/json", this.m_sessionResponse);

            // Logging happens after post returns, while the request itself runs asynchronously.
            NXLog.d(TAG, "Sending post request: " + json.toString());
        }
        catch(JSONException e)
        {
            // Build failures are only logged. The listener is never called, so a caller waiting
            // for either callback hears nothing.
            NXLog.w(TAG, "Failed to build json: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        catch(UnsupportedEncodingException e)
        {
            NXLog.w(TAG, "Failed to create string entity with json: " + e.getLocalizedMessage());
            e.printStackTrace();
        }        
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void endSession()
    {
        // Local reset only; an empty id is what the offers code treats as no session.
        this.m_sessionId = "";
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    private Activity m_activity = null;
    private int m_appId = -1;
    private String m_sessionId = "";
    private AsyncHttpClient m_client;
    private AsyncHttpResponseHandler m_sessionResponse;

    /**
     * Shared handler that turns the session response into a listener callback.
     */
    class CreateSessionResponseHandler extends AsyncHttpResponseHandler
    {
        @Override
        public void onSuccess(int statusCode, String content)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(content);
                JSONObject session = (JSONObject)jsonObject.get("Session");
                // Reads Session.SessionIdAsString. A non-JSON body or a missing key throws and is
                // reported as createFailed below.
                m_sessionId = session.getString("SessionIdAsString");

                if(this.m_listener != null)
                {
                    this.m_listener.createSuccess(m_sessionId);
                }
            }
            catch(Exception e)
            {
                if(this.m_listener != null)
                {
                    this.m_listener.createFailed();
                }
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content)
        {
            // Transport or HTTP error: the listener, if set, gets createFailed without detail.
            if(this.m_listener != null)
            {
                this.m_listener.createFailed();
            }
        }

        void setListener(ICreateSessionListener a_listener)
        {
            this.m_listener = a_listener;
        }

        private ICreateSessionListener m_listener = null;
    }
}

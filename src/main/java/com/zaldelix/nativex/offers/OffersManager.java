/*
 * Fetches offers for an existing session from a remote offers service and lets the user follow
 * one. The fetch methods build a JSON body around the session id, point one of three long-lived
 * response handlers at the caller's listener and post asynchronously. Each handler parses its
 * response, stores the result in the manager's fields and notifies the listener. Those stored
 * results back the accessors, and openFullOfferUrl depends on a full offer having been fetched
 * first, since it sends that offer's id to record a click and opens the returned redirect URL.
 */
package com.zaldelix.nativex.offers;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zaldelix.nativex.util.NXLog;
import com.zaldelix.nativex.util.UrlOpener;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersManager
{
    private static final String TAG = "NativeX:OffersManager";
    //////////////////////////////////////////////////////////////////////////////////////////////
    public OffersManager(Activity a_activity)
    {
        // One client and one handler per request kind are made here and reused by every later
        // call, so each new fetch overwrites both the handlers' listener and the manager's stored
        // results.
        this.m_activity = a_activity;
        this.m_client = new AsyncHttpClient();
        this.m_fullOfferResponse = new FetchFullOfferResponseHandler();
        this.m_qualifiedOffersResponse = new FetchQualifiedOffersResponseHandler();
        this.m_saveOfferClickResponse = new SaveOfferClickResponseHandler();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public boolean canFetchMore()
    {
        // True only after a successful qualified-offers response whose parsed list is shorter than
        // the reported total: 100 parsed of 250 gives true, and 250 of 250 gives false. It keeps
        // its last value when a later fetch fails.
        return this.m_canFetchMore;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void fetchAllOffers(String a_sessionId, IFetchOffersListener a_offersListener)
    {
        // Sends both requests at once. Their responses arrive independently and in no fixed order,
        // each through its own listener method.
        fetchFullOffer(a_sessionId, a_offersListener);
        fetchQualifiedOffers(a_sessionId, a_offersListener);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void fetchFullOffer(String a_sessionId, IFetchOffersListener a_offersListener)
    {
        // An empty id means no session. A null id throws NullPointerException at the equals call
        // rather than being treated as empty.
        NXLog.d(TAG, "Trying to fetch offer");
        if(!a_sessionId.equals(""))
        {
            try
            {
                JSONObject baseObject = new JSONObject();
                JSONObject sessionObject = new JSONObject();
                sessionObject.put("SessionId", a_sessionId);
                baseObject.put("Session", sessionObject);
                String postJson = baseObject.toString();
                StringEntity postEntity = new StringEntity(postJson);
                ((FetchFullOfferResponseHandler)this.m_fullOfferResponse).setListener(a_offersListener);
                // The listener was just set on the shared handler, so a second fetch issued before
                // the first replies replaces it, and both responses then notify the newest
                // listener.
                this.m_client.post(this.m_activity, "https://api.w3i.com/publicservices/MAAPapiRestV1.svc/Offer/Featured/Get",
                                   postEntity, "application/json", this.m_fullOfferResponse);
            }
            catch(JSONException e)
            {
                // A failure to build or send the body clears the stored full offer; a later HTTP
                // failure does not.
                this.m_fullOffer = null;
                NXLog.w(TAG, "Failed to build json: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            catch(UnsupportedEncodingException e)
            {
                this.m_fullOffer = null;
                NXLog.w(TAG, "Failed to create string entity with json: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        else
        {
            this.m_fullOffer = null;
            NXLog.w(TAG, "Session is not created");
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void fetchQualifiedOffers(String a_sessionId, IFetchOffersListener a_offersListener)
    {
        NXLog.d(TAG, "Trying to fetch qualified offers");
        if(!a_sessionId.equals(""))
        {
            try
            {
                JSONObject baseObject = new JSONObject();
                JSONObject sessionObject = new JSONObject();
                sessionObject.put("SessionId", a_sessionId);
                baseObject.put("Session", sessionObject);
                JSONObject queryObject = new JSONObject();
                // Requests the fixed index range 0 to 100 with both sort fields set to 0. No
                // paging input is taken, so every call asks for the same range.
                queryObject.put("OfferIndexStart", 0);
                queryObject.put("OfferIndexStop", 100);
                queryObject.put("SortColumn", 0);
                queryObject.put("SortDirection", 0);
                baseObject.put("GetQualifiedOffersInputs", queryObject);
                String postJson = baseObject.toString();
                StringEntity postEntity = new StringEntity(postJson);
                ((FetchQualifiedOffersResponseHandler)this.m_qualifiedOffersResponse).setListener(a_offersListener);
                this.m_client.post(this.m_activity, "https://api.w3i.com/publicservices/MAAPapiRestV1.svc/Offer/Qualified/Get",
                                   postEntity, "application/json", this.m_qualifiedOffersResponse);
            }
            catch(JSONException e)
            {
                // Same rule as the full offer: a local build error clears the stored page.
                this.m_qualifiedOffers = null;
                NXLog.w(TAG, "Failed to build json: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            catch(UnsupportedEncodingException e)
            {
                this.m_qualifiedOffers = null;
                NXLog.w(TAG, "Failed to create string entity with json: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        else
        {
            this.m_qualifiedOffers = null;
            NXLog.w(TAG, "Session is not created");
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public Offer fullOffer()
    {
        // Null until a full-offer response parses, and again after any local failure in
        // fetchFullOffer.
        return this.m_fullOffer;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void openFullOfferUrl(String a_sessionId)
    {
        // Records a click on the stored full offer and, once the server replies, opens the
        // RedirectUrl it returns in the activity. With an empty session or no stored offer it only
        // logs.
        NXLog.d(TAG, "Trying to open full offer url");
        if(!a_sessionId.equals("") && this.m_fullOffer != null)
        {
            try
            {
                JSONObject baseObject = new JSONObject();
                JSONObject sessionObject = new JSONObject();
                sessionObject.put("SessionId", a_sessionId);
                baseObject.put("Session", sessionObject);
                // The offer id comes from the stored full offer, not a parameter, so a newer fetch
                // changes which offer is clicked.
                baseObject.put("OfferId", this.m_fullOffer.id());
                String postJson = baseObject.toString();
                StringEntity postEntity = new StringEntity(postJson);
                this.m_client.post(this.m_activity, "https://api.w3i.com/publicservices/MAAPapiRestV1.svc/Device/Offer/Click/Put",
                                   postEntity, "application/json", this.m_saveOfferClickResponse);
            }
            catch(JSONException e)
            {
                NXLog.w(TAG, "Failed to build json: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            catch(UnsupportedEncodingException e)
            {
                NXLog.w(TAG, "Failed to create string entity with json: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        else if(a_sessionId.equals(""))
        {
            // The empty session is checked first, so when the session is empty and no offer is
            // stored, only this warning is logged.
            NXLog.w(TAG, "Session is not created");
        }
        else
        {
            NXLog.w(TAG, "Full offer is null");
        }
    }

    public QualifiedOffers qualifiedOffers()
    {
        return this.m_qualifiedOffers;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    private final Activity m_activity;

    private AsyncHttpClient m_client;
    private AsyncHttpResponseHandler m_fullOfferResponse;
    private AsyncHttpResponseHandler m_qualifiedOffersResponse;
    private AsyncHttpResponseHandler m_saveOfferClickResponse;

    private Offer m_fullOffer = null;
    private QualifiedOffers m_qualifiedOffers = null;
    private boolean m_canFetchMore = false;

    /**
     * Parses the OfferFull object of a featured-offer response into the manager's stored offer and
     * passes it to the listener.
     */
    class FetchFullOfferResponseHandler extends AsyncHttpResponseHandler
    {
        @Override
        public void onSuccess(int statusCode, String content)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(content);
                // A missing OfferFull key throws and is caught below, keeping the previous stored
                // offer. An unparsable offer inside it stores null and notifies nobody.
                m_fullOffer = Offer.fromJSON(jsonObject.getJSONObject("OfferFull"));
                if(m_fullOffer != null)
                {
                    m_listener.offerFetched(m_fullOffer);
                }
            }
            catch(Exception e)
            {
                NXLog.w(TAG,"Cannot load JSON object: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content)
        {
            // Only logged; the stored offer and the listener are left untouched.
            NXLog.w(TAG,"Fail to fetch offer:\n" + error.getLocalizedMessage());
        }

        public void setListener(IFetchOffersListener a_listener)
        {
            this.m_listener = a_listener;
        }

        private IFetchOffersListener m_listener = null;
    }

    class FetchQualifiedOffersResponseHandler extends AsyncHttpResponseHandler
    {
        @Override
        public void onSuccess(int statusCode, String content)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(content);
                m_qualifiedOffers = QualifiedOffers.fromJSON(jsonObject);
                if(m_qualifiedOffers != null)
                {
                    // Offers dropped during parsing shrink the list, so entries that failed to
                    // parse also count as more to fetch: 98 parsed of a total of 100 gives true.
                    m_canFetchMore = (m_qualifiedOffers.offers().size() < m_qualifiedOffers.totalOffersCount());
                    m_listener.qualifiedOffersFetched(m_qualifiedOffers);
                }
            }
            catch(Exception e)
            {
                NXLog.w(TAG,"Cannot load JSON object: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        
        @Override
        public void onFailure(Throwable error, String content)
        {
            // Only logged; the previous page and canFetchMore keep their values.
            NXLog.w(TAG,"Fail to fetch qualified offers:\n" + error.getLocalizedMessage());
        }

        public void setListener(IFetchOffersListener listener)
        {
            this.m_listener = listener;
        }
        
        private IFetchOffersListener m_listener = null;
    }

    /**
     * Handles the click-record response by opening its RedirectUrl. It has no listener, so success
     * shows only as the opened URL and failures only in the log.
     */
    class SaveOfferClickResponseHandler extends AsyncHttpResponseHandler
    {
        @Override
        public void onSuccess(int statusCode, String content)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(content);
                // A missing RedirectUrl key throws, and nothing is opened.
                String redirectURL = jsonObject.getString("RedirectUrl");
                UrlOpener.open(redirectURL, m_activity);
            }
            catch(Exception e)
            {
                NXLog.w(TAG,"Cannot load JSON object: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content)
        {
            NXLog.w(TAG,"Fail to save offers click:\n" + error.getLocalizedMessage());
        }

    }
}

/*
 * Immutable value built from one offer JSON object. The static parser is package-private, so
 * instances come only from this package's parsers. A parse failure yields null rather than an
 * exception.
 */
package com.zaldelix.nativex.offers;

import com.zaldelix.nativex.util.NXLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer
{
    private static final String TAG = "NativeX:Offer";

    private Offer()
    {}

    static Offer fromJSON(JSONObject a_json)
    {
        try
        {
            Offer result = new Offer();
            result.m_id = a_json.getInt("Id");
            result.m_displayName = a_json.getString("DisplayName");
            // A large icon is preferred. When its key is absent, the small icon key becomes
            // required, and missing it fails the whole parse.
            if(a_json.has("LargeIconUrl"))
                result.m_iconUrl = a_json.getString("LargeIconUrl");
            else
                result.m_iconUrl = a_json.getString("SmallIconUrl");
            result.m_externalId = a_json.getString("ExternalId");

            return result;
        }
        catch(JSONException e)
        {
            // Any missing or mistyped required key lands here, so callers must check for null.
            NXLog.w(TAG, "Cannot parse JSON offer: " + a_json.toString() + "\nError: " + e.getLocalizedMessage());
            return null;
        }
    }

    public String displayName()
    {
        return this.m_displayName;
    }
    public String externalId()
    {
        return this.m_externalId;
    }
    public String iconUrl()
    {
        return this.m_iconUrl;
    }
    public int id()
    {
        return this.m_id;
    }

    @Override
    public String toString()
    {
        return "(Id: " + this.m_id + "; " +
                   "ExternalId: " + this.m_externalId + "; " +
                   "DisplayName: " + this.m_displayName + "; " +
                   "IconUrl: " + this.m_iconUrl + ")";
    }

    private String m_displayName;
    private String m_externalId;
    private String m_iconUrl;
    private int m_id;

}

/*
 * Holds one page of qualified offers plus the server's total count, parsed from a response object
 * by the package-private fromJSON. Each array entry goes through Offer.fromJSON, and entries that
 * fail are dropped rather than failing the page, so the list can be shorter than the array.
 */
package com.zaldelix.nativex.offers;

import com.zaldelix.nativex.util.NXLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualifiedOffers
{
    private static final String TAG = "NativeX:QualifiedOffers";

    private QualifiedOffers()
    {}

    static QualifiedOffers fromJSON(JSONObject a_json)
    {
        try
        {
            QualifiedOffers result = new QualifiedOffers();
            // A missing TotalOfferCount or Offers key makes the whole page null.
            result.m_totalOffersCount = a_json.getInt("TotalOfferCount");
            JSONArray jsonOffers = (JSONArray)a_json.get("Offers");
            for (int i = 0; i < jsonOffers.length(); ++i)
            {
                Offer offer = Offer.fromJSON((JSONObject)jsonOffers.getJSONObject(i));
                if(offer != null)
                {
                    result.m_offers.add(offer);
                }
            }

            return result;
        }
        catch(JSONException e)
        {
            NXLog.w(TAG, "Cannot parse JSON qualified offers: " + a_json.toString() + "\nError: " + e.getLocalizedMessage());
            return null;
        }
    }

    public List offers()
    {
        return this.m_offers;
    }

    /**
     * Copies the list into a typed array sized to its current length.
     */
    public Offer[] offersArray()
    {
        return (Offer[])this.m_offers.toArray(new Offer[this.m_offers.size()]);
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("[ ");
        Iterator iter = this.m_offers.iterator();
        while(iter.hasNext())
        {
            Offer offer = (Offer)iter.next();
            result.append(offer.toString());
            // A separator follows every entry except one equal to the last element, so three
            // offers produce two separators.
            if(!offer.equals(this.m_offers.get(this.m_offers.size() - 1)))
            {
                result.append(";\n");
            }
        }
        result.append(" ]");

        return result.toString();
    }

    public int totalOffersCount()
    {
        return m_totalOffersCount;
    }

    private List m_offers = new ArrayList<Offer>();
    private int m_totalOffersCount;
}

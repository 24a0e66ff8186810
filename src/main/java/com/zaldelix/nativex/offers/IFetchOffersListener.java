/*
 * Callback interface through which fetched and parsed offers are handed back.
 */
package com.zaldelix.nativex.offers;

public interface IFetchOffersListener
{
    public void offerFetched(Offer a_offer);
    public void qualifiedOffersFetched(QualifiedOffers a_qualifiedOffers);
}

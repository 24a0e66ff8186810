/*
 * Connects the pricing SDK to native game code through one shared instance. Outgoing calls fetch
 * the current session from CtrApplication.getPricingSession() and forward to its grant provider,
 * ad provider or purchase service, passing this object where a listener is needed. Each incoming
 * listener callback except onGrantUnavailable queues a Runnable with
 * CtrApp.getInstance().queueEvent, and that Runnable calls the matching native method while
 * holding the instance's monitor. The queueing on* methods are synchronized on that same single
 * object, so queueing and native delivery exclude each other. restartSession maps a short language
 * code to a Locale from a fixed table.
 */
package com.zaldelix.ctr.dormevo;

import android.util.Log;

import com.dormevo.api.CharacterProfile;
import com.dormevo.api.Grant;
import com.dormevo.api.GrantListener;
import com.dormevo.api.PaymentWallAd;
import com.dormevo.api.PaymentWallAdListener;
import com.dormevo.api.PaymentWallDetails;
import com.dormevo.api.PaymentWallSlot;
import com.dormevo.api.PricingSession;
import com.dormevo.api.Purchase;
import com.dormevo.api.PurchaseError;
import com.dormevo.api.PurchaseListener;
import com.dormevo.api.UserProfile;
import com.dormevo.api.Wallet;
import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.CtrApplication;
import com.zaldelix.ctr.billing.google.utils.Security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DormeVoManager
    implements GrantListener, PaymentWallAdListener, PurchaseListener
{

    private static final String TAG = "DormeVoManager";
    /**
     * The only instance, since the constructor is private; the on* methods lock it through
     * synchronized and the queued Runnables lock it explicitly, so both use one monitor.
     */
    private static final DormeVoManager instance = new DormeVoManager();
    /**
     * Unmodifiable once the static initializer fills it; its keys are the codes restartSession
     * accepts.
     */
    private static final Map<String, Locale> locales;

    private DormeVoManager()
    {
    }

    public static DormeVoManager getInstance()
    {
        return instance;
    }

    /**
     * Native receivers, each reached only from a Runnable queued by the matching on* listener
     * method.
     */
    private native void currentAdChanged(Map<String, PaymentWallAd> currentAd);

    private native void detailsReceived(PaymentWallDetails details);

    private native void grantReceived(Grant grant);

    private native void purchaseConsumed(Purchase purchase);

    private native void purchaseConsumedFailed(Purchase purchase, PurchaseError error);

    private native void purchaseError(PurchaseError error);

    private native void purchaseSucceeded(Purchase purchase, String purchaseData, String signature);

    private native void purchasesUnavailable(PurchaseError error);

    private native void userCanceled();

    private native void validationError(PurchaseError error, String purchaseData, String signature);

    /**
     * Hands the grant back to the session's grant provider for consumption.
     */
    public void consumeGrant(Grant grant)
    {
        Log.d("DormeVoManager", "consumeGrant");
        CtrApplication.getPricingSession().getGrantProvider().consume(grant);
    }

    /**
     * Takes the raw purchase data and signature rather than a Purchase object; onPurchaseSucceeded
     * and onValidationError carry the same pair.
     */
    public void consumeInvalidPurchase(String purchaseData, String signature)
    {
        CtrApplication.getPricingSession().getPurchaseService().consumeInvalidPurchase(purchaseData, signature);
    }

    public void consumePurchase(Purchase purchase)
    {
        CtrApplication.getPricingSession().getPurchaseService().consumePurchase(purchase);
    }

    public CharacterProfile getCharacterProfile()
    {
        return CtrApplication.getPricingSession().getCharacterProfile();
    }

    public UserProfile getUserProfile()
    {
        return CtrApplication.getPricingSession().getUserProfile();
    }

    public Wallet getWallet()
    {
        return CtrApplication.getPricingSession().getWallet();
    }

    /**
     * Implemented in native code, so this callback reaches native code directly on whatever thread
     * calls it, without queueEvent and without the instance monitor.
     */
    public native void onGrantUnavailable();

    /**
     * Returns as soon as the Runnable is queued; grantReceived runs later on the thread that
     * drains CtrApp's event queue.
     */
    public synchronized void onGrant(final Grant grant)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    grantReceived(grant);
                }
                return;
            }

        });
    }

    public synchronized void onCurrentAdChanged(final Map<String, PaymentWallAd> currentAd)
    {
        Log.d("DormeVoManager", "onCurrentAdChanged");
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    currentAdChanged(currentAd);
                }
                return;
            }

        });
    }

    public synchronized void onDetailsReceived(final PaymentWallDetails details)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    detailsReceived(details);
                }
                return;
            }

        });
    }

    public synchronized void onPurchaseConsumed(final Purchase purchase)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    purchaseConsumed(purchase);
                }
                return;
            }

        });
    }

    public synchronized void onPurchaseConsumedFailed(final Purchase purchase, final PurchaseError purchaseError)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    purchaseConsumedFailed(purchase, purchaseError);
                }
                return;
            }

        });
    }

    public synchronized void onPurchaseError(final PurchaseError purchaseError)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    purchaseError(purchaseError);
                }
                return;
            }

        });
    }

    /**
     * The purchase data and signature go to native code unchanged alongside the Purchase;
     * verifyPurchase takes the same pair.
     */
    public synchronized void onPurchaseSucceeded(final Purchase purchase, final String googlePurchaseData, final String googleSignature)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    purchaseSucceeded(purchase, googlePurchaseData, googleSignature);
                }
                return;
            }

        });
    }

    public synchronized void onPurchasesUnavailable(final PurchaseError purchaseError)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    purchasesUnavailable(purchaseError);
                }
                return;
            }

        });
    }

    public synchronized void onUserCanceled()
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    userCanceled();
                }
                return;
            }

        });
    }

    public synchronized void onValidationError(final PurchaseError purchaseError, final String googlePurchaseData, final String googleSignature)
    {
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    validationError(purchaseError, googlePurchaseData, googleSignature);
                }
                return;
            }

        });
    }

    /**
     * Passes CtrApp.getInstance(), a fixed request code of 57005 and the caller's payload
     * unchanged.
     */
    public void purchase(PaymentWallSlot slot, String payload)
    {
        CtrApplication.getPricingSession().getPurchaseService().purchase(CtrApp.getInstance(), slot, 57005, payload);
    }

    /**
     * Registers this object through requestGrant; removeGrantListener unregisters the same object.
     */
    public void registerGrantListener()
    {
        Log.d("DormeVoManager", "registerGrantListener");
        CtrApplication.getPricingSession().getGrantProvider().requestGrant(this);
    }

    public void removeAdUpdates()
    {
        Log.d("DormeVoManager", "removeAdUpdates");
        CtrApplication.getPricingSession().getPaymentWallAdProvider().removeAdUpdates(this);
    }

    public void removeGrantListener()
    {
        Log.d("DormeVoManager", "removeGrantListener");
        CtrApplication.getPricingSession().getGrantProvider().removeGrantListener(this);
    }

    /**
     * Registers this object, as a PaymentWallAdListener, with the ad provider; removeAdUpdates
     * unregisters the same object.
     */
    public void requestAdUpdates()
    {
        Log.d("DormeVoManager", "registerAdUpdates");
        CtrApplication.getPricingSession().getPaymentWallAdProvider().requestAdUpdates(this);
    }

    /**
     * Stops the current session before starting a new one with true and the mapped Locale. For
     * example, "br" gives Locale pt_BR, while a code missing from the table, such as "pt", makes
     * locales.get return null, and null is passed on.
     */
    public void restartSession(String language)
    {
        Log.d("DormeVoManager", (new StringBuilder()).append("restartSession with locale ").append(language).toString());
        PricingSession pricingSession = CtrApplication.getPricingSession();
        pricingSession.stopSession();
        pricingSession.startSession(true, locales.get(language));
    }

    /**
     * Passes this object as the PurchaseListener for the flow.
     */
    public void startPurchaseFlow(PaymentWallAd ad)
    {
        CtrApplication.getPricingSession().getPurchaseService().startPurchaseFlow(ad, this);
    }

    public void stopPurchaseFlow()
    {
        CtrApplication.getPricingSession().getPurchaseService().stopPurchaseFlow();
    }

    /**
     * Returns the result of Security.verifyPurchase on the given data and signature, checked
     * against the key string written in this method.
     */
    public boolean verifyPurchase(String signedData, String signature)
    {
        return Security.verifyPurchase("YOUR_GOOGLE_PLAY_PUBLIC_KEY", signedData, signature);
    }

    /**
     * Builds the language table once, at class load; "br" is the only key that differs from its
     * language code, and it maps to Portuguese as used in Brazil.
     */
    static 
    {
        Map<String, Locale> tmplocales = new HashMap<>();
        tmplocales.put("en", new Locale("en", "US"));
        tmplocales.put("ru", new Locale("ru", "RU"));
        tmplocales.put("de", new Locale("de", "DE"));
        tmplocales.put("fr", new Locale("fr", "FR"));
        tmplocales.put("it", new Locale("it", "IT"));
        tmplocales.put("es", new Locale("es", "ES"));
        tmplocales.put("nl", new Locale("nl", "NL"));
        tmplocales.put("br", new Locale("pt", "BR"));
        tmplocales.put("ko", new Locale("ko", "KR"));
        tmplocales.put("ja", new Locale("ja", "JP"));
        locales = Collections.unmodifiableMap(tmplocales);
    }
}

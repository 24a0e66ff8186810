/*
 * Relays purchase-delivery notifications from the pricing session's notification service to native
 * code through one shared instance. requestDeliveredUpdates registers that instance and
 * removeDeliveredUpdates unregisters it. Each callback on it queues a Runnable with
 * CtrApp.getInstance().queueEvent, which calls the matching native method while holding the
 * instance's monitor. The synchronized on* methods lock the same instance, so queueing and native
 * delivery do not overlap.
 */
package com.zaldelix.ctr.dormevo;

import android.util.Log;

import com.dormevo.api.Purchase;
import com.dormevo.api.PurchaseDeliveredListener;
import com.dormevo.api.PurchaseError;
import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.CtrApplication;

public class DormeVoPurchaseRestoration
    implements PurchaseDeliveredListener
{

    private static final String TAG = "DormeVoPurchaseRestoration";
    /**
     * The object registered and unregistered with the notification service and locked by each
     * queued Runnable.
     */
    private static final DormeVoPurchaseRestoration instance = new DormeVoPurchaseRestoration();

    public static DormeVoPurchaseRestoration getInstance()
    {
        return instance;
    }

    private native void purchaseConsumed(Purchase purchase);

    private native void purchaseConsumedFailed(Purchase purchase, PurchaseError error);

    private native void purchaseDelivered(Purchase purchase, String purchaseData, String signature);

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

    /**
     * The data and signature are passed through unchanged with the purchase; native code receives
     * them after this method returns, on the thread that drains CtrApp's queue.
     */
    public synchronized void onPurchaseDelivered(final Purchase purchase, final String googlePurchaseData, final String googleSignature)
    {
        Log.d("DormeVoPurchaseRestoration", "onPurchaseDelivered");
        CtrApp.getInstance().queueEvent(new Runnable() {

            public void run()
            {
                synchronized (instance)
                {
                    purchaseDelivered(purchase, googlePurchaseData, googleSignature);
                }
                return;
            }

        });
    }

    public void removeDeliveredUpdates()
    {
        Log.d("DormeVoPurchaseRestoration", "removeDeliveredUpdates");
        // Uses the static instance, as requestDeliveredUpdates does, so the object removed is the
        // one that was registered even when this is called on another instance.
        CtrApplication.getPricingSession().getPurchaseNotificationService().removeDeliveredUpdates(instance);
    }

    public void requestDeliveredUpdates()
    {
        Log.d("DormeVoPurchaseRestoration", "requestDeliveredUpdates");
        CtrApplication.getPricingSession().getPurchaseNotificationService().requestDeliveredUpdates(instance);
    }

}

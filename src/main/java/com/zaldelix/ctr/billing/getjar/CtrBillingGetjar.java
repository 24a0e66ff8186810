/*
 * Connects the game's billing interface to the GetJar SDK. The constructor creates a GetJar
 * context whose result receiver gets purchase outcomes, and purchase() shows a GetJar page for the
 * requested item on the UI thread. Outcomes go back to the game through view.queueEvent. Item ids
 * map to fixed products and prices in getProductForItem, which price() also uses. The pending item
 * is kept in lastproduct, shared by purchase() and the receiver, so a purchase started before the
 * previous one reports back overwrites it. Restoring is answered at once.
 */
package com.zaldelix.ctr.billing.getjar;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.getjar.sdk.ConsumableProduct;
import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.getjar.sdk.LicensableProduct;
import com.getjar.sdk.License;
import com.getjar.sdk.Localization;
import com.getjar.sdk.Product;
import com.getjar.sdk.UserAuth;
import com.getjar.sdk.response.BlacklistedResponse;
import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.DeviceUnsupportedResponse;
import com.getjar.sdk.response.PurchaseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;
import com.getjar.sdk.utilities.Logger;
import com.zaldelix.ctr.billing.CtrBillingManager;

import java.util.Map;

public class CtrBillingGetjar extends CtrBillingManager {

    protected GetJarContext getjarContext; 
    protected Localization localization;
    protected UserAuth userAuth;
    protected boolean available;
    /**
     * Set by purchase() and read by every callback; the item reported is this field, not the
     * product named in the GetJar response.
     */
    protected String lastproduct;
    
    /**
     * Handed to GetJarManager.createContext in the constructor; the SDK delivers each page result
     * to it as a bundle of response objects.
     */
    protected class RewardsReceiver extends ResultReceiver {
        public RewardsReceiver() { super(null); }

        Logger log = new Logger(this);
        
        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData) {
            boolean purchasedone = false;
            
            // Each bundle value is a GetJar response object; only a successful purchase is acted upon,
            // a close ends processing silently, everything else is logged.
            for(String key : resultData.keySet()) {
               Object value = resultData.get(key);
               // Checked before the general PurchaseResponse branch, so a success is handled here
               // and not only logged.
               if (value instanceof PurchaseSucceededResponse) {
                    PurchaseSucceededResponse presp = (PurchaseSucceededResponse)value;
                    
                    String productName = presp.getProductName();
                    long amount = presp.getAmount();
                    
                    log.debug("onReceiveResult() -- OK: PurchaseSucceededResponse success (" +
                                        "productName=" + productName + ", " +
                                        "amount=" + amount + ", " +
                                        "transactionId=" + presp.getTransactionId() + ")");

                    // Game-side handlers run through the GL view's event queue rather than on the
                    // thread that delivered the result.
                    view.queueEvent( new Runnable() {
                        public void run() {
                            purchased(lastproduct);
                        }
                    });
                    
                    // Returning here skips the cancellation event queued at the end of the method.
                    return;
               } else if (value instanceof BlacklistedResponse) {
                   log.debug(String.format("Callback from the GetJar SDK [%1$s] [%2$s]", value.getClass().getName(), ((BlacklistedResponse) value).getBlacklistType().name()));
                } else if(value instanceof CloseResponse) { 
                    log.debug(String.format("Callback from the GetJar SDK [%1$s]", value.getClass().getName()));
                    // A close ends processing without queuing any event, so the game gets neither
                    // a purchase nor a cancellation for it.
                    return;
                } else if(PurchaseResponse.class.isAssignableFrom(value.getClass())) { 
                    log.debug(String.format("Callback from the GetJar SDK [%1$s] [itemCost:%2$d itemId:%3$s itemName:%4$s transactionId:%5$s]", value.getClass().getName(), ((PurchaseResponse) value).getAmount(), ((PurchaseResponse) value).getProductId(), ((PurchaseResponse) value).getProductName(), ((PurchaseResponse) value).getTransactionId()));
                } else if(value instanceof DeviceUnsupportedResponse) { 
                    StringBuilder logMessage = new StringBuilder();
                    Map<String, String> deviceMetadata = ((DeviceUnsupportedResponse) value).getDeviceMetadata();
                    // With no metadata the logged detail is an empty string.
                    if(deviceMetadata != null) {
                        logMessage.append("\r\ndeviceMetadata:");
                        for(String deviceMetadataKey : deviceMetadata.keySet()) {
                            logMessage.append("\r\n");
                            logMessage.append(deviceMetadataKey);
                            logMessage.append("=");
                            logMessage.append(deviceMetadata.get(deviceMetadataKey));
                        }
                    }
                    log.debug(String.format("Callback from the GetJar SDK [%1$s] [%2$s]", value.getClass().getName(), logMessage.toString()));
                } else { 
                    log.debug(String.format("Callback from the GetJar SDK received unrecognized type [%1$s]", value.getClass().getName()));
                }
            }
            // Reached when no bundle value was a success or a close, for example after only
            // blacklisted, unsupported-device or unrecognized responses, or for an empty bundle;
            // the game then sees a cancellation of lastproduct.
            if( !purchasedone ) {
                view.queueEvent( new Runnable() {
                    public void run() {
                        purchaseCanceled(lastproduct);
                    }
                });
            }
        }
    };
    
    public CtrBillingGetjar(final Activity parent, GLSurfaceView view) {
        super(parent, view);
        
        // Any exception here leaves billing unavailable, and the context, localization and
        // userAuth fields that were not yet assigned stay null.
        try {
            getjarContext = GetJarManager.createContext(
               "YOUR_GETJAR_APP_TOKEN",
                    "YOUR_GETJAR_ENCRYPTION_KEY"
               ,  parent, new RewardsReceiver());
            localization = new Localization(getjarContext);
            userAuth = new UserAuth(getjarContext);
            
            available = true;
            // Prices come from constants in getProductForItem, so they count as received without
            // any request.
            pricesReceived = true;
            
        } catch (Exception e) {
            e.printStackTrace(); 
            available = false;
        }        
    }
    
    @Override
    public boolean available() { return available; }

    @Override
    public void purchase(final String item) {
        try {
           // Only asks the user to pick an account; a failure is printed and the purchase still
           // goes on.
           userAuth.ensureUserAsync("Pick an account for your purchase");
        } catch (Exception e) { e.printStackTrace(); }
        
        lastproduct = item;
        // The page is built and shown on the UI thread; only after showPage returns is the
        // transaction-started event queued back to the game.
        activity.runOnUiThread( new Runnable() {

            public void run() {
                Product product = getProductForItem(item);
                
                GetJarPage rewardsPage = new GetJarPage(getjarContext);
                rewardsPage.setProduct(product);
                rewardsPage.showPage();
                
                view.queueEvent( new Runnable() {
                    public void run() {
                        purchaseTransactionStarted(lastproduct);
                    }
                });
            }
        });
    }

    @Override
    public void restoreTransactions(boolean forced) {
        // no restore allowed, instant response
        transactionsRestored();
    }
    
    private int price_(final String item) {
        Product product = getProductForItem(item);
        // The SDK amount is narrowed to int; for "unlockBoxesGetjar" this gives 250.
        return (int)product.getAmount();
    }
    
    @Override
    public String price(final String item) {
        return String.valueOf( price_(item) );
    }

    /**
     * The item string becomes the product id. Any id other than the two named ones becomes a
     * consumable "Superpowers 10" at 35, while "disableBannersGetjar" gives a licensable "Disable
     * Banners" at 70. A null item throws at equals.
     */
    protected Product getProductForItem(final String item) {
        boolean consumable = true;
        String productName = "Superpowers 10";
        int amount = 35;
        if( item.equals("unlockBoxesGetjar") ) {
            productName = "Unlock All Levels"; amount = 250;
            consumable = false;
        }
        else if( item.equals("disableBannersGetjar") ) {
            productName = "Disable Banners"; amount = 70;
            consumable = false;
        }

        Product product;
        if( consumable ) {
            product = new ConsumableProduct(item, productName, productName, amount);
        } else {
            // Unlocks are licensed products scoped to the user, unlike the consumable default.
            product = new LicensableProduct(item, productName, productName, amount, License.LicenseScope.USER);
        }
        return product;
    }

}

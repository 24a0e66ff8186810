package com.zaldelix.nativex;

import android.app.Activity;

import com.zaldelix.nativex.icons.IconsManager;
import com.zaldelix.nativex.offers.IFetchOffersListener;
import com.zaldelix.nativex.offers.Offer;
import com.zaldelix.nativex.offers.OffersManager;
import com.zaldelix.nativex.offers.QualifiedOffers;
import com.zaldelix.nativex.session.ICreateSessionListener;
import com.zaldelix.nativex.session.SessionManager;
import com.zaldelix.nativex.util.NXLog;

/**
 * Process-wide facade over the session, offers and icons managers. Every public static method
 * except enableLogging, init and onDestroy throws NotInitializedException until init has run.
 */
public class NativeX {
    private static final String TAG = "NativeX";
    /**
     * volatile is required by the double-checked locking in init, so that other threads see a
     * fully constructed instance.
     */
    private static volatile NativeX m_instance = null;
    final private SessionManager m_sessionManager;
    final private OffersManager m_offersManager;
    final private IconsManager m_iconsManager;

    /**
     * Stays null until the first session callback arrives. Fetch and open calls pass along
     * whatever value it holds at that moment.
     */
    private String m_sessionId;
    private ICreateSessionListener m_userSessionListener = null;
    private IFetchOffersListener m_userOffersListener = null;

    private final ICreateSessionListener m_sessionListener = new CreateSessionListener();
    private final IFetchOffersListener m_offersListener = new FetchOffersListener();

    public static void enableLogging(final boolean enabled) {
        NXLog.setLoggingEnabled(enabled);
    }

    /**
     * NativeX initialization method.
     * @param activity mobile activity instance
     */
    public static void init(final Activity activity, final int session_mode) {
        // Only the first call creates the instance. Later calls are ignored, even with a different
        // activity or session_mode.
        if (m_instance == null) {
            synchronized (NativeX.class) {
                if (m_instance == null) {
                    m_instance = new NativeX(activity, session_mode);
                }
            }
        }
    }

    /**
     * This method should be called when your activity will be suspended for some time.
     * For example, when the app is sent to background.
     * @throws NotInitializedException
     */
    public static void onPause() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        m_instance._onPause();
    }

    /**
     * This method should be called when your activity will be back after suspension for some time.
     * For example, when you have returned from background.
     * @throws NotInitializedException
     */
    public static void onResume() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        m_instance._onResume();
    }

    /**
     * Dropping the instance means a later init builds new managers, and listeners set earlier are
     * not carried over.
     */
    public static void onDestroy() {
        if (m_instance != null) {
            m_instance = null;
        }
    }

    /**
     * Opens url for full screen offer.
     * @throws NotInitializedException
     */
    public static void openFullOfferUrl() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        m_instance._openFullOfferUrl();
    }

    /**
     * Subscribe for create session processing events
     * @param listener listener object inherited from ICreateSessionListener
     */
    public static void setCreateSessionListener(ICreateSessionListener listener) throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        // Replaces any earlier listener. Passing null stops forwarding of session events.
        m_instance.m_userSessionListener = listener;
    }

    public static void setFetchOffersListener(IFetchOffersListener listener) throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        // Replaces any earlier listener. Passing null stops forwarding, but icon fetching still
        // runs.
        m_instance.m_userOffersListener = listener;
    }

    /**
     * Get qualified offers.
     * @return Qualified offers instance
     * @throws NotInitializedException
     */
    public static QualifiedOffers qualifiedOffers() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        return m_instance._qualifiedOffers();
    }

    /**
     * Launch process of fetching qualified offers
     * @throws NotInitializedException
     */
    public static void fetchQualifiedOffers() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        m_instance._fetchQualifiedOffers();
    }

    /**
     * Get full screen and video offer.
     * @return Offer instance
     * @throws NotInitializedException
     */
    public static Offer fullOffer() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        return m_instance._fullOffer();
    }

    /**
     * Launch process of fetching full screen and full video offers
     * @throws NotInitializedException
     */
    public static void fetchFullOffer() throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        m_instance._fetchFullOffer();
    }

    /**
     * Check is icon for particular offer id exists on the file system
     * @param offerId
     * @return true if file exists, otherwise false
     * @throws NotInitializedException
     */
    public static boolean hasIcon(int offerId) throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        return m_instance._hasIcon(offerId);
    }

    /**
     * Load icon data for given offer id
     * @param offerId
     * @return byte array of icon data or null if there is no icon file in local storage for the offer id.
     * @throws NotInitializedException
     */
    public static byte[] loadIcon(int offerId) throws NotInitializedException {
        if (m_instance == null) {
            throw new NotInitializedException();
        }
        return m_instance._loadIcon(offerId);
    }

    // Constructor
    private NativeX(final Activity activity, final int session_mode) {
        // All three managers share the activity passed to the first init call.
        m_sessionManager = new SessionManager(activity, session_mode);
        m_offersManager = new OffersManager(activity);
        m_iconsManager = new IconsManager(activity);
    }

    private void _onPause() {
        // Pausing ends the session. A new session id only arrives after onResume and a successful
        // create.
        m_sessionManager.endSession();
    }

    private void _onResume() {
        // The internal listener records the session id before the user listener is told.
        m_sessionManager.createSession(m_sessionListener);
    }

    private void _openFullOfferUrl() {
        m_offersManager.openFullOfferUrl(m_sessionId);
    }

    private QualifiedOffers _qualifiedOffers() {
        return m_offersManager.qualifiedOffers();
    }

    private void _fetchQualifiedOffers() {
        m_offersManager.fetchQualifiedOffers(m_sessionId, m_offersListener);
    }

    private Offer _fullOffer() { return m_offersManager.fullOffer(); }

    private void _fetchFullOffer() {
        m_offersManager.fetchFullOffer(m_sessionId, m_offersListener);
    }

    private boolean _hasIcon(final int offerId) {
        return m_iconsManager.isFileExists(offerId);
    }

    private byte[] _loadIcon(final int offerId) {
        return m_iconsManager.loadIcon(offerId);
    }

    /**
     * Stores the session id before forwarding, so a user callback can fetch offers right away with
     * the new id.
     */
    class CreateSessionListener implements ICreateSessionListener {
        @Override
        public void createFailed() {
            NXLog.e(TAG, "Create session failed");

            // Clearing the id on failure keeps later fetches from reusing the id of an earlier
            // session.
            m_sessionId = "";
            if (m_userSessionListener != null) {
                m_userSessionListener.createFailed();
            }
        }

        @Override
        public void createSuccess(String sessionId) {
            NXLog.d(TAG, "Create session succeed");

            m_sessionId = sessionId;
            if (m_userSessionListener != null) {
                m_userSessionListener.createSuccess(m_sessionId);
            }
        }
    }

    /**
     * The user listener is called first and icon download starts afterwards, so hasIcon can still
     * be false inside the user callback.
     */
    class FetchOffersListener implements IFetchOffersListener {
        @Override
        public void offerFetched(Offer offer) {
            if (m_userOffersListener != null) {
                m_userOffersListener.offerFetched(offer);
            }
            // in this moment we have offer to show and we need its icon
            m_iconsManager.fetchIcon(offer);
        }

        @Override
        public void qualifiedOffersFetched(QualifiedOffers offers) {
            if (m_userOffersListener != null) {
                m_userOffersListener.qualifiedOffersFetched(offers);
            }
            // being here we know what can be to show and in this stage we
            // have to fetch all icons to local storage
            m_iconsManager.addOffersToLoadQueue(offers);
            m_iconsManager.fetchIcons();
        }
    }
}

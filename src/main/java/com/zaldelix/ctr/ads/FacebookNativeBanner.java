/*
 * Loads one native ad through the Facebook Audience Network SDK, turns it into an offer keyed by
 * the MD5 hex of its title, and caches the offer's icon in an app-private directory. The
 * constructor calls fetchOffer, which on the UI thread replaces any previous NativeAd and starts a
 * load. On success the listener builds the offer, notifies native code, then downloads the icon in
 * the background unless a file named by the hash already exists. Callers then read offer(),
 * hasIcon and loadIcon, and forward impressions and clicks to the current ad.
 */
package com.zaldelix.ctr.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.zaldelix.ctr.L;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;


//-----------------------------------------------------------------------------
public class FacebookNativeBanner
{
    private static final String TAG = "FacebookNativeBanner";

    /**
     * Receives callbacks for the ad created in fetchOffer and, on success, writes into the outer
     * class's shared m_currentOffer.
     */
    class FacebookNativeAdListener implements AdListener
    {
        @Override
        public void onError(Ad ad, AdError adError)
        {
            // The SDK error object is checked for null, so both cases produce a log line.
            if (null != adError)
            {
                L.w(TAG, "Error: " + adError.getErrorCode() + " " + adError.getErrorMessage());
            }
            else
            {
                L.w(TAG, "Did not receive an ad");
            }
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            L.d(TAG, "Ad is loaded");

            // The offer is built from the m_nativeAd field, not the callback parameter; a null
            // result clears the current offer and skips both notification and icon fetch.
            m_currentOffer = FacebookOffer.fromNativeAd(m_nativeAd);
            if (null != m_currentOffer)
            {
                // Native code is told before the icon download starts, so at this point
                // hasIcon(hash) may still be false.
                nativeFacebookOfferFetched();
                fetchIcon(m_currentOffer);
            }
        }

        @Override
        public void onAdClicked(Ad ad)
        {
            L.d(TAG, "Ad is clicked");
        }
    }

    /**
     * Implemented on the native side through JNI.
     */
    native void nativeFacebookOfferFetched();

    //TODO: it worth to check if offer and icon are fresh
    public static class FacebookOffer
    {
        /**
         * The hash is 16 MD5 bytes written as 32 lowercase hex characters, computed over the
         * title's bytes in the platform default charset.
         */
        static FacebookOffer fromNativeAd(NativeAd nad)
        {
            FacebookOffer fo = new FacebookOffer();
            fo.m_title = nad.getAdTitle();
            fo.m_iconUrl = nad.getAdIcon().getUrl();
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(fo.m_title.getBytes());
                StringBuilder hexString = new StringBuilder();
                for (byte hex : digest)
                {
                    // Masking turns the signed byte into 0..255, e.g. byte -1 gives "ff" and byte
                    // 10 gives "a", padded below to "0a".
                    String s = Integer.toHexString(0xFF & hex);
                    while (s.length() < 2) { s = "0" + s; }
                    hexString.append(s);
                }

                fo.m_hash = hexString.toString();
            }
            catch (NoSuchAlgorithmException nsae)
            {
                nsae.printStackTrace();
                // A null offer tells onAdLoaded to skip this ad.
                fo = null;
            }

            return fo;
        }

        private FacebookOffer()
        {}

        String hash() { return m_hash; }
        String title() { return m_title; }
        String iconUrl() { return m_iconUrl; }

        /**
         * Defaults are empty strings; saveOfferIcon refuses to write when the hash is empty.
         */
        private String m_hash = "";
        private String m_title = "";
        private String m_iconUrl = "";
    }

    public FacebookNativeBanner(Activity activity) {
        m_activity = activity;
        m_adListener = new FacebookNativeAdListener();
        // Loading starts at construction; the result arrives later through m_adListener.
        fetchOffer();
    }

    NativeAd m_nativeAd = null;
    private FacebookOffer m_currentOffer = null;

    public FacebookOffer offer() { return m_currentOffer; }
    public void fetchOffer()
    {
        L.d(TAG, "Trying to fetch another offer");

        // SDK calls are posted to the UI thread, so fetchOffer may be called from any thread.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The previous ad is destroyed first, so only one NativeAd is held at a time.
                    if (null != m_nativeAd)
                    {
                        m_nativeAd.destroy();
                        m_nativeAd = null;
                    }

                    m_nativeAd = new NativeAd(m_activity, "YOUR_PLACEMENT_ID");
                    m_nativeAd.setAdListener(m_adListener);

                    // Returns at once; the outcome comes through onAdLoaded or onError.
                    m_nativeAd.loadAd();
                }
                catch (IllegalStateException e)
                {
                    // On failure m_currentOffer keeps whatever offer it held before.
                    L.w(TAG, "Cannot load ad: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Acts on whichever ad m_nativeAd holds when called, which fetchOffer may have replaced.
     */
    public synchronized void logImpression()
    {
        L.d(TAG, "Log impression");

        m_nativeAd.logImpression();
    }

    public synchronized void handleClick ()
    {
        L.d(TAG, "Handle click");

        m_nativeAd.handleClick();
    }

    Activity m_activity = null;
    final FacebookNativeAdListener m_adListener;



    //---------------------------------------------------
    // Offer icon implementation
    class ImageDownloadTask extends AsyncTask<String, Void, byte[]>
    {
        private String m_url;

        @Override
        protected byte[] doInBackground(String... params)
        {
            m_url = params[0];
            return loadUrl(m_url);
        }

        protected void onPostExecute(byte[] data) {
            // If a newer offer with a different icon URL replaced this one during the download,
            // the bytes are dropped.
            if (m_currentOffer.iconUrl().equals(m_url))
            {
                saveOfferIcon(m_currentOffer, data);
            }
        }
    }

    private void fetchIcon(FacebookOffer offer)
    {
        // The title hash names the file, so an icon already cached for the same title is not
        // downloaded again.
        if (!isFileExists(offer.hash()))
        {
            final ImageDownloadTask task = new ImageDownloadTask();
            task.execute(offer.iconUrl());
        }
        else
        {
            L.d(TAG, "Icon already exists.");
        }
    }

    /**
     * Returns null if the connection cannot be opened or reading fails, otherwise the whole
     * response body.
     */
    private byte[] loadUrl(String url)
    {
        byte[] data = null;

        InputStream input;
        try
        {
            input = new URL(url).openStream();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            return data;
        }

        DataInputStream inputStream = new DataInputStream(new BufferedInputStream(input));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            int c;
            // Reads one byte at a time; the buffered stream underneath keeps this from hitting the
            // network per byte.
            while ((c = inputStream.read()) != -1)
            {
                baos.write(c);
            }

            data = baos.toByteArray();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        return data;
    }

    private InputStream getFileInputStream(String iconName) throws FileNotFoundException
    {
        // getDir creates the directory when missing and keeps it private to the app.
        final File dirrectory = m_activity.getDir("facebookad", Context.MODE_PRIVATE);
        File resourceFile = new File(dirrectory, iconName);
        return new BufferedInputStream(new FileInputStream(resourceFile));
    }

    private OutputStream getFileOuputStream(String iconName) throws FileNotFoundException
    {
        final File dirrectory = m_activity.getDir("facebookad", Context.MODE_PRIVATE);
        File resourceFile = new File(dirrectory, iconName);
        return new FileOutputStream(resourceFile);
    }

    /**
     * Paths are resolved the same way as in the stream helpers, so a name here matches a file they
     * write.
     */
    public boolean isFileExists(String fileName)
    {
        final File dirrectory = m_activity.getDir("facebookad", Context.MODE_PRIVATE);
        File resourceFile = new File(dirrectory, fileName);
        return resourceFile.exists();
    }

    /**
     * offerId is the offer's hash, the same name saveOfferIcon writes under.
     */
    public boolean hasIcon(String offerId)
    {
        return isFileExists(offerId);
    }

    private void saveOfferIcon(FacebookOffer offer, byte[] iconData)
    {
        L.d(TAG, "Saving icon for offerId = " + offer.hash());

        final String offerId = offer.hash();
        // A failed download hands in null, in which case nothing is written.
        if (null == iconData)
        {
            L.w(TAG, "Icon data is null");
            return;
        }

        if (offerId.equals(""))
        {
            L.w(TAG, "Offer hash is empty");
            return;
        }

        try
        {
            // Opening the stream overwrites any existing file with this name.
            OutputStream os = getFileOuputStream(offerId);
            os.write(iconData);
            os.close();
        }
        catch (IOException ioe)
        {
            L.w(TAG, "Can't save icon: " + offerId + "\nError: " + ioe.getLocalizedMessage());
            ioe.printStackTrace();
        }
    }

    /**
     * Returns null when no file exists or reading fails; otherwise the full file, read in
     * 4096-byte chunks.
     */
    public byte[] loadIcon(String offerId)
    {
        L.d(TAG, "Loading icon for offerId = " + offerId);

        byte[] iconData = null;
        if (isFileExists(offerId))
        {
            try
            {
                InputStream is = getFileInputStream(offerId);
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;

                read = is.read(buffer);
                while (read != -1)
                {
                    os.write(buffer, 0, read);
                    read = is.read(buffer);
                }

                iconData = os.toByteArray();
                is.close();
            }
            catch (IOException ioe)
            {
                L.w(TAG, "Can't load icon: " + offerId + "\nError: " + ioe.getLocalizedMessage());
                ioe.printStackTrace();
            }
        }

        return iconData;
    }
};

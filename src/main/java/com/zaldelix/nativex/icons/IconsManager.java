/*
 * Downloads offer icons on background AsyncTasks, re-encodes them as PNG and caches them in the
 * app's private "nativex" directory, one file per offer id. addOffersToLoadQueue fills a shared
 * queue, and fetchIcons drains it one download at a time: saveIcon calls fetchIcons again after
 * each download ends. fetchIcon downloads a single offer's icon outside that chain. isFileExists
 * gates downloads so cached icons are skipped, and loadIcon reads a cached file back. fetchIcons
 * starts nothing on an empty queue, so offers must be queued first.
 */
package com.zaldelix.nativex.icons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zaldelix.nativex.offers.Offer;
import com.zaldelix.nativex.offers.QualifiedOffers;
import com.zaldelix.nativex.util.NXLog;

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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IconsManager {

    private static final String TAG = "NativeX:IconsManager";

    private final Activity m_activity;
    /**
     * Offers waiting for their icon. addOffersToLoadQueue fills it and fetchIcons drains it.
     */
    private Queue m_loadQueue;

    public IconsManager(final Activity activity) {
        m_activity = activity;
        // ConcurrentLinkedQueue.poll and peek return null when the queue is empty, which
        // fetchIcons treats as nothing left to do.
        m_loadQueue = new ConcurrentLinkedQueue<Offer>();
    }

    public void addOffersToLoadQueue(final QualifiedOffers offers) {
        // Offers are appended in list order without filtering duplicates; a repeated id is skipped
        // later only once its file exists.
        m_loadQueue.addAll(offers.offers());
    }

    public void fetchIcon(final Offer offer) {
        NXLog.d(TAG, "Trying to fetch offer icon");

        // With a null activity or offer nothing happens. SingleImageDownloader ends in
        // saveSingleIcon, which never continues the queue.
        if (m_activity != null && offer != null) {
            if (!isFileExists(offer.id())) {
                new SingleImageDownloader(offer).execute();
            } else {
                NXLog.d(TAG, "Icon already exists.");
            }
        }
    }

    /**
     * Starts at most one download per call. The next offer is taken from saveIcon once that
     * download has ended, so the queue drains one icon at a time.
     */
    public void fetchIcons() {
        NXLog.d(TAG, "Trying to fetch offer icon");

        // poll removes the offer before any check, so an offer skipped here is not taken from the
        // queue again.
        final Offer offer = (Offer)m_loadQueue.poll();

        if (m_activity != null && offer != null) {
            if (!isFileExists(offer.id())) {
                new ImageDownloader(offer).execute();
            } else {
                // if there are some remaining yet in queue - go for the next offer
                if (m_loadQueue.peek() != null) {
                    NXLog.d(TAG, "Icon already exists.");
                    fetchIcons();
                }
            }
        }
    }

    /**
     * The path helpers all name the file by the decimal offer id inside getDir("nativex"), which
     * creates the directory when missing. Offer 42 maps to the file "42" there.
     */
    private InputStream getFileInputStream(final int offerId) throws FileNotFoundException {
        final File path = m_activity.getDir("nativex", Context.MODE_PRIVATE);
        final File file = new File(path, offerId + "");
        // The caller owns the returned stream and must close it.
        final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        return in;
    }

    private OutputStream getFileOuputStream(final int offerId) throws FileNotFoundException {
        final File path = m_activity.getDir("nativex", Context.MODE_PRIVATE);
        final File file = new File(path, offerId + "");
        // FileOutputStream truncates an existing file, so saving again overwrites the old icon.
        return new FileOutputStream(file);
    }

    public boolean isFileExists(final int offerId) {
        final File path = m_activity.getDir("nativex", Context.MODE_PRIVATE);
        final File file = new File(path, offerId + "");
        // A file's existence alone counts as cached; its contents are not checked.
        return file.exists();
    }

    /**
     * Returns null when no file exists or reading fails. Otherwise it reads 4 KiB chunks; a
     * 10000-byte file reads 4096, 4096 and 1808 bytes, then -1.
     */
    public byte[] loadIcon(final int offerId) {
        NXLog.d(TAG, "Loading icon for offerId = " + offerId);
        byte[] data = null;

        if (isFileExists(offerId)) {
            try {
                final InputStream in = getFileInputStream(offerId);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                final byte[] buffer = new byte[1024*4];
                int n = 0;
                while (-1 != (n = in.read(buffer)))
                {
                    baos.write(buffer, 0, n);
                }
                data = baos.toByteArray();

                in.close();
            } catch (IOException e) {
                NXLog.w(TAG, "Can't load icon: " + offerId + "\nError: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Runs on the worker thread. Returns null if the URL cannot be opened or read; otherwise it
     * returns the whole response body.
     */
    private byte[] loadUrl(final String url) {
        InputStream is = null;
        try {
            is = new URL(url).openStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The buffered layer serves the single-byte reads below from memory, not one network read
        // per byte.
        final DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int i = 0;
        try {
            while (-1 != (i = dis.read())) {
                baos.write(i);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return baos.toByteArray();
    }

    /**
     * Queue step, run on the main thread from onPostExecute. Whatever the outcome, it calls
     * fetchIcons while offers remain, so the chain keeps going.
     */
    private void saveIcon(final Offer offer, final byte[] data) {
        NXLog.d(TAG, "Saving icon for offerId = " + offer.id());

        if (data == null) {
            NXLog.w(TAG, "Icon data is null");
            // A failed download still hands over to the rest of the queue.
            if (m_loadQueue.peek() != null) {
                fetchIcons();
            }
            return;
        }
        // The download is decoded and re-encoded as PNG. The quality 80 has no effect, because PNG
        // is lossless.
        final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        try {
            // Data that is no image leaves no file, so the icon is fetched again later.
            if (bmp == null) {
                throw new IOException("Icon data is not an image");
            }
            final OutputStream outputStream = getFileOuputStream(offer.id());
            bmp.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
            outputStream.close();
        } catch (IOException e1) {
            NXLog.w(TAG, "Can't save icon: " + offer.id() + "\nError: " + e1.getLocalizedMessage());
            e1.printStackTrace();
        }

        if (m_loadQueue.peek() != null) {
            fetchIcons();
        }
    }

    /**
     * Same saving steps as saveIcon, but it leaves the queue alone.
     */
    private void saveSingleIcon(final Offer offer, final byte[] data) {
        NXLog.d(TAG, "Saving icon for offerId = " + offer.id());

        if (data == null) {
            NXLog.w(TAG, "Icon data is null");
            return;
        }
        final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        try {
            // Data that is no image leaves no file, so the icon is fetched again later.
            if (bmp == null) {
                throw new IOException("Icon data is not an image");
            }
            final OutputStream outputStream = getFileOuputStream(offer.id());
            bmp.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
            outputStream.close();
        } catch (IOException e1) {
            NXLog.w(TAG, "Can't save icon: " + offer.id() + "\nError: " + e1.getLocalizedMessage());
            e1.printStackTrace();
        }
    }

    /**
     * Queue download: doInBackground fetches on a worker thread; onPostExecute hands the bytes to
     * saveIcon on the main thread.
     */
    class ImageDownloader extends AsyncTask<Void, Void, byte[]> {
        private final Offer m_offer;

        ImageDownloader(final Offer offer) {
            m_offer = offer;
        }

        @Override
        protected byte[] doInBackground(Void... arg0) {
            return loadUrl(m_offer.iconUrl());
        }

        @Override
        protected void onPostExecute(byte[] data) {
            saveIcon(m_offer, data);
        }
    }

    /**
     * Single download started by fetchIcon; its result goes to saveSingleIcon.
     */
    class SingleImageDownloader extends AsyncTask<Void, Void, byte[]> {
        private final Offer m_offer;

        SingleImageDownloader(final Offer offer) {
            m_offer = offer;
        }

        @Override
        protected byte[] doInBackground(Void... arg0) {
            return loadUrl(m_offer.iconUrl());
        }

        @Override
        protected void onPostExecute(byte[] data) {
            saveSingleIcon(m_offer, data);
        }
    }
}

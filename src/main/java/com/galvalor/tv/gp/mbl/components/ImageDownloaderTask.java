/*
 * The background step returns either a decoded bitmap or null, and nothing is thrown out of it.
 * The main-thread step then picks the owner's success or failure callback from that result alone.
 * isBig is passed through unchanged so the owner knows which icon the result is for.
 */
package com.galvalor.tv.gp.mbl.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one icon off the main thread. On the main thread it then hands the bitmap
 * to its owner (setIcon + logoDownloaded), or reports logoDownloadFailed on any failure.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Timeouts in milliseconds: 10 s to connect and 15 s per read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    private final ObjectWithIcon owner;
    private final boolean isBig;

    public ImageDownloaderTask(ObjectWithIcon owner, boolean isBig) {
        this.owner = owner;
        this.isBig = isBig;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params.length > 0 ? params[0] : null;
        // A missing or empty URL goes straight to the failure callback without touching the
        // network.
        if (url == null || url.equals("")) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // HttpURLConnection follows redirects only within the same protocol, never from http
            // to https.
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 counts as a failure, and no body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream stream = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which also ends in
                // logoDownloadFailed.
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.d("MOOVI", "Logo download failed: " + url + " (" + e + ")");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // The icon is set before logoDownloaded, so the owner's callback already sees it.
            owner.setIcon(bitmap, isBig);
            owner.logoDownloaded(isBig);
        } else {
            owner.logoDownloadFailed(isBig);
        }
    }
}

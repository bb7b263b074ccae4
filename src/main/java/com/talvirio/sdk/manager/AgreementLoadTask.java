/*
 * Parses a VAST response off the main thread and follows wrapper links until a non-wrapper ad
 * comes back, then reports the outcome to an AgreementParseListener. execute expects three
 * arguments in this order: an ImageSize, the response string and the listener. That listener
 * replaces the constructor's one for every callback after the background step. onPreExecute
 * reports the start, onPostExecute reports success with the AdInfo2 or failure on null, and
 * onCancelled reports cancellation.
 */
package com.talvirio.sdk.manager;

import android.os.AsyncTask;

import com.talvirio.sdk.agreement.vast.AdInfo2;
import com.talvirio.sdk.agreement.vast.VastParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AgreementLoadTask  extends AsyncTask {

    private AgreementParseListener listener;

    /**
     * The listener given here is known before execute, so onPreExecute can report the start.
     */
    public AgreementLoadTask(AgreementParseListener listener) {
        this.listener = listener;
    }

    private InputStream fetchStream(URL url) throws IOException {

        HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();

        return httpConnection.getInputStream();
    }

    @Override
    protected Object doInBackground(Object[] params) {

        AdInfo2 ad = null;

        try {

            ImageSize imageSize = (ImageSize)params[0];

            String response = (String)params[1];

            // A value here that is not an AgreementParseListener throws before the field changes,
            // so the constructor's listener then gets onParseFailed.
            listener = (AgreementParseListener)params[2];

            VastParser parser = new VastParser();

            ad = parser.parseString(imageSize, null, response);

            // Follow wrapper ads until an inline ad is reached
            while (ad.isWrapper()) {

                URL url = new URL(ad.getWrapperUrl());

                // Each wrapper's url is fetched and parsed with the wrapper ad passed in as the
                // previous ad.
                ad = parser.parseStream(imageSize, ad, fetchStream(url));
            }
        }
        catch (Exception e) {

            e.printStackTrace();

            // Any failure ends as null and so as onParseFailed. This includes a null parse result,
            // which throws at isWrapper, and an unreachable wrapper url.
            return null;
        }

        return ad;
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();

        if (listener != null) {
            listener.onParseCancelled();
        }
    }

    @Override
    protected void onPostExecute(Object ad) {

        super.onPostExecute(ad);

        if (ad != null) {

            if (listener != null) {
                listener.onParseSuccess((AdInfo2) ad);
            }
        }
        else {
            if (listener != null) {
                listener.onParseFailed();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onParseStart();
        }
    }
}

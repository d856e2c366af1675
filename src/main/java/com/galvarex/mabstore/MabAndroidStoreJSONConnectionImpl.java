/*
 * Fetches the body of a URL over HTTP and returns it as UTF-8 bytes for callers that expect JSON
 * text. The single method opens the connection, reads the response line by line, then closes the
 * reader and disconnects in a finally block.
 */
package com.galvarex.mabstore;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MabAndroidStoreJSONConnectionImpl {

    private static final String TAG = "MabStoreJSONConnection";

    public MabAndroidStoreJSONConnectionImpl() {
    }

    /**
     * Any exception from parsing the URL, connecting or reading goes to the caller, so there is no
     * partial result. readLine drops line endings, so a body of "{\"a\":" and "1}" on two lines
     * comes back as the bytes of {"a":1}.
     */
    public byte[] RequestObjects(String webAddress) throws Exception {
        Log.w(TAG, "Logging from RequestObjects");
        Log.w(TAG, webAddress);

        URL url;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            String line;
            StringBuffer jsonData = new StringBuffer("");

            url = new URL(webAddress);
            urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection == null)
            {
                Log.w(TAG, "HttpURLConnection is null!");
            }
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            while ((line = reader.readLine()) != null) {
                jsonData.append(line);
            }

            reader.close();
            // The stream is decoded with the platform default charset and then re-encoded as
            // UTF-8.
            return jsonData.toString().getBytes("utf-8");
        }
        finally 
        {
            // This runs on success and on failure alike. A failure while closing is only logged,
            // so it cannot replace the returned value or the original exception.
            if (reader != null) {
                try {
                    reader.close();
                } 
                catch (IOException e) {
                    Log.d("Exception:", e.toString());         
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }
}

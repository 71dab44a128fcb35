package com.norrarel.nagios;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page from the Nagios server with HTTP Basic authentication.
 */
public class WebServiceAdapter {

    /**
     * GETs url and returns the body of a 200 reply. Any other reply, or any failure to connect or
     * read, returns null, which callers turn into the text "null" and fail to parse. A null
     * username sends no credentials.
     */
    public String getJSONFromUrl(String url, String username, String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (username != null) {
                String credentials = username + ":" + password;
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("WebServiceAdapter", "HTTP " + connection.getResponseCode() + " from " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            Log.d("WebServiceAdapter", "Request failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

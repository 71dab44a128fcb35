package com.norrarel.nagios;

/**
 * Fetches a page from the notification API, which takes no credentials.
 */
public class WebServiceForNotificationAdapter extends WebServiceAdapter {

    public String getJSONFromUrl(String url) {
        return getJSONFromUrl(url, null, null);
    }
}

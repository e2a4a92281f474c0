package com.nortaria.client.okhttp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters as key/value strings. CommonRequest sends them as query or form fields, and
 * FangxOkHttpClient reads urlParams directly. The insertion order is kept for readable URLs.
 */
public class RequestParams {

    public Map<String, String> urlParams = new LinkedHashMap<String, String>();

    public RequestParams() {
    }

    /**
     * A null key is ignored. A null value is sent as an empty string, so the field is still
     * present for the server.
     */
    public void put(String key, String value) {
        if (key != null) {
            urlParams.put(key, value != null ? value : "");
        }
    }
}

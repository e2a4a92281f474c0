package com.nortaria.client.okhttp;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the okhttp Requests. The urls passed in already carry a query ("?sessionid=..."), so
 * parameters are appended to it as further UTF-8 encoded fields.
 */
public class CommonRequest {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Appends every parameter to the url's query. Throws IllegalArgumentException for a url that
     * okhttp cannot parse, as Request.Builder.url does.
     */
    private static HttpUrl makeUrl(String url, RequestParams params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return urlBuilder.build();
    }

    // GET: the parameters travel in the query
    public static Request createGetRequest(String url, RequestParams params) {
        return new Request.Builder().url(makeUrl(url, params)).get().build();
    }

    // POST: the parameters travel as a form body, the url is kept as given
    public static Request createPostRequest(String url, RequestParams params) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(url).post(formBuilder.build()).build();
    }

    // POST of a file body: the body is the file, so the parameters travel in the query
    public static Request createUploadRequest(String url, RequestParams params, RequestBody body) {
        return new Request.Builder().url(makeUrl(url, params)).post(body).build();
    }

    // GET of the url as given, each entry of headers sent as an HTTP header
    public static Request createGetRequestEx(String url, RequestParams headers) {
        Request.Builder builder = new Request.Builder().url(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.urlParams.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    // POST of a JSON string
    public static Request createJstrPostRequest(String url, String json) {
        RequestBody body = RequestBody.create(JSON_TYPE, json != null ? json : "");
        return new Request.Builder().url(url).post(body).build();
    }
}

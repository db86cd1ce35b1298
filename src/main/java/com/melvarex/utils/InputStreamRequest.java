package com.melvarex.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose response body is handed back untouched, as bytes, for files that are not JSON (tables
 * of contents, RSS feeds). Errors carry the NetworkResponse, so its status code and headers can be
 * read.
 */
public class InputStreamRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> responseListener;

    public InputStreamRequest(String url, Response.Listener<byte[]> responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.responseListener = responseListener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        responseListener.onResponse(response);
    }
}

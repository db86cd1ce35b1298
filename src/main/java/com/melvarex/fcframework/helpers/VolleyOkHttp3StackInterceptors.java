/*
 * Adapts a Volley request to an OkHttp3 call, then turns the OkHttp3 response back into Volley's
 * HttpResponse. For each request, executeRequest builds a new client using the request's timeout,
 * copies the request headers and then the additional headers, and lets
 * setConnectionParametersForRequest pick the HTTP method and body. It then runs the call
 * synchronously and wraps the status, filtered headers, length and body stream. No state is kept
 * between calls.
 */
package com.melvarex.fcframework.helpers;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp3-based HTTP stack for Volley
 */
public class VolleyOkHttp3StackInterceptors extends BaseHttpStack {
	
	@Override
	public HttpResponse executeRequest(com.android.volley.Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
		// A fresh client is built for every request, so each call gets its own timeout, and the
		// same millisecond value bounds connecting, reading and writing.
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
		okHttpClientBuilder.connectTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
		okHttpClientBuilder.readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
		okHttpClientBuilder.writeTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
		
		Request.Builder okhttpRequestBuilder = new Request.Builder();
		okhttpRequestBuilder.url(request.getUrl());
		
		Map<String,String> headers = request.getHeaders();
		for(final String name : headers.keySet()) {
			okhttpRequestBuilder.addHeader(name, headers.get(name));
		}
		// addHeader appends rather than replaces, so a name present in both maps is sent twice.
		for(final String name : additionalHeaders.keySet()) {
			okhttpRequestBuilder.addHeader(name, additionalHeaders.get(name));
		}
		
		setConnectionParametersForRequest(okhttpRequestBuilder, request);
		
		Response response = okHttpClientBuilder.build().newCall(okhttpRequestBuilder.build()).execute();
		int responseCode = response.code();
		
		ResponseBody responseBody = response.body();
		// The body stream is handed over unread, so the response must stay open after this method
		// returns.
		InputStream inputStream = (responseBody == null) ? null : responseBody.byteStream();
		// OkHttp reports -1 when the length is unknown, and that -1 passes through the cast
		// unchanged.
		int contentLength = (responseBody == null) ? 0 : (int) responseBody.contentLength();
		List<Header> headersList = mapHeaders(response.headers());
		
		return new HttpResponse(responseCode, headersList, contentLength, inputStream);
	}
	
	private static void setConnectionParametersForRequest(okhttp3.Request.Builder builder, com.android.volley.Request<?> request) throws AuthFailureError {
		switch (request.getMethod()) {
		case Method.DEPRECATED_GET_OR_POST:
			// Ensure backwards compatibility. Volley assumes a request with a null body is a GET.
			byte[] postBody = request.getBody();
			// With a null body no method is set, so the builder keeps its default of GET.
			if (postBody != null) {
				builder.post(RequestBody.create(postBody, MediaType.parse(request.getBodyContentType())));
			}
			break;
		case Method.GET:
			builder.get();
			break;
		case Method.DELETE:
			builder.delete(createRequestBody(request));
			break;
		case Method.POST:
			builder.post(createNonNullRequestBody(request));
			break;
		case Method.PUT:
			builder.put(createNonNullRequestBody(request));
			break;
		case Method.HEAD:
			builder.head();
			break;
		case Method.OPTIONS:
			// OPTIONS and TRACE are sent with no body.
			builder.method("OPTIONS", null);
			break;
		case Method.TRACE:
			builder.method("TRACE", null);
			break;
		case Method.PATCH:
			builder.patch(createNonNullRequestBody(request));
			break;
		default:
			// A method code outside the listed constants fails here, before any network call is
			// made.
			throw new IllegalStateException("Unknown method type.");
		}
	}
	
	private static RequestBody createRequestBody(com.android.volley.Request<?> r) throws AuthFailureError {
		final byte[] body = r.getBody();
		// A null body yields null, so DELETE is then sent without a body.
		if (body == null) return null;
		
		return RequestBody.create(body, MediaType.parse(r.getBodyContentType()));
	}
	
	private static RequestBody createNonNullRequestBody(com.android.volley.Request<?> r) throws AuthFailureError {
		final RequestBody body = createRequestBody(r);
		// OkHttp requires a body for POST, PUT and PATCH, so an empty byte array with no media
		// type stands in for a missing one.
		return (body != null) ? body : RequestBody.create(new byte[0], null);
	}
	
	private List<Header> mapHeaders(Headers responseHeaders) {
		// List of headers
		List<Header> headers = new ArrayList<>();

		// Retrieve headers
		for (int i = 0, len = responseHeaders.size(); i < len; i++) {
			final String name = responseHeaders.name(i), value = responseHeaders.value(i);

			// Headers whose name is empty, blank or "null" are dropped, while values are copied as
			// they are.
			if (!Utils.isEmptyString(name)) {
				headers.add(new Header(name, value));
			}
		}

		return headers;
	}
}

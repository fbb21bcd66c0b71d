package com.mx.brisarex.network;

import com.mx.brisarex.codec.FileUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Blocking HTTP calls on one shared OkHttp client, for background threads. A request that fails
 * to complete gives a null response; the helpers that read a body read it only from a
 * successful response and give null (or false) otherwise.
 */
public final class HttpClient {
	private static final OkHttpClient client = new OkHttpClient();

	static {
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		client.interceptors().add(new UserAgentInterceptor(System.getProperty("http.agent", "Android")));
	}

	private HttpClient() {
	}

	public static Response get(String url) {
		return get(url, (Map<String, String>) null);
	}

	/**
	 * An empty referer sends none.
	 */
	public static Response get(String url, String referer) {
		Request.Builder builder = new Request.Builder().url(url);
		if (referer != null && referer.length() > 0) {
			builder.header("Referer", referer);
		}
		return execute(builder.build());
	}

	public static Response get(String url, Map<String, String> headers) {
		return execute(newRequest(url, headers).build());
	}

	/**
	 * Posts with an empty body; the data travels in the url's query.
	 */
	public static Response post(String url) {
		return execute(new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build());
	}

	/**
	 * Posts the params as a form (application/x-www-form-urlencoded).
	 */
	public static Response post(String url, Map<String, String> params) {
		FormEncodingBuilder form = new FormEncodingBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		return execute(new Request.Builder().url(url).post(form.build()).build());
	}

	public static Response post(String url, String contentType, byte[] body) {
		RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);
		return execute(new Request.Builder().url(url).post(requestBody).build());
	}

	public static Response post(String url, String contentType, String body) {
		return post(url, contentType, null, body);
	}

	public static Response post(String url, String contentType, Map<String, String> headers, String body) {
		RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);
		return execute(newRequest(url, headers).post(requestBody).build());
	}

	public static String getString(String url, Map<String, String> headers) {
		return readBody(get(url, headers));
	}

	public static String downloadString(String url) {
		return readBody(get(url));
	}

	public static byte[] downloadBytes(String url) {
		Response response = get(url);
		if (response == null || !response.isSuccessful()) {
			closeBody(response);
			return null;
		}
		try {
			return response.body().bytes();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the body of a successful response to the path; true when the file was written.
	 */
	public static boolean downloadFile(String url, String path) {
		Response response = get(url);
		if (response == null || !response.isSuccessful()) {
			closeBody(response);
			return false;
		}
		try {
			return FileUtils.writeStreamToFile(response.body().byteStream(), path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Makes up to the given number of attempts and returns the body of the first successful
	 * one. When every attempt fails, the last I/O error is thrown, or null is returned if the
	 * server answered each time with an error code.
	 */
	public static String fetch(String url, int attempts) throws IOException {
		IOException error = null;
		for (int i = 0; i < Math.max(1, attempts); i++) {
			try {
				Response response = client.newCall(new Request.Builder().url(url).build()).execute();
				if (response.isSuccessful()) {
					return response.body().string();
				}
				response.body().close();
				error = null;
			} catch (IOException e) {
				error = e;
			}
		}
		if (error != null) {
			throw error;
		}
		return null;
	}

	/**
	 * The response's body stream; null without a response.
	 */
	public static InputStream getStream(Response response) {
		if (response == null) {
			return null;
		}
		try {
			return response.body().byteStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String readBody(Response response) {
		if (response == null || !response.isSuccessful()) {
			closeBody(response);
			return null;
		}
		try {
			return response.body().string();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Request.Builder newRequest(String url, Map<String, String> headers) {
		Request.Builder builder = new Request.Builder().url(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.header(entry.getKey(), entry.getValue());
			}
		}
		return builder;
	}

	private static void closeBody(Response response) {
		if (response == null) {
			return;
		}
		try {
			response.body().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Response execute(Request request) {
		try {
			return client.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

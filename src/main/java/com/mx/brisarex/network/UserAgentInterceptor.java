/*
 * OkHttp interceptor that sets each request's User-Agent header to the string given at
 * construction, replacing any prior value, before passing it down the chain.
 */
package com.mx.brisarex.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

class UserAgentInterceptor implements Interceptor {
	private final String userAgent;

	public UserAgentInterceptor(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override public Response intercept(Interceptor.Chain chain) throws IOException {
		// 为请求加上 User-Agent 头后继续处理
		return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
	}
}

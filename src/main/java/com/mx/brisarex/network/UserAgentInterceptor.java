package com.mx.brisarex.network;

import com.squareup.b.s;
import com.squareup.b.z;

import java.io.IOException;

class UserAgentInterceptor implements s {
	/**
	 * Fixed at construction, so every request gets the same User-Agent value.
	 */
	private final String userAgent;

	public UserAgentInterceptor(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override public z intercept(s.a_2 chain) throws IOException {
		// 为请求加上 User-Agent 头后继续处理
		return chain.a(chain.b().h().a("User-Agent", userAgent).b());
	}
}

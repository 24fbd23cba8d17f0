/*
 * Builds and wraps an httpclient DefaultHttpClient. newInstance sets its route planner and user
 * agent, execute passes each request straight to it, and close shuts its connection manager down,
 * after which its connections are gone.
 */
package com.renteno.bigrats.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;
import java.net.ProxySelector;

/**
 * The app's HTTP client: hands on to httpclient's classic client, routed by the JVM's proxy
 * settings.
 */
public final class AndroidHttpClient {

	private final HttpClient delegate;

	private AndroidHttpClient(HttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		DefaultHttpClient client = new DefaultHttpClient();
		// Routes come from ProxySelector.getDefault() for each request, so the proxy settings in
		// force when a request runs are the ones used.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return new AndroidHttpClient(client);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}

/*
 * Apache DefaultHttpClient with 15000 ms socket and connection timeouts, created through a static
 * factory and executing requests passed as HttpRequest.
 */
package com.mellario.webapp.base;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class WaHttpClient extends DefaultHttpClient {

	public static WaHttpClient newHttpClient() {
		return new WaHttpClient();
	}

	private WaHttpClient() {
		super();
		getParams().setParameter("http.socket.timeout", 15000);
		getParams().setParameter("http.connection.timeout", 15000);
	}

	public HttpResponse executeRequest(HttpRequest aRequest) throws IOException {
		// The cast requires an HttpUriRequest such as HttpPost; any other request type throws
		// ClassCastException.
		return super.execute((HttpUriRequest) aRequest);
	}
}

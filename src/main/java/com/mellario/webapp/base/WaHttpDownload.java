/*
 * Sends a bodyless POST to the stored URI with a new client on each call. The result holds the
 * status code and, only for 200, the unread response entity.
 */
package com.mellario.webapp.base;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * 本类是用来下载网络数据的通信类，向给定的uri发送POST请求，成功时将响应实体以WaHttpResult结果的形式返回
 */

public class WaHttpDownload {

	// Member data
	String mUri;

	public static WaHttpDownload newWaHttpDownload(String aUri) {
		return new WaHttpDownload(aUri);
	}

	private WaHttpDownload(String aUri) {
		mUri = aUri;
	}

	public WaHttpResult invoke() {
		WaHttpResult retResult = WaHttpResult.newHttpResult();

		try {
			// Http handler
			WaHttpClient pHttpClient = WaHttpClient.newHttpClient();
			HttpPost request = new HttpPost(mUri);
			HttpResponse pHttpResponse = pHttpClient.executeRequest(request);
			// Process response data
			retResult.setCode(pHttpResponse.getStatusLine().getStatusCode());
			// Any other status leaves the entity null.
			if (200 == retResult.getCode()) {
				retResult.setEntity(pHttpResponse.getEntity());
			}
		} catch (Exception e) {
			// Fail to get result from sever
			retResult.setCode(500);
		}
		// Any exception, including a timeout, is reported as code 500, the same as a real server
		// error reply.
		return retResult;
	}
}

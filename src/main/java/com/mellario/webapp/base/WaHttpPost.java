/*
 * POST that sends mJson, serialized, as one URL-encoded form field named "data". It returns the
 * status code and, for 200, the response body decoded as UTF-8 text.
 */
package com.mellario.webapp.base;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 本类是用来获取json网络请求的通信类，经过给定的uri和json类型的post数据调用invoke执行获取网络数据的请求，最后将获取到的字符串数据以WaHttpResult结果的形式返回
 */

public class WaHttpPost {

	// Member data
	String mUri;
	WaJson mJson;

	public static final WaHttpPost newWaHttpPost(String aUri, WaJson aJson) {
		return new WaHttpPost(aUri, aJson);
	}

	private WaHttpPost(String aUri, WaJson aJson) {
		mUri = aUri;
		mJson = aJson;
	}

	public WaHttpResult invoke() {
		// mJson must not be null, because toJson is called outside any try block.
		String strData = mJson.toJson();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", strData));
		HttpPost request = new HttpPost(mUri);
		try {
			// UTF-8 is a charset every Java runtime supports, so the empty catch below is not
			// expected to run.
			UrlEncodedFormEntity eData = new UrlEncodedFormEntity(params,
					"UTF-8");
			request.setEntity(eData);
		} catch (UnsupportedEncodingException e) {
		}

		WaHttpClient pHttpClient = WaHttpClient.newHttpClient();
		WaHttpResult retResult = WaHttpResult.newHttpResult();
		try {
			HttpResponse pHttpResponse = pHttpClient.executeRequest(request);
			retResult.setCode(pHttpResponse.getStatusLine().getStatusCode());
			// Any other status leaves the content null; the entity is consumed here, so getEntity
			// stays null on this path.
			if (200 == retResult.getCode()) {
				retResult.setContent(EntityUtils.toString(
						pHttpResponse.getEntity(), "UTF-8"));
			}
		} catch (Exception e) {
			// Fail to get result from sever
			retResult.setCode(500);
		}
		// Any failure, including a timeout or an error while reading the body, is reported as code
		// 500, even after 200 was recorded.
		return retResult;
	}
}

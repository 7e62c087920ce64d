/*
 * Mutable result of an HTTP call: a status code that is 0 until set, plus either an unread entity
 * or the body text, each null unless the request code fills it.
 */
package com.mellario.webapp.base;

import org.apache.http.HttpEntity;

public class WaHttpResult {
	int mCode;
	HttpEntity mEntity;
	String mStrContent;
	
	public static WaHttpResult newHttpResult(){
		return new WaHttpResult();
	}
	
	private WaHttpResult(){
	}
	
	public int getCode(){
		return mCode;
	}
	
	public void setCode(int code){
		mCode = code;
	}
	public HttpEntity getEntity() {
		return mEntity;
	}
	public void setEntity(HttpEntity entity) {
		this.mEntity = entity;
	}

	public String getContent() {
		return mStrContent;
	}

	public void setContent(String aStrContent) {
		mStrContent = aStrContent;
	}
}

// Stand-in for the Umeng push SDK: a pushed message, its custom text and title.
package com.umeng.message.entity;

public class UMessage {

	public String custom;
	public String title;
}

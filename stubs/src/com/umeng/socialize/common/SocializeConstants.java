// Stand-in for the Umeng share SDK: the app key.
package com.umeng.socialize.common;

public class SocializeConstants {

	public static String APPKEY;
}

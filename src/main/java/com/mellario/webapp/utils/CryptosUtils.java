/*
 * AES-encrypts a string with a key derived from the app's package name.
 */
package com.mellario.webapp.utils;

import android.content.Context;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the terminal info sent with the session request; the key is the first 16 bytes of the
 * MD5 of the package name.
 */
public class CryptosUtils {

	public static byte[] encodeAES(String text, Context context) {
		try {
			// An MD5 digest is always 16 bytes, so the key is AES-128 and depends only on the
			// package name.
			byte[] key = MessageDigest.getInstance("MD5").digest(
					context.getPackageName().getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(text.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields an empty array rather than null, so callers must check the length
			// to detect an error.
			return new byte[0];
		}
	}
}

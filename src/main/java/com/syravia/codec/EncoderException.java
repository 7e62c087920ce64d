/*
 * Checked exception that carries an encoder failure message and an optional cause.
 */
package com.syravia.codec;

/**
 * Checked failure of an encoder.
 */
public class EncoderException extends Exception {

	public EncoderException(String message) {
		super(message);
	}

	public EncoderException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception that carries a decoder failure message and an optional cause.
 */
package com.syravia.codec;

/**
 * Checked failure of a decoder.
 */
public class DecoderException extends Exception {

	public DecoderException(String message) {
		super(message);
	}

	public DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}

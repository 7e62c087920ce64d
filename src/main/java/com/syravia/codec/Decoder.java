/*
 * Root decoding contract that takes and returns any object and fails with DecoderException.
 */
package com.syravia.codec;

public interface Decoder {
	Object decode(Object source) throws DecoderException;
}

/*
 * Root encoding contract that takes and returns any object and fails with EncoderException.
 */
package com.syravia.codec;

public interface Encoder {
	Object encode(Object source) throws EncoderException;
}

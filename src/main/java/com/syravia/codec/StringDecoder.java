/*
 * String decoding contract, layered on Decoder as a typed overload.
 */
package com.syravia.codec;

public interface StringDecoder extends Decoder{
	String decode(String source)throws DecoderException;
}

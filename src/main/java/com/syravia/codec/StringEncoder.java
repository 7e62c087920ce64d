/*
 * String encoding contract, layered on Encoder as a typed overload.
 */
package com.syravia.codec;

public interface StringEncoder extends Encoder{
	String encode(String source)throws EncoderException;
}

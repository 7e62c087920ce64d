/*
 * Byte-array decoding contract, a typed overload of Decoder's Object method.
 */
package com.syravia.codec;

public interface BinaryDecoder extends Decoder{
	byte[] decode(byte[] srcBytes)throws DecoderException;
}

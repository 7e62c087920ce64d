/*
 * Byte-array encoding contract, a typed overload of Encoder's Object method.
 */
package com.syravia.codec;

public interface BinaryEncoder extends Encoder{
	byte[] encode(byte[] srcBytes)throws EncoderException;
}

/*
 * Encodes and decodes Base64 for byte arrays and strings, using the alphabet and pad character
 * taken from a Base64Dic. The byte[] methods do the bit work. The String overloads map text to
 * bytes one-to-one through ISO-8859-1, call the byte[] versions, and map the result back the same
 * way. The Object overloads dispatch on runtime type to one of these. Both constructors build the
 * encode and decode tables once, and no field changes after that, so one instance can serve
 * repeated calls.
 */
package com.syravia.codec.binary;

import com.syravia.codec.BinaryDecoder;
import com.syravia.codec.BinaryEncoder;
import com.syravia.codec.DecoderException;
import com.syravia.codec.EncoderException;
import com.syravia.codec.StringDecoder;
import com.syravia.codec.StringEncoder;

import java.io.UnsupportedEncodingException;

public class Base64Codec implements BinaryEncoder, BinaryDecoder, StringEncoder,
		StringDecoder {

	private Base64Dic base64Dic;

	/**
	 * Maps a 6-bit value 0..63 to its alphabet character as a byte.
	 */
	private byte[] encodeTable;

	/**
	 * Single pad byte; in decode, a pad at the second-to-last or the last position marks a 1-byte
	 * or a 2-byte tail.
	 */
	private byte pad;

	/**
	 * Has 128 entries indexed by an ASCII character, each holding that character's 6-bit value or
	 * -1 if it is not in the alphabet.
	 */
	private byte[] decodeTable;

	private static final String ISO_8859_1 = "ISO-8859-1";

	public Base64Codec() {
		this.base64Dic = new Base64Dic();
		initTableAndPad();
	}

	public Base64Codec(Base64Dic base64Dic) {
		this.base64Dic = base64Dic;
		initTableAndPad();
	}

	/**
	 * Turns each 3-byte cell into 4 characters; a 1-byte or 2-byte remainder becomes a final
	 * 4-character cell ending in two pads or one pad. Example: 5 bytes give cellCount 1 and
	 * cellMod 2, so the output is 8 bytes long and has one pad at the end. Empty input returns an
	 * empty array.
	 */
	@Override
	public byte[] encode(byte[] srcBytes) throws EncoderException {
		if (null == srcBytes) {
			throw new NullPointerException("srcBytes");
		}
		int srcLen = srcBytes.length;
		int cellCount = srcLen / 3;
		int cellMod = srcLen % 3;
		byte[] dstBytes = null;
		if (0 < cellMod) {// 有余数
			int dstLen = (cellCount + 1) * 4;
			dstBytes = new byte[dstLen];
			// Positions from srcLen onward are prefilled with pad. The tail cell later overwrites
			// the ones it uses, and since srcLen is at most 4*cellCount+cellMod+1, only the last
			// two or one positions stay as pad.
			for (int i = srcLen; i < dstLen; i++) {
				dstBytes[i] = this.pad;
			}
		} else {
			dstBytes = new byte[cellCount * 4];
		}
		int initIndexPerSrcCell;
		int initIndexPerDstCell;
		byte s1;
		byte s2;
		byte s3;
		byte d1;
		byte d2;
		byte d3;
		byte d4;
		// Each cell packs the 24 bits of s1 s2 s3 into four 6-bit indices, most significant first.
		// With "Man" (77, 97, 110), the indices are 19, 22, 5 and 46, which the default table
		// turns into "TWFu".
		for (int i = 0; i < cellCount; i++) {
			initIndexPerSrcCell = i * 3;
			s1 = srcBytes[initIndexPerSrcCell];
			s2 = srcBytes[initIndexPerSrcCell + 1];
			s3 = srcBytes[initIndexPerSrcCell + 2];
			// Java sign-extends negative bytes on >>, so the bytes shifted right are masked to
			// 0..255 first, and & 0x3f keeps every index in 0..63.
			d1 = encodeTable[(s1 >> 2) & 0x3f];
			/**
			 * 此处的0x3f主要是将最高两位的值剔除
			 */
			d2 = encodeTable[((s1 << 4 | (s2 & 0xff) >> 4) & 0x3f)];
			d3 = encodeTable[(s2 << 2 | (s3 & 0xff) >> 6) & 0x3f];

			/**
			 * 0x3f同样的也是剔除最高两位的值，不过s3不需要左移位。
			 */
			d4 = encodeTable[s3 & 0x3f];
			initIndexPerDstCell = i * 4;
			dstBytes[initIndexPerDstCell] = d1;
			dstBytes[initIndexPerDstCell + 1] = d2;
			dstBytes[initIndexPerDstCell + 2] = d3;
			dstBytes[initIndexPerDstCell + 3] = d4;
		}
		int initIndexLastDstCell = cellCount * 4;
		// With one byte left over, the output is its top six bits, then its low two bits moved to
		// the top of a 6-bit index. For example, 0xFF gives indices 63 and 48, which is "//=="
		// with the default table.
		if (1 == cellMod) {// 源剩余1
			s1 = srcBytes[srcLen - 1];
			dstBytes[initIndexLastDstCell] = encodeTable[(s1 & 0xfc) >> 2];
			dstBytes[initIndexLastDstCell + 1] = encodeTable[(s1 & 0x03) << 4];
		} else if (2 == cellMod) {// 源剩余2
			byte s_lastSecond;
			byte s_last;
			s_lastSecond = srcBytes[srcLen - 2];
			s_last = srcBytes[srcLen - 1];
			dstBytes[initIndexLastDstCell] = encodeTable[(s_lastSecond & 0xfc) >> 2];
			dstBytes[initIndexLastDstCell + 1] = encodeTable[(s_lastSecond & 0x03) << 4 | (s_last & 0xf0) >> 4];
			dstBytes[initIndexLastDstCell + 2] = encodeTable[(s_last & 0x0f) << 2];
		}
		return dstBytes;
	}

	/**
	 * Reverses encode. The input length must be a multiple of 4, and the pads at the end set the
	 * output length and decide which last cell is decoded separately. Example: 8 characters ending
	 * in one pad give dstLen (2-1)*3+2 = 5.
	 */
	@Override
	public byte[] decode(byte[] srcBytes) throws DecoderException {
		if (null == srcBytes) {
			throw new NullPointerException("srcBytes");
		}
		int srcLen = srcBytes.length;
		int mod = srcLen % 4;
		/**
		 * encode(byte[])方法的结果byte[]的长度一定是四的倍数, 所以不为4的倍数的源byte[]传入该方法必定是非法的。
		 */
		if (0 != mod) {
			throw new IllegalArgumentException(
					"source's length must be a multiple of 4");
		}
		// Comes after the length check, so the reads of the last two bytes below never run on an
		// empty array.
		if (0 == srcLen) {
			return new byte[0];
		}
		int dstLen = ((srcLen / 4) * 3);
		boolean hasMask = false;
		// The second-to-last position is checked first, because two pads mean one output byte and
		// a single pad means two.
		if (srcBytes[srcBytes.length - 2] == this.pad) {
			dstLen = ((srcLen / 4 - 1) * 3 + 1);
			hasMask = true;
		} else if (srcBytes[srcBytes.length - 1] == this.pad) {
			dstLen = ((srcLen / 4 - 1) * 3 + 2);
			hasMask = true;
		}
		byte[] dstBytes = new byte[dstLen];
		byte d1;
		byte d2;
		byte d3;
		int normalCellCount = 0;
		if (false == hasMask) {
			normalCellCount = srcLen / 4;
		} else {
			normalCellCount = srcLen / 4 - 1;
		}
		for (int i = 0; i < normalCellCount; i++) {
			int tmpContainer = 0;
			int initIndexPerSrcCell = i * 4;
			// Characters are used directly as decodeTable indices, so each must fall in 0..127.
			byte b1 = decodeTable[srcBytes[initIndexPerSrcCell]];
			byte b2 = decodeTable[srcBytes[initIndexPerSrcCell + 1]];
			byte b3 = decodeTable[srcBytes[initIndexPerSrcCell + 2]];
			byte b4 = decodeTable[srcBytes[initIndexPerSrcCell + 3]];
			// Four 6-bit values are packed into the low 24 bits of an int and split back into
			// three bytes. For "TWFu", the values 19, 22, 5 and 46 give 0x4D616E, which is 77, 97,
			// 110.
			tmpContainer |= b1 << 18;
			tmpContainer |= b2 << 12;
			tmpContainer |= b3 << 6;
			tmpContainer |= b4;
			d1 = (byte) (tmpContainer >> 16);
			d2 = (byte) ((0xff00 & tmpContainer) >> 8);
			d3 = (byte) (0xff & tmpContainer);
			int initIndexPerDstCell = i * 3;
			dstBytes[initIndexPerDstCell] = d1;
			dstBytes[initIndexPerDstCell + 1] = d2;
			dstBytes[initIndexPerDstCell + 2] = d3;
		}
		/**
		 * 如果hasMask为true证明，编码的时候，源byte序列的长度不为三的倍数，结尾处有一个或者两个pad
		 */
		if (true == hasMask) {
			// Two pads: the six bits of b1 and the top two bits of b2 form the single remaining
			// byte.
			if (srcBytes[srcBytes.length - 2] == this.pad) {// 如果结尾处有两个pad
				byte b1 = decodeTable[srcBytes[srcBytes.length - 4]];
				byte b2 = decodeTable[srcBytes[srcBytes.length - 3]];
				// For "//==", b1 63 and b2 48 give 252 | 3 = 255; the byte cast keeps only the low
				// eight bits.
				byte dstLastChar = (byte) (b1 << 2 | b2 >> 4);
				dstBytes[dstLen - 1] = dstLastChar;
			} else if (srcBytes[srcBytes.length - 1] == this.pad) {
				byte b1 = decodeTable[srcBytes[srcBytes.length - 4]];
				byte b2 = decodeTable[srcBytes[srcBytes.length - 3]];
				byte b3 = decodeTable[srcBytes[srcBytes.length - 2]];
				byte dstLastChar0 = (byte) (b1 << 2 | b2 >> 4);
				byte dstLastChar1 = (byte) (b2 << 4 | b3 >> 2);
				dstBytes[dstLen - 2] = dstLastChar0;
				dstBytes[dstLen - 1] = dstLastChar1;
			}
		} 
		return dstBytes;
	}

	/**
	 * A byte[] gives a byte[] and a String gives a String; null throws NullPointerException, and
	 * any other type throws EncoderException.
	 */
	@Override
	public Object encode(Object object) throws EncoderException {
		if (null == object) {
			throw new NullPointerException();
		}
		Object dstObj = null;
		if (object instanceof byte[]) {
			dstObj = encode((byte[]) object);
		} else if (object instanceof String) {
			dstObj = encode((String) object);
		} else {
			throw new EncoderException("Illegal type.");
		}
		return dstObj;
	}

	/**
	 * Same dispatch as encode(Object), but throws DecoderException for an unsupported type.
	 */
	@Override
	public Object decode(Object object) throws DecoderException {
		if (null == object) {
			throw new NullPointerException();
		}
		Object dstObj = null;
		if (object instanceof byte[]) {
			dstObj = decode((byte[]) object);
		} else if (object instanceof String) {
			dstObj = decode((String) object);
		} else {
			throw new DecoderException("Illegal type.");
		}
		return dstObj;
	}

	/**
	 * encode the string by base64 algorithm. the srcBytes which gets bytes from
	 * string instance will be encode by base64 algorithm and dstBytes is the
	 * result of the encode. This method use the ISO_8859_1 encoding to decode
	 * dstBytes to string.
	 */
	@Override
	public String encode(String string) throws EncoderException {
		if (null == string) {
			throw new NullPointerException();
		}
		byte[] srcBytes;
		try {
			// ISO-8859-1 maps each char in 0..255 to one byte of the same value, so chars in that
			// range pass through unchanged.
			srcBytes = string.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			throw new EncoderException("getBytes:", e);
		}
		byte[] dstBytes = encode(srcBytes);
		String s = null;
		try {
			s = new String(dstBytes, ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			throw new EncoderException("encode error");
		}
		return s;
	}

	/**
	 * decode the string by base64 algorithm. the srcBytes which gets bytes from
	 * string instance will be decode by base64 algorithm and dstBytes is the
	 * result of the decode. This method use the ISO_8859_1 encoding to decode
	 * dstBytes to string.
	 */
	@Override
	public String decode(String string) throws DecoderException {
		if (null == string) {
			throw new NullPointerException();
		}
		byte[] srcBytes;
		try {
			srcBytes = string.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			throw new DecoderException("getBytes:", e);
		}
		// The decoded bytes become chars of the same value, so binary results survive
		// byte-for-byte in the returned String.
		byte[] dstBytes = decode(srcBytes);
		String s = null;
		try {
			s = new String(dstBytes, ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			throw new DecoderException("decode error");
		}
		return s;
	}

	/**
	 * Only the first char of the pad string is used. Both tables come from the same rawTable, so
	 * for an alphabet with no repeated characters, decodeTable[encodeTable[i]] equals i.
	 */
	private void initTableAndPad() {
		String rawTable = this.base64Dic.getFactorTable();
		this.pad = (byte) this.base64Dic.getPad().charAt(0);
		this.encodeTable = generateEncodeTable(rawTable);
		this.decodeTable = generateDecodeTable(rawTable);
	}

	/**
	 * 根据原始base64编码表rawTable生成编码表 用索引对应该索引在base64编码表中的字符
	 */
	private byte[] generateEncodeTable(String rawTable) {
		if (null == rawTable) {
			throw new NullPointerException("rawTable");
		}
		/**
		 * 构造encode table
		 */
		byte[] encodeTable = new byte[rawTable.length()];
		for (int i = 0; i < rawTable.length(); i++) {
			encodeTable[i] = (byte) rawTable.charAt(i);
		}
		return encodeTable;
	}

	/**
	 * 根据原始base64编码表rawTable生成反编码表 用base64编码表中的每一个字符作为反编码表的索引 -1 或者 0-63
	 */
	private byte[] generateDecodeTable(String rawTable) {
		if (null == rawTable) {
			throw new NullPointerException("rawTable");
		}
		/**
		 * 构造decode table
		 */
		byte[] decodeTable = new byte[128];
		// Every slot starts at -1 so that characters outside the alphabet are kept apart from the
		// value 0.
		for (int i = 0; i < 128; i++) {
			decodeTable[i] = -1;
		}
		byte pos;
		for (int i = 0; i < rawTable.length(); i++) {
			pos = (byte) rawTable.charAt(i);
			// Each alphabet char is cast to byte and used as an index, so alphabet characters must
			// lie in 0..127.
			decodeTable[pos] = (byte) i;
		}
		return decodeTable;
	}

}

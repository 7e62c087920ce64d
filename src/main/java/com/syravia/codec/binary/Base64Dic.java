/*
 * Holds the Base64 alphabet and pad character that Base64Codec reads through the two getters. The
 * two-argument constructor checks a caller-supplied 64-character alphabet and a 1-character pad.
 * The no-argument constructor uses the standard alphabet with "=", and the String-argument
 * constructor sets a second built-in alphabet with "*".
 */
package com.syravia.codec.binary;

public class Base64Dic {

	private static final String DEFAULT_FACTOR_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private static final String DEFAULT_PAD = "=";

	private String factorTable;

	private String pad;

	public Base64Dic(String factorTable, String pad) {
		if (null == factorTable) {
			throw new NullPointerException("factorTable");
		}
		// Base64Codec looks up encodeTable with 6-bit values 0..63, so exactly 64 characters are
		// required.
		if (64 != factorTable.length()) {
			throw new IllegalArgumentException(
					"factorTable'length must be 64,but now "
							+ factorTable.length());
		}
		if (null == pad) {
			throw new NullPointerException("pad");
		}
		if (1 != pad.length()) {
			throw new IllegalArgumentException(
					"pad'length must be 1,but now " + pad.length());
		}
		this.factorTable = factorTable;
		this.pad = pad;
	}

	public Base64Dic() {
		this.factorTable = DEFAULT_FACTOR_TABLE;
		this.pad = DEFAULT_PAD;
	}

	private static final String SECOND_FACTOR_TABLE = "DGJKLMACy2defwx8YjkWHFcXh5aQ3ZiBRz01STPbNOug6UVlmnIE4to-pqr7sv9_";
	
	private static final String SECOND_DEFAULT_PAD = "*";
	/**
	 * Selects the second table, 64 chars like the default, with "*" as the pad.
	 */
	public Base64Dic(String pattern) {
		this.factorTable = SECOND_FACTOR_TABLE;
		this.pad = SECOND_DEFAULT_PAD;
	}

	public String getFactorTable() {
		return factorTable;
	}

	public String getPad() {
		return pad;
	}
}

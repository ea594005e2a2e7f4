package com.solleren.clusterfinder.data.enums;

/**
 * The protonation flag, the last character of an InChIKey: N is neutral, each letter before it
 * one more proton removed (M = -1, L = -2, ...), each letter after it one more proton added
 * (O = +1, P = +2, ...).
 */
public enum InChiKeyCharge {

	MINUS_3("K", -3),
	MINUS_2("L", -2),
	MINUS_1("M", -1),
	NEUTRAL("N", 0),
	PLUS_1("O", 1),
	PLUS_2("P", 2),
	PLUS_3("Q", 3);

	private final String code;
	private final int charge;

	private InChiKeyCharge(String code, int charge) {
		this.code = code;
		this.charge = charge;
	}

	/**
	 * Charge for the flag letter; a letter outside K-Q is counted from N the same way, and any
	 * other code gives 0.
	 */
	public static int getChargeByCode(String code) {

		for (InChiKeyCharge value : InChiKeyCharge.values()) {
			if (value.code.equals(code)) {
				return value.charge;
			}
		}
		// Null, lower-case and multi-character codes skip this and give 0, the same as N.
		if (code != null && code.length() == 1 && code.charAt(0) >= 'A' && code.charAt(0) <= 'Z') {
			// Example: J gives 'J' - 'N' = -4, and R gives +4.
			return code.charAt(0) - 'N';
		}
		return 0;
	}
}

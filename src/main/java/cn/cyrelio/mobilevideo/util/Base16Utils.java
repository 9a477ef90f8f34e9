/*
 * Hex encoding with uppercase output and case-insensitive input, both done through lookup tables:
 * ENC_TAB maps each nibble to a character, and DEC_TAB, filled in the static block, maps
 * characters back.
 */
package cn.cyrelio.mobilevideo.util;

public class Base16Utils {
	public static final char[] ENC_TAB = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
			'F' };

	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int offset, int length) {
		// Two characters per byte over the given range, so 0x3C gives "3C".
		StringBuffer buff = new StringBuffer(length * 2);
		int total = offset + length;
		for (int i = offset; i < total; i++) {
			int v = (data[i] & 0xF0) >> 4;
			buff.append(ENC_TAB[v]);
			v = data[i] & 0x00F;
			buff.append(ENC_TAB[v]);
		}

		return buff.toString();
	}

	public static byte[] decode(String hex) {
		// Odd-length input drops its last character.
		byte[] data = new byte[hex.length() / 2];
		decode(hex, data, 0);
		return data;
	}

	private static void decode(String hex, byte[] data, int offset) {
		int total = hex.length() / 2;
		total *= 2;
		int idx = offset;

		for (int i = 0; i < total;) {
			// Characters missing from DEC_TAB decode as 0 without error; one at or above 128
			// throws ArrayIndexOutOfBoundsException.
			data[idx++] = (byte) ((DEC_TAB[hex.charAt(i++)] << 4) | DEC_TAB[hex.charAt(i++)]);
		}
	}

	/**
	 * Entries not set in the static block stay 0.
	 */
	public static final byte[] DEC_TAB = new byte[128];

	static {
		DEC_TAB['0'] = 0;
		DEC_TAB['1'] = 1;
		DEC_TAB['2'] = 2;
		DEC_TAB['3'] = 3;
		DEC_TAB['4'] = 4;
		DEC_TAB['5'] = 5;
		DEC_TAB['6'] = 6;
		DEC_TAB['7'] = 7;
		DEC_TAB['8'] = 8;
		DEC_TAB['9'] = 9;
		DEC_TAB['A'] = 10;
		DEC_TAB['B'] = 11;
		DEC_TAB['C'] = 12;
		DEC_TAB['D'] = 13;
		DEC_TAB['E'] = 14;
		DEC_TAB['F'] = 15;
		DEC_TAB['a'] = 10;
		DEC_TAB['b'] = 11;
		DEC_TAB['c'] = 12;
		DEC_TAB['d'] = 13;
		DEC_TAB['e'] = 14;
		DEC_TAB['f'] = 15;
	}

}

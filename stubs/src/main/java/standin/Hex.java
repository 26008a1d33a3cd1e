package standin;

import java.math.BigInteger;

/** Stand-in MCD server: hex text of byte strings and numbers as the descriptions write them. */
final class Hex {
	private Hex() {
	}

	static byte[] parse(String text) {
		String s = text.replaceAll("[\\s:,]", "");
		if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
		}
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex: " + text);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String format(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** A decimal or 0x-prefixed hexadecimal number. */
	static BigInteger number(String text) {
		String s = text.trim();
		boolean negative = s.startsWith("-");
		if (negative) {
			s = s.substring(1);
		}
		BigInteger n = s.startsWith("0x") || s.startsWith("0X") ? new BigInteger(s.substring(2), 16) : new BigInteger(s);
		return negative ? n.negate() : n;
	}
}

package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import asam.d.MCDException;

/**
 * Stand-in MCD server: encodes request parameters into a PDU and decodes an ECU answer into
 * response parameters, by each parameter's byte position (relative to its parent), bit position
 * and length, byte length, coded constant and text table. Numbers are big-endian.
 */
final class Codec {
	private byte[] buf = new byte[0];
	/** Set when an answer is shorter than its description: the server's interpretation error. */
	boolean short_;

	static byte[] encode(List<ReqParam> params) throws MCDException {
		Codec c = new Codec();
		c.write(0, params);
		return c.buf;
	}

	private void write(int base, List<ReqParam> params) throws MCDException {
		for (ReqParam p : params) {
			int pos = base + p.db.bytePos;
			if (p.db.kind == DbParam.Kind.STRUCT) {
				write(pos, p.children);
				continue;
			}
			Value v = p.effective();
			int len = p.db.length();
			if (v == null) {
				if (len > 0) {
					put(pos, new byte[len]);
				}
				continue;
			}
			Object content = v.content();
			if (p.db.constant != null) {
				content = p.db.constant;
			} else if (content instanceof String && !p.db.texts.isEmpty()) {
				BigInteger coded = p.db.codedOf((String) content);
				if (coded == null) {
					throw Err.fail("'" + content + "' is not in the text table of " + p.db.name);
				}
				content = coded;
			}
			if (content instanceof byte[] || content instanceof String) {
				byte[] raw = content instanceof byte[] ? (byte[]) content
						: ((String) content).getBytes(StandardCharsets.ISO_8859_1);
				put(pos, len > 0 ? Arrays.copyOf(raw, len) : raw);
			} else {
				putNumber(pos, p.db, content instanceof BigInteger ? (BigInteger) content
						: Value.isFloat(p.db.dataType) ? floatBits(v, len) : v.number());
			}
		}
	}

	private static BigInteger floatBits(Value v, int len) throws MCDException {
		if (len == 4) {
			return BigInteger.valueOf(Float.floatToIntBits(v.getFloat32()) & 0xFFFFFFFFL);
		}
		return BigInteger.valueOf(Double.doubleToLongBits(v.getFloat64()));
	}

	private void putNumber(int pos, DbParam db, BigInteger n) {
		int len = Math.max(db.length(), 1);
		BigInteger mask = BigInteger.ONE.shiftLeft(8 * len).subtract(BigInteger.ONE);
		BigInteger old = pos + len <= buf.length ? new BigInteger(1, Arrays.copyOfRange(buf, pos, pos + len)) : BigInteger.ZERO;
		BigInteger word;
		if (db.bitLength > 0) {
			BigInteger field = BigInteger.ONE.shiftLeft(db.bitLength).subtract(BigInteger.ONE).shiftLeft(db.bitPos);
			word = old.andNot(field).or(n.shiftLeft(db.bitPos).and(field));
		} else {
			word = n.and(mask);
		}
		byte[] b = new byte[len];
		byte[] w = word.toByteArray();
		for (int i = 0; i < len && i < w.length; i++) {
			b[len - 1 - i] = w[w.length - 1 - i];
		}
		put(pos, b);
	}

	private void put(int pos, byte[] bytes) {
		if (buf.length < pos + bytes.length) {
			buf = Arrays.copyOf(buf, pos + bytes.length);
		}
		System.arraycopy(bytes, 0, buf, pos, bytes.length);
	}

	/** Whether every constant at the top of a response matches the answer. */
	static boolean matches(List<DbParam> params, byte[] msg) {
		for (DbParam p : params) {
			if (p.constant != null && p.kind == DbParam.Kind.LEAF) {
				int len = Math.max(p.length(), 1);
				if (p.bytePos + len > msg.length || !number(p, msg, p.bytePos, len).equals(p.constant)) {
					return false;
				}
			}
		}
		return true;
	}

	void decode(List<DbParam> defs, byte[] msg, int base, int end, List<RespParam> out, DbLocation location) {
		for (DbParam def : defs) {
			int pos = base + def.bytePos;
			RespParam p = new RespParam(def, location);
			if (def.kind == DbParam.Kind.STRUCT) {
				if (pos > end) {
					short_ = true;
					continue;
				}
				decode(def.children, msg, pos, end, p.children, location);
			} else if (def.kind == DbParam.Kind.LIST) {
				DbParam entry = def.children.get(0);
				int size = def.entryLength();
				for (int at = pos; at < end; at += size) {
					if (size <= 0 || at + size > end) {
						short_ = size > 0;
						break;
					}
					RespParam e = new RespParam(entry, location);
					decode(entry.children, msg, at, end, e.children, location);
					p.children.add(e);
				}
			} else {
				// A MUX or ENVDATA definition also lands in this leaf branch, so this stub reads
				// it as one plain value; a real MCD server instead picks a multiplexer case by its
				// switch key, or environmental data by trouble code, and decodes that case's
				// parameters.
				int len = def.length() < 0 ? end - pos : def.length();
				if (pos + len > end || len < 0) {
					short_ = true;
					continue;
				}
				p.value = leaf(def, msg, pos, len);
			}
			out.add(p);
		}
	}

	/**
	 * Bytes are always read here as one unsigned big-endian number, and putNumber writes numbers
	 * big-endian the same way, whatever the parameter's coding says; an ODX coded type may declare
	 * low-byte-first order, which a real MCD server follows and this stub ignores.
	 */
	private static BigInteger number(DbParam def, byte[] msg, int pos, int len) {
		BigInteger n = new BigInteger(1, Arrays.copyOfRange(msg, pos, pos + len));
		if (def.bitLength > 0) {
			n = n.shiftRight(def.bitPos).and(BigInteger.ONE.shiftLeft(def.bitLength).subtract(BigInteger.ONE));
		}
		return n;
	}

	private static Value leaf(DbParam def, byte[] msg, int pos, int len) {
		byte[] raw = Arrays.copyOfRange(msg, pos, pos + len);
		int dt = def.dataType;
		if (!def.texts.isEmpty()) {
			BigInteger n = number(def, msg, pos, len);
			String text = def.texts.get(n);
			return new Value(dt, text != null ? text : n.toString());
		}
		if (Value.isBytes(dt)) {
			return new Value(dt, raw);
		}
		if (Value.isText(dt)) {
			return new Value(dt, new String(raw, StandardCharsets.ISO_8859_1));
		}
		BigInteger n = number(def, msg, pos, len);
		if (dt == 4 && len == 4) {
			return new Value(dt, (double) Float.intBitsToFloat(n.intValue()));
		}
		if (dt == 5 && len == 8) {
			return new Value(dt, Double.longBitsToDouble(n.longValue()));
		}
		if (Value.isFloat(dt)) {
			return new Value(dt, n.doubleValue());
		}
		if (dt >= 6 && dt <= 9 && def.bitLength == 0 && n.testBit(8 * len - 1)) {
			n = n.subtract(BigInteger.ONE.shiftLeft(8 * len));
		}
		return new Value(dt, dt == 19 ? (Object) Boolean.valueOf(n.signum() != 0) : n);
	}
}

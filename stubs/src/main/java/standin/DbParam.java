package standin;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import asam.d.MCDDbParameters;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDException;
import asam.d.MCDInterval;
import asam.d.MCDValue;

/**
 * Stand-in MCD server: a parameter of the ECU's database (request, response, job input or
 * output, protocol parameter), with its coding: byte position relative to its parent, bit position
 * and length, byte length (-1: to the end of the PDU), coded constant, text table, children.
 */
public class DbParam implements MCDDbRequestParameter, MCDDbResponseParameter {
	enum Kind {
		LEAF, STRUCT, LIST, MUX, ENVDATA
	}

	String name;
	String semantic = "";
	Kind kind = Kind.LEAF;
	int type;
	int dataType = 11;
	int bytePos;
	short bitPos;
	int bitLength;
	long byteLength = -1;
	BigInteger constant;
	String defaultValue;
	String min;
	String max;
	String unit = "";
	final Map<BigInteger, String> texts = new LinkedHashMap<BigInteger, String>();
	final List<DbParam> children = new ArrayList<DbParam>();
	/** A list's entry size in bytes (0: from its children). */
	int entrySize;

	public String getShortName() {
		return name;
	}

	public String getSemantic() {
		return semantic;
	}

	public boolean isConstant() {
		return constant != null;
	}

	public long getByteLength() {
		return Math.max(byteLength, 0);
	}

	public int getParameterType() {
		return type;
	}

	public long getBytePos() {
		return bytePos;
	}

	public short getBitPos() {
		return bitPos;
	}

	public MCDDbParameters getDbParameters() {
		return Coll.of(MCDDbParameters.class, children);
	}

	public MCDValue getDefaultValue() throws MCDException {
		Value v = new Value(dataType);
		if (constant != null) {
			v.setValueAsString(texts.containsKey(constant) ? texts.get(constant) : constant.toString());
		} else if (defaultValue != null) {
			v.setValueAsString(defaultValue);
		}
		return v;
	}

	public MCDInterval getInterval() throws MCDException {
		if (min == null || max == null) {
			throw Err.fail("no interval for " + name);
		}
		final Value lower = new Value(dataType);
		lower.setValueAsString(min);
		final Value upper = new Value(dataType);
		upper.setValueAsString(max);
		return new MCDInterval() {
			public MCDValue getLowerLimit() {
				return lower;
			}

			public MCDValue getUpperLimit() {
				return upper;
			}
		};
	}

	/** Bytes a leaf occupies, -1 when it runs to the end of the PDU. */
	int length() {
		if (byteLength > 0) {
			return (int) byteLength;
		}
		if (bitLength > 0) {
			return (bitPos + bitLength + 7) / 8;
		}
		if (kind == Kind.STRUCT) {
			return extent(children);
		}
		return -1;
	}

	int entryLength() {
		return entrySize > 0 ? entrySize : extent(children);
	}

	static int extent(List<DbParam> params) {
		int end = 0;
		for (DbParam p : params) {
			int len = p.length();
			if (len < 0) {
				return -1;
			}
			end = Math.max(end, p.bytePos + len);
		}
		return end;
	}

	BigInteger codedOf(String text) {
		for (Map.Entry<BigInteger, String> e : texts.entrySet()) {
			if (e.getValue().equals(text)) {
				return e.getKey();
			}
		}
		return null;
	}

	public String toString() {
		return name;
	}
}

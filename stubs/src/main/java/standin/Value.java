package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import asam.d.MCDException;
import asam.d.MCDResponseMessage;

/**
 * Stand-in MCD server: a typed value (data types 1 ASCII, 2 bitfield, 3 bytefield, 4/5 float,
 * 6-9 signed, 10-13 unsigned, 14 unicode, 19 boolean, 255 none). Also the raw response message.
 */
public class Value implements MCDResponseMessage {
	private final int dataType;
	/** String, byte[], BigInteger, Double or Boolean; null while unset. */
	private Object content;

	public Value(int dataType) {
		this.dataType = dataType;
	}

	public Value(int dataType, Object content) {
		this.dataType = dataType;
		this.content = content;
	}

	static boolean isText(int dataType) {
		return dataType == 1 || dataType == 14;
	}

	static boolean isBytes(int dataType) {
		return dataType == 2 || dataType == 3;
	}

	static boolean isFloat(int dataType) {
		return dataType == 4 || dataType == 5;
	}

	Object content() {
		return content;
	}

	boolean isSet() {
		return content != null;
	}

	Value copy() {
		return new Value(dataType, content instanceof byte[] ? ((byte[]) content).clone() : content);
	}

	public int getDataType() {
		return dataType;
	}

	public String getValueAsString() throws MCDException {
		if (content == null) {
			return "";
		}
		if (content instanceof byte[]) {
			return Hex.format((byte[]) content);
		}
		if (content instanceof Double && dataType == 4) {
			return Float.toString(((Double) content).floatValue());
		}
		return content.toString();
	}

	public void setValueAsString(String value) throws MCDException {
		try {
			if (isText(dataType) || dataType == 255) {
				content = value;
			} else if (isBytes(dataType)) {
				content = Hex.parse(value);
			} else if (isFloat(dataType)) {
				content = Double.valueOf(value.trim());
			} else if (dataType == 19) {
				content = Boolean.valueOf(value.trim());
			} else {
				content = Hex.number(value);
			}
		} catch (RuntimeException e) {
			throw Err.fail("'" + value + "' does not fit data type " + dataType);
		}
	}

	private byte[] bytes() throws MCDException {
		if (content instanceof byte[]) {
			return (byte[]) content;
		}
		if (content instanceof String) {
			return ((String) content).getBytes(StandardCharsets.ISO_8859_1);
		}
		throw Err.fail("value is no byte field: " + content);
	}

	public byte[] getBytefield() throws MCDException {
		return bytes();
	}

	public void setBytefield(byte[] value) throws MCDException {
		content = value;
	}

	public byte[] getBitfield() throws MCDException {
		return bytes();
	}

	public void setBitfield(byte[] value) throws MCDException {
		content = value;
	}

	BigInteger number() throws MCDException {
		if (content instanceof BigInteger) {
			return (BigInteger) content;
		}
		if (content instanceof Double) {
			return BigInteger.valueOf(((Double) content).longValue());
		}
		if (content instanceof Boolean) {
			return ((Boolean) content) ? BigInteger.ONE : BigInteger.ZERO;
		}
		if (content instanceof String) {
			try {
				return Hex.number((String) content);
			} catch (RuntimeException e) {
				// fall through to the error below
			}
		}
		throw Err.fail("value is no number: " + (content == null ? "unset" : content));
	}

	private double real() throws MCDException {
		if (content instanceof Double) {
			return (Double) content;
		}
		return number().doubleValue();
	}

	public byte getInt8() throws MCDException {
		return number().byteValue();
	}

	public short getInt16() throws MCDException {
		return number().shortValue();
	}

	public int getInt32() throws MCDException {
		return number().intValue();
	}

	public long getInt64() throws MCDException {
		return number().longValue();
	}

	public short getUint8() throws MCDException {
		return (short) (number().intValue() & 0xFF);
	}

	public int getUint16() throws MCDException {
		return number().intValue() & 0xFFFF;
	}

	public long getUint32() throws MCDException {
		return number().longValue() & 0xFFFFFFFFL;
	}

	public BigInteger getUint64() throws MCDException {
		return number();
	}

	public float getFloat32() throws MCDException {
		return (float) real();
	}

	public double getFloat64() throws MCDException {
		return real();
	}

	public boolean getBoolean() throws MCDException {
		return number().signum() != 0;
	}

	public void setInt8(byte value) throws MCDException {
		content = BigInteger.valueOf(value);
	}

	public void setInt16(short value) throws MCDException {
		content = BigInteger.valueOf(value);
	}

	public void setInt32(int value) throws MCDException {
		content = BigInteger.valueOf(value);
	}

	public void setInt64(long value) throws MCDException {
		content = BigInteger.valueOf(value);
	}

	public void setUint8(short value) throws MCDException {
		content = BigInteger.valueOf(value & 0xFF);
	}

	public void setUint16(int value) throws MCDException {
		content = BigInteger.valueOf(value & 0xFFFF);
	}

	public void setUint32(long value) throws MCDException {
		content = BigInteger.valueOf(value & 0xFFFFFFFFL);
	}

	public void setUint64(BigInteger value) throws MCDException {
		content = value;
	}

	public void setFloat32(float value) throws MCDException {
		content = (double) value;
	}

	public void setFloat64(double value) throws MCDException {
		content = value;
	}

	public void setBoolean(boolean value) throws MCDException {
		content = value;
	}

	public String toString() {
		try {
			return getValueAsString();
		} catch (MCDException e) {
			return "?";
		}
	}
}

/*
 * Declares a diagnostic value that is read and written as text, as a byte or bit field, or through
 * a typed getter and setter per numeric or boolean kind.
 */
package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDValue {
	String getValueAsString() throws MCDException;
	void setValueAsString(String value) throws MCDException;
	byte[] getBytefield() throws MCDException;
	void setBytefield(byte[] value) throws MCDException;
	byte[] getBitfield() throws MCDException;
	void setBitfield(byte[] value) throws MCDException;
	int getDataType() throws MCDException;
	byte getInt8() throws MCDException;
	short getInt16() throws MCDException;
	int getInt32() throws MCDException;
	long getInt64() throws MCDException;
	short getUint8() throws MCDException;
	int getUint16() throws MCDException;
	long getUint32() throws MCDException;
	java.math.BigInteger getUint64() throws MCDException;
	float getFloat32() throws MCDException;
	double getFloat64() throws MCDException;
	boolean getBoolean() throws MCDException;
	void setInt8(byte value) throws MCDException;
	void setInt16(short value) throws MCDException;
	void setInt32(int value) throws MCDException;
	void setInt64(long value) throws MCDException;
	void setUint8(short value) throws MCDException;
	void setUint16(int value) throws MCDException;
	void setUint32(long value) throws MCDException;
	void setUint64(java.math.BigInteger value) throws MCDException;
	void setFloat32(float value) throws MCDException;
	void setFloat64(double value) throws MCDException;
	void setBoolean(boolean value) throws MCDException;
}

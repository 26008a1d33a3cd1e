package com.ixtatia.common;

import asam.d.MCDException;
import asam.d.MCDValue;

/**
 * Named value with data type, unit, original value and reset flag.
 * Equality is based on the name only.
 *
 */
public class ComParam {

	/** The name of the parameter. */
	private String name = null;

	/** The engineering unit of the value in value member variable. */
	private String unit = null;

	/** The data type of the value in value member variable. */
	private int dataType;

	/** The value on JAVA level. */
	private Object value = null;

	/** The original value. */
	private MCDValue originalValue = null;

	/** Reset flag. */
	private boolean reset;

	/**
	 * Creates an empty parameter.
	 *
	 */
	public ComParam() {
		// Leaves name, unit, value and originalValue null, dataType 0 and reset false.
		super();
	}

	/**
	 * Creates a parameter with reset flag set.
	 *
	 * @param name   Name.
	 * @param dataType  The data type of the value.
	 * @param value  The value.
	 * @param unit  The unit of the value in the value member variable.
	 */
	public ComParam(final String name, final int dataType, final Object value, final String unit) {
		super();
		this.name = name;
		this.dataType = dataType;
		this.value = value;
		this.unit = unit;
		this.reset = true;
	}

	/**
	 * Creates a parameter.
	 *
	 * @param name   Name.
	 * @param dataType  The data type of the value.
	 * @param value  The value.
	 * @param unit  The unit of the value in the value member variable.
	 * @param reset Reset flag.
	 */
	public ComParam(final String name, final int dataType, final Object value, final String unit, final boolean reset) {
		super();
		this.name = name;
		this.dataType = dataType;
		this.value = value;
		this.unit = unit;
		this.reset = reset;
	}

	/**
	 * Creates a parameter with empty unit and reset flag set.
	 *
	 * @param name   Name.
	 * @param dataType  The data type of the value.
	 * @param value  The value.
	 */
	public ComParam(final String name, final int dataType, final Object value) {
		super();
		this.name = name;
		this.dataType = dataType;
		this.value = value;
		// The unit is empty rather than null, so toString prints no "null" unit for this
		// constructor.
		this.unit = "";
		this.reset = true;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the unit
	 */
	public final String getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public final void setUnit(final String unit) {
		this.unit = unit;
	}

	/**
	 * @return the dataType
	 */
	public final int getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public final void setDataType(final int dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the value
	 */
	public final Object getValue() {
		return this.value;
	}

	/**
	 * @param value the value to set
	 */
	public final void setValue(final Object value) {
		this.value = value;
	}

	/**
	 * @param originalValue the originalValue to set
	 */
	public final void setOriginalValue(final MCDValue originalValue) {
		this.originalValue = originalValue;
	}

	/**
	 * @return the originalValue
	 */
	public final MCDValue getOriginalValue() {
		return this.originalValue;
	}

	/**
	 * @return the reset
	 */
	public final boolean isReset() {
		return reset;
	}

	/**
	 * @param reset the reset to set
	 */
	public final void setReset(final boolean reset) {
		this.reset = reset;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(this.name);
		stringBuffer.append(" = ");
		stringBuffer.append(this.value != null ? this.value.toString() : "?");
		stringBuffer.append(" ");
		// A null unit is appended as the text "null".
		stringBuffer.append(this.unit);
		stringBuffer.append(" (original value: ");
		try {
			// If getValueAsString throws, the unit is skipped, but the closing parenthesis is
			// still appended.
			stringBuffer.append(this.originalValue != null ? this.originalValue.getValueAsString() : "?");
			stringBuffer.append(" ");
			stringBuffer.append(this.unit);
		} catch (MCDException e) {
			// no exception should be thrown from here
		}
		stringBuffer.append(")");
		return stringBuffer.toString();
	}

	/**
	 * Important method. Compare only names.
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(final Object obj) {
		// Equality ignores unit, data type, value, original value and reset. Two parameters with
		// the same name but different values are equal, so a Set keeps only the first one added.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ComParam)) {
			return false;
		}
		ComParam other = (ComParam) obj;
		// Two null names count as equal.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/**
	 * Important method. Calculate hash code only for name.
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Must stay consistent with equals, which uses only the name. A null name gives 31;
		// otherwise the result is 31 + name.hashCode(), with int overflow wrapping.
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}
}

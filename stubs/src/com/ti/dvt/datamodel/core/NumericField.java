/* Stands in for the host IDE's data-visualisation framework: a whole-number cell. */
package com.ti.dvt.datamodel.core;

public class NumericField extends Number implements IDataField {

	private final long value;

	public NumericField(long value) {
		this.value = value;
	}

	public int intValue() {
		return (int) value;
	}

	public long longValue() {
		return value;
	}

	public float floatValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}

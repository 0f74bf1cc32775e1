/* Stands in for the host IDE's data-visualisation framework: a text cell. */
package com.ti.dvt.datamodel.core;

public class Label implements IDataField {

	private final String text;

	public Label(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}

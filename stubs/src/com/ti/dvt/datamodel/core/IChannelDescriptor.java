/* Stands in for the host IDE's data-visualisation framework: the field names of a buffer's records. */
package com.ti.dvt.datamodel.core;

public interface IChannelDescriptor {

	IDataField[] createRecord();

	/** Returns the index of the named field, or -1. */
	int findField(String name);
}

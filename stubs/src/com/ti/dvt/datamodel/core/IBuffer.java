/* Stands in for the host IDE's data-visualisation framework: a buffer of records. */
package com.ti.dvt.datamodel.core;

public interface IBuffer {

	/** Called each time the buffer is reset. */
	interface IResetEvent {
		void onReset();
	}

	int count();

	/** Copies record index into the given array, made by the format's createRecord. */
	void getRecord(int index, IDataField[] record);

	IChannelDescriptor getFormat();

	void addResetEventListener(IResetEvent listener);

	void removeResetEventListener(IResetEvent listener);
}

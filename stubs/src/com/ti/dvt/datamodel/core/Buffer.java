/* Stands in for the host IDE's data-visualisation framework: a buffer that keeps every record it is given. */
package com.ti.dvt.datamodel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Buffer implements IBuffer {

	private final List<IDataField[]> records = new ArrayList<IDataField[]>();
	private final List<IResetEvent> resetListeners = new CopyOnWriteArrayList<IResetEvent>();
	private final IChannelDescriptor format;

	public Buffer(final List<String> fields) {
		format = new IChannelDescriptor() {
			public IDataField[] createRecord() {
				return new IDataField[fields.size()];
			}

			public int findField(String name) {
				return fields.indexOf(name);
			}
		};
	}

	public synchronized int count() {
		return records.size();
	}

	public synchronized void getRecord(int index, IDataField[] record) {
		System.arraycopy(records.get(index), 0, record, 0, record.length);
	}

	public IChannelDescriptor getFormat() {
		return format;
	}

	public void addResetEventListener(IResetEvent listener) {
		resetListeners.add(listener);
	}

	public void removeResetEventListener(IResetEvent listener) {
		resetListeners.remove(listener);
	}

	synchronized void add(IDataField[] record) {
		records.add(record);
	}

	public void reset() {
		synchronized (this) {
			records.clear();
		}
		for (IResetEvent listener : resetListeners) {
			listener.onReset();
		}
	}
}

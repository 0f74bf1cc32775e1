/* Stands in for the host IDE's data-visualisation framework: an opened solution file. */
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.ui.Logger;

import java.io.IOException;

import org.w3c.dom.Document;

public class Solution {

	private final DataModel dataModel;
	private final ViewModel viewModel;
	private volatile boolean running;

	Solution(Document document) {
		dataModel = new DataModel(document.getElementsByTagName("processor"));
		viewModel = new ViewModel(document.getElementsByTagName("view"));
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public ViewModel getViewModel() {
		return viewModel;
	}

	public boolean isRunning() {
		return running;
	}

	public void halt() {
		running = false;
	}

	/** Empties the buffers, which tells their reset listeners. */
	public void reset() {
		dataModel.reset();
	}

	/** Reads the data into the buffers; the solution then runs until it is halted or closed. */
	public void run() {
		running = true;
		try {
			dataModel.run();
		} catch (IOException e) {
			Logger.error("Could not read the solution's data: " + e);
		}
	}

	public void close() {
		halt();
	}
}

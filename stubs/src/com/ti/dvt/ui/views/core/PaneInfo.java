/* Stands in for the host IDE's data-visualisation framework: a solution's table view, its buffer and its columns. */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;

public class PaneInfo implements IViewInfo {

	private final String title;
	final String buffer;
	private final String[] columns;

	public PaneInfo(String title, String buffer, String[] columns) {
		this.title = title;
		this.buffer = buffer;
		this.columns = columns;
	}

	public String getTitle() {
		return title;
	}

	public Object getPaneInfo(String viewID) {
		return this;
	}

	public void initPane(IPane pane) {
		((Pane) pane).buffer = buffer;
		((Pane) pane).columns = columns;
	}
}

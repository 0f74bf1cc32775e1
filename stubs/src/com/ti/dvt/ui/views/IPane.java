/* Stands in for the host IDE's data-visualisation framework: the content of a table view. */
package com.ti.dvt.ui.views;

import com.ti.dvt.ui.views.core.PaneView;

public interface IPane {

	void setID(String id);

	void init(PaneView view);

	/** Lays out the pane's columns and fills its rows. */
	void loadProperties();
}

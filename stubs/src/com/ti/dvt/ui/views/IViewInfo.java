/* Stands in for the host IDE's data-visualisation framework: a view of a solution. */
package com.ti.dvt.ui.views;

public interface IViewInfo {

	String getTitle();

	Object getPaneInfo(String viewID);
}

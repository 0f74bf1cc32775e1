/* Stands in for the host IDE's data-visualisation framework: image names, each loaded from icons/<name>.gif. */
package com.ti.dvt.ui.views;

public interface IViewConstants {

	String CODECOVERAGE_IMAGE = "codecoverage";

	String TOGGLE_CODECOVERAGE_IMAGE = "toggle_codecoverage";
}

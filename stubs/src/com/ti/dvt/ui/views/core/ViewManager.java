/* Stands in for the host IDE's data-visualisation framework: view id helpers. */
package com.ti.dvt.ui.views.core;

public class ViewManager {

	/** Returns the part of a compound id "primary:secondary" before the last ':'. */
	public static String extractPrimaryId(String compoundId) {
		int i = compoundId.lastIndexOf(':');
		return i == -1 ? compoundId : compoundId.substring(0, i);
	}
}

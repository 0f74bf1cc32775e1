/* Stands in for the host IDE's data-visualisation framework: actions for the views' tool bars. */
package com.ti.dvt.ui.views;

import org.eclipse.jface.action.IAction;

public interface IActionProvider {

	int TOOL_BAR_MENU = 1;

	String getProviderID();

	IAction[] getActions();
}

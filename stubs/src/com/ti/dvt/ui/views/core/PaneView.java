/* Stands in for the host IDE's data-visualisation framework: the table view com.ti.dvt.ui.views.table. Its secondary id is
 * the title of a view of an open solution; it shows that view's columns over the solution's buffer. */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.ui.views.DVTActionManager;
import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.ViewPart;

public class PaneView extends ViewPart {

	private final Pane pane = new Pane();
	Solution solution;
	private PaneInfo viewInfo;

	@Override
	public void createPartControl(Composite parent) {
		pane.createControl(parent);
		registerModel();
		updateActions();
	}

	/** The view id and the secondary id, as "primary:secondary". */
	public String getCompoundId() {
		return getViewSite().getId() + ":" + getViewSite().getSecondaryId();
	}

	/** Every table view here shows a solution's view. */
	public void setSolutionBased(boolean solutionBased) {
	}

	/** Binds the view to the open solution that has its compound id, and shows its rows. */
	public void registerModel() {
		Solution found = SolutionManager.getDefault().findSolutionByView(getCompoundId());
		if (found == null || found == solution) {
			return;
		}
		solution = found;
		viewInfo = (PaneInfo) found.getViewModel().getViewInfo(getCompoundId());
		setViewTitle(viewInfo.getTitle());
		viewInfo.initPane(pane);
		pane.init(this);
		pane.loadProperties();
		((IBuffer) found.getDataModel().findProcessorByName(viewInfo.buffer))
				.addResetEventListener(() -> Display.getDefault().asyncExec(pane::refresh));
	}

	public void setViewTitle(String title) {
		setPartName(title);
	}

	public IPane getPane() {
		return pane;
	}

	public IViewInfo getViewInfo() {
		return viewInfo;
	}

	public Page getCurrentPage() {
		return pane;
	}

	/** Shows on the tool bar the actions registered for the view's compound id. */
	public void updateActions() {
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.removeAll();
		for (IActionProvider provider : DVTActionManager.getDefault().getProviders(getCompoundId())) {
			for (IAction action : provider.getActions()) {
				toolBar.add(action);
			}
		}
		toolBar.update(true);
	}

	@Override
	public void setFocus() {
		pane.setFocus();
	}
}

/* Stands in for the host IDE's data-visualisation framework: the actions registered for each view id. */
package com.ti.dvt.ui.views;

import com.ti.dvt.ui.views.core.PaneView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DVTActionManager {

	private static final DVTActionManager instance = new DVTActionManager();

	private final Map<String, List<IActionProvider>> providers = new ConcurrentHashMap<String, List<IActionProvider>>();

	public static DVTActionManager getDefault() {
		return instance;
	}

	/** Only the actions and the provider id are kept; the tool bar shows the actions in order. */
	public static IActionProvider createActionProvider(final IAction[] actions, final String providerID,
			String name, ImageDescriptor image, int menu, int order, String group) {
		return new IActionProvider() {
			public String getProviderID() {
				return providerID;
			}

			public IAction[] getActions() {
				return actions;
			}
		};
	}

	/** Registers the provider for the compound view id; views of that id show its actions. */
	public void registerActions(String viewID, IActionProvider provider) {
		providers.computeIfAbsent(viewID, id -> new CopyOnWriteArrayList<IActionProvider>()).add(provider);
		updateViews(viewID);
	}

	public void removeActionProvider(String viewID, String providerID) {
		getProviders(viewID).removeIf(provider -> provider.getProviderID().equals(providerID));
		updateViews(viewID);
	}

	public List<IActionProvider> getProviders(String viewID) {
		return providers.getOrDefault(viewID, Collections.<IActionProvider>emptyList());
	}

	private void updateViews(final String viewID) {
		Display.getDefault().asyncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					for (IViewReference ref : page.getViewReferences()) {
						IWorkbenchPart part = ref.getPart(false);
						if (part instanceof PaneView && viewID.equals(((PaneView) part).getCompoundId())) {
							((PaneView) part).updateActions();
						}
					}
				}
			}
		});
	}
}

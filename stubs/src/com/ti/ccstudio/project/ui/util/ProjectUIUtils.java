/* Stands in for the host IDE's project tooling: the project the user works on. */
package com.ti.ccstudio.project.ui.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;

public class ProjectUIUtils {

	/** The project of the selection or of the active editor, else the first open project, else null. */
	public static IProject findContextProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IResource resource = null;
		if (window != null) {
			ISelection selection = window.getSelectionService().getSelection();
			if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
				resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			}
			IEditorPart editor = window.getActivePage() == null ? null : window.getActivePage().getActiveEditor();
			if (resource == null && editor != null) {
				resource = ResourceUtil.getResource(editor.getEditorInput());
			}
		}
		if (resource != null && resource.getProject() != null) {
			return resource.getProject();
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				return project;
			}
		}
		return null;
	}
}

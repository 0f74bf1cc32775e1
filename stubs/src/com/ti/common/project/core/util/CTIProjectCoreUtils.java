/* Stands in for the host IDE's project tooling: a project builds into its Debug folder. */
package com.ti.common.project.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class CTIProjectCoreUtils {

	public static IPath getBuildDirectory(IProject project) {
		return project.getLocation().append("Debug");
	}

	/** Debug/<project>.out relative to the project, or null when the file is not there. */
	public static IPath getBuildArtifactLocation(IProject project) {
		IPath out = IPath.fromOSString("Debug").append(project.getName() + ".out");
		return project.getLocation().append(out).toFile().exists() ? out : null;
	}
}

/* Stands in for the host IDE's project tooling: the project's target family, build membership and compiler command
 * lines. The family is the setting isaFamily in the project's .settings/com.ti.ccstudio.project.core.prefs. */
package com.ti.ccstudio.project.core.util;

import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.dvt.util.install.Install;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;

public class ProjectCoreUtils {

	public static class ISAFamily {
		private final String id;

		ISAFamily(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static ISAFamily getISAFamily(IProject project) {
		return new ISAFamily(new ProjectScope(project).getNode("com.ti.ccstudio.project.core").get("isaFamily", "none"));
	}

	/** The build folder and dot files are not built. */
	public static boolean isExcludedFromBuild(IResource resource) {
		return resource.getName().startsWith(".")
				|| resource.getLocation().equals(CTIProjectCoreUtils.getBuildDirectory(resource.getProject()));
	}

	/** The compiler command line of a .c or .cpp file as a build in the build folder runs it, else null. */
	public static String getTICompilerToolCommandLine(IFile file, String[] extraOptions) {
		if (!"c".equals(file.getFileExtension()) && !"cpp".equals(file.getFileExtension())) {
			return null;
		}
		File compiler = new File(Install.getInstallDirectory() + "../tools/compiler/c6000/bin/cl6x");
		return compiler.toPath().normalize() + " --gen_profile_info " + String.join(" ", extraOptions) + " \"../"
				+ file.getProjectRelativePath() + "\"";
	}
}

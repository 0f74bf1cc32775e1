/* Stands in for the host IDE's install layout: the folders come from the system properties ti.install.dir and ti.dvt.dir. */
package com.ti.dvt.util.install;

import java.io.File;

public class Install {

	public static String getInstallDirectory() {
		return directory("ti.install.dir");
	}

	public static String getDVTDirectory() {
		return directory("ti.dvt.dir");
	}

	private static String directory(String property) {
		String dir = System.getProperty(property, "");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}

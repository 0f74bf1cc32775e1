/* Stands in for the host IDE's data-visualisation framework: messages go to the Eclipse error log. */
package com.ti.dvt.datamodel.ui;

import org.eclipse.core.runtime.Platform;

public class Logger {

	public static void error(String message) {
		Platform.getLog(Logger.class).error(message);
	}

	public static void warn(String message) {
		Platform.getLog(Logger.class).warn(message);
	}
}

/* Stands in for the host IDE's data-visualisation framework: its core bundle's activator. */
package com.ti.dvt.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static Activator plugin;

	public void start(BundleContext context) {
		plugin = this;
	}

	public void stop(BundleContext context) {
		plugin = null;
	}

	public static Activator getDefault() {
		return plugin;
	}
}

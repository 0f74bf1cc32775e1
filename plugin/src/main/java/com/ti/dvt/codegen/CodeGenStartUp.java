/*
 * At workbench early startup, runs the activator's start, which opens the coverage solution and
 * registers the coverage toggle.
 */
package com.ti.dvt.codegen;

import org.eclipse.ui.IStartup;

public class CodeGenStartUp implements IStartup {

	@Override
	public void earlyStartup() {
		Activator.getDefault().start();

	}
}

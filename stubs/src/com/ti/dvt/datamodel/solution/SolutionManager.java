/* Stands in for the host IDE's data-visualisation framework: opens solution files and keeps them. */
package com.ti.dvt.datamodel.solution;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class SolutionManager {

	private static final SolutionManager instance = new SolutionManager();

	private final List<Solution> solutions = new CopyOnWriteArrayList<Solution>();

	public static SolutionManager getDefault() {
		return instance;
	}

	/** Returns the solution read from the file, or null when it is missing or unreadable. */
	public Solution openSolution(String path) {
		try {
			Solution solution = new Solution(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(path)));
			solutions.add(solution);
			return solution;
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns the latest opened solution that has the view, or null. */
	public Solution findSolutionByView(String viewID) {
		for (int i = solutions.size() - 1; i >= 0; i--) {
			if (solutions.get(i).getViewModel().getViewInfo(viewID) != null) {
				return solutions.get(i);
			}
		}
		return null;
	}
}

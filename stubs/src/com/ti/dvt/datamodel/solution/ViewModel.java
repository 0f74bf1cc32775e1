/* Stands in for the host IDE's data-visualisation framework: the views of a solution. */
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.core.PaneInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewModel {

	private final Map<String, IViewInfo> views = new LinkedHashMap<String, IViewInfo>();

	ViewModel(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			views.put(e.getAttribute("id"), new PaneInfo(e.getAttribute("title"), e.getAttribute("buffer"),
					e.getAttribute("columns").split(",")));
		}
	}

	public String[] getViewIDs() {
		return views.keySet().toArray(new String[0]);
	}

	public IViewInfo getViewInfo(String viewID) {
		return views.get(viewID);
	}
}

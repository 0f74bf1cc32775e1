/* Stands in for the host IDE's data-visualisation framework: the processors of a solution. */
package com.ti.dvt.datamodel.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataModel {

	private final Map<String, Object> processors = new LinkedHashMap<String, Object>();

	/**
	 * Makes a processor of each element: type "Buffer" with its comma-separated fields, or type
	 * "TextFileReader" with the name of an earlier buffer as its output.
	 */
	public DataModel(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			Object processor = "TextFileReader".equals(e.getAttribute("type"))
					? new TextFileReader((Buffer) findProcessorByName(e.getAttribute("output")))
					: new Buffer(Arrays.asList(e.getAttribute("fields").split(",")));
			processors.put(e.getAttribute("name"), processor);
		}
	}

	public Object findProcessorByName(String name) {
		return processors.get(name);
	}

	public void reset() {
		for (Object processor : processors.values()) {
			if (processor instanceof Buffer) {
				((Buffer) processor).reset();
			}
		}
	}

	public void run() throws IOException {
		for (Object processor : processors.values()) {
			if (processor instanceof TextFileReader) {
				((TextFileReader) processor).run();
			}
		}
	}
}

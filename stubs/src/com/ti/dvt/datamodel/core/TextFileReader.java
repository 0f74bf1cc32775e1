/* Stands in for the host IDE's data-visualisation framework: reads comma-separated files into a buffer. */
package com.ti.dvt.datamodel.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class TextFileReader {

	private final Buffer output;
	private String filePath;
	private String fileExpression;

	public TextFileReader(Buffer output) {
		this.output = output;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileExpression(String fileExpression) {
		this.fileExpression = fileExpression;
	}

	/**
	 * Reads every file of the folder whose name matches the expression. The first line is the
	 * header; each column goes into the buffer field of the same name.
	 */
	public void run() throws IOException {
		File[] files = filePath == null ? null : new File(filePath).listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		IChannelDescriptor format = output.getFormat();
		for (File file : files) {
			if (!file.getName().matches(fileExpression)) {
				continue;
			}
			List<String> lines = Files.readAllLines(file.toPath());
			if (lines.isEmpty()) {
				continue;
			}
			String[] header = lines.get(0).split(",");
			for (String line : lines.subList(1, lines.size())) {
				String[] cells = line.split(",", -1);
				IDataField[] record = format.createRecord();
				for (int i = 0; i < header.length && i < cells.length; i++) {
					int field = format.findField(header[i].trim());
					String cell = cells[i].trim();
					if (field >= 0) {
						record[field] = cell.matches("-?\\d+") ? new NumericField(Long.parseLong(cell)) : new Label(cell);
					}
				}
				output.add(record);
			}
		}
	}
}

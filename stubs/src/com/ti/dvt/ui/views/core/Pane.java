/* Stands in for the host IDE's data-visualisation framework: a table of buffer records. */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.ui.views.IPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.Page;

public class Pane extends Page implements IPane {

	String buffer;
	String[] columns = {};
	private String id;
	private PaneView view;
	private Table table;

	@Override
	public void createControl(Composite parent) {
		table = new Table(parent, SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	@Override
	public Control getControl() {
		return table;
	}

	@Override
	public void setFocus() {
		table.setFocus();
	}

	public void setID(String id) {
		this.id = id;
	}

	public void init(PaneView view) {
		this.view = view;
	}

	public void loadProperties() {
		for (TableColumn column : table.getColumns()) {
			column.dispose();
		}
		for (String name : columns) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(name);
			column.setWidth(160);
		}
		refresh();
	}

	/** Shows one row per buffer record. */
	void refresh() {
		if (table.isDisposed()) {
			return;
		}
		table.removeAll();
		if (view == null || view.solution == null) {
			return;
		}
		IBuffer records = (IBuffer) view.solution.getDataModel().findProcessorByName(buffer);
		IChannelDescriptor format = records.getFormat();
		IDataField[] record = format.createRecord();
		for (int k = 0; k < records.count(); k++) {
			records.getRecord(k, record);
			TableItem item = new TableItem(table, SWT.NONE);
			for (int i = 0; i < columns.length; i++) {
				int field = format.findField(columns[i]);
				item.setText(i, field < 0 || record[field] == null ? "" : record[field].toString());
			}
		}
	}
}

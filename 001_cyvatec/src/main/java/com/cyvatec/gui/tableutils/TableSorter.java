package com.cyvatec.gui.tableutils;

import java.text.SimpleDateFormat;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel {

	TableModel model;

	public TableSorter(TableModel model) {
		this.model = model;
	}

	public void setDateFormat(SimpleDateFormat sdf) {
	}

	public void addMouseListenerToHeaderInTable(JTable table) {
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	public Object getValueAt(int row, int col) {
		return model.getValueAt(row, col);
	}
}

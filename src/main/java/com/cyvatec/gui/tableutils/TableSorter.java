/*
 * Shows a TableModel in sorted order without changing it. rows maps each view row to a model row;
 * sortByColumn reorders that map and notifies listeners, and a header click sorts by the clicked
 * column.
 */
package com.cyvatec.gui.tableutils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel {

	TableModel model;
	Integer[] rows;
	SimpleDateFormat dateFormat = null;
	int sortColumn = -1;
	boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		// Starts in model order. The array is sized once, so rows added to the model later are not
		// shown.
		rows = new Integer[model.getRowCount()];
		for (int x = 0; x < rows.length; x++)
			rows[x] = Integer.valueOf(x);
	}

	public void setDateFormat(SimpleDateFormat sdf) {
		dateFormat = sdf;
	}

	public void sortByColumn(final int column, boolean ascending) {
		this.sortColumn = column;
		this.ascending = ascending;
		final int direction = ascending ? 1 : -1;
		// Arrays.sort on objects is stable, so rows with equal values keep their order from the
		// previous sort.
		Arrays.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				return direction * compareValues(model.getValueAt(((Integer) a).intValue(), column), model.getValueAt(((Integer) b).intValue(), column));
			}
		});
		fireTableDataChanged();
	}

	int compareValues(Object a, Object b) {
		String s1 = a == null ? "" : a.toString();
		String s2 = b == null ? "" : b.toString();
		// When a date format is set and both values are non-empty and parse, they compare as
		// dates. Otherwise they compare as text ignoring case, with null counted as empty.
		if (dateFormat != null && !s1.equals("") && !s2.equals("")) {
			try {
				return dateFormat.parse(s1).compareTo(dateFormat.parse(s2));
			} catch (Exception e) {
			}
		}
		return s1.compareToIgnoreCase(s2);
	}

	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
				if (column >= 0)
					sortByColumn(column, column == sortColumn ? !ascending : true);
			}
		});
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	public Object getValueAt(int row, int col) {
		return model.getValueAt(rows[row].intValue(), col);
	}
}

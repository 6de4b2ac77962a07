/*
 * Read-only Swing table model over rows of seven labels built by RowBuilder. setTableRows replaces
 * the whole row list under the list's own lock, and every read takes the same lock, so rows can be
 * swapped from one thread while another reads them. A cell returns its label's icon when the label
 * has one, otherwise its text. Columns 0 and 6 are declared as Icon columns.
 */
package com.sellania.installer.control.systemcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

public class SystemCheckTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private static final String[] tableHeader = new String[] {"", "Type", "ID", "Option", "Release", "Description", ""};
	/**
	 * Reads and the clear-then-add replace both synchronize on this list, so a reader never sees a
	 * half-replaced list.
	 */
	private List<JLabel[]> tableRows = Collections.synchronizedList(new ArrayList<JLabel[]>());

	public SystemCheckTableModel() {

	}

	/**
	 * Copies the given rows into the existing list; the caller's list is not kept.
	 */
	public void setTableRows(List<JLabel[]> tableRows) {
		synchronized (this.tableRows) {
			this.tableRows.clear();
			this.tableRows.addAll(tableRows);
		}
	}

	@Override
	public int getColumnCount() {
		return tableHeader.length;
	}

	@Override
	public int getRowCount() {
		// called by the super constructor before the field is set
		if (this.tableRows == null) {
			return 0;
		}
		synchronized (this.tableRows) {
			return tableRows.size();
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		synchronized (this.tableRows) {
			// Returns null instead of throwing for an index out of range or for a null label slot,
			// for example row 3 when only two rows exist.
			if ((rowIndex < 0) || (rowIndex >= (getRowCount())) || (columnIndex < 0) || (columnIndex >= (getColumnCount()))
				|| (this.tableRows.get(rowIndex)[columnIndex] == null)) {
				return null;
			}
			final JLabel retval = this.tableRows.get(rowIndex)[columnIndex];
			// The icon takes precedence, so a label holding both an icon and text shows only the
			// icon.
			if (retval.getIcon() != null) {
				return retval.getIcon();
			}
			return retval.getText();
		}
	}

	@Override
	public String getColumnName(int col) {
		return tableHeader[col];
	}

	@Override
	public Class<?> getColumnClass(int c) {
		if ((c == 0) || (c == 6)) {
			return Icon.class;
		} else {
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

}

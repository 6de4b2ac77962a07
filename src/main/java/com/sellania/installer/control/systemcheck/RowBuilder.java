/*
 * Fluent builder for one check-table row. The builder is obtained with begin(), filled through the
 * setters in any order, and turned into labels by create(). The seven columns come out in this
 * order: status icon, type, id, option, release, description, result icon. That order matches the
 * headers of SystemCheckTableModel.
 */
package com.sellania.installer.control.systemcheck;

import javax.swing.Icon;
import javax.swing.JLabel;

public class RowBuilder {
	private String type;
	private String id;
	private String option;
	private String release;
	private String description;
	private Icon icon;
	private Icon result;

	/**
	 * Private, so instances come only from begin().
	 */
	private RowBuilder() {}

	public static RowBuilder begin() {
		return new RowBuilder();
	}

	/**
	 * Each call builds new labels from the current field values; a field never set gives a label
	 * with null text or icon.
	 */
	public JLabel[] create() {
		final JLabel[] row = new JLabel[7];
		row[0] = new JLabel(this.icon);
		row[1] = new JLabel(this.type);
		row[2] = new JLabel(this.id);
		row[3] = new JLabel(this.option);
		row[4] = new JLabel(this.release);
		row[5] = new JLabel(this.description);
		row[6] = new JLabel(this.result);
		return row;
	}

	public RowBuilder setIcon(final Icon icon) {
		this.icon = icon;
		return this;
	}

	public RowBuilder setType(final String type) {
		this.type = type;
		return this;
	}

	public RowBuilder setId(final String id) {
		this.id = id;
		return this;
	}

	public RowBuilder setOption(final String option) {
		this.option = option;
		return this;
	}

	public RowBuilder setRelease(final String release) {
		this.release = release;
		return this;
	}

	public RowBuilder setDescription(final String description) {
		this.description = description;
		return this;
	}

	public RowBuilder setResultIcon(final Icon resultIcon) {
		this.result = resultIcon;
		return this;
	}

}

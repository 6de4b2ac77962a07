package com.sellania.installer.util;

/**
 * An ASP device of the system with the catalog (relational database name) that it holds.
 */
public class AspDevice {
	/**
	 * Both values are kept exactly as given to the constructor, null included, and never change.
	 */
	private final String name;
	private final String catalog;

	public AspDevice(String name, String catalog) {
		this.name = name;
		this.catalog = catalog;
	}

	public String getName() {
		return this.name;
	}

	public String getCatalog() {
		return this.catalog;
	}
}

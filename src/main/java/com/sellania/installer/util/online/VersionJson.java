/*
 * Holds one URL string, which getUrl returns unchanged.
 */
package com.sellania.installer.util.online;

public class VersionJson {
	
	private String url;

	public VersionJson(String url) {
		super();
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}

package com.sellania.installer.util.online;

public class OnlineFileJson {
	
	// assign for final parameter
	private final String md5;
	/**
	 * Raw path from the server, either a full URL or a path relative to the resource root.
	 */
	private final String path;
	// but private parameter to delay assignment
	private String normalizedPath;

	public OnlineFileJson(String path, String md5) {
		super();
		this.md5 = md5;
		this.path = path;
	}
	
	public String getPath() {
		// Normalized lazily once; the result is relative to the "2MEBEFF" folder, to match local
		// CopyFile paths.
		if (normalizedPath == null) {
			normalizedPath = path;
			if (normalizedPath.contains("http") && normalizedPath.contains("/2MEBEFF/")) {
				int beginIndex = normalizedPath.indexOf("/2MEBEFF/") + "/2MEBEFF/".length();
				normalizedPath = normalizedPath.substring(beginIndex);							
			} else {
				if (normalizedPath.startsWith("/")) {
					normalizedPath = normalizedPath.substring(1);
				}
				if (normalizedPath.startsWith("2MEBEFF/")) {
					// "/2MEBEFF/a.zip" becomes "a.zip".
					normalizedPath = normalizedPath.substring("2MEBEFF/".length());
				}			
			}
		}
		return normalizedPath;
	}

	public String getMd5() {
		return md5;
	}
}

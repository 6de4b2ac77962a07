/*
 * An event whose source is the response string itself; the same string is also kept in a field and
 * returned by getResponse.
 */
package com.sellania.installer.events;

import java.util.EventObject;

public class MessageResponseEvent extends EventObject {

	private String response;
	
	private static final long serialVersionUID = 1L;

	public MessageResponseEvent(String response) {
		super(response);
		this.response = response;
	}

	public String getResponse() {
		return this.response;
	}
}

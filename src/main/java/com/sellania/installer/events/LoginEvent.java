/*
 * An event object carrying nothing but the source passed to its constructor.
 */
package com.sellania.installer.events;

import java.util.EventObject;

public class LoginEvent extends EventObject {
	
	private static final long serialVersionUID = 1L;

	public LoginEvent(Object source) {
		super(source);
	}

}

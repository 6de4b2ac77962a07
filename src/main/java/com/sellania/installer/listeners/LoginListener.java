/*
 * Callback that receives a LoginEvent when login values change.
 */
package com.sellania.installer.listeners;

import com.sellania.installer.events.LoginEvent;

public interface LoginListener
{
	public void valueChanged(LoginEvent event);
}

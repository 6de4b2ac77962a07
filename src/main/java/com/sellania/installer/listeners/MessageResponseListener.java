package com.sellania.installer.listeners;

import com.sellania.installer.events.MessageResponseEvent;

import java.util.EventListener;

/***
 * 
 * Interface for the callback from the MessageResponse
 *
 */
public interface MessageResponseListener extends EventListener
{
	/**
	 * Called when a response to a message arrives.
	 */
	public void messageResponseOccurred(MessageResponseEvent event);
}

/*
 * Keeps a vertical panel of status rows together with a map from row ID to row, so callers add a
 * row once and later change its state by ID alone.
 */
package com.sellania.installer.util.command;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CommandWindow {
	private JPanel editor;
	private HashMap<Integer, CommandMessage> messages = new HashMap<Integer, CommandMessage>();

	private Color editorFG = Color.BLACK;

	public CommandWindow() {
		editor = new JPanel();
		editor.setOpaque(false);
		init();
	}

	private void init() {
		editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
		editor.setForeground(editorFG);
	}

	public JPanel getWindow() {
		return editor;
	}

	/**
	 * An ID with no stored row is ignored.
	 */
	public synchronized void updateCommandMessage(int id, int newState) {
		CommandMessage theMessage = messages.get(id);
		if(theMessage != null){
			theMessage.update(newState);
		}
	}

	public HashMap<Integer, CommandMessage> getMessages(){
		return messages;
	}

	/**
	 * The row is registered by its own ID, and a 5-pixel vertical spacer follows it in the panel.
	 */
	public synchronized void addMessage(CommandMessage theMessage){
		messages.put(theMessage.getID(), theMessage);
		editor.add(theMessage);
		editor.add(Box.createRigidArea(new Dimension(0,5)));
	}	
}

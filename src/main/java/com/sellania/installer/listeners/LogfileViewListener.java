/*
 * Opens a log file viewer for the installer's values and main window on each click.
 */
package com.sellania.installer.listeners;

import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.LogFileViewer;
import com.sellania.installer.view.GuiMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * ActionListener for showing the current logfile
 * 
 */
public class LogfileViewListener implements ActionListener 
{
	private final InstallerValues userValues;
	private final GuiMain gui;
	
	public LogfileViewListener(InstallerValues userValues, GuiMain guimain)
	{
		this.gui = guimain;
		this.userValues = userValues;
	}

	public void actionPerformed(ActionEvent event) 
	{
		// The viewer is not stored, so every click yields a separate instance.
		new LogFileViewer(userValues, gui);
	} 	
}

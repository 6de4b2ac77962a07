/*
 * Turns the install-type buttons into an InstallType, asks the dialog to mark the products it
 * affects, and then decides whether Next may be enabled. Key releases (presumably in the password
 * field) re-run the dialog's password check, so the button follows what is typed.
 */
package com.sellania.installer.listeners;

import com.sellania.installer.constants.InstallType;
import com.sellania.installer.control.InstallationControlChooseInstallType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseInstallTypeListener implements ActionListener, KeyListener
{
	private static final Logger LOG = LoggerFactory.getLogger(ChooseInstallTypeListener.class);
	private final InstallationControlChooseInstallType gui;
	
	
	public ChooseInstallTypeListener(InstallationControlChooseInstallType gui)
	{
		this.gui = gui;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		final String command = event.getActionCommand();
		switch (command)
		{
		case InstallationControlChooseInstallType.CMD_INSTALL_NEW:
			setInstallType(InstallType.NEW);
			break;
			
		case InstallationControlChooseInstallType.CMD_INSTALL_UPDATE:
			setInstallType(InstallType.UPDATE);
			break;
			
		case InstallationControlChooseInstallType.CMD_INSTALL_UPGRADE:
			setInstallType(InstallType.UPGRADE);
			break;
			
		default:
			LOG.warn("Unknown ChooseInstallType command [{}]", command);
			break;
		}
	}
	
	
	
	private void setInstallType(InstallType type)
	{
		// If marking refuses the step, Next is left in whatever state it already had rather than
		// being disabled. Otherwise NEW still depends on a valid password, while UPDATE and
		// UPGRADE enable Next at once.
		boolean allowNextStep = this.gui.markAffectedProducts(type);
		if(allowNextStep)
		{
			if(type == InstallType.NEW)
				gui.enableNextIfPasswordValid();
			else
				this.gui.setNextEnabled(allowNextStep);
		}
	}
	
	
	@Override public void keyTyped(KeyEvent e){}
	@Override public void keyPressed(KeyEvent e){}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		// Every key release re-runs the check, so a deletion that makes the password invalid is
		// picked up as well as a completed entry.
		gui.enableNextIfPasswordValid();
	}
}

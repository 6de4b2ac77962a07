package com.sellania.installer.listeners;

import com.sellania.installer.application.Application;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.ThreadController;
import com.sellania.installer.view.GuiMain;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for the exit button and the windowClosing event
 * It will change the main frame action from JFrame.DO NOTHING
 * to JFrame.EXIT_ON_CLOSE if the user approve the exit.
 */
public class UserExitListener extends WindowAdapter implements ActionListener 
{
	/**
	 * Logs under the Application class's logger name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Application.class);

	private final boolean isSyscheck;
	private File lockfile;
	private InstallerValues userValues;
	private GuiMain gui;
	private ThreadController threadControl = null;
	private boolean showLoginfo = true;
	
	
	public UserExitListener(GuiMain guimain, InstallerValues values, boolean isSyscheck)
	{
		this.isSyscheck = isSyscheck;
		this.userValues = values;
		this.gui = guimain;
		this.lockfile = userValues.getLockfile();
	}
	
	/**
	 * Sets if the logfile info should be shown on exit or not
	 * @param show
	 */
	public void showLoginfo(boolean show)
	{
		this.showLoginfo = show;
	}
	
	/**
	 * Sets the ThreadController is is used to pause the current running thread
	 * @param theControl
	 */
	public void setThreadController(ThreadController theControl)
	{
		this.threadControl = theControl;
	}
	
	/**
	 * Removes the ThreadController
	 */
	public void removeThreadController()
	{
		this.threadControl = null;
	}
	
	/**
	 * Shows the dialog asking the user if he wants to quit the installation.
	 * <br>If the user approves, the main frame will toggle the JFrame.EXIT_ON_CLOSE. Otherwise it
	 * will toggle the JFrame.DO_NOTHING oparation.
	 */
	@Override
	public void windowClosing(WindowEvent e)
	{
		// Only sets the close operation; the frame's own handling of this event then exits or
		// stays open.
		if(!exit())
			gui.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		else
			gui.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}
		
	/**
	 * Returns true if the installer will exit. It also updates the state of the controlled thread.
	 * @return true if exit
	 */
	private boolean exit()
	{
		// THREAD_WAIT is set while the dialog is open; YES sets THREAD_STOP and NO sets THREAD_RUN.
		if(threadControl != null)
			threadControl.setState(ThreadController.THREAD_WAIT);
		
		int choice = showExitWarning(gui, isSyscheck);
		if (choice == JOptionPane.YES_OPTION)
		{
			if(threadControl != null)
				threadControl.setState(ThreadController.THREAD_STOP);
			LOG.info("User has exit the installation / system check");
			if(this.showLoginfo)
			{
				String message = "The logfile can be found\n" + userValues.getRealLogFile().getAbsolutePath();
				JOptionPane.showMessageDialog(gui, message,	"Abort", JOptionPane.INFORMATION_MESSAGE);		
			}
			// The active-install mark and the lock file are removed and server services
			// disconnected before returning, so all of it happens whichever path then exits.
			if(!this.isSyscheck)
				userValues.removeEnvvarActiveInstall();
			lockfile.delete();
			if(userValues.getSystemConnection() != null)
				userValues.getSystemConnection().disconnectAllServices();			
			return true;
		}
		else
		{
			if(threadControl != null)
				threadControl.setState(ThreadController.THREAD_RUN);
			return false;
		}
	}

	/**
	 * @param owner
	 * @return returns the choice from the user
	 */
	public static int showExitWarning(Container owner, boolean isSyscheck)
	{
		// The system check shows its own message2 texts.
		if(isSyscheck)
			return JOptionPane.showConfirmDialog(owner, Language.getString("UserExitListener.message2.body"), 
				Language.getString("UserExitListener.message2.title"), JOptionPane.YES_NO_OPTION );
		else
			return JOptionPane.showConfirmDialog(owner, Language.getString("UserExitListener.message.body"), 
				Language.getString("UserExitListener.message.title"), JOptionPane.YES_NO_OPTION );
	}
	
	/**
	 * Asks the user to confirm the exit. On approval the active-install environment variable is removed
	 * (unless running the system check) and the application ends.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		if(this.exit())
		{
			// System.exit ends the process directly, so the close operation and hiding only matter
			// while exit runs.
			gui.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			gui.setVisible(false);
			System.exit(0);
		}
		else
			gui.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);		
	}

}

package com.sellania.installer.listeners;

import com.sellania.installer.application.Application;
import com.sellania.installer.util.ThreadController;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StepListener implements ActionListener
{

	private int installStep;

	private Application application;
	private ThreadController threadController;

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// THREAD_STOP is set on the controlled thread before the next step loads; with no
		// controller set, only the step loads.
		if(this.threadController != null)
			this.threadController.setState(ThreadController.THREAD_STOP);
		// The wait cursor is not reset here.
		this.application.getGuiMain().setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
		this.application.loadStep(this.installStep);

	}
	
	public void setThreadController(ThreadController theController)
	{
		this.threadController = theController;
	}

	public StepListener(int aStep, Application aCtrlM)
	{
		this.installStep = aStep;
		this.application = aCtrlM;
	}

}

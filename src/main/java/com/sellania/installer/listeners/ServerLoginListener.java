/*
 * Drives the server login form. Any action event on this listener starts the login. Key releases
 * and focus gains enable Next only while the server, user and password fields are all non-empty.
 */
package com.sellania.installer.listeners;

import com.sellania.installer.control.InstallationControlLogin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JTextField;

public class ServerLoginListener implements ActionListener, KeyListener,
		FocusListener
{

	private JTextField server;
	private JTextField user;
	private JTextField password;
	private JButton nextbt;
	private InstallationControlLogin cll;

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The login starts without rechecking the fields, because the listener holds no guard of
		// its own.
		cll.doLogin();
	}

	public ServerLoginListener(JTextField aServer, JTextField aUser, JTextField aPassword, JButton aButton, InstallationControlLogin aCll)
	{
		server = aServer;
		user   = aUser;
		password = aPassword;
		nextbt = aButton;
		cll    = aCll;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		
	}
	@Override
	public void keyReleased(KeyEvent e)
	{
		// The nesting means any single empty field disables Next. For example, server "h", user
		// "u" and password "" leave the button disabled.
		if ( server.getText() != null && !server.getText().equals("") )
		{
			if ( user.getText() != null && !user.getText().equals("") )
			{
				if ( password.getText() != null && !password.getText().equals("") )
				{
					nextbt.setEnabled(true);
				}
				else 
					nextbt.setEnabled(false);
			}
			else
			nextbt.setEnabled(false);		
		}
		else
		nextbt.setEnabled(false);		
	}
	@Override
	public void keyTyped(KeyEvent e)
	{
		
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		((JTextField) e.getSource()).setSelectionStart(0);
		((JTextField) e.getSource()).setSelectionEnd(
				((JTextField) e.getSource()).getText().length());
		// The same check runs on focus, so the button state is right even when a field is entered
		// without typing.
		if ( server.getText() != null && !server.getText().equals("") )
		{
			if ( user.getText() != null && !user.getText().equals("") )
			{
				if ( password.getText() != null && !password.getText().equals("") )
				{
					nextbt.setEnabled(true);
				}
				else 
					nextbt.setEnabled(false);
			}
			else
			nextbt.setEnabled(false);		
		}
		else
		nextbt.setEnabled(false);		
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		
	}

}

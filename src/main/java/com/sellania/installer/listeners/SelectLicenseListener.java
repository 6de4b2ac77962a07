/*
 * Lets the user pick a license file in an open dialog and passes its path to the license step. If
 * the dialog is cancelled, the step is left unchanged.
 */
package com.sellania.installer.listeners;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.control.InstallationControlLicense;
import com.sellania.installer.language.Language;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SelectLicenseListener implements ActionListener
{
	private InstallationControlLicense cntrlLicense;
	
	
	public SelectLicenseListener(InstallationControlLicense cntrlLicense)
	{
		this.cntrlLicense = cntrlLicense;
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		final JFileChooser dialog = new JFileChooser();
		dialog.setDialogTitle(Language.getString("ControlLicense.license.dialog.title"));
		dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With the all-files filter off, the license filter is the only one offered.
		dialog.setAcceptAllFileFilterUsed(false);
		dialog.addChoosableFileFilter(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				if(file.isDirectory())
					return true;
				// The lowercased path makes the match case-insensitive, and endsWith also accepts
				// prefixes: "/x/MyLICENSE.DAT" matches.
				String path = file.getAbsolutePath().toLowerCase();
				return path.endsWith("license.dat") || path.endsWith("license.sh");
			}
			@Override
			public String getDescription()
			{
				return Language.getString("ControlLicense.license.filter.name");
			}
		});
		
		//Set default folder
		if(Files.exists(Constants.USER_DOWNLOAD_PATH))
			dialog.setCurrentDirectory(Constants.USER_DOWNLOAD_PATH.toFile());
		
		// The dialog is modal and parented to the main window, so the selected path is handed over
		// only after the user approves.
		final int result = dialog.showOpenDialog(cntrlLicense.getGuiMain());
		if(result == JFileChooser.APPROVE_OPTION)
		{
			Path filePath = dialog.getSelectedFile().toPath();
			
			this.cntrlLicense.setLicenseFile(filePath);
		}
	}
	
}

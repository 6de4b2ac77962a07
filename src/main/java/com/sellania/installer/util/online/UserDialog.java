/*
 * Shows modal Swing dialogs that ask the user what to do when a server file is newer, the server
 * cannot be reached, a download fails or the server lacks a file. Each method returns the answer
 * as a boolean. The two multi-choice dialogs also store an Always or Never answer in the
 * FilePrepareContainer they are given. The owning ModuleDownloader supplies the parent window
 * through getGuiMain.
 */
package com.sellania.installer.util.online;

import com.sellania.installer.language.Language;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDialog {
	
	private static final Logger LOG = LoggerFactory.getLogger(UserDialog.class);
	private final ModuleDownloader main;

	public UserDialog(ModuleDownloader main) {
		this.main = main;
	}

	public boolean wantsDownload(String filename, FilePrepareContainer prepareHelper) {
		String msg = Language.getString("ControlInstallation.dialog.remoteisnewer.message", filename);
		String title = Language.getString("ControlInstallation.dialog.remoteisnewer.title");
		String[] options = {
				Language.getString("ControlInstallation.dialog.remoteisnewer.yes"),
				Language.getString("ControlInstallation.dialog.remoteisnewer.no"),
				Language.getString("ControlInstallation.dialog.remoteisnewer.always"),
				Language.getString("ControlInstallation.dialog.remoteisnewer.never"),
		};
		// showOptionDialog returns the index of the chosen button, or -1 when the dialog is
		// closed; -1 falls through to the else branch, so closing the dialog counts as a download.
		int answer = JOptionPane.showOptionDialog(main.getGuiMain(), msg, title, 
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// NO_OPTION equals 1, which matches the second button (No); 3 is the Never button.
		if (answer == JOptionPane.NO_OPTION || answer == 3) { // No or Never
			LOG.info("User has chosen to use old package [{}]", filename);
            if (answer == 3) { // Never
            	prepareHelper.setDownloadChoice(DownloadChoice.DOWNLOAD_NO);
            }
			return false;
		} else {
			LOG.info("User has chosen to skip old package [{}]", filename);
            if (answer == 2) { // Always
            	prepareHelper.setDownloadChoice(DownloadChoice.DOWNLOAD_YES);
            }
			return true;
		}
	}

	public boolean wantsOfflineInstallation() {
		String msg = Language.getString("ControlInstallation.dialog.remoteiserror.message");
		String title = Language.getString("ControlInstallation.dialog.remoteiserror.title");
		// Closing the dialog yields CLOSED_OPTION, which is not YES_OPTION, so it means the
		// installation stops.
		int answer = JOptionPane.showConfirmDialog(main.getGuiMain(), msg, title, JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			LOG.info("User has chosen to continue offline installation");
			return true;
		} else {
			LOG.info("User has chosen to stop installation");
			return false;
		}
	}

	/**
	 * Only an explicit Yes asks for a retry; No or closing the dialog returns false.
	 */
	public boolean wantsRetryDownload(String filename) {
		String title = Language.getString("ControlInstallation.dialog.retrydownload.title");
		String msg = Language.getString("ControlInstallation.dialog.retrydownload.message", filename);
		int answer = JOptionPane.showConfirmDialog(main.getGuiMain(), msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);		
		return answer == JOptionPane.YES_OPTION;
	}

	public boolean wantsContinueWithoutDownload(String filename, FilePrepareContainer prepareHelper) {
		String msg = Language.getString("ControlInstallation.dialog.continueWithoutDownload.message", filename);
		String title = Language.getString("ControlInstallation.dialog.continueWithoutDownload.title");
		String[] options = {
				Language.getString("ControlInstallation.dialog.continueWithoutDownload.yes"),
				Language.getString("ControlInstallation.dialog.continueWithoutDownload.no"),
				Language.getString("ControlInstallation.dialog.continueWithoutDownload.always"),
		};
		// Buttons map to indexes 0 Yes, 1 No and 2 Always; a closed dialog returns -1 and, like
		// Yes and Always, continues without the file.
		int answer = JOptionPane.showOptionDialog(main.getGuiMain(), msg, title, 
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (answer == JOptionPane.NO_OPTION) { // No
			LOG.info("User has chosen to stop because file [{}] at download server is not available", filename);
			return false;
		} else {
			LOG.info("User has chosen to skip file [{}] at download server because it is not available", filename);
            if (answer == 2) { // Always
            	prepareHelper.setContinueWithoutDownload(true);
            }
			return true;
		}
	}
}

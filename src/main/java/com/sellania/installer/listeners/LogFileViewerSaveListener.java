/*
 * Copies the log file shown in the viewer to a local file chosen in a save dialog. It works for
 * both local files and files on an IBM i IFS. The copy goes through buffered streams opened
 * together and closed together, and errors are only logged.
 */
package com.sellania.installer.listeners;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.IFSFileInputStream;
import com.ibm.as400.access.IFSJavaFile;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.LogFileViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileViewerSaveListener implements ActionListener
{
	private final static Logger LOG = LoggerFactory.getLogger(LogFileViewerSaveListener.class);
	private final LogFileViewer viewer;
	
	public LogFileViewerSaveListener(LogFileViewer viewer)
	{
		this.viewer = viewer;
	}
	

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// The dialog opens in the user's home directory. Because directories can be picked,
		// choosing "/home/u/logs" leads to a save as "/home/u/logs.log".
		JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setDialogTitle(Language.getString("LogFileViewer.filechooser.title"));
		chooser.addChoosableFileFilter(new SaveFilter());
		
		
		int chosen = chooser.showSaveDialog(null);
		if(chosen == JFileChooser.APPROVE_OPTION)
		{
			String path = chooser.getSelectedFile().getAbsolutePath();
			// The extension check is case-sensitive. "report" becomes "report.log", "a.txt" stays,
			// and "a.LOG" becomes "a.LOG.log".
			if(!path.endsWith(".log") && !path.endsWith(".txt"))
				path += ".log";
			
			File inputFile = viewer.getCurrentFile();
			File destFile = new File(path);
			try
			{
				// Resources close in reverse order, so bufout flushes its remaining bytes into
				// outStream before the file is closed.
				try(InputStream inStream = createFileInputStream(inputFile);
					BufferedInputStream bufin = new BufferedInputStream(inStream);
					OutputStream outStream = new FileOutputStream(destFile);
					BufferedOutputStream bufout = new BufferedOutputStream(outStream);)
				{
					// The read returns -1 at end of file. Only len bytes are written because the
					// last read usually fills just part of the buffer.
					final byte[] buffer = new byte[Constants.FBUFLEN];
					int len = 0;
					while((len = bufin.read(buffer)) != -1)
					{
						bufout.write(buffer, 0, len);
					}
				}
			}
			catch (IOException | AS400SecurityException ex )
			{
				// No dialog tells the user that saving failed; the error only appears in the log.
				LOG.error("Could not save log file", ex);
			}
		}
	}
	
	/**
	 * creates an input stream for a file.
	 * <br>&nbsp;if the file is a IFSjavaFile an {@link IFSFileInputStream} is created.</br>
	 * <br>&nbsp;If the file is a simpe java.io.File an {@link FileInputStream} is created.</br>
	 * 
	 * @param file some file
	 * @return the input stream for the file
	 * @throws AS400SecurityException if the IFSJavaFile has an security problem during the connection 
	 * @throws IOException if an I/O erorr occurred
	 */
	private InputStream createFileInputStream(File file) throws AS400SecurityException, IOException
	{
		// An IFSJavaFile names a file on the IBM i server, so it needs IFSFileInputStream. A
		// FileInputStream would look for that path on the local disk.
		if(file instanceof IFSJavaFile)
			return new IFSFileInputStream((IFSJavaFile)file);
		else
			return new FileInputStream(file);
	}

	private class SaveFilter extends FileFilter
	{
		@Override
		public boolean accept(File f) 
		{
			// Directories are accepted so the user can navigate. The filter is added next to the
			// default all-files filter and does not restrict the typed name.
			if(f.getName().endsWith(".log") || f.getName().endsWith(".txt") || f.isDirectory())
				return true;
			return false;
		}

		@Override
		public String getDescription() 
		{
			return "Log File";
		}
		
	}
	}

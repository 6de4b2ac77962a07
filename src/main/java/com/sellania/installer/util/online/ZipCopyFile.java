package com.sellania.installer.util.online;

import com.ibm.as400.access.IFSFile;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.QSHCommandCall;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts zip files from the temporary install directory with the unzip program stored there, run
 * through QShell.
 */
public class ZipCopyFile {

	private static final Logger LOG = LoggerFactory.getLogger(ZipCopyFile.class);
	private final InstallerValues userValues;
	private final IFSFile tmpDir;
	
	public ZipCopyFile(InstallerValues userValues) {
		this.userValues = userValues;		
		tmpDir = new IFSFile(userValues.getSystemConnection(), userValues.getTempInstallPath());
	}
	
	/**
	 * Extract file using the native unzip from the temporary install directory
	 *   
	 * @param file	the zip file, relative to the temporary install directory
	 * @param target	directory to extract to
	 * @return true if the extraction was successful
	 */
	public boolean extractNative(CopyFile file, IFSFile target) {

		IFSFile ifsFile = new IFSFile(tmpDir, file.getPath());		
		String zipPath = ifsFile.getAbsolutePath();
		String ifstmp = userValues.getTempInstallPath();
		if (!ifstmp.endsWith("/")) { 
			ifstmp = ifstmp + "/";			
		}
		
		LOG.info("Extract file [{}] to directory [{}]", zipPath, target);		
		String cmd_extract = createUnzipCommand(ifstmp, zipPath, target.getAbsolutePath());
		
		try {
			LOG.info("Run [" + cmd_extract + "]");
			QSHCommandCall qshellcmd = new QSHCommandCall (userValues.getSystemConnection(), cmd_extract);
			boolean success = qshellcmd.run();			
			if (success) {
				// set the CCSID of the extracted files outside of QSYS.LIB
				if (!target.getAbsolutePath().contains("QSYS.LIB")) {
					try {						
						// CCSID errors are logged, not returned, so a successful unzip still
						// reports true.
						setDefaultCcsid(target);
					} catch (Exception e) {
						// We ignore this problem
						LOG.error("Could not set CCSID of extracted file, but will continue", e);
					}
				}
			}
			return success;
		} catch (Exception e) {
			LOG.error("Error extracting file", e);
		}
		return false;
	}

	/**
	 * Recurses into directories and sets 1208 on every plain file; a file that fails is logged and
	 * skipped.
	 */
	private void setDefaultCcsid(IFSFile file) throws IOException {		
		if (file.isDirectory()) {
			for (IFSFile f : file.listFiles()) {
				setDefaultCcsid(f);
			}
		} else {
			try {
				file.setCCSID(ModuleDownloader.TMP_FILE_CCSID);
			} catch (Exception e) {
				// We ignore this problem
				LOG.error("Could not set CCSID of extracted file, but will continue", e);
			}
		}
	}	
	
    private String createUnzipCommand (String ifsTmp, String zipPath, String targetPath) {
    	// Output goes to /dev/null; only the command's success result marks failure. -o overwrites
    	// existing files.
    	String shellCmd = quoteShellArg(ifsTmp + "native/unzip") + " -o -qq " + quoteShellArg(zipPath)
    			+ " -d " + quoteShellArg(targetPath) + " 2>/dev/null";
    	// single quotes inside a CL string literal are doubled
    	return "QSYS/QSH CMD('" + shellCmd.replace("'", "''") + "')";
    }

    private static String quoteShellArg(String arg) {
    	// Closes the quote, adds an escaped quote and reopens it, so any character in the path
    	// stays literal.
    	return "'" + arg.replace("'", "'\\''") + "'";
    }    
}

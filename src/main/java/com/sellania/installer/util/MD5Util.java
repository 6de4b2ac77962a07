/*
 * Computes and checks MD5 checksums for installer files, both on the local file system and on an
 * IBM i integrated file system reached over an AS400 connection. calcChecksum hashes a local file.
 * The readChecksum overloads take the checksum token from the first line of a checksum file. The
 * compare overloads match a checksum file's first line against a string or against another
 * checksum file. validateFile instead runs the md5sum tool at md5Path on the server through QSH,
 * so that check happens on the server.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;
import com.sellania.installer.constants.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MD5Util {
	private static final Logger LOG = LoggerFactory.getLogger(MD5Util.class);

	/**
	 * Server path of the md5sum executable used by validateFile, fixed per instance.
	 */
	private final String md5Path;

	public MD5Util(String targetDir) {
		// Collapses the doubled slash left by a trailing separator; for example "/opt/app/"
		// becomes "/opt/app/native/md5sum".
		md5Path = (targetDir + "/native/md5sum").replace("//", "/");
	}

	/**
	 * Feeds the file into the digest in chunks of Constants.FBUFLEN bytes and returns the 16-byte
	 * MD5 as 32 uppercase hex characters. Any failure is logged and the string "file not found" is
	 * returned instead, so callers must check for that value because no exception reaches them.
	 */
	public String calcChecksum(Path file) {
		try {
			try (InputStream is = Files.newInputStream(file);
				 InputStream bis = new BufferedInputStream(is);) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] fbuf = new byte[Constants.FBUFLEN];
				int n;
				while ((n = bis.read(fbuf)) != -1) {
					md.update(fbuf, 0, n);
				}
				byte[] digest = md.digest();
				return DatatypeConverter.printHexBinary(digest).toUpperCase();
			}
		} catch (Exception e) {
			LOG.error("Can not calculate MD5 of file  [" + file + "]", e);
		}
		return "file not found";
	}

	/**
	 * Returns the first space-separated token of the file's first line. An empty file makes
	 * parseChecksum fail on null, and like any read error that ends in the "file not found"
	 * result.
	 */
	public String readChecksum(IFSFile file) {
		try {
			try (IFSFileReader reader = new IFSFileReader(file);
					BufferedReader bReader = new BufferedReader(reader);) {
				return parseChecksum(bReader.readLine());
			}
		} catch (Exception e) {
			LOG.error("Can not read MD5 file  [" + file.getAbsolutePath() + "]", e);
		}
		return "file not found";
	}

	/**
	 * Local-file counterpart of readChecksum(IFSFile), with the same result and fallback.
	 */
	public String readChecksum(File file) {
		try {
			try (FileReader reader = new FileReader(file);
					BufferedReader bReader = new BufferedReader(reader);) {
				return parseChecksum(bReader.readLine());
			}
		} catch (Exception e) {
			LOG.error("Can not read MD5 file  [" + file.getAbsolutePath() + "]", e);
		}
		return "file not found";
	}

	/**
	 * Wraps the value in single quotes for the shell and turns each embedded quote into '\'' so it
	 * closes, escapes and reopens the quoting; for example a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Takes the text before the first space; for example "ABC123  setup.zip" gives "ABC123".
	 */
	private String parseChecksum(String line) {
		return line.split(" ")[0];
	}

	/**
	 * Compares the whole first line rather than its first token, so the line must equal checksum2
	 * exactly; an empty file throws IOException instead of returning false.
	 */
	public boolean compare(File md5File1, String checksum2) throws IOException {
		try (FileReader reader = new FileReader(md5File1);
				BufferedReader bReader1 = new BufferedReader(reader)) {
			String checksum1 = bReader1.readLine();
			if (checksum1 == null) {
				throw new IOException("Empty file " + md5File1.getAbsolutePath());
			}
			return checksum1.equals(checksum2);
		}
	}

	/**
	 * The first lines of both files must be equal as whole strings; an empty file on either side
	 * throws, and a server authority failure is rethrown as IOException.
	 */
	public boolean compare(File md5File1, IFSFile md5File2) throws IOException {
		try (FileReader reader1 = new FileReader(md5File1); 
				BufferedReader bReader1 = new BufferedReader(reader1);
				IFSFileReader reader2 = new IFSFileReader(md5File2);
				BufferedReader bReader2 = new BufferedReader(reader2);
				) {
			String checksum1 = bReader1.readLine();
			String checksum2 = bReader2.readLine();
			if (checksum1 == null) {
				throw new IOException("Empty file " + md5File1.getAbsolutePath());
			}
			if (checksum2 == null) {
				throw new IOException("Empty file " + md5File2.getAbsolutePath());
			}
			return checksum1.equals(checksum2);
		} catch (AS400SecurityException e) {
			throw new IOException("Can not access file " + md5File2.getAbsolutePath(), e);
		}
	}

	public boolean compare(IFSFile md5File1, String checksum2) throws IOException {
		try (IFSFileReader reader = new IFSFileReader(md5File1);
				BufferedReader bReader = new BufferedReader(reader);) {
			String checksum1 = bReader.readLine();
			if (checksum1 == null) {
				throw new IOException("Empty file " + md5File1.getAbsolutePath());
			}
			return checksum1.equals(checksum2);
		} catch (AS400SecurityException e) {
			throw new IOException("Can not access file " + md5File1.getAbsolutePath(), e);
		}
	}

	public boolean validateFile(IFSFile md5File) throws Exception {
		String ifsPathToFile = md5File.getParent();
		// Changes to the file's directory so that md5sum -c resolves the names listed in the file
		// relative to it; --status suppresses the normal output so only the exit status counts.
		String shellCmd = "cd " + shellQuote(ifsPathToFile) + " && " + shellQuote(md5Path) + " --status -c "
				+ shellQuote(md5File.getName()) + " 2>&1 > /dev/null";
		// QSH takes the shell line inside a single-quoted CL string, so each quote that shellQuote
		// already produced is doubled for CL.
		String cmd = "QSYS/QSH CMD('" + shellCmd.replace("'", "''") + "')";
		LOG.info("Run [" + cmd + "]");

		QSHCommandCall qshellcmd = new QSHCommandCall(md5File.getSystem(), cmd);
		// The result is simply whether the QSH command call reports success; a failed run is
		// logged with the file path.
		if (qshellcmd.run()) {
			return true;
		} else {
			LOG.error("Could not validate file with MD5 [{}]", md5File.getAbsolutePath());
			return false;
		}
	}
}

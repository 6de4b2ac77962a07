/*
 * Client for the update server. The constructor resolves a base URL: for HTTP it reads a one-line
 * JSON version document that names the real download location, and for other URL schemes it uses
 * the configured URL directly. It then derives an online build number from that URL. Checksum and
 * file requests are built on the base URL and go through initConnection, which turns any non-2xx
 * HTTP reply into FileNotFoundException. File downloads retry automatically and then ask the user
 * through UserDialog. The optional Installation window lets a running transfer be stopped.
 */
package com.sellania.installer.util.online;

import com.google.gson.Gson;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileOutputStream;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.control.installation.Installation;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SellaniaServer {
	private static final Logger LOG = LoggerFactory.getLogger(SellaniaServer.class);
	
	private final InstallerValues userValues;
	private final UserDialog userDialog;
	private URL baseURL;
	private Installation install;
	private Map<String, String> offline_modules = new HashMap<>();
	private boolean isNewVersion = false;
	private static final int URL_TIMEOUT = 30;

	private static final int RETRY_DOWNLOAD_COUNT = 3;
	private static final int RETRY_SLEEP = 500;
	
	SellaniaServer(InstallerValues values, UserDialog userDialog) throws Exception{
		this.userValues = values;
		this.userDialog = userDialog;
		StringBuilder rawUrl = new StringBuilder(80);
		// The URL is the update site followed by the upper-cased version, and setBaseUrl must run
		// before anything reads baseURL.
		rawUrl.append(userValues.getVar("%updatesite%"));
		rawUrl.append(userValues.getVar("%ieffect_version%").toUpperCase());
		setBaseUrl(rawUrl.toString());
		try{
			String url = baseURL.toString();
			int lastDot = url.lastIndexOf(".") ;
			// The build number is whatever follows the last dot of the resolved URL. A URL ending
			// in ".512" gives 512. Text that is not a number falls into the catch below and leaves
			// isNewVersion false.
			String buildNumber = url.substring(lastDot+1);
			LOG.info("Found online build number " + buildNumber);
			int onlineBuild = Integer.valueOf(buildNumber);
			if (onlineBuild > userValues.getBuildNumber()){
				isNewVersion = true;
			}
		} catch(Exception exc){
			LOG.warn("Could not read online build number", exc);
			isNewVersion = false;
		}
	}
	
	private void setBaseUrl(String rawUrl) throws Exception {
		URL url = new URL(rawUrl);
		URLConnection con = initConnection(url);
		if(con instanceof HttpURLConnection){
			HttpURLConnection connection = (HttpURLConnection) con;
			try(
					Reader isr = new InputStreamReader(connection.getInputStream());
					BufferedReader bir = new BufferedReader(isr);
			) {
				// Only the first line of the response is parsed, so the JSON must arrive on a
				// single line.
				String json = bir.readLine().trim();
				try{
					Gson gson = new Gson();
					VersionJson version = gson.fromJson(json, VersionJson.class);
					baseURL = new URL(version.getUrl());
					LOG.info("Resolved [{}] as download URL", baseURL);
				} catch (Exception exc){
					throw new Exception("The Server Response for "+rawUrl+" did not return a valid JSON: "+json, exc);
				}
			} finally {
				connection.disconnect();
				
			}
		} else {
			baseURL = url;
		}		
	}

	void setInstallationWindow(Installation inst) {
		this.install = inst;
	}
	
	/**
	 * Merges the given modules into the existing map rather than replacing it.
	 */
	public void setOfflineModules(Map<String, String> existingModules) {
		offline_modules.putAll(existingModules);
	}

	/**
	 * Opening an HTTP connection here already sends the request, because getResponseCode connects.
	 * Callers then read headers and body from the same connection. Only a read timeout of 30
	 * seconds is set.
	 */
	private URLConnection initConnection(URL url) throws IOException {
		URLConnection con = url.openConnection();
		con.setAllowUserInteraction(false);
		con.setReadTimeout(URL_TIMEOUT*1000);
		con.setUseCaches(true);
		if(con instanceof HttpURLConnection){
			HttpURLConnection httpCon = (HttpURLConnection) con;
			httpCon.setInstanceFollowRedirects(true);
			if(!checkHTTPResponse(httpCon)) {
				throw new FileNotFoundException("Online file not found: "+url.toExternalForm());
			}
		}
		return con;
	}


	/**
	 * Missing parent directories of the target are created first. Both streams close when the
	 * transfer ends, whatever the result.
	 */
	public boolean downloadFile(URL url, IFSFile target, AtomicLong byteCounter) throws Exception{
		target.getParentFile().mkdirs();
		try(
				IFSFileOutputStream outStream = new IFSFileOutputStream(target);
				BufferedOutputStream boutStream = new BufferedOutputStream(outStream);
		) {
			LOG.info("Downloading file [{}]", url.toExternalForm());
			return downloadFileWithRetry(url, boutStream, true, target.getName(), byteCounter);
		}		
	}

	/**
	 * Only a false result from a transfer triggers a retry, while exceptions propagate straight
	 * out. The first two failures retry silently. From the third on, each failure asks the user.
	 * The byte counter is reset before each retry, and a stop request ends the loop with false.
	 */
	private boolean downloadFileWithRetry(URL url, OutputStream outStream, boolean downloadMD5, String logName, AtomicLong byteCounter) throws Exception {
		boolean success = false;
		boolean retry = true;
		int downloadFailed = 0;
		while (retry){
			success = downloadFile(url, outStream, downloadMD5, logName, byteCounter);
			if (success){
				return true;
			}
			if (install!=null && install.checkStop()){
				return false;
			}
			
			downloadFailed++;
			if (downloadFailed >= RETRY_DOWNLOAD_COUNT){
				retry = userDialog.wantsRetryDownload(logName);
			}
			if (retry){
				byteCounter.set(0);
				try {Thread.sleep(RETRY_SLEEP);} catch (Exception exc) { };
			}
		}
		return false;
	}
	
	private boolean downloadFile(URL url, OutputStream outStream, boolean downloadMD5, String logName, AtomicLong byteCounter) throws Exception{
		URLConnection modcon = initConnection(url);
		String urllen = modcon.getHeaderField("content-length");
		// The size comes from the Content-Length header and is only logged. If the header is
		// missing, parseLong throws.
		long sizeremote = Long.parseLong(urllen);
		LOG.info("Download package [{}] size [{}]", logName, sizeremote);

		int bread=0;
		try(
				BufferedInputStream bin = new BufferedInputStream(modcon.getInputStream());
		) {
			boolean completed = true;
			byte fbuf[]=new byte[Constants.URLBUFLEN];
			do{
				bread = bin.read(fbuf,0,fbuf.length);
				if(bread==-1){
					break;
				}
				outStream.write(fbuf, 0, bread);
				//update counter
				byteCounter.addAndGet(bread);
				// A stop request leaves the bytes written so far in the output and reports an
				// incomplete transfer.
				if (install!=null && install.checkStop()){
					completed = false;
					break;
				}
			}while(true);

			return completed;
		} finally {
			if(modcon instanceof HttpURLConnection){
				((HttpURLConnection)modcon).disconnect();
			}
		}
	}
	
	String downloadMD5(CopyFile file) throws Exception{
		final int downloadMD5TryCount = 3;
		int downloadFailed = 0;
		String md5sum = null;
		// Three automatic attempts are made, 500 ms apart, before the user is involved.
		while (downloadFailed < downloadMD5TryCount){
			try{
				md5sum = loadMD5(file);
				//no error
				return md5sum;
			} catch (Exception error){
				LOG.error("Could not download MD5", error);
				LOG.info("Retry downloading package MD5 file for [{}]", file.getPath());
				downloadFailed++;
				try {Thread.sleep(RETRY_SLEEP);} catch (Exception exc) { };
			}
		}
		
		//automatic recovery failed
		boolean retry = false;
		do {
			String filename = Language.getString("ControlInstallation.dialog.retrydownload.md5sum");
			// The user's answer is taken before each manual attempt. A success returns regardless
			// of that answer, and a failure throws only when the user declined.
			retry = userDialog.wantsRetryDownload(filename);
			try{
				md5sum = loadMD5(file);
				//no error
				return md5sum;
			} catch (Exception error){
				LOG.error("Could not download MD5", error);
				LOG.info("Retry downloading package MD5 file for [{}]", file.getPath());
				downloadFailed++;
				try {Thread.sleep(RETRY_SLEEP);} catch (Exception exc) { };
			   if (!retry){
			     throw new Exception("Error downloading package MD5 file for ["+file.getPath()+"] after "+(downloadFailed+1)+" retries");
			   }
			}
		} while(true);
	}
	
	/**
	 * Backslashes in the file name become URL slashes, and a slash is added after the base when
	 * needed. A base ending "/v1" with "lib\a.jar" and addMD5 set gives ".../v1/lib/a.jar.MD5".
	 */
	public URL buildUrl(String filename, boolean addMD5) throws Exception {
		StringBuilder urlstr = new StringBuilder(baseURL.toExternalForm());
		if(!urlstr.toString().endsWith("/")){
			urlstr.append("/");
		}
		urlstr.append(filename.replace('\\', '/'));
		if (addMD5) {
			urlstr.append(".MD5");
		}
		return new URL(urlstr.toString());
	}

	/**
	 * Builds the checksum URL from the file path as it stands, then rewraps a not-found reply into
	 * a plain Exception naming that URL.
	 */
	private String loadMD5(CopyFile file) throws Exception {
		StringBuilder urlstr = new StringBuilder(baseURL.toExternalForm());
		if(!urlstr.toString().endsWith("/")){
			urlstr.append("/");
		}
		urlstr.append(file.getPath()).append(".MD5");
		final URL url = new URL(urlstr.toString());
		try{
			return loadMD5(url);
		}catch(FileNotFoundException exc){
			throw new Exception("Module packet md5 checksum file ["+url.toExternalForm()+"] not found");
		}
	}
	
	public String loadMD5(URL url) throws Exception {
		LOG.info("Downloading package MD5 file [{}]", url.toString());

		String md5remote;
		URLConnection md5con = initConnection(url);
		try(
				Reader isr = new InputStreamReader(md5con.getInputStream());
				BufferedReader br = new BufferedReader(isr);
		){
			// The checksum is the first line of the body, trimmed.
			md5remote = br.readLine().trim();
		}finally{
			if(md5con instanceof HttpURLConnection){
				((HttpURLConnection)md5con).disconnect();
			}
		}
		LOG.info("Downloading package MD5 file finished");
		return md5remote;
	}
	
	private boolean checkHTTPResponse(HttpURLConnection con) throws IOException {
		return (con.getResponseCode() >= 200 && con.getResponseCode() < 300);
	}
	
	/**
	 * Returns the live map, so changes made by the caller affect this server.
	 */
	public Map<String, String> getOfflineModules(){
		return this.offline_modules;
	}
	
	public boolean isNewVersion(){
		return this.isNewVersion;
	}

	/**
	 * A connection that is not HTTP is never read, and the result is then an empty list. The
	 * returned list is fixed-size and backed by the parsed array.
	 */
	public List<OnlineFileJson> getOnlineFileList() throws Exception{
		OnlineFileJson[] onlineFiles = new OnlineFileJson[0];
		StringBuilder rawUrl = new StringBuilder(80);
		rawUrl.append(userValues.getVar("%onlineFilesSite%"));
		rawUrl.append(userValues.getVar("%ieffect_version%").toUpperCase());
		URL url = new URL(rawUrl.toString());
		URLConnection con = initConnection(url);
		if(con instanceof HttpURLConnection){
			HttpURLConnection connection = (HttpURLConnection) con;
			try(
					Reader isr = new InputStreamReader(connection.getInputStream());
					BufferedReader bir = new BufferedReader(isr);
			) {
				String json = bir.readLine().trim();
				try{
					Gson gson = new Gson();
					onlineFiles = gson.fromJson(json, OnlineFileJson[].class);
					LOG.info("Found [{}] files online", onlineFiles.length);
				} catch (Exception exc){
					throw new Exception("The Server Response for "+rawUrl.toString()+" did not return a valid JSON: "+json, exc);
				}
			} finally {
				connection.disconnect();
				
			}
		}
		return Arrays.asList(onlineFiles);
	}
}

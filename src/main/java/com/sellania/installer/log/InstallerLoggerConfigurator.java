/*
 * Sets up Logback from a configuration file packaged on the classpath, with the main and extended
 * log files supplied by the caller. The entry point first stores both absolute paths in JVM system
 * properties and only then runs configuration, so the properties are in place when the XML is
 * read. configure resets the current SLF4J logger context before applying the file. On any failure
 * it prints the stack trace and Logback's status messages, then throws
 * LoggerConfigurationException.
 */
package com.sellania.installer.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.net.URL;

import org.slf4j.LoggerFactory;

public class InstallerLoggerConfigurator
{

	private static final String CONFIG_PACKAGERESOURCE = "/config/xml/logger_config.xml";
	
	public static final String LOGGER_FILENAME = "logger.filename";
	public static final String LOGGER_FILENAME_EXTENDED = "logger.filename.extended";

	private InstallerLoggerConfigurator()
	{
	}

	public static void initLoggerFromPackageConfigFile(File logFile, File extendedLogFile)
	{
		InstallerLoggerConfigurator configurator = new InstallerLoggerConfigurator();
		// The leading slash makes the path absolute from the classpath root, and getResource
		// returns null when nothing is found there.
		URL file = configurator.getClass().getResource(CONFIG_PACKAGERESOURCE);
		// Both properties must be set before configure(file) below, since configuration is read
		// during that call.
		System.setProperty(LOGGER_FILENAME, logFile.getAbsolutePath());
		System.setProperty(LOGGER_FILENAME_EXTENDED, extendedLogFile.getAbsolutePath());
		configure(file);
		
	}

	private static void configure(URL configResource)
	{
		LoggerContext loggerContext = null;
		try
		{
			// The cast holds only when Logback is the bound SLF4J implementation; otherwise the
			// ClassCastException is caught below and wrapped.
			loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(loggerContext);
			// Reset drops the appenders and loggers already in place, so the new file replaces the
			// earlier setup instead of adding to it.
			loggerContext.reset();
			configurator.doConfigure(configResource);
			return;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// StatusPrinter will try to log this
			if (loggerContext != null)
			{
				// The context is printed only if it was obtained, because the failure may have
				// come from the cast itself.
				StatusPrinter.print(loggerContext);
			}
			throw new LoggerConfigurationException("Error while initializing logger.", e);
		}
	}
}

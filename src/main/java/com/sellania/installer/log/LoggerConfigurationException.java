/*
 * Unchecked exception for logger setup failures, with or without an underlying cause.
 */
package com.sellania.installer.log;

public class LoggerConfigurationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LoggerConfigurationException(String msg, Throwable cause)
	{
		super(msg,cause);
	}
	
	public LoggerConfigurationException(String msg)
	{
		super(msg);
	}
	
	
}

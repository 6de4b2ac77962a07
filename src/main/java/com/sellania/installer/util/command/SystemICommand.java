/*
 * Wraps one install command read from an XML element, holding its command text, its error-handling
 * setting, its module and the install type. Variables in the text can be substituted first. The
 * text is then turned on demand into an IBM i CommandCall, or a QSHCommandCall for text starting
 * with "QSH ", bound to a given system connection and cached. A run state, a start date and any
 * inquiry messages seen while running are kept alongside, and the run-state accessors are
 * synchronized for use from several threads.
 */
package com.sellania.installer.util.command;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.util.QSHCommandCall;
import com.sellania.installer.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemICommand
{
	private static final Logger LOG = LoggerFactory.getLogger(SystemICommand.class);
	/**
	 * A command starts as NOT_RUN until a caller sets another state.
	 */
	public static final int	NOT_RUN				= -10;
	public static final int	RUN_ERROR			= -1;
	public static final int	RUN_OK				= 0;
	public static final int	RUNNING				= 1;

	private Element			commandElement		= null;

	private InstallType		installationType	= null;

	private String			moduleID			= null;

	private String			commandValue		= null;

	private String			errorHandling		= null;

	/**
	 * Built and configured only on the first getCommandObject call; later calls return this same
	 * object.
	 */
	private CommandCall		call				= null;

	private int				runningState		= NOT_RUN;

	private Date			startDate			= null;
	
	/**
	 * Stays null until the first inquiry message is added.
	 */
	private ArrayList<String> inquiryMessages;	
	
	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date time)
	{
		this.startDate = time;
	}

	public synchronized int getRunningState() {
		return runningState;
	}

	public synchronized void setRunningState(int state) {
		this.runningState = state;
	}
	
	public String getCommandValue() {
		return commandValue;
	}
	public void setCommandValue(String commandValue) {
		this.commandValue = commandValue;
	}
	
	private SystemICommand() {
		;
	}
	
	/**
	 * Reads the "value" and "errorHandling" attributes of the element; an absent attribute leaves
	 * the matching field null.
	 */
	public SystemICommand(Element theCall, InstallType installationType)
	{
		super();
		this.setInstallationType(installationType);
		this.setCommandElement(theCall);
		setCommandValue(theCall.getAttributeValue("value"));
		setErrorHandling(theCall.getAttributeValue("errorHandling"));
	}
	
	private void setCommandElement(Element theCall)
	{
		commandElement = theCall;
	}
	
	public Element getCommandElement()
	{
		return commandElement;
	}
	
	/**
	 * The connection and command text are applied only when the call is first created, so later
	 * calls with a different connection, or after the command value changes, still get the first
	 * object. If a step throws, the error is logged and whatever call exists so far is returned,
	 * which is null when the command value was null.
	 */
	public synchronized CommandCall getCommandObject(AS400 connection) {
		try {
			if(call == null){
				// The trailing space in the prefix means a command must start with the word QSH
				// followed by a space to get the QSH variant.
				if(commandValue.startsWith("QSH ")){
					call = new QSHCommandCall();
				} else {
					call = new CommandCall();
				}
				call.setMessageOption(AS400Message.MESSAGE_OPTION_ALL);
				call.setSystem(connection);
				call.setCommand(commandValue);
				call.getServerJob().setJobMessageQueueFullAction("*PRTWRAP");
			}
		} catch (Exception e) {
			LOG.error("Error creating command object", e);
		}
		return call;
	}

	public InstallType getInstallationType() {
		return installationType;
	}

	public void setInstallationType(InstallType installationType) {
		this.installationType = installationType;
	}

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}

	public String getErrorHandling() {
		return errorHandling;
	}

	public void setErrorHandling(String errorHandling) {
		this.errorHandling = errorHandling;
	}
	
	/**
	 * Stores the substituted text as the new command value; this must run before getCommandObject,
	 * which fixes the command text into its cached call.
	 */
	public void resolveVariables(Map<String, String> vars) {
		HashMap<String, String> langVars = new HashMap<String, String>();
		String resolvedVal = Utils.replaceVars(vars, commandValue);
		resolvedVal = Utils.replaceVars(langVars, resolvedVal);
		setCommandValue(resolvedVal);
	}
	
	/**
	 * The copy shares the XML element and copies the text, error handling, install type and module
	 * ID. It has no cached call, no start date and no inquiry messages, and its state is NOT_RUN,
	 * so it can be resolved and run separately from this instance.
	 */
	public SystemICommand clone(){
		SystemICommand clonedCommand = new SystemICommand();
		clonedCommand.setCommandElement(getCommandElement());
		clonedCommand.setCommandValue(getCommandValue());
		clonedCommand.setErrorHandling(getErrorHandling());
		clonedCommand.setInstallationType(getInstallationType());
		clonedCommand.setModuleID(getModuleID());
		return clonedCommand;
	}
	
	public void addInquiryMessage(String message){
		if(inquiryMessages == null){
			inquiryMessages = new ArrayList<String>();
		}
		inquiryMessages.add(message);
	}

	/**
	 * False both before the first message is added and when the list is empty.
	 */
	public boolean hasInquiryMessage(){
		return (inquiryMessages != null && inquiryMessages.size() > 0);
	}
	
	public ArrayList<String> getInquiryMessages(){
		return inquiryMessages;
	}
	
	/**
	 * Each field goes on its own tab-indented line after a leading newline, so the result can be
	 * appended directly to a log message.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		sb.append("\n").append("\t").append("Module:   ").append(moduleID);
		sb.append("\n").append("\t").append("Command:  ").append(commandValue);
		sb.append("\n").append("\t").append("Error handling: ").append(errorHandling);
		return sb.toString();
	}

}

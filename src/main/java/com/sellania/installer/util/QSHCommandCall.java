/*
 * Runs a CL command through CommandCall and then refines its boolean result from the returned
 * messages. After each run variant calls the superclass, parseMessages scans every returned
 * message, loads and logs those whose ID is in the filter, and clears retval when one of them
 * counts as an error. The retval field carries the superclass result into that scan, so
 * parseMessages has to run after super.run, once the message list is filled.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.MessageFile;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QSHCommandCall extends CommandCall {

  private static final String        ERROR_MESSAGE_ID   = "QSH0007";
  private static final String        SIGNAL_MESSAGE_ID  = "QSH0006";
  private static final String        RETURN_MESSAGE_ID  = "QSH0005";

  private static final long    serialVersionUID   = 1L;
  private static final Logger  LOG                = LoggerFactory.getLogger(QSHCommandCall.class);

  /**
   * Result of the most recent run; a filtered error message can turn true into false, but nothing
   * turns false back into true.
   */
  private boolean              retval;

  private Set<String>                messagefilter = new HashSet<>();

  public QSHCommandCall() {
    super();
    init();
  }

  public QSHCommandCall(AS400 system, String command) {
    super(system, command);
    init();
  }

  private void init() {
    // return all messages of the command
    this.setMessageOption(AS400Message.MESSAGE_OPTION_ALL);
    // Only these three IDs are loaded, logged and judged; every other returned message is ignored.
    this.messagefilter.add(ERROR_MESSAGE_ID);
    this.messagefilter.add(SIGNAL_MESSAGE_ID);
    this.messagefilter.add(RETURN_MESSAGE_ID);
  }

  @Override
  public boolean run() throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException {
    this.retval = super.run();
    parseMessages();
    return retval;
  }

  private void parseMessages() {
    for (AS400Message msg : this.getMessageList()) {
      try {
        if (messagefilter.contains(msg.getID())) {
          // Loading fills in the text and help; if it fails, the failure is logged and that
          // message is skipped without changing retval.
          msg.load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
          String logprefix = Utils.getPrefix(msg, "QSHELL ");
          LOG.info(logprefix + msg.getText());
          if ((msg.getHelp() != null) && (msg.getHelp().trim().length() > 0)) {
            LOG.debug(logprefix + msg.getHelp());
          }
          if (isErrorMessage(msg)) {
            retval = false;
          }
        }
      } catch (Exception e) {
        LOG.error("Could not load AS400 message", e);
      }
    }
  }

  /**
   * QSH0007 and QSH0006 always count as errors; QSH0005 counts only when its exit status is
   * non-zero.
   */
  private boolean isErrorMessage(AS400Message msg) {
    if (ERROR_MESSAGE_ID.equals(msg.getID())) return true;
    if (SIGNAL_MESSAGE_ID.equals(msg.getID())) return true;
    if (RETURN_MESSAGE_ID.equals(msg.getID())) {
      AS400Bin4 as400Value = new AS400Bin4();
      // The substitution data is read from its start as a 4-byte binary integer, so a status of 0
      // keeps success and a status of 1 turns it into failure.
      int exitStatus = as400Value.toInt(msg.getSubstitutionData());
      return exitStatus != 0;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean run(byte[] command) throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
      PropertyVetoException {
    this.retval = super.run(command);
    parseMessages();
    return retval;
  }

  @Override
  public boolean run(String command) throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
      PropertyVetoException {
    this.retval = super.run(command);
    parseMessages();
    return retval;
  }

}

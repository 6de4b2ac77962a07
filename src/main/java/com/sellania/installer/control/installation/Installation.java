/*
 * Runs a product installation against an IBM i system on its own thread. run() first prepares: it
 * loads the command list for the install type from the config XML, tunes the command-service jobs
 * and opens the *SYSOPR queue. It then downloads modules, copies license and web-control files,
 * starts the queue watcher and the server log parser, accepts licences, and executes each
 * configured command in order. installationStatus drives the flow: checkStop() reads it, together
 * with the user-abort flag, between steps. The finally block picks the result by status, rolls
 * back on ROLLBACK, dumps the install job's *SYSOPR messages and disconnects services.
 * currentCommand and currentMessage are shared with the synchronized message methods and with the
 * rollback path.
 */
package com.sellania.installer.control.installation;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileOutputStream;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.MessageFile;
import com.ibm.as400.access.MessageQueue;
import com.ibm.as400.access.QueuedMessage;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.application.Application;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.AS400LicenceAccept;
import com.sellania.installer.util.DateSynchronizer;
import com.sellania.installer.util.SystemMessageViewer;
import com.sellania.installer.util.ThreadController;
import com.sellania.installer.util.Utils;
import com.sellania.installer.util.command.CommandMessage;
import com.sellania.installer.util.command.SystemICommand;
import com.sellania.installer.util.online.ModuleDownloader;

import java.awt.Cursor;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * start() runs this Runnable on a new thread, so run() never blocks the caller; GUI-facing methods
 * below may be called from other threads while it works.
 */
public class Installation extends AbstractControl implements Runnable {

    private final boolean noInstallDebug = false;
    private final boolean noCopyOrInstallDebug = false;
    private final boolean showCommandOnly = false;

    /**
     * checkStop() treats ROLLBACK, ABORT and END as stop states; the finally switch in run() gives
     * ROLLBACK and SUCCESS their own result and reports every other value as an error.
     */
    public enum STATUS {

        UNDEFINED, PREPARE, COPY, INSTALL, ABORT, END, WARNING, ROLLBACK, SUCCESS
    }

    private static final Logger LOG = LoggerFactory.getLogger(Installation.class);

    /**
     * On the normal path this goes PREPARE, COPY, INSTALL, SUCCESS; failures set ABORT or
     * ROLLBACK, and run() always ends by setting END.
     */
    private STATUS installationStatus = Installation.STATUS.UNDEFINED;
    /**
     * Volatile because abortInstallation() writes it from another thread while run() polls it
     * through checkStop().
     */
    private volatile boolean doUserStop = false;
    private Application installApp;
    private ModuleDownloader moduleDownloader;

    /**
     * Set by configureConnection() to the last job of the command service; requestSYSOPRLog() uses
     * its name and number to pick this installation's messages from *SYSOPR.
     */
    private Job installJob;
    private QueueWatcher sysmessageWatcher;
    private ThreadController sysmessageController;

    private MessageQueue sysoprQueue;
    /**
     * Makes requestSYSOPRLog() one-shot: once set, later calls return at once.
     */
    private boolean sysoprMessageReceived = false;

    private ProgressBarWrapper progress;

    /**
     * Assigned only when loadInstallValues() finds an element for the install type; holds that
     * element's children in document order.
     */
    private List<Element> calls;

    /**
     * The command being executed, set by setCurrentCall() and cleared when install() leaves its
     * loop; startRollback() reads its final running state.
     */
    private SystemICommand currentCommand;
    /**
     * The message most recently added through addCommandMessage(); run()'s catch block marks it as
     * failed.
     */
    private CommandMessage currentMessage;

    private InstallationGui gui;

    public Installation(Application installerApplication) {
        this.installApp = installerApplication;
        progress = new ProgressBarWrapper();
        // Variables get their special handling here, before run() resolves them into commands and
        // conditions.
        this.installApp.getValues().runVariableSpecialHandling();
        gui = new InstallationGui(this);
    }

    /**
     * Method called after the constructor of this class has been called and all
     * references are set. This method inits all other components and sets the
     * default values if no restore values are available. It should therefore be
     * called before this controller is used.
     */
    @Override
    public void setDefaultData() {
        gui.setDefaultData();
    }

    /**
     * Opens QSYSOPR with messages needing a reply, not needing one, and senders' copies selected,
     * then builds the watcher and its controller in the RUN state. On any exception it logs, nulls
     * sysoprQueue and returns false. run() ignores the return value; the null queue is what makes
     * startSysMessageWatcher() and requestSYSOPRLog() skip their work. Because sysoprQueue is
     * assigned before the controller, a non-null queue also means the controller exists.
     */
    private boolean createSysMessageWatcher() {
        try {
            sysoprQueue = new MessageQueue(installApp.getValues().getSystemConnection(), "/qsys.lib/qsysopr.msgq");
            sysoprQueue.setHelpTextFormatting(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
            sysoprQueue.setSelectMessagesNoNeedReply(true);
            sysoprQueue.setSelectMessagesNeedReply(true);
            sysoprQueue.setSelectSendersCopyMessagesNeedReply(true);
            sysoprQueue.setListDirection(true);
            sysoprQueue.load();
            sysmessageController = new ThreadController(ThreadController.THREAD_RUN);
            sysmessageWatcher = new QueueWatcher();
            sysmessageWatcher.setThreadController(sysmessageController);
            sysmessageWatcher.setSystemMessageViewer(new SystemMessageViewer(installApp.getGuiMain()));
            sysmessageWatcher.setInstallerValues(installApp.getValues());
            sysmessageWatcher.init();
            return true;
        } catch (Exception e) {
            LOG.error("Exception occued while initializing *SYSOPR message queue.", e);
            sysoprQueue = null;
            return false;
        }
    }

    @Override
    public void run() {
        // The lock checker is closed before anything else is prepared.
        installApp.getValues().getLockChecker().close();
        installationStatus = Installation.STATUS.PREPARE;
        installApp.getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // show loginfo now
        installApp.getDefaultExit().showLoginfo(true);
        // Stays null if the parser cannot be created; the null checks before start and
        // stopFileRead keep the run going without it.
        ServerLogParser logParser = null;
        try {
            LOG.info("Prepare Installation");
            int msgId = addCommandMessage(Language.getString("ControlInstallation.commandmsg.preparesetup"));
            // Load Installation calls
            loadInstallValues();
            // Configure AS/400 Connection
            configureConnection();
            // create queue watcher for *SYSOPR
            createSysMessageWatcher();
            // configureConnection() and createSysMessageWatcher() log and swallow their own
            // failures, so this message turns OK even when they failed; only exceptions from
            // loadInstallValues() reach the catch below.
            updateCommandMessage(msgId, CommandMessage.STATE_OK);

            // download modules
            moduleDownloader = new ModuleDownloader(installApp.getGuiMain(), installApp.getValues(), this);
            installationStatus = Installation.STATUS.COPY;
            // A failed download does not return here: the parser is still built, the status
            // becomes ABORT below, and the next checkStop() returns.
            boolean downloadSuccess = moduleDownloader.download();

            // A user abort during the download turns the status into ROLLBACK here. Returning from
            // the try still runs the finally block, which performs the rollback.
            if (checkStop()) {
                return;
            }
            try {
                logParser = new ServerLogParser(installApp.getValues(), this);
            } catch (AS400SecurityException | IOException exc) {
                // Parser failure is only logged; the installation continues without server log
                // output.
                LOG.error("Could not create log file parser on system", exc);

            }

            if (!downloadSuccess) {
                LOG.info("Error during download or copy of files to remote system");
                installationStatus = Installation.STATUS.ABORT;
            }
            if (checkStop()) {
                return;
            }

            // Copy failures inside these helpers are logged only and never stop the installation.
            if (installApp.getValues().getLicenseFile() != null) {
                copyLicenseFile(installApp.getValues().getLicenseFile());
            }

            if (installApp.getValues().getWebctrlKey() != null) {
                copyWebControlKeyFile();
            }
            
            // tell the sysmessage watcher that installation started now
            startSysMessageWatcher();

            if (logParser != null) {
                logParser.start();
            }

            // accept the licence agreements on the system
            AS400LicenceAccept.acceptLicence(installApp.getValues());

            // install() may leave the status at ROLLBACK or ABORT; the checkStop() that follows
            // then returns before SUCCESS is set.
            install();

            if (checkStop()) {
                return;
            }
            installationStatus = STATUS.SUCCESS;
        } catch (Exception e) {

            // This may be the preparation message or any later one added through
            // addCommandMessage(), whichever came last.
            if (currentMessage != null) {
                updateCommandMessage(currentMessage.getID(), CommandMessage.STATE_ERROR);
            }

            LOG.error("Exception during installation", e);
            installationStatus = Installation.STATUS.ABORT;
        } finally {
            // On ROLLBACK the variable is kept here because rollBackInstallation() removes it
            // itself, so either way it is removed once.
            if (canRemoveInstallActiveEnvvar(installationStatus)) {
                installApp.getValues().removeEnvvarActiveInstall();
            }

            CommandMessage logmsg = CommandMessage.createCommandMessage(CommandMessage.STATE_OK,
                    Language.getString("ControlInstallation.commandmsg.viewlogfile",
                            installApp.getValues().getRealLogFile().getAbsolutePath()));
            CommandMessage exitmsg;
            // A rolled-back installation ends with the error result. Any status not listed logs a
            // warning and then falls through into the ABORT case, so exitmsg is always assigned
            // before use.
            switch (installationStatus) {
                case ROLLBACK:
                    LOG.info("Aborting installation...");
                    int rollbackmsg = addCommandMessage(Language.getString("ControlInstallation.commandmsg.abortinstall"));
                    // If startRollback() throws, its RuntimeException leaves the finally block,
                    // and the steps below (SYSOPR log, finish button, disconnects) do not run.
                    startRollback();
                    updateCommandMessage(rollbackmsg, CommandMessage.STATE_OK);
                    exitmsg = CommandMessage.createCommandMessage(CommandMessage.STATE_ERROR,
                            Language.getString("ControlInstallation.commandmsg.instresult.error"));
                    break;
                case SUCCESS:
                    exitmsg = CommandMessage.createCommandMessage(CommandMessage.STATE_OK,
                            Language.getString("ControlInstallation.commandmsg.instresult.success"));
                    break;
                default:
                    LOG.warn("Show abort message because installation status is [{}]", installationStatus);
                case ABORT:
                    exitmsg = CommandMessage.createCommandMessage(CommandMessage.STATE_ERROR,
                            Language.getString("ControlInstallation.commandmsg.instresult.error"));
                    break;
            }
            // Runs after the result is chosen but before the disconnects, because it closes the
            // queue only while the COMMAND service is still connected.
            requestSYSOPRLog();

            gui.getInfoWindow().addMessage(logmsg);
            gui.getInfoWindow().addMessage(exitmsg);
            gui.scrollDown();
            currentMessage = null;
            // From here on checkStop() returns true for any caller.
            installationStatus = STATUS.END;
            gui.showLogAndFinishButton();
            progress.setFinish();

            // stop server log parser
            if (logParser != null) {
                logParser.stopFileRead();
            }

            // disconnect services
            installApp.getValues().getSystemConnection().disconnectService(AS400.COMMAND);
            // Only these services are disconnected; the AS400 connection object itself is left in
            // place.
            installApp.getValues().getSystemConnection().disconnectService(AS400.DATABASE);
            installApp.getValues().getSystemConnection().disconnectService(AS400.DATAQUEUE);
            installApp.getValues().getSystemConnection().disconnectService(AS400.CENTRAL);

            updateCurrentText(Language.getString("ControlInstallation.progressmsg.finished"));
            updateOverallText(Language.getString("ControlInstallation.allprogressmsg.finished"));

            gui.scrollDown();
        }
    }

    /**
     * Starts a new watcher thread only when createSysMessageWatcher() built both the queue and the
     * watcher.
     */
    private void startSysMessageWatcher() {
        if (sysmessageWatcher != null && sysoprQueue != null) {
            Thread watcher = new Thread(sysmessageWatcher, "*SYSOPR Queue Watcher");
            watcher.start();
        } else {
            LOG.info("Can not start Sysmessage Watcher Deamon, posiibly an error occurred during init of *SYSOPR queue");
        }
    }

    /**
     * Get messages from *SYSOPR queue and fetch messages from the installation
     * job.
     */
    private void requestSYSOPRLog() {
        if (sysoprQueue == null) {
            LOG.info("Error initializing *SYSOPR Message Queue, unable to fetch messages");
            return;
        }
        if (sysoprMessageReceived) {
            return;
        }
        // Stops the watcher thread through the shared controller before this method reads the
        // queue itself.
        sysmessageController.setState(ThreadController.THREAD_STOP);
        try {
            int msgcount = sysoprQueue.getLength();
            // The inner loop lowers msgcount once per message it sees. The outer loop fetches
            // again only if the enumeration gave fewer messages than getLength reported, and ends
            // when it gives none.
            while (msgcount > 0) {
                LOG.info("*SYSOPR messages for installation");
                // Example: getLength reports 5 and the enumeration yields 3, so msgcount drops to
                // 2 and the queue is fetched again; if that pass yields 3 again, msgcount reaches
                // -1 and the outer loop ends.
                Enumeration<QueuedMessage> sysoprMessages = sysoprQueue.getMessages();
                if (!sysoprMessages.hasMoreElements()) {
                    break;
                }
                String msgPrefix = "";
                while (sysoprMessages.hasMoreElements()) {
                    QueuedMessage msg = sysoprMessages.nextElement();
                    try {
                        String msgJobName = msg.getFromJobName();
                        String msgJobNr = msg.getFromJobNumber();
                        String msgUser = msg.getCurrentUser();
                        // Only messages sent from the install job, matched by job name and number,
                        // whose current user is the connection's user are logged. All other
                        // messages are still counted.
                        if (installJob.getName().equals(msgJobName)
                                && installJob.getNumber().equals(msgJobNr)
                                && installApp.getValues().getSystemConnection().getUserId().equals(msgUser)) {
                            // Load additional message info
                            msg.load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
                            msgPrefix = Utils.getPrefix(msg, "INSTALL");
                            String text = msg.getText();
                            if (text != null) {
                                // Blank lines are skipped; text lines are logged at info level and
                                // help lines at debug level.
                                String[] textArr = text.split("\\n");
                                for (String curTxt : textArr) {
                                    if (curTxt.trim().length() == 0) {
                                        continue;
                                    }
                                    LOG.info(msgPrefix + curTxt);
                                }
                            }
                            String help = "";
                            try {
                                // The &N, &P and &B codes become a newline, a newline plus two
                                // spaces and a newline plus four spaces. On any exception the help
                                // is read unformatted instead.
                                help = msg.getMessageHelpReplacementandFormat().replace("&N", "\n").replace("&P", "\n  ").replace("&B", "\n    ");
                            } catch (Exception e) {
                                help = msg.getHelp();
                            }
                            if (help != null) {
                                String[] helpArr = help.split("\\n");
                                for (String curHlp : helpArr) {
                                    if (curHlp.trim().length() == 0) {
                                        continue;
                                    }
                                    LOG.debug(msgPrefix + curHlp);
                                }
                            }
                        }
                    } catch (Exception e) {
                        String exceptionMsg = "    Exception while getting *SYSOPR message";
                        LOG.error(exceptionMsg, e);
                    }
                    --msgcount;
                }
            }
            // The queue is closed only while the COMMAND service is connected.
            if (installApp.getValues().getSystemConnection().isConnected(AS400.COMMAND)) {
                sysoprQueue.close();
            }
        } catch (Exception e) {
            String exceptionMsg = "    Exception while loading messages from *SYSOPR queue";
            LOG.error(exceptionMsg, e);
        }
        // Set even after an exception, so a failed read is not retried.
        sysoprMessageReceived = true;
    }

    /**
     * Rollback consists only of removing the active-install environment variable.
     */
    private void rollBackInstallation() {
        LOG.info("--- Starting Rollback of Installation ---");
        installApp.getValues().removeEnvvarActiveInstall();
        LOG.info("Rollback ended");
    }

    private void install() throws Exception {
        // The connection is switched to the *NONE IASP group before any command runs.
        installApp.getValues().getSystemConnection().setIASPGroup("*NONE");
        LOG.info("--- Starting Installation ---");
        updateOverallText(Language.getString("ControlInstallation.allprogressmsg.installproduct"));
        updateCurrentText(Language.getString("ControlInstallation.progressmsg.install"));
        if (checkStop()) {
            return;
        }
        installationStatus = Installation.STATUS.INSTALL;

        // Each call element becomes a SystemICommand for the install type, has its variables
        // resolved and its condition checked, and is then executed. A failed command stops the
        // loop only when its error handling is "stop" (status ABORT) or "rollback" (status
        // ROLLBACK). Any other value lets the next command run, and "ignore" never shows a failure
        // here because executeCommand() forces success.
        for (Element curCall : calls) {
            // An abort stops between commands.
            if (checkStop()) {
                break;
            }
            SystemICommand curCommand = new SystemICommand(curCall, installApp.getValues().getInstallType());
            curCommand.resolveVariables(installApp.getValues().getVars());
            // Commands whose condition attribute is false are skipped without a message.
            if (!checkCondition(curCommand)) {
                continue;
            }

            executeCommand(curCommand);
            if (curCommand.getRunningState() != SystemICommand.RUN_OK) {
                String errorhandle = curCommand.getErrorHandling();
                if ("stop".equals(errorhandle) || "rollback".equals(errorhandle)) {
                    installationStatus = "rollback".equals(errorhandle) ? STATUS.ROLLBACK : STATUS.ABORT;
                    break;
                }
            }
        }
        // Cleared when the loop ends, whether it completed or broke off.
        currentCommand = null;
        currentMessage = null;
    }

    /**
     * Deletes the old license.dat and license.sh from the fixed home directory, creates the
     * directory if needed, then copies the local file under its own name; a local license.dat
     * becomes license.dat there. Any failure is logged only.
     */
    private void copyLicenseFile(Path licenseFile) {
        LOG.info("--- Copy License File ---");
        try {
            AS400 as400 = installApp.getValues().getSystemConnection();
            LOG.info("Remove previous license files from home");
            IFSFile licenseDat = new IFSFile(as400, "/home/ieffect/license.dat");
            IFSFile licenseSh = new IFSFile(as400, "/home/ieffect/license.sh");
            licenseDat.delete();
            licenseSh.delete();
            licenseDat.getParentFile().mkdirs();

            LOG.info("Copy new license file");
            String fileName = licenseFile.getFileName().toString();
            String target = "/home/ieffect/" + fileName;
            try (OutputStream fos = new IFSFileOutputStream(as400, target);
                    OutputStream bos = new BufferedOutputStream(fos);) {
                Files.copy(licenseFile, bos);
            }
        } catch (Exception e) {
            LOG.error("Could not remove/copy license file", e);
        }
    }

    /**
     * Copies the key and the certificate into the same directory under names built by
     * createWebControlKeyFilePath(). Because both paths share that directory, creating the key's
     * parent also covers the certificate. A null certificate path throws inside the try and is
     * only logged.
     */
    private void copyWebControlKeyFile() {
        LOG.info("--- Copy WebControl Key And Certificate ---");
        
        Path srcKey = installApp.getValues().getWebctrlKey();
        Path srcCrt = installApp.getValues().getWebctrlCrt();
        
        try {
            AS400 as400 = installApp.getValues().getSystemConnection();
            
            String webctrlKeyPath = createWebControlKeyFilePath(srcKey, ".key");
            String webctrlCrtPath = createWebControlKeyFilePath(srcCrt, ".crt");
            
            LOG.info("Remove previous WebControl files from tmp");
            IFSFile webctrlKey = new IFSFile(as400, webctrlKeyPath);
            IFSFile webctrlCrt = new IFSFile(as400, webctrlCrtPath);
            webctrlKey.delete();
            webctrlCrt.delete();
            webctrlKey.getParentFile().mkdirs();

            LOG.info("Copy new WebControl files");
            try (OutputStream fos = new IFSFileOutputStream(webctrlKey);
                    OutputStream bos = new BufferedOutputStream(fos);) {
                Files.copy(srcKey, bos);
            }
            try (OutputStream fos = new IFSFileOutputStream(webctrlCrt);
                    OutputStream bos = new BufferedOutputStream(fos);) {
                Files.copy(srcCrt, bos);
            }
        } catch (Exception e) {
            LOG.error("Could not remove/copy license file", e);
        }
    }
    
    /**
     * Drops the text after the last dot and appends suffix. For example, server.pem with .key
     * gives /tmp/2MEBEFF/https/server.key, a.b.crt with .crt gives a.b.crt, and cert with no dot
     * gives cert.crt.
     */
    private String createWebControlKeyFilePath(Path filePath, String suffix) {
        String filename = filePath.getFileName().toString();
        int suffixIndex = filename.lastIndexOf(".");
        if (suffixIndex >= 0) {
            filename = filename.substring(0, suffixIndex);
        }
        return "/tmp/2MEBEFF/https/" + filename + suffix;
    }
    
    

    /**
     * Adds the install libraries to the system library list, then configures each job of the
     * command service: inquiry messages need a reply, break messages are held, CL logging is on
     * and the run priority comes from Constants. Each job commits its changes. Any exception is
     * logged and stops the loop, so later jobs stay unchanged and installJob may remain unset.
     */
    private void configureConnection() {
        try {
            Job[] jobs = installApp.getValues().getSystemConnection().getJobs(AS400.COMMAND);
            // add the required libraries to the system library list
            Utils.addSystemLibraries(installApp.getValues().getSystemConnection(), new ArrayList<>(Arrays.asList(Constants.INSTALL_JOB_SYSLIBS)));
            for (Job job : jobs) {
                job.setInquiryMessageReply("*RQD");
                job.setBreakMessageHandling("*HOLD");
                job.setStatusMessageHandling("*NORMAL");
                job.setLoggingCLPrograms("*YES");
                job.setRunPriority(Constants.JOB_RUN_PRIORITY);
                job.commitChanges();

                installJob = job;
            }
        } catch (Exception e) {
            LOG.error("Error configuring Command Job", e);
        }
    }

    /**
     * With no condition attribute the command always runs. Otherwise each part split on " AND "
     * must hold, and the first false part ends the check.
     */
    public boolean checkCondition(SystemICommand theCommand) {
        Element command = theCommand.getCommandElement();
        String condition = command.getAttributeValue("condition");
        if (condition == null) {
            return true;
        }

        String[] conditions = condition.split(" AND ");
        for (String c : conditions) {
            if (!checkSingleCondition(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Splits one condition on single spaces and takes the left value, operator and right value by
     * the indices in Constants. Every variable key is replaced by its value in both operands, and
     * in the text used for error logging. Example: if the left token is %REL%, %REL% maps to 7.4,
     * the right token is 7.3 and the operator is ge, the result is true. Too few tokens or a
     * non-numeric operand for lt/gt/ge/le throws, and that exception reaches run()'s catch through
     * install().
     */
    private boolean checkSingleCondition(String condition) {
        boolean result;
        String[] conditionArr = condition.split(" ");
        String leftVal = conditionArr[Constants.CONDITION_INDEX_LEFTVALUE];
        String cmpOp = conditionArr[Constants.CONDITION_INDEX_COMPARATOR];
        String rightVal = conditionArr[Constants.CONDITION_INDEX_RIGHTVALUE];

        for (Map.Entry<String, String> entry : installApp.getValues().getVars().entrySet()) {
            condition = condition.replace(entry.getKey(), entry.getValue());
            leftVal = leftVal.replace(entry.getKey(), entry.getValue());
            rightVal = rightVal.replace(entry.getKey(), entry.getValue());
        }
        switch (cmpOp) {
            case "ne":
                result = !(leftVal.equals(rightVal));
                break;
            case "eq":
                result = (leftVal.equals(rightVal));
                break;
            case "lt": {
                double leftNumber = Double.parseDouble(leftVal);
                double rightNumber = Double.parseDouble(rightVal);
                result = leftNumber < rightNumber;
                break;
            }
            case "gt": {
                double leftNumber = Double.parseDouble(leftVal);
                double rightNumber = Double.parseDouble(rightVal);
                result = leftNumber > rightNumber;
                break;
            }
            case "ge": {
                double leftNumber = Double.parseDouble(leftVal);
                double rightNumber = Double.parseDouble(rightVal);
                result = leftNumber >= rightNumber;
                break;
            }
            case "le": {
                double leftNumber = Double.parseDouble(leftVal);
                double rightNumber = Double.parseDouble(rightVal);
                result = leftNumber <= rightNumber;
                break;
            }
            // Compares IFS existence of the left path with a right value of "true" or "false"; an
            // IOException counts as the file not existing.
            case "exists": {
                IFSFile file = new IFSFile(installApp.getValues().getSystemConnection(), leftVal);
                try {
                    if (file.exists()) {
                        result = rightVal.equalsIgnoreCase("true");
                    } else {
                        result = rightVal.equalsIgnoreCase("false");
                    }
                } catch (IOException e) {
                    LOG.error("Exception during command condition (" + condition + ")", e);
                    result = rightVal.equalsIgnoreCase("false");
                }
                break;
            }
            // An empty left value, or one still wrapped in % after replacement (an unresolved
            // variable), counts as empty.
            case "isEmpty": {
                boolean isVariable = leftVal.startsWith("%") && leftVal.endsWith("%");
                if (isVariable || leftVal.isEmpty()) {
                    result = rightVal.equalsIgnoreCase("true");
                } else {
                    result = rightVal.equalsIgnoreCase("false");
                }
                break;
            }
            // An unknown operator makes the condition false, so the command is skipped.
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Marks the command RUNNING and hands it to the watcher, stamps a start date from
     * DateSynchronizer, runs it, logs its messages, then stores RUN_OK or RUN_ERROR. Error
     * handling "ignore" turns a failed run into RUN_OK. Exceptions from the call propagate to
     * install() and on to run()'s catch.
     */
    public void executeCommand(SystemICommand command)
            throws AS400SecurityException, ErrorCompletingRequestException,
            IOException, InterruptedException {
        setCurrentCall(command);
        LOG.debug("Execute command [{}]", currentCommand.getCommandValue());
        boolean success = false;
        CommandCall call = currentCommand.getCommandObject(installApp.getValues().getSystemConnection());
        AS400 system = installApp.getValues().getSystemConnection();
        currentCommand.setStartDate(DateSynchronizer.getInstance(system).getDate());
        success = call.run();
        if ("ignore".equals(currentCommand.getErrorHandling())) {
            success = true;
        }
        requestJobLog(currentCommand);
        // setCurrentCall sets RUNNING while the command runs, and startRollback uses the final
        // state to mark the current message.
        currentCommand.setRunningState(success ? SystemICommand.RUN_OK : SystemICommand.RUN_ERROR);

    }

    /**
     * Logs the messages of the executed command of {@code callSource} and
     * returns the highest message severity found.
     *
     * @param callSource the executed command
     * @return the severity
     */
    private int requestJobLog(SystemICommand callSource) {
        AS400Message[] messages = callSource.getCommandObject(installApp.getValues().getSystemConnection()).getMessageList();
        String commandDesc = "";
        // The install type's string form is added with a trailing slash, and that slash is then
        // stripped, so the description is either the type alone or empty.
        if (callSource.getInstallationType() != null && callSource.getInstallationType().getVariableName().length() != 0) {
            commandDesc += callSource.getInstallationType() + "/";
        }
        if (commandDesc.endsWith("/")) {
            commandDesc = commandDesc.substring(0, commandDesc.length() - 1);
        }
        LOG.info("Logging for " + commandDesc + " [" + callSource.getCommandObject(installApp.getValues().getSystemConnection()).getCommand() + "] [started " + DateFormat.getDateTimeInstance().format(callSource.getStartDate()) + "]");
        int severity = 0;
        // Each message is loaded with its formatting substituted; one failing message is logged
        // and the rest are still processed.
        for (AS400Message msg : messages) {
            try {
                // Load additional message info
                msg.load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
                if (msg.getSeverity() > severity) {
                    severity = msg.getSeverity();
                }
                String msgPrefix = Utils.getPrefix(msg, "INSTALL");
                String text = msg.getText();
                if (text != null) {
                    String[] textArr = text.split("\\n");
                    for (String curTxt : textArr) {
                        if (curTxt.trim().length() == 0) {
                            continue;
                        }
                        LOG.info(msgPrefix + curTxt);
                    }
                } else {
                    LOG.info("Log text for call [" + callSource.getCommandValue() + "] is null");
                }
                String help = msg.getHelp();
                if (help != null) {
                    String[] helpArr = help.split("\\n");
                    for (String curHlp : helpArr) {
                        if (curHlp.trim().length() == 0) {
                            continue;
                        }
                        LOG.debug(msgPrefix + curHlp);
                    }
                } else {
                    LOG.info("Log help for call [" + callSource.getCommandValue() + "] is null");
                }
            } catch (Exception e) {
                String exceptionMsg = "Exception while getting Joblog for [" + callSource.getCommandValue() + "]";
                LOG.error(exceptionMsg, e);
            }
        }
        // Inquiry messages recorded on the command are logged after its job messages.
        if (callSource.hasInquiryMessage()) {
            for (String message : callSource.getInquiryMessages()) {
                LOG.info(message);
            }
        }
        LOG.info("------------------------------------------------------");
        return severity;
    }

    /**
     * UPDATE uses the update child and NEW uses the install child. Any other type takes the first
     * upgrade_from element whose space-separated release attribute lists the pre-installed
     * version; for example, release="5.1 5.2" matches 5.2. If no element is found, calls stays
     * unset. A missing release attribute throws into run()'s catch.
     */
    private void loadInstallValues() {
        Element configRoot = installApp.getValues().getConfigRoot();
        Namespace ns = configRoot.getNamespace();

        Element installElement = null;
        if (installApp.getValues().getInstallType() == InstallType.UPDATE) {
            installElement = configRoot.getChild("update", ns);
        } else if (installApp.getValues().getInstallType() == InstallType.NEW) {
            installElement = configRoot.getChild("install", ns);
        } else {
            List<Element> allUpdates = configRoot.getChildren("upgrade_from", ns);
            for (Element upgradeStack : allUpdates) {
                String[] releases = upgradeStack.getAttributeValue("release").split(" ");
                if (Arrays.asList(releases).contains(installApp.getValues().getPreInstalledVersion())) {
                    installElement = upgradeStack;
                    break;
                }
            }
        }

        if (installElement != null) {
            loadCalls(installElement);
        }
    }

    private void loadCalls(Element installElement) {
        // Takes all child elements, whatever their names, in document order as command calls.
        List<Element> calls = installElement.getChildren();
        if (calls != null) {
            this.calls = calls;
        } else {
            this.calls = Collections.emptyList();
        }
    }

    /**
     * Adds a RUNNING message, makes it the current one and returns its ID, which callers later
     * pass to updateCommandMessage() to set its final state.
     */
    public synchronized int addCommandMessage(String message) {
        CommandMessage theMessage = CommandMessage.createCommandMessage(CommandMessage.STATE_RUNNING, message);
        setCurrentMessage(theMessage);
        gui.getInfoWindow().addMessage(theMessage);
        gui.scrollDown();
        return theMessage.getID();
    }

    public synchronized void addInfoMessage(String message) {
        addInfoMessage(message, CommandMessage.STATE_OK);
    }

    public synchronized void addInfoMessage(String message, int state) {
        LOG.info(message);
        // Messages beginning with ## are logged but kept out of the info window.
        if (message.startsWith("##")) {
            return;
        }
        CommandMessage msg = CommandMessage.createCommandMessage(state, message);
        // Don't set the message as the current
        gui.getInfoWindow().addMessage(msg);
        gui.scrollDown();
    }

    private synchronized void setCurrentMessage(CommandMessage message) {
        currentMessage = message;
    }

    /**
     * The watcher is given the command so it can relate queue messages to it; the state is set to
     * RUNNING until executeCommand() stores the outcome.
     */
    private synchronized void setCurrentCall(SystemICommand call) {
        currentCommand = call;
        if (sysmessageWatcher != null) {
            sysmessageWatcher.setCurrentCommand(call);
        }
        currentCommand.setRunningState(SystemICommand.RUNNING);
    }

    public synchronized void updateCommandMessage(int msgID, int newState) {
        gui.getInfoWindow().updateCommandMessage(msgID, newState);
        gui.scrollDown();
    }

    @Override
    public void restoreData() {
        // No restore data
    }

    /**
     * Marks the current message by the command's final state, rolls back and re-enables the abort
     * button. Any failure is logged and rethrown as a RuntimeException.
     */
    private void startRollback() {
        try {
            if (currentMessage != null && currentCommand != null) {
                if (currentCommand.getRunningState() == SystemICommand.RUN_OK) {
                    updateCommandMessage(currentMessage.getID(), CommandMessage.STATE_OK);
                } else {
                    updateCommandMessage(currentMessage.getID(), CommandMessage.STATE_ERROR);
                }
            }
            rollBackInstallation();
            installApp.getGuiMain().getGuiTail().getAbort().setEnabled(true);
        } catch (Exception e) {
            LOG.error("Exception occurred during abort", e);
            throw new RuntimeException("Setup Thread killed, cause error");
        }
    }

    /**
     * The user flag takes priority and overwrites whatever status was set; for example, a failed
     * download that set ABORT becomes ROLLBACK if the user also pressed abort.
     */
    public boolean checkStop() {
        if (doUserStop) {
            installationStatus = Installation.STATUS.ROLLBACK;
            return true;
        }
        switch (installationStatus) {
            case ROLLBACK:
            case ABORT:
            case END:
                return true;
        }
        return false;
    }

    public void setFocus() {
        gui.setFocus();
    }

    /**
     * The whole run() sequence executes on this new thread.
     */
    public void start() {
        Thread setupThread = new Thread(this, "i-effect Setup");
        setupThread.start();
    }

    public void updateCurrentText(String currentText) {
        gui.updateCurrentText(currentText);
    }

    public void updateOverallText(String overallText) {
        gui.updateOverallText(overallText);
    }

    public Application getApplication() {
        return installApp;
    }

    public ProgressBarWrapper getProgressBar() {
        return progress;
    }

    public STATUS getStatus() {
        return installationStatus;
    }

    /**
     * Only sets the flag; it takes effect at the next checkStop(), so a command that is already
     * running finishes first.
     */
    public void abortInstallation() {
        doUserStop = true;
    }

    /**
     * On ROLLBACK, rollBackInstallation() removes the variable itself.
     */
    private boolean canRemoveInstallActiveEnvvar(STATUS status) {
        return status != STATUS.ROLLBACK;
    }
}

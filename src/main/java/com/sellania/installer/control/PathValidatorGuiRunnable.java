package com.sellania.installer.control;

import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.IllegalPathNameException;
import com.ibm.as400.access.MessageFile;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.PathValidator;
import com.sellania.installer.util.ThreadController;
import com.sellania.installer.util.Utils;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates occurent paths 
 * Paths: tmpFolder, tmpLib, sysLib, applib, datalib.
 */
public class PathValidatorGuiRunnable implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(PathValidatorGuiRunnable.class);
    
    private static final Icon ICON_LOADING = Utils.loadImage("images/app/icon_loading.gif");
    private static final Icon ICON_ERROR = Utils.loadImage("images/app/icon_error.png");
    private static final Icon ICON_OK = Utils.loadImage("images/app/icon_ok.png");
    private static final Icon ICON_ALERT = Utils.loadImage("images/app/icon_alert.png");

    // index in messageCollector array
    private static final int TMPFOL_MSG_INDEX = 0;
    private static final int TMPLIB_MSG_INDEX = 1;
    private static final int SYSLIB_MSG_INDEX = 2;
    private static final int APPLIB_MSG_INDEX = 3;
    /**
     * Index 4 is not used by any field; its row stays null and setMessages skips it.
     */
    private static final int DATALIB_MSG_INDEX = 5;
    private static final int MSG_TYPE_INDEX = 0;
    private static final int MSG_TEXT_INDEX = 1;
    private static final String MSG_TYPE_ALERT = "alert";
    private static final String MSG_TYPE_ERROR = "error";


    //a marker to indicate that all paths shall be validated
    private static final JTextField ALL_PATHS = null;
        

    //Index for message for each path
    //second array dimension is type of message or message text
    private String[][] messageCollector = new String[6][2];
    
    private PathValidator validator;

    //The Gui shall define if only one/some/all elements shall be check
    private JTextField source;
    
    //
    // objects of InstallationControlInstallPath GUI
    //
    private final InstallationControlInstallPath gui;
    //threadcontroler from gui
    private final ThreadController threadcontrol;


    public PathValidatorGuiRunnable(InstallationControlInstallPath gui){

        this.gui = gui;
        this.threadcontrol = gui.getThreadController();
        this.validator = new PathValidator(gui.getUserValues());

    }

    /**
     * Sets validation source element (ALL_PATHS validates every path)
     */
    public void setSource(JTextField source) {
        this.source = source;
    }
    
    /**
     * Validates the element on a thread of its own. Validations run one at a time, so each
     * thread checks the element it was started for.
     */
    public void start(JTextField element) {
        new Thread(() -> {
            synchronized (this) {
                setSource(element);
                run();
            }
        }, "Path Validator").start();
    }

    /**
     * validate all paths and wait for end
     * all paths have to be invalid or valid - thread blocking
     */
    public synchronized void validateAllAndWait(){
        // Runs on the calling thread, so the caller blocks until every field has been checked or
        // the state leaves THREAD_RUN.
        source = ALL_PATHS;
        run();
    }

    /**
     * Depending on the source the corresponding
     * element will be checked for validation
     */
    @Override
    public void run(){ 
        boolean setcursor = false;
        // The wait cursor is only set, and later reset, when no other cursor is active; a cursor
        // set by an outer step is left as it is.
        if (Cursor.DEFAULT_CURSOR == gui.gm.getCursor().getType()){
            setcursor = true;
            gui.gm.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        //only validate if shall be proceed (THREAD_RUN)
        if(threadcontrol.getState() == ThreadController.THREAD_RUN){
            
            // ALL_PATHS is null, so this identity test must come before the equals calls, which
            // would throw on a null source.
            if (this.source == ALL_PATHS) {
                validatePaths();
            } else if (this.source.equals(gui.sysLibField)){
                gui.sysLibValid = validateSysLib();
            } else if (this.source.equals(gui.appLibField)){
                gui.appLibValid = validateAppLib();
            } else if (source.equals(gui.dataLibField)){
                gui.dataLibValid = validateDataLib();
            } else if (source.equals(gui.tmpLibField)){
                gui.tmpLibValid = validateTempLib();
            } else if (source.equals(gui.tmpFolderField)) {
                gui.tmpFolderValid = validateTempFolder();

            }
        }
        // Messages are rebuilt from messageCollector on every run, so a message for a field not
        // checked this time stays visible until that field is checked again.
        setMessages();
        
        // Next is only enabled or disabled while the state is still THREAD_RUN; after a state
        // change its enabled flag is left untouched.
        if(threadcontrol.getState() == ThreadController.THREAD_RUN){
            if (pathsAreValid()){
                gui.gt.getNext().setEnabled(true);
            }else{
                gui.gt.getNext().setEnabled(false);
            }
            
            if (setcursor)
                gui.gm.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }else{
            if (setcursor)
                gui.gm.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        
    }

    /**
     * Sets the Messages in the ErrorMessage-Panel. 
     * Messages used from messageCollector
     */
    private void setMessages(){
        
        //get the doc from the textPane
        StyledDocument doc = gui.errorMessage.getStyledDocument();
        
        //delete all entries
        try {
            // The whole document is cleared first, so the panel always shows exactly the current
            // collector contents.
            doc.remove(0, doc.getLength());
        } catch (BadLocationException e) {
            //ignore
        }
        // The same style object is reused for each message; its colour is set just before each
        // insert, so every message takes its own colour.
        Style docstyle = gui.errorMessage.addStyle("Color", null);
        for (String[] messageArr : messageCollector){
            if (messageArr == null || messageArr[MSG_TEXT_INDEX] == null)
                continue;
            String text = messageArr[MSG_TEXT_INDEX];
            text = "> "+text + "\n\n";
            //set color for message type
            Color color = ConstantsGui.COLOR_STATE_CAUTION; //default
            // Only the type "error" gets the error colour; "alert" and any other type use the
            // caution colour.
            if (MSG_TYPE_ERROR.equals(messageArr[MSG_TYPE_INDEX]))
                color = ConstantsGui.COLOR_STATE_ERROR;
            StyleConstants.setForeground(docstyle, color);
            
            try {
                doc.insertString(doc.getLength(), text, docstyle); 
            } catch (Exception e) {
                //ignore
            }
            
        }
        
    }
    /**
     * Executes all the validations for textfields:<br/>
     * TemporaryFolder<br/>
     * AS/400-TemporaryLibrary<br/>
     * SystemLibrary<br/>
     * ApplicationLibrary<br/>
     * DataLibrary<br/>
     */
    private void validatePaths(){

        // The state is checked again before each field, so a run can stop between fields; Next is
        // still updated from the validity flags as they stand at that point.
        if (threadcontrol.getState() != ThreadController.THREAD_RUN){
            enableNextGuiTailIfPathValid();
            return;
        }
        // Fields are validated in this order; a field not reached keeps its validity flag from an
        // earlier run.
        gui.tmpFolderValid = validateTempFolder(); 
        
        if (threadcontrol.getState() == ThreadController.THREAD_RUN){
            gui.tmpLibValid = validateTempLib();
        }else{
            enableNextGuiTailIfPathValid();
            return;
        }
        if (threadcontrol.getState() == ThreadController.THREAD_RUN){
            gui.sysLibValid = validateSysLib();
        }else{
            enableNextGuiTailIfPathValid();
            return;
        }
        if (threadcontrol.getState() == ThreadController.THREAD_RUN){
            gui.appLibValid = validateAppLib();
        }else{
            enableNextGuiTailIfPathValid();
            return;
        }
        if (threadcontrol.getState() == ThreadController.THREAD_RUN){
            gui.dataLibValid = validateDataLib();
        }else{
            enableNextGuiTailIfPathValid();
            return;
        }

        enableNextGuiTailIfPathValid();
    }

    /**
     * Next may only be enabled when all five flags are true; a field never validated keeps
     * whatever flag the gui holds.
     */
    private boolean pathsAreValid(){
        return (gui.tmpFolderValid && gui.tmpLibValid && gui.sysLibValid &&
            gui.appLibValid && gui.dataLibValid);
    }

    /**
     * Validation of the ApplicationLibrary.<br>
     * Validates the text in the applibField.<br>
     * After the process a Error-Icon is set if the path is something wrong (errors deviate from the status)<br/>
     * @return boolean  if all is ok, return true
     * @see PathValidator
     */
    private boolean validateAppLib(){

        gui.appLibIconLabel.setIcon(ICON_LOADING);

        // The field is upper-cased before reading it, so the duplicate check and the library check
        // both see the same upper-case name.
        gui.appLibField.setText(gui.appLibField.getText().toUpperCase());
        String appLibValue = gui.appLibField.getText();

        //test that nobody use the same lib
        if (equalsOtherLibs(gui.appLibField)){
            gui.appLibIconLabel.setIcon(ICON_ERROR);
            String msg = Language.getString("ControlInstallPath.applib.error.duplicatelib");
            addMessage(APPLIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            return false;
        }
        
        try{
            PathValidator.VALIDATE_RESULT result;
            //check the path
            result = validator.validateLib(appLibValue);
            String msg;
            switch(result){
                case OK:{
                    gui.appLibIconLabel.setIcon(ICON_OK);
                    //clear the message
                    messageCollector[APPLIB_MSG_INDEX][MSG_TYPE_INDEX] = null;
                    messageCollector[APPLIB_MSG_INDEX][MSG_TEXT_INDEX] = null;
                    return true;}
                case ERROR_EXISTS:{
                	msg =  Language.getString("ControlInstallPath.applib.error.exists");
                	break;}
                case ERROR_DB2_SEMANTIK:{
                    msg = Language.getString("ControlInstallPath.applib.error.invalidpathname");
                    break;}
                case ERROR_EXISTS_NOT:{
                	msg = Language.getString("ControlInstallPath.applib.error.notexists");
                	break;}
                default:{
                	msg = "UNKNOWN ERROR";
                	break;}
            }
            gui.appLibIconLabel.setIcon(ICON_ERROR);
            addMessage(APPLIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            return false;
        }catch(IllegalPathNameException e){
            gui.appLibIconLabel.setIcon(ICON_ERROR);
            String msg = Language.getString("ControlInstallPath.applib.error.invalidpathname");
            addMessage(APPLIB_MSG_INDEX, MSG_TYPE_ERROR, msg, e);
        }catch(AS400Exception e){
            String logMsg = Language.getString("ControlInstallPath.applib.error.exception");
        	String msg = e.getLocalizedMessage();
        	// The help text of the AS400 message replaces the plain exception text when it can be
        	// loaded; if loading fails, the exception text is kept and the failure is logged.
        	try {
	        	AS400Message message = e.getAS400Message();
	        	message.load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
				msg = message.getHelp();
        	} catch (Exception ex) {
                LOG.error(logMsg, ex);
			}
            gui.appLibIconLabel.setIcon(ICON_ALERT);
            // This outcome is stored as an alert, not an error, so setMessages shows it in the
            // caution colour.
            messageCollector[APPLIB_MSG_INDEX][MSG_TYPE_INDEX] = MSG_TYPE_ALERT;
            messageCollector[APPLIB_MSG_INDEX][MSG_TEXT_INDEX] = logMsg + "\n" + msg;
            LOG.error(logMsg,e);
        }catch(Exception e){
            gui.appLibIconLabel.setIcon(ICON_ALERT);
            String msg = Language.getString("ControlInstallPath.applib.error.exception");
            addMessage(APPLIB_MSG_INDEX, MSG_TYPE_ERROR, msg, e);
        }
        return false;
    }
    
    /**
     * Validation of the DataLibrary.<br>
     * Validates the text in the datalibField.<br>
     * After the process a Error-Icon is set if the path is something wrong (errors deviate from the status)<br/>
     * @return boolean  if all is ok, return true
     * @see PathValidator
     */
    private boolean validateDataLib(){
        
        gui.dataLibIconLabel.setIcon(ICON_LOADING);
        gui.dataLibField.setText(gui.dataLibField.getText().toUpperCase());
        String dataLibValue = gui.dataLibField.getText();

        //test that nobody use the same lib
        if (equalsOtherLibs(gui.dataLibField)){
            gui.dataLibIconLabel.setIcon(ICON_ERROR);
            
            String msg = Language.getString("ControlInstallPath.datalib.error.duplicatelib");
            addMessage(DATALIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            
            return false;
        }
        
        try{
            PathValidator.VALIDATE_RESULT result;
            //if new: pgm, oper.. exist is ok
            InstallType installType = gui.getUserValues().getInstallType();
            // Without parentheses, && binds before ||, so this is NEW, or UPGRADE from "V2R7M0"; a
            // null pre-installed version throws here, but only on UPGRADE, and lands in the
            // generic catch.
            boolean isNewLibrary = installType == InstallType.NEW
                    || installType == InstallType.UPGRADE
                        && gui.getUserValues().getPreInstalledVersion().equals("V2R7M0");
            result = validator.validateLib(dataLibValue, isNewLibrary);
            String msg;
            switch(result){
                case OK:{
                    gui.dataLibIconLabel.setIcon(ICON_OK);
                    
                    //clear the message
                    messageCollector[DATALIB_MSG_INDEX][MSG_TYPE_INDEX] = null;
                    messageCollector[DATALIB_MSG_INDEX][MSG_TEXT_INDEX] = null;
                    return true;}
                case ERROR_EXISTS:{
                    msg =  Language.getString("ControlInstallPath.datalib.error.exists");
                    break;}
                case ERROR_DB2_SEMANTIK:{
                    msg = Language.getString("ControlInstallPath.datalib.error.invalidpathname");
                    break;}
                case ERROR_EXISTS_NOT:{
                    msg = Language.getString("ControlInstallPath.datalib.error.notexists");
                    break;}
                default:{
                    msg = "UNKNOWN ERROR";
                    break;}
            }
            gui.dataLibIconLabel.setIcon(ICON_ERROR);
            addMessage(DATALIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            
            return false;
        }catch(IllegalPathNameException e){
            gui.dataLibIconLabel.setIcon(ICON_ERROR);
            String msg = Language.getString("ControlInstallPath.datalib.error.invalidpathname");
            addMessage(DATALIB_MSG_INDEX, MSG_TYPE_ERROR, msg, e);
        }catch(AS400Exception e){
            String logMsg = Language.getString("ControlInstallPath.datalib.error.exception");
            String msg = e.getLocalizedMessage();
            try {
                AS400Message message = e.getAS400Message();
                message.load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
                msg = message.getHelp();
            } catch (Exception ex) {
                LOG.error(logMsg, ex);
            }
            gui.dataLibIconLabel.setIcon(ICON_ALERT);
            messageCollector[DATALIB_MSG_INDEX][MSG_TYPE_INDEX] = MSG_TYPE_ALERT;
            messageCollector[DATALIB_MSG_INDEX][MSG_TEXT_INDEX] = logMsg + "\n" + msg;
            
            LOG.error(logMsg,e);
        }catch(Exception e){
            gui.dataLibIconLabel.setIcon(ICON_ALERT);
            
            String msg = Language.getString("ControlInstallPath.datalib.error.exception");
            addMessage(DATALIB_MSG_INDEX, MSG_TYPE_ALERT, msg, e);
        }
        return false;
    }
    
    /**
     * Validation of the TemporaryFolder.<br>
     * Validates the text in the tmpFolderField.<br>
     * After the process a Error-Icon is set if the path is something wrong (errors deviate from the status)<br/>
     * @return boolean  if all is ok, return true
     * @see PathValidator
     */
    private boolean validateTempFolder(){
        
        gui.tmpFolderIconLabel.setIcon(ICON_LOADING);
        
        
        gui.tmpFolderField.setText(gui.tmpFolderField.getText().toUpperCase());
        String tmpFolderValue = gui.tmpFolderField.getText();
        
        try{
            PathValidator.VALIDATE_RESULT result;
            // The second argument is passed as true; the result cases handled are a path that is
            // not a directory and a folder that cannot be created.
            result = validator.validateIfs(tmpFolderValue, true);
            String msg;
            switch(result){
                case OK:{
                    gui.tmpFolderIconLabel.setIcon(ICON_OK);
                    //clear the message
                    messageCollector[TMPFOL_MSG_INDEX][MSG_TYPE_INDEX] = null;
                    messageCollector[TMPFOL_MSG_INDEX][MSG_TEXT_INDEX] = null;
                    return true;}
                case ERROR_IFS_NO_DIRECTORY:{
                    msg = Language.getString("ControlInstallPath.tempfolder.error.isfile");
                    break;}
                case ERROR_IFS_NOT_CREATE:{
                    msg = Language.getString("ControlInstallPath.tempfolder.error.creation");
                    break;}
                default:{
                    msg = "UNKNOWN ERROR";
                    break;}
            }
            gui.tmpFolderIconLabel.setIcon(ICON_ERROR);
            addMessage(TMPFOL_MSG_INDEX, MSG_TYPE_ERROR, msg);
            return false;
        
        }catch(Exception e){
            gui.tmpFolderIconLabel.setIcon(ICON_ALERT);
            String msg = Language.getString("ControlInstallPath.tempfolder.error.exception");
            addMessage(TMPFOL_MSG_INDEX, MSG_TYPE_ALERT, msg, e);
        }
        
        return false;
    }

    /**
     * Validation of the TemporaryLibrary.<br>
     * Validates the text in the tmpLibField.<br>
     * After the process a Error-Icon is set if the path is something wrong (errors deviate from the status)<br/>
     * @return boolean  if all is ok, return true
     * @see PathValidator
     */
    private boolean validateTempLib(){


        gui.tmpLibIconLabel.setIcon(ICON_LOADING);
        
        gui.tmpLibField.setText(gui.tmpLibField.getText().toUpperCase());
        String tmpLibValue = gui.tmpLibField.getText();

        
        // The temporary library gets only a name check and the duplicate check; nothing is asked
        // of the validator about its existence.
        if (!validator.isValidLibSemantik(tmpLibValue)){
            gui.tmpLibIconLabel.setIcon(ICON_ERROR);
            String msg = Language.getString("ControlInstallPath.templib.error.invalidpathname");
            addMessage(TMPLIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            return false;
            
        }else{
            //test that nobody use the same lib
            if (equalsOtherLibs(gui.tmpLibField)){
                gui.tmpLibIconLabel.setIcon(ICON_ERROR);
                String msg = Language.getString("ControlInstallPath.templib.error.duplicatelib");
                addMessage(TMPLIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
                
                return false;
            }else{
                gui.tmpLibIconLabel.setIcon(ICON_OK);
                //clear the message
                messageCollector[TMPLIB_MSG_INDEX][MSG_TYPE_INDEX] = null;
                messageCollector[TMPLIB_MSG_INDEX][MSG_TEXT_INDEX] = null;
                return true;
            }
            
        }
        
    }
    
    /**
     * Validation of the SystemLibrary.<br>
     * Validates the text in the sysLibField.<br>
     * After the process a Error-Icon is set if the path is something wrong (errors deviate from the status)<br/>
     * @return boolean  if all is ok, return true
     * @see PathValidator
     */
    private boolean validateSysLib(){
        
        
        gui.sysLibIconLabel.setIcon(Utils.loadImage("images/app/icon_loading.gif"));
        gui.sysLibField.setText(gui.sysLibField.getText().toUpperCase());
        String sysLibValue = gui.sysLibField.getText();

        
        //test that nobody use the same lib
        if (equalsOtherLibs(gui.sysLibField)){
            gui.sysLibIconLabel.setIcon(ICON_ERROR);
            String msg = Language.getString("ControlInstallPath.syslib.error.duplicatelib");
            addMessage(SYSLIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            
            return false;
        }
        
        
       
        try{
            PathValidator.VALIDATE_RESULT result;
            //check the path
            result = validator.validateLib(sysLibValue);
            String msg;
            switch(result){
                case OK:{
                    gui.sysLibIconLabel.setIcon(ICON_OK);
                    //clear
                    messageCollector[SYSLIB_MSG_INDEX][MSG_TYPE_INDEX] = null;
                    messageCollector[SYSLIB_MSG_INDEX][MSG_TEXT_INDEX] = null;
                    return true;}
                case ERROR_EXISTS:{
                	msg =  Language.getString("ControlInstallPath.syslib.error.exists");
                	break;}
                case ERROR_DB2_SEMANTIK:{
                    msg = Language.getString("ControlInstallPath.syslib.error.invalidpathname");
                    break;}
                case ERROR_EXISTS_NOT:{
                	msg = Language.getString("ControlInstallPath.syslib.error.notexists");
                	break;}
                default:{
                	msg = "UNKNOWN ERROR";
                	break;}
            }
            gui.sysLibIconLabel.setIcon(ICON_ERROR);
            addMessage(SYSLIB_MSG_INDEX, MSG_TYPE_ERROR, msg);
            
            return false;
        }catch(IllegalPathNameException e){
            gui.sysLibIconLabel.setIcon(ICON_ERROR);
            String msg = Language.getString("ControlInstallPath.syslib.error.invalidpathname");
            addMessage(SYSLIB_MSG_INDEX, MSG_TYPE_ERROR, msg, e);
        }catch(AS400Exception e){
            String logMsg = Language.getString("ControlInstallPath.syslib.error.exception");
            String msg = e.getLocalizedMessage();
            try {
                e.getAS400Message().load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
                msg = e.getAS400Message().getHelp();
            } catch (Exception ex) {
                LOG.error(logMsg, ex);
            }
            gui.sysLibIconLabel.setIcon(ICON_ALERT);
            messageCollector[SYSLIB_MSG_INDEX][MSG_TYPE_INDEX] = MSG_TYPE_ALERT;
            messageCollector[SYSLIB_MSG_INDEX][MSG_TEXT_INDEX] = logMsg + "\n" + msg;
            LOG.error(logMsg,e);
        }catch(Exception e){
            gui.sysLibIconLabel.setIcon(ICON_ALERT);
            String msg = Language.getString("ControlInstallPath.syslib.error.exception");
            addMessage(SYSLIB_MSG_INDEX, MSG_TYPE_ALERT, msg, e);
        }
        return false;
    }

    /**
     * Tests that nobody use the same library.
     * @param libval string with library
     * @return true = lib is already used
     */
    private boolean equalsOtherLibs(JTextField libval){
        // Comparison is exact and case-sensitive on the current text; the validate methods
        // upper-case their own field first, but the other fields may still hold lower case.
        String val = libval.getText();
        String appLibVal = gui.appLibField.getText();
        String tmpLibVal = gui.tmpLibField.getText();
        String dataLibVal = gui.dataLibField.getText();
        String sysLibVal = gui.sysLibField.getText();

        // Each field is compared with a fixed set of others: sysLib and tmpLib with the three
        // others, appLib only with sysLib and tmpLib, dataLib only with tmpLib and sysLib; any
        // other field is never a duplicate.
        if (libval.equals(gui.sysLibField)){
            return  (val.equals(appLibVal) || val.equals(tmpLibVal) || val.equals(dataLibVal));
        }else if (libval.equals(gui.appLibField)){
            return  (val.equals(sysLibVal) || val.equals(tmpLibVal));
        }else if (libval.equals(gui.tmpLibField)){
            return  (val.equals(appLibVal) || val.equals(sysLibVal) || val.equals(dataLibVal));
        }else if (libval.equals(gui.dataLibField)){
            return  (val.equals(tmpLibVal) || val.equals(sysLibVal));
        }
        return false;
    }

    /**
     * enable Next if all is valid
     */
    private void enableNextGuiTailIfPathValid(){
        if (pathsAreValid()){
            gui.gt.getNext().setEnabled(true);
        }else{
            gui.gt.getNext().setEnabled(false);
        }
    }
    
    /**
     * set message for store (with type) and for write log
     * @param messageKind index for the array of messages
     * @param messageType 
     * @param messageText 
     */
    private void addMessage(int messageKind, String messageType, String  messageText){
        messageCollector[messageKind][MSG_TYPE_INDEX] = messageType;
        messageCollector[messageKind][MSG_TEXT_INDEX] = messageText;
        LOG.info(messageText);
        
    }
    /**
     * The exception text is appended to the stored message, and the exception is logged at error
     * level, unlike the plain variant, which logs at info level.
     */
    private void addMessage(int messageKind, String messageType, String  messageText, Throwable t){
        messageCollector[messageKind][MSG_TYPE_INDEX] = messageType;
        messageCollector[messageKind][MSG_TEXT_INDEX] = messageText + "\n" +t.getLocalizedMessage();
        LOG.error(messageText, t);
        
    }

}

/*
 * Runs the installer's login step. It builds a Swing form for server, user and password and,
 * unless InstallerValues reports a system check, a second panel for picking a key file and a
 * certificate file. All choices go into the shared InstallerValues. showLogin, reached through
 * setDefaultData, creates the components that restoreData, setEnabledAll, doLogin and setFocus
 * later use, so it must run first. doLogin greys out the form and asks ServerLogin to connect and
 * check privileges. On success it stores the connection and FTP credentials, and when the
 * install-active check also passes it adds an environment variable and notifies the registered
 * LoginListeners.
 */
package com.sellania.installer.control;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.events.LoginEvent;
import com.sellania.installer.language.Language;
import com.sellania.installer.listeners.LoginListener;
import com.sellania.installer.listeners.ServerLoginListener;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.ServerLogin;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Controlling class for the installation progress., starting with the login
 * screen.
 *
 */
public class InstallationControlLogin extends AbstractControl {

    private static final Logger LOG = LoggerFactory.getLogger(InstallationControlLogin.class);

    /**
     * The four GUI parts are taken from the root panel in the constructor; the form is built later
     * in showLogin.
     */
    private GuiMain guiMain;
    private GuiBanner guiHead;
    private GuiInstallContent guiBody;
    private GuiTail guiTail;

    private InstallerValues userValues;
    private JLabel lblServerAddress;
    private JLabel lblLoginName;
    private JLabel lblLoginPassword;
    private JLabel lblErrorMessage;
    private JTextField txtServerAddress;
    private JTextField txtLoginName;
    private JPasswordField txtLoginPassword;
    private ServerLoginListener serverLoginLis;
    /**
     * Replaced by a new ServerLogin on every doLogin call; the same error label is passed to each
     * one.
     */
    private ServerLogin serverlogin;
    
    private JLabel lblWebctrlKey;
    private JLabel lblWebCtrlCrt;
    private JButton btnWebctrlKey;
    private JButton btnWebctrlCrt;
    private JButton btnWebctrlClear;

    /**
     * Kept in registration order; an ArrayList keeps duplicates, so a listener added twice is
     * notified twice.
     */
    private ArrayList<LoginListener> listener = new ArrayList<>();

    /**
     * Constructor of the installation progress control for the login screen
     *
     * @param guimain the root panel
     * @param userValues user values from previous steps
     */
    public InstallationControlLogin(final GuiMain guimain, InstallerValues userValues) {
        guiMain = guimain;
        guiHead = guimain.getGuiHead();
        guiBody = guimain.getGuiBody();
        guiTail = guimain.getGuiTail();
        this.userValues = userValues;
    }

    public JLabel getErrorMessageLabel() {
        return lblErrorMessage;
    }

    @Override
    public void restoreData() {
        // Fills server and user from an earlier successful login; the password is never restored
        // and stays empty.
        if (userValues.getSystemConnection() != null) {
            txtServerAddress.setText(userValues.getSystemConnection().getSystemName());
            txtLoginName.setText(userValues.getSystemConnection().getUserId());
        }
        
        // Uses the same condition as showLogin, because the HTTPS labels exist only when that
        // panel was built.
        if (!userValues.isSystemcheck()){
            // webctrl key
            Path webctrlKeyPath = userValues.getWebctrlKey();
            if (webctrlKeyPath != null) {
                lblWebctrlKey.setText(webctrlKeyPath.toString());
                lblWebctrlKey.setToolTipText(webctrlKeyPath.toString());
            }
        
            // webctrl certificate
            Path webctrlKeyCrt = userValues.getWebctrlCrt();
            if (webctrlKeyCrt != null) {
                lblWebCtrlCrt.setText(webctrlKeyCrt.toString());
                lblWebCtrlCrt.setToolTipText(webctrlKeyCrt.toString());
            }
        }
    }

    public void addLoginListener(final LoginListener aListener) {
        listener.add(aListener);
    }

    private void setEnabledAll(final boolean enabled) {
        // Shows a wait cursor while the form is disabled and the default cursor once it is enabled
        // again.
        Cursor c = enabled ? Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        guiMain.setCursor(c);
        txtServerAddress.setEnabled(enabled);
        txtLoginName.setEnabled(enabled);
        txtLoginPassword.setEnabled(enabled);
        // The HTTPS buttons exist only when createHttpsPanel ran, so they are toggled under the
        // same isSystemcheck test.
        if (!userValues.isSystemcheck()){
            btnWebctrlKey.setEnabled(enabled);
            btnWebctrlCrt.setEnabled(enabled);
            btnWebctrlClear.setEnabled(enabled);
        }
    }

    /**
     * Executed after pressing the login button and tries to login the user.
     * succeeds trying to login asking for the rights of the user, depending on
     * the rights it will behave different.
     */
    public void doLogin() {
        // Moves focus to the main frame before the text fields that hold it are disabled.
        guiMain.requestFocus();
        setEnabledAll(false);

        final String user = txtLoginName.getText();
        final String server = txtServerAddress.getText();
        // getPassword returns a char array; it is turned into a String for ServerLogin and the FTP
        // settings.
        final String password = new String(txtLoginPassword.getPassword());

        //Create new instance of server login, try to connect
        serverlogin = new ServerLogin(server, user, password, lblErrorMessage);
        // Each step runs only if the one before it returned true. For example, a good connection
        // with too few privileges stores nothing and notifies no one.
        if (serverlogin.makeConnection()) {
            if (serverlogin.checkUserPrivileges(userValues)) {
                userValues.setSystemConnection(serverlogin.getIbmsrv());
                userValues.setSystemFtpConnection(server, user, password);

                // The connection and FTP data are already saved at this point, even when this
                // check returns false and no listener is notified.
                if (serverlogin.checkInstallActive(userValues)) {
                    userValues.addEnvvarActiveInstall();
                    notifyListener();
                }

            }
        }
        // Re-enables the form and restores the cursor whatever the login outcome was, so the user
        // can edit the fields and try again.
        setEnabledAll(true);

    }

    /**
     * Sends each listener a new LoginEvent with this control as its source, in the order the
     * listeners were added.
     */
    private void notifyListener() {
        for (Iterator<LoginListener> it = listener.iterator(); it.hasNext();) {
            LoginListener list = it.next();
            list.valueChanged(new LoginEvent(this));
        }
    }

    /**
     * show the login mask
     *
     * @param setheader whether the banner texts are set
     */
    public void showLogin(final boolean setheader) {

        // Next starts disabled each time the mask is shown; the button is later passed to
        // ServerLoginListener together with the input fields.
        guiTail.getNext().setEnabled(false);
        if (setheader) {
            guiHead.getDescriptionHead().setText(Language.getString("ControlLogin.banner.head")); // NOI18N
            guiHead.getDescriptionbody().setText(Language.getString("ControlLogin.banner.body")); // NOI18N
        }

        // Created before the panels, because the layout below places it in row 6 and doLogin
        // passes it to ServerLogin.
        lblErrorMessage = new JLabel();
        lblErrorMessage.setPreferredSize(new Dimension(480, 60));

        // Columns 1 and 3 are fixed 40px margins. Even rows hold the head, login, error and HTTPS
        // parts, and the odd rows are fixed spacers.
        guiBody.setLayout(new FormLayout("fill:40px,fill:pref:grow,fill:40px", "fill:30px,fill:pref,fill:25px,fill:pref,fill:15px,fill:pref,fill:15px,fill:pref,fill:25px"));
        guiBody.add(createHeadPanel(), CC.xy(2, 2, "left,fill"));
        guiBody.add(createLoginPanel(), CC.xy(2, 4, "left,top"));
        guiBody.add(lblErrorMessage, CC.xy(2, 6, "fill,fill"));

        if (!userValues.isSystemcheck()){
            guiBody.add(createHttpsPanel(), CC.xy(2, 8, "fill,top"));
        }
        
        // One listener instance is registered for key and focus events on all three fields and for
        // actions on the Next button.
        serverLoginLis = new ServerLoginListener(txtServerAddress, txtLoginName, txtLoginPassword, guiTail.getNext(), this);
        txtServerAddress.addKeyListener(serverLoginLis);
        txtLoginName.addKeyListener(serverLoginLis);
        txtLoginPassword.addKeyListener(serverLoginLis);
        txtServerAddress.addFocusListener(serverLoginLis);
        txtLoginName.addFocusListener(serverLoginLis);
        txtLoginPassword.addFocusListener(serverLoginLis);
        guiTail.getNext().addActionListener(serverLoginLis);
    }

    /**
     * Creates a head panel
     *
     * @return Panel with the description
     */
    private JPanel createHeadPanel() {
        // Subtracts the two 40px margin columns of the body layout. For example, a body 600px wide
        // gives a 520px description column.
        final int width = guiBody.getWidth() - 40 - 40;
        final JPanel description = new JPanel(new FormLayout("fill:" + width + "px", "fill:pref,fill:pref"));
        final JLabel lblLoginDescrHead = new JLabel(Language.getString("ControlLogin.description.head"));
        lblLoginDescrHead.setFont(lblLoginDescrHead.getFont().deriveFont(Font.BOLD, 17));
        String desc = Language.getString("ControlLogin.description.body");
        
        // Joins the required permissions with slashes. For example, "A" and "B" build "A/B/", and
        // the substring below cuts the trailing slash, leaving "A/B".
        String permissions = "";
        for (String permission : userValues.getRequiredPermissions()){
            permissions = permissions + permission + "/";
        }
        permissions = permissions.substring(0, permissions.length()-1);
        // Puts the joined list where the %PERMISSIONS% placeholder sits in the translated
        // description text.
        desc = desc.replace("%PERMISSIONS%", permissions);       
        
        // Wrapping the text in html tags lets the JLabel wrap long text over several lines.
        final JLabel lblLoginDescrBody = new JLabel("<html>" + desc + "</html>"); // NOI18N

        description.add(lblLoginDescrHead, CC.xy(1, 1, "left,top"));
        description.add(lblLoginDescrBody, CC.xy(1, 2, "fill,fill"));
        return description;

    }

    /**
     * Create the inputfields for user,password and server.
     *
     * @return Panel with the input fields
     */
    private JPanel createLoginPanel() {
        lblServerAddress = new JLabel(Language.getString("ControlLogin.server.name"));
        txtServerAddress = new JTextField(20);

        lblLoginName = new JLabel(Language.getString("ControlLogin.server.user"));
        txtLoginName = new JTextField(20);

        lblLoginPassword = new JLabel(Language.getString("ControlLogin.server.password"));
        txtLoginPassword = new JPasswordField(20);

        final JPanel loginPanel = new JPanel();
        // The narrow columns and rows are padding inside the border; labels sit in column 2 and
        // fields stretch across column 4.
        loginPanel.setLayout(new FormLayout("fill:20px,fill:pref,fill:15px,fill:pref:grow,fill:20px", "fill:10px,fill:25px,fill:5px,fill:25px,fill:5px,fill:25px,fill:10px"));
        loginPanel.setBorder(ConstantsGui.getContentBorder(Language.getString("ControlLogin.logingroup.text"))); // NOI18N

        loginPanel.add(lblServerAddress, CC.xy(2, 2, "left,center"));
        loginPanel.add(txtServerAddress, CC.xy(4, 2, "fill,fill"));
        loginPanel.add(lblLoginName, CC.xy(2, 4, "left,center"));
        loginPanel.add(txtLoginName, CC.xy(4, 4, "fill,fill"));
        loginPanel.add(lblLoginPassword, CC.xy(2, 6, "left,center"));
        loginPanel.add(txtLoginPassword, CC.xy(4, 6, "fill,fill"));
        return loginPanel;
    }
    
        /**
     * Create a panel for entering the HTTPS/SSL parameters.
     * @return a panel component. 
     */
    private JPanel createHttpsPanel() {
        lblWebctrlKey = new JLabel(Language.getString("ControlLogin.httpsgroup.key.label")); // NOI18N
        lblWebCtrlCrt =  new JLabel(Language.getString("ControlLogin.httpsgroup.cert.label")); // NOI18N
        btnWebctrlKey = new JButton(Language.getString("ControlLogin.httpsgroup.key.button")); // NOI18N
        btnWebctrlCrt = new JButton(Language.getString("ControlLogin.httpsgroup.cert.button")); // NOI18N
        btnWebctrlClear = new JButton(Language.getString("ControlLogin.httpsgroup.clear")); // NOI18N
        // The buttons must exist before this call, because it attaches listeners to them.
        createHttpsListener();

        final JPanel httpsPanel = new JPanel();
        httpsPanel.setLayout(new FormLayout("fill:20px,fill:pref:grow,fill:15px,fill:pref,fill:20px", "fill:10px,fill:25px,fill:5px,fill:25px,fill:5px,fill:25px,fill:10px"));
        httpsPanel.setBorder(ConstantsGui.getContentBorder(Language.getString("ControlLogin.httpsgroup.title") )); // NOI18N

        httpsPanel.add(lblWebctrlKey, CC.xy(2, 2, "fill,center"));
        httpsPanel.add(btnWebctrlKey, CC.xy(4, 2, "fill,center"));
        httpsPanel.add(lblWebCtrlCrt, CC.xy(2, 4, "fill,center"));
        httpsPanel.add(btnWebctrlCrt, CC.xy(4, 4, "fill,center"));
        httpsPanel.add(btnWebctrlClear, CC.xy(2, 6, "left,center"));

        return httpsPanel;
    }  
    
    
    /* Create the action listeners for clearing and selecting the webctrl key and certificate */
    private void createHttpsListener() {
        
        // Puts the default caption back on both labels and sets both paths in userValues to null,
        // so a later restoreData leaves the labels unchanged.
        btnWebctrlClear.addActionListener((ActionEvent event) -> {
            lblWebctrlKey.setText(Language.getString("ControlLogin.httpsgroup.key.label"));
            lblWebctrlKey.setToolTipText(null);
            lblWebCtrlCrt.setText(Language.getString("ControlLogin.httpsgroup.cert.label"));
            lblWebCtrlCrt.setToolTipText(null);
            userValues.setWebctrlKey(null);
            userValues.setWebctrlCrt(null);
        });
        
        btnWebctrlKey.addActionListener((ActionEvent event) -> {
            final JFileChooser dialog = new JFileChooser();
            dialog.setDialogTitle(Language.getString("ControlLogin.https.key.dialog.title"));
            dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Opens the dialog in the download folder only if that folder exists; otherwise
            // JFileChooser starts in its default directory.
            if (Files.exists(Constants.USER_DOWNLOAD_PATH)) {
                dialog.setCurrentDirectory(Constants.USER_DOWNLOAD_PATH.toFile());
            }
 
            // The dialog is modal and owned by the main frame. Cancel or an error leaves the label
            // and userValues unchanged.
            final int result = dialog.showOpenDialog(guiMain);
            if (result == JFileChooser.APPROVE_OPTION) {
                final Path filePath = dialog.getSelectedFile().toPath();
                LOG.info("User selected WebControl key file [{}]", filePath);
                lblWebctrlKey.setText(filePath.toString());
                lblWebctrlKey.setToolTipText(filePath.toString());
                userValues.setWebctrlKey(filePath);
            }
        });

        btnWebctrlCrt.addActionListener((ActionEvent event) -> {
            final JFileChooser dialog = new JFileChooser();
            dialog.setDialogTitle(Language.getString("ControlLogin.https.cert.dialog.title"));
            dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (Files.exists(Constants.USER_DOWNLOAD_PATH)) {
                dialog.setCurrentDirectory(Constants.USER_DOWNLOAD_PATH.toFile());
            }            
            final int result = dialog.showOpenDialog(guiMain);
            if (result == JFileChooser.APPROVE_OPTION) {
                final Path filePath = dialog.getSelectedFile().toPath();
                LOG.info("User selected WebControl certificate file [{}]", filePath);
                lblWebCtrlCrt.setText(filePath.toString());
                lblWebCtrlCrt.setToolTipText(filePath.toString());
                userValues.setWebctrlCrt(filePath);
            }
        });
    }

    /**
     * Puts the cursor into the server address field, which showLogin must already have created.
     */
    public void setFocus() {
        txtServerAddress.requestFocus();
    }

    @Override
    public void setDefaultData() {
        // Rebuilds the whole mask with banner texts and then focuses the first input field.
        showLogin(true);
        txtServerAddress.requestFocus();
    }
}

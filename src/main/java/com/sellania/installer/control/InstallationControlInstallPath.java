/*
 * Builds and runs the installer page where the user picks the temporary folder and the system,
 * application and database libraries, and where the ASP device is chosen or read from the server.
 * Each entry is checked against the IBM i connection held in InstallerValues. The constructor lays
 * out the body panel, fills the banner and creates the fields. Only then does it create the
 * PathValidatorGuiRunnable, which receives this object and uses the public getters. setDefaultData
 * or restoreData fills the fields, disables Next, sets the thread controller to THREAD_RUN and
 * waits for a full validation. After that, a field is revalidated when it loses focus or when the
 * device changes, and saveUserValues copies the field texts back into InstallerValues.
 */
package com.sellania.installer.control;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.EnvironmentVariable;
import com.ibm.as400.access.QSYSObjectPathName;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.AspDevice;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.ThreadController;
import com.sellania.installer.util.Utils;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationControlInstallPath extends AbstractControl {

    private static final Logger LOG = LoggerFactory.getLogger(InstallationControlInstallPath.class);
    GuiMain gm;
    GuiTail gt;
    private GuiBanner gb;
    private GuiInstallContent gbod;

    private AS400 ibmsrv;
    private InstallerValues userValues;
    /**
     * The controller starts in THREAD_WAIT. It is switched to THREAD_RUN just before each full
     * validation, and the validator reaches it through getThreadController.
     */
    private ThreadController threadcontrol = new ThreadController(ThreadController.THREAD_WAIT);

    private FormLayout contentLayout;
    private RowSpec contentRow;
    private RowSpec messageRow;
    /**
     * Starts at 2 because the layout is created with one 30px row. The header goes into row 2, and
     * each later row is appended before the counter is bumped. The rows are: temp folder 4, temp
     * library 5, system library 6, application library 7, data library 8, device 9, message area
     * 11 and a 15px bottom row 12.
     */
    private int contentRowCount = 2;

    private JLabel sysLibTitle;
    JLabel sysLibIconLabel;
    JTextField sysLibField;
    /**
     * Each field has a title, a field, an icon label in column 6 and a validity flag. The field,
     * icon label and flag are package-private so that code in the same package can reach them.
     */
    boolean sysLibValid;

    private JLabel appLibTitle;
    JTextField appLibField;
    JLabel appLibIconLabel;
    boolean appLibValid;

    private JLabel dataLibTitle;
    JTextField dataLibField;
    JLabel dataLibIconLabel;
    boolean dataLibValid;

    private JLabel tmpLibTitle;
    JTextField tmpLibField;
    JLabel tmpLibIconLabel;
    boolean tmpLibValid;

    private JLabel tmpFolderTitle;
    JTextField tmpFolderField;
    JLabel tmpFolderIconLabel;
    boolean tmpFolderValid;

    private JLabel devicetitle;
    private JComboBox<String> deviceBox;
    private JLabel deviceLab;
    JTextPane errorMessage;

    /**
     * Created at the end of the constructor, after createElements, so every field and icon label
     * already exists when the validator is handed this object.
     */
    private PathValidatorGuiRunnable pathValidator;

    public InstallationControlInstallPath(GuiMain gmain, InstallerValues iv) {
        gm = gmain;
        gb = gmain.getGuiHead();
        gbod = gmain.getGuiBody();
        gt = gmain.getGuiTail();

        userValues = iv;
        ibmsrv = iv.getSystemConnection();

        // Order matters here. createElements appends rows to contentLayout and adds components to
        // gbod, so the layout must be installed first.
        setLayout();
        setHeaderData();
        createElements();

        pathValidator = new PathValidatorGuiRunnable(this);

    }

    /**
     * @return the ibmsrv
     */
    public AS400 getIbmsrv() {
        return ibmsrv;
    }

    /**
     * @return the gt
     */
    public GuiTail getGuiTail() {
        return gt;
    }

    private void logSelectedPath() {
        LOG.info("User has chosen [{}] as the temporary folder", userValues.getTempInstallPath());
        LOG.info("User has chosen [{}] as the application library", userValues.getDestAppInstallPath());
        LOG.info("User has chosen [{}] as the system library", userValues.getDestInstallPath());
        LOG.info("User has chosen [{}] as the application ASP device", userValues.getApplicationIaspDevice());
        LOG.info("User has chosen [{}] as the database library", userValues.getDatabaseSchema());
        LOG.info("User has chosen [{}] as the database ASP device", userValues.getDatabaseIaspDevice());
    }

    /**
     * Stores the texts of four fields. The temporary library is a fixed value and is not stored.
     * The ASP devices are written to InstallerValues when the page is built or the combo selection
     * changes, not here. The log reads every value back from InstallerValues.
     */
    public void saveUserValues() {
        userValues.setApplicationLibrary(appLibField.getText());
        userValues.setDestInstallPath(sysLibField.getText());
        userValues.setTempInstallPath(tmpFolderField.getText());
        userValues.setDatabaseSchema(dataLibField.getText());

        logSelectedPath();
    }

    /**
     * @return the userValues
     */
    public InstallerValues getUserValues() {
        return userValues;
    }

    /**
     * @return the threadcontrol
     */
    public ThreadController getThreadController() {
        return threadcontrol;
    }

    /**
     * Next stays disabled and the thread controller is set to THREAD_RUN before validation runs.
     * This keeps the user from leaving the page until validateAllAndWait has checked every field.
     */
    @Override
    public void setDefaultData() {
        // Fills the fields before validation starts, so the validator sees the defaults rather
        // than empty fields.
        getDefaults();

        gt.getNext().setEnabled(false);
        getThreadController().setState(ThreadController.THREAD_RUN);

        gm.repaint();

        pathValidator.validateAllAndWait();
    }

    public String getTmpFolder() {
        return tmpFolderField.getText();
    }

    /**
     * The source of each default depends on the install type. UPDATE and UPGRADE read the library
     * names of the existing installation, keyed by the Constants TYPE_ values, and strip trailing
     * blanks with Utils.trimRight. Any other type takes them from installer variables.
     */
    private void getDefaults() {
        tmpFolderField.setText(userValues.getVar("%temp_dir%"));
        tmpLibField.setText("IEFFTEMP");

        if (userValues.getInstallType() == InstallType.UPDATE) {
            Map<Integer, QSYSObjectPathName> libs = userValues.getIeffectLibraries(userValues.getPreInstalledVersion());
            // The system and application entries must be in the map, because their lookups are
            // dereferenced without a null check.
            sysLibField.setText(Utils.trimRight(libs.get(Constants.TYPE_SYSLIBRARY).getObjectName()));
            appLibField.setText(Utils.trimRight(libs.get(Constants.TYPE_APPLIBRARY).getObjectName()));

            // For UPDATE, a missing data library entry leaves the data field with its previous
            // text instead of a default.
            if (libs.get(Constants.TYPE_DATALIBRARY) != null) {
                String dataLibValue = Utils.trimRight(libs.get(Constants.TYPE_DATALIBRARY).getObjectName());
                dataLibField.setText(dataLibValue);
            }
        } else if (userValues.getInstallType() == InstallType.UPGRADE) {
            Map<Integer, QSYSObjectPathName> libs = userValues.getIeffectLibraries(userValues.getPreInstalledVersion());
            sysLibField.setText(Utils.trimRight(libs.get(Constants.TYPE_SYSLIBRARY).getObjectName()));
            appLibField.setText(Utils.trimRight(libs.get(Constants.TYPE_APPLIBRARY).getObjectName()));

            if (libs.get(Constants.TYPE_DATALIBRARY) != null) {
                String dataLibValue = Utils.trimRight(libs.get(Constants.TYPE_DATALIBRARY).getObjectName());
                dataLibField.setText(dataLibValue);
            } else {
                // UPGRADE falls back to IEFFECTDB when the previous installation recorded no data
                // library. This pairs with createDataLibElement, which keeps the field editable
                // for V2R7M0 upgrades.
                dataLibField.setText("IEFFECTDB");
            }
        } else {
            sysLibField.setText(userValues.getVar("%sys_lib%"));
            appLibField.setText(userValues.getVar("%application_schema%"));
            dataLibField.setText("IEFFECTDB");
        }
    }

    private void setLayout() {

        // There are seven columns: a 40px left margin, the title (2), a 5px gap, the field panel
        // (4), a 5px gap, the growing icon column (6) and a 25px right margin.
        contentLayout = new FormLayout(
                "fill:40px,fill:pref,fill:5px,fill:pref,fill:5px,fill:20px:grow,fill:25px",
                "fill:30px");

        gbod.setLayout(contentLayout);

        // One RowSpec instance is appended for every 30px row. Only messageRow grows, so extra
        // height goes to the error pane.
        contentRow = RowSpec.decode("fill:30px");
        messageRow = RowSpec.decode("fill:40px:grow");
    }

    private void setHeaderData() {
        gb.getDescriptionHead().setText(Language.getString("ControlInstallPath.descripton.head"));
        gb.getDescriptionbody().setText(Language.getString("ControlInstallPath.description.body"));
    }

    private void createElements() {
        JLabel header = new JLabel(Language.getString("ControlInstallPath.header"));
        header.setFont(header.getFont().deriveFont(Font.BOLD, 17));

        PathValidationListener listener = new PathValidationListener();

        errorMessage = new JTextPane();
        errorMessage.setFont(errorMessage.getFont().deriveFont(Font.BOLD));
        errorMessage.setEditable(false);

        tmpFolderTitle = new JLabel(Language.getString("ControlInstallPath.tempfolder.desc"));
        tmpFolderTitle.setFont(tmpFolderTitle.getFont().deriveFont(Font.BOLD));

        tmpFolderField = new JTextField(20);
        tmpFolderField.addFocusListener(listener);
        JPanel tmpFolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tmpFolder.add(tmpFolderField);
        tmpFolderIconLabel = new JLabel();

        tmpLibTitle = new JLabel(Language.getString("ControlInstallPath.templibrary.desc"));
        tmpLibTitle.setFont(tmpLibTitle.getFont().deriveFont(Font.BOLD));

        tmpLibField = new JTextField(20);
        // The temporary library is read-only and gets no focus listener, so it is never
        // revalidated on focus loss.
        tmpLibField.setEditable(false);
        JPanel tmpLib = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tmpLib.add(tmpLibField);
        tmpLibIconLabel = new JLabel();

        sysLibTitle = new JLabel(Language.getString("ControlInstallPath.syslibrary.desc"));
        sysLibTitle.setFont(sysLibTitle.getFont().deriveFont(Font.BOLD));

        sysLibField = new JTextField(20);
        sysLibField.addFocusListener(listener);

        // Any install type other than NEW locks the system library to the existing installation's
        // value. The client property turns off opaque painting so the locked field looks
        // different.
        if (userValues.getInstallType() != InstallType.NEW) {
            sysLibField.setEditable(false);
            sysLibField.putClientProperty("Synthetica.opaque", false);
        }

        JPanel sysLib = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sysLib.add(sysLibField);
        sysLibIconLabel = new JLabel();

        // These helpers also set the title and icon-label fields that the row-adding code below
        // reads, so they must run before those rows are built.
        JPanel appLib = createAppLibElement(listener);
        JPanel deviceComp = createAppAspElement();

        JPanel pnlDataLib = createDataLibElement(listener);

        contentLayout.appendRow(contentRow);
        gbod.add(header, CC.xyw(2, contentRowCount, 3, "left,top"));

        contentLayout.appendRow(contentRow);
        contentRowCount++;

        contentLayout.appendRow(contentRow);
        contentRowCount++;
        gbod.add(tmpFolderTitle, CC.xy(2, contentRowCount));
        gbod.add(tmpFolder, CC.xy(4, contentRowCount));
        gbod.add(tmpFolderIconLabel, CC.xy(6, contentRowCount, "left,top"));

        contentLayout.appendRow(contentRow);
        contentRowCount++;
        gbod.add(tmpLibTitle, CC.xy(2, contentRowCount));
        gbod.add(tmpLib, CC.xy(4, contentRowCount));
        gbod.add(tmpLibIconLabel, CC.xy(6, contentRowCount, "left,top"));

        contentLayout.appendRow(contentRow);
        contentRowCount++;
        gbod.add(sysLibTitle, CC.xy(2, contentRowCount));
        gbod.add(sysLib, CC.xy(4, contentRowCount));
        gbod.add(sysLibIconLabel, CC.xy(6, contentRowCount, "left,top"));

        contentLayout.appendRow(contentRow);
        contentRowCount++;
        gbod.add(appLibTitle, CC.xy(2, contentRowCount));
        gbod.add(appLib, CC.xy(4, contentRowCount));
        gbod.add(appLibIconLabel, CC.xy(6, contentRowCount, "left,top"));

        contentLayout.appendRow(contentRow);
        contentRowCount++;
        gbod.add(dataLibTitle, CC.xy(2, contentRowCount));
        gbod.add(pnlDataLib, CC.xy(4, contentRowCount));
        gbod.add(dataLibIconLabel, CC.xy(6, contentRowCount, "left,top"));

        contentLayout.appendRow(contentRow);
        contentRowCount++;
        gbod.add(devicetitle, CC.xy(2, contentRowCount));
        gbod.add(deviceComp, CC.xy(4, contentRowCount));

        contentLayout.appendRow(contentRow);
        contentRowCount++;

        // Scaled by the zoom factor and truncated by the cast. For example, a ZOOM of 1.5 gives a
        // 675 by 300 pixel message area.
        int spWidth = (int) (450 * ConstantsGui.ZOOM);
        int spHeight = (int) (200 * ConstantsGui.ZOOM);

        JScrollPane scroll = new JScrollPane(errorMessage);
        scroll.setAutoscrolls(true);
        scroll.setPreferredSize(new Dimension(spWidth, spHeight));
        scroll.putClientProperty("Synthetica.opaque", false);
        // Neither the message pane nor its scroll pane can take focus, so Tab moves only between
        // the input fields.
        errorMessage.setFocusable(false);
        scroll.setFocusable(false);

        contentLayout.appendRow(messageRow);
        contentRowCount++;
        // Spans five columns, from the title column 2 through the icon column 6.
        gbod.add(scroll, CC.xyw(2, contentRowCount, 5, "fill,fill"));

        contentLayout.appendRow(RowSpec.decode("fill:15px"));
        contentRowCount++;
    }

    private JPanel createAppLibElement(PathValidationListener listener) {

        appLibTitle = new JLabel(Language.getString("ControlInstallPath.applibrary.desc"));
        appLibTitle.setFont(appLibTitle.getFont().deriveFont(Font.BOLD));

        appLibField = new JTextField(20);
        appLibField.addFocusListener(listener);

        if (userValues.getInstallType() != InstallType.NEW) {
            appLibField.setEditable(false);
            appLibField.putClientProperty("Synthetica.opaque", false);
        }
        JPanel appLib = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        appLib.add(appLibField);
        appLibIconLabel = new JLabel();

        return appLib;
    }

    private JPanel createAppAspElement() {
        devicetitle = new JLabel(Language.getString("ControlInstallPath.aspdevice.desc"));
        devicetitle.setFont(devicetitle.getFont().deriveFont(Font.BOLD));

        List<AspDevice> aspList = userValues.getAspDevices();

        // On a new install the user picks from the server's ASP devices. Otherwise the device is
        // fixed to the one recorded for the existing installation.
        if (userValues.getInstallType() == InstallType.NEW) {
            deviceBox = new JComboBox<>();

            for (AspDevice extendedASP : aspList) {
                deviceBox.addItem(extendedASP.getName());
            }

            // With no device chosen yet, the first entry is selected and both the application and
            // database devices are set to it. This keeps the two equal from the start.
            if (userValues.getApplicationIaspDevice() == null || userValues.getApplicationIaspDevice().isEmpty()) {
                deviceBox.setSelectedIndex(0);
                userValues.setApplicationIaspDevice((String) deviceBox.getSelectedItem());
                userValues.setDatabaseIaspDevice((String) deviceBox.getSelectedItem());
            } else {
                deviceBox.setSelectedItem(userValues.getApplicationIaspDevice());
            }

            JPanel devicepanel = new JPanel(new FormLayout("fill:pref:grow", "fill:pref"));
            devicepanel.add(deviceBox, CC.xy(1, 1));

            deviceBox.addActionListener((ActionEvent event) -> {
                String aspDevice = deviceBox.getSelectedItem().toString();
                String previousAsp = userValues.getApplicationIaspDevice();

                // Reselecting the stored device does nothing. Only a real change updates both
                // devices and starts revalidation.
                if (!aspDevice.equals(previousAsp)){
                    userValues.setApplicationIaspDevice(aspDevice);
                    userValues.setDatabaseIaspDevice(aspDevice);

                    // The data library is validated as well as the application library because the
                    // database ASP device is kept equal to the application device.
                    pathValidator.start(dataLibField);
                    pathValidator.start(appLibField);
                }

            });

            return devicepanel;
        } else {
            // The label text is the single source for both devices, so the application and
            // database devices end up equal here too.
            deviceLab = new JLabel(getUsedDevice());
            userValues.setApplicationIaspDevice(deviceLab.getText());
            userValues.setDatabaseIaspDevice(deviceLab.getText());

            JPanel devicepanel = new JPanel();
            devicepanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 7));
            devicepanel.add(deviceLab);

            return devicepanel;
        }
    }

    /**
     * Builds the data library field with the same focus-triggered validation as the other editable
     * fields.
     */
    private JPanel createDataLibElement(PathValidationListener listener) {

        dataLibTitle = new JLabel(Language.getString("ControlInstallPath.datalibrary.desc"));
        dataLibTitle.setFont(dataLibTitle.getFont().deriveFont(Font.BOLD));

        dataLibField = new JTextField(20);
        dataLibField.addFocusListener(listener);
        
        boolean isV2R7Upgrade = false;
        // An upgrade from exactly V2R7M0 is treated like a new install for this field only, so the
        // user can edit the data library there.
        if ( userValues.getInstallType() == InstallType.UPGRADE && userValues.getPreInstalledVersion().equals("V2R7M0")){
            isV2R7Upgrade = true;
        }
        
        if ( userValues.getInstallType() != InstallType.NEW && !isV2R7Upgrade ) {
            dataLibField.setEditable(false);
            dataLibField.putClientProperty("Synthetica.opaque", false);
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(dataLibField);
        dataLibIconLabel = new JLabel();

        return panel;
    }

    /**
     * Builds the environment variable name from the installed version. V2R7M0 gives
     * IEFFECT_V2R7M0_IASP, and any other version V gives IEFFECT_V_APPDEVICE.
     */
    private String getUsedDevice() {
        String version = "";
        if (userValues.getInstallType() == InstallType.UPDATE || userValues.getInstallType() == InstallType.UPGRADE) {
            version = userValues.getPreInstalledVersion();
        }

        String suffix = version.equals("V2R7M0") ? "_IASP" : "_APPDEVICE";
        String varname = "IEFFECT_" + version + suffix;
        EnvironmentVariable envvar = new EnvironmentVariable(ibmsrv, varname);

        try {
            return envvar.getValue();
        } catch (Exception e) {
            LOG.error("Exception occurred reading environment variable " + varname, e);
            // Any failure to read the variable is logged, and *SYSBAS is used as the device
            // instead of stopping the page.
            return "*SYSBAS";
        }
    }

    /**
     * The temporary folder is the first field on the page and is editable for every install type.
     */
    public void setFocus() {

        tmpFolderField.requestFocus();
    }

    private class PathValidationListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            // The cast holds because this listener is attached only to the temp folder, system,
            // application and data library text fields.
            JTextField source = (JTextField) e.getSource();
            // Selecting the whole text lets the user type over a default value directly.
            source.selectAll();
        }

        @Override
        public void focusLost(FocusEvent e) {

            // Each field is validated on its own thread when it loses focus, so the server check
            // never blocks the Swing event thread. All threads share one validator instance that
            // runs one validation at a time.
            JTextField source = (JTextField) e.getSource();
            pathValidator.start(source);
        }

    }

    @Override
    public void restoreData() {

        gt.getNext().setEnabled(false);

        appLibField.setText(userValues.getVar("%application_schema%"));
        sysLibField.setText(userValues.getVar("%sys_lib%"));
        tmpLibField.setText("IEFFTEMP");
        tmpFolderField.setText(userValues.getVar("%temp_dir%"));
        dataLibField.setText(userValues.getVar("%database_schema%"));

        gt.getNext().setEnabled(false);
        getThreadController().setState(ThreadController.THREAD_RUN);

        gm.repaint();

        pathValidator.validateAllAndWait();
    }

}

package com.sellania.installer.control;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.EnvironmentVariable;
import com.ibm.as400.access.Product;
import com.ibm.as400.access.User;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.listeners.ChooseInstallTypeListener;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the controller for choosing the installationtype.
 */
public class InstallationControlChooseInstallType extends AbstractControl {
    /**
     * command when installation is chosen.
     */
    public static final String CMD_INSTALL_NEW = "set type new";
    /**
     * command when update of a existing iEffect installation is chosen.
     */
    public static final String CMD_INSTALL_UPDATE = "set type update";
    /**
     * command when upgrading an installed iEffect should be done.
     */
    public static final String CMD_INSTALL_UPGRADE = "set type upgrade";

    /**
     * Placeholder put into both password fields when user IEFFECT already exists, so the fields
     * are non-empty and equal and the password check passes without the user typing anything.
     * setPanelIeffectUserEnabled clears the fields only while they still hold this exact text.
     */
    private static final String EXISTING_PASSWORD = "%found user!";

    /** Logger for this class. */
    private static final Logger LOG = LoggerFactory.getLogger(
            InstallationControlChooseInstallType.class);

    /**
     * Title of the head section.
     */
    private final GuiBanner guiBanner;
    /**
     * body.
     */
    private final GuiInstallContent guiBody;
    /**
     * buttons.
     */
    private final GuiTail guiTail;
    /**
     * connection to the ibm system.
     */
    private final AS400 ibmsrv;
    /**
     * this containes all user values.
     */
    private final InstallerValues userValues;
    /**
     * listener for this installation.
     */
    private final ChooseInstallTypeListener actionListener;

    /**
     * panel with labels which show if a ieffect version is
     * already installed.
     */
    private JPanel iversion = new JPanel();

    /**
     * panel with input elements for password of user IEFFECT.
     */
    private JPanel pnlIeffectUser = new JPanel();

    /**
     * password input.
     */
    private JPasswordField txtPassword1 = new JPasswordField();

    /**
     * password repeat input.
     */
    private JPasswordField txtPassword2 = new JPasswordField();

    /**
     * new installation.
     */
    private JRadioButton installbt = new JRadioButton();
    /**
     * description for new installation use case.
     */
    private JLabel installDesc = new JLabel();
    /**
     * update of existing installation.
     */
    private JRadioButton updatebt = new JRadioButton();
    /**
     * description for update installation use case.
     */
    private JLabel updateDesc = new JLabel();
    /**
     * upgrade of existing installation.
     */
    private JRadioButton upgradebt = new JRadioButton();
    /**
     * description for upgrade installation use case.
     */
    private JLabel upgradeDesc = new JLabel();
    /**
     * check box to tell user that data of other iEffect installation should be
     * applied / crated.
     */
    private JCheckBox applyIeffectDatabt = new JCheckBox();
    /**
     * unvisible button because one of the visible button should be chosen
     * initially.
     */
    private JRadioButton emptybt = new JRadioButton();
    /**
     * grouping the visible buttons.
     */
    private ButtonGroup btg = new ButtonGroup();

    /**
     * true if an existing product is marked, false if nothing is marked.
     */
    private boolean productMarked = false;

    /**
     * the string to add to the version label when the product has to be
     * upgraded.
     */
    private static String UPGRADE_SUFFIX = "upgrade";

    /**
     * the string to add to the version label when the product has to be
     * updated.
     */
    private static String UPDATE_SUFFIX = "update";

    /**
     * the string to add to the version label when the data of the product
     * has to be applied.
     */
    private static String APPLYDATA_SUFFIX = "apply Data";

    /**
     * check if a new installation is 'enable' and set the enabled of the
     * radio button 'installbt'.
     *
     * @return True, if NEW is enabled.
     */
    private boolean enableInstallbt() {
        // True when some installed product already has the release level being installed; a new
        // installation is then not offered. With no installed products this stays false and NEW is
        // enabled.
        boolean versionInstalled = false;

        // check if ieffect is already installed
        for (Product p : userValues.getIeffectProducts(false).values()) {
            try {
                if (p.getReleaseLevel().equals(
                        userValues.getSoftwareVersion())) {
                    versionInstalled = true;
                }
            } catch (Exception e) {
                // A product whose release level cannot be read counts as not matching, so the loop
                // carries on with the next product.
                LOG.error("error while fetching release levels of ieffect", e);
            }
        }

        if (!versionInstalled) {
            installbt.setEnabled(true);
            LOG.info("new Installation available");
        }

        // Returns the opposite of enableUpdatebt for the same product list, so at most one of NEW
        // and UPDATE gets enabled here.
        return !versionInstalled;
    }

    /**
     * check if a update to the selected version is 'possible' and set the
     * enabled of the radio button 'updatebt'.
     * @return True, if UPDATE is enabled.
     */
    private boolean enableUpdatebt() {
        // Same test as in enableInstallbt, but here a match enables UPDATE, because the exact
        // version being installed is already present.
        boolean versionInstalled = false;

        // check if ieffect is already installed
        for (Product p : userValues.getIeffectProducts(false).values()) {
            try {
                if (p.getReleaseLevel().equals(
                        userValues.getSoftwareVersion())) {
                    versionInstalled = true;
                }
            } catch (Exception e) {
                LOG.error("error while fetching release levels of ieffect", e);
            }
        }

        if (versionInstalled) {
            updatebt.setEnabled(true);
            LOG.info("Update is available");
        }

        return versionInstalled;
    }

    /**
     * check if a upgrade of an existing installation is available and set the
     * enabled of the radio button 'upgradebt'.
     */
    private void enableUpgradebt() {
        // upgrade makes only sense when there is an existing installation of substantially another version.
        if (userValues.getPreInstalledVersion() != null &&
                !userValues.getPreInstalledVersion().equals(userValues.getSoftwareVersion())) {
            upgradebt.setEnabled(true);
            LOG.info("Upgrade is available");
        }
    }

    /**
     * check for each button if it is possible to be enabled and set the
     * enabled.
     */
    private void enableInstallButtons() {
        enableInstallbt();

        // Upgrade is checked only when no product has the target version; if UPDATE is possible,
        // the upgrade button stays disabled.
        boolean update = enableUpdatebt();

        if (!update) {
            enableUpgradebt();
        }
    }

    /**
     * marks a product whose data should be applied and unmarks the other
     * product if it is marked.
     *
     * @param log Set to true if action should be logged.
     */
    private void markApplyDataProduct(boolean log) {
        // Only one product label may carry a suffix at a time. If one is already marked, it is
        // unmarked first and this method runs again, at most once, since productMarked is then
        // false.
        if (!productMarked) {
            String applyDataVersion = userValues.getPreInstalledVersion();
            userValues.activatePreInstalledVersion(true);

            if (log) {
                LOG.info("User has chosen to apply data from "
                        + applyDataVersion);
            }

            for (Component c : iversion.getComponents()) {
                JLabel iversionLabel = (JLabel) c;

                // Labels are matched by exact text, so a label that already has a suffix never
                // matches. This is why unmarkProducts has to run before re-marking.
                if (iversionLabel.getText().equals(applyDataVersion)) {
                    iversionLabel.setText(iversionLabel.getText() + " "
                            + APPLYDATA_SUFFIX);
                    break;
                }
            }

            // Set even when no label matched the version, so unmarkProducts may later find nothing
            // to strip.
            productMarked = true;
        } else {
            unmarkProducts();
            markApplyDataProduct(true);
        }
    }

    /**
     * marks a product to be upgraded and unmarks the other product if it is
     * marked.
     */
    private void markUpgradingProduct() {
        if (!productMarked) {
            String upgradeversion = userValues.getPreInstalledVersion();
            userValues.activatePreInstalledVersion(true);
            // The product map is keyed by version string; a version missing from the map gives
            // null here.
            userValues.setExistingProductToUse(userValues.getIeffectProducts(false).get(upgradeversion));
            // The device is resolved for the preinstalled version, the one being upgraded from,
            // not for the target version.
            userValues.setExistingDeviceToUse(getASPDevice(upgradeversion));

            // Each component of iversion is cast to JLabel; setDefaultData adds only labels to
            // that panel.
            for (Component c : iversion.getComponents()) {
                JLabel iversionLabel = (JLabel) c;

                if (iversionLabel.getText().equals(upgradeversion)) {
                    iversionLabel.setText(iversionLabel.getText() + " "
                            + UPGRADE_SUFFIX);
                    break;
                }
            }

            productMarked = true;
        } else {
            unmarkProducts();
            markUpgradingProduct();
        }
    }

    /**
     * Toggles the data apply box.
     */
    private void toggleApplyIeffectData() {
        if (applyIeffectDatabt.isSelected()) {
            markApplyDataProduct(true);
        } else {
            unmarkProducts();
        }
    }

    /**
     * marks a product to be updated and unmark the other product if it is marked.
     */
    private void markUpdatingProduct() {
        if (!productMarked) {
            for (Component c : iversion.getComponents()) {
                JLabel iversionLabel = (JLabel) c;

                // UPDATE marks the label of the target software version, since the same version is
                // reinstalled over itself.
                if (iversionLabel.getText().equals(userValues.getSoftwareVersion())) {
                    userValues.setExistingProductToUse(userValues.getIeffectProducts(false).get(iversionLabel.getText()));
                    iversionLabel.setText(iversionLabel.getText() + " "
                            + UPDATE_SUFFIX    );
                    // The device lookup uses the preinstalled version, while the product above
                    // uses the software version.
                    userValues.setExistingDeviceToUse(getASPDevice(userValues.getPreInstalledVersion()));
                    // productMarked is only set when a matching label exists; with no match,
                    // nothing is marked and no device is set.
                    productMarked = true;
                    return;
                }
            }
        } else {
            unmarkProducts();
            markUpdatingProduct();
        }
    }

    /**
     * V2R7M0 keeps its device name in IEFFECT_V2R7M0_IASP; every other version uses
     * IEFFECT_<version>_APPDEVICE. Example: V2R8M0 reads IEFFECT_V2R8M0_APPDEVICE.
     */
    private String getASPDevice(String version) {
        String suffix = version.equals("V2R7M0") ? "_IASP" : "_APPDEVICE";
        String varname = "IEFFECT_" + version + suffix;
        EnvironmentVariable envvar = new EnvironmentVariable(ibmsrv, varname);

        try {
            return envvar.getValue();
        } catch (Exception e) {
            LOG.error("Exception occurred reading envvar: " + varname, e);
            // Any failure to read the variable falls back to *SYSBAS instead of stopping the
            // selection.
            return "*SYSBAS";
        }
    }

    /**
     * unmarks a product can be updated or upgraded.
     */
    private void  unmarkProducts() {
        // Strips the suffix plus the single separating space added by the mark methods. Example:
        // "V2R8M0 upgrade" loses 7 + 1 = 8 characters and becomes "V2R8M0".
        if (productMarked) {
            for (Component c : iversion.getComponents()) {
                JLabel productLabel = (JLabel) c;

                if (productLabel.getText().endsWith(UPGRADE_SUFFIX)) {
                    productMarked = false;
                    // Upgrade and update unmarking turn the preinstalled version off, while apply
                    // data instead turns applying data off.
                    userValues.activatePreInstalledVersion(false);
                    productLabel.setText(productLabel.getText()
                            .substring(0, productLabel.getText().length()
                            - (UPGRADE_SUFFIX.length() + 1)));
                } else if (productLabel.getText().endsWith(UPDATE_SUFFIX)) {
                    productMarked = false;
                    userValues.activatePreInstalledVersion(false);
                    productLabel.setText(productLabel.getText()
                            .substring(0, productLabel.getText().length()
                                    - (UPDATE_SUFFIX.length() + 1)));
                } else if (productLabel.getText().endsWith(APPLYDATA_SUFFIX)) {
                    productMarked = false;
                    userValues.disableApplyData();
                    productLabel.setText(productLabel.getText()
                            .substring(0, productLabel.getText().length()
                                    - (APPLYDATA_SUFFIX.length() + 1)));
                }
            }
        }
    }

    /**
     * Changes the visualization of the selected line.
     *
     * This is called in TWO cases:
     * 1. when user changes selected line, i.e. pushes radio button new install, update, or upgrade.
     * 2. when the data is restored.
     *
     * @return True, if AffectedProducts has been marked.
     */
    public boolean markAffectedProducts(InstallType type) {
        if (type == InstallType.NEW) {
            if (!installbt.isSelected()) {
                installbt.setSelected(true);
            }

            // Read before unmarkProducts, because unmarking an apply-data label calls
            // disableApplyData and would otherwise lose the user's earlier choice. An UPGRADE
            // chosen before also sets the previous version, but that is no choice to apply data.
            boolean applyData = userValues.getInstallType() != InstallType.UPGRADE
                    && userValues.isDataApplied();
            userValues.setInstallType(type);
            unmarkProducts();
            // Called before re-marking so the checkbox becomes visible again when an upgrade
            // source exists.
            enableApplyData();

            if (applyData) {
                // Passes false because the log line further down reports the same choice.
                markApplyDataProduct(false);
            }
            setPanelIeffectUserEnabled(true);
            LOG.info("User has chosen new installation");

            if (applyData) {
                LOG.info("User has chosen to apply data from "
                        + userValues.getPreInstalledVersion());
            }
        } else if (type == InstallType.UPDATE) {
            // UPDATE validates the variables of the target version; UPGRADE below validates those
            // of the preinstalled version.
            boolean valid = validateEnvVars(userValues.getSoftwareVersion());
            if (!valid) {
                // On failure, validateEnvVars has already cleared the marks and selected the
                // hidden button, and the install type stays unchanged.
                return false;
            }

            userValues.setInstallType(type);
            markUpdatingProduct();
            setPanelIeffectUserEnabled(false);
            LOG.info("User has chosen update existing I-effect");
        } else if (type == InstallType.UPGRADE) {
            boolean  valid = validateEnvVars(userValues.getPreInstalledVersion());
            if (!valid) {
                return false;
            }

            userValues.setInstallType(type);
            // Upgrading and applying data are exclusive, so the checkbox is cleared and hidden
            // before the product is marked.
            disableApplyData();
            markUpgradingProduct();
            setPanelIeffectUserEnabled(false);
            LOG.info("User has chosen to upgrade existing i-effect "
                    + "installation");
        }

        return true;
    }

    /**
     * Disable the 'apply data' checkbox.
     */
    private void disableApplyData() {
        if (applyIeffectDatabt.isEnabled()) {
            userValues.disableApplyData();
            applyIeffectDatabt.setSelected(false);
            applyIeffectDatabt.setEnabled(false);
            applyIeffectDatabt.setVisible(false);
        }
    }

    /**
     * Enable the 'apply data' checkbox.
     */
    private void enableApplyData() {
        // The apply-data option is shown only when an upgrade source exists, that is, when the
        // preinstalled version differs from the target.
        if (upgradebt.isEnabled()) {
            applyIeffectDatabt.setEnabled(true);
            applyIeffectDatabt.setVisible(true);
        }
    }

    /**
     * Validate the envvars necessary for the selected version.
     *
     * @return true if envvars are OK.
     */
    private boolean validateEnvVars(String version) {
        // Checks short-circuit in this order, so at most one error dialog is shown per attempt.
        if (validateEnvVarASPDevice(version)
                && validateEnvVarIASPLIB(version)
                && validateEnvVarDataLib(version)) {
            return true;
        } else {
            unmarkProducts();
            // Selecting the invisible button clears the visible radio selection in the group, so
            // no install type appears chosen.
            emptybt.setSelected(true);
            return false;
        }
    }

    private boolean validateEnvVarIASPLIB(String version) {
        // V2R7M0 uses IEFFECT_V2R7M0_IASPLIB; other versions use IEFFECT_<version>_APPSCHEMA.
        String suffix = version.equals("V2R7M0") ? "_IASPLIB" : "_APPSCHEMA";
        String varname = "IEFFECT_" + version + suffix;
        EnvironmentVariable envvar = new EnvironmentVariable(ibmsrv, varname);

        try {
            // refreshValue reloads the value from the system, so changes made since the last read
            // are seen.
            envvar.refreshValue();
            String value = envvar.getValue();

            // Null, empty and whitespace-only values all count as missing.
            if (value == null || value.trim().length() == 0) {
                LOG.info("Value of envvar is invalid! " + envvar.getName() + "="
                        + value);
                JOptionPane
                        .showMessageDialog(guiBody,
                        Language.getString(
                        "ControlChooseInstallType.ieffect.validate.iasplib.error.message"),
                        Language.getString(
                        "ControlChooseInstallType.ieffect.validate.iasplib.error.title"),
                                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            LOG.error("Exception occurred reading envvar: " + varname, e);
            JOptionPane
                    .showMessageDialog(guiBody,
                    Language.getString(
                    "ControlChooseInstallType.ieffect.validate.iasplib.error.message"),
                    Language.getString(
                    "ControlChooseInstallType.ieffect.validate.iasplib.error.title"),
                            JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    private boolean validateEnvVarDataLib(String version) {
        // This envvar does not exists for versions prior V2R8M0
        if (version.compareToIgnoreCase("V2R8M0") < 0) {
            return true;
        }

        // All other versions need a non-blank IEFFECT_<version>_DBSCHEMA.
        String varname = "IEFFECT_" + version + "_DBSCHEMA";
        EnvironmentVariable envvar = new EnvironmentVariable(ibmsrv, varname);

        try {
            envvar.refreshValue();
            String value = envvar.getValue();

            if (value == null || value.trim().length() == 0) {
                LOG.info("Value of envvar is invalid! " + envvar.getName() + "="
                        + value);
                JOptionPane
                        .showMessageDialog(guiBody,
                        Language.getString("ControlChooseInstallType.ieffect.validate.datalib.error.message"),
                        Language.getString("ControlChooseInstallType.ieffect.validate.datalib.error.title"),
                                JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            LOG.error("Exception occurred reading envvar: " + varname, e);
            JOptionPane
                    .showMessageDialog(guiBody,
                    Language.getString("ControlChooseInstallType.ieffect.validate.datalib.error.message"),
                    Language.getString("ControlChooseInstallType.ieffect.validate.datalib.error.title"),
                            JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    private boolean validateEnvVarASPDevice(String version) {
        // Same naming rule as getASPDevice, but this one requires a non-blank value instead of
        // falling back to *SYSBAS.
        String suffix =  version.equals("V2R7M0") ? "_IASP" : "_APPDEVICE";
        String varname = "IEFFECT_" + version + suffix;
        EnvironmentVariable envvar = new EnvironmentVariable(ibmsrv, varname);

        try {
            envvar.refreshValue();
            String value = envvar.getValue();

            if (value == null || value.trim().length() == 0) {
                LOG.info("Value of envvar is invalid! " + envvar.getName() + "="
                        + value);
                JOptionPane
                        .showMessageDialog(guiBody,
                        Language.getString("ControlChooseInstallType.ieffect.validate.aspdevice.error.message"),
                        Language.getString("ControlChooseInstallType.ieffect.validate.aspdevice.error.title"),
                                JOptionPane.ERROR_MESSAGE);
                return  false;
            }
        } catch (Exception e) {
            LOG.error("Exception occurred reading envvar: " + varname, e);
            JOptionPane
                    .showMessageDialog(guiBody,
                    Language.getString("ControlChooseInstallType.ieffect.validate.aspdevice.error.message"),
                    Language.getString("ControlChooseInstallType.ieffect.validate.aspdevice.error.title"),
                            JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Set default data for this controller.
     */
    @Override
    public void setDefaultData() {
        guiTail.getPrev().setEnabled(true);
        guiTail.getAbort().setEnabled(true);
        // Next stays disabled until a type is chosen, and for NEW until the password check passes.
        guiTail.getNext().setEnabled(false);

        JPanel inhaltpan = new JPanel();
        // Two content columns, each half the body width less 40px, next to a 40px margin.
        inhaltpan.setLayout(new FormLayout(
                "fill:40px," + "center:" + (guiBody.getWidth() / 2 - 40) + "px,"
                + "center:" + (guiBody.getWidth() / 2 - 40) + "px",
                "fill:30px," + "fill:25px," + "fill:25px," + "fill:25px:grow,"
                + "fill:pref," + "fill:10px," + "fill:pref," + "fill:25px"));

        JPanel buttonpan = new JPanel(
                new FormLayout("fill:8px,fill:150px:grow,fill:8px",
                "fill:10px,fill:pref,fill:pref,fill:5px,fill:pref,fill:pref,fill:5px,fill:pref,fill:pref,fill:10px"));

        guiBanner.getDescriptionHead().setText(Language.getString(
                "ControlChooseInstallType.ieffect.description.head"));
        createApplyIeffectDataButton();
        guiBanner.getDescriptionbody().setText(Language.getString(
                "ControlChooseInstallType.ieffect.description.body"));
        installbt.setText(Language.getString(
                "ControlChooseInstallType.ieffect.newinstallation.button"));
        installDesc.setText("<html>"
                + Language.getString(
                "ControlChooseInstallType.ieffect.newinstallation.description"));
        updatebt.setText(Language.getString(
                "ControlChooseInstallType.ieffect.update.button"));
        updateDesc.setText("<html>"
                + Language.getString(
                "ControlChooseInstallType.ieffect.update.description"));
        upgradebt.setText(Language.getString(
                "ControlChooseInstallType.ieffect.upgrade.button"));
        upgradeDesc.setText("<html>" + Language.getString(
                "ControlChooseInstallType.ieffect.upgrade.description"));

        installbt.setOpaque(false);
        updatebt.setOpaque(false);
        upgradebt.setOpaque(false);
        buttonpan.setOpaque(false);

        iversion.setOpaque(false);

        pnlIeffectUser.setOpaque(false);

        // initialize values
        userValues.getIeffectProducts(true);
        // Rows 1 and 2 are the 10px top spacer and the system-version row, so installed versions
        // start at row 4.
        RowSpec row = RowSpec.decode("fill:20px");
        int rowCnt = 1;

        // create table of versions
        FormLayout iverslayout = new FormLayout(
                "fill:15px,fill:pref,fill:15px,fill:pref:grow,fill:25px",
                "fill:10px");
        iversion.setLayout(iverslayout);
        if (!(userValues.getIeffectProducts(false).size() == 0)) {
            // header for system version
            iverslayout.appendRow(row);
            rowCnt++;
            iversion.add(new JLabel(Language.getString(
                    "ControlChooseInstallType.system.data.serversystem")),
                    CC.xy(2, rowCnt, "left,top"));
            iversion.add(new JLabel(userValues.getSystemVersion()),
                    CC.xy(4, rowCnt, "left,top"));

            iverslayout.appendRow(RowSpec.decode("fill:5px"));
            rowCnt++;

            // rows for the installed versions of ieffect
            for (final Product p : userValues.getIeffectProducts(false).values()) {
                iverslayout.appendRow(row);
                rowCnt++;

                // header for the version of ieffect
                iversion.add(
                        new JLabel(Language
                        .getString(
                        "ControlChooseInstallType.system.data.ieffect.version")),
                        CC.xy(2, rowCnt, "left,top"));

                try {
                    iversion.add(new JLabel(p.getReleaseLevel()), CC.xy(4,
                            rowCnt, "left,top"));
                } catch (final Exception e) {
                    LOG.error("Could not set default data", e);
                    // Stops listing further products after the first one whose release level
                    // cannot be read.
                    break;
                }

            }

        }
        else{
            // no ieffect version installed
                iverslayout.appendRow(row);
                rowCnt++;
            iversion.add(
                    new JLabel(Language
                    .getString(
                    "ControlChooseInstallType.system.data.no.ieffect.versions")),
                    CC.xyw(2, rowCnt, 2, "left,top"));

        }


        FormLayout pnlIeffectUserLayout = new FormLayout(
                "fill:8px," + "fill:pref," + "fill:5px,"
                + "fill:pref:grow,"
                + "fill:8px",
                "fill:5px," + "fill:pref," + "fill:pref," + "fill:pref,"
                + "fill:5px");
        pnlIeffectUser.setLayout(pnlIeffectUserLayout);

        String pwdDesc = Language.getString(
                "ControlChooseInstallType.user.ieffect.description");
        final JLabel lblPasswordDescription = new JLabel("<html>" + pwdDesc
                + "</html>");
        pnlIeffectUser.add(lblPasswordDescription, CC.xyw(2, 2, 3, "fill,top"));
        final JLabel lblPassword1 = new JLabel(Language.getString(
                "ControlChooseInstallType.user.ieffect.password"));
        pnlIeffectUser.add(lblPassword1, CC.xy(2, 3, "left,top"));
        pnlIeffectUser.add(txtPassword1, CC.xy(4, 3, "fill,top"));
        final JLabel lblPassword2 = new JLabel(Language.getString(
                "ControlChooseInstallType.user.ieffect.repeat"));
        pnlIeffectUser.add(lblPassword2, CC.xy(2, 4, "left,top"));
        pnlIeffectUser.add(txtPassword2, CC.xy(4, 4, "fill,top"));
        // Starts disabled; only the NEW type enables the password panel.
        setPanelIeffectUserEnabled(false);

        txtPassword1.addKeyListener(actionListener);
        txtPassword2.addKeyListener(actionListener);

        final JLabel header = new JLabel(Language.getString(
                "ControlChooseInstallType.header"));
        header.setFont(header.getFont().deriveFont(Font.BOLD, 17f));

        installbt.addActionListener(actionListener);
        installbt
                .setActionCommand(InstallationControlChooseInstallType.CMD_INSTALL_NEW);
        installbt.setFont(installbt.getFont().deriveFont(Font.BOLD, 12f));

        updatebt.addActionListener(actionListener);
        updatebt
                .setActionCommand(InstallationControlChooseInstallType.CMD_INSTALL_UPDATE);
        updatebt.setFont(updatebt.getFont().deriveFont(Font.BOLD, 12f));

        upgradebt.addActionListener(actionListener);
        upgradebt
                .setActionCommand(InstallationControlChooseInstallType.CMD_INSTALL_UPGRADE);
        upgradebt.setFont(upgradebt.getFont().deriveFont(Font.BOLD, 12f));

        btg.add(installbt);
        btg.add(updatebt);
        btg.add(upgradebt);
        // emptybt belongs to the same group so that selecting it can clear the visible selection;
        // it is never shown.
        btg.add(emptybt);

        buttonpan.add(installbt, CC.xy(2, 2));
        buttonpan.add(installDesc, CC.xy(2, 3));

        buttonpan.add(updatebt, CC.xy(2, 5));
        buttonpan.add(updateDesc, CC.xy(2, 6));

        buttonpan.add(upgradebt, CC.xy(2, 8));
        buttonpan.add(upgradeDesc, CC.xy(2, 9));

        // Everything starts disabled; enableInstallButtons then enables only the types that fit
        // the installed products.
        installbt.setEnabled(false);
        updatebt.setEnabled(false);
        upgradebt.setEnabled(false);
        emptybt.setEnabled(true);
        emptybt.setVisible(false);

        String headchosen = Language.getString(
                "ControlChooseInstallType.preinstalled.data.head");
        String headsysdata = Language.getString(
                "ControlChooseInstallType.system.data.head");
        String headIeffectUser = Language.getString(
                "ControlChooseInstallType.user.ieffect.head");

        // Must run after the product list is loaded and after the buttons have been disabled.
        enableInstallButtons();

        buttonpan.setBorder(ConstantsGui.getContentBorder(headchosen));
        iversion.setBorder(ConstantsGui.getContentBorder(headsysdata));
        pnlIeffectUser.setBorder(ConstantsGui.getContentBorder(headIeffectUser));

        inhaltpan.add(header, CC.xyw(2, 2, 2, "left,top"));
        inhaltpan.add(buttonpan, CC.xywh(2, 4, 1, 2, "fill,fill"));
        inhaltpan.add(iversion, CC.xywh(3, 4, 1, 1, "fill,fill"));
        inhaltpan.add(pnlIeffectUser, CC.xywh(3, 5, 1, 1, "fill,bottom"));
        inhaltpan.add(applyIeffectDatabt, CC.xyw(2, 7, 2));

        guiBody.setDefaultData();
        guiBody.add(inhaltpan);
    }

    /**
     * Method to add checkbox that is visible only when active product is
     * upgradable.
     */
    private void createApplyIeffectDataButton() {
        applyIeffectDatabt.setText(Language.getString("ControlChooseInstallType.ieffect.applydata.button"));
        applyIeffectDatabt.setToolTipText(Language.getString("ControlChooseInstallType.ieffect.applydata.tooltip"));
        applyIeffectDatabt.setOpaque(false);
        applyIeffectDatabt.setEnabled(false);
        applyIeffectDatabt.setVisible(false);
        // The checkbox action only marks or unmarks labels and does not change the radio
        // selection.
        applyIeffectDatabt.addActionListener(action -> toggleApplyIeffectData());
    }

    /**
     * Overrides super method to restore the data after the controller has
     * been used.
     */
    @Override
    public void restoreData() {
        InstallType instType = userValues.getInstallType();

        // Nothing was chosen before, so the view keeps its defaults.
        if (instType == null) {
            return;
        }

        // Replays the choice and runs the environment checks again; if they fail, no type is
        // selected and Next stays disabled.
        if (!markAffectedProducts(instType)) {
            return;
        }

        // Each branch re-selects only when its button is enabled for the current system state.
        if (instType == InstallType.NEW && installbt.isEnabled()) {
            installbt.setSelected(true);
            enableApplyData();

            if (userValues.isDataApplied()) {
                applyIeffectDatabt.setSelected(true);
            }
        } else if (instType == InstallType.UPDATE && updatebt.isEnabled()) {
            updatebt.setSelected(true);
            // Calls the mark method again, which unmarks and marks once more, leaving one marked
            // label.
            markUpdatingProduct();
            guiTail.getNext().setEnabled(true);
        } else if (instType == InstallType.UPGRADE && upgradebt.isEnabled()) {
            upgradebt.setSelected(true);
            markUpgradingProduct();
            guiTail.getNext().setEnabled(true);
        }

        // A stored password also restores the placeholder text if it held one.
        final String ieffectPassword = userValues.getVar("%password%");
        if (ieffectPassword != null) {
            txtPassword1.setText(ieffectPassword);
            txtPassword2.setText(ieffectPassword);
        }

        // NEW enables Next only through the password check, as typing does.
        if (instType == InstallType.NEW && installbt.isEnabled()) {
            enableNextIfPasswordValid();
        }
    }

    /**
     * Constructor for a new controller.
     *
     * @param guimain
     *            the mainwindow of this app, contains the contente areas.
     */
    public InstallationControlChooseInstallType(final GuiMain guimain,
            final InstallerValues values) {
        this.guiBanner = guimain.getGuiHead();
        this.guiBody = guimain.getGuiBody();
        this.guiTail = guimain.getGuiTail();
        this.ibmsrv = values.getSystemConnection();
        this.userValues = values;
        actionListener = new ChooseInstallTypeListener(this);
    }

    /**
     * Set focus to updatebt if it is enabled, otherwise to installbt.
     * Both cannot be enabled at the same time.
     */
    public void setFocus() {
        // enableInstallbt and enableUpdatebt decide on opposite results of the same check, so at
        // most one of the two is enabled.
        if (updatebt.isEnabled()) {
            updatebt.requestFocus();
        } else {
            installbt.requestFocus();
        }
    }

    /**
     * Enables all components in {@code pnlIeffectUser} if {@code enabled} is
     * {@code true} and the user {@code IEFFECT} does not exist.
     * @param enabled true if the panel may be enabled
     */
    private void setPanelIeffectUserEnabled(final boolean enabled) {
        // The panel stays disabled when enabled is false, when IEFFECT exists, or when the lookup
        // throws.
        boolean doEnable = false;

        if (enabled) {
            try {
                User user = new User(ibmsrv, "IEFFECT");

                if (user.exists()) {
                    txtPassword1.setText(EXISTING_PASSWORD);
                    txtPassword2.setText(EXISTING_PASSWORD);
                } else {
                    doEnable = true;
                    // Clears only the placeholder, so a password the user typed is kept.
                    if (EXISTING_PASSWORD.equals(txtPassword1.getText())) {
                        txtPassword1.setText("");
                        txtPassword2.setText("");
                    }
                }
            } catch (Exception exc) {
                LOG.error("Error in setPanelIeffectUserEnabled should not happen", exc);
            }
        }

        pnlIeffectUser.setEnabled(doEnable);

        for (Component c : pnlIeffectUser.getComponents()) {
            c.setEnabled(doEnable);
        }
    }

    public void setNextEnabled(boolean enabled) {
        guiTail.getNext().setEnabled(enabled);
    }

    public void enableNextIfPasswordValid() {
        // Comparing the char arrays avoids building strings; an empty first field is never valid.
        boolean isValid = txtPassword1.getPassword().length > 0
                && Arrays.equals(txtPassword1.getPassword(), txtPassword2.getPassword());

        if (isValid) {
            // The password is stored as a String taken from getText; the placeholder can be stored
            // this way as well.
            userValues.addVar("%password%", txtPassword1.getText());
            setNextEnabled(true);
        } else {
            // An empty value overwrites any earlier valid password whenever the fields stop
            // matching.
            userValues.addVar("%password%", "");
            setNextEnabled(false);
        }
    }
}

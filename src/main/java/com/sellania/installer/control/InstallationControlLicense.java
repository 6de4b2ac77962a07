package com.sellania.installer.control;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.language.Language;
import com.sellania.installer.listeners.SelectLicenseListener;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Controlling the installation progress for the license selection panel
 *
 */
public class InstallationControlLicense extends AbstractControl {

    private static final Logger LOG = LoggerFactory.getLogger(InstallationControlLicense.class);

    private GuiMain guiMain;
    private GuiBanner guiHead;
    private GuiInstallContent guiBody;
    private GuiTail guiTail;

    private String licenceFile;
    private JLabel lblCurLicense;
    private JScrollPane licensePane;
    private JCheckBox cbxLicense;
    private InstallerValues userValues;

    /**
     * Constructor of the Installation-Control for the License-Panel
     *
     * @param userVals user values from previous steps
     * @param guimain the root panel
     * @param license the license file
     */
    public InstallationControlLicense(final InstallerValues userVals, final GuiMain guimain, final String license) {
        guiMain = guimain;
        guiHead = guimain.getGuiHead();
        guiBody = guimain.getGuiBody();
        guiTail = guimain.getGuiTail();
        this.licenceFile = license;
        userValues = userVals;
        // init() builds the widgets, so every field that setDefaultData, restoreData and setFocus
        // use is set only once the constructor returns.
        init();
    }

    /**
     * set the texts for the banner
     */
    private void setBannerValues() {
        guiHead.getDescriptionHead().setText(Language.getString("ControlLicense.description.head")); // NOI18N
        guiHead.getDescriptionbody().setText(Language.getString("ControlLicense.description.body")); // NOI18N        
    }

    /**
     * Load a license file to show from resources
     *
     * @return the license file
     */
    private String loadLicense() {

        // The license is read as UTF-8 regardless of the platform default charset, so non-ASCII
        // license text shows the same on every system.
        try (final InputStream stream = Utils.loadFile(licenceFile); BufferedReader br = new BufferedReader(new InputStreamReader(stream, "utf-8"))) {
            final StringBuilder lizenz = new StringBuilder();
            String line = null;
            // Each line is appended with a trailing newline, so a three-line file yields text
            // ending in "\n" even if the file's last line had none.
            do {
                line = br.readLine();
                if (line != null) {
                    lizenz.append(line + "\n");
                }
            } while (line != null);
            LOG.info("Loaded license file: " + licenceFile);
            return lizenz.toString();
        } catch (IOException e) {
            LOG.error("Error reading license file: " + licenceFile, e);
            // On a read failure the exception message is shown in the license pane instead of the
            // text, so the step still opens but the user sees the error.
            return e.getLocalizedMessage(); // caught a read exception. return the exception message.
        }
    }

    /**
     * Create the panel with select user license check box
     *
     * @return JPanel the panel with the check box
     */
    private JPanel createInputPanel() {
        // Layout the input panel
        final JPanel pnlInput = new JPanel(new GridBagLayout());

        // The Panel background will be the same background of license info box
        pnlInput.setOpaque(false);

        final GridBagConstraints constrains = new GridBagConstraints();
        constrains.anchor = GridBagConstraints.WEST;

        final JLabel lblBoxLicense = new JLabel(Language.getString("ControlLicense.license.button.label"));     // NOI18N
        cbxLicense = new JCheckBox(Language.getString("ControlLicense.license.button.yes"));                         // NOI18N
        // The accept box starts disabled; the scroll listener in createLicensePanel enables it
        // once the user reaches the end of the license.
        cbxLicense.setEnabled(false);
        cbxLicense.setOpaque(false);
        // Checking or unchecking keeps the agreement flag and the Next button in step, so Next is
        // enabled exactly while the box is selected.
        cbxLicense.addActionListener((ActionEvent e) -> {
            JCheckBox srcBT = (JCheckBox) e.getSource();
            if (srcBT.isSelected()) {
                userValues.agreeLicence(true);
                guiTail.getNext().setEnabled(true);
            } else {
                userValues.agreeLicence(false);
                guiTail.getNext().setEnabled(false);
            }
        });
        constrains.gridx = 0;
        constrains.gridy = 0;
        pnlInput.add(lblBoxLicense, constrains);

        constrains.gridx = 1;
        constrains.gridy = 0;
        pnlInput.add(cbxLicense, constrains);

        // LicenseFilePart
        final JLabel lblAddLicense = new JLabel(Language.getString("ControlLicense.license.file.label"));             // NOI18N
        final JButton btnAddLicense = new JButton(Language.getString("ControlLicense.license.file.button"));         // NOI18N
        lblCurLicense = new JLabel(Language.getString("ControlLicense.license.file.none"));                          // NOI18N

        constrains.gridx = 0;
        constrains.gridy = 1;
        pnlInput.add(lblAddLicense, constrains);

        constrains.gridx = 1;
        constrains.gridy = 1;
        pnlInput.add(btnAddLicense, constrains);

        constrains.gridx = 0;
        constrains.gridy = 2;
        // The path label spans both grid columns with extra horizontal padding, because a selected
        // file path is usually wider than either column.
        constrains.ipadx = 30;
        constrains.gridwidth = 2;
        pnlInput.add(lblCurLicense, constrains);

        // Add action listener to the license file button
        btnAddLicense.addActionListener(new SelectLicenseListener(this));

        return pnlInput;

    }

    /**
     * Create the panel with select license for the user
     *
     * @return Panel with the select licensePath for the user
     */
    private Component createLicensePanel() {
        // first load the license file from resources and then set
        licenceFile = Language.getString("ControlLicense.license.licenseFile");
        // The pane is created as HTML, so the license file is rendered as markup, and the newlines
        // added by loadLicense do not break lines on their own.
        final JEditorPane licenceField = new JEditorPane("text/html", loadLicense());
        // Moving the caret to 0 keeps the pane from scrolling to the end of the inserted text,
        // which would otherwise enable the accept box right away.
        licenceField.setCaretPosition(0);
        licenceField.setEditable(false);
        licenceField.setEnabled(true);
        licenceField.putClientProperty("Synthetica.opaque", Boolean.FALSE);
        licensePane = new JScrollPane(licenceField);
        // Sizes scale with ConstantsGui.ZOOM; with a zoom of 1.5 the pane asks for 840 x 375
        // pixels.
        int width = (int) (560F * ConstantsGui.ZOOM);
        int height = (int) (250F * ConstantsGui.ZOOM);
        licensePane.setPreferredSize(new Dimension(width, height));
        licensePane.getVerticalScrollBar().setValue(0);

        licensePane.getVerticalScrollBar().addAdjustmentListener((AdjustmentEvent e) -> {
            final JScrollBar jsb = (JScrollBar) e.getSource();
            // The box counts as read when value plus the scroll bar's component height reaches the
            // maximum. The null check guards against events fired before createInputPanel has
            // built the box, since this panel is created first.
            if ((jsb.getValue() >= (jsb.getMaximum() - jsb.getHeight())) && (cbxLicense != null)) {
                cbxLicense.setEnabled(true);
                // Once enabled, the box is never disabled again by scrolling back up.
                cbxLicense.requestFocus();
            }
        });
        return licensePane;
    }

    /**
     * Initiate the license screen view.
     */
    private void init() {

        final JPanel pnlMain = new JPanel(new FormLayout(
                "fill:40px:grow,fill:pref:grow,fill:10px:grow",
                "fill:30px:none,fill:pref:grow,fill:10px:grow"));

        int width = (int) (600F * ConstantsGui.ZOOM);
        int height = (int) (450F * ConstantsGui.ZOOM);

        pnlMain.setPreferredSize(new Dimension(width, height));
        // The license panel must be built before the input panel. The listener tolerates a null
        // cbxLicense, but hasOldValues and setDefaultData expect both panels to exist.
        pnlMain.add(createLicensePanel(), CC.xy(2, 2));
        pnlMain.add(createInputPanel(), CC.xy(2, 3, "left,top"));

        guiBody.setDefaultData();
        guiBody.add(pnlMain);
    }

    @Override
    public void setDefaultData() {
        setBannerValues();
        // When the user returns to this step after agreeing earlier, the box and both navigation
        // buttons are enabled again without making the user scroll a second time.
        if (hasOldValues()) {
            cbxLicense.setEnabled(true);
            cbxLicense.setSelected(true);
            guiTail.getNext().setEnabled(true);
            guiTail.getPrev().setEnabled(true);
        }
    }

    /*
    * Check for existing data to display.
    */
    public boolean hasOldValues() {
        return userValues.licenceAgreed();
    }

    /**
     * restore licence file path.
     */
    @Override
    public void restoreData() {
        Path licensePath = userValues.getLicenseFile();
        if (licensePath != null) {
            lblCurLicense.setText(licensePath.toString());
        }
    }

    /**
     * Sets the licencePath field, from the file selection dialogue.
     *
     * @param filePath Path to the local file on disk
     */
    public void setLicenseFile(final Path filePath) {
        userValues.setLicenseFile(filePath);
        LOG.info("User selected license file [{}]", filePath);
        // filePath must not be null here, because the label text is built from it directly.
        lblCurLicense.setText(filePath.toString());
    }

    public GuiMain getGuiMain() {
        return guiMain;
    }

    public void setFocus() {
        licensePane.getVerticalScrollBar().requestFocus();
    }
}

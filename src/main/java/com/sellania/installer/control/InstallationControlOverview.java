/*
 * Builds the installer's summary page before installation starts. It fills the banner text, adds a
 * bold title to the body, and adds a bordered panel with the connection and system-check details.
 * Below that it adds a scrollable panel listing the chosen settings, then renames the tail's next
 * button to install. setDefaultData sets the order: setBodyData gives the body a fresh layout, and
 * setPersonalData and setInstallationData each append rows to it and place their panel in its last
 * row. setInstallationData sizes its key column from the labels setPersonalData collected, so it
 * must run second. All values come from the shared InstallerValues and the system connection taken
 * from it at construction.
 */
package com.sellania.installer.control;

import com.ibm.as400.access.AS400;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.module.Module;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationControlOverview extends AbstractControl {

	private static final Logger LOG = LoggerFactory.getLogger(InstallationControlOverview.class);
	private GuiBanner gb;
	private GuiInstallContent gbod;
	private GuiTail gt;
	private InstallerValues userValues;
	private AS400 ibm;

	private JPanel personalPanel = new JPanel();
	private JPanel installationPanel = new JPanel();
	/**
	 * Filled by setPersonalData; setInstallationData reads the widest of these labels to size its
	 * own key column, so both panels line up.
	 */
	private ArrayList<JLabel> personalKeyLabels = new ArrayList<JLabel>();
	private ArrayList<JLabel> personalValueLabels = new ArrayList<JLabel>();
	private ArrayList<JLabel> installationKeyLabels = new ArrayList<JLabel>();
	private ArrayList<JLabel> installationValueLabels = new ArrayList<JLabel>();

	/**
	 * Keeps references to the banner, body and tail of the main window, plus the values object.
	 * The connection is read once here, and setPersonalData uses this stored reference for the
	 * server name and user.
	 */
	public InstallationControlOverview(GuiMain gmain, InstallerValues iv) {
		LOG.trace("Create InstallationControlOverview");
		gb = gmain.getGuiHead();
		gbod = gmain.getGuiBody();
		gt = gmain.getGuiTail();
		userValues = iv;
		ibm = iv.getSystemConnection();

	}

	@Override
	public void setDefaultData() {
		setHeaderData();
		setBodyData();
		setPersonalData();
		setInstallationData();
		// The next button now starts the installation, so its text and its Alt mnemonic are
		// changed to match.
		gt.getNext().setText(Language.getString("ControlInstallationOverview.button.install"));
		gt.getNext().setMnemonic(KeyEvent.VK_I);
	}

	@Override
	public void restoreData() {

	}

	private void setInstallationData() {
		String header = Language.getString("ControlInstallationOverview.overview.installation.header");
		String installationType = userValues.getInstallType().getVariableName().toUpperCase();

		// Takes the widest preferred width among the personal key labels, e.g. widths 90, 120 and
		// 150 give 150. If the list is empty, the width stays 0.
		int keyLabWidth = 0;
		for (JLabel curLab : personalKeyLabels) {
			if (curLab.getPreferredSize().width > keyLabWidth)
				keyLabWidth = curLab.getPreferredSize().width;
		}
		String chosenModules = "";
		// Sorts a copy of the map's keys so modules appear in id order; this is plain string
		// order, so "10" sorts before "9".
		List<String> modul_ids = new ArrayList<String>(userValues.getSelectedModules().keySet());
		Collections.sort(modul_ids);
		for (String id : modul_ids) {
			Module curmod = userValues.getSelectedModules().get(id);
			chosenModules = chosenModules + curmod.getModuleName() + "(" + id + ")" + "<br/>";
		}

		String chosenSecLangs = "";

		for (String seclangid : userValues.getSecondaryLanguages()) {

			// The primary language is skipped so it is not shown twice. For example, secondaries
			// DE, EN, FR with primary EN give "DE, FR".
			if (seclangid.equals(userValues.getVar("%primary_language%")))
				continue;

			if (chosenSecLangs.length() > 0)
				chosenSecLangs += ", ";

			chosenSecLangs += seclangid;
		}

		// An empty result shows the same "none" text the personal panel uses for products.
		if (chosenSecLangs.length() == 0) {
			chosenSecLangs = Language.getString("ControlInstallationOverview.overview.personal.existing.ieffect.none");
		}

		// Columns are a 20px margin, the key column, a 20px gap, a growing value column and a 20px
		// margin. The value column gets 560 minus the key width minus 100, so a 150px key column
		// gives 310px. The layout starts with one 10px padding row.
		FormLayout installationLayout = new FormLayout("fill:20px,fill:" + keyLabWidth + "px,fill:20px,fill:"
				+ (560 - (keyLabWidth + 100)) + "px" + ":grow,fill:20px",
				"fill:10px");
		installationPanel.setLayout(installationLayout);
		// Fixed 25px rows are used for one-line values; the pref row is kept for the module list,
		// whose height depends on the number of modules.
		RowSpec row = RowSpec.decode("fill:25px");
		RowSpec prefrow = RowSpec.decode("fill:pref");
		// rowCnt always holds the index of the last row. Each step appends a row, then increments,
		// so the first pair lands in row 2 under the padding row.
		int rowCnt = 1;

		JLabel keylabel;
		JLabel valueLabel;
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(Language.getString("ControlInstallationOverview.overview.installation.ieffect.version"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(userValues.getSoftwareVersion());
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(Language.getString("ControlInstallationOverview.overview.installation.type"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(installationType);
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.licence"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.licence.accepted"));
		valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD));
		valueLabel.setForeground(ConstantsGui.COLOR_STATE_OK);
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.primarylanguage"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(userValues.getVar("%primary_language%"));
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.secondarylanguage"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(chosenSecLangs);
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(
				Language.getString("ControlInstallationOverview.overview.installation.destination.system.library"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(userValues.getVar("%sys_lib%"));
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(
				Language.getString("ControlInstallationOverview.overview.installation.destination.application.library"));
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(userValues.getVar("%application_schema%"));
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(
				Language.getString("ControlInstallationOverview.overview.installation.destination.aspDevice"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(userValues.getVar("%application_device%"));
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(
				Language.getString("ControlInstallationOverview.overview.installation.temporary.folder"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel(userValues.getTempInstallPath());
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		installationLayout.appendRow(row);
		rowCnt++;

		keylabel = new JLabel(
				Language.getString("ControlInstallationOverview.overview.installation.temporary.library"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel("IEFFTEMP");
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));
		// The row appended here holds the module list, so it uses the pref height instead of 25px
		// and grows with the list.
		installationLayout.appendRow(prefrow);
		rowCnt++;


		keylabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.selectedmodules"));
		installationKeyLabels.add(keylabel);
		installationPanel.add(keylabel, CC.xy(2, rowCnt, "left,top"));
		valueLabel = new JLabel("<html>" + chosenModules);
		installationValueLabels.add(valueLabel);
		installationPanel.add(valueLabel, CC.xy(4, rowCnt, "left,top"));

		// scrollable installation panel
		int spWidth = (int) (560 * ConstantsGui.ZOOM);
		// Viewport size is 560 by 200 scaled by the GUI zoom. The 25px scroll increments match the
		// fixed row height, so one step moves about one entry.
		int spHeight = (int) (200 * ConstantsGui.ZOOM);
		JScrollPane installationScroll = new JScrollPane();
		installationScroll.setPreferredSize(new Dimension(spWidth, spHeight));
		installationScroll.getVerticalScrollBar().setBlockIncrement(25);
		installationScroll.getVerticalScrollBar().setUnitIncrement(25);

		installationScroll.setBorder(ConstantsGui.getContentBorder(header));

		installationScroll.setViewportView(installationPanel);
		((FormLayout) gbod.getLayout()).appendRow(RowSpec.decode("fill:pref"));
		gbod.add(installationScroll, CC.xy(2, ((FormLayout) gbod.getLayout()).getRowCount(), "left,fill"));


	}

	private void setPersonalData() {
		String header = Language.getString("ControlInstallationOverview.overview.personal.header");
		personalPanel.setBorder(ConstantsGui.getContentBorder(header));
		personalPanel.setOpaque(false);

		String personalServerName = ibm.getSystemName();
		String personalServerUser = ibm.getUserId();

		// Fixed grid: label pairs sit in rows 2, 4, 6 and 8, separated by 10px rows. Keys go in
		// column 2 and values in column 4.
		FormLayout personalLayout = new FormLayout("fill:20px,fill:pref,fill:20px,fill:pref:grow,fill:20px",
				/* rows */"fill:10px,fill:pref,fill:10px,fill:pref,fill:10px,fill:pref"
						+ ",fill:10px,fill:pref,fill:10px");

		personalPanel.setLayout(personalLayout);

		JLabel keyLabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.server.name"));
		personalKeyLabels.add(keyLabel);
		personalPanel.add(keyLabel, CC.xy(2, 2, "left,top"));
		JLabel valueLabel = new JLabel(personalServerName);
		personalValueLabels.add(valueLabel);
		personalPanel.add(valueLabel, CC.xy(4, 2, "left,top"));

		keyLabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.server.username"));
		personalKeyLabels.add(keyLabel);
		personalPanel.add(keyLabel, CC.xy(2, 4, "left,top"));
		valueLabel = new JLabel(personalServerUser);
		personalValueLabels.add(valueLabel);
		personalPanel.add(valueLabel, CC.xy(4, 4, "left,top"));

		String existingIeffects = "";

		int cnt = 0;
		// Joins the product keys with ", ". The counter is compared with the map size so no
		// separator follows the last key, e.g. two keys give "A, B".
		for (String release : userValues.getIeffectProducts(false).keySet()) {
			existingIeffects += release;
			cnt++;
			if (cnt < userValues.getIeffectProducts(false).size())
				existingIeffects += ", ";
		}
		if (existingIeffects.length() == 0) {
			existingIeffects = Language
					.getString("ControlInstallationOverview.overview.personal.existing.ieffect.none");
		}

		keyLabel = new JLabel(Language.getString("ControlInstallationOverview.overview.personal.existing.ieffect"));
		personalKeyLabels.add(keyLabel);
		personalPanel.add(keyLabel, CC.xy(2, 6, "left,top"));
		valueLabel = new JLabel(existingIeffects);
		personalValueLabels.add(valueLabel);
		personalPanel.add(valueLabel, CC.xy(4, 6, "left,top"));

		// Row 8 holds the system-check result; showRequirementsInfo puts the key at x and the
		// value two columns right, matching columns 2 and 4.
		this.showRequirementsInfo(2, 8);



		((FormLayout) gbod.getLayout()).appendRow(RowSpec.decode("fill:pref"));
		gbod.add(personalPanel, CC.xy(2, ((FormLayout) gbod.getLayout()).getRowCount(), "fill,fill"));
		((FormLayout) gbod.getLayout()).appendRow(RowSpec.decode("fill:10px"));
	}

	/**
	 * Shows the system-check result in the personal panel's grid at the given cell, using colour
	 * and key text that depend on whether the check passed. These labels are not added to
	 * personalKeyLabels, so they do not affect the width used by setInstallationData.
	 */
	private void showRequirementsInfo(int x, int y) {
		if (userValues.systemCheckPassed()) {
			JLabel passedLabel = new JLabel(
					Language.getString("ControlInstallationOverview.overview.personal.requirements.passed"));
			passedLabel.setForeground(ConstantsGui.COLOR_STATE_OK);
			// Builds a bold font with the label's current font name and size.
			passedLabel.setFont(new Font(passedLabel.getFont().getFontName(), Font.BOLD, passedLabel.getFont().getSize()));
			personalPanel.add(new JLabel(Language.getString("ControlInstallationOverview.overview.personal.requirements")), CC.xy(x, y, "left,top"));
			personalPanel.add(passedLabel, CC.xy(x + 2, y, "left,top"));

		} else {
			JLabel passedLabel = new JLabel(
					Language.getString("ControlInstallationOverview.overview.personal.requirements.error"));
			passedLabel.setForeground(ConstantsGui.COLOR_STATE_ERROR);
			passedLabel.setFont(new Font(passedLabel.getFont().getFontName(), Font.BOLD, passedLabel.getFont().getSize()));
			personalPanel.add(new JLabel(Language.getString("ControlInstallationOverview.overview.personal.requirements.label")), CC.xy(x, y, "left,top"));
			personalPanel.add(passedLabel, CC.xy(x + 2, y, "left,top"));
		}

	}

	private void setBodyData() {
		JLabel overviewDescription = new JLabel();
		overviewDescription.setText(Language.getString("ControlInstallationOverview.header"));
		overviewDescription.setFont(overviewDescription.getFont().deriveFont(Font.BOLD, 17f));
		// Replaces the body layout with three columns and no rows. Every later row is appended, so
		// each caller finds its target through getRowCount.
		gbod.setLayout(new FormLayout("fill:40px,fill:pref:grow,fill:50px"));
		((FormLayout) gbod.getLayout()).appendRow(RowSpec.decode("fill:30px"));
		((FormLayout) gbod.getLayout()).appendRow(RowSpec.decode("fill:pref"));
		// The spacer row is row 1, so the title lands in row 2, the last row.
		gbod.add(overviewDescription, CC.xy(2, ((FormLayout) gbod.getLayout()).getRowCount(), "left,top"));
	}

	private void setHeaderData() {
		gb.getDescriptionHead().setText(Language.getString("ControlInstallationOverview.description.head"));
		gb.getDescriptionbody().setText(Language.getString("ControlInstallationOverview.description.body"));
	}

	/**
	 * Gives keyboard focus to the button that now reads install, so it can be pressed straight
	 * from the keyboard.
	 */
	public void setFocus() {
		gt.getNext().requestFocus();
	}

}

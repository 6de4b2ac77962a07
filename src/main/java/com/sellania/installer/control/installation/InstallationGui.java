/*
 * Builds and drives the installation screen inside the shared GuiMain window. setDefaultData sets
 * the head texts and hides Next and Prev. It wires Abort to a confirm-then-abort listener, then
 * installs a FormLayout and places the header, the progress labels, the overall bar and the
 * scrolling command window into its cells. The update and scroll methods work on components
 * created there, so they need setDefaultData to have run first. showLogAndFinishButton switches
 * the screen to its end state: Next opens the log file, and Abort becomes a Finish button that
 * ends the JVM.
 */
package com.sellania.installer.control.installation;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.language.Language;
import com.sellania.installer.listeners.LogfileViewListener;
import com.sellania.installer.listeners.UserExitListener;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;
import com.sellania.installer.util.command.CommandWindow;
import com.sellania.installer.view.GuiMain;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the graphical user interface for the installation.
 */
public class InstallationGui extends AbstractControl
{
    private static final Logger LOG = LoggerFactory.getLogger(InstallationGui.class);
    /**
     * GUIInstallation starts and finishes the installation.
     */
    private Installation installation;

    /**
     * GUI main is the object for the installation window.
     */
    private GuiMain guiMain;

    /**
     * User values are the configured values for the installation.
     */
    private InstallerValues userValues;

    /**
     * Header shows which installation type in which R/3 system will be
     * installed.
     */
    private JLabel header;

    /**
     * InfoWindow shows the installation progress.
     */
    private CommandWindow infoWindow;

    /**
     * Is the scroll pane for the editor.
     */
    private JScrollPane editorScrollPane;

    /**
     * Displays the total installation progress.
     */
    private JLabel overallProgressLabel;
    /**
     * The prefix is kept apart from the label so updateOverallText can rebuild the text as prefix
     * plus new text, instead of appending to the previous text.
     */
    private String overallPreText = Language.getString("ControlInstallation.process.allover");

    /**
     * Displays the current progress e.g. 'file 2 from 6'.
     */
    private JLabel currentProgressLabel;
    /**
     * This is the prefix that updateCurrentText puts in front of every new current-progress text.
     */
    private String currentPreText = Language.getString("ControlInstallation.process.current");

    /**
     * Listener to view the log file.
     */
    private LogfileViewListener logviewListener;
    
    /**
     * Listener to abort the installation.
     */
    private ActionListener abortListener;

    /**
     * Constructor keeps the references of the installation and creates the
     * info window.
     *
     * @param installation is the object which handles the installation process
     */
    public InstallationGui(Installation installation)
    {
        this.installation = installation;
        this.guiMain = installation.getApplication().getGuiMain();
        this.userValues = installation.getApplication().getValues();

        // The constructor only stores references and creates the command window. All Swing
        // components are added to the body later, in setDefaultData.
        this.infoWindow = new CommandWindow();
    }

    private void setHeader()
    {
        // The type gets a leading '*' and both parts are upper-cased. For example, variable name
        // "abc" and system "x1" reach the header text as "*ABC" and "X1".
        String type = "*" + this.userValues.getInstallType().getVariableName().toUpperCase();
        String system = this.userValues.getSystemConnection().getSystemName().toUpperCase();

        this.header = new JLabel(Language.getString("ControlInstallation.header", type, system));

        Font font = this.header.getFont();
        this.header.setFont(font.deriveFont(Font.BOLD));

        // Column 2 is the growing middle column, and row 2 is the 25px row of the layout installed
        // by createContentWindow.
        guiMain.getGuiBody().add(this.header, CC.xy(2, 2, "left,center"));
    }

    @Override
    public void setDefaultData()
    {
        String headText = Language.getString("ControlInstallation.description.head");
        String bodyText = Language.getString("ControlInstallation.description.body");

        this.guiMain.getGuiHead().getDescriptionHead().setText(headText);
        this.guiMain.getGuiHead().getDescriptionbody().setText(bodyText);

        logviewListener = new LogfileViewListener(this.userValues, guiMain);

        // Only a YES answer to the exit warning aborts the installation. Any other choice leaves
        // the listener doing nothing.
        abortListener = event ->
        {
            int choice = UserExitListener.showExitWarning(guiMain.getRootPane().getTopLevelAncestor(), false);
            if (JOptionPane.YES_OPTION == choice)
            {
                abortInstallation();
            }
        };

        // Next is hidden for now. showLogAndFinishButton later reuses it as the log-file button.
        this.guiMain.getGuiTail().getNext().setVisible(false);
        this.guiMain.getGuiTail().getPrev().setVisible(false);
        // The listener is kept in a field so showLogAndFinishButton can detach it when Abort
        // becomes Finish.
        this.guiMain.getGuiTail().getAbort().addActionListener(this.abortListener);
        this.guiMain.getGuiTail().getAbort().setFocusable(false);

        // we need mnemonic for abort and finish button
        setMnemonic();

        // createContentWindow must run before setHeader, setProgressBars and setCommandWindow,
        // because their CC.xy cells index into the FormLayout it installs on the body.
        logVariables();
        createContentWindow();
        setHeader();
        setProgressBars();
        setCommandWindow();
    }

    private void logVariables()
    {
        LOG.info("Collected Variables:");
        for(Map.Entry<String, String> entry : this.userValues.getVars().entrySet())
        {
            LOG.info("  {} = {}", Utils.fillRight(entry.getKey(), 30), entry.getValue());
        }
    }

    private void setCommandWindow()
    {
        this.editorScrollPane = new JScrollPane(this.infoWindow.getWindow(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Size scales with ConstantsGui.ZOOM, and the int cast cuts off fractions. For example, a
        // zoom of 1.5 gives 810 x 375.
        int spWidth = (int) (540.0f * ConstantsGui.ZOOM);
        int spHeight = (int) (250.0f * ConstantsGui.ZOOM);
        this.editorScrollPane.setPreferredSize(new Dimension(spWidth, spHeight));
        this.editorScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        this.editorScrollPane.putClientProperty("Synthetica.opaque", Boolean.FALSE);

        // Row 4 is the only growing row (fill:pref:grow), so the command window takes all spare
        // vertical space.
        this.guiMain.getGuiBody().add(this.editorScrollPane, CC.xy(2, 4, "fill,fill"));
    }

    private void abortInstallation()
    {
        LOG.info("User has aborted the Installation");

        // The labels change before the installation is told to abort, so the user sees the waiting
        // state at once. Abort is then disabled so it cannot be requested a second time.
        updateCurrentText(Language.getString("ControlInstallation.progressmsg.waitforcommand"));
        updateOverallText(Language.getString("ControlInstallation.allprogressmsg.abortinstall"));

        this.installation.abortInstallation();
        this.guiMain.getGuiTail().getAbort().setEnabled(false);
        guiMain.requestFocus();
    }

    private void setProgressBars()
    {
        this.overallProgressLabel = new JLabel(this.overallPreText);
        this.currentProgressLabel = new JLabel(this.currentPreText);
        JProgressBar overallProgress = this.installation.getProgressBar().getOverallProgress();

        // Rows 5, 6 and 7 are 25px, 25px and 30px high: the two labels first, then the overall
        // progress bar.
        this.guiMain.getGuiBody().add(this.overallProgressLabel, CC.xy(2, 5));
        this.guiMain.getGuiBody().add(this.currentProgressLabel, CC.xy(2, 6));
        this.guiMain.getGuiBody().add(overallProgress, CC.xy(2, 7));
    }

    /**
     * Shows as progress e.g. 'file 2 from 6'.
     *
     * @param currentText is the progress text
     */
    public void updateCurrentText(String currentText)
    {
        // This needs setProgressBars to have run. Before that the label field is null and this
        // call throws a NullPointerException.
        this.currentProgressLabel.setText(this.currentPreText+currentText);
    }

    public void updateOverallText(String overallText)
    {
        this.overallProgressLabel.setText(this.overallPreText+overallText);
    }

    private void createContentWindow()
    {
        // Three columns: a 40px margin, a growing middle column holding every component, and a
        // 30px margin. Eight rows, where only row 4 grows.
        FormLayout layout = new FormLayout("fill:40px,fill:pref:grow,fill:30px",
                                           "fill:30px,fill:25px,fill:15px,fill:pref:grow,fill:25px,fill:25px,fill:30px,fill:15px");

        this.guiMain.getGuiBody().setLayout(layout);
    }

    private void setMnemonic()
    {
        // A German locale gets 'B' for Abort, and every other locale gets 'E'. Next uses 'L' in
        // both cases.
        if(Language.getLocale().getLanguage().equals("de"))
        {
            this.guiMain.getGuiTail().getAbort().setMnemonic('B');
            this.guiMain.getGuiTail().getNext().setMnemonic('L');
        }
        else
        {
            this.guiMain.getGuiTail().getAbort().setMnemonic('E');
            this.guiMain.getGuiTail().getNext().setMnemonic('L');
        }
    }

    public void scrollDown()
    {
        // Both are validated first so the preferred height and the scrollbar range include text
        // appended just before, ahead of the measuring below.
        this.infoWindow.getWindow().validate();
        this.editorScrollPane.validate();

        final int winHeight = (int) this.infoWindow.getWindow().getPreferredSize().getHeight();
        int scrollMax = this.editorScrollPane.getVerticalScrollBar().getMaximum();

        // If the content is taller than the scrollbar range, the maximum is raised so that setting
        // the value to the maximum on the next line reaches the end of the text.
        if(winHeight > scrollMax)
        {
            this.editorScrollPane.getVerticalScrollBar().setMaximum(winHeight);
        }
        this.editorScrollPane.getVerticalScrollBar().setValue(this.editorScrollPane.getVerticalScrollBar().getMaximum());

    }

    public void setFocus()
    {
        this.guiMain.getGuiTail().getAbort().requestFocus();
    }

    @Override
    public void restoreData()
    {
        //Nothing to restore
    }

    public CommandWindow getInfoWindow()
    {
        return this.infoWindow;
    }

    public void showLogAndFinishButton()
    {
        // The help browser's step map must contain ID "11", since HelpBrowser.setStep uses the
        // looked-up step directly.
        installation.getApplication().getHelpBrowser().setStep("11");
        this.guiMain.getGuiTail().getNext().setText(Language.getString("GuiTail.logfile"));
        // logviewListener is created in setDefaultData, so that method must have run before this
        // one.
        this.guiMain.getGuiTail().getNext().addActionListener(this.logviewListener);
        this.guiMain.getGuiTail().getNext().setVisible(true);
        this.guiMain.getGuiTail().getNext().setEnabled(true);
        this.guiMain.getGuiTail().getNext().setMnemonic('L');
        // After the default exit listener is removed and EXIT_ON_CLOSE is set, closing the window
        // ends the application with no further prompt.
        this.guiMain.removeWindowListener(installation.getApplication().getDefaultExit());
        this.guiMain.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // The confirm-and-abort listener is detached first, so Finish only carries the action that
        // calls System.exit.
        this.guiMain.getGuiTail().getAbort().removeActionListener(this.abortListener);
        this.guiMain.getGuiTail().getAbort().addActionListener((ActionEvent e) -> System.exit(0));
        this.guiMain.getGuiTail().getAbort().setText(Language.getString("GuiTail.finish"));
        this.guiMain.getGuiTail().getAbort().setMnemonic('E');
        this.guiMain.getGuiTail().getAbort().setEnabled(true);
        // Setting Finish as the default button lets Enter trigger it.
        this.guiMain.getRootPane().setDefaultButton(guiMain.getGuiTail().getAbort());
    }
}

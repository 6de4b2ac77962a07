/*
 * Builds the installer page that lists system requirements and, for update installs, the jobs and
 * subsystems holding locks, then decides whether Next may be used. setDefaultData runs the
 * requirement check, builds the table and result panel, and for non-new installs outside
 * system-check-only mode starts the SystemCheckDaemon it gave this object. All rows sit in the
 * shared list trows: requirement rows are added once, while loadLockResult and checkSubsystem swap
 * out their own lock rows, which refreshTableModel appends back. Four flags (requirements, job
 * locks, subsystem locks, CCSID) feed showTotalResult for the stored overall result and message,
 * and refresh for Next and the force checkbox.
 */
package com.sellania.installer.control;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobCCSID;
import com.ibm.as400.access.Subsystem;
import com.ibm.as400.access.SystemValue;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.control.systemcheck.EndJobListener;
import com.sellania.installer.control.systemcheck.JobChecker;
import com.sellania.installer.control.systemcheck.RowBuilder;
import com.sellania.installer.control.systemcheck.RowIdentifierUtil;
import com.sellania.installer.control.systemcheck.SubsystemChecker;
import com.sellania.installer.control.systemcheck.SystemCheckDaemon;
import com.sellania.installer.control.systemcheck.SystemCheckTableModel;
import com.sellania.installer.control.systemcheck.SystemChecker;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.ThreadController;
import com.sellania.installer.util.Utils;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationControlSystemCheck extends AbstractControl
{
    /**
     * Type-column labels for requirement rows; CHOICE_UPPER_CASE replaces the id of a row built
     * from a choice element, and CHAR_HYPHEN fills unused type, option and release cells.
     */
    private final String GROUP_PTF = "Group PTF";
    private final String PRODUCT = "Product";
    private final String CHOICE = "Choice";
    private final String CHOICE_UPPER_CASE = "CHOICE";
    private final String PTF = "PTF";
    private final String CHAR_HYPHEN = "-";

    /**
     * Public type-column values for lock rows; the selection listener compares the selected type
     * with JOB to choose between the end-job and end-subsystem link text.
     */
    public static final String SUBSYSTEM = "Subsystem";
    public static final String JOB = "Job";

    private static final Logger LOG = LoggerFactory.getLogger(InstallationControlSystemCheck.class);

    /**
     * Fixed at construction; when true the daemon and both lock checkers stay null and refresh
     * keeps Next enabled whatever the flags say.
     */
    private final boolean isSyscheckOnly;
    private GuiInstallContent gbod;
    private GuiBanner ghead;
    private GuiTail gtail;
    private GuiMain gmain;

    private InstallerValues userValues;
    private JScrollPane tableScroll;
    private JTable requirementsTable;
    private JCheckBox forceInstall;
    /**
     * True only while the warning dialog opened by ticking forceInstall is showing; refresh then
     * treats the box as not yet ticked.
     */
    private boolean forceMessageVisible = false;
    private SystemChecker syschecker;
    private ThreadController controller;
    private SystemCheckDaemon checkDaemon;
    private SubsystemChecker sbsChecker;
    private JobChecker jobChecker;
    /**
     * Every row shown in the table, handed to SystemCheckTableModel via setTableRows. Being a
     * synchronized list, single add, addAll and removeAll calls are atomic against each other.
     */
    private List<JLabel[]> trows = Collections.synchronizedList(new ArrayList<>());
    /**
     * Rows for the current job locks, replaced as a whole by loadLockResult; loggedJobLocks holds
     * the job keys already logged as locking, so each lock is logged once when it appears and once
     * when it goes.
     */
    private List<JLabel[]> jobLocks = Collections.synchronizedList(new ArrayList<>());
    private List<String> loggedJobLocks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Subsystem counterparts of jobLocks and loggedJobLocks, maintained by checkSubsystem.
     */
    private List<JLabel[]> sbsLocks = Collections.synchronizedList(new ArrayList<>());
    private List<String> loggedSbsLocks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts true and is only ever set false, by loadSysCheckResult when a requirement without
     * warn fails or the check throws.
     */
    private boolean systemCheckPassed = true;
    /**
     * Last job-lock state that was logged; showTotalResult(true) logs only when isJobLockPassed
     * differs from it, so repeated calls log only changes.
     */
    private boolean isLockedObjectsLastResult = false;
    /**
     * Both lock flags start false, which keeps Next disabled until a lock check passes or
     * setDefaultData sets them for a new install.
     */
    private boolean isJobLockPassed = false;
    private boolean isSubsystemPassed = false;
    /**
     * Starts true and keeps its last value when runCcsidCheck throws.
     */
    private boolean isCcsidCheckPassed = true;
    /**
     * Message and icon of the result panel that showTotalResult(false) builds; lblEndLockingJob
     * gets link text and one EndJobListener when a lock row is selected.
     */
    private JLabel msg_label = new JLabel();
    private JLabel icon_label = new JLabel();
    private Icon iconOk = Utils.loadImage("images/app/icon_ok.png");
    private Icon iconError = Utils.loadImage("images/app/icon_error.png");
    private JLabel lblEndLockingJob = new JLabel();

    private void setDescription()
    {
        ghead.getDescriptionHead().setText(Language.getString("ControlSystemCheck.description.head"));
        ghead.getDescriptionbody().setText(Language.getString("ControlSystemCheck.description.body"));

    }

    public GuiTail getGuiTail()
    {
        return gtail;
    }

    /**
     * Wires the page to the main window's parts and disables Next until refresh decides otherwise.
     * The daemon and the job and subsystem checkers are created only when isSyscheckOnly is false,
     * so endJob, endSubsystem, loadLockResult and checkSubsystem need that mode.
     */
    public InstallationControlSystemCheck(GuiMain gm, InstallerValues userValues, boolean isSyscheckOnly)
    {
        this.isSyscheckOnly = isSyscheckOnly;
        gmain = gm;
        this.userValues = userValues;
        gbod = gm.getGuiBody();
        ghead = gm.getGuiHead();
        gtail = gm.getGuiTail();
        gtail.getNext().setEnabled(false);
        controller = new ThreadController(ThreadController.THREAD_RUN);
        syschecker = new SystemChecker(userValues);

        if (!isSyscheckOnly)
        {
            checkDaemon = new SystemCheckDaemon(this);
            checkDaemon.setName("System Check Deamon");
            sbsChecker = new SubsystemChecker(userValues);
            jobChecker = new JobChecker(userValues);
        }
        forceInstall = new JCheckBox(Language.getString("ControlSystemCheck.ignore.requirements"));
        // showMessageDialog is modal and runs its own event loop, so refresh tasks queued
        // meanwhile see forceMessageVisible true and leave Next alone until the dialog closes.
        // Ticking enables Next at once only when no locks remain; unticking disables it except in
        // system-check-only mode.
        forceInstall.addActionListener(event ->
        {
            JCheckBox cb = (JCheckBox) event.getSource();

            forceMessageVisible = true;
            if (cb.isSelected())
            {
                String msg = "<html>"
                        + Language.getString("ControlSystemCheck.requirements.error.warning.body");
                JOptionPane.showMessageDialog(gmain, msg,
                        Language.getString("requirements.error.warning.header"),
                        JOptionPane.WARNING_MESSAGE);
                LOG.info("User has chosen to force the installation ignoring the missing requirements");
                if (isJobLockPassed && isSubsystemPassed)
                {
                    gtail.getNext().setEnabled(true);
                }
            }
            else if (!isSyscheckOnly)
            {
                gtail.getNext().setEnabled(false);
            }
            // Reset after the dialog returns, so the next refresh counts the tick.
            forceMessageVisible = false;
            gtail.getNext().revalidate();
            gtail.getNext().repaint();
        });

    }

    /**
     * Order matters: loadSysCheckResult fills trows before refreshTableModel hands them to the new
     * table, and refreshTableModel sets the body's FormLayout that the panel placed by
     * showTotalResult(false) at cell 3,6 relies on.
     */
    @Override
    public void setDefaultData()
    {
        setDescription();
        loadSysCheckResult();
        // New installs skip lock checking, so both lock flags are set true and the daemon is not
        // started.
        if (userValues.getInstallType() == InstallType.NEW)
        {
            isJobLockPassed = true;
            isSubsystemPassed = true;
        }
        refreshTableModel();
        // Without the lock daemon, which runs it on every pass, the CCSID check runs once here.
        if ((userValues.getInstallType() == InstallType.NEW) || isSyscheckOnly)
        {
            runCcsidCheck();
        }

        // The false argument builds the result panel and logs the first outcome; refresh then
        // settles Next and the force box.
        showTotalResult(false);
        refresh();
        // The daemon exists only when isSyscheckOnly is false. This guard also covers the null
        // checkDaemon in that mode.
        if ((userValues.getInstallType() != InstallType.NEW) && !isSyscheckOnly)
        {
            checkDaemon.start();
        }
    }

    public ThreadController getThreadController()
    {
        return controller;
    }

    @Override
    public void restoreData()
    {
        // Do nothing
    }

    /**
     * Queues the whole update onto the Swing event thread, so it may be called from any thread;
     * the flags are read when the task runs, not when it is queued.
     */
    public void refresh()
    {
        SwingUtilities.invokeLater(() ->
        {
            // Leaving the page sets THREAD_STOP on the event thread; a refresh queued before that
            // leaves the next page alone.
            if (controller.getState() != ThreadController.THREAD_RUN)
            {
                return;
            }

            requirementsTable.revalidate();
            requirementsTable.repaint();
            tableScroll.getVerticalScrollBar().validate();
            boolean forcevisible;

            tableScroll.revalidate();
            tableScroll.repaint();

            gbod.revalidate();
            gbod.repaint();

            // The force box counts as visible only while it is a child of the body panel; this
            // method and showTotalResult add and remove it.
            forcevisible = Arrays.asList(gbod.getComponents()).contains(forceInstall);

            boolean forceselected = forcevisible && forceInstall.isSelected();

            // Next is enabled only when no job or subsystem locks remain and either every
            // requirement passed or the user ticked the force box. A force dialog that is still
            // open (forceMessageVisible) does not count as ticked yet. In the system-check program
            // Next opens the log file and is always enabled.
            if (isSyscheckOnly || (isJobLockPassed && isSubsystemPassed && ((systemCheckPassed) || (forcevisible
                    && forceselected && !forceMessageVisible))))
            {
                if (!gtail.getNext().isEnabled())
                {
                    gtail.getNext().setEnabled(true);
                }
            }
            else
            {
                // Locks cleared but requirements failed and not forced: the force box is shown.
                // Locks remaining: it is unticked and removed, so forcing cannot pass over a lock.
                if (isJobLockPassed && isSubsystemPassed)
                {
                    if (!forcevisible)
                    {
                        gbod.add(forceInstall, CC.xyw(2, 7, 2));
                    }
                }
                else if (forcevisible)
                {
                    forceInstall.setSelected(false);
                    gbod.remove(forceInstall);
                }
                if (gtail.isEnabled())
                {
                    gtail.getNext().setEnabled(false);
                }
            }
        });
    }

    /**
     * Stores the combined result of all four checks in userValues and updates the result panel.
     * With refresh false it builds the message panel and logs each outcome; with true it updates
     * the labels and logs lock changes. Example: requirements pass, no locks, CCSID fails gives a
     * stored false, no force box, and the error icon with the CCSID message.
     */
    public void showTotalResult(boolean refresh)
    {

        userValues.systemCheckPassed(
                systemCheckPassed && isJobLockPassed && isSubsystemPassed && isCcsidCheckPassed);
        if (!refresh)
        {
            JPanel message = new JPanel();
            message.setLayout(
                    new FormLayout("fill:25px,fill:pref:grow,fill:pref", "fill:pref:grow"));

            message.add(icon_label, CC.xy(1, 1));
            message.add(msg_label, CC.xy(2, 1));
            message.add(lblEndLockingJob, CC.xy(3, 1));

            gbod.add(message, CC.xy(3, 6, "fill,top"));
        }

        boolean forcevisible = Arrays.asList(gbod.getComponents()).contains(forceInstall);
        boolean forceselected = forcevisible && forceInstall.isSelected();
        Icon resultIcon;
        String resultMessage;

        // Reads back the combined value just stored.
        if (!userValues.systemCheckPassed())
        {
            // Only a requirement failure offers the force box; a lock or CCSID failure alone
            // removes it.
            if (!systemCheckPassed)
            {
                if (!forcevisible)
                {
                    gbod.add(forceInstall, CC.xyw(2, 7, 2));
                }
                if (!refresh)
                {
                    LOG.info("System requirements check failed");
                }
            }
            else
            {
                if (forcevisible)
                {
                    forceInstall.setSelected(false);
                    gbod.remove(forceInstall);
                }
                if (!refresh)
                {
                    LOG.info("System requirements check passed successful");
                }
            }
            // The log guard compares isLockedObjectsLastResult with isJobLockPassed alone.
            if (isJobLockPassed && isSubsystemPassed)
            {
                if (!refresh || (isLockedObjectsLastResult != isJobLockPassed))
                {
                    LOG.info("Check locked resources successful, no locks found");
                    isLockedObjectsLastResult = isJobLockPassed;
                }
                // Once no locks remain the end-lock link text is cleared.
                if (lblEndLockingJob.getText() != null && lblEndLockingJob.getText().length() > 0)
                {
                    lblEndLockingJob.setText(null);
                }
            }
            else
            {
                if (!refresh || (isLockedObjectsLastResult != isJobLockPassed))
                {
                    LOG.info("Check locked resources failed");
                    if (systemCheckPassed)
                    {
                        LOG.info("System requirements check passed successful");
                    }
                    else if (forcevisible && forceselected)
                    {
                        LOG.info("System requirements check failed");
                        LOG.info(
                                "User has chosen to force the installation ignoring the missing requirements");
                    }
                    else
                    {
                        LOG.info("System requirements check Failed");
                    }
                    isLockedObjectsLastResult = isJobLockPassed;
                }
            }

            resultIcon = iconError;
            // The CCSID message takes priority over the general error text when the CCSID check
            // failed.
            resultMessage = isCcsidCheckPassed
                    ? Language.getString("ControlSystemCheck.requirements.error.description")
                    : Language.getString("ControlSystemCheck.requirements.error.ccsid");
        }
        else
        {
            if (forcevisible)
            {
                forceInstall.setSelected(false);
                gbod.remove(forceInstall);
            }
            if (!refresh || (isLockedObjectsLastResult != isJobLockPassed))
            {
                LOG.info("All system checks passed successful");
                isLockedObjectsLastResult = isJobLockPassed;
            }
            resultIcon = iconOk;
            resultMessage = Language.getString("ControlSystemCheck.requirements.ok.description");
        }

        // Text and icon change together, only when the message differs; a new JLabel has empty
        // text rather than null, so the first call sets both.
        if (msg_label.getText() != null && !msg_label.getText().equals(resultMessage))
        {
            msg_label.setText(resultMessage);
            icon_label.setIcon(resultIcon);
        }

    }

    /**
     * Rebuilds the job-lock rows from jobChecker.refreshLocks and sets isJobLockPassed from
     * whether any job is returned. It removes the old rows from trows but does not add the new
     * ones; refreshTableModel appends them, so it must follow before the table shows the change.
     * removeAll matches arrays by identity, so only rows this method built earlier are taken out.
     */
    public void loadLockResult()
    {
        List<JLabel[]> tmpLocks = new ArrayList<>();
        List<String> jlockkeys = new ArrayList<>();

        Collection<Job> lockingJobs = jobChecker.refreshLocks();
        if (lockingJobs.size() == 0)
        {
            isJobLockPassed = true;
        }
        else
        {
            isJobLockPassed = false;
            for (Job jlock : lockingJobs)
            {
                // The key from RowIdentifierUtil is the row's id, the logging key, and the id the
                // selection listener checks with jobChecker.contains.
                String jobkey = RowIdentifierUtil.get(jlock);
                String description = Language.getString("ControlSystemCheck.lock", jobkey);
                RowBuilder row = RowBuilder.begin()
                        .setIcon(Utils.loadImage("images/app/icon_locked.png")).setType(JOB)
                        .setId(jobkey).setOption(CHAR_HYPHEN).setRelease(CHAR_HYPHEN)
                        .setDescription(description)
                        .setResultIcon(Utils.loadImage("images/app/icon_error.png"));

                jlockkeys.add(jobkey);
                tmpLocks.add(row.create());
            }
        }
        trows.removeAll(jobLocks);
        jobLocks = tmpLocks;
        // Example: logged A,B and now locking B,C logs A as released and C as new, and
        // loggedJobLocks then becomes B,C.
        for (String jkey : loggedJobLocks)
        {
            if (!jlockkeys.contains(jkey))
            {
                LOG.info("Job [{}] lock released or ended", jkey);
            }
        }
        for (String jkey : jlockkeys)
        {
            if (!loggedJobLocks.contains(jkey))
            {
                LOG.info("Job [{}] locks required i-effect resources", jkey);
                loggedJobLocks.add(jkey);
            }
        }
        // Replacing the list keeps it equal to the current keys, so a key that comes back later is
        // logged again.
        loggedJobLocks.clear();
        loggedJobLocks.addAll(jlockkeys);
    }

    /**
     * Appends the current subsystem and job lock rows to trows, then builds the table, scroll pane
     * and body layout on the first call or passes the rows to the existing model later. Each call
     * appends both lock lists, so the lock methods must remove the previous rows first or they
     * appear twice.
     */
    public void refreshTableModel()
    {
        trows.addAll(sbsLocks);
        trows.addAll(jobLocks);

        if (requirementsTable == null)
        {
            requirementsTable = new JTable()
            {
                private static final long serialVersionUID = 1L;

                // Implement table cell tool tips.
                @Override
                public String getToolTipText(MouseEvent event)
                {
                    // The tooltip is type and description, e.g. PTF followed by a colon and the
                    // description; a point outside the rows gets the fixed text.
                    int row = rowAtPoint(event.getPoint());
                    if (row < 0 || row >= getRowCount())
                    {
                        return "No Description Available";
                    }
                    return getValueAt(row, 1).toString() + ": "
                            + getValueAt(row, 5).toString();
                }
            };

            requirementsTable.setEnabled(true);
            requirementsTable.setRowSelectionAllowed(true);
            requirementsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Example: a ZOOM of 1.5 gives 825 by 487, the int cast dropping the half pixel.
            int width = (int) (550 * ConstantsGui.ZOOM);
            int height = (int) (325 * ConstantsGui.ZOOM);
            requirementsTable.setPreferredScrollableViewportSize(new Dimension(width, height));

            requirementsTable.setShowGrid(false);
            requirementsTable.setShowHorizontalLines(true);
            requirementsTable.getTableHeader().setReorderingAllowed(false); // not allowed change
                                                                            // column order
            requirementsTable.setModel(new SystemCheckTableModel());
            ((SystemCheckTableModel) requirementsTable.getModel()).setTableRows(trows);
            requirementsTable.getColumnModel().getColumn(0).setMinWidth(18);
            requirementsTable.getColumnModel().getColumn(0).setMaxWidth(18);
            requirementsTable.getColumnModel().getColumn(1).setPreferredWidth(95); // type
            requirementsTable.getColumnModel().getColumn(2).setPreferredWidth(85); // id
            requirementsTable.getColumnModel().getColumn(3).setPreferredWidth(70); // option
            requirementsTable.getColumnModel().getColumn(4).setPreferredWidth(75); // release
            requirementsTable.getColumnModel().getColumn(5).setPreferredWidth(185); // description
            requirementsTable.getColumnModel().getColumn(6).setMinWidth(18); // result
            requirementsTable.getColumnModel().getColumn(6).setMaxWidth(18); // result
            requirementsTable.getSelectionModel().addListSelectionListener(event ->
            {

                if (!event.getValueIsAdjusting())
                {
                    int rowIndex = requirementsTable.getSelectedRow();

                    String type = (String) requirementsTable.getModel().getValueAt(rowIndex, 1);
                    String id = (String) requirementsTable.getModel().getValueAt(rowIndex, 2);

                    // Removing every listener first leaves at most one EndJobListener, for the row
                    // selected last.
                    for (MouseListener lis : lblEndLockingJob.getMouseListeners())
                    {
                        lblEndLockingJob.removeMouseListener(lis);
                    }
                    // The end link appears only for an id that a lock checker still accepts; the
                    // null checks cover system-check-only mode, where both checkers are null.
                    if ((sbsChecker != null && sbsChecker.contains(id))
                            || (jobChecker != null && jobChecker.contains(id)))
                    {
                        String txt = JOB.equals(type)
                                ? Language.getString("ControlSystemCheck.endJob")
                                : Language.getString("ControlSystemCheck.endSubsystem");
                        lblEndLockingJob.setText(txt);
                        lblEndLockingJob.setForeground(Color.BLUE);
                        lblEndLockingJob.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        lblEndLockingJob.addMouseListener(
                                new EndJobListener(InstallationControlSystemCheck.this, type, id));
                    }
                    else
                    {
                        hideEndLockingLabel();
                    }
                }
            });

            int spWidth = (int) (550 * ConstantsGui.ZOOM);
            int spHeight = (int) (330 * ConstantsGui.ZOOM);
            tableScroll = new JScrollPane(requirementsTable);
            tableScroll.setPreferredSize(new Dimension(spWidth, spHeight));
            tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            JPanel tablePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            tablePanel.add(tableScroll);
            tablePanel.setBackground(Color.WHITE);
            JLabel desc = new JLabel(Language.getString("ControlSystemCheck.header"));
            desc.setFont(desc.getFont().deriveFont(Font.BOLD, 17));

            // Four columns and eight rows: header at row 2, table at row 4, result panel at row 6
            // column 3, force box at row 7 across columns 2 and 3.
            gbod.setLayout(new FormLayout(
                    "fill:40px,fill:pref,fill:pref:grow,fill:50px",
                    "fill:30px,fill:20px,fill:15px,fill:pref,fill:10px,fill:pref,fill:pref,fill:pref:grow"));
            gbod.add(desc, CC.xyw(2, 2, 2, "left,top"));
            gbod.add(tablePanel, CC.xyw(2, 4, 2, "left,fill"));

            // Only update installs wait, and only while the lock checker's first run is still
            // going.
            if (userValues.getInstallType() != InstallType.NEW
                    && userValues.getLockChecker().isRunningFirstTime())
            {
                showWaitForLockWindow();
            }

        }
        else
        {
            // Update the existing model with the current rows.
            ((SystemCheckTableModel) requirementsTable.getModel()).setTableRows(trows);
            ((SystemCheckTableModel) requirementsTable.getModel()).fireTableRowsUpdated(0,
                    trows.size() - 1);
        }

    }

    /**
     * Clears the link text and hand cursor; listeners are removed only by the selection listener
     * before it adds a new one.
     */
    private void hideEndLockingLabel()
    {
        lblEndLockingJob.setText(null);
        lblEndLockingJob.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Shows a non-modal dialog with an indeterminate bar on its own thread named Find locks, polls
     * isRunningFirstTime every 300 ms, then hides and disposes it, so the caller is not blocked.
     * DO_NOTHING_ON_CLOSE keeps the user from closing it early; an interrupt ends the wait and
     * closes it.
     */
    private void showWaitForLockWindow()
    {
        new Thread(() ->
        {
            String title = Language.getString("ControlSystemCheck.locks.waiting.header");
            String message = Language.getString("ControlSystemCheck.locks.waiting.message");
            JDialog dialog = new JDialog(gmain, title, false);
            dialog.add(new JLabel(message), BorderLayout.NORTH);
            JProgressBar pbar = new JProgressBar();
            pbar.setIndeterminate(true);
            dialog.add(pbar, BorderLayout.CENTER);
            dialog.setSize(300, 75);

            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // pack resizes the dialog to its preferred size, replacing the 300 by 75 set above.
            dialog.pack();
            dialog.setLocationRelativeTo(gmain);
            dialog.setVisible(true);
            LOG.debug("Begin waiting for locks");
            try
            {
                while (userValues.getLockChecker().isRunningFirstTime())
                {
                    Thread.sleep(300);
                }
            }
            catch (InterruptedException e)
            {
                LOG.error("Waitning for locks interrupted", e);
            }
            LOG.debug("Finished waiting for locks");
            dialog.setVisible(false);
            dialog.dispose();
        }, "Find locks").start();
    }

    /**
     * Same steps as loadLockResult for subsystems from sbsChecker.refreshLocks, setting
     * isSubsystemPassed; its new rows also reach trows only through refreshTableModel. Exceptions
     * from the checker pass to the caller.
     */
    public void checkSubsystem() throws Exception
    {
        List<JLabel[]> tmpLocks = new ArrayList<>();
        List<String> lockkeys = new ArrayList<>();

        Collection<Subsystem> blockingSubsystems = sbsChecker.refreshLocks();
        if (blockingSubsystems.size() == 0)
        {
            isSubsystemPassed = true;
        }
        else
        {
            isSubsystemPassed = false;
            for (Subsystem sbs : blockingSubsystems)
            {
                String sbskey = RowIdentifierUtil.get(sbs);
                String description = Language.getString("ControlSystemCheck.lock", sbskey);
                RowBuilder row = RowBuilder.begin()
                        .setIcon(Utils.loadImage("images/app/icon_locked.png"))
                        .setType(SUBSYSTEM).setId(sbskey).setOption(CHAR_HYPHEN)
                        .setRelease(CHAR_HYPHEN)
                        .setDescription(description)
                        .setResultIcon(Utils.loadImage("images/app/icon_error.png"));

                lockkeys.add(sbskey);
                tmpLocks.add(row.create());
            }
        }
        trows.removeAll(sbsLocks);
        sbsLocks = tmpLocks;
        // Logs released keys, then new ones, then resets loggedSbsLocks to the current keys.
        for (String jkey : loggedSbsLocks)
        {
            if (!lockkeys.contains(jkey))
            {
                LOG.info("Subsystem [{}] lock released or ended", jkey);
            }
        }
        for (String jkey : lockkeys)
        {
            if (!loggedSbsLocks.contains(jkey))
            {
                LOG.info("Subsystem [{}] locks required i-effect resources", jkey);
                loggedSbsLocks.add(jkey);
            }
        }
        loggedSbsLocks.clear();
        loggedSbsLocks.addAll(lockkeys);
    }

    /**
     * Turns each requirement element returned by checkSystem into a table row and appends them all
     * to trows at once. Type, option and release default to a hyphen and are filled by element
     * name; a failed requirement sets systemCheckPassed false unless its onerror is warn. If
     * checkSystem throws, no rows are added and the check fails.
     */
    private void loadSysCheckResult()
    {
        List<JLabel[]> sysrows = new ArrayList<>();
        Map<Element, SystemChecker.RESULT> requirements;

        try
        {
            requirements = syschecker.checkSystem();
        }
        catch (Exception e)
        {
            LOG.error("Error running system check", e);
            requirements = new HashMap<>();
            systemCheckPassed = false;
        }

        for (Element reqElem : requirements.keySet())
        {
            RowBuilder row = RowBuilder.begin().setIcon(null)
                    .setId(reqElem.getAttributeValue("id"))
                    .setType(CHAR_HYPHEN).setOption(CHAR_HYPHEN).setRelease(CHAR_HYPHEN)
                    .setResultIcon(null);
            boolean warn = false;
            String description = syschecker.getDescription(reqElem.getAttributeValue("id"));

            // ptfgroup rows show the level as option; warn is never set for them, so a failed
            // group always fails the check.
            if ("ptfgroup".equals(reqElem.getName()))
            {
                row.setOption(reqElem.getAttributeValue("level"));
                row.setIcon(Utils.loadImage("images/app/ptfgroup.gif"));
                row.setType(GROUP_PTF);
            }
            else if ("productload".equals(reqElem.getName()))
            {
                // A productload under a choice shows as a choice row and takes warn from the
                // choice, overriding its own onerror. Option and release default to *BASE and *CUR
                // unless the element gives them.
                Element pelem = reqElem.getParentElement();

                row.setIcon(Utils.loadImage("images/app/product.gif"));
                row.setType(PRODUCT);
                row.setOption("*BASE");
                row.setRelease("*CUR");
                warn = "warn".equals(reqElem.getAttributeValue("onerror"));
                if ("choice".equals(pelem.getName()))
                {
                    row.setIcon(Utils.loadImage("images/app/choice.gif"));
                    row.setType(CHOICE);
                    warn = "warn".equals(pelem.getAttributeValue("onerror"));
                }
                if (reqElem.getAttributeValue("option") != null)
                {
                    row.setOption(reqElem.getAttributeValue("option"));
                }
                if (reqElem.getAttributeValue("release") != null)
                {
                    row.setRelease(reqElem.getAttributeValue("release"));
                }
            }
            else if ("ptf".equals(reqElem.getName()))
            {
                row.setIcon(Utils.loadImage("images/app/ptf.gif"));
                row.setType(PTF);
                Element product = reqElem.getParentElement();

                // Warn comes from the parent product, or from the choice above it when the product
                // does not warn. Example: a product with no onerror inside a choice with onerror
                // warn turns a failed PTF into an alert.
                warn = "warn".equals(product.getAttributeValue("onerror"));
                if (!warn && ("choice".equals(product.getParentElement().getName())))
                {
                    warn = "warn".equals(product.getParentElement().getAttributeValue("onerror"));
                }
            }
            else if ("choice".equals(reqElem.getName()))
            {
                row.setIcon(Utils.loadImage("images/app/choice.gif"));
                // Choice rows use the fixed id and take their description from the element's own
                // attribute.
                row.setId(CHOICE_UPPER_CASE);
                row.setType(CHOICE);
                description = reqElem.getAttributeValue("description");
                warn = "warn".equals(reqElem.getAttributeValue("onerror"));
            }
            // Any result other than OK counts as a failure here.
            if (!SystemChecker.RESULT.OK.equals(requirements.get(reqElem)))
            {
                if (warn)
                {
                    // Warn level failures do not fail the system check.
                    row.setResultIcon(Utils.loadImage("images/app/icon_alert.png"));
                }
                else
                {
                    row.setResultIcon(Utils.loadImage("images/app/icon_error.png"));
                    systemCheckPassed = false;
                }
            }
            else
            {
                row.setResultIcon(Utils.loadImage("images/app/icon_ok.png"));
            }
            // When the checker has no text for the id, the element's description attribute is used
            // instead.
            if (SystemChecker.NO_DESCRIPTION.equals(description))
            {
                description = reqElem.getAttributeValue("description");
            }
            row.setDescription(description);
            sysrows.add(row.create());
        }
        trows.addAll(sysrows);
    }

    public JLabel getLblEndLockingJob()
    {
        return lblEndLockingJob;
    }

    public GuiMain getGuiMain()
    {
        return gmain;
    }

    public InstallerValues getUserValues()
    {
        return userValues;
    }

    /**
     * Hides the link first, then asks jobChecker to end the job; jobChecker exists only outside
     * system-check-only mode. The job's row stays until the next loadLockResult and
     * refreshTableModel.
     */
    public void endJob(String id)
    {
        hideEndLockingLabel();
        jobChecker.endJob(id);
    }

    /**
     * Hides the link, then asks sbsChecker to stop the subsystem; sbsChecker exists only outside
     * system-check-only mode, and the row stays until checkSubsystem and refreshTableModel run
     * again.
     */
    public void endSubsystem(String id)
    {
        hideEndLockingLabel();
        sbsChecker.stopBlockingSubsystem(id);
    }

    /**
     * Fails only when both the QCCSID system value and the connection's job CCSID are 65535;
     * either one differing passes, e.g. 65535 and 37. On any exception it logs and leaves
     * isCcsidCheckPassed as it was, true at start.
     */
    public void runCcsidCheck()
    {
        try
        {
            AS400 system = userValues.getSystemConnection();
            SystemValue qccsid = new SystemValue(system, "QCCSID");
            int iQccsid = (int) qccsid.getValue();
            JobCCSID jobCcsid = new JobCCSID(system);
            int iJobCcsid = jobCcsid.retrieveCcsid();

            if (iQccsid == 65535
                    && iJobCcsid == 65535)
            {
                isCcsidCheckPassed = false;
            }
            else
            {
                isCcsidCheckPassed = true;
            }
        }
        catch (Exception exc)
        {
            LOG.error("Can not check CCSID", exc);
        }

    }
}

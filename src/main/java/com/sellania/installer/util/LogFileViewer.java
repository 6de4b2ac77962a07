/*
 * Shows three logs in a Swing window, one tab each: the local log file, the extended log file, and
 * a log file read from the server's integrated file system over the AS400 connection. The
 * constructor takes the file references from InstallerValues. It then calls createWindow, which
 * builds the menu and the tabs; each tab builder reads its whole file into a text area on the
 * calling thread before the frame becomes visible. The tab order set in createWindow is the index
 * order that getCurrentTextArea and getCurrentFile rely on, so the selected tab decides both the
 * text and the file returned.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;
import com.ibm.as400.access.IFSJavaFile;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.language.Language;
import com.sellania.installer.listeners.LogFileViewerSaveListener;
import com.sellania.installer.listeners.LogFileViewerSearchListener;
import com.sellania.installer.view.GuiMain;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileViewer extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(LogFileViewer.class);

    /**
     * Sources for the three tabs, set once in the constructor and read both by the tab builders
     * and by getCurrentFile.
     */
    private File logFile;
    private File extendedLogFile;
    private IFSFile serverLogFile;

    /**
     * Text areas of the tabs, in tab order; the tab builders assign them, so they stay null until
     * createWindow has run.
     */
    private JTextArea areaLog;
    private JTextArea areaExtendedLog;
    private JTextArea areaDatabaseLog;
    private JTabbedPane tabbedPane;

    public LogFileViewer(InstallerValues userValues, GuiMain gui) {
        logFile = userValues.getRealLogFile();
        extendedLogFile = userValues.getExtendedLogFile();

        AS400 system = userValues.getSystemConnection();
        String logFilePath = userValues.getVar("%temp_logfile%");
        // This only builds a path reference on the server; nothing is read until
        // createServerLogTab opens it.
        serverLogFile = new IFSFile(system, logFilePath);

        // Must come after the field assignments above, because the tab builders read logFile,
        // extendedLogFile and serverLogFile.
        createWindow();
        setIconImage(gui.getIconImage());
        setVisible(true);
    }

    private void createWindow() {
        setSize(new Dimension(800, 600));
        setTitle(Language.getString("LogFileViewer.title.text"));
        createMenuBar();

        tabbedPane = new JTabbedPane();
        getContentPane().add(tabbedPane);

        // The fourth addTab argument is the tab's tooltip, so hovering a tab shows its source
        // path, or the text null when no file was given.
        String filePath = logFile == null ? "null" : logFile.getAbsolutePath();
        tabbedPane.addTab("Log", null, createLogTab(), filePath);

        String extendedFilePath = extendedLogFile == null ? "null" : extendedLogFile.getAbsolutePath();
        tabbedPane.addTab("Extended Log", null, createExtendedLogTab(), extendedFilePath);

        String databaseFilePath = serverLogFile == null ? "null" : serverLogFile.getAbsolutePath();
        tabbedPane.addTab("Server Log", null, createServerLogTab(), databaseFilePath);
    }

    private Component createLogTab() {
        // The 100 rows by 500 columns only set the preferred size; the scroll pane handles longer
        // or wider content.
        areaLog = new JTextArea(100, 500);
        areaLog.setFont(ConstantsGui.FONT_MONOSPACE);

        // Gutter for line numbers, set as the scroll pane's row header so it scrolls vertically
        // with the log; it uses the same monospace font so each number lines up with its row.
        JTextArea lines = new JTextArea("1");
        lines.setBackground(Color.LIGHT_GRAY);
        lines.setEditable(false);
        lines.setFont(ConstantsGui.FONT_MONOSPACE);

        LOG.info("Read log file [{}]", logFile.getAbsoluteFile());
        StringBuilder lineNumbersTextBuilder = new StringBuilder();
        // Try-with-resources closes both readers even when reading fails.
        try (Reader reader = new FileReader(logFile); BufferedReader br = new BufferedReader(reader)) {
            String zeile = null;
            int counter = 1;
            // Each line is appended with a CRLF ending and its number goes to the gutter; a
            // three-line file gives the gutter text "1 \r\n2 \r\n3 \r\n". The null check keeps the
            // final end-of-file read from adding a row.
            do {
                zeile = br.readLine();
                if (zeile != null) {
                    areaLog.append(zeile + "\r\n");
                    lineNumbersTextBuilder.append(counter + " \r\n");
                    counter++;
                }
            } while (zeile != null);
        } catch (FileNotFoundException e) {
            // A missing file replaces the content with a localized message naming the path; no
            // line was counted, so the gutter ends up empty.
            areaLog.setText(Language.getString("LogFileViewer.logfile.notfound", logFile.getAbsolutePath()));
        } catch (Exception exc) {
            String filePath = logFile == null ? "null" : logFile.getAbsolutePath();
            // Any other failure replaces what was read so far with a localized error plus the
            // exception message, while the numbers already collected still fill the gutter.
            areaLog.setText(Language.getString("LogFileViewer.logfile.error", filePath));
            areaLog.append("\r\n" + exc.getLocalizedMessage());
        }

        // Overwrites the initial "1", so an empty or unreadable file leaves the gutter blank.
        lines.setText(lineNumbersTextBuilder.toString());
        // Appending leaves the caret at the end; moving it to 0 makes the tab open at the start of
        // the log.
        areaLog.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(areaLog);
        scrollPane.setRowHeaderView(lines);
        return scrollPane;
    }

    /**
     * Same steps as createLogTab, applied to extendedLogFile and areaExtendedLog.
     */
    private Component createExtendedLogTab() {
        areaExtendedLog = new JTextArea(100, 500);
        areaExtendedLog.setFont(ConstantsGui.FONT_MONOSPACE);

        JTextArea lines = new JTextArea("1");
        lines.setBackground(Color.LIGHT_GRAY);
        lines.setEditable(false);
        lines.setFont(ConstantsGui.FONT_MONOSPACE);

        LOG.info("Read extended log file [{}]", extendedLogFile.getAbsoluteFile());
        StringBuilder lineNumbersTextBuilder = new StringBuilder();
        try (Reader reader = new FileReader(extendedLogFile); BufferedReader br = new BufferedReader(reader)) {
            String zeile = null;
            int counter = 1;
            do {
                zeile = br.readLine();
                if (zeile != null) {
                    areaExtendedLog.append(zeile + "\r\n");
                    lineNumbersTextBuilder.append(counter + " \r\n");
                    counter++;
                }
            } while (zeile != null);
        } catch (FileNotFoundException e) {
            areaExtendedLog.setText(Language.getString("LogFileViewer.logfile.notfound", extendedLogFile.getAbsolutePath()));
        } catch (Exception exc) {
            String filePath = extendedLogFile == null ? "null" : extendedLogFile.getAbsolutePath();
            areaExtendedLog.setText(Language.getString("LogFileViewer.logfile.error", filePath));
            areaExtendedLog.append("\r\n" + exc.getLocalizedMessage());
        }

        lines.setText(lineNumbersTextBuilder.toString());
        areaExtendedLog.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(areaExtendedLog);
        scrollPane.setRowHeaderView(lines);
        return scrollPane;
    }

    /**
     * Same steps as createLogTab, but the file is read from the server through the AS400
     * connection held by serverLogFile.
     */
    private Component createServerLogTab() {
        areaDatabaseLog = new JTextArea(100, 500);
        areaDatabaseLog.setFont(ConstantsGui.FONT_MONOSPACE);

        JTextArea lines = new JTextArea("1");
        lines.setBackground(Color.LIGHT_GRAY);
        lines.setEditable(false);
        lines.setFont(ConstantsGui.FONT_MONOSPACE);

        LOG.info("Read server [{}] log file [{}]", serverLogFile.getSystem().getSystemName(), serverLogFile.getAbsolutePath());
        StringBuilder lineNumbersTextBuilder = new StringBuilder();
        // The second IFSFileReader argument is the CCSID used to turn the file's bytes into text.
        try (Reader reader = new IFSFileReader(serverLogFile, 1252); 
                BufferedReader br = new BufferedReader(reader)) {
            String zeile = null;
            int counter = 1;
            do {
                zeile = br.readLine();
                if (zeile != null) {
                    areaDatabaseLog.append(zeile + "\r\n");
                    lineNumbersTextBuilder.append(counter + " \r\n");
                    counter++;
                }
            } while (zeile != null);
        } catch (FileNotFoundException e) {
            areaDatabaseLog.setText(Language.getString("LogFileViewer.logfile.notfound", serverLogFile.getAbsolutePath()));
        } catch (Exception exc) {
            String filePath = serverLogFile == null ? "null" : serverLogFile.getAbsolutePath();
            areaDatabaseLog.setText(Language.getString("LogFileViewer.logfile.notfound", filePath));
            areaDatabaseLog.append("\r\n" + exc.getLocalizedMessage());
        }

        lines.setText(lineNumbersTextBuilder.toString());
        areaDatabaseLog.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(areaDatabaseLog);
        scrollPane.setRowHeaderView(lines);
        return scrollPane;
    }

    /**
     * File menu with Save As (Ctrl+Shift+S) and Search (Ctrl+F); both listeners receive this
     * frame.
     */
    private void createMenuBar() {
        JMenuBar theMenuBar = new JMenuBar();
        JMenu menu = new JMenu(Language.getString("LogFileViewer.menu.file"));
        menu.setMnemonic('D');

        JMenuItem item1 = new JMenuItem(Language.getString("LogFileViewer.menu.saveAs"));
        item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        item1.addActionListener(new LogFileViewerSaveListener(this));

        JMenuItem item2 = new JMenuItem(Language.getString("LogFileViewer.search"));
        item2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));
        item2.addActionListener(new LogFileViewerSearchListener(this));

        menu.add(item1);
        menu.add(item2);
        theMenuBar.add(menu);
        setJMenuBar(theMenuBar);
    }

    /**
     * Maps the selected tab index to its text area in the order the tabs were added.
     * getSelectedIndex returns -1 when no tab is selected, which falls to the default and yields
     * null. Adding or reordering tabs requires this switch to change to match.
     */
    public JTextArea getCurrentTextArea() {
        switch (tabbedPane.getSelectedIndex()) {
        case 0:
            return areaLog;
        case 1:
            return areaExtendedLog;
        case 2:
            return areaDatabaseLog;
        default:
            break;
        }
        return null;
    }

    /**
     * Uses the same index mapping as getCurrentTextArea, returning the selected tab's source file
     * or null.
     */
    public File getCurrentFile() {
        switch (tabbedPane.getSelectedIndex()) {
        case 0:
            return logFile;
        case 1:
            return extendedLogFile;
        case 2:
            // Wraps the server file as a java.io.File so all three cases share one return type;
            // each call builds a new wrapper.
            return new IFSJavaFile(serverLogFile);
        default:
            break;
        }
        return null;
    }
}

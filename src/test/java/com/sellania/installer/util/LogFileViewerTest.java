/*
 * Writes a server log on the host, opens the log file viewer through LogfileViewListener, and
 * finds the viewer among the open windows. The test checks that the viewer has three tabs and that
 * the server tab shows the log with CRLF line ends. It then checks that searching for a word at
 * the very top selects it without any notice dialog. Finally it checks that Save as writes the log
 * back with LF ends, with .log added to the chosen name.
 */
package com.sellania.installer.util;

import static com.sellania.installer.GuiTestSupport.answerUntil;
import static com.sellania.installer.GuiTestSupport.await;
import static com.sellania.installer.GuiTestSupport.chooseFile;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.installerAt;
import static com.sellania.installer.GuiTestSupport.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.listeners.LogfileViewListener;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileViewerTest {

	@TempDir
	Path dir;

	private IeffectInstaller installer;
	private LogFileViewer viewer;

	@AfterEach
	void closeWindows() {
		viewer.dispose();
		close(installer);
	}

	private void menu(String text) throws Exception {
		// Looks through the items of the first menu's popup and clicks, on the event thread, every
		// item whose text matches.
		for (JMenuItem item : find(viewer.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class)) {
			if (text.equals(item.getText())) {
				SwingUtilities.invokeAndWait(item::doClick);
			}
		}
	}

	@Test
	void logsOfBothSidesAreShownSearchedAndSaved() throws Exception {
		installer = installerAt("4", dir, "stubs/ibmi/host.properties", "New installation");
		String serverLog = "2026 [NOTICE] Library IEFFSYS restored\n2026 [NOTICE] Installation ended\n";
		// The values resolve %temp_logfile% to a host path, and the server log is written there
		// before the viewer reads it.
		Files.writeString(StandInHost.get().ifs(installer.getValues().getVar("%temp_logfile%")).toPath(), serverLog);

		new LogfileViewListener(installer.getValues(), installer.getGuiMain()).actionPerformed(null);
		// The listener does not return the viewer, so it is taken as the first showing
		// LogFileViewer window.
		viewer = (LogFileViewer) List.of(Window.getWindows()).stream().filter(w -> w instanceof LogFileViewer && w.isShowing())
				.findFirst().get();
		JTabbedPane tabs = find(viewer.getContentPane(), JTabbedPane.class).get(0);
		assertEquals(3, tabs.getTabCount());
		assertTrue(find(viewer.getContentPane(), JTextArea.class).stream().anyMatch(a -> a.getText().contains("Logging started...")));

		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(2));
		JTextArea server = viewer.getCurrentTextArea();
		// The server tab shows each LF line end as CRLF.
		assertEquals(serverLog.replace("\n", "\r\n"), server.getText());

		// the first search from the top finds the match right at the top, without a wrap-around
		List<Object> notices = new CopyOnWriteArrayList<>();
		// A one-element array lets the later assignment reach the stop condition of answerUntil.
		boolean[] done = { false };
		// Input prompts receive the first word of the log, any other pane's message is recorded as
		// a notice, and every pane is closed with OK.
		answerUntil(JOptionPane.class, pane -> {
			if (pane.getWantsInput()) {
				pane.setInputValue("2026");
			} else {
				notices.add(pane.getMessage());
			}
			pane.setValue(JOptionPane.OK_OPTION);
		}, () -> done[0]);
		menu("Search");
		// settle and a half-second sleep give the search time to finish before the selection is
		// read.
		settle();
		Thread.sleep(500);
		// A selection from 0 to 4 covers the first four characters, the match at the very top.
		assertEquals(0, server.getSelectionStart());
		assertEquals(4, server.getSelectionEnd());
		assertEquals(List.of(), notices);
		done[0] = true;

		File saved = dir.resolve("server").toFile();
		CompletableFuture<JFileChooser> chooser = chooseFile(saved);
		menu("Save as...");
		await(chooser);
		// Choosing the name server writes server.log, and its content has LF line ends again.
		assertEquals(serverLog, Files.readString(dir.resolve("server.log")));
	}
}

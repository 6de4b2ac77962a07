/*
 * Runs a whole installation from the overview page against the host, with the update site
 * unreachable so the files come from the installation medium. Results are checked through the
 * CommandMessage components in the page body, the commands the host records and the files in its
 * IFS. The cases cover a full successful run, an abort while commands are running, and operator
 * inquiry messages that hold their command until a reply is sent through a dialog. Each run counts
 * as finished once Next is visible and labelled Log file.
 */
package com.sellania.installer.control.installation;

import static com.sellania.installer.GuiTestSupport.answerUntil;
import static com.sellania.installer.GuiTestSupport.await;
import static com.sellania.installer.GuiTestSupport.button;
import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.installerAt;
import static com.sellania.installer.GuiTestSupport.onDialog;
import static com.sellania.installer.GuiTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.util.command.CommandMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationTest {

	@TempDir
	Path dir;

	private IeffectInstaller installer;
	private StandInHost host;

	@AfterEach
	void closeWindow() {
		close(installer);
	}

	/**
	 * Opens the installer at step 9 as a new installation on host.properties, passing the extra
	 * host entries on.
	 */
	private void toOverview(String... extraLines) throws Exception {
		installer = installerAt("9", dir, "stubs/ibmi/host.properties", "New installation", extraLines);
		host = StandInHost.get();
	}

	/** Presses Install; the update site does not answer, so the installation goes on offline. */
	private void installOffline() throws Exception {
		// The handler is registered before the click, because the offline question appears during
		// the install; Yes continues with the medium.
		CompletableFuture<JOptionPane> offline = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		click(next());
		assertEquals("The update site cannot be reached. Continue with the files of the installation medium?",
				await(offline).getMessage());
	}

	private AbstractButton next() {
		return installer.getGuiMain().getGuiTail().getNext();
	}

	private void awaitEnd() throws Exception {
		// Next is shown as Log file once the run is over, whether it succeeded or failed.
		waitUntil(() -> next().isVisible() && "Log file".equals(next().getText()));
	}

	private List<String> messages() {
		return find(installer.getGuiMain().getGuiBody(), CommandMessage.class).stream()
				.map(CommandMessage::getMessageText).collect(Collectors.toList());
	}

	/**
	 * Matches by prefix against every command the host recorded.
	 */
	private boolean ran(String commandStart) {
		return host.commands().stream().anyMatch(c -> c.startsWith(commandStart));
	}

	@Test
	void newInstallationCopiesTheMediumAndRunsItsCommands() throws Exception {
		toOverview();
		// the licence file and HTTPS key the sign-on and licence pages take
		installer.getValues().setLicenseFile(Files.writeString(dir.resolve("license.dat"), "KEY=1"));
		installer.getValues().setWebctrlKey(Files.writeString(dir.resolve("web.pem"), "KEY"));
		installer.getValues().setWebctrlCrt(dir.resolve("web.pem"));
		installOffline();
		awaitEnd();

		List<String> messages = messages();
		// The result message is the last one shown.
		assertEquals("Installation result: success", messages.get(messages.size() - 1));
		assertTrue(messages.contains("6 files are copied from the installation medium"), messages.toString());
		assertTrue(messages.contains("Installation (new) of build 123 started"), messages.toString());
		assertTrue(ran("CALL PGM(QSYS/QLPACAGR) PARM('2MEBEFF' 'V2R9M0' '0000')"));
		assertTrue(ran("QSYS/CRTLIB LIB(IEFFSYS)"));
		assertTrue(ran("QSYS/ADDENVVAR ENVVAR(IEFFECT_V2R9M0_APPSCHEMA) VALUE(IEFFECT)"));
		// the zip file of the medium is unpacked on the host, the script restored the libraries
		assertTrue(host.ifs("/TMP/2MEBEFF/INSTALL/software/data/readme.txt").isFile());
		assertTrue(host.ifs("/QSYS.LIB/IEFFECTDB.LIB").isDirectory());
		// The license and key contents arrive unchanged at their paths on the host.
		assertEquals("KEY=1", Files.readString(host.ifs("/home/ieffect/license.dat").toPath()));
		assertEquals("KEY", Files.readString(host.ifs("/tmp/2MEBEFF/https/web.key").toPath()));
		// The active mark is removed by the end of a successful run.
		assertFalse(host.environment().containsKey("IEFFECT_INSTALL_ACTIVE"));
		assertEquals("11", installer.getHelpBrowser().getStep());
	}

	@Test
	void abortDuringTheCommandsStopsThemAndEndsWithTheErrorResult() throws Exception {
		toOverview();
		installOffline();
		// Waits until the commands have started, so that the abort lands while they run.
		waitUntil(() -> messages().contains("Installation (new) of build 123 started"));

		CompletableFuture<JOptionPane> yes = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		click(installer.getGuiMain().getGuiTail().getAbort());
		await(yes);
		awaitEnd();

		List<String> messages = messages();
		assertTrue(messages.contains("The installation was aborted"), messages.toString());
		assertEquals("Installation result: error", messages.get(messages.size() - 1));
		// ADDENVVAR never ran, so the commands after the abort were stopped, and the active mark
		// is still removed.
		assertFalse(ran("QSYS/ADDENVVAR"));
		assertFalse(host.environment().containsKey("IEFFECT_INSTALL_ACTIVE"));
	}

	@Test
	void inquiryMessagesHoldTheirCommandUntilTheyAreAnswered() throws Exception {
		// the watcher of an earlier test's installation makes one more pass after that installation
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("*SYSOPR Queue Watcher")));
		List<String> shown = new ArrayList<>();
		answerUntil(JTextArea.class, area -> {
			JDialog dialog = (JDialog) area.getTopLevelAncestor();
			JTextField reply = find(dialog, JTextField.class).get(0);
			shown.add(dialog.getTitle() + "|" + area.getText() + "|" + reply.getText());
			reply.setText("");
			button(dialog, "Send").doClick();
			shown.add(dialog.isVisible() + " " + ran("QSYS/ADDENVVAR"));
			reply.setText(area.getText().contains("volume") ? "G" : "I");
			button(dialog, "Send").doClick();
		}, () -> host != null && host.replies().size() == 2);
		// Each bar-separated entry gives a command prefix, a message id, a number, the severity,
		// the text, the help and the suggested reply. The CRTLIB entry has an empty reply and
		// shows no dialog, since shown ends up with entries for only two dialogs.
		toOverview("message.QSYSOPR.1=QSH CMD('sh|CPA3394|5|99|Load the next volume (C G)|The tape is at its end.|C",
				"message.QSYSOPR.2=QSH CMD('sh|CPA4002|5|80|Align the forms (C G I R)|The forms need aligning.|G",
				"message.QSYSOPR.3=QSYS/CRTLIB|CPF2110|4|0|Library created.||");
		installOffline();
		awaitEnd();

		// an empty reply is refused, and the command waits while its message is shown
		assertEquals(List.of("CPA3394 Severity 99|Load the next volume (C G)\nThe tape is at its end.\n|C", "true false",
				"CPA4002 Severity 80|Align the forms (C G I R)\nThe forms need aligning.\n|G", "true false"), shown);
		// The replies sent, G and I, differ from the suggested C and G, and each is recorded with
		// the queue name and a sequence number.
		assertEquals(List.of("QSYSOPR 1 G", "QSYSOPR 2 I"), host.replies());
		assertEquals("Installation result: success", messages().get(messages().size() - 1));
		String log = Files.readString(installer.getValues().getRealLogFile().toPath());
		// Cuts the log from the bracketed QSH command header to the next ------ separator, so the
		// answers are checked inside that command's section.
		String command = log.substring(log.indexOf("[QSH CMD('sh"), log.indexOf("------", log.indexOf("[QSH CMD('sh")));
		assertTrue(command.matches("(?s).*Load the next volume.*Answer from user: 'G'.*Align the forms.*Answer from user: 'I'.*"), command);
		assertFalse(log.contains("Error reading SYSOPR queue"), log);
	}
}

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

	private void toOverview(String... extraLines) throws Exception {
		installer = installerAt("9", dir, "stubs/ibmi/host.properties", "New installation", extraLines);
		host = StandInHost.get();
	}

	/** Presses Install; the update site does not answer, so the installation goes on offline. */
	private void installOffline() throws Exception {
		CompletableFuture<JOptionPane> offline = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		click(next());
		assertEquals("The update site cannot be reached. Continue with the files of the installation medium?",
				await(offline).getMessage());
	}

	private AbstractButton next() {
		return installer.getGuiMain().getGuiTail().getNext();
	}

	private void awaitEnd() throws Exception {
		waitUntil(() -> next().isVisible() && "Log file".equals(next().getText()));
	}

	private List<String> messages() {
		return find(installer.getGuiMain().getGuiBody(), CommandMessage.class).stream()
				.map(CommandMessage::getMessageText).collect(Collectors.toList());
	}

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
		assertEquals("Installation result: success", messages.get(messages.size() - 1));
		assertTrue(messages.contains("6 files are copied from the installation medium"), messages.toString());
		assertTrue(messages.contains("Installation (new) of build 123 started"), messages.toString());
		assertTrue(ran("CALL PGM(QSYS/QLPACAGR) PARM('2MEBEFF' 'V2R9M0' '0000')"));
		assertTrue(ran("QSYS/CRTLIB LIB(IEFFSYS)"));
		assertTrue(ran("QSYS/ADDENVVAR ENVVAR(IEFFECT_V2R9M0_APPSCHEMA) VALUE(IEFFECT)"));
		// the zip file of the medium is unpacked on the host, the script restored the libraries
		assertTrue(host.ifs("/TMP/2MEBEFF/INSTALL/software/data/readme.txt").isFile());
		assertTrue(host.ifs("/QSYS.LIB/IEFFECTDB.LIB").isDirectory());
		assertEquals("KEY=1", Files.readString(host.ifs("/home/ieffect/license.dat").toPath()));
		assertEquals("KEY", Files.readString(host.ifs("/tmp/2MEBEFF/https/web.key").toPath()));
		assertFalse(host.environment().containsKey("IEFFECT_INSTALL_ACTIVE"));
		assertEquals("11", installer.getHelpBrowser().getStep());
	}

	@Test
	void abortDuringTheCommandsStopsThemAndEndsWithTheErrorResult() throws Exception {
		toOverview();
		installOffline();
		waitUntil(() -> messages().contains("Installation (new) of build 123 started"));

		CompletableFuture<JOptionPane> yes = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		click(installer.getGuiMain().getGuiTail().getAbort());
		await(yes);
		awaitEnd();

		List<String> messages = messages();
		assertTrue(messages.contains("The installation was aborted"), messages.toString());
		assertEquals("Installation result: error", messages.get(messages.size() - 1));
		assertFalse(ran("QSYS/ADDENVVAR"));
		assertFalse(host.environment().containsKey("IEFFECT_INSTALL_ACTIVE"));
	}

	@Test
	void inquiryMessagesOfTheInstallationAreShownAndAnswered() throws Exception {
		List<String> shown = new ArrayList<>();
		answerUntil(JTextArea.class, area -> {
			shown.add(area.getText());
			find(area.getTopLevelAncestor(), JTextField.class).get(0).setText(area.getText().contains("volume") ? "G" : "I");
			button(area.getTopLevelAncestor(), "Send").doClick();
		}, () -> host != null && host.replies().size() == 2);
		toOverview("message.QSYSOPR.1=CPA3394|5|99|INSTALLER|300001/QUSER/QZRCSRVS|Load the next volume (C G)|C",
				"message.QSYSOPR.2=CPA4002|5|99|INSTALLER|300001/QUSER/QZRCSRVS|Align the forms (C G I R)|G",
				"message.QSYSOPR.3=CPF1234|4|0|QSYS|000001/QSYS/SCPF|System started|");
		installOffline();
		awaitEnd();

		assertEquals(List.of("QSYSOPR 1 G", "QSYSOPR 2 I"), host.replies());
		assertEquals("Align the forms (C G I R)\n\n", shown.get(shown.size() - 1));
		assertEquals(1, host.messages("QSYSOPR").size());
	}
}

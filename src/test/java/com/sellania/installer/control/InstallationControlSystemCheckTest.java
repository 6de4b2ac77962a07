/*
 * Tests the system check page, which lists each requirement in a table with a result icon. Each
 * case opens the installer with a host file plus extra entries that change host data, and reads
 * the outcome through results(), keyed by the type and id columns. Error rows disable Next until
 * the requirements are ignored, and a warning alone leaves Next enabled. On an upgrade, the job
 * and subsystem lock rows are ended through their links until none remain. The last case calls
 * JobChecker directly to end each job from one refreshLocks list.
 */
package com.sellania.installer.control;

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

import com.ibm.as400.access.Job;
import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.control.systemcheck.JobChecker;
import com.sellania.installer.view.GuiMain;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlSystemCheckTest {

	private static final String INSTALLED_HOST = "stubs/ibmi/host-installed.properties";

	@TempDir
	Path dir;

	private StandInHost host;
	private IeffectInstaller installer;
	private GuiMain gui;

	/** Signs on to the host, chooses the installation type and goes on to the system check. */
	private void chooseType(String hostFile, String type, String... extraLines) throws Exception {
		// host and gui are kept in fields for the helpers that read the table and click its links.
		installer = installerAt("5", dir, hostFile, type, extraLines);
		host = StandInHost.get();
		gui = installer.getGuiMain();
	}

	@AfterEach
	void closeWindow() {
		close(installer);
	}

	/** Result icon of each row, by type and id. */
	private Map<String, String> results() throws Exception {
		JTable table = find(gui.getGuiBody(), JTable.class).get(0);
		Map<String, String> results = new LinkedHashMap<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 6 holds an ImageIcon whose description ends in the icon file; everything
				// after the last slash is kept, so a description ending in /icon_ok.png becomes
				// icon_ok.png.
				String icon = ((ImageIcon) table.getValueAt(row, 6)).getDescription();
				// The key joins columns 1 and 2, type then id, giving keys such as PTF SI71234;
				// the LinkedHashMap keeps the table's row order.
				results.put(table.getValueAt(row, 1) + " " + table.getValueAt(row, 2), icon.substring(icon.lastIndexOf('/') + 1));
			}
		});
		return results;
	}

	private String resultText() {
		// The summary label is the first one containing the word requirements, or an empty string
		// if there is none.
		return find(gui.getGuiBody(), JLabel.class).stream().map(JLabel::getText)
				.filter(t -> t != null && t.contains("requirements")).findFirst().orElse("");
	}

	@Test
	void hostMeetingEveryRequirementShowsThemAllOk() throws Exception {
		chooseType("stubs/ibmi/host.properties", "New installation");

		Map<String, String> results = results();
		// On the unchanged host there are nine rows, and each of them shows the ok icon.
		assertEquals(9, results.size(), results.toString());
		assertTrue(results.values().stream().allMatch("icon_ok.png"::equals), results.toString());
		assertEquals("All requirements are met.", resultText());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void missingRequirementsShowErrorsAndWarningsAndCanBeIgnored() throws Exception {
		chooseType("stubs/ibmi/host.properties", "New installation",
				"ptf.SI71234=1|JAVA8 SR7 FP20", "product.5733SC1.V7R4M0.0001.5050=40|OpenSSH",
				"product.5770WDS.V7R4M0.0031.5050=40|ILE RPG compiler", "product.5770WDS.V7R4M0.0051.5050=90|ILE C compiler");

		Map<String, String> results = results();
		assertEquals("icon_error.png", results.get("PTF SI71234"));
		assertEquals("icon_error.png", results.get("Product 5770JV1"));
		assertEquals("icon_alert.png", results.get("Product 5733SC1"));
		assertEquals("icon_ok.png", results.get("Choice 5770WDS"));
		// Rows whose data the extra entries did not touch stay ok.
		assertEquals("icon_ok.png", results.get("Product 5770SS1"));
		assertEquals("Not all requirements are met.", resultText());
		assertFalse(gui.getGuiTail().getNext().isEnabled());

		// The handler is set before the click and confirms the warning with OK; after that, Next
		// is enabled despite the error rows.
		CompletableFuture<JOptionPane> warning = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.OK_OPTION));
		click(button(gui.getGuiBody(), "Ignore requirements"));
		await(warning);
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void warningAloneKeepsNextEnabled() throws Exception {
		chooseType("stubs/ibmi/host.properties", "New installation", "product.5733SC1.V7R4M0.0001.5050=40|OpenSSH");

		assertEquals("icon_alert.png", results().get("Product 5733SC1"));
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void checkThatCannotReadTheHostFails() throws Exception {
		// the host's PTF group list cannot be read (the stand-in cannot read this entry)
		chooseType("stubs/ibmi/host.properties", "New installation", "ptfgroup.SF99740=unreadable");

		assertEquals("Not all requirements are met.", resultText());
		assertFalse(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void ccsidCheckRunsForANewInstallation() throws Exception {
		// With these two entries, the page shows a label that begins with the name of the system
		// value.
		chooseType("stubs/ibmi/host.properties", "New installation", "sysval.QCCSID=65535", "job.ccsid=65535");

		assertTrue(find(gui.getGuiBody(), JLabel.class).stream()
				.anyMatch(l -> l.getText() != null && l.getText().startsWith("The system value QCCSID")));
	}

	/**
	 * Returns the index of the first row whose type column equals the given type, or -1 if there
	 * is none; end relies on -1 to know the row is gone.
	 */
	private int rowOf(JTable table, String type) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (type.equals(table.getValueAt(row, 1))) {
				return row;
			}
		}
		return -1;
	}

	/** Selects the lock row and clicks the link that ends it. */
	private void end(String type) throws Exception {
		JTable table = find(gui.getGuiBody(), JTable.class).get(0);
		// The row is selected first, and the End link then acts on it.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(rowOf(table, type), rowOf(table, type)));
		// The link text is End followed by the lower-cased type, for example End job; get throws
		// if no such link is shown.
		JLabel link = find(gui.getGuiBody(), JLabel.class).stream().filter(l -> ("End " + type.toLowerCase()).equals(l.getText()))
				.findFirst().get();
		// A single left click is built and passed straight to each listener of the link.
		MouseEvent click = new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, 1, 1, false, MouseEvent.BUTTON1);
		for (MouseListener listener : link.getMouseListeners()) {
			listener.mouseClicked(click);
		}
		// Waits until the row leaves the table, which shows the check was refreshed after the lock
		// was ended.
		waitUntil(() -> rowOf(table, type) < 0);
	}

	@Test
	void upgradeWaitsUntilTheLockingJobAndSubsystemAreEnded() throws Exception {
		chooseType(INSTALLED_HOST, "Upgrade");
		// The lock rows appear only after the check has read the host, so both are awaited before
		// Next is tested.
		waitUntil(() -> results().containsKey("Job 123456/IEFFECT/IEFFSRV") && results().containsKey("Subsystem IEFFSYS28/IEFFECT"));
		assertFalse(gui.getGuiTail().getNext().isEnabled());

		end("Job");
		assertEquals("*ENDED", host.jobStatus().get("123456/IEFFECT/IEFFSRV"));
		end("Subsystem");
		assertEquals("*INACTIVE", host.subsystemStatus().get("IEFFSYS28/IEFFECT"));

		waitUntil(() -> gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void lockingJobsCanBeEndedWhileTheirListIsRead() throws Exception {
		// The lock entry names two jobs on IEFFV28, so one refreshLocks call returns both.
		chooseType(INSTALLED_HOST, "Upgrade", "lock.IEFFV28=123456/IEFFECT/IEFFSRV 123457/IEFFECT/IEFFWEB");
		JobChecker checker = new JobChecker(installer.getValues());

		for (Job job : checker.refreshLocks()) {
			// The id is built as number/user/name, the same form as the keys of the host's
			// jobStatus map.
			checker.endJob(job.getNumber() + "/" + job.getUser() + "/" + job.getName());
		}

		assertEquals("*ENDED", host.jobStatus().get("123456/IEFFECT/IEFFSRV"));
		assertEquals("*ENDED", host.jobStatus().get("123457/IEFFECT/IEFFWEB"));
	}
}

/*
 * Drives the installer's window through GuiTestSupport: each test starts the installer, clicks or
 * loads steps, and checks the head, body and tail panels, the lock file and the help images.
 * Dialogs that block the event thread are answered by watcher threads started before the click
 * that opens them. Every installer a test creates is recorded in started, and closeAll disposes
 * each window and deletes its lock file so the next test does not meet a lock left by this one.
 */
package com.sellania.installer.application;

import static com.sellania.installer.GuiTestSupport.await;
import static com.sellania.installer.GuiTestSupport.button;
import static com.sellania.installer.GuiTestSupport.chooseFile;
import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.pageOf;
import static com.sellania.installer.GuiTestSupport.onDialog;
import static com.sellania.installer.GuiTestSupport.startInstaller;
import static com.sellania.installer.GuiTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellania.installer.view.GuiMain;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IeffectInstallerTest {

	/**
	 * Every installer created by a test, so that closeAll can release each, even when an assertion
	 * fails first.
	 */
	private final List<Application> started = new ArrayList<>();

	private IeffectInstaller start() throws Exception {
		IeffectInstaller installer = startInstaller();
		started.add(installer);
		return installer;
	}

	@AfterEach
	void closeAll() {
		started.forEach(app -> close(app));
	}

	/** Paints the help panel on the event thread, after the queued layout, and compares it with the image. */
	private static boolean showsHelpImage(GuiMain gui, String path) throws Exception {
		// Scales the resource to the help panel's laid-out size and compares every pixel, so it
		// only holds if the panel paints that image stretched over its whole area with nothing on
		// top.
		BufferedImage image = ImageIO.read(IeffectInstallerTest.class.getResource("/" + path));
		// A one-element array carries the result out of the lambda, which may not assign a local
		// variable.
		boolean[] same = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// Validating first gives the help panel its real size; before layout it may be zero,
			// and a zero-sized BufferedImage cannot be created.
			gui.validate();
			int width = gui.getGuiHelp().getWidth();
			int height = gui.getGuiHelp().getHeight();
			BufferedImage shown = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			gui.getGuiHelp().paint(shown.getGraphics());
			BufferedImage expected = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = expected.getGraphics();
			g.drawImage(image, 0, 0, width, height, null);
			same[0] = Arrays.equals(expected.getRGB(0, 0, width, height, null, 0, width),
					shown.getRGB(0, 0, width, height, null, 0, width));
		});
		return same[0];
	}

	private static void layOut(GuiMain gui) throws Exception {
		SwingUtilities.invokeAndWait(gui::validate);
	}

	@Test
	void startsOnTheWelcomePageWithTitleLogAndLock() throws Exception {
		IeffectInstaller installer = start();
		GuiMain gui = installer.getGuiMain();

		// the frame's own title, the one its title bar shows
		assertTrue(gui.toString().contains(",title=i-effect Installer,"), gui.toString());
		assertTrue(new File("/tmp/installer.lock").exists());
		assertTrue(installer.getValues().getRealLogFile().exists());
		assertTrue(pageOf(find(gui.getGuiBody(), JEditorPane.class).get(0)).endsWith("html/welcome.html"));
		assertFalse(gui.getGuiTail().getPrev().isVisible());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void secondStartAsksWhetherAnotherProcessRuns() throws Exception {
		start();
		// The watcher must be running before init, since the question appears while init runs and
		// is answered from the watcher's thread.
		CompletableFuture<JOptionPane> question = onDialog(JOptionPane.class,
				pane -> pane.setValue(JOptionPane.YES_OPTION));

		IeffectInstaller second = new IeffectInstaller();
		// Added before init so closeAll releases it even when the assertion fails.
		started.add(second);
		second.init();

		assertEquals("Another installer process seems to be running on this computer.\nDo you want to continue anyway?",
				await(question).getMessage());
	}

	@Test
	void welcomeNextOpensTheLicenseWithNextDisabled() throws Exception {
		GuiMain gui = start().getGuiMain();

		click(gui.getGuiTail().getNext());

		assertEquals("License agreement", gui.getGuiHead().getDescriptionHead().getText());
		// Next stays disabled on the licence page until the acceptance box is ticked.
		assertFalse(gui.getGuiTail().getNext().isEnabled());
		assertTrue(gui.getGuiTail().getPrev().isVisible());
	}

	@Test
	void licenceIsAcceptedAfterScrollingToItsEndAndAChosenFileIsKept(@TempDir Path dir) throws Exception {
		GuiMain gui = start().getGuiMain();
		click(gui.getGuiTail().getNext());
		layOut(gui);
		JCheckBox accept = find(gui.getGuiBody(), JCheckBox.class).get(0);
		assertFalse(accept.isEnabled());

		JScrollBar bar = find(gui.getGuiBody(), JScrollPane.class).get(0).getVerticalScrollBar();
		// Scrolling to the scroll bar's maximum on the event thread is what enables the acceptance
		// box.
		SwingUtilities.invokeAndWait(() -> bar.setValue(bar.getMaximum()));
		assertTrue(accept.isEnabled());
		click(accept);
		assertTrue(gui.getGuiTail().getNext().isEnabled());

		File licence = Files.createFile(dir.resolve("license.dat")).toFile();
		// Armed before the click, since the click waits on the event thread while the modal
		// chooser is open.
		CompletableFuture<JFileChooser> chooser = chooseFile(licence);
		click(button(gui.getGuiBody(), "Choose..."));
		await(chooser);

		// back to the welcome page and forward again: the acceptance and the file are restored
		click(gui.getGuiTail().getPrev());
		click(gui.getGuiTail().getNext());
		assertTrue(find(gui.getGuiBody(), JCheckBox.class).get(0).isSelected());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
		// The chosen file's path is shown as the text of a label on the page.
		assertTrue(find(gui.getGuiBody(), JLabel.class).stream().anyMatch(l -> licence.toString().equals(l.getText())));
	}

	@Test
	void eachStepShowsItsHelpImage() throws Exception {
		IeffectInstaller installer = start();
		GuiMain gui = installer.getGuiMain();
		layOut(gui);
		assertTrue(showsHelpImage(gui, "images/help/welcome.png"));

		installer.loadStep(2);
		assertTrue(showsHelpImage(gui, "images/help/license.png"));

		installer.loadStep(3);
		assertTrue(showsHelpImage(gui, "images/help/login.png"));

		// the installation step shows its two images in turn
		installer.getHelpBrowser().setStep("10");
		waitUntil(() -> showsHelpImage(gui, "images/help/installation.png"));
		waitUntil(() -> showsHelpImage(gui, "images/help/installation2.png"));
		waitUntil(() -> showsHelpImage(gui, "images/help/installation.png"));
	}

	@Test
	void abortAsksAndNoKeepsThePageWhileTheWindowsCloseEnds() throws Exception {
		IeffectInstaller installer = start();
		GuiMain gui = installer.getGuiMain();
		installer.loadStep(3);

		// NO must leave the sign-on page, recognised by its single password field, and the lock
		// file in place.
		CompletableFuture<JOptionPane> no = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.NO_OPTION));
		click(gui.getGuiTail().getAbort());
		assertEquals("Do you really want to abort the installation?", await(no).getMessage());
		assertTrue(gui.isDisplayable());
		assertEquals(1, find(gui.getGuiBody(), JPasswordField.class).size());
		assertTrue(new File("/tmp/installer.lock").exists());

		CompletableFuture<JOptionPane> yes = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		// Calls the window listener directly, as closing the window would; answering YES removes
		// the lock file.
		installer.getDefaultExit().windowClosing(null);
		await(yes);
		assertFalse(new File("/tmp/installer.lock").exists());
		assertEquals(WindowConstants.EXIT_ON_CLOSE, gui.getDefaultCloseOperation());
	}
}

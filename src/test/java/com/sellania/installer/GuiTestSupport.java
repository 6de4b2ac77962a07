package com.sellania.installer;

import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.Application;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.view.GuiMain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Finds components of the running programs and answers their modal dialogs. */
public final class GuiTestSupport {

	private GuiTestSupport() {
	}

	/** Starts the installer the way its main does, on the welcome page. */
	public static IeffectInstaller startInstaller() throws Exception {
		Constants.APPLICATION_TYPE = Constants.APP_TYPE.INSTALLER;
		// a lock left by a program that was killed would ask whether to go on
		new File("/tmp/installer.lock").delete();
		IeffectInstaller installer = new IeffectInstaller();
		installer.init();
		installer.createGUI();
		installer.loadStep(1);
		return installer;
	}

	/**
	 * Starts the installer on the host, signs on, chooses the installation type (with a password
	 * where one is asked) and goes on with Next until the help browser shows the step.
	 */
	public static IeffectInstaller installerAt(String step, Path dir, String hostFile, String type, String... extraLines)
			throws Exception {
		useHost(hostFile, dir, extraLines);
		IeffectInstaller installer = startInstaller();
		GuiMain gui = installer.getGuiMain();
		// Jumps straight to the sign-on page, skipping the welcome and licence pages.
		installer.loadStep(3);
		signOn(gui, "installer", "install");
		click(button(gui.getGuiBody(), type));
		// Disabled password fields mean the host asks for no password.
		if (find(gui.getGuiBody(), JPasswordField.class).get(0).isEnabled()) {
			typePasswords(gui, "secret", "secret");
		}
		// Each Next is clicked only once enabled. If it stays disabled, waitUntil fails after
		// thirty seconds.
		while (!step.equals(installer.getHelpBrowser().getStep())) {
			waitUntil(() -> gui.getGuiTail().getNext().isEnabled());
			click(gui.getGuiTail().getNext());
		}
		return installer;
	}

	/** Makes a stand-in host with an empty IFS answer from the file, with the extra lines added. */
	public static StandInHost useHost(String file, Path dir, String... extraLines) throws IOException {
		// The source file is read relative to the basedir property. Only the copy in dir gets the
		// extra lines.
		Path host = Files.write(dir.resolve("host.properties"), Files.readAllLines(Path.of(System.getProperty("basedir"), file)));
		Files.write(host, List.of(extraLines), StandardOpenOption.APPEND);
		System.setProperty("ibmi.host", host.toString());
		// not below the test's folder: the programs' threads may still write to it when the test ends
		Path target = Path.of(System.getProperty("basedir"), "target");
		// A new, empty folder on every call, so each test starts with an empty IFS.
		System.setProperty("ibmi.ifs", Files.createTempDirectory(Files.createDirectories(target), "ibmi-ifs").toString());
		return StandInHost.reset();
	}

	/** Fills the sign-on page (step 3) and presses Next. */
	public static void signOn(GuiMain gui, String user, String password) throws Exception {
		// on the event thread, so that the page's focus events, which judge the fields too, see them all filled
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = find(gui.getGuiBody(), JTextField.class);
			// Fields in component order: host, user, password.
			fields.get(0).setText("localhost");
			fields.get(1).setText(user);
			fields.get(2).setText(password);
			typedIn(fields.get(2));
		});
		click(gui.getGuiTail().getNext());
	}

	/** Tells the field's key listeners that a key was typed, as the page reacts to typing. */
	private static void typedIn(JTextField field) {
		for (KeyListener listener : field.getKeyListeners()) {
			// The event goes to the listeners directly; it adds nothing to the field's text.
			listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		}
	}

	/** Types both IEFFECT passwords on the installation type page (step 4). */
	public static void typePasswords(GuiMain gui, String first, String second) {
		// Unlike signOn, this runs on the calling thread.
		List<JPasswordField> fields = find(gui.getGuiBody(), JPasswordField.class);
		fields.get(0).setText(first);
		fields.get(1).setText(second);
		typedIn(fields.get(1));
	}

	/**
	 * Depth first in component order. A matching container comes before its children, so index 0
	 * is the first match.
	 */
	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		// Throws rather than returning null, so a missing button fails with its text.
		throw new AssertionError("no button " + text);
	}

	/**
	 * Waits in the background for a dialog holding a component of the given type, then hands it to
	 * the action on the event thread until the dialog closes.
	 */
	public static <T extends Component> CompletableFuture<T> onDialog(Class<T> type, Consumer<T> action) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Thread watcher = new Thread(() -> {
			try {
				// Thirty seconds to find and answer, less than the forty that await allows.
				long end = System.currentTimeMillis() + 30000;
				while (System.currentTimeMillis() < end) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && !find((Container) w, type).isEmpty()) {
							T component = find((Container) w, type).get(0);
							// an option pane resets its value when its shown event arrives: answer after it
							while (w.isShowing() && System.currentTimeMillis() < end) {
								Thread.sleep(200);
								SwingUtilities.invokeAndWait(() -> action.accept(component));
							}
							result.complete(component);
							return;
						}
					}
					Thread.sleep(50);
				}
				result.completeExceptionally(new AssertionError("no dialog with a " + type.getSimpleName()));
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		// Daemon, so a watcher still searching does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		return result;
	}

	/** Clicks the button on the event thread, where a user's click runs. */
	public static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Chooses the file in the next file chooser that opens. */
	public static CompletableFuture<JFileChooser> chooseFile(File file) {
		return onDialog(JFileChooser.class, chooser -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Lets the event thread run what the programs queued for it. */
	public static void settle() throws Exception {
		// Returns only after the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Answers, in the background, every dialog holding a component of the given type that shows
	 * before the condition holds.
	 */
	public static <T extends Component> void answerUntil(Class<T> type, Consumer<T> action, Callable<Boolean> done) {
		Thread watcher = new Thread(() -> {
			try {
				// The condition is checked once per scan. Every matching dialog found in that scan
				// is answered.
				while (!done.call()) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && !find((Container) w, type).isEmpty()) {
							T component = find((Container) w, type).get(0);
							SwingUtilities.invokeAndWait(() -> action.accept(component));
						}
					}
					Thread.sleep(200);
				}
			} catch (Exception e) {
				// This ends only the watcher thread; the test itself sees no failure.
				throw new IllegalStateException(e);
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Waits up to thirty seconds for the condition, which the programs' own threads make true. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 600 tries of 50 ms give the thirty seconds. The condition is checked once more after the
		// last sleep.
		for (int i = 0; i < 600 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		if (!condition.call()) {
			throw new AssertionError("condition not met in time");
		}
	}

	/** The page of the pane, once its asynchronous load has set it. */
	public static String pageOf(JEditorPane pane) throws Exception {
		waitUntil(() -> pane.getPage() != null);
		return pane.getPage().toString();
	}

	public static <T> T await(CompletableFuture<T> future) throws Exception {
		// Longer than a dialog watcher's thirty seconds, so the watcher's own AssertionError shows
		// rather than a timeout.
		return future.get(40, TimeUnit.SECONDS);
	}

	/** Closes the program's window and frees the lock file for the next test. */
	public static void close(Application app) {
		// Both are checked for null, so a program that never made its window or lock can still be
		// closed.
		if (app.getGuiMain() != null) {
			app.getGuiMain().dispose();
		}
		if (app.getValues().getLockfile() != null) {
			app.getValues().getLockfile().delete();
		}
	}
}

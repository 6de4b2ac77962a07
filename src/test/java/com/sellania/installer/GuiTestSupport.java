package com.sellania.installer;

import com.sellania.installer.application.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Finds components of the running programs and answers their modal dialogs. */
public final class GuiTestSupport {

	private GuiTestSupport() {
	}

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
		throw new AssertionError("no button " + text);
	}

	/**
	 * Waits in the background for a dialog holding a component of the given type, then hands it to
	 * the action on the event thread.
	 */
	public static <T extends Component> CompletableFuture<T> onDialog(Class<T> type, Consumer<T> action) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Thread watcher = new Thread(() -> {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && !find((Container) w, type).isEmpty()) {
						T component = find((Container) w, type).get(0);
						SwingUtilities.invokeLater(() -> action.accept(component));
						result.complete(component);
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
			result.completeExceptionally(new AssertionError("no dialog with a " + type.getSimpleName()));
		});
		watcher.setDaemon(true);
		watcher.start();
		return result;
	}

	public static <T> T await(CompletableFuture<T> future) throws Exception {
		return future.get(40, TimeUnit.SECONDS);
	}

	/** Closes the program's window and frees the lock file for the next test. */
	public static void close(Application app) {
		if (app.getGuiMain() != null) {
			app.getGuiMain().dispose();
		}
		if (app.getValues().getLockfile() != null) {
			app.getValues().getLockfile().delete();
		}
	}
}

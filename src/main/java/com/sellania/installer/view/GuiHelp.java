package com.sellania.installer.view;

import com.sellania.installer.control.help.browser.HelpContent;
import com.sellania.installer.util.tetris.Tetris;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class GuiHelp extends ImagePanel {

	private static final long serialVersionUID = 1L;

	public GuiHelp() throws IOException {
		super("images/app/bg_help_panel.jpg");
	}

	/**
	 * Replaces the panel content with the given game, or clears it when null.
	 *
	 * @param t    game to show
	 */
	public synchronized void setTetris(Tetris t) {
		removeAll();
		if(t != null) {
			// A 1x1 grid makes the single game fill the whole help area.
			setLayout(new GridLayout(1, 1));
			add(t);
		}
		// Layout refresh is queued on the event thread so this method can be called from any
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				invalidate();
				repaint();
			}
		});
	}

	/**
	 * Sets the background image from the given help content.
	 *
	 * @param content    new help content
	 */
	public synchronized void setContent(HelpContent content) {
		// Only swaps the background; any game added by setTetris stays in place.
		setBGImage(content.getImage());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				invalidate();
				repaint();
			}
		});

	}
}

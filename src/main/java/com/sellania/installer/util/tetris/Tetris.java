/*
 * Game pane that puts a score label reading " 0" along the bottom and a Board in the centre, with
 * startGame handing off to the board's start.
 */
package com.sellania.installer.util.tetris;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JRootPane;

public class Tetris extends JRootPane {
	private static final long serialVersionUID = 1L;
	private JLabel statusbar;
	private Board board;

	public Tetris() {

		setLayout(new BorderLayout());

		statusbar = new JLabel(" 0");
		add(statusbar, BorderLayout.SOUTH);

		board = new Board(this);
		add(board);
	}

	public void startGame() {
		board.start();
	}

	public JLabel getStatusBar() {
		return statusbar;
	}
}

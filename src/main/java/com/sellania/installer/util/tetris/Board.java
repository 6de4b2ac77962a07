/*
 * A falling-block game on a 10 by 22 grid. Timer ticks and the arrow and space keys move the
 * falling piece through tryMove, which commits a position only when all four cells land inside the
 * grid on empty cells. When a piece can sink no further, pieceDropped writes it into cells,
 * removeFullLines clears and counts full rows, and newPiece spawns the next. A blocked spawn ends
 * the game by setting piece to null, which turns keys and ticks into no-ops.
 */
package com.sellania.installer.util.tetris;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The playing field of the game: pieces fall one row per timer tick, full rows are cleared and
 * counted in the parent's status bar. Row 0 is the top row.
 */
public class Board extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Cell counts of the grid; paintComponent divides the panel size by them, so a 200 by 440
	 * panel gets 20 by 20 pixel squares.
	 */
	private static final int BOARD_WIDTH = 10;
	private static final int BOARD_HEIGHT = 22;

	/** The seven pieces, each as four cells (column, row) around its centre. */
	private static final int[][][] SHAPES = {
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 2, 0 } },
		{ { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } },
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 0, 1 } },
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { -1, 1 } },
		{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 1, 1 } },
		{ { 0, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 } },
		{ { -1, 0 }, { 0, 0 }, { 0, 1 }, { 1, 1 } } };

	private static final Color[] COLORS = { new Color(102, 204, 204), new Color(204, 204, 102),
			new Color(204, 102, 204), new Color(218, 170, 0), new Color(102, 102, 204), new Color(102, 204, 102),
			new Color(204, 102, 102) };

	private final JLabel statusbar;
	/**
	 * Fires actionPerformed every 400 milliseconds on the event thread once started; it is stopped
	 * at game over and in removeNotify.
	 */
	private final Timer timer = new Timer(400, this);
	private final Random random = new Random();

	/** Piece number + 1 of each settled cell, 0 where the cell is empty. */
	final int[][] cells = new int[BOARD_HEIGHT][BOARD_WIDTH];
	/** Cells of the falling piece, null when the game is over. */
	int[][] piece;
	int pieceType;
	int curX;
	int curY;
	private boolean paused = false;
	private int removedLines = 0;

	public Board(Tetris parent) {
		statusbar = parent.getStatusBar();
		setFocusable(true);
		setOpaque(false);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Before start and after game over there is no piece, so every key, P included, is
				// ignored.
				if (piece == null) {
					return;
				}
				if (e.getKeyCode() == KeyEvent.VK_P) {
					paused = !paused;
					statusbar.setText(paused ? " paused" : " " + removedLines);
					return;
				}
				if (paused) {
					return;
				}
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
					tryMove(piece, curX - 1, curY);
					break;
				case KeyEvent.VK_RIGHT:
					tryMove(piece, curX + 1, curY);
					break;
				case KeyEvent.VK_UP:
					// A rotation that would hit a wall or a settled cell is simply not taken,
					// since tryMove leaves piece unchanged on failure.
					tryMove(rotate(piece), curX, curY);
					break;
				case KeyEvent.VK_DOWN:
					oneLineDown();
					break;
				case KeyEvent.VK_SPACE:
					dropDown();
					break;
				default:
					break;
				}
			}
		});
	}

	public void start() {
		for (int[] row : cells) {
			Arrays.fill(row, 0);
		}
		removedLines = 0;
		paused = false;
		statusbar.setText(" 0");
		newPiece();
		timer.start();
		requestFocusInWindow();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!paused && piece != null) {
			oneLineDown();
		}
	}

	private void newPiece() {
		pieceType = random.nextInt(SHAPES.length);
		// Spawns at column 4 on the top row; for the bar, cells (-1..2, 0) land in columns 3 to 6.
		if (!tryMove(SHAPES[pieceType], BOARD_WIDTH / 2 - 1, 0)) {
			piece = null;
			timer.stop();
			statusbar.setText(" game over (" + removedLines + ")");
		}
	}

	/** The square piece keeps its shape, all others turn by a quarter. */
	private int[][] rotate(int[][] shape) {
		if (pieceType == 1) {
			return shape;
		}
		int[][] rotated = new int[shape.length][];
		for (int i = 0; i < shape.length; i++) {
			// A quarter turn maps (x, y) to (-y, x), so the bar's cell (2, 0) becomes (0, 2) and
			// the bar stands upright.
			rotated[i] = new int[] { -shape[i][1], shape[i][0] };
		}
		return rotated;
	}

	private boolean tryMove(int[][] shape, int x, int y) {
		for (int[] cell : shape) {
			int cellX = x + cell[0];
			int cellY = y + cell[1];
			// Checks every cell before touching any state, so a failed move leaves piece, curX and
			// curY as they were.
			if (cellX < 0 || cellX >= BOARD_WIDTH || cellY < 0 || cellY >= BOARD_HEIGHT || cells[cellY][cellX] != 0) {
				return false;
			}
		}
		piece = shape;
		curX = x;
		curY = y;
		repaint();
		return true;
	}

	private void oneLineDown() {
		if (!tryMove(piece, curX, curY + 1)) {
			// Not moving down means the piece rests on the floor or on a settled cell, so it is
			// settled where it is.
			pieceDropped();
		}
	}

	private void dropDown() {
		while (tryMove(piece, curX, curY + 1)) {
			// falls until it meets the floor or another piece
		}
		pieceDropped();
	}

	private void pieceDropped() {
		for (int[] cell : piece) {
			// Stores the piece number plus one, keeping 0 free to mean an empty cell.
			cells[curY + cell[1]][curX + cell[0]] = pieceType + 1;
		}
		removeFullLines();
		newPiece();
	}

	private void removeFullLines() {
		int removed = 0;
		// With rows 21 and 20 both full, y = 21 is cleared, re-checked holding the old row 20 and
		// cleared again, giving removed = 2.
		for (int y = BOARD_HEIGHT - 1; y >= 0; y--) {
			boolean full = true;
			for (int value : cells[y]) {
				full &= value != 0;
			}
			if (full) {
				// Rows move down by reference, and row 0 then gets a fresh array so it does not
				// share the array now at row 1.
				for (int above = y; above > 0; above--) {
					cells[above] = cells[above - 1];
				}
				cells[0] = new int[BOARD_WIDTH];
				removed++;
				// the row moved down into y is checked again
				y++;
			}
		}
		if (removed > 0) {
			removedLines += removed;
			statusbar.setText(" " + removedLines);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int squareWidth = getWidth() / BOARD_WIDTH;
		int squareHeight = getHeight() / BOARD_HEIGHT;
		for (int y = 0; y < BOARD_HEIGHT; y++) {
			for (int x = 0; x < BOARD_WIDTH; x++) {
				if (cells[y][x] != 0) {
					drawSquare(g, x * squareWidth, y * squareHeight, squareWidth, squareHeight, cells[y][x] - 1);
				}
			}
		}
		if (piece != null) {
			for (int[] cell : piece) {
				drawSquare(g, (curX + cell[0]) * squareWidth, (curY + cell[1]) * squareHeight, squareWidth,
						squareHeight, pieceType);
			}
		}
	}

	private void drawSquare(Graphics g, int x, int y, int width, int height, int type) {
		g.setColor(COLORS[type]);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(COLORS[type].darker());
		g.drawRect(x, y, width - 1, height - 1);
	}

	/** The timer stops as soon as the board leaves the window. */
	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}
}

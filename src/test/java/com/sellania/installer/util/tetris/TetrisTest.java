/*
 * Tests the Tetris Board by setting its cells grid directly after startGame, around the piece that
 * is falling. It then sends a synthetic VK_SPACE key press to the board's listeners and checks the
 * grid and the status bar text.
 */
package com.sellania.installer.util.tetris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TetrisTest {

	/**
	 * Searches only the direct children of the Tetris component and fails the test if none of them
	 * is a Board.
	 */
	private static Board boardOf(Tetris tetris) {
		for (Component c : tetris.getComponents()) {
			if (c instanceof Board) {
				return (Board) c;
			}
		}
		throw new AssertionError("no board");
	}

	private static void press(Board board, int keyCode) {
		KeyEvent event = new KeyEvent(board, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
		// Each registered listener is called directly rather than through the event queue, so the
		// drop has finished by the time press returns.
		for (KeyListener listener : board.getKeyListeners()) {
			listener.keyPressed(event);
		}
	}

	@Test
	void droppedPieceThatFillsTheBottomRowClearsItAndScores() {
		Tetris tetris = new Tetris();
		tetris.startGame();
		Board board = boardOf(tetris);
		// cells is indexed [row][column], with the last row at the bottom; piece holds column and
		// row offsets relative to curX.
		int bottom = board.cells.length - 1;
		int lowest = 0;
		for (int[] cell : board.piece) {
			lowest = Math.max(lowest, cell[1]);
		}
		// the bottom row is full but for the columns under the falling piece's lowest cells
		Arrays.fill(board.cells[bottom], 1);
		for (int[] cell : board.piece) {
			if (cell[1] == lowest) {
				board.cells[bottom][board.curX + cell[0]] = 0;
			}
		}
		// A block just above the nearly full row, so the test can see it move down once that row
		// clears.
		board.cells[bottom - 1][0] = 1;

		press(board, KeyEvent.VK_SPACE);

		assertEquals(" 1", tetris.getStatusBar().getText());
		// the row above moved down into the cleared row
		assertEquals(1, board.cells[bottom][0]);
		assertEquals(0, board.cells[bottom][9]);
	}

	@Test
	void gameIsOverWhenTheStackReachesTheTop() {
		Tetris tetris = new Tetris();
		tetris.startGame();
		Board board = boardOf(tetris);
		// Column 4 is filled from row 1 downward, leaving the top row empty.
		for (int y = 1; y < board.cells.length; y++) {
			board.cells[y][4] = 1;
		}

		press(board, KeyEvent.VK_SPACE);

		assertNull(board.piece);
		assertEquals(" game over (0)", tetris.getStatusBar().getText());
	}
}

/*
 * A panel that paints the image read from the given path over its whole area, scaled to its
 * current size.
 */
package com.sellania.installer.view;

import com.sellania.installer.util.Utils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Panel that paints an image, stretched to its size, as its background.
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private BufferedImage bgImage;

	public ImagePanel(String path) throws IOException {
		try (InputStream stream = Utils.loadFile(path)) {
			// A null stream fails the constructor with FileNotFoundException instead of yielding
			// an empty panel.
			if (stream == null) {
				throw new FileNotFoundException(path);
			}
			bgImage = ImageIO.read(stream);
		}
	}

	public void setBGImage(BufferedImage image) {
		bgImage = image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// If ImageIO finds no reader, bgImage stays null and only the normal background is
		// painted.
		if (bgImage != null) {
			g.drawImage(bgImage, 0, 0, getWidth(), getHeight(), this);
		}
	}
}

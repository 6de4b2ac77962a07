/*
 * Body panel drawn over a background image; setDefaultData must be called separately to switch on
 * double buffering and a gapless left-aligned flow.
 */
package com.sellania.installer.view;

import java.awt.FlowLayout;
import java.io.IOException;

public class GuiInstallContent extends ImagePanel {

	private static final long serialVersionUID = 1L;

	public GuiInstallContent() throws IOException {
		super("images/app/bg_body_panel.jpg");
	}

	public void setDefaultData() {
		setDoubleBuffered(true);
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	}
}

/*
 * Main installer window: a fixed-size, non-resizable frame centred on screen whose content pane is
 * a two-column, three-row grid. The banner spans the top row, the install body and navigation tail
 * stack in the left column, and the help panel fills the right column below the banner. The
 * constructor runs setDefaultData, which sets up the frame and layout before creating the panels,
 * and repaintContent queues relayout work on the Swing event thread.
 */
package com.sellania.installer.view;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiMain extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(GuiMain.class);

	/**
	 * Kept alongside the frame title so getTitle returns the value last passed to setTitle.
	 */
	private String            title          = null;
	private GuiBanner headPanel      = null;
	private GuiInstallContent bodyPanel      = null;
	private GuiTail           tailPanel      = null;
	private GuiHelp helpPanel = null;

	private FormLayout theLayout;

	public GuiInstallContent getGuiBody() {
		return bodyPanel;
	}

	public GuiBanner getGuiHead() {
		return headPanel;
	}

	public GuiTail getGuiTail() {
		return tailPanel;
	}


	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}


	/**
	 * The CC constraints only apply under a FormLayout, so setDefaultData installs the layout
	 * before calling this; help takes column 2 across rows 2 and 3.
	 */
	private void createPanels() throws IOException {
		headPanel = new GuiBanner();
		bodyPanel = new GuiInstallContent();
		helpPanel = new GuiHelp();

		tailPanel = new GuiTail();

		getContentPane().add(headPanel, CC.xyw(1, 1, 2));
		getContentPane().add(bodyPanel, CC.xy(1, 2));
		getContentPane().add(helpPanel, CC.xywh(2, 2, 1, 2));
		getContentPane().add(tailPanel, CC.xy(1, 3));
	}


	/**
	 * Each synchronized block only guards posting a task; the revalidate, repaint and layout calls
	 * run later on the event thread, in posting order: tail, body, then the whole frame.
	 */
	public void repaintContent() {
		synchronized(tailPanel) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tailPanel.revalidate();
					tailPanel.repaint();
					tailPanel.doLayout();
				}
			});
		}
		synchronized(bodyPanel) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					bodyPanel.revalidate();
					bodyPanel.repaint();
					bodyPanel.doLayout();
				}
			});
		}

		synchronized(this) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					validate();
					repaint();
					doLayout();
				}
			});
		}
	}


	private void loadIcon() {
		List<Image> icons = new ArrayList<Image>();
		// Four icon sizes let the platform pick the best fit for each place it shows the icon.
		icons.add(Utils.loadImage("images/app/icon_white_16px.png").getImage());
		icons.add(Utils.loadImage("images/app/icon_white_24px.png").getImage());
		icons.add(Utils.loadImage("images/app/icon_white_32px.png").getImage());
		icons.add(Utils.loadImage("images/app/icon_white_48px.png").getImage());
		setIconImages(icons);
	}


	public void setDefaultData() throws IOException {
		getContentPane().setBackground(Color.GRAY);

		// Loading icons
		loadIcon();

		// set title
		setTitle(Language.getString("GuiMain.window.title"));

		Dimension size = new Dimension(ConstantsGui.WINDOW_WIDTH, ConstantsGui.WINDOW_HEIGHT);

		// set size of window
		setSize(size);

		// centered
		setLocationRelativeTo(null);

		// not resizable
		setResizable(false);

		// set focus on this window
		requestFocus();
		setAutoRequestFocus(true);

		// Fixed pixel tracks with no grow, so for example a BODY_WIDTH of 600 yields the column
		// spec fill:600px.
		theLayout = new FormLayout("fill:" + ConstantsGui.BODY_WIDTH + "px,fill:" + ConstantsGui.HELPPANEL_WIDTH + "px",
								   "fill:" + ConstantsGui.HEAD_HEIGHT + "px,fill:" + ConstantsGui.BODY_HEIGHT + "px,fill:"
								   + ConstantsGui.TAIL_HEIGHT + "px");
		getContentPane().setLayout(theLayout);

		createPanels();
	}

	public GuiMain getGuiMain() {
		return this;
	}

	public GuiMain() throws IOException {
		setDefaultData();
	}

	/**
	 * Applies the cursor to the frame, its glass pane and its root pane so the same cursor shows
	 * whichever of them lies under the pointer.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		getRootPane().getGlassPane().setCursor(cursor);
		getRootPane().setCursor(cursor);
	}


	/**
	 * Logs the frame and each panel size at debug level, for layout checks.
	 */
	public void printSize() {
		LOG.debug("gui main: " + getSize());
		LOG.debug("gui head: " + getGuiHead().getSize());
		LOG.debug("gui body: " + getGuiBody().getSize());
		LOG.debug("gui tail: " + getGuiTail().getSize());
		LOG.debug("gui help: " + helpPanel.getSize());
	}

	public GuiHelp getGuiHelp() {
		return helpPanel;
	}
}

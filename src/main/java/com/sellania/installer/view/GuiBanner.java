/*
 * Builds the installer's top banner as one row of three image panels: a spacer, a description area
 * holding bold head and plain body labels, and a logo area. Callers fill in text through the label
 * getters. removeAll is narrowed to the labels' children, and printSizes returns a text dump of
 * the panel sizes for layout debugging.
 */
package com.sellania.installer.view;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.constants.ConstantsGui;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiBanner extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(GuiBanner.class);

	private ImagePanel spacePanel = null;
	private ImagePanel descriptionPanel = null;
	private ImagePanel logoPanel = null;

	private JLabel logoLabel = null;
	private JLabel descriptionHead = null;
	private JLabel descriptionbody = null;
	private JLabel product = null;


	public JLabel getDescriptionHead() {
		return descriptionHead;
	}

	public JLabel getProduct() {
		return product;
	}

	public JLabel getLogoLabel() {
		return logoLabel;
	}

	public JLabel getDescriptionbody() {
		return descriptionbody;
	}

	private void setDefaultData() {
		// Three columns of 20, 604 and 300 px that may all grow, over a single 100 px row.
		setLayout(new FormLayout("fill:20px:grow,fill:604px:grow,fill:300px:grow", "fill:100px:grow"));

		descriptionHead = new JLabel();
		// The 20 pt bold font is derived once from the label's default font and shared by the head
		// and product labels.
		Font headFont = descriptionHead.getFont().deriveFont(Font.BOLD, 20f);
		descriptionHead.setFont(headFont);
		descriptionbody = new JLabel();
		product = new JLabel(" ");
		product.setFont(headFont);

		logoLabel = new JLabel();

		try {
			spacePanel = new ImagePanel("images/app/bg_space_panel.jpg");
			descriptionPanel = new ImagePanel("images/app/bg_description_panel.jpg");
			logoPanel = new ImagePanel("images/app/bg_logo_panel.jpg");
		}catch(IOException e) {
			LOG.error("Could not load image", e);
		}

		// Rows 1 and 4 are padding of 10 and 20 px; the head sits top-left in row 2 and the body
		// top-left in row 3.
		descriptionPanel.setLayout(new FormLayout("fill:pref:grow", "fill:10px:grow,fill:28px:grow,fill:38px:grow,fill:20px:grow"));
		descriptionPanel.add(getDescriptionHead(), CC.xy(1, 2, "left,top"));
		descriptionPanel.add(getDescriptionbody(), CC.xy(1, 3, "left,top"));

		// Scales a 300 by 120 base by ZOOM and truncates toward zero, so a ZOOM of 1.5 gives a
		// preferred size of 450 by 180.
		int  spWidth  = (int) (300 * ConstantsGui.ZOOM);
		int  spHeight = (int) (120 * ConstantsGui.ZOOM);
		descriptionPanel.setPreferredSize(new Dimension(spWidth, spHeight));

		add(spacePanel, CC.xy(1, 1));
		add(descriptionPanel, CC.xy(2, 1));
		add(logoPanel,       CC.xy(3, 1, "fill,fill"));
	}


	public GuiBanner() {
		setDefaultData();
	}


	/**
	 * Leaves the banner's own three panels in place and only removes whatever children the four
	 * labels hold.
	 */
	@Override
	public void removeAll() {
		descriptionHead.removeAll();
		descriptionbody.removeAll();
		logoLabel.removeAll();
		product.removeAll();
	}


	public String printSizes() {
		String retStr = "";

		retStr += "GuiBanner:";
		retStr += "\nw: " + getWidth();
		retStr += "\nh: " + getHeight();

		// Summed width of the three columns; calcH is the taller of the spacer and description
		// panels, with the logo panel not counted.
		int calcW = spacePanel.getWidth() + descriptionPanel.getWidth() + logoPanel.getWidth();
		int calcH = spacePanel.getHeight();
		if(calcH < descriptionPanel.getHeight()) {
			calcH = descriptionPanel.getHeight();
		}

		retStr += "\ncalc w: " + calcW;
		retStr += "\ncalc h: " + calcH;


		retStr += "\n\tSpacePanel:";
		retStr += "\n\tw: " + spacePanel.getWidth();
		retStr += "\n\th: " + spacePanel.getHeight();

		retStr += "\n\n\tDescriptionPanel:";
		retStr += "\n\tw: " + descriptionPanel.getWidth();
		retStr += "\n\th: " + descriptionPanel.getHeight();

		retStr += "\n\n\tLogoPanel:";
		retStr += "\n\tw: " + logoPanel.getWidth();
		retStr += "\n\th: " + logoPanel.getHeight();

		return retStr;
	}
}

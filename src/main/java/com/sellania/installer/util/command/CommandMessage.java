/*
 * Builds one status row of a command log: a horizontal panel with a state icon, a 15-pixel gap,
 * the message text and trailing glue that keeps them left-aligned. Rows come from the static
 * factory, which hands out increasing IDs. They are later changed through update, which swaps text
 * and icon and queues a relayout on the Swing event thread. The inner icon label reads the row's
 * current state to pick its image.
 */
package com.sellania.installer.util.command;

import com.sellania.installer.util.Utils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CommandMessage  extends JPanel {
	private static final long serialVersionUID = 1L;

	/* Current state can be:
	 *  0  - OK
	 *  1  - RUNNING
	 *  2  - ALERT
	 * -1  - ERROR
	 */
	public static int STATE_RUNNING = 1,
					  STATE_ERROR = -1,
					  STATE_ALERT = 2,
					  STATE_OK = 0;	
	
	/**
	 * Shared by all rows and incremented only inside the synchronized factory, so IDs do not
	 * repeat within a run and the first row gets 1.
	 */
	private static int lastMessageId = 0;
	
	private Font monoSpaceFont;

	private int currentState;
	private ImageLabel iconLabel;
	private JLabel messageLabel;
	private int messageID;

	public int getID(){
		return messageID;
	}

	private CommandMessage(int aMessageID, int aState, String aMessage) {
		messageID = aMessageID;
		// The state must be set before refreshImage below, because the inner label reads
		// currentState to choose its image.
		currentState = aState;
		iconLabel = new ImageLabel();
		iconLabel.refreshImage();
		messageLabel = new JLabel(aMessage);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		
		
		// messages starting with "##" are shown in a monospaced font
		if(aMessage.startsWith("##")){
			if(monoSpaceFont == null){
				Font currFont = messageLabel.getFont();
				monoSpaceFont = new Font("Monospaced", currFont.getStyle(), currFont.getSize());
			}
			messageLabel.setFont(monoSpaceFont);
		}
		
		add(iconLabel);
		add(Box.createRigidArea(new Dimension(15,0)));
		add(messageLabel);
		add(Box.createHorizontalGlue());
	}

	public static synchronized CommandMessage createCommandMessage(int state, String aMessage){
		return new CommandMessage(++lastMessageId, state, aMessage);
	}	
	
	public String getMessageText(){
		return messageLabel.getText();
	}

	public synchronized void update(int newState) {
		update(newState, messageLabel.getText());
	}

	public synchronized void update(int newState, String newMessage){
		currentState = newState;
		messageLabel.setText(newMessage);
		iconLabel.refreshImage();
		// Text and icon change on the calling thread; only revalidate and repaint are queued to
		// the event thread, so the row resizes to fit the new text.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		});
	}

	public int getState(){
		return currentState;
	}

	
	/*
	 * Creates a special JLabel for the icon part of the window.
	 * Will handle the transparency of the image correctly
	 */
	private class ImageLabel extends JLabel {
		private static final long serialVersionUID = 1L;
		private ImageIcon icon;
		
		protected void paintComponent(Graphics g) {
			if(icon == null){
				super.paintComponent(g);
				return;
			}
			// Painting on a copy keeps the antialiasing hint away from other painting, and dispose
			// releases that copy.
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.drawImage(icon.getImage(), 0, 0, this);
			g2d.dispose();
		}

		public void refreshImage() {
			String fileName = "";
			// For example, update(STATE_ERROR) selects the error icon here, while RUNNING (1) or
			// any value outside the four constants falls through to the loading animation.
			if(currentState == STATE_OK){
				fileName = "images/app/icon_ok.png";
			} else if(currentState == STATE_ERROR){
				fileName = "images/app/icon_error.png";
			} else if(currentState == STATE_ALERT){
				fileName = "images/app/icon_alert.png";
			} else { // Return running icon as default
				fileName = "images/app/icon_loading.gif";
			}
			icon = Utils.loadImage(fileName);
			setIcon(icon);
		}
	}
}

/*
 * Shows a server queued message in a modal dialog and collects a text reply from the user. The
 * constructor builds the dialog and its layout once. showMessage fills in the message, prefills
 * the reply with the message's default reply, moves the dialog to the bottom-right corner of the
 * parent frame and shows it. Pressing Send, or Enter through the default button, passes a
 * non-empty reply to every registered MessageResponseListener and hides the dialog. This is the
 * only way the dialog closes, because the window close button does nothing.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.QueuedMessage;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.events.MessageResponseEvent;
import com.sellania.installer.listeners.MessageResponseListener;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMessageViewer {
  private static final Logger LOG               = LoggerFactory.getLogger(SystemMessageViewer.class);

  private JFrame              root;
  private JDialog             dialog;
  private Container           content;
  private JTextArea           messageContainer;
  private JPanel              responsePanel;
  private JTextField          responseField;
  private JLabel              responseLabel;
  private JButton             responseButton;

  /**
   * Listeners are called in the order they were added; 10 is only the starting capacity, not a
   * limit.
   */
  private List<MessageResponseListener>             responseListeners;

  public SystemMessageViewer(JFrame parent) {
    this.root = parent;
    this.dialog = new JDialog(this.root);

    this.content = this.dialog.getContentPane();
    this.responseListeners = new ArrayList<MessageResponseListener>(10);

    // The close button is ignored, so the dialog can only be left by sending a reply.
    this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.dialog.setModal(true);
    this.dialog.setSize(new Dimension(500, 350));
    // Aligns the right edges of the dialog and its parent: with the parent at x=100 and 800 pixels
    // wide, the 500-pixel-wide dialog starts at x=400.
    Point location = (Point) this.root.getLocation().clone();
    location.x += this.root.getWidth() - 500;
    this.dialog.setLocation(location);
    initContent();
  }

  private void initContent() {
    // Columns are a 5px margin, a growing content column and a 5px margin; rows are a margin, the
    // growing message area, a gap, a fixed 40px response row and a margin.
    this.content.setLayout(new FormLayout("fill:5px,fill:pref:grow,fill:5px", "fill:5px,fill:pref:grow,fill:5px,fill:40px,fill:5px"));

    this.messageContainer = new JTextArea();
    this.messageContainer.setLineWrap(true);
    this.messageContainer.setWrapStyleWord(true);
    this.messageContainer.setEditable(false);
    this.messageContainer.setOpaque(true);
    this.messageContainer.setBackground(Color.BLACK);
    this.messageContainer.setForeground(Color.GREEN);
    this.messageContainer.setFocusable(false);
    this.messageContainer.setSelectionColor(Color.WHITE);
    this.messageContainer.setSelectedTextColor(Color.MAGENTA);
    this.messageContainer.setFont(this.messageContainer.getFont().deriveFont(Font.BOLD));
    
    this.messageContainer.setVisible(true);
    // The preferred scroll size scales with ConstantsGui.ZOOM, so a zoom of 1.5 gives 450 by 300
    // pixels.
    int spWidth = (int) (300f * ConstantsGui.ZOOM);
    int spHeight = (int) (200f * ConstantsGui.ZOOM);
    JScrollPane scroll = new JScrollPane(messageContainer);
    scroll.setPreferredSize(new Dimension(spWidth, spHeight));

    this.responseField = new JTextField();
    this.responseField.setBackground(Color.BLACK);
    this.responseField.setForeground(Color.GREEN);
    this.responseField.setSelectionColor(Color.WHITE);
    this.responseField.setSelectedTextColor(Color.MAGENTA);
    this.responseField.setFont(this.responseField.getFont().deriveFont(Font.BOLD));
    this.responseLabel = new JLabel("Response: ");
    this.responseButton = new JButton("Send");
    this.responseButton.addActionListener(event -> {
      fireResponseEvent();
    });
    this.responsePanel = new JPanel();
    // The label and the button keep their preferred widths while the reply field takes the
    // remaining space.
    this.responsePanel.setLayout(new FormLayout("fill:pref,fill:5px,fill:pref:grow,fill:5px,fill:pref", "fill:pref:grow"));
    this.responsePanel.add(this.responseLabel, CC.xy(1, 1));
    this.responsePanel.add(this.responseField, CC.xy(3, 1));
    this.responsePanel.add(this.responseButton, CC.xy(5, 1));

    this.content.add(scroll, CC.xy(2, 2, "fill,fill"));
    this.content.add(this.responsePanel, CC.xy(2, 4, "fill,bottom"));
    // Enter anywhere in the dialog triggers Send.
    this.dialog.getRootPane().setDefaultButton(this.responseButton);
  }

  public void showMessage(QueuedMessage message) {
    try {
      this.dialog.setTitle(message.getID() + " Severity " + message.getSeverity());
      String msg = message.getText() + "\n";
      msg += message.getMessageHelpFormat() + "\n";

      this.messageContainer.setText(msg);
      this.responseField.setText(message.getDefaultReply());
      // getLocation returns a copy, so shifting rpos does not move the parent. Adding the parent's
      // size and subtracting the dialog's places the dialog in the parent's bottom-right corner: a
      // parent at (100,100) sized 800x600 and a 500x350 dialog give (400,350).
      Point rpos = this.root.getLocation();
      rpos.y += this.root.getHeight();
      rpos.x += this.root.getWidth();
      rpos.y -= this.dialog.getHeight();
      rpos.x -= this.dialog.getWidth();
      this.dialog.setLocation(rpos);
      // For a modal dialog, setVisible(true) returns only after the dialog is hidden, so
      // showMessage blocks the caller until a reply is sent; if the dialog is already visible, the
      // call only updates the text and position.
      if (!this.dialog.isVisible()) {
        this.dialog.setVisible(true);
      }
    } catch (Exception e) {
      LOG.error("Could not load queued message", e);
    }
  }

  public void addMessageResponseListener(MessageResponseListener l) {
    this.responseListeners.add(l);
  }

  private void fireResponseEvent() {
    String response = this.responseField.getText();
    // An empty reply fires nothing and leaves the dialog open.
    if ((response != null) && (response.length() > 0)) {
      MessageResponseEvent event = new MessageResponseEvent(response);
      for (MessageResponseListener l : this.responseListeners) {
        l.messageResponseOccurred(event);
      }
      this.dialog.setVisible(false);
    }
  }

}

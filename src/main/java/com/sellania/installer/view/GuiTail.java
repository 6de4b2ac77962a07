/*
 * Bottom navigation bar over a background image holding back, next and abort buttons labelled from
 * the language strings; the constructor builds them, and callers reach them through the getters to
 * attach actions or change their state.
 */
package com.sellania.installer.view;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.language.Language;

import java.io.IOException;

import javax.swing.JButton;

public class GuiTail extends ImagePanel {

	private static final long serialVersionUID = 1L;

	private JButton prev;
	private JButton next;
	private JButton abort;

	public JButton getPrev() {
		return prev;
	}

	public void setPrev(JButton prev) {
		this.prev = prev;
	}

	public JButton getNext() {
		return next;
	}

	public void setNext(JButton next) {
		this.next = next;
	}

	public JButton getAbort() {
		return abort;
	}

	public void setAbort(JButton abort) {
		this.abort = abort;
	}

	public void setDefaultData() {
		// A growing first column pushes the buttons right; columns 2, 4 and 6 hold them with 15 px
		// gaps between and a 10 px right margin.
		setLayout(new FormLayout("fill:pref:grow,fill:pref,fill:15px,fill:pref,fill:15px,fill:pref,fill:10px", "fill:100px:grow"));
		prev = new JButton(Language.getString("GuiTail.back"));
		next = new JButton(Language.getString("GuiTail.next"));
		abort = new JButton(Language.getString("GuiTail.abort"));

		// At start back is hidden and disabled and next is disabled, leaving abort as the only
		// usable button.
		prev.setVisible(false);
		prev.setEnabled(false);
		next.setEnabled(false);


		add(getPrev(), CC.xy(2, 1, "right,center"));
		add(getNext(), CC.xy(4, 1, "right,center"));
		add(getAbort(), CC.xy(6, 1, "right,center"));
	}

	public GuiTail() throws IOException {
		super("images/app/bg_tail_panel.jpg");
		setDefaultData();
	}
}

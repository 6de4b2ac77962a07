/*
 * Searches the viewer's current text area for a case-insensitive string, one match at a time. Each
 * text area keeps its own CurrentSearch holding a lowercased copy of the needle and the text, plus
 * the position to search from. The menu item prompts for a new needle and resets that state. Other
 * action sources and F3 repeat the last search.
 */
package com.sellania.installer.listeners;

import com.sellania.installer.language.Language;
import com.sellania.installer.util.LogFileViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class LogFileViewerSearchListener implements ActionListener
{
	private Runnable searcher;
	private final LogFileViewer viewer;
	private KeyAdapter searchAgain;
	
	private Map<JTextArea, CurrentSearch> currentSearches = new HashMap<JTextArea, CurrentSearch>();
	
	public LogFileViewerSearchListener(LogFileViewer viewer)
	{
		this.viewer = viewer;
		
		// Handed to invokeLater, so search runs on the event thread.
		searcher = () -> search();
		
		searchAgain  = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) 
			{
				if(e.getKeyCode() == KeyEvent.VK_F3)
					search();
			}
		};
		
	}
	
	/**
	 * Worked example with text "abcab", needle "ab", caret 0: the first match selects 0–2 and
	 * stores 2; the next selects 3–5 and stores 5. Then indexOf finds nothing, so the end-of-file
	 * dialog shows, the index becomes -1, the loop searches again from the start and selects 0–2.
	 */
	private void search()
	{
		JTextArea textarea = viewer.getCurrentTextArea();
		CurrentSearch currentSearch = currentSearches.get(textarea);
		if(currentSearch.getSearchString() == null || currentSearch.getText() == null)
			return;
		
		boolean stop = false;
		boolean endReached = false;
		while(!stop)
		{
			int result = currentSearch.getText().indexOf(currentSearch.getSearchString(), currentSearch.lastFoundIndex());
			if(result > -1)
			{ 
				// A match before the previous position means the search wrapped around.
				if(result < currentSearch.lastFoundIndex())
				{
					JOptionPane.showMessageDialog(viewer, Language.getString("LogFileViewer.search.eof"));
					endReached = true;
				}
				textarea.setSelectionStart(result);
				textarea.setSelectionEnd(result + currentSearch.getSearchString().length());
				// After setSelectionEnd the caret sits at the end of the match, so the next search
				// starts past it instead of finding the same text again.
				currentSearch.setLastFoundIndex(textarea.getCaretPosition());
				stop = true;
			}
			else if(currentSearch.lastFoundIndex() == -1)
			{
				JOptionPane.showMessageDialog(viewer, currentSearch.getSearchString() + " " + Language.getString("LogFileViewer.search.notfound"));
				// A start of -1 means the whole text was searched. After "not found", storing -1
				// keeps the next attempt searching from the beginning.
				currentSearch.setLastFoundIndex(result);
				stop = true;
			}
			else
			{
				JOptionPane.showMessageDialog(viewer, Language.getString("LogFileViewer.search.eof") );
				currentSearch.setLastFoundIndex(result);
				
				if(endReached)
					stop = true;
				endReached = true;
			}
		}
	}	

	@Override
	public void actionPerformed(ActionEvent e) 
	{	
		if(e.getSource() instanceof JMenuItem)
		{
			JTextArea textarea = viewer.getCurrentTextArea();
			
			if(!currentSearches.containsKey(textarea))
				currentSearches.put(textarea, new CurrentSearch());
					
			CurrentSearch currentSearch = currentSearches.get(textarea);
			String needle = JOptionPane.showInputDialog(viewer, Language.getString("LogFileViewer.search.pattern"), currentSearch.getSearchString());
			if(needle == null || needle.length() == 0)
				return;
			
			// The search starts at the caret, and the text is a snapshot, so later edits to the
			// area are not seen until the user starts a new search.
			currentSearch.setLastFoundIndex(textarea.getCaretPosition());
			currentSearch.setSearchString(needle);
			currentSearch.setText(textarea.getText());

			// This check keeps repeated searches from registering the F3 handler more than once on
			// the same area.
			if(!Arrays.asList(textarea.getKeyListeners()).contains(searchAgain))
				textarea.addKeyListener(searchAgain);
		}
		
		// Key events already run on the event thread, but this path queues the search behind the
		// dialog that just closed.
		SwingUtilities.invokeLater(searcher);
	}
	
	
	
	
	private class CurrentSearch
	{
		private String searchString = null;
		private int lastFoundIndex = -1;
		private String text = null;
		
		
		public String getSearchString()
		{
			return searchString;
		}
		public void setSearchString(String searchString)
		{
			this.searchString = searchString.toLowerCase();
		}
		
		public int lastFoundIndex()
		{
			return lastFoundIndex;
		}
		public void setLastFoundIndex(int lastFoundIndex)
		{
			this.lastFoundIndex = lastFoundIndex;
		}
		public String getText()
		{
			return text;
		}
		public void setText(String text)
		{
			this.text = text.toLowerCase();
		}
	}
	
}

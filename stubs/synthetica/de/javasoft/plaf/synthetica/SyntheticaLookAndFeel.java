/*
 * Stand-in for the commercial Synthetica look and feel, which no registry serves. It hands on to
 * the JDK's Synth look and feel: the styles come from the Synth XML that the installer loads.
 */
package de.javasoft.plaf.synthetica;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.synth.SynthLookAndFeel;

public class SyntheticaLookAndFeel extends SynthLookAndFeel {
	private static final long serialVersionUID = 1L;

	/** Makes the given font the font of every entry in the look and feel defaults. */
	public static void setFont(Font font) {
		FontUIResource defaultFont = new FontUIResource(font);
		for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			if (UIManager.getLookAndFeelDefaults().get(key) instanceof Font) {
				UIManager.getLookAndFeelDefaults().put(key, defaultFont);
			}
		}
	}
}

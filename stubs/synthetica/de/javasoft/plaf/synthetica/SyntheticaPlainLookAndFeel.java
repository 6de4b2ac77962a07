/*
 * Stand-in for the commercial Synthetica Plain look and feel: a Synth look and feel whose styles
 * are loaded from config/xml/SyntheticaPlainLookAndFeel.xml.
 */
package de.javasoft.plaf.synthetica;

/**
 * Loads no styles itself, unlike Synthetica, which loads its theme when built.
 */
public class SyntheticaPlainLookAndFeel extends SyntheticaLookAndFeel {
	private static final long serialVersionUID = 1L;
}

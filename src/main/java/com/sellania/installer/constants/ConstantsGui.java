package com.sellania.installer.constants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract holder for shared GUI values. It is never meant to be instantiated.
 */
public abstract class ConstantsGui {

    private static final Logger LOG = LoggerFactory.getLogger(ConstantsGui.class);

    // Gui fonts and colors
    public static final int    FONT_SIZE              = 12;
    public static final Font   FONT_ARIAL             = new Font("Arial", Font.PLAIN, FONT_SIZE);
    public static final Font   FONT_MONOSPACE         = new Font("Courier New", Font.PLAIN, FONT_SIZE);
    public static final Color  COLOR_STATE_OK         = new Color(69, 139, 0);
    public static final Color  COLOR_STATE_CAUTION    = new Color(225, 110, 0);
    public static final Color  COLOR_STATE_ERROR      = new Color(175, 0, 0);

    // Sizing
    public static final float ZOOM = calculateZoom();
    /**
     * ZOOM is declared above these sizes on purpose. Static fields initialise in textual order, so
     * moving it below would make every size 0. The cast truncates, e.g. a zoom of 1.2 gives
     * WINDOW_WIDTH (int)1126.8 = 1126.
     */
    public static final int   HEAD_HEIGHT         = (int)(100 * ZOOM);
    public static final int   BODY_HEIGHT         = (int)(470 * ZOOM);
    public static final int   TAIL_HEIGHT         = (int)(100 * ZOOM);
    public static final int   BODY_WIDTH          = (int)(639 * ZOOM);
    public static final int   HELPPANEL_WIDTH     = (int)(300 * ZOOM);
    public static final int   WINDOW_WIDTH        = (int)(939 * ZOOM);
    public static final int   WINDOW_HEIGHT       = (int)(695 * ZOOM);

    /**
     * Returns a titled border whose title is left-justified and drawn in the
     * bold variant of the look and feel's titled border font.
     * @param title the title of the component this border is used for
     * @return the border for the component
     */
    public static TitledBorder getContentBorder(String title) {
        TitledBorder brd = BorderFactory.createTitledBorder(title);
        brd.setTitleJustification(TitledBorder.LEFT);
        // Requires the current look and feel to define TitledBorder.font. If it is null,
        // deriveFont cannot be called.
        Font font = (Font)UIManager.getDefaults().get("TitledBorder.font");
        brd.setTitleFont(font.deriveFont(Font.BOLD));
        return brd;
    }

    /**
     * Runs once during class initialisation. A 10000-point line height of 12000 gives 1.2, which
     * is halved towards 1 to give 1.1.
     */
    private static float calculateZoom() {
        //get an actual size
        Font f = new Font("Arial", Font.PLAIN, 10000);
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
        // this oddly seems to return optimal value
        float zoom = fm.getHeight() / (float) 10000;
        // shift the center to 1
        zoom = 1 + (zoom - 1) /  2;
        LOG.debug("gui zoom: " + zoom);
        return zoom;
    }
}

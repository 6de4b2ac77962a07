package com.sellania.installer.control.installation;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

/**
 * Is a progress bar with following value information:
 * '50/100' e.g.<br>
 * The default progress bar shows '50%'.
 * 
 */
public class ProgressBarWithNumber extends JProgressBar
{
    private static final long serialVersionUID = 4258614191864392999L;

    /**
     * Creates a horizontal progress bar with 0 as minimum and 100 as maximum.
     * 
     * @see JProgressBar#JProgressBar()
     */
    public ProgressBarWithNumber()
    {
        super();
    }

    /**
     * Creates a progress bar with the specified orientation, which can be
     * either <code>SwingConstants.VERTICAL</code> or
     * <code>SwingConstants.HORIZONTAL</code>. By default, a progress bar is
     * horizontal and 0 as minimum and 100 as maximum.
     * 
     * @see JProgressBar#JProgressBar(int)
     */
    public ProgressBarWithNumber(int orient)
    {
        super(orient);
    }

    /**
     * Creates a progress bar which uses the specified BoundedRangeModel.
     * 
     * @see JProgressBar#JProgressBar(BoundedRangeModel)
     */
    public ProgressBarWithNumber(BoundedRangeModel newModel)
    {
        super(newModel);
    }

    /**
     * Creates a horizontal progress bar with the specified minimum and maximum.
     * 
     * @see JProgressBar#JProgressBar(int, int)
     */
    public ProgressBarWithNumber(int min, int max)
    {
        super(min, max);
    }

    /**
     * Creates a progress bar using the specified orientation, minimum, and
     * maximum.
     * 
     * @see JProgressBar#JProgressBar(int, int, int)
     */
    public ProgressBarWithNumber(int orient, int min, int max)
    {
        super(orient, min, max);
    }

    /**
     * Returns the progress bar string as 'value / maximum'. For an
     * indeterminate mode progress bar, an empty string is returned.
     * 
     * @see JProgressBar#setIndeterminate(boolean)
     */
    @Override
    public String getString()
    {
        // Indeterminate mode shows no text instead of a value that means nothing.
        if(isIndeterminate()) return "";

        // Shows the value against the maximum, for example "300 / 600", instead of a percentage.
        return this.getValue() + " / " + this.getMaximum();
    }
}
